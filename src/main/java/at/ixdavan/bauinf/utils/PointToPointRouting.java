package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.Graph;
import at.ixdavan.bauinf.db.GraphEdge;
import at.ixdavan.bauinf.db.GraphPoint;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Instances of this class allow the calculation of a route on a graph using dijkstra start from and end to an
 * arbitrary point on segments of the graph.
 * @see PointToPointRouting#computeRoute(at.ixdavan.bauinf.utils.Vector3D, at.ixdavan.bauinf.utils.Vector3D)
 * Note that this class does not allow parallel calls to {@link #computeRoute(at.ixdavan.bauinf.utils.Vector3D, at.ixdavan.bauinf.utils.Vector3D) }
 * A subsequent call will block until the first process has finished.
 * The {@link #abortComputing()} method can be used to terminate a current computation immediately, if one is running.
 */
public class PointToPointRouting
{
    private Vector3D start;
    private Vector3D destination;

    private GraphEdge firstEdge;
    private GraphEdge lastEdge;

    private Vector3D firstPointOnGraph;
    private Vector3D lastPointOnGraph;

    private final Graph graph;
    private final Dijkstra dijkstra;
    private final LocalToWorldMapping mapping;

    /**
     * Height differences at or below this tolerance count as a flat edge, which avoids
     * interpolating over a near-zero slope.
     */
    private static final double DOUBLE_PRECISION = 1e-11;

    private static final Logger log = Logger.getLogger(PointToPointRouting.class);

    /**
     * Also serves as the monitor for wait and notifyAll between computeRouteOnGraph and
     * abortComputing.
     */
    private final AtomicBoolean dijkstraIsRunning = new AtomicBoolean(false);

    /**
     * ATTENTION: these two parameters should be in sync
     * @param graph The graph on which the routing should be performed
     * @param costCalculator The particular cost measurement used to compute a path
     * @param mapping The mapping to be used for path points
     */
    public PointToPointRouting(Graph graph, Dijkstra.CostCalculator costCalculator, LocalToWorldMapping mapping)
    {
        this.graph = graph;
        //don't set start and end point yet but set graph
        this.dijkstra = new Dijkstra(graph, /*start*/null, /*end*/null, costCalculator);
        this.mapping = mapping;
    }

    public Vector3D getStart()
    {
        return start;
    }

    public Vector3D getDestination()
    {
        return destination;
    }

    /**
     * computes a route from a given start point to a given destination point using dijkstra.
     * <p>
     * @param start the start point for route calculation
     * @param destination the destination point for route calculation
     * @return the newly calculated route
     */
    public synchronized Result computeRoute(Vector3D start, Vector3D destination)
    {
        // Cached edge and projected point are kept only when the same start or destination object
        // is passed again; the comparison is by reference, not by value.
        reset(start, destination);

        final Path path = new Path();
        path.setLocation(graph.getLocation());
        boolean usesOneWayEdge = false;

        computeStartToFirstVertex(start);

        computeDestinationToLastVertex(destination);

        // special case: both perpendiculars on same edge
        if (!firstEdge.equals(lastEdge))
        {
            final ComputedPath paths = computeRouteOnGraph();

            // An aborted computation or a search that found no route yields an empty path with no
            // start or destination points.
            if (!paths.abortedComputation && !paths.path.isEmpty())
            {
                path.addPoint(createPathPoint(start));

                int idx = 0;
                GraphPoint lastPoint = null;
                for (GraphPoint routePoint : paths.path)
                {
                    path.addPoint(new PathPoint(routePoint, idx++));

                    // Once a one-way edge has been seen the flag stays true; before that it is
                    // recomputed from each pair of consecutive route points.
                    if(!usesOneWayEdge)
                        if(lastPoint != null)
                        {
                            final GraphEdge commonEdge;
                            commonEdge = graph.getCommonEdge(lastPoint, routePoint);
                            if (commonEdge.getDirection() != GraphEdge.Direction.BOTH)
                                usesOneWayEdge = true;
                            else
                                usesOneWayEdge = false;
                        }
                    lastPoint = routePoint;
                }

                path.addPoint(createPathPoint(destination));
            }
        } else
        {
            path.addPoint(createPathPoint(start));
            path.addPoint(createPathPoint(destination));
            usesOneWayEdge = false;
        }

        // usesOneWayEdge is false for the same-edge case even if that edge is one-way.
        return new Result(start, destination, path, usesOneWayEdge);
    }

    /**
     * Called only from the synchronized computeRoute, so the lock is already held here.
     */
    private synchronized void reset(Vector3D start, Vector3D destination)
    {
        if (this.start != start)
        {
            this.start = start;

            firstEdge = null;
            firstPointOnGraph = null;
        }

        if (this.destination != destination)
        {
            this.destination = destination;

            lastEdge = null;
            lastPointOnGraph = null;
        }
    }

    /**
     * Loops until no computation is running: it aborts, waits for computeRouteOnGraph to clear the
     * flag and notify, and then checks again.
     */
    public void abortComputing()
    {
        //this ensures, that the processes does not end before the currently running computation is aborted
        boolean dijkstraFinished = false;
        while (!dijkstraFinished)
        {
            synchronized (dijkstraIsRunning)
            {
                if (dijkstraIsRunning.get())
                {
                    dijkstra.abort();
                    try
                    {
                        // An interrupt is only logged, and the loop keeps waiting until the
                        // running computation actually finishes.
                        dijkstraIsRunning.wait();
                    } catch (InterruptedException e)
                    {
                        log.error("interrupted while aborting routing task", e);
                    }
                }
                else
                {
                    dijkstraFinished = true;
                }
            }
        }
    }


    /**
     * computes the best route on graph from a given start <code>Vector3D</code> to a given destination <code>Vector3D</code> using the Dijkstra routing algorithm.
     * This method guarantees the following things:
     * <ul>
     *     <li>the returned route has the minimum distance (the <i>cost</i> measure is defined in the {@link CostCalculator} passed to the constructor)</li>
     *     <li>the returned points will be graph nodes</li>
     * </ul>
     */
    private ComputedPath computeRouteOnGraph()
    {
        synchronized (dijkstraIsRunning)
        {
            // Guards against a second computation sharing the one Dijkstra instance; in practice
            // computeRoute is synchronized, so this should not trigger.
            if (!dijkstraIsRunning.compareAndSet(false, true))
                throw new IllegalStateException("parallel routing computation not possible");

            dijkstraIsRunning.notifyAll();
        }
        final GraphPoint originA;
        final GraphPoint originB;

        final GraphPoint destinationA;
        final GraphPoint destinationB;

        List<GraphPoint> bestRoute;

        // Each projected point splits its edge into a closer and a more distant vertex; all four
        // combinations are candidate route ends.
        originA = getCloserVertex(firstEdge, firstPointOnGraph);
        originB = getDistantVertex(firstEdge, firstPointOnGraph);

        destinationA = getCloserVertex(lastEdge, lastPointOnGraph);
        destinationB = getDistantVertex(lastEdge, lastPointOnGraph);

        final GraphPoint equalPoint;
        //avoid using dijkstra if start and destination point have at least one common GraphPoint
        equalPoint = getEqualOriginDestPoint(originA, originB, destinationA, destinationB);
        // If the origin and destination edges share a vertex, the route is just that vertex and no
        // search is run.
        if (equalPoint == null)
        {
            try
            {
                bestRoute = findBestRouteOnGraph(originA, originB, destinationA, destinationB);
            } catch (Exception e)
            {
                //TODO: better exception handling
                StringBuilder sb;
                sb = new StringBuilder();
                sb.append("originA" + originA.getId() + ' ');
                sb.append("originB" + originB.getId() + ' ');
                sb.append("destinationA" + destinationA.getId() + ' ');
                sb.append("destinationB" + destinationB.getId() + ' ');
                log.error(sb, e);

                // A failed search is treated like no route and becomes an empty path below.
                bestRoute = null;
            }
        } else
        {
            bestRoute = new ArrayList<GraphPoint>();
            bestRoute.add(equalPoint);
        }

        synchronized (dijkstraIsRunning)
        {
            // The result is built before the flag is cleared, so isAborted still reflects this run
            // when an aborting thread wakes up.
            final ComputedPath retVal = new ComputedPath(bestRoute == null ? new ArrayList<GraphPoint>() : bestRoute, dijkstra.isAborted());
            dijkstraIsRunning.compareAndSet(true, false);
            dijkstraIsRunning.notifyAll();
            return retVal;
        }
    }

    private static GraphPoint getEqualOriginDestPoint(GraphPoint originA, GraphPoint originB, GraphPoint destinationA, GraphPoint destinationB)
    {
        final GraphPoint equalPoint;
        if (originA.equals(destinationA) || originA.equals(destinationB))
            equalPoint = originA;
        else if (originB.equals(destinationA) || originB.equals(destinationB))
            equalPoint = originB;
        else
            equalPoint = null;

        return equalPoint;
    }

    /**
     * Starts from the closer vertices first. It stops early when a route doubles back at both
     * ends, because then it already passes through both projected points' edges; otherwise it
     * picks the shortest of all routes found, or returns null if none is found.
     */
    private List<GraphPoint> findBestRouteOnGraph(GraphPoint originA, GraphPoint originB, GraphPoint destinationA, GraphPoint destinationB)
    {
        final List<List<GraphPoint>> paths = new ArrayList<List<GraphPoint>>(4);
        final GraphPoint[] startPoints = {originA, originB};
        final GraphPoint[] endPoints = {destinationA, destinationB};

        List<GraphPoint> bestRoute = null;
        for (int iStart = 0; bestRoute == null && iStart < startPoints.length; iStart++)
        {
            final GraphPoint startPoint = startPoints[iStart];
            for (int iEnd = 0; bestRoute == null && iEnd < endPoints.length; iEnd++)
            {
                final GraphPoint endPoint = endPoints[iEnd];

                final List<GraphPoint> routeOnGraph;
                //compute route between start and end point of route
                routeOnGraph = dijkstra.compute(startPoint, endPoint);

                if (!routeOnGraph.isEmpty())
                {
                    paths.add(routeOnGraph);

                    // Index (i + 1) % 2 selects the other vertex of the same edge; for example, if
                    // iStart is 1, this gives originA.
                    final GraphPoint associatedOriginPoint = startPoints[(iStart + 1) % startPoints.length];
                    final GraphPoint associatedDestinationPoint = endPoints[(iEnd + 1) % endPoints.length];
                    if (checkAndRemoveForthBackRouting(routeOnGraph, associatedOriginPoint, associatedDestinationPoint) == ForthBackRouting.BOTH)
                        bestRoute = routeOnGraph;
                }
            }

        }
        if (bestRoute == null && paths.size() > 0)
        {
            bestRoute = selectShortestRoute(paths);
        }

        return bestRoute;
    }

    private List<GraphPoint> selectShortestRoute(Collection<List<GraphPoint>> paths)
    {
        List<GraphPoint> selectedPath = null;
        double shortestDistance = Double.MAX_VALUE;

        for (List<GraphPoint> path : paths)
        {
            final double routeDistance = computeRouteDistance(path);
            if (routeDistance < shortestDistance)
            {
                shortestDistance = routeDistance;
                selectedPath = path;
            }
        }

        return selectedPath;
    }

    private double computeRouteDistance(List<GraphPoint> path)
    {
        // Distance includes the legs from the projected start point and to the projected end
        // point, so routes that start at different edge vertices can be compared.
        Vector3D lastLoc = firstPointOnGraph;
        double distance = 0.0;
        for (GraphPoint graphPoint : path)
        {
            final Vector3D local3D;
            local3D = graphPoint.getLocal3D();

            distance += RoutingTask.computeHeightWeightedDistance(lastLoc, local3D);
            lastLoc = local3D;
        }
        distance += RoutingTask.computeHeightWeightedDistance(lastLoc, lastPointOnGraph);
        return distance;
    }

    private static enum ForthBackRouting
    {
        NONE,
        ORIGIN,
        DESTINATION,
        BOTH
    }

    /**
     * Trims the route where it runs out along an edge and then comes back: if the second point
     * equals the other origin vertex, the first point is dropped, and likewise at the end. This
     * mutates the list in place and needs at least 2 points.
     */
    private ForthBackRouting checkAndRemoveForthBackRouting(List<GraphPoint> paths, GraphPoint origin, GraphPoint destination)
    {
        ForthBackRouting direction = ForthBackRouting.NONE;

        if (areSameLocation(paths.get(1), origin))
        {
            paths.remove(0);
            direction = ForthBackRouting.ORIGIN;
        }

        final int size = paths.size();
        // The size is read after a possible removal at the front, so the destination check sees
        // the trimmed list.
        if (areSameLocation(paths.get(size - 2), destination))
        {
            paths.remove(size - 1);
            direction = direction == ForthBackRouting.ORIGIN ? ForthBackRouting.BOTH : ForthBackRouting.DESTINATION;
        }

        return direction;
    }

    private void computeStartToFirstVertex(Vector3D start)
    {
        if (firstEdge == null)
        {
            //find closest point on graph
            firstEdge = getClosestEdge(graph, start);

            firstPointOnGraph = computeClosestPointOnEdge(firstEdge, start);
        }
    }

    /**
     * finds the edge closest to the destination and the closest point on it
     */
    private void computeDestinationToLastVertex(Vector3D dest)
    {
        if (lastEdge == null)
        {
            lastEdge = getClosestEdge(graph, dest);

            lastPointOnGraph = computeClosestPointOnEdge(lastEdge, dest);
        }
    }

    public static class ComputedPath
    {
        public final List<GraphPoint> path;
        public final boolean abortedComputation;

        public ComputedPath(List<GraphPoint> path, boolean abortedComputation)
        {
            this.path = path;
            this.abortedComputation = abortedComputation;
        }
    }

    /**
     * The projection is 2D; the height is interpolated linearly along the edge. For example, with
     * the edge from z=0 to z=3 and the point 1/3 of the way along in plan, z is 1.
     */
    private static Vector3D computeClosestPointOnEdge(GraphEdge edge, Vector3D location)
    {
        final Vector3D startLocal3D;
        final Vector3D endLocal3D;
        final Vector2D computedPointOnEdge;

        startLocal3D = edge.getStartPoint().getLocal3D();
        endLocal3D = edge.getEndPoint().getLocal3D();

        computedPointOnEdge = GeometricToolkit.getClosestPointOnSegment(startLocal3D.asVector2D(), endLocal3D.asVector2D(), location.asVector2D());

        final double startZ = startLocal3D.z;
        //simple linear interpolation for height between start and end, cannot be better without more knowledge about the route
        final double deltaZ = endLocal3D.z - startLocal3D.z;
        final double computedZ;
        // A vertical edge in plan (start equal to end in 2D) with a height change would divide by
        // zero here.
        if (Math.abs(deltaZ) > DOUBLE_PRECISION)
            computedZ = (startLocal3D.dist2D(computedPointOnEdge) / startLocal3D.dist2D(endLocal3D)) * deltaZ + startLocal3D.z;
        else
            computedZ = startZ;

        return new Vector3D(computedPointOnEdge.x, computedPointOnEdge.y, computedZ);
    }

    /**
     * Returns null for a graph with no edges, which later fails when it is dereferenced in
     * computeRoute.
     */
    private static GraphEdge getClosestEdge(Graph graph, Vector3D location)
    {
        GraphEdge closestEdge = null;
        double closestDistance = Double.MAX_VALUE;
        final Collection<GraphEdge> edges;
        edges = graph.getEdges();
        for (GraphEdge currentEdge : edges)
        {
            //get current points
            final Vector3D global3DStart = currentEdge.getStartPoint().getLocal3D();
            final Vector3D global3DEnd = currentEdge.getEndPoint().getLocal3D();

            //calculate corresponding distance form current origin to current line(edge)
            double distanceToCurrEdge = Line2DFactory.ptSegDist(
                    location.x, location.y,
                    global3DStart.x, global3DStart.y,
                    global3DEnd.x, global3DEnd.y
            );

            //add extra distance for height differences to prefer edges on the same level
            if (global3DStart.z != global3DEnd.z || location.z != global3DStart.z)
            {
                // Each unit of height difference weighs as much as 1000 units of plan distance, so
                // an edge on another level wins only if no same-level edge exists.
                final double CLOSE_FACTOR = 1000.0;
                double heightToUse = global3DStart.z;
                //for Lines with only one height value, closest point can be neglected
                if (global3DStart.z != global3DEnd.z)
                    heightToUse = computeClosestPointOnEdge(currentEdge, location).z;
                distanceToCurrEdge += Math.abs(heightToUse - location.z) * CLOSE_FACTOR;
            }

            //compare current distance to smallest distance from current to edge
            if (distanceToCurrEdge < closestDistance)
            {
                //found smaller distance
                closestEdge = currentEdge;
                closestDistance = distanceToCurrEdge;
            }
        }

        return closestEdge;
    }

    private static GraphPoint getCloserVertex(GraphEdge edge, Vector3D location)
    {
        final GraphPoint graphPoint;
        // On equal distances the start point counts as closer and the end point as distant, so the
        // two methods never return the same vertex.
        graphPoint = dist(edge.getStartPoint(), location) <= dist(edge.getEndPoint(), location) ? edge.getStartPoint() : edge.getEndPoint();
        return graphPoint;
    }

    private static GraphPoint getDistantVertex(GraphEdge edge, Vector3D location)
    {
        final GraphPoint graphPoint;
        graphPoint = dist(edge.getStartPoint(), location) > dist(edge.getEndPoint(), location) ? edge.getStartPoint() : edge.getEndPoint();
        return graphPoint;
    }

    private static double dist(GraphPoint graphPoint, Vector3D location)
    {
        final Vector3D vertexLocation;
        vertexLocation = graphPoint.getLocal3D();
        return vertexLocation.dist3D(location);
    }

    private static boolean areSameLocation(GraphPoint first, GraphPoint second)
    {
        return first.getLocal3D().equals(second.getLocal3D());
    }

    public PathPoint createPathPoint(Vector3D startLoc)
    {
        return new PathPoint(startLoc, mapping.toGlobal(startLoc));
    }

    /**
     * A value object containing the start and destination location as well as the computed route
     */
    public static class Result
    {
        private final Vector3D start;
        private final Vector3D destination;
        private final Path path;
        private final boolean usesOneWayEdge;

        private Double pathCost;

        private Result(Vector3D start, Vector3D destination, Path path, boolean usesOneWayEdge)
        {
            this.start = start;
            this.destination = destination;
            this.path = path;
            this.usesOneWayEdge = usesOneWayEdge;
        }

        public Vector3D getStart()
        {
            return start;
        }

        public Vector3D getDestination()
        {
            return destination;
        }

        public Path getPath()
        {
            return path;
        }

        public boolean usesOneWayEdge()
        {
            return usesOneWayEdge;
        }

        public double getPathCost()
        {
            // Computed lazily once and cached; the path is assumed not to change afterwards.
            if (pathCost == null)
                pathCost = computePathCost();
            return pathCost;
        }

        private Double computePathCost()
        {
            final List<PathPoint> points;
            points = path.getPoints();

            double retVal = 0;

            if (points.size() > 1)
            {
                Vector3D lastpos;
                Vector3D nextpos;
                PathPoint pathPoint;
                pathPoint = points.get(0);
                lastpos = pathPoint.getLocal3D();

                for (int i = 1; i < points.size(); i++)
                {
                    pathPoint = points.get(i);
                    nextpos = pathPoint.getLocal3D();

                    retVal += RoutingTask.computeHeightWeightedDistance(lastpos, nextpos);

                    lastpos = nextpos;
                }
            }

            return retVal;
        }
    }
}
