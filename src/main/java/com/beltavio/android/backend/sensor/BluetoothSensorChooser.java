/*
 * Builds a single-choice dialog that lists positioning sources: a "no sensor" entry, the phone's
 * internal sensors, Bluetooth IMUs found by discovery, and GPS/WLAN positions, each gated by
 * application settings and "General" preferences. A broadcast receiver collects discovered devices
 * into foundDevices and records each round's sightings in updatedDevices. When a round finishes,
 * devices not seen again are dropped and a new round starts, so scanning repeats while the dialog
 * is open. Each change calls updateChooseSensorAlert, which rebuilds the option names, runnables,
 * icons and colors, and swaps the names into the adapter on the UI thread only when the set
 * differs. Picking an entry runs the Runnable stored under its text, and dismissing cancels
 * discovery, unregisters the receiver and may restore the startup Bluetooth state.
 */
package com.beltavio.android.backend.sensor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.widget.ArrayAdapter;

import at.ixdavan.bauinf.db.ApplicationSettings;
import at.ixdavan.bauinf.db.lookup.MobileAppSettings;
import at.ixdavan.bauinf.sensor.BluetoothSensorTypeMatcher;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.memsense.w2.MemsenseW2IMUCmd;
import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.BELTAVIOPositioningLibraryActivity;
import com.beltavio.android.backend.BackgroundService;
import com.beltavio.android.backend.R;
import com.beltavio.android.backend.backendAccess.BELTAVIOSensorAccess;
import com.beltavio.android.backend.utils.ActivityReturnHandler;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.gui.TextIconMenuChooserArrayAdapter;
import com.beltavio.android.permission.PermissionRequestUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog builder that also receives the enable-Bluetooth result through onActivityResult, because
 * doDiscovery passes itself to startActivityForResult.
 */
public class BluetoothSensorChooser extends AlertDialog.Builder implements ActivityReturnHandler
{
	private static final String TAG = BluetoothSensorChooser.class.getSimpleName();
	/**
	 * Guards every Log call in this class.
	 */
	private static final boolean DEBUG = true;

	/**
	 * Request code for the enable-Bluetooth prompt; onActivityResult ignores results carrying any
	 * other code.
	 */
	private static final int ID_REQUEST_ENABLE_BT = AndroidTaskProvider.getUniqueOptionsMenuIdCode();

	/**
	 * Static, so it is shared by all instances: create() dismisses a dialog a previous builder
	 * left open, and updateChooseSensorAlert and onActivityResult dismiss it as well.
	 */
	private static AlertDialog alert = null;

	private final BroadcastReceiver mReceiver;
	/**
	 * Captured in the constructor before discovery can switch Bluetooth on; the dismiss listener
	 * writes it back when no sensor was made ready.
	 */
	private boolean bluetoothEnabledAtStartup = false;

	/**
	 * foundDevices is what the menu is built from; updatedDevices gathers the devices seen in the
	 * current discovery round. Both are accessed inside blocks synchronized on foundDevices.
	 */
	private List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>(),
		updatedDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Two-way link between a display string (name, newline, address) and its device, so that when
	 * a device drops out its display entry can be found and removed as well.
	 */
	private Map<String, BluetoothDevice> listItemBtDeviceMap = new HashMap<String, BluetoothDevice>();
	private Map<BluetoothDevice, String> btDeviceListItemMap = new HashMap<BluetoothDevice, String>();

	/**
	 * These three maps are keyed by the visible option text, so option texts must be unique; a
	 * second entry with the same text would replace the first one's runnable, icon and color.
	 */
	private final Map<String, Runnable> sensorOptionNameToRunnableMap = new HashMap<String, Runnable>();
	private final Map<String, Bitmap> sensorMenuOptionsEntryIconMap = new HashMap<String, Bitmap>();
	private final Map<String, Integer> sensorMenuOptionsColorMap = new HashMap<String, Integer>();
	/**
	 * Backing list of the adapter; updateChooseSensorAlert only replaces its contents inside a
	 * UI-thread runnable.
	 */
	private final List<String> sensorMenuOptions = new ArrayList<String>();
	/**
	 * Null until the UI runnable in createChooserDialog runs; before that, updateChooseSensorAlert
	 * computes options but does not publish them.
	 */
	private ArrayAdapter<String> alertListItemsAdapter = null;
	private BluetoothAdapter btAdapter;

