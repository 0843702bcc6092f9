package at.ixdavan.bauinf.io;

import java.io.ByteArrayOutputStream;

/**
 * This class extends ByteArrayOutputStream and allows to directly access the internal byte buffer.
 *
 */
public class DirectByteArrayOutputStream extends ByteArrayOutputStream {


	/**
	 * This returns the bytes array that stores this stream's data directly, i.e. without copying the data.
	 *
	 * <b>WARNING</b> This method is not thread safe.
	 * @return the internal byte array this stream writes to.
	 */
	public byte[] getByteBuffer() {
		// The array may be longer than size(); only the first size() bytes are valid, and a later
		// write that grows the buffer replaces this array.
		return buf;
	}

}
