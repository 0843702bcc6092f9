/*
 * Builds a tree of PositionNodes from a sequence of raw samples. setStartPosition must come first,
 * because it creates the root with a neutral correction and makes it the only leaf. Until then,
 * leafNodes is null and addPosition would fail. addPosition takes the movement since the previous
 * sample and asks each leaf to expand by it.
 */
package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.plausibility.CorrectedPosition;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.ArrayList;
import java.util.List;

public class PositionTree
{
	private List<PositionNode> leafNodes;
	private PositionNode startPosition;
	/**
	 * Starts as a default RawPosition, so the first delta is measured against that default.
	 */
	private RawPosition lastPosition = new RawPosition();

	public void setStartPosition(CorrectedPosition position)
	{
		startPosition = new PositionNode(null, position, "", PositionCorrection.NEUTRAL_CORRECTION);
		leafNodes = new ArrayList<>();
		leafNodes.add(startPosition);
	}

	public void addPosition(RawPosition pos)
	{
		// The delta is taken against lastPosition, which holds the previously added sample.
		Vector3D delta = pos.createSubtracted(lastPosition);
		lastPosition = pos;


		List<PositionNode> newLeaves = new ArrayList<>();
		for (PositionNode leaf : leafNodes)
		{
			newLeaves.addAll(leaf.createChildren(delta, pos.timestamp));
		}
	}
}
