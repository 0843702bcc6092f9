/*
 * Turns numeric GATT operation status codes and Bluetooth connection state codes into readable
 * names, mainly for log messages. Two static maps are filled once in the static initializer and
 * are only read afterwards by the two lookup methods. Each lookup falls back to a text containing
 * the raw number when it has no entry.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import android.bluetooth.BluetoothProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * contains strings for GATT operation.
 */
public class GattConstants {
	/**
	 * Keys are raw status values as reported with GATT callbacks. The entries are not in numeric
	 * order, which does not matter for a HashMap lookup.
	 */
	private static final Map<Integer, String> GATT_OP_STATUS_MAP = new HashMap<Integer, String>();
	/**
	 * Keyed by the BluetoothProfile state constants rather than by literal numbers, so the keys
	 * follow the platform's values.
	 */
	private static final Map<Integer, String> BLUETOOTH_CONNECTION_STATE_MAP = new HashMap<Integer, String>();

	static {
		GATT_OP_STATUS_MAP.put(0x00, "GATT_SUCCESS");
		GATT_OP_STATUS_MAP.put(0x01, "GATT_INVALID_HANDLE");
		GATT_OP_STATUS_MAP.put(0x02, "GATT_READ_NOT_PERMITTED");
		GATT_OP_STATUS_MAP.put(0x03, "GATT_WRITE_NOT_PERMITTED");
		GATT_OP_STATUS_MAP.put(0x04, "GATT_INVALID_PDU");
		GATT_OP_STATUS_MAP.put(0x05, "GATT_INSUFFICIENT_AUTHENTICATION");
		GATT_OP_STATUS_MAP.put(0x06, "GATT_REQUEST_NOT_SUPPORTED");
		GATT_OP_STATUS_MAP.put(0x07, "GATT_INVALID_OFFSET");
		GATT_OP_STATUS_MAP.put(0x08, "GATT_INSUF_AUTHORIZATION");
		GATT_OP_STATUS_MAP.put(0x09, "GATT_PREPARE_Q_FULL");
		GATT_OP_STATUS_MAP.put(0x0a, "GATT_NOT_FOUND");
		GATT_OP_STATUS_MAP.put(0x0b, "GATT_NOT_LONG");
		GATT_OP_STATUS_MAP.put(0x0c, "GATT_INSUF_KEY_SIZE");
		GATT_OP_STATUS_MAP.put(0x0d, "GATT_INVALID_ATTRIBUTE_LENGTH");
		GATT_OP_STATUS_MAP.put(0x0e, "GATT_ERR_UNLIKELY");
		GATT_OP_STATUS_MAP.put(0x10, "GATT_UNSUPPORT_GRP_TYPE");
		GATT_OP_STATUS_MAP.put(0x11, "GATT_INSUF_RESOURCE");
		GATT_OP_STATUS_MAP.put(0x87, "GATT_ILLEGAL_PARAMETER");
		GATT_OP_STATUS_MAP.put(0x80, "GATT_NO_RESOURCES");
		GATT_OP_STATUS_MAP.put(0x81, "GATT_INTERNAL_ERROR");
		GATT_OP_STATUS_MAP.put(0x82, "GATT_WRONG_STATE");
		GATT_OP_STATUS_MAP.put(0x83, "GATT_DB_FULL");
		GATT_OP_STATUS_MAP.put(0x84, "GATT_BUSY");
		GATT_OP_STATUS_MAP.put(0x85, "GATT_ERROR");
		GATT_OP_STATUS_MAP.put(0x86, "GATT_CMD_STARTED");
		GATT_OP_STATUS_MAP.put(0x88, "GATT_PENDING");
		GATT_OP_STATUS_MAP.put(0x89, "GATT_AUTH_FAIL");
		GATT_OP_STATUS_MAP.put(0x8a, "GATT_MORE");
		GATT_OP_STATUS_MAP.put(0x8b, "GATT_INVALID_CFG");
		GATT_OP_STATUS_MAP.put(0x8c, "GATT_SERVICE_STARTED");
		GATT_OP_STATUS_MAP.put(0x8d, "GATT_ENCRYPED_NO_MITM");
		GATT_OP_STATUS_MAP.put(0x8e, "GATT_NOT_ENCRYPTED");
		GATT_OP_STATUS_MAP.put(0x0f, "GATT_INSUFFICIENT_ENCRYPTION");
		GATT_OP_STATUS_MAP.put(0x8f, "GATT_CONNECTION_CONGESTED");
		GATT_OP_STATUS_MAP.put(0x101, "GATT_FAILURE");

		BLUETOOTH_CONNECTION_STATE_MAP.put(BluetoothProfile.STATE_DISCONNECTED, "STATE_DISCONNECTED");
		BLUETOOTH_CONNECTION_STATE_MAP.put(BluetoothProfile.STATE_CONNECTING, "STATE_CONNECTING");
		BLUETOOTH_CONNECTION_STATE_MAP.put(BluetoothProfile.STATE_CONNECTED, "STATE_CONNECTED");
		BLUETOOTH_CONNECTION_STATE_MAP.put(BluetoothProfile.STATE_DISCONNECTING, "STATE_DISCONNECTING");
	}

	/**
	 * @return the text representation of the given status code. If the status-code is unknown a
	 * text naming the unknown code is returned.
	 */
	public static String gattOpStatus(int status) {
		// Autoboxing lets the int serve as the key. A missing key yields null, which selects the
		// fallback below.
		String sStatus = GATT_OP_STATUS_MAP.get(status);
		if (sStatus == null) {
			// The number is printed in decimal, so an unmapped status 0x12 gives "unknown status
			// (18)", while 0x85 maps to "GATT_ERROR".
			sStatus = "unknown status (" + status + ")";
		}
		return sStatus;
	}

	/**
	 * @return the text representation of the given state code. If the state is unknown a text
	 * naming the unknown state is returned.
	 */
	public static String btConnectionState(int state) {
		// Uses the same lookup-with-fallback as gattOpStatus. A state outside the four registered
		// constants, such as 7, yields "unknown connection state (7)".
		String sState = BLUETOOTH_CONNECTION_STATE_MAP.get(state);
		if (sState == null) {
			sState = "unknown connection state (" + state + ")";
		}
		return sState;
	}
}
