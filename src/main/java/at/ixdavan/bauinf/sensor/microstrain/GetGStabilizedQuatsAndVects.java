/*
 * Describes device command 0x0C, which returns a 31-byte reply decoded into 14 slots, and also
 * turns stored file rows back into this command. The numerical base runs the exchange using
 * getCommandByte and getResultSize, then convertInput scales each slot by kind.
 * fileToCommandFormat fills the slots directly from a file row instead.
 */
package at.ixdavan.bauinf.sensor.microstrain;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.CommandConverter;

/**
 * Command 0x0C (Get Gyro-Stabilized Quaternions and Vectors)
 * Its data consists of 14 values: quaternion, magnetic field, acceleration,
 * compensated angular rate and timer ticks
 */
public class GetGStabilizedQuatsAndVects extends NumericalCommand implements CommandConverter {
	public static final int COMMAND = 0x0c;
	public static final int RESULT_BYTES = 31;
	public static final int STAB_Q0 = 0;
	public static final int STAB_Q1 = 1;
	public static final int STAB_Q2 = 2;
	public static final int STAB_Q3 = 3;
	public static final int MAG_FIELD_X = 4;
	public static final int MAG_FIELD_Y = 5;
	public static final int MAG_FIELD_Z = 6;
	public static final int ACCEL_X = 7;
	public static final int ACCEL_Y = 8;
	public static final int ACCEL_Z = 9;
	public static final int COMP_ANG_RATE_X = 10;
	public static final int COMP_ANG_RATE_Y = 11;
	public static final int COMP_ANG_RATE_Z = 12;
	public static final int TIMER_TICKS = 13;

	public GetGStabilizedQuatsAndVects() {}
	
	/**
	 * Each call yields a fresh command with its own data slots.
	 */
	@Override
	public Command getInstance() {
		return new GetGStabilizedQuatsAndVects();
	}

	@Override
	protected int getResultSize() {
		return RESULT_BYTES;
	}

	@Override
	public int getCommandByte() {
		return COMMAND;
	}
	
	@Override
	public int getTimerIndex() {
		return TIMER_TICKS;
	}

	/**
	 * Converts slots 0 to 12 by kind, with compensated angular rates in slots 10 to 12; the timer
	 * slot 13 is left unconverted and is reported through getTimerIndex.
	 */
	@Override
	protected void convertInput() {
		convertQ(STAB_Q0);
		convertQ(STAB_Q1);
		convertQ(STAB_Q2);
		convertQ(STAB_Q3);
		convertMagField(MAG_FIELD_X);
		convertMagField(MAG_FIELD_Y);
		convertMagField(MAG_FIELD_Z);
		convertAccel(ACCEL_X);
		convertAccel(ACCEL_Y);
		convertAccel(ACCEL_Z);
		convertAngRate(COMP_ANG_RATE_X);
		convertAngRate(COMP_ANG_RATE_Y);
		convertAngRate(COMP_ANG_RATE_Z);
	}
	
	/** fileToCommandFormat
	 * @param values MUST be only the data-block as the timestamp is stored in index 0!
	 * @return the values converted to GetGStabilizedQuatsAndVects.COMMAND format (14 Float!)
	 */
	@Override
	public GetGStabilizedQuatsAndVects fileToCommandFormat(double[] values) {
		// The file row is ordered time, acceleration, angular rate, magnetic field, quaternion,
		// which differs from the slot order, so each value is placed by name; for example
		// values[1] lands in data[7] (ACCEL_X) and values[10] in data[0] (STAB_Q0).
		GetGStabilizedQuatsAndVects d = new GetGStabilizedQuatsAndVects();
		// correct length
		if (values.length == 14) {
			d.data[TIMER_TICKS] = values[0];
			d.data[ACCEL_X] = values[1];
			d.data[ACCEL_Y] = values[2];
			d.data[ACCEL_Z] = values[3];
			d.data[COMP_ANG_RATE_X] = values[4];
			d.data[COMP_ANG_RATE_Y] = values[5];
			d.data[COMP_ANG_RATE_Z] = values[6];
			d.data[MAG_FIELD_X] = values[7];
			d.data[MAG_FIELD_Y] = values[8];
			d.data[MAG_FIELD_Z] = values[9];
			d.data[STAB_Q0] = values[10];
			d.data[STAB_Q1] = values[11];
			d.data[STAB_Q2] = values[12];
			d.data[STAB_Q3] = values[13];
		} else { 
			// Any length other than 14, such as a 13-value row, yields null, so callers must check
			// the result.
			d = null; //wrong data-size
		}
		return d;
	}
}
