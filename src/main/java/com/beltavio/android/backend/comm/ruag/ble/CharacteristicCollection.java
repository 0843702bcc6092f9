/*
 * Holds the UUIDs of the services, descriptors and characteristics used to talk to an ISU device,
 * along with a lookup that turns any UUID into a readable name for log messages. The constants are
 * compared directly by the parsers and the GATT queue. For example, BatteryState and Error reject
 * characteristics whose UUID differs from theirs. The names exist only for logging and play no
 * part in any protocol decision.
 */
package com.beltavio.android.backend.comm.ruag.ble;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CharacteristicCollection {
	
	/* Standard services */
	public static final UUID STANDARD_SERVICE_GENERIC_ACCESS_PROFILE_UUID	= UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
	public static final UUID STANDARD_SERVICE_DEVICE_INFORMATION_UUID		= UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	
	/* ISU Service */
	public static final UUID BELTAVIO_ISU_SERVICE_UUID				= UUID.fromString("521191bc-b07d-4d48-9b9e-cc751cd2dd2e");
	
	/* Standard Descriptors */
	public static final UUID STANDARD_DESCRIPTOR_CHARACTERISTIC_USER_DESCRIPTION_UUID				= UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
	/**
	 * Looked up on a characteristic by GattActionQueue.queueWriteForNotification, which writes the
	 * enable or disable value to it.
	 */
	public static final UUID STANDARD_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION_UUID			= UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	/* Characteristic UUIDs */
	public static final UUID CHARACTERISTIC_BELTAVIO_LIB_EVENT_UUID			= UUID.fromString("14755614-bb6b-4a06-8566-f6ccd79c8ce8");
	/**
	 * GattActionQueue.queueRead refuses to queue reads of this characteristic and only logs a
	 * warning.
	 */
	public static final UUID CHARACTERISTIC_BELTAVIO_LIB_STATE_UUID			= UUID.fromString("d539350f-65c9-46f3-ae7e-86561553c61d");
	public static final UUID CHARACTERISTIC_POSITION_UUID					= UUID.fromString("5d862574-5328-48fc-a97d-ca475c14b0e1");
	/**
	 * Required by BatteryState.BatteryMode.fromBleValue; any other UUID makes it throw.
	 */
	public static final UUID CHARACTERISTIC_BATTERY_STATE_UUID				= UUID.fromString("f35ba6e4-8b4e-48aa-8fe9-0cb119fbcdd1");
	public static final UUID CHARACTERISTIC_GPS_MODE_UUID					= UUID.fromString("1eea242f-cc8c-4e75-8eec-6cb5a47d5181");
	public static final UUID CHARACTERISTIC_ENERGY_MODE_UUID				= UUID.fromString("c0fd3b0e-b06c-403f-a3d2-ff1cca9c7d6d");
	/**
	 * Required by Error.fromBleValue; any other UUID makes it throw.
	 */
	public static final UUID CHARACTERISTIC_ERROR_CODE_UUID					= UUID.fromString("9fdae045-c91b-458c-9275-175aa0e3c40a");
	public static final UUID CHARACTERISTIC_BELTAVIO_USER_EVENT_UUID			= UUID.fromString("77f4fcec-1b2d-418e-b82d-29056e595358");
	
	/* Position related characteristics */
	public static final UUID CHARACTERISTIC_START_POSITION_UUID				= UUID.fromString("6fb84326-4120-4934-b75d-3a42b5772485");
	public static final UUID CHARACTERISTIC_HEADING_POSITION_UUID			= UUID.fromString("164740ec-b812-4cce-9398-2d3f550d3f3c");
	public static final UUID CHARACTERISTIC_CURRENT_POSITION_UUID			= UUID.fromString("8a077e86-bdd4-4424-9514-1a5ddc9c1ef7");

	/**
	 * Filled once in the static block below and only read afterwards, through uuidToName.
	 */
	private static final Map<UUID, String> UUID_NAME_MAP = new HashMap<UUID, String>();
	static {
		UUID_NAME_MAP.put(STANDARD_SERVICE_GENERIC_ACCESS_PROFILE_UUID, "Generic Access Profile");
		UUID_NAME_MAP.put(STANDARD_SERVICE_DEVICE_INFORMATION_UUID, "Device Information");
		UUID_NAME_MAP.put(BELTAVIO_ISU_SERVICE_UUID, "ISU Service");

		UUID_NAME_MAP.put(STANDARD_DESCRIPTOR_CHARACTERISTIC_USER_DESCRIPTION_UUID, "Characteristic User Description");
		UUID_NAME_MAP.put(STANDARD_DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION_UUID, "Client Characteristic Configuration");

		UUID_NAME_MAP.put(CHARACTERISTIC_BELTAVIO_LIB_EVENT_UUID, "beltavioLibEvent");
		UUID_NAME_MAP.put(CHARACTERISTIC_BELTAVIO_LIB_STATE_UUID, "beltavioLibState");
		UUID_NAME_MAP.put(CHARACTERISTIC_POSITION_UUID, "position");
		UUID_NAME_MAP.put(CHARACTERISTIC_BATTERY_STATE_UUID, "batteryState");
		UUID_NAME_MAP.put(CHARACTERISTIC_GPS_MODE_UUID, "GpsMode");
		UUID_NAME_MAP.put(CHARACTERISTIC_ENERGY_MODE_UUID, "energyMode");
		UUID_NAME_MAP.put(CHARACTERISTIC_ERROR_CODE_UUID, "errorCode");
		UUID_NAME_MAP.put(CHARACTERISTIC_BELTAVIO_USER_EVENT_UUID, "userEvent");

		UUID_NAME_MAP.put(CHARACTERISTIC_START_POSITION_UUID, "startPosition");
		UUID_NAME_MAP.put(CHARACTERISTIC_HEADING_POSITION_UUID, "headingPosition");
		UUID_NAME_MAP.put(CHARACTERISTIC_CURRENT_POSITION_UUID, "currentPosition");

	}

	/**
	 * 
	 * @param uuid this UUID should be one of the ISU related UUIDs defined in this class. If it is not,
	 * the {@link UUID#toString()} of the given UUID will be returned.
	 * @return the human readable name for a UUID used to identify characteristics, services and descriptors
	 * of an ISU device.
	 */
	public static String uuidToName(UUID uuid) {
		// Example: passing CHARACTERISTIC_POSITION_UUID returns "position". An unmapped UUID falls
		// through to its standard hyphenated text form.
		String name = UUID_NAME_MAP.get(uuid);

		// A null argument is not in the map, so it reaches toString and throws
		// NullPointerException.
		if(name == null) {
			name = uuid.toString();
		}

		return name;
	}
}
