/*
 * Opens an RFCOMM socket to a Bluetooth device for serial port communication. The constructor does
 * all the work on the calling thread: it may pair first, then it cancels discovery and connects.
 * Only a connected socket ends up in mBtSck, and every failure is logged and leaves it null.
 */
package com.beltavio.android.backend.utils.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.beltavio.android.backend.utils.AndroidTaskProvider;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens a Bluetooth serial port (RFCOMM, SPP) connection to a device. The constructor blocks until
 * the socket is connected; {@link #mBtSck} stays null when that fails.
 */
public class BluetoothConnector {

    private static final String TAG = BluetoothConnector.class.getSimpleName();
    /** the serial port profile's service id */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Pairing is polled for at most 30 seconds.
     */
    private static final long PAIRING_TIMEOUT_MS = 30000;

    /** the connected socket, or null */
    public BluetoothSocket mBtSck = null;

    /**
     * @param macAddress the device's address, e.g. 00:00:5E:00:53:01
     * @param pairing    true to pair with the device first when it is not paired yet
     */
    public BluetoothConnector(String macAddress, boolean pairing) {
        BluetoothAdapter adapter = AndroidTaskProvider.getBluetoothAdapter();
        BluetoothSocket socket = null;
        try {
            // An address that is not valid makes getRemoteDevice throw IllegalArgumentException,
            // which is caught below.
            BluetoothDevice device = adapter.getRemoteDevice(macAddress);
            if (pairing && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                pair(device);
            }
            // a running discovery slows the connection down
            adapter.cancelDiscovery();
            // The socket targets the serial port profile's service on the device.
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // connect blocks until the link is up or throws IOException; only after it succeeds is
            // the socket published in mBtSck.
            socket.connect();
            mBtSck = socket;
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            Log.e(TAG, "could not connect to Bluetooth device " + macAddress, e);
            // A socket that was created but failed to connect is closed, so it does not stay open,
            // and mBtSck stays null.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * createBond only starts bonding, so the bond state is polled every 500 ms until it is bonded,
     * 30 seconds have passed, or the thread is interrupted. If pairing has not finished, the
     * caller still tries to connect.
     */
    private static void pair(BluetoothDevice device) {
        device.createBond();
        long deadline = System.currentTimeMillis() + PAIRING_TIMEOUT_MS;
        while (device.getBondState() != BluetoothDevice.BOND_BONDED && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
