/*
 * Encodes an update's serializable element as a length-prefixed block of Java serialization bytes
 * and decodes it again. The element is serialized lazily and cached until setElement replaces it.
 * Size queries and writing both use that cache, so the size reported matches the bytes written.
 * Decoding reads a four-byte length, copies that many bytes and deserializes them, rejecting any
 * class other than a byte array.
 */
package at.ixdavan.bauinf.sync.update;

import at.ixdavan.bauinf.io.DirectByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.UUID;

public abstract class SerializableUpdate<T extends Serializable> extends DataUpdate {
    /**
     * Size of the int length prefix that precedes the serialized bytes: 32 / 8 = 4.
     */
    private static final int HEADER_BYTES = Integer.SIZE / Byte.SIZE;

    private T element;
    private byte[] serializedElement;
    /**
     * -1 until the element is serialized; it is read only after serializedElement is set.
     */
    private int validBytes = -1;

    protected SerializableUpdate() {
        // empty constructor for initFromBuffer()
    }

    protected SerializableUpdate(UUID deviceId, T element) {
        super(deviceId);
        this.setElement(element);
    }

    protected T getElement() {
        return element;
    }

    protected void setElement(T element) {
        this.element = element;
        // Dropping the cache makes the next size or write call serialize the new element, so stale
        // bytes are never sent.
        this.serializedElement = null;
        this.validBytes = -1;
    }

    @Override
    protected int getNeededBufferCapacitiyInternal() {
        assureInitializedSerializedElement();
        // For example, a 27-byte serialized element needs 4 + 27 = 31 bytes.
        return HEADER_BYTES + this.validBytes;
    }

    @Override
    protected void initFromBufferInternal(ByteBuffer buffer) {
        int elementSize = buffer.getInt();
        // Rejects a negative or too-large length before allocating; a prefix of 100 with 40 bytes
        // remaining throws.
        if (elementSize < 0 || elementSize > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        this.serializedElement = new byte[elementSize];
        this.validBytes = elementSize;
        buffer.get(this.serializedElement);
        try {
            ByteArrayInputStream inStream = new ByteArrayInputStream(this.serializedElement);
            ObjectInputStream objectInStream = new ObjectInputStream(inStream) {
                // resolveClass runs for each class descriptor in the stream, so a descriptor that
                // is not a byte array aborts readObject before the object is built.
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // the updates of the protocol hold byte arrays only (ByteArrayUpdate)
                    if (!desc.getName().equals(byte[].class.getName())) {
                        throw new InvalidClassException(desc.getName(), "class not allowed in an update");
                    }
                    return super.resolveClass(desc);
                }
            };
            this.element = (T)objectInStream.readObject();
            objectInStream.close();
        }
        catch (Exception e) {
            throw new RuntimeException("this should never happen!", e);
        }
    }

    @Override
    protected ByteBuffer toBufferInternal(ByteBuffer buffer) {
        assureInitializedSerializedElement();
        buffer.putInt(this.validBytes);
        buffer.put(this.serializedElement, 0, this.validBytes);
        return buffer;
    }

    private void assureInitializedSerializedElement() {
        if (this.serializedElement == null) {
            DirectByteArrayOutputStream outStream = new DirectByteArrayOutputStream();
            try {
                ObjectOutputStream objectOutStream = new ObjectOutputStream(outStream);
                objectOutStream.writeObject(this.element);
                objectOutStream.flush();
                objectOutStream.close();
            }
            catch (IOException e) {
                throw new RuntimeException("this should never happen!", e);
            }
            // validBytes comes from size() rather than the array length, and both the prefix and
            // the copy in toBufferInternal use it.
            this.serializedElement = outStream.getByteBuffer();
            this.validBytes = outStream.size();
        }
    }
}
