/*
 * Follows a straight 2D segment from startPoint to destPoint across polygonal Areas. For one area,
 * it finds the border lines the segment crosses, sorted by distance from the start, and skips
 * lines handled before. Parity counts then decide whether the sweep is leaving the area at the
 * next crossing. If it is, the areas joined to that line are returned, reusing objects from the
 * given map. If no crossing remains, this area is flagged as the destination. crossedLines, the
 * counters and the start-point flags persist across calls, so each call moves further along the
 * segment.
 */
package at.ixdavan.bauinf.plausibility2;

import at.ixdavan.bauinf.i14y.Line2D;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.plausibility.CorrectedPosition;
import at.ixdavan.bauinf.utils.LinesTest;
import at.ixdavan.bauinf.utils.Polygon2D;
import at.ixdavan.bauinf.utils.Vector2D;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SweepableArea
{
	/**
	 * Length of the probe step taken along the sweep direction to test points just ahead of and
	 * behind an intersection.
	 */
	private static final double EPSILON_DISTANCE = 0.001;
	private final Area area;
	private final CorrectedPosition startPoint;
	private final CorrectedPosition destPoint;
	private boolean isDestination;
	private Set<Line> crossedLines = new HashSet<>();
	private int crossedVertices = 0;

	/**
	 * Stays null until analyzeStartPoint runs on the first call that finds a crossing.
	 * isSweepFromInside unboxes both flags, so they must be set before it runs.
	 */
	private Boolean startPointInside = null;
	private Boolean startOnEdgePointsOutside = null;
	/**
	 * Set by getIntersectedLines when a border segment lies on the sweep line and their common
	 * part starts at startPoint. It is never reset.
	 */
	private boolean startPointOnSweepIdenticalSegment = false;
	private int grazedVertices = 0;

	public SweepableArea(Area area, CorrectedPosition startPoint, CorrectedPosition dstPoint)
	{
		this.area = area;
		this.startPoint = startPoint;
		this.destPoint = dstPoint;
	}

	public Area getArea()
	{
		return area;
	}

	public boolean isDestination()
	{
		return isDestination;
	}

	private void flagAsDestination()
	{
		this.isDestination = true;
	}

	private void crossedVertex()
	{
		crossedVertices++;
	}

	private void crossedLine(Line firstIntersectedLine)
	{
		crossedLines.add(firstIntersectedLine);
	}

	private void grazedVertex()
	{
		grazedVertices++;
	}

	private enum IntersectionType
	{
		NORMAL, VERTEX_CROSSED, GRAZED_INSIDE, GRAZED_OUTSIDE
	}

	/**
	 * Each pass marks the first remaining line as crossed. The recursive call therefore removes
	 * that line and moves on, and the set of crossed lines grows on every pass. The recursion ends
	 * because the border is finite.
	 */
	public Set<SweepableArea> sweepToNextArea(Map<Area, SweepableArea> alreadySweptAreas)
	{
		Set<SweepableArea> connectedAreas = new HashSet<>();
		TreeMap<LinesTest, Line> sortedIntersections = getIntersectedLines(startPoint, destPoint);
		int crossedLinesRemoved = removeCrossedLines(sortedIntersections);

		if (sortedIntersections.size() > 0)
		{
			LinesTest test = sortedIntersections.firstKey();
			Line firstIntersectedLine = sortedIntersections.get(test);
			crossedLine(firstIntersectedLine);

			if (startPointInside == null)
			{
				analyzeStartPoint(firstIntersectedLine, test);
			}

			IntersectionType type = analyzeIntersection(sortedIntersections);
			// Computed before the vertex counters below are increased, so those increases only
			// affect parity on later calls.
			boolean fromInside = isSweepFromInside(crossedLinesRemoved);

			if (type != IntersectionType.NORMAL)
			{
				markSecondAndVertexCrossed(sortedIntersections);
				type = analyzeVertexIntersection(firstIntersectedLine, test);

				// A graze raises both crossedVertices and grazedVertices, so its combined
				// contribution to the parity sum is even. A crossed vertex adds only 1.
				if (type != IntersectionType.VERTEX_CROSSED)
				{
					grazedVertex();
				}
			}

			// If the sweep is inside, it leaves through the first line. If not, the same area is
			// swept again to reach its next crossing.
			connectedAreas = fromInside ?
					sweepFromInside(alreadySweptAreas, sortedIntersections, type) :
					sweepToNextArea(alreadySweptAreas);
		}
		else
		{
			flagAsDestination();
			connectedAreas.add(this);
		}

		return connectedAreas;
	}

	/**
	 * NORMAL returns the areas across the first line. GRAZED_INSIDE replaces them with this area,
	 * so sweeping continues here. VERTEX_CROSSED and GRAZED_OUTSIDE also add the areas across the
	 * second line at the vertex.
	 */
	private Set<SweepableArea> sweepFromInside(Map<Area, SweepableArea> alreadySweptAreas,
			TreeMap<LinesTest, Line> sortedIntersections, IntersectionType type)
	{
		LinesTest firstTest = sortedIntersections.firstKey();
		Set<SweepableArea> connectedAreas =
				getConnectedAreas(sortedIntersections.get(firstTest), firstTest, alreadySweptAreas);

		if (type != IntersectionType.NORMAL)
		{
			if (type == IntersectionType.GRAZED_INSIDE)
			{
				// ignore and continue sweeping this area
				connectedAreas.clear();
				connectedAreas.add(this);
			}
			else
			{
				// A type other than NORMAL is only produced when isFirstIntersectionOnVertex found
				// a second key, so secondTest exists here.
				LinesTest secondTest = sortedIntersections.higherKey(firstTest);
				// The merged map makes an area just reached through the first line map to the same
				// SweepableArea object, so no duplicate is made for it.
				connectedAreas.addAll(getConnectedAreas(sortedIntersections.get(secondTest), secondTest,
						createUpdatedSweepedAreaMap(connectedAreas, alreadySweptAreas)));
			}
		}

		return connectedAreas;
	}

	private IntersectionType analyzeIntersection(TreeMap<LinesTest, Line> sortedIntersections)
	{
		IntersectionType type = IntersectionType.NORMAL;
		if (isFirstIntersectionOnVertex(sortedIntersections))
		{
			LinesTest test = sortedIntersections.firstKey();
			Line sheduledLine = sortedIntersections.get(test);
			type = analyzeVertexIntersection(sheduledLine, test);
		}

		return type;
	}

	private Line markSecondAndVertexCrossed(TreeMap<LinesTest, Line> sortedIntersections)
	{
		LinesTest second = sortedIntersections.higherKey(sortedIntersections.firstKey());
		Line firstIntersectedLine = sortedIntersections.get(second);
		crossedLine(firstIntersectedLine);
		crossedVertex();
		return firstIntersectedLine;
	}

	private Map<Area, SweepableArea> createUpdatedSweepedAreaMap(Set<SweepableArea> connectedAreas,
			Map<Area, SweepableArea> alreadySweptAreas)
	{
		Map<Area, SweepableArea> updatedSweepedAreas = new HashMap<>();
		updatedSweepedAreas.putAll(alreadySweptAreas);
		for (SweepableArea connectedArea : connectedAreas)
		{
			updatedSweepedAreas.put(connectedArea.getArea(), connectedArea);
		}
		return updatedSweepedAreas;
	}

	/**
	 * Two leading tests with the same intersection point mean the sweep meets a vertex shared by
	 * two border lines. The map must be non-empty, because firstKey fails otherwise.
	 */
	private boolean isFirstIntersectionOnVertex(TreeMap<LinesTest, Line> sortedIntersections)
	{
		LinesTest firstTest = sortedIntersections.firstKey();
		LinesTest secondTest = sortedIntersections.higherKey(firstTest);
		return secondTest != null &&
				firstTest.getIntersection().equals(secondTest.getIntersection());
	}

	private IntersectionType analyzeVertexIntersection(Line line, LinesTest test)
	{
		IntersectionType type = IntersectionType.VERTEX_CROSSED;

		double firstLineParam = test.getLine1Parameter();
		// At sweep parameter 0 or 1, no probing is done and the result stays VERTEX_CROSSED.
		// Otherwise, points 0.001 ahead and behind are tested. Both inside gives GRAZED_INSIDE,
		// both outside gives GRAZED_OUTSIDE, and mixed results count as crossed.
		if (firstLineParam != 0d && firstLineParam != 1d)
		{
			Vector2D intersection = new Vector2D(test.getIntersection());
			Vector2D shift = destPoint.asVector2D().subtract(startPoint.asVector2D());
			shift.scale(EPSILON_DISTANCE / shift.norm());
			Vector2D pointAhead = intersection.createAdded(shift);
			Vector2D pointBehind = intersection.createSubtracted(shift);
			Polygon2D poly = area.createPoly();
			boolean insideAhead = poly.contains(pointAhead);
			boolean insideBehind = poly.contains(pointBehind);
			if (insideAhead == insideBehind)
			{
				type = insideAhead ? IntersectionType.GRAZED_INSIDE : IntersectionType.GRAZED_OUTSIDE;
			}

		}

		return type;
	}

	private boolean isSweepFromInside(int crossedLinesRemoved)
	{
		int startSegmentOnLine = startPointOnSweepIdenticalSegment ? 1 : 0;

		// Example: the start is inside, with 1 removed line, no vertices, no start segment, no
		// grazes and no extra. outCount is 1, so the result is false. With 0 removed lines,
		// outCount is 0 and the sweep is inside.
		int outCount = (crossedLinesRemoved + crossedVertices + startSegmentOnLine + grazedVertices) % 2;
		int extraOut = startOnEdgePointsOutside ? 1 : 0;
		outCount += extraOut;
		return startPointInside ? outCount == 0 : outCount == 1;
	}

	private void analyzeStartPoint(Line firstIntersectedLine, LinesTest firstTest)
	{
		boolean startPointOnVertex = firstTest.getLine1Parameter() == 0d;
		boolean startPointInSegment = startPointOnSweepIdenticalSegment;
		Polygon2D poly = area.createPoly();
		// The start counts as inside only if it is not on a vertex (sweep parameter 0), not on a
		// collinear border segment, and the polygon contains it.
		startPointInside =
				!startPointInSegment && !startPointOnVertex &&
						poly.contains(startPoint.x, startPoint.y);
		// On a vertex, the inside test above gives false. So a probe 0.001 ahead decides whether
		// the sweep heads outward.
		if (startPointOnVertex)
		{
			Vector2D intersection = new Vector2D(firstTest.getIntersection());
			Vector2D shift = destPoint.asVector2D().subtract(startPoint.asVector2D());
			shift.scale(EPSILON_DISTANCE / shift.norm());
			Vector2D pointAhead = intersection.createAdded(shift);
			boolean insideAhead = poly.contains(pointAhead);
			startOnEdgePointsOutside = !insideAhead;
		}
		else
		{
			startOnEdgePointsOutside = false;
		}
	}

	private int removeCrossedLines(TreeMap<LinesTest, Line> sortedIntersections)
	{
		int crossedLinesRemoved = 0;
		// Only consecutive leading entries are removed. A crossed line that sorts after an
		// uncrossed one stays in the map.
		while (!sortedIntersections.isEmpty() &&
				crossedLines.contains(sortedIntersections.firstEntry().getValue()))
		{
			LinesTest test = sortedIntersections.firstKey();
			sortedIntersections.remove(test);
			crossedLinesRemoved++;
		}

		return crossedLinesRemoved;
	}

	private TreeMap<LinesTest, Line> getIntersectedLines(CorrectedPosition p1, CorrectedPosition p2)
	{
		// With consistency enabled, tests tied on distance and direction are ordered by hash code.
		// Without it, TreeMap would treat them as the same key and keep just one.
		DistToIntersectionComparator comp = new DistToIntersectionComparator(true);
		TreeMap<LinesTest, Line> sortedIntersections = new TreeMap<>(comp);
		Line2D line = Line2DFactory.newLine(p1.x, p1.y, p2.x, p2.y);
		for (Line l : area.getBorder())
		{
			LinesTest test = new LinesTest(line, l.asLine2D(), 0d, 0d);
			// Only non-parallel lines that meet within both segments are stored. A collinear
			// border whose common segment starts at p1 instead sets the start-segment flag.
			if (!test.areLinesParallel() && test.isIntersectionWithinSegments())
			{
				Line oldLine = sortedIntersections.put(test, l);
			}
			else if (test.areLinesIdentitcal() && test.getCommonSegment() != null &&
					test.getCommonSegment().p1().equals(p1))
			{
				startPointOnSweepIdenticalSegment = true;
			}
		}
		return sortedIntersections;
	}

	private Set<SweepableArea> getConnectedAreas(Line firstIntersectedLine, LinesTest firstTest,
			Map<Area, SweepableArea> alreadySweptAreas)
	{
		Set<SweepableArea> connectedAreas = new HashSet<>();
		// Each line joined to this one yields its parent area, reused from the map when already
		// swept. An unjoined line hit exactly at sweep parameter 1 means the destination lies on
		// this border. Any other case returns an empty set.
		if (firstIntersectedLine.isConnected())
		{
			for (Line connectedLine : firstIntersectedLine.getConnectedLines())
			{
				Area connectedArea = connectedLine.getParent();
				SweepableArea connectedSweepedArea = alreadySweptAreas.get(connectedArea);
				if (connectedSweepedArea == null)
				{
					connectedSweepedArea = new SweepableArea(connectedArea, startPoint, destPoint);
				}
				connectedAreas.add(connectedSweepedArea);
			}
		}
		else if (firstTest.getLine1Parameter() == 1d)
		{
			flagAsDestination();
			connectedAreas.add(this);
		}

		return connectedAreas;
	}

	@Override
	public String toString()
	{
		return area.toString();
	}
}