	/**
	 * Order matters: the receiver is created and registered first, then the startup Bluetooth
	 * state is captured, discovery may start, and finally the dialog content is built.
	 */
	public BluetoothSensorChooser(Context context)
	{
		super(context);

		// Create a BroadcastReceiver for Bluetooth discovery and state events
		mReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				// When discovery finds a device
				if (BluetoothDevice.ACTION_FOUND.equals(action))
				{
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Devices with a null or empty name are ignored entirely, so they never appear
					// in any list or map.
					String deviceName = device.getName(), deviceDisplayName = deviceName + "\n" + device.getAddress();
					if (deviceName != null && !deviceName.isEmpty())
					{
						if (DEBUG) Log.d(TAG, "Bluetooth discovery ACTION_FOUND new device: " + deviceName);
								
						synchronized (foundDevices)
						{
							// A device already listed is not added again and causes no rebuild,
							// but it is still put into updatedDevices so it survives the pruning
							// at the end of the round.
							if (!foundDevices.contains(device))
							{
								foundDevices.add(device);
								updateChooseSensorAlert();
							}
							updatedDevices.add(device);
						}
						listItemBtDeviceMap.put(deviceDisplayName, device);
						btDeviceListItemMap.put(device, deviceDisplayName);
					}
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
				{
					// Devices listed before but not seen in the round just finished count as gone.
					// Example: foundDevices {A, B}, round sees only B, so removedDevices is {A},
					// foundDevices becomes {B}, and A's display entries are removed.
					List<BluetoothDevice> removedDevices = new ArrayList<BluetoothDevice>();
					synchronized (foundDevices)
					{
						for (BluetoothDevice existingDevice : foundDevices)
						{
							if (!updatedDevices.contains(existingDevice))
								removedDevices.add(existingDevice);
						}
						foundDevices = new ArrayList<BluetoothDevice>(updatedDevices);
					}
					for (BluetoothDevice removedDevice : removedDevices)
					{
						String removedDeviceListItem = btDeviceListItemMap.get(removedDevice);
						listItemBtDeviceMap.remove(removedDeviceListItem);
						btDeviceListItemMap.remove(removedDevice);
					}

					// Rebuild the menu, then start the next round, so scanning continues until the
					// dismiss listener cancels discovery.
					updateChooseSensorAlert();
					doDiscovery();
				} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
				{
					// The state is only logged; no other action depends on it.
					final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
					if (DEBUG) Log.d(TAG, "Bluetooth state changed to " + state);
				}
			}
		};
		// Register the BroadcastReceiver
		BackgroundService.getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		// The same receiver is registered for all three actions, so the single unregisterReceiver
		// call in the dismiss listener removes all of them.
		BackgroundService.getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		BackgroundService.getActivity().registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		btAdapter = BluetoothAdapter.getDefaultAdapter();		
		// A null adapter, on hardware without Bluetooth, counts as disabled at startup.
		bluetoothEnabledAtStartup = btAdapter != null && btAdapter.isEnabled();

