package com.beltavio.android.backend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import at.ixdavan.bauinf.comm.ConnectionStatus;
import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.utils.CompCtrl;

import com.beltavio.android.backend.backendAccess.BELTAVIOBackend;
import com.beltavio.android.backend.backendAccess.BELTAVIODatabaseAccess;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.InstanceState;

/**
 * The service keeps its state in static fields so that activities can reach the backend without
 * binding to it.
 */
public class BackgroundService extends Service{

	private static final String TAG = BackgroundService.class.getSimpleName();
	private static BackgroundService instance = null;
	private static boolean isCreating = false;

	private static BELTAVIOPositioningLibraryActivity mainActivity = null;

	private static BELTAVIODatabaseAccess databaseAccess = null;
	private static BELTAVIOSensorAccess sensorAccess = null;
	private static InstanceState instanceState = null;



	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind(..) called");
		// we do not support bound services
		return null;
	}



	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate(..) called");

		// setActivity must be called before the service starts; the startup thread relies on this
		// activity to wake up the waiting caller.
		if(mainActivity == null){
			throw new RuntimeException("Current activity has to be set before starting the service.");
		} //if(mainActivity == null)
	}



	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand(..) called");
		// Backend initialisation runs off the main thread so that onStartCommand returns quickly;
		// callers poll isCreating or isRunning, or wait on the activity's monitor.
		new Thread(new Runnable() {
			public void run() {
				isCreating = true;
				BELTAVIOBackend.init(intent.getStringExtra("DbToLoadName"));
				databaseAccess = BELTAVIODatabaseAccess.getInstance();
				databaseAccess.getHighResolutionImageSyncHandler().startSyncIfNecessary(true);
				sensorAccess = BELTAVIOSensorAccess.getInstance();

				if(instance == null){
					instance = BackgroundService.this;
				} //if(instance == null)

				// wake up activity: inform it that service is now ready and it can setup components depending on the background service/BELTAVIOBackend
				BELTAVIOPositioningLibraryActivity activity = mainActivity;
				if(activity != null){
					synchronized (activity) {
						activity.notifyAll();
					} //synchronized (activity)
				} //if(activity != null)

				Log.d(TAG, "Service started");
				isCreating = false;
			} //run()
		}).start();

		// START_NOT_STICKY: after its process is killed the service is not recreated with a null intent
		// and without an activity (onCreate needs one); the next activity starts it again.
		return START_NOT_STICKY;
	}



	@Override
	public void onDestroy() {
		Log.d(TAG, "enter onDestroy()");
		stopRunning();
		super.onDestroy();
		Log.d(TAG, "leave onDestroy()");
	}



	public static boolean isCreating(){
		return isCreating;
	}



	/**
	 * @return true if the service is running and the backend is initialized.
	 */
	public static boolean isRunning(){
		// Both conditions are needed: instance is set only after the backend init, and shutdown
		// clears it.
		return instance != null && BELTAVIOBackend.isInitialized();
	}



	public static void setActivity(BELTAVIOPositioningLibraryActivity currentActivity) {
		Log.d(TAG, "setActivity(..) to " + (currentActivity == null ? "null" : currentActivity.getClass().getName()));
		// The task provider's context is updated together with the field, so that user messages go
		// to the current activity.
		AndroidTaskProvider.setActivityContext(currentActivity);
		mainActivity = currentActivity;
	}



	public static BELTAVIOPositioningLibraryActivity getActivity(){
		return mainActivity;
	}



	public static BELTAVIODatabaseAccess getDatabaseAccess() {
		return databaseAccess;
	}



	public static BELTAVIOSensorAccess getSensorAccess() {
		return sensorAccess;
	}



	/**
	 * The order matters: database and sensors are released first, then the network, then the
	 * backend itself. All static references are cleared afterwards so that isRunning reports
	 * false.
	 */
	public static void stopRunning() {
		if(databaseAccess != null){
			databaseAccess.disconnectFromDatabase();
			databaseAccess.finish();
		} //if(databaseAccess != null)

		if(sensorAccess != null){
			sensorAccess.stopAll();
			sensorAccess.finish();
		} //if(sensorAccess != null)

		BackgroundService.shutDownNetwork();

		BELTAVIOBackend.shutdown();

		instance = null;
		databaseAccess = null;
		sensorAccess = null;
		mainActivity = null;
	} //stopRunning()



	/**
	 * Tries to start the network in a separate thread.
	 * Informs the user about the success of the method call.
	 *
	 * @param masterIpAddress IP address of the master device
	 * @return always true
	 */
	public static boolean startNetwork(final String masterIpAddress){
		// The result is reported through a short user message rather than the return value, which
		// is why the method returns before the attempt finishes.
		new Thread(new Runnable() {
			public void run() {
				if(BELTAVIOBackend.startNetwork(masterIpAddress)){
					AndroidTaskProvider.informUserShort(AndroidTaskProvider.getString(R.string.network_started_successfully));
				} else{
					AndroidTaskProvider.informUserShort(AndroidTaskProvider.getString(R.string.network_not_started) + " (IP " + masterIpAddress + ")");
				}
			} //run()
		}).start();
		return true;
	} //startNetwork()



	/** shuts down the network */
	public static void shutDownNetwork() {
		NetworkManager netManager = CompCtrl.getNetworkManager();
		if(netManager != null){
			netManager.goOffline();
		} //if(netManager != null)
	} //shutDownNetwork()



	/**
	 * @return true, if this device is connected with (at least) one other device.
	 */
	public static boolean isNetworkConnected(){
		boolean isConnected = false;

		NetworkManager netManager = CompCtrl.getNetworkManager();
		if(netManager != null){
			ConnectionStatus connStatus = netManager.getStatus();
			if(connStatus != null){
				// Connected means at least one neighbour is present; a missing manager or status
				// counts as not connected.
				isConnected = !connStatus.getNeighbors().isEmpty();
			} //if(connStatus != null)
		} //if(netManager != null)

		return isConnected;
	} //isNetworkConnected()
}
