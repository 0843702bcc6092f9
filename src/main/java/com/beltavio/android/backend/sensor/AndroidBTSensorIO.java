package com.beltavio.android.backend.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SensorIO;
import at.ixdavan.bauinf.utils.PrefsRepository;

import com.beltavio.android.backend.utils.AndroidTaskProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Basic SensorIO class which uses a BluetoothSocket, which needs to be given in the constructor.
 * The MEMSENSE_BT_MAC_ADDRESS, MEMSENSE_W2_BT_MAC_ADDRESS, LPMS_BT_MAC_ADDRESS and YEI_BT_MAC_ADDRESS are read from the general prefs
 * 
 *
 */
public class AndroidBTSensorIO implements SensorIO {

	/**
	 * Read once when the class loads; later changes to the General prefs are not seen until the
	 * process restarts.
	 */
	public final static String MEMSENSE_BT_MAC_ADDRESS = PrefsRepository.getPrefs("General").get("memsense_bt_imu_mac_address", "00:00:5E:00:53:01");
	public final static String MEMSENSE_W2_BT_MAC_ADDRESS = PrefsRepository.getPrefs("General").get("memsense_w2_bt_imu_mac_address", "00:00:5E:00:53:02");
	public final static String LPMS_BT_MAC_ADDRESS = PrefsRepository.getPrefs("General").get("lpms_bt_imu_mac_address", "00:00:5E:00:53:03");
	public final static String YEI_BT_MAC_ADDRESS = PrefsRepository.getPrefs("General").get("yei_bt_imu_mac_addres", "00:00:5E:00:53:04");
	
	
	protected BluetoothSocket bTSocket;

	/**
	 * 
	 * @param bTSocket connected socket of the sensor
	 */
	public AndroidBTSensorIO(BluetoothSocket bTSocket) {

		// mark socket as part of class
		this.bTSocket = bTSocket;

		// disable standard device discovery onmobile device
		BluetoothAdapter mBluetoothAdapter = AndroidTaskProvider.getBluetoothAdapter();
		// Discovery is cancelled because it slows down an open Bluetooth connection.
		mBluetoothAdapter.cancelDiscovery();

	}

	@Override
	public boolean execute(at.ixdavan.bauinf.sensor.Command c) {
		InputStream is = null;
		OutputStream os = null;
		
		try {
			is = bTSocket.getInputStream();
			os = bTSocket.getOutputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// If the streams could not be opened the command is not sent and the call reports failure.
		if (is != null) {
			c.execute(os, is);
			return c.isValid();
		}

		return false;
	}

	@Override
	public void close() {
		if (bTSocket != null) {
			try {
				bTSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Set to null even if close fails, so a second close does nothing.
				bTSocket = null;
			}
		}
	}

}
