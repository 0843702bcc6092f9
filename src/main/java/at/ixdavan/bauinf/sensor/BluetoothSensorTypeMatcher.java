/*
 * Guesses a SensorType from a Bluetooth friendly name and MAC address using two static tables
 * filled once at class load. Names match by case-insensitive substring and MACs by
 * case-insensitive prefix. The MAC result is used only when the name found nothing. On a conflict
 * the name's type is kept and the mismatch is logged.
 */
package at.ixdavan.bauinf.sensor;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A class which is able to find out the {@link SensorType} with the help of
 * Bluetooth specific information (friendly name and MAC address).
 *
 */
public class BluetoothSensorTypeMatcher {

    private static final Logger log = Logger.getLogger(BluetoothSensorTypeMatcher.class);
    private static Map<String, SensorType> friendlyNameSubstringToTypeMap = new HashMap<String, SensorType>();
    private static Map<String, SensorType> macToTypeMap = new HashMap<String, SensorType>();

    static {
        friendlyNameSubstringToTypeMap.put("LPMS-B", SensorType.LPMS_B_BT);
        friendlyNameSubstringToTypeMap.put("GT-750", SensorType.GT750GPS);
        friendlyNameSubstringToTypeMap.put("Bluetooth IMU", SensorType.MEMSENSE);
        friendlyNameSubstringToTypeMap.put("W2IMU", SensorType.MEMSENSE_W2);
        friendlyNameSubstringToTypeMap.put("YEI_3SpaceBT", SensorType.YEI_3SPACE_BT);
        friendlyNameSubstringToTypeMap.put("BELTAVIO_ISU", SensorType.BELTAVIO_ISU_BLE);

        // Stored lowercase because match() lowercases the MAC before the prefix test.
        macToTypeMap.put("00:07:80".toLowerCase(), SensorType.BELTAVIO_ISU_BLE);
    }

    public static SensorType match(String friendlyName, String mac) {
        SensorType foundType = null;

        if (friendlyName != null) {
            // HashMap order is unspecified, so if a name contains several keys, which type wins is
            // not fixed. The search stops at the first hit.
            for (String sub : friendlyNameSubstringToTypeMap.keySet()) {
                if (friendlyName.toUpperCase().contains(sub.toUpperCase())) {
                    foundType = friendlyNameSubstringToTypeMap.get(sub);
                    break;
                }
            }
        }

        if (mac != null) {
            mac = mac.toLowerCase();
            for (String macPrefix : macToTypeMap.keySet()) {
                if (mac.startsWith(macPrefix)) {
                    SensorType macSensorType = macToTypeMap.get(macPrefix);
                    // For example, name "W2IMU-1" gives MEMSENSE_W2, and a MAC starting "00:07:80"
                    // gives BELTAVIO_ISU_BLE. The conflict is logged and MEMSENSE_W2 is returned.
                    if(foundType == null){
                        foundType = macSensorType;
                    } else if (foundType != macSensorType) {
                        log.error("MAC addr and friendly name does not match same type: " + macSensorType + " <-> " + foundType);
                    }
                }
            }
        }

        // Null when both inputs are null or neither table matches.
        return foundType;
    }
}
