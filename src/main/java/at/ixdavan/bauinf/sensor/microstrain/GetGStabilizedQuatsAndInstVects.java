/*
 * Describes device command 0x12, whose 31-byte reply carries 14 values: a stabilized quaternion,
 * magnetic field, acceleration, angular rate and timer ticks. The index constants name each
 * value's slot. getResultSize and getCommandByte tell the numerical base how to run the exchange,
 * and convertInput then scales the decoded slots by kind.
 */
package at.ixdavan.bauinf.sensor.microstrain;

public class GetGStabilizedQuatsAndInstVects extends NumericalCommand {
	public static final int COMMAND = 0x12; // 18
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
	public static final int ANG_RATE_X = 10;
	public static final int ANG_RATE_Y = 11;
	public static final int ANG_RATE_Z = 12;
	public static final int TIMER_TICKS = 13;

	public GetGStabilizedQuatsAndInstVects() {
	}

	/**
	 * Returns a new command on every call, so each request has its own state.
	 */
	@Override
	public GetGStabilizedQuatsAndInstVects getInstance() {
		return new GetGStabilizedQuatsAndInstVects();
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
	 * Slot 13 is not converted here; getTimerIndex reports it as the timer slot instead.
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
		convertAngRate(ANG_RATE_X);
		convertAngRate(ANG_RATE_Y);
		convertAngRate(ANG_RATE_Z);
		// NOTICE: convertDeltaVect not necessary, as delta angles are not part
		// of this command!
	}
}
