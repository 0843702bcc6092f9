/*
 * Defines fixed 3D offsets that can be applied to a corrected position, each with a cost equal to
 * its Euclidean length. A static initializer fills ALL_CORRECTIONS with every combination of -1, 0
 * and +1 steps per axis, each step 0.5 long, giving 27 entries.
 */
package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.plausibility.CorrectedPosition;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

public class PositionCorrection
{
	private static final double CORRECTION_PER_STEP = 0.5d;
	private static final int CORRECTION_STEPS = 1;
	/**
	 * Declared before the static block so it is already set when the loop reuses it for the zero
	 * combination.
	 */
	public static final PositionCorrection NEUTRAL_CORRECTION = new PositionCorrection(0, 0, 0);
	public static final List<PositionCorrection> ALL_CORRECTIONS = new ArrayList<>();

	static
	{
		for (int x = -CORRECTION_STEPS; x <= CORRECTION_STEPS; x++)
			for (int y = -CORRECTION_STEPS; y <= CORRECTION_STEPS; y++)
				for (int z = -CORRECTION_STEPS; z <= CORRECTION_STEPS; z++)
				{
					PositionCorrection pc;
					if (x == 0 && y == 0 && z == 0)
					{
						pc = NEUTRAL_CORRECTION;
					}
					else
					{
						// For example, x = -1 gives dx = -0.5.
						double dx = x * CORRECTION_PER_STEP;
						double dy = y * CORRECTION_PER_STEP;
						double dz = z * CORRECTION_PER_STEP;
						pc = new PositionCorrection(dx, dy, dz);
					}
					ALL_CORRECTIONS.add(pc);
				}
	}

	private Vector3D correctionVector;

	public PositionCorrection(double dx, double dy, double dz)
	{
		this.correctionVector = new Vector3D(dx, dy, dz);
	}

	public double getCost()
	{
		return correctionVector.norm();
	}

	public CorrectedPosition createCorrected(CorrectedPosition cp)
	{
		CorrectedPosition res = new CorrectedPosition(cp);
		res.add(correctionVector);
		return res;
	}
}
