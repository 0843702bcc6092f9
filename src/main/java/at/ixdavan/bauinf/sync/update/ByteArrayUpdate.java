/*
 * Carries a raw byte array as a data update, stored through SerializableUpdate, with equality and
 * hashing based on the array's content rather than its identity.
 */
package at.ixdavan.bauinf.sync.update;

import java.util.Arrays;
import java.util.UUID;

public class ByteArrayUpdate extends SerializableUpdate<byte[]> {
	public ByteArrayUpdate() {
		super();
	}
	
	public ByteArrayUpdate(UUID originator, byte[] data) {
		super(originator, data);
	}
	
	public byte[] getData() {
		return getElement();
	}

	@Override
	protected boolean equalsInternal(DataUpdate obj) {
		// Any SerializableUpdate holding a byte array can match, not just ByteArrayUpdate; arrays
		// are equal only with the same length and the same byte at every index, which agrees with
		// Arrays.hashCode below.
		if (obj instanceof SerializableUpdate) {
			SerializableUpdate<?> other = (SerializableUpdate<?>) obj;
			if (other.getElement() instanceof byte[]) {
				final byte[] otherBytes = (byte[]) other.getElement();
				final byte[] bytes = getElement();
				if (bytes.length == otherBytes.length) {
					for (int i = 0; i < otherBytes.length; i++) {
						if (bytes[i] != otherBytes[i]) {
							return false;
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected int hashCodeInternal() {
		return Arrays.hashCode(getElement());
	}
}
