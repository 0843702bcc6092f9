/*
 * Lists the supported sensor kinds, each flagged for old-file-format support and as either IMU or
 * GPS based. The constructor rejects a constant that is both or neither, so a bad entry stops the
 * enum from loading. toString gives the display names that SensorId builds its parsing pattern
 * from, and fromString maps such a name back to a constant.
 */
package at.ixdavan.bauinf.sensor;

public enum SensorType {

	/* @formatter:off */
	XSENS_MTG ( true, true, false ),
	XSENS_MTI ( true, true, false ),
	XSENS_MTI300( false, true, false ), //Does not support old file format
	XSENS_MTW ( false, true, false ), //Does not support old file format
	LPMS_B_BT ( false, true, false ), //Does not support old file format
	MICROSTRAIN( true, true, false ),
	ANDROID ( true, true, false ),
	GT750GPS ( false, false, true ),
	DRM4000 ( false, true, false ),
	MEMSENSE ( false, true, false ),
	MEMSENSE_W2( false, true, false ),
	VILIV_GPS ( false, false, true ),
	EKING_MI15_GPS( false, false, true ),
	BAROMETER ( false, false, true ),
	YEI_3SPACE_BT ( false, true, false ), //Does not support old file format
	NETWORK_POSITIONS( false, false, true ),
	BELTAVIO_ISU_BLE( false, false, true ),
	UBLOX_MAX7( false, false, true );
	/* @formatter:on */

	private final boolean oldFileFormatSupport;
	private final boolean isImuBased;
	private final boolean isGpsBased;

	private SensorType(boolean oldFileFormatSupport, boolean isImuBased, boolean isGpsBased) {

		// Exactly one flag must be true: (true, false) and (false, true) pass, while (true, true)
		// or (false, false) throws during class initialisation.
		if (isImuBased ^ isGpsBased) {
			this.oldFileFormatSupport = oldFileFormatSupport;
			this.isImuBased = isImuBased;
			this.isGpsBased = isGpsBased;
		} else {
			throw new IllegalArgumentException("a track is either GPS or IMU based, but not both or nothing");
		}
	}

	public boolean isOldFileFormatSupported() {
		return oldFileFormatSupport;
	}

	public boolean isImuBased() {
		return isImuBased;
	}

	public boolean isGpsBased() {
		return isGpsBased;
	}

	@Override
	public String toString() {
		String s = "?";
		switch (this) {
		case XSENS_MTI:
			s = "XsensMTI";
			break;
		case XSENS_MTI300:
			s = "XsensMTi300";
			break;
		case XSENS_MTG:
			s = "XsensMTIG";
			break;
		case XSENS_MTW:
			s = "XsensMTW";
			break;
		case LPMS_B_BT:
			s = "LPMS_B_BT";
			break;
		case MICROSTRAIN:
			s = "MicroStrain";
			break;
		case ANDROID:
			s = "Android";
			break;
		case GT750GPS:
			s = "GT750GPS";
			break;
		case VILIV_GPS:
			s = "VilivGPS";
			break;
		case EKING_MI15_GPS:
			s = "EKingMI15GPS";
			break;
		case BAROMETER:
			s = "Barometer";
			break;
		case DRM4000:
			s = "DRM4000";
			break;
		case MEMSENSE:
			s = "Memsense";
			break;
		case MEMSENSE_W2:
			s = "MemsenseW2";
			break;
		case YEI_3SPACE_BT:
			s = "YEI_3SpaceBT";
			break;
		case NETWORK_POSITIONS:
			s = "Network_Positions";
			break;
		case BELTAVIO_ISU_BLE:
			s = "BeltavioISU_BLE";
			break;
		case UBLOX_MAX7:
			s = "uBloxMax7";
			break;
		default:
			// Reached only by a constant without a case above; every current constant has one.
			throw new RuntimeException("unknown type: " + super.toString());
		}
		return s;
	}

	/**
	 * @param name
	 * @return the SensorType represented by name; null otherwise
	 */
	public static SensorType fromString(String name) {
		// Linear, case-insensitive scan over the display names, e.g. "xsensmtig" returns XSENS_MTG
		// and an unknown name returns null; a null name throws a NullPointerException.
		SensorType out = null;
		for (SensorType t : SensorType.values()) {
			if (name.equalsIgnoreCase(t.toString())) {
				out = t;
				break;
			}
		}
		return out;
	}
}