		// Boolean.FALSE.equals treats an unset (null) setting as allowed; discovery is skipped
		// only when the setting is explicitly false.
		if (!Boolean.FALSE.equals(ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_EXTERNAL_SENSOR_POSITIONING.toString())))
			doDiscovery();

		// Clears the device lists and builds the adapter and list items on the UI thread.
		createChooserDialog();
	}

	/**
	 * Replaces any dialog still held in the static alert, then attaches the cleanup that ends
	 * scanning when this dialog goes away.
	 */
	@Override
	public AlertDialog create()
	{
		if (alert != null)
		{
			alert.dismiss();
			alert = null;
		}
		alert = super.create();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Turns off the progress indicator that doDiscovery turned on.
				BackgroundService.getActivity().setProgressBarIndeterminateVisibility(false);
				
				// Make sure we're not doing discovery anymore
				if (btAdapter != null)
				{
					if (DEBUG) Log.d(TAG, "Stopping Bluetooth device discovery");
					btAdapter.cancelDiscovery();
					
					// onClick sets readiness to false before running the chosen runnable, and only
					// options configured with setReadyForStartup true set it back. When it is
					// false here, Bluetooth goes back to its constructor-time state; for example,
					// it is switched off again if it was off at startup.
					if (!BELTAVIOSensorAccess.getInstance().isReadyForStartup()) // DIALOG WAS CLOSED WITHOUT CHOOSING A SENSOR
					{
						AndroidTaskProvider.setBluetoothEnabled(bluetoothEnabledAtStartup);
						if (DEBUG) Log.d(TAG, "Setting bluetooth system back to startup state: " + bluetoothEnabledAtStartup);
					}
					if (DEBUG) Log.d(TAG, "Discovery canceled");
				}
				// Unregister broadcast listeners
				BackgroundService.getActivity().unregisterReceiver(mReceiver);
			}
		});
		return alert;
	}

	/**
	 * Takes one of three branches. If the adapter is off, it asks the user to enable it, and the
	 * answer arrives in onActivityResult, which calls doDiscovery again. If
	 * setBluetoothEnabled(true) reports failure, it tells the user. Otherwise it restarts
	 * discovery. It uses a freshly fetched adapter held in a local variable, not the field.
	 */
	private void doDiscovery()
	{
		if (DEBUG) Log.d(TAG, "doDiscovery()");

		// Indicate scanning in the title
		BackgroundService.getActivity().setProgressBarIndeterminateVisibility(true);

		synchronized (foundDevices)
		{
			// Clearing updatedDevices starts a new round, so ACTION_DISCOVERY_FINISHED only counts
			// devices seen after this point.
			updatedDevices.clear();
		}

		BluetoothAdapter btAdapter = AndroidTaskProvider.getBluetoothAdapter();
		if (btAdapter != null && !btAdapter.isEnabled())
		{
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

			BackgroundService.getActivity().startActivityForResult(enableBtIntent, ID_REQUEST_ENABLE_BT, this);
		} else if( !AndroidTaskProvider.setBluetoothEnabled(true) ){
			
			AndroidTaskProvider.informUserLong(AndroidTaskProvider.getString(R.string.no_bt_devices_found));

		} else
		{
			
			// Stop earlier discovery	
			if (btAdapter.isDiscovering())
			{
				// Any running round is cancelled before startDiscovery, so each call begins a
				// fresh round.
				if (DEBUG) Log.d(TAG, "Stopping earlier Bluetooth device discovery");
				btAdapter.cancelDiscovery();
			}
			
			// Request discover from BluetoothAdapter
			btAdapter.startDiscovery();
			if (DEBUG) Log.d(TAG, "Starting Bluetooth device discovery");

			// Informational only; the BELTAVIO ISU option is gated on LE support separately in
			// updateChooseSensorAlert.
			if (!AndroidTaskProvider.hasDeviceBluetoothLe())
				if (DEBUG) Log.d(TAG, "Running on device without Bluetooth LE capabilities");
		}
	}

	/**
	 * Collects option names into a local list while refilling the shared runnable, icon and color
	 * maps in place. The order is: no sensor, internal, Memsense, three W2 variants, LPMS, YEI,
	 * BELTAVIO ISU, network. The visible list is replaced only when the set of names changed.
	 */
	private void updateChooseSensorAlert()
	{
		Map<String, SensorType> newMenuOptionsAssociatedSensorTypesMap = new HashMap<String, SensorType>();

		// Each setting may be null when unset; every check below treats null as allowed.
		Boolean 
				externalPositioningAllowed = ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_EXTERNAL_SENSOR_POSITIONING.toString()),
				gpsWlanAllowed = ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_GPS_WLAN_POSITIONING.toString()),
				internalImuAllowed = ApplicationSettings.getBoolean(MobileAppSettings.Keys.ALLOW_INTERNAL_IMU_POSITIONING.toString());

		List<String> newMenuOptions = new ArrayList<String>();
		// Cleared on every call, so runnables, icons and colors of vanished devices do not linger.
		sensorOptionNameToRunnableMap.clear();
		sensorMenuOptionsEntryIconMap.clear();
		sensorMenuOptionsColorMap.clear();

		String doNotApplySensorTitle = AndroidTaskProvider.getString(R.string.do_not_use_a_sensor);
		sensorMenuOptionsEntryIconMap.put(doNotApplySensorTitle,
			AndroidTaskProvider.getSampledBitmap(R.drawable.finger_sensors, 100, 100));
		sensorMenuOptionsColorMap.put(doNotApplySensorTitle, Color.TRANSPARENT);
		newMenuOptions.add(doNotApplySensorTitle);

		// Unlike the other entries, this one never sets the ready flag, so it starts positioning
		// itself instead of relying on onClick.
		sensorOptionNameToRunnableMap.put(doNotApplySensorTitle, new Runnable()
		{
			@Override
			public void run()
			{
				// Clear any pending sensor conditions

				BackgroundService.getActivity().clearSensorConditions();

				// Start processing

				BackgroundService.getActivity().startSetPosition();
			}
		});

		if (internalImuAllowed == null || internalImuAllowed)
		{
			// Both the application setting and this preference must allow the internal sensors.
			if( PrefsRepository.getPrefs("General").getBoolean("let_use_android_internal_imu", true) ) {
				// Add internal android sensors
				String androidInternalSensorsOptionName = AndroidTaskProvider.getString(R.string.android_internal_sensors);
				newMenuOptionsAssociatedSensorTypesMap.put(androidInternalSensorsOptionName, SensorType.ANDROID);
				// Internal sensors have no Bluetooth address, so null is passed as the MAC.
				configureSensorOptions(androidInternalSensorsOptionName, null, true, newMenuOptionsAssociatedSensorTypesMap, sensorOptionNameToRunnableMap, newMenuOptions);
				sensorMenuOptionsEntryIconMap.put(androidInternalSensorsOptionName,
					AndroidTaskProvider.getSampledBitmap(R.drawable.smartphone_sensors, 100, 100));
				sensorMenuOptionsColorMap.put(androidInternalSensorsOptionName, Color.TRANSPARENT);
			}
		}

		if (externalPositioningAllowed == null || externalPositioningAllowed)
		{
			// 
			// Add memsense sensors
			//
			if( PrefsRepository.getPrefs("General").getBoolean("let_use_memsense_bt_imu", true) ) {
				List<BluetoothDevice> devices;
				SensorType sensorType = SensorType.MEMSENSE;
				// The matching devices are copied under the lock, so the loop below iterates the
				// copy rather than the shared list.
				synchronized (foundDevices) { devices = getMatchingBtSensors(sensorType, foundDevices); }

				for (BluetoothDevice btDevice : devices)
				{
					// The text includes device name and address, so two devices of the same type
					// get distinct entries and runnables.
					String memsenseOptionName = AndroidTaskProvider.getString(R.string.memsense_bt_imu) + "\n" + btDevice.getName() + "\n" + btDevice.getAddress();
					newMenuOptionsAssociatedSensorTypesMap.put(memsenseOptionName, sensorType);
					configureSensorOptions(memsenseOptionName, btDevice.getAddress(), true, newMenuOptionsAssociatedSensorTypesMap, sensorOptionNameToRunnableMap, newMenuOptions);
					sensorMenuOptionsEntryIconMap.put(memsenseOptionName,
							AndroidTaskProvider.getSampledBitmap(R.drawable.memsense_sensors, 100, 100));
					sensorMenuOptionsColorMap.put(memsenseOptionName, Color.TRANSPARENT);
				}
			}
			// 
			// Add memsense W2 sensors
			//
			if( PrefsRepository.getPrefs("General").getBoolean("let_use_memsense_w2_bt_imu", true) ) {
				
				List<BluetoothDevice> devices;
				SensorType sensorType = SensorType.MEMSENSE_W2;
				synchronized (foundDevices) { devices = getMatchingBtSensors(sensorType, foundDevices); }

				for (BluetoothDevice btDevice : devices)
				{
					// Each W2 device gets three entries that differ only in the range text and
					// their pre-start task. Distinct text keeps their keys apart. The task stores
					// the accelerometer and gyro ranges (here 8 g and 2000 deg/s) and flags a
					// converter change before configureSensor runs.
					String memsenseOptionName = AndroidTaskProvider.getString(R.string.memsense_w2_bt_imu) + "\n(8g, 2000deg/s)\n" + btDevice.getName() + "\n" + btDevice.getAddress();
					newMenuOptionsAssociatedSensorTypesMap.put(memsenseOptionName, sensorType);
					configureSensorOptions(memsenseOptionName, btDevice.getAddress(), true, newMenuOptionsAssociatedSensorTypesMap, sensorOptionNameToRunnableMap, newMenuOptions, new Runnable() {
						@Override
						public void run()
						{
							PrefsRepository.getPrefs("General").put("memsense_w2_acc_range_g", 8);
							PrefsRepository.getPrefs("General").put("memsense_w2_gyro_range_deg_per_sec", 2000);
							MemsenseW2IMUCmd.MEMSENSE_W2_DATA.converterChangeNeeded();
						}
					});
					sensorMenuOptionsEntryIconMap.put(memsenseOptionName,
							AndroidTaskProvider.getSampledBitmap(R.drawable.memsense_sensors, 100, 100));
					sensorMenuOptionsColorMap.put(memsenseOptionName, Color.TRANSPARENT);
				}
				
			}
			// 
			// Add memsense W2 sensors
			//
			if( PrefsRepository.getPrefs("General").getBoolean("let_use_memsense_w2_bt_imu", true) ) {
				
				List<BluetoothDevice> devices;
				SensorType sensorType = SensorType.MEMSENSE_W2;
				synchronized (foundDevices) { devices = getMatchingBtSensors(sensorType, foundDevices); }

				for (BluetoothDevice btDevice : devices)
				{
					// Same device as the entry above, with 16 g and 2000 deg/s stored before
					// configuring.
					String memsenseOptionName = AndroidTaskProvider.getString(R.string.memsense_w2_bt_imu) + "\n(16g, 2000deg/s)\n" + btDevice.getName() + "\n" + btDevice.getAddress();
					newMenuOptionsAssociatedSensorTypesMap.put(memsenseOptionName, sensorType);
					configureSensorOptions(memsenseOptionName, btDevice.getAddress(), true, newMenuOptionsAssociatedSensorTypesMap, sensorOptionNameToRunnableMap, newMenuOptions, new Runnable() {
						@Override
						public void run()
						{
							PrefsRepository.getPrefs("General").put("memsense_w2_acc_range_g", 16);
							PrefsRepository.getPrefs("General").put("memsense_w2_gyro_range_deg_per_sec", 2000);
							MemsenseW2IMUCmd.MEMSENSE_W2_DATA.converterChangeNeeded();
						}
					});
					sensorMenuOptionsEntryIconMap.put(memsenseOptionName,
							AndroidTaskProvider.getSampledBitmap(R.drawable.memsense_sensors, 100, 100));
					sensorMenuOptionsColorMap.put(memsenseOptionName, Color.TRANSPARENT);
				}
				
			}
			// 
			// Add memsense W2 sensors
			//
			if( PrefsRepository.getPrefs("General").getBoolean("let_use_memsense_w2_bt_imu", true) ) {
				
				List<BluetoothDevice> devices;
				SensorType sensorType = SensorType.MEMSENSE_W2;
				synchronized (foundDevices) { devices = getMatchingBtSensors(sensorType, foundDevices); }

				for (BluetoothDevice btDevice : devices)
				{
					// Same device again, with 16 g and 500 deg/s.
					String memsenseOptionName = AndroidTaskProvider.getString(R.string.memsense_w2_bt_imu) + "\n(16g, 500deg/s)\n" + btDevice.getName() + "\n" + btDevice.getAddress();
					newMenuOptionsAssociatedSensorTypesMap.put(memsenseOptionName, sensorType);
					configureSensorOptions(memsenseOptionName, btDevice.getAddress(), true, newMenuOptionsAssociatedSensorTypesMap, sensorOptionNameToRunnableMap, newMenuOptions, new Runnable() {
						@Override
						public void run()
						{
							PrefsRepository.getPrefs("General").put("memsense_w2_acc_range_g", 16);
							PrefsRepository.getPrefs("General").put("memsense_w2_gyro_range_deg_per_sec", 500);
							MemsenseW2IMUCmd.MEMSENSE_W2_DATA.converterChangeNeeded();
						}
					});
					sensorMenuOptionsEntryIconMap.put(memsenseOptionName,
							AndroidTaskProvider.getSampledBitmap(R.drawable.memsense_sensors, 100, 100));
					sensorMenuOptionsColorMap.put(memsenseOptionName, Color.TRANSPARENT);
				}
				
			}


			// 
			// Add LPMS sensors
			//
			if( PrefsRepository.getPrefs("General").getBoolean("let_use_lpms_bt_imu", true) ) {
				
				List<BluetoothDevice> devices;
				SensorType sensorType = SensorType.LPMS_B_BT;
				synchronized (foundDevices) { devices = getMatchingBtSensors(sensorType, foundDevices); }

				for (BluetoothDevice btDevice : devices)
				{
					// LPMS entries reuse the name-plus-address scheme and need no pre-start task.
					String lpmsOptionName = AndroidTaskProvider.getString(R.string.lpms_bt_imu) + "\n" + btDevice.getName() + "\n" + btDevice.getAddress();
					newMenuOptionsAssociatedSensorTypesMap.put(lpmsOptionName, sensorType);
					configureSensorOptions(lpmsOptionName, btDevice.getAddress(), true, newMenuOptionsAssociatedSensorTypesMap, sensorOptionNameToRunnableMap, newMenuOptions);
	
					sensorMenuOptionsEntryIconMap.put(lpmsOptionName,
							AndroidTaskProvider.getSampledBitmap(R.drawable.lpms_sensors, 100, 100));
					sensorMenuOptionsColorMap.put(lpmsOptionName, Color.TRANSPARENT);
				}
			}
			
			//
			// Add YEI sensors
			//
			if( PrefsRepository.getPrefs("General").getBoolean("let_use_yei_bt_imu", true) ) {
				
				List<BluetoothDevice> devices;
				SensorType sensorType = SensorType.YEI_3SPACE_BT;
				synchronized (foundDevices) { devices = getMatchingBtSensors(sensorType, foundDevices); }

				for (BluetoothDevice btDevice : devices)
				{
					// YEI entries follow the same pattern with their own icon.
					String yeiOptionName = AndroidTaskProvider.getString(R.string.yei_bt_imu) + "\n" + btDevice.getName() + "\n" + btDevice.getAddress();
					newMenuOptionsAssociatedSensorTypesMap.put(yeiOptionName, sensorType);
					configureSensorOptions(yeiOptionName, btDevice.getAddress(), true, newMenuOptionsAssociatedSensorTypesMap, sensorOptionNameToRunnableMap, newMenuOptions);
	
					sensorMenuOptionsEntryIconMap.put(yeiOptionName,
							AndroidTaskProvider.getSampledBitmap(R.drawable.yei_sensors, 100, 100));
					sensorMenuOptionsColorMap.put(yeiOptionName, Color.TRANSPARENT);
				}
			}
			
			// 
			// Add BELTAVIO ISU sensors
			//
			
			if( 
				PrefsRepository.getPrefs("General").getBoolean("let_use_ble_beltavio_isu", true) && 
				AndroidTaskProvider.hasDeviceBluetoothLe() 
			){
				
				List<BluetoothDevice> devices;
				// Listed only when the device supports Bluetooth LE, as checked in the condition
				// above.
				SensorType sensorType = SensorType.BELTAVIO_ISU_BLE;
				synchronized (foundDevices) { devices = getMatchingBtSensors(sensorType, foundDevices); }

				for (BluetoothDevice btDevice : devices)
				{
					String beltavioIsuOptionName = AndroidTaskProvider.getString(R.string.beltavio_ble_isu) + "\n" + btDevice.getName() + "\n" + btDevice.getAddress();
					newMenuOptionsAssociatedSensorTypesMap.put(beltavioIsuOptionName, sensorType);
					configureSensorOptions(beltavioIsuOptionName, btDevice.getAddress(), true, newMenuOptionsAssociatedSensorTypesMap, sensorOptionNameToRunnableMap, newMenuOptions);
	
					sensorMenuOptionsEntryIconMap.put(beltavioIsuOptionName,
							AndroidTaskProvider.getSampledBitmap(R.drawable.beltavio, 100, 100)); // TODO create beautiful own icon
					sensorMenuOptionsColorMap.put(beltavioIsuOptionName, Color.TRANSPARENT);
				}
			}
		}
		
		//Add positioning with GPS and WLAN
		if (!BELTAVIOSensorAccess.getInstance().isGpsNetworkPositioningStarted()
			&& (gpsWlanAllowed == null || gpsWlanAllowed)
			&& PrefsRepository.getPrefs("General").getBoolean("let_use_google_network_imu", true) )
		{
			// Below Android M no runtime request is made, so ok stays true and the option is
			// offered.
			boolean ok = true;

			// Request permissions at runtime
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// When askForPermission returns false, no network option is added and the open
				// dialog is dismissed instead.
				ok = PermissionRequestUtil.askForPermission(
						(Activity)AndroidTaskProvider.getActivityContext(), 
						Manifest.permission.ACCESS_FINE_LOCATION,
						BELTAVIOPositioningLibraryActivity.ASK_FOR_LOCATION_PERMISSION_REQUEST_CODE);
			}

			if( ok ){
				// No Bluetooth address and setReadyForStartup false, so choosing this option
				// configures the sensor but onClick will not call startSetPosition.
				String networkSensorsOptionName = AndroidTaskProvider.getString(R.string.google_network_positions);
				newMenuOptionsAssociatedSensorTypesMap.put(networkSensorsOptionName, SensorType.NETWORK_POSITIONS);
				configureSensorOptions(networkSensorsOptionName, null, false, newMenuOptionsAssociatedSensorTypesMap, sensorOptionNameToRunnableMap, newMenuOptions);
				sensorMenuOptionsEntryIconMap.put(networkSensorsOptionName,
						AndroidTaskProvider.getSampledBitmap(R.drawable.wlangps_sensors, 100, 100));
				sensorMenuOptionsColorMap.put(networkSensorsOptionName, Color.TRANSPARENT);
			}else if(alert != null){
				alert.dismiss();
				alert = null;
			}
		}

		// Determine if equal list of sensor options and add them
		List<String> currentMenuOptions = new ArrayList<String>(sensorMenuOptions);

		// List changed if any newly found sensor is not currently shown
		boolean equalList = true;
		// Membership is checked both ways, so a change in order alone does not count as a change.
		// Example: shown [none, internal, A] and new [none, internal]: the second loop finds A
		// missing, so the list changed.
		for (String newFoundSensor : newMenuOptions)
		{
			if (!currentMenuOptions.contains(newFoundSensor))
			{
				if (DEBUG) Log.d(TAG, "newlyFoundSensor " + newFoundSensor + " was not previously shown");
				equalList = false;
				break;
			}
		}
		// List changed if any previously found sensor was not found recently
		for (String previouslyFoundSensor : currentMenuOptions)
		{
			if (!newMenuOptions.contains(previouslyFoundSensor))
			{
				if (DEBUG) Log.d(TAG, "previouslyFoundSensor " + previouslyFoundSensor + " was not found now");
				equalList = false;
				break;
			}
		}

		boolean listChanged = !equalList;
		if (alertListItemsAdapter != null && listChanged)
		{
			// The swap and notifyDataSetChanged run on the UI thread because the adapter reads
			// sensorMenuOptions there.
			AndroidTaskProvider.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					sensorMenuOptions.clear();
					// Update menu
					sensorMenuOptions.addAll(newMenuOptions);
					alertListItemsAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Resets both device lists, then on the UI thread creates the adapter over sensorMenuOptions
	 * and the icon and color maps, sets the title and click handler, and performs the first
	 * rebuild.
	 */
	public void createChooserDialog()
	{
		synchronized (foundDevices)
		{
			foundDevices.clear();
			updatedDevices.clear();
		}

		AndroidTaskProvider.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				alertListItemsAdapter = new TextIconMenuChooserArrayAdapter(AndroidTaskProvider.getActivityContext(),
					R.layout.text_icon_menu_row, sensorMenuOptions, sensorMenuOptionsEntryIconMap, sensorMenuOptionsColorMap);

				BluetoothSensorChooser.this.setTitle(R.string.sensors_chooser);
				// -1 leaves no item preselected.
				BluetoothSensorChooser.this.setSingleChoiceItems(alertListItemsAdapter, -1, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Prevent startup procedure until some sensor is selected
						BackgroundService.getSensorAccess().setReadyForStartup(false);

						// which indexes sensorMenuOptions, the same list the adapter displays.
						String selectedSensorName = sensorMenuOptions.get(which);
						AndroidTaskProvider.informUserShort(AndroidTaskProvider.getString(R.string.configuring_sensor_for) + " "
							+ selectedSensorName + "...");
						// Runs the chosen option's runnable. The ready flag is read after this
						// call, so startSetPosition follows only for options that set it.
						AndroidTaskProvider.runOnUiThread(sensorOptionNameToRunnableMap.get(selectedSensorName));

						// Start processing only if sensor was chosen
						if( BackgroundService.getSensorAccess().isReadyForStartup() )
							BackgroundService.getActivity().startSetPosition();
						// Dismissing triggers the listener from create(), which stops discovery
						// and unregisters the receiver.
						dialog.dismiss();
					}
				});
				// The adapter exists at this point, so the first rebuild publishes its options
				// immediately.
				updateChooseSensorAlert();
			}
		});
	}
	
	/**
	 * Skips unnamed devices and keeps those that BluetoothSensorTypeMatcher maps to the requested
	 * type from name and address. It returns a new list, so callers can iterate after releasing
	 * the lock.
	 */
	private static List<BluetoothDevice> getMatchingBtSensors(SensorType type, List<BluetoothDevice> devices)
	{
		List<BluetoothDevice> subSet = new ArrayList<BluetoothDevice>();
		for (BluetoothDevice btDevice : devices)
		{
			String btDeviceName = btDevice.getName();
			if( btDeviceName != null ){
				SensorType matchingType = BluetoothSensorTypeMatcher.match(btDeviceName, btDevice.getAddress());
				if( matchingType != null && matchingType.equals(type) ){
					subSet.add(btDevice);
				}
			}
		}
		return subSet;
	}	

	/**
	 * Convenience overload for options that need no pre-start task.
	 */
	private void configureSensorOptions(String menuOptionName, String selectedBluetoothDeviceMacAddress, boolean setReadyForStartup,
		Map<String, SensorType> currentMenuOptionsAssociatedSensorTypesMap, Map<String, Runnable> sensorOptionNameToRunnableMap, List<String> menuOptions)
	{
		configureSensorOptions(menuOptionName, selectedBluetoothDeviceMacAddress, setReadyForStartup, 
			currentMenuOptionsAssociatedSensorTypesMap, sensorOptionNameToRunnableMap, menuOptions, null);
	}
	
	/**
	 * Reads the sensor type from the map, so callers must put menuOptionName there first;
	 * otherwise configureSensor receives null. The stored runnable runs pre-start tasks,
	 * configures the sensor, clears pending conditions, and then optionally marks readiness, in
	 * that order.
	 */
	private void configureSensorOptions(String menuOptionName, final String selectedBluetoothDeviceMacAddress, final boolean setReadyForStartup,
		Map<String, SensorType> currentMenuOptionsAssociatedSensorTypesMap, Map<String, Runnable> sensorOptionNameToRunnableMap, List<String> menuOptions,
		final Runnable preStartTasks)
	{
		final SensorType sensorType = currentMenuOptionsAssociatedSensorTypesMap.get(menuOptionName);

		menuOptions.add(menuOptionName);
		sensorOptionNameToRunnableMap.put(menuOptionName, new Runnable()
		{
			@Override
			public void run()
			{
				if(preStartTasks != null)
					preStartTasks.run();
				
				// Set selected sensor
				BackgroundService.getSensorAccess().configureSensor(sensorType, selectedBluetoothDeviceMacAddress);
				
				// Clear any pending sensor conditions
				BackgroundService.getActivity().clearSensorConditions();
				
				if (setReadyForStartup)
					BackgroundService.getSensorAccess().setReadyForStartup(true);
			}
		});
	}

	/**
	 * On RESULT_OK, discovery starts again now that Bluetooth is on. On any other result, the
	 * static dialog is dismissed, and its listener then cancels discovery and restores the startup
	 * Bluetooth state.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == ID_REQUEST_ENABLE_BT)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				if (DEBUG) Log.v(TAG, "Bluetooth successfully enabled by request");
				doDiscovery();
			} else
			{
				if (DEBUG) Log.v(TAG, "Bluetooth was not enabled. Finishing.");
				if (alert != null)
				{
					alert.dismiss();
					alert = null;
				}
			}
		}
	}
}
