package at.ixdavan.bauinf.sensor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SensorId implements Comparable<SensorId> {

	/*** Static Constants ***/

	public static final String DELIMITER = "::";

	public static final String WHITESPACE_REGEX = ".*\\s.*";

	public static final String PARSING_REGEX;

	public static final int SENSOR_TYPE_GROUP = 1;

	public static final int SENSOR_ID_GROUP = 2;

	static {
		// Builds "(Type1|Type2|...)::(\S*)" from each type's display name, so fromString accepts
		// only known type names.
		StringBuilder regexBuild = new StringBuilder();
		regexBuild.append("(");
		for (SensorType t : SensorType.values()) {
			regexBuild.append(t.toString() + '|');
		}
		// Drops the trailing '|' added after the last type name.
		regexBuild.setLength(regexBuild.length() - 1); // remove last |
		regexBuild.append(")" + DELIMITER);
		regexBuild.append("(\\S*)"); // Id
		PARSING_REGEX = regexBuild.toString();
	}

	/*** Instance Fields ***/

	public final SensorType type;
	public final String id;

	/**
	 * creates a new SensorId
	 * 
	 * @param type
	 * @param id
	 *            - It is not allowed to contain spaces.
	 */
	public SensorId(SensorType type, String id) {
		// Whitespace is refused because toString output is parsed back with \S* for the id part.
		if (id.matches(WHITESPACE_REGEX)) {
			throw new IllegalArgumentException("The ID is not allowed to contain whitespaces");
		}
		this.type = type;
		this.id = id;
	}

	/**
	 * @param id
	 *            format = type::ID (string).
	 * @return null if type or id is wrong; new instance if id was parsed correctly
	 */
	public static SensorId fromString(String id) {
		// The pattern is compiled on every call. Matching is case-sensitive here, even though
		// SensorType.fromString ignores case.
		Pattern pt = Pattern.compile(PARSING_REGEX);
		Matcher m = pt.matcher(id);
		if (m.matches()) {
			SensorType t = SensorType.fromString(m.group(SENSOR_TYPE_GROUP));
			if (t != null) {
				String sensorID = m.group(SENSOR_ID_GROUP);
				return new SensorId(t, sensorID);
			}
		}
		return null;
	}

	/**
	 * replaces white spaces in the given parameter with '_'
	 * 
	 * @param str
	 * @return
	 */
	public static String replaceWhiteSpaces(String str) {
		return str.replaceAll("\\s", "_");
	}

	@Override
	public String toString() {
		return type.toString() + DELIMITER + id;
	}

	@Override
	public boolean equals(Object o) {
		boolean out = false;
		if (o instanceof SensorId) {
			SensorId other = (SensorId) o;
			out = this.type == other.type && this.id.equals(other.id);
		}
		return out;
	}

	@Override
	public int hashCode() {
		// Hashes by type only; equal ids always share a hash, while same-type sensors collide,
		// which stays correct but slower.
		return type.hashCode();
	}

	@Override
	public int compareTo(SensorId o) {
		if (this.type == o.type) {
			// Orders by id within the same type, otherwise by enum declaration order.
			return this.id.compareTo(o.id);
		} else {
			return this.type.compareTo(o.type);
		}
	}

}
