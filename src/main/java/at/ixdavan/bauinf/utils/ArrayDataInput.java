/*
 * Reads values one after another from an int array in which each element stands for one byte.
 * Decoding is left to ConversionUtil, and a cursor moves forward by the width of each value read.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.sensor.ConversionUtil;

/**
 * Similar to DataInputStream but works on an int array.
 *
 */
public class ArrayDataInput {
	
	private int index;
	private int startIndex;
	private int[] data;
	
	public ArrayDataInput(int[] data, int startIndex)
	{
		reset(data, startIndex);
	}
	
	public void reset(int[] data, int startIndex)
	{
		this.data = data;
		this.startIndex = startIndex;
		this.index = startIndex;
	}
	
	public int consumed()
	{
		// Counts elements read since the last reset. For example, with startIndex 10, a readInt
		// followed by a readShort moves index to 16, so this returns 6.
		return index - startIndex;
	}
	
	public float readFloat()
	{
		float val = ConversionUtil.readFloat(data, index);
		index += 4;
		return val;
	}
	
	public int readInt()
	{
		int val = ConversionUtil.readInt(data, index);
		index += 4;
		return val;
	}
	
	public long readUnsignedInt()
	{
		long val = ConversionUtil.readUnsignedInt(data, index);
		index += 4;
		return val;
	}
	
	public short readShort()
	{
		short val = ConversionUtil.readShort(data, index);
		index += 2;
		return val;
	}
	
	public int readUnsignedShort()
	{
		int val = ConversionUtil.readUnsignedShort(data, index);
		index += 2;
		return val;
	}
	
	public int readUnsignedByte()
	{
		// Returns the element as stored, without masking, and moves the cursor by one.
		return data[index++];
	}
}
