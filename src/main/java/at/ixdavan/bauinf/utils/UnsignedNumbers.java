/*
 * Reads and writes unsigned 8-, 16- and 32-bit values in big-endian order at a ByteBuffer's
 * current position. Each value is widened to the next larger signed Java type so the full unsigned
 * range fits. Every call advances the position by the width it handles.
 */
package at.ixdavan.bauinf.utils;

import java.nio.ByteBuffer;

public class UnsignedNumbers
{
    public static final long getUnsignedInt( ByteBuffer _b )
    {
        // The byte masks stop sign extension, but the OR result is still an int, so bytes FF 00 00
        // 01 give the negative int -16777215.
        long value = ( (_b.get() & 0x000000ff) << 24 )
            | ( (_b.get() & 0x000000ff) << 16 )
            | ( (_b.get() & 0x000000ff) << 8 )
            | ( _b.get() & 0x000000ff );

        // Widening to long sign-extends, and this mask restores the unsigned value 4278190081.
        return value & 0xffffffffL;
    }


    public static final void putUnsignedInt( ByteBuffer _b, long _l )
    {
        if( _l < 0 )
        {
            throw new IllegalArgumentException(
                "this is not an unsigned integer value: " + _l );
        }

        // Only the low 32 bits of _l are written; anything above them is dropped.
        _b.put( (byte)( ( _l & 0xff000000 ) >> 24 ) );
        _b.put( (byte)( ( _l & 0x00ff0000 ) >> 16 ) );
        _b.put( (byte)( ( _l & 0x0000ff00 ) >> 8 ) );
        _b.put( (byte)( _l & 0x000000ff ) );
    }


    public static final int getUnsignedShort( ByteBuffer _b )
    {
        return ( ( _b.get() & 0x000000ff ) << 8 ) | ( _b.get() & 0x000000ff );
    }


    public static final void putUnsignedShort( ByteBuffer _b, long _l )
    {
        if( _l < 0 )
        {
            throw new IllegalArgumentException(
                "this is not an unsigned short value: " + _l );
        }

        _b.put( (byte)( ( _l & 0x0000ff00 ) >> 8 ) );
        _b.put( (byte)( _l & 0x000000ff ) );
    }


    public static final short getUnsignedByte( ByteBuffer _b )
    {
        return (short)( _b.get() & 0x000000ff );
    }


    public static final void putUnsignedByte( ByteBuffer _b, short _s )
    {
        if( _s < 0 )
        {
            throw new IllegalArgumentException(
                "this is not an unsigned byte value: " + _s );
        }

        _b.put( (byte)( _s & 0x000000ff ) );
    }

}
