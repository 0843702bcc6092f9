/*
 * Static helpers that read big-endian byte sequences, held one byte per int element, into shorts,
 * ints, longs and floats, and split values back into such arrays, plus a hex dump formatter.
 * Readers start at an offset and consume 2, 3 or 4 elements from it. Writers return new arrays
 * with the most significant byte first.
 */
package at.ixdavan.bauinf.sensor;

/**
 * This class provides some small helper methods used in the process of
 * converting bytes to higher order primitives and vice versa.
 */
public class ConversionUtil {
    
    public final static int LSB_MASK = 0xFF;
    
    /**
     * Each element is masked to its low 8 bits and combined big-endian: {0x12, 0x34} gives 0x1234
     * = 4660.
     */
    public final static int readUnsignedShort(int[] bytes, int offset) {
        return (bytes[offset] & 0xFF) * (1 << 8) + (bytes[offset + 1] & 0xFF);
    }
    
    public final static int read24BitInt(int[] bytes, int offset) {
        return (bytes[offset] & 0xFF) * (1 << 16) + (bytes[offset + 1] & 0xFF) *
        (1 << 8) + (bytes[offset + 2] & 0xFF);
    }

    /**
     * The cast keeps the low 16 bits as a signed value: {0xFF, 0xFE} gives 65534, which becomes
     * -2.
     */
    public final static short readShort(int[] bytes, int offset) {
        return (short)readUnsignedShort(bytes, offset);
    }

    /**
     * Elements are not masked here, so each must be within 0..255; {0x00, 0x00, 0x01, 0x00} gives
     * 256.
     */
    public final static long readUnsignedInt(int[] bytes, int offset) {
        long result = 0;
        for(int i=0; i<4; i++) {
            result += ((long)bytes[offset + i]) << (24 - 8 * i);
        }
        return result;
    }

    public final static int readInt(int[] bytes, int offset) {
        int result = 0;
        for(int i=0; i<4; i++) {
            result += bytes[offset + i] << (24 - 8 * i);
        }
        return result;
    }

    /**
     * The four elements form a big-endian bit pattern that is read as an IEEE 754 float: {0x3F,
     * 0x80, 0, 0} gives 1.0f.
     */
    public final static float readFloat(int[] bytes, int offset) {
        int floatBits = 0;
        for(int i=0; i<4; i++) {
            floatBits += bytes[offset + i] << (24 - 8 * i);
        }
        return Float.intBitsToFloat(floatBits);
    }

	/**
	 * Each element from offset onward is masked with postMask and padded on the left with zeros to
	 * the hex width of postMask. The delimiter follows every element, including the last: with
	 * postMask 0xFF and ',', element 5 yields "05,".
	 */
	public final static String toHexString(int[] data, int postMask, int offset,
			char delimiter) {
		int totalLength = Integer.toHexString(postMask).length();
        StringBuilder result = new StringBuilder(data.length * 3);
        for(int i=offset; i<data.length; i++) {
            String s = Integer.toHexString(data[i] & postMask);
            int missingLeadingLength = totalLength - s.length();
            if(missingLeadingLength >= 4) {
                result.append("0000");
                missingLeadingLength -= 4;
            }
            if(missingLeadingLength >= 2) {
                result.append("00");
                missingLeadingLength -= 2;
            }
            if(missingLeadingLength == 1) {
                result.append('0');
            }
            result.append(s);
            result.append(delimiter);
        }
        return result.toString();
    }

    /**
     * Gives an array of the bytes, that represent the float as defined in the
     * IEEE 754 standard. This is standard java stuff and does :not: differ with
     * endianness.
     */
    public final static int[] getFloatBytes(float value) {
        int[] byteArray = new int[4];
        int intRep = Float.floatToIntBits(value);
        byteArray[0] = (intRep & 0XFF000000) >> 24;
        byteArray[1] = (intRep & 0X00FF0000) >> 16;
        byteArray[2] = (intRep & 0X0000FF00) >> 8;
        byteArray[3] = (intRep & 0X000000FF);
        return byteArray;
    }

    public final static int[] getIntBytes(int value) {
        int[] byteArray = new int[4];
        byteArray[0] = (value & 0XFF000000) >> 24;
        byteArray[1] = (value & 0X00FF0000) >> 16;
        byteArray[2] = (value & 0X0000FF00) >> 8;
        byteArray[3] = (value & 0X000000FF);
        return byteArray;
    }

    /**
     * The short is sign-extended to int, but the 0xFF00 mask keeps only bits 8 to 15: -2 gives
     * {0xFF, 0xFE}.
     */
    public final static int[] getShortBytes(short value) {
        int[] byteArray = new int[2];
        byteArray[0] = (value & 0X0000FF00) >> 8;
        byteArray[1] = (value & 0X000000FF);
        return byteArray;
    }

    public final static int[] getUnsignedIntBytes(long value) {
        int[] byteArray = new int[4];
        // The shift happens before the cast, so the top byte stays within 0..255.
        byteArray[0] = (int)((value & 0XFF000000L) >> 24);
        byteArray[1] = (int)(value & 0X00FF0000) >> 16;
        byteArray[2] = (int)(value & 0X0000FF00) >> 8;
        byteArray[3] = (int)(value & 0X000000FF);
        return byteArray;
    }

    /**
     * Only the low 16 bits are used: 0x12345 gives {0x23, 0x45}.
     */
    public final static int[] getUnsignedShortBytes(int value) {
        int[] byteArray = new int[2];
        byteArray[0] = (value & 0X0000FF00) >> 8;
        byteArray[1] = (value & 0X000000FF);
        return byteArray;
    }
}
