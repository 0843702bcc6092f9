/*
 * Represents one candidate position in a tree. Each node keeps its parent, its position and the
 * correction that produced it, and builds its id by prefixing the parent's id. getTotalCosts sums
 * the correction costs from this node up to the root. createChildren moves the position by delta
 * and applies each entry of ALL_CORRECTIONS to the moved position.
 */
package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.plausibility.CorrectedPosition;
import at.ixdavan.bauinf.utils.Vector3D;

import java.util.List;

import org.apache.log4j.Logger;

public class PositionNode
{
	private static final Logger log = Logger.getLogger(PositionNode.class);

	private Area associatedArea;
	private List<PositionNode> children;
	private final PositionNode parent;

	private CorrectedPosition position;

	private final PositionCorrection lastCorrection;
	private final String id;

	public PositionNode(PositionNode parent, CorrectedPosition position, String id,
			PositionCorrection correction)
	{
		this.parent = parent;
		this.position = position;
		this.lastCorrection = correction;
		// A root keeps the given id. A child appends its id to the parent's, so parent "ab" and
		// suffix "c" give "abc".
		if (parent == null)
			this.id = id;
		else
			this.id = parent.getId() + id;
	}

	public String getId()
	{
		return id;
	}

	public PositionNode getParent()
	{
		return parent;
	}

	public List<PositionNode> getChildren()
	{
		return children;
	}

	public double getTotalCosts()
	{
		// Recurses up to the root. For example, neutral (0) + (0.5, 0, 0) (0.5) + (0.5, 0.5, 0)
		// (about 0.707) gives about 1.207.
		double costs = lastCorrection.getCost();
		if (parent != null)
			costs += parent.getTotalCosts();
		return costs;
	}

	public CorrectedPosition getPosition()
	{
		return position;
	}

	public List<PositionNode> createChildren(Vector3D delta, double timestamp)
	{
		if (children != null)
		{
			log.error("createChildren(..) called although children already created");
			return children;
		}

		CorrectedPosition newPos = new CorrectedPosition(position);
		newPos.add(delta);

		for (PositionCorrection correction : PositionCorrection.ALL_CORRECTIONS)
		{
			CorrectedPosition corrected = correction.createCorrected(newPos);
		}
		return children;
	}
}
