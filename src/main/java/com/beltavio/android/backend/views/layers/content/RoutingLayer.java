package com.beltavio.android.backend.views.layers.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import at.ixdavan.bauinf.control.BimControl;
import at.ixdavan.bauinf.db.Location;
import at.ixdavan.bauinf.db.Path;
import at.ixdavan.bauinf.db.PathPoint;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.ModelUtility;
import at.ixdavan.bauinf.utils.Vector2D;

import com.beltavio.android.backend.BELTAVIONavigationActivity;
import com.beltavio.android.backend.utils.AndroidTaskProvider;
import com.beltavio.android.backend.utils.Preferences;
import com.beltavio.android.backend.views.ViewTransformation;
import com.beltavio.android.backend.views.layers.LbsLayer;
import com.beltavio.android.uibase.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This Class is needed to show the Track calculated by the Routing Algorithm.
 * It is called by the ViewController, if there it is a Path (result from the
 * Routing) that should be shown.
 * 
 * There are special objects for a different looking destination or the position
 * of the sensormeasurements.
 */
public class RoutingLayer extends View implements LbsLayer {
	/**
	 * Name of the class for Logging.
	 */
	private static final String TAG = RoutingLayer.class.getSimpleName();
	/**
	 * the LBS Main Applicaton Context.
	 */
	private BELTAVIONavigationActivity lbsController = null;
	private boolean isVisible = true;
	private List<Coordinate> locationListPath = new ArrayList<Coordinate>();			//contains the locations of the final stepList				
    private List<Coordinate> destinations = null;										//contains the destination of the Path with array id
    private Screen currentlyShownScreenPath = null;
    	
    private List<SingleFloorPath> pathsPerFloor = new ArrayList<SingleFloorPath>();
    // test points for the calculation of positions on a path
	private Coordinate pathPositionCalcTest = null;
	private Coordinate pathPositionCalc = null;
	private static Coordinate sensorPosition;			//current Position in Global Coordinates from Sensor locationCalculation
	private static Coordinate sensorStartPosition;

	// for view transformation
	private Matrix3x3 matrixScreenToLocal = new Matrix3x3();
	private Matrix3x3 matrixLocalToGlobalTranslation = new Matrix3x3();
	
	// view transformation
	private Canvas canvas = null; // used for drawLayer
	private int screen_width = 0;
	private int screen_height = 0;
	private double oldScale = 1;
	private Bitmap iconRouteEnd = null;
	private Bitmap iconRouteStart = null;
    
	// Lower, output floor switch icon
	private Bitmap floorSwitchUp = null;
	private Bitmap floorSwitchDown = null;
	private int switchIconSize;
	
	// direction icons
	private Bitmap iconNaviArrowRed = null;					// compass-arrow from sensors
	
	// arrow
	/**
	 * Bitmap for showing the direction of the track
	 */
	private Bitmap iconRouteDirectionArrowBlue = null;
	private int iconRouteDirectionArrowWidth = 0;
	private int iconRouteDirectionArrowHeight = 0;
	private Bitmap naviDirectionArrow = null; 				// calculated from location
	private Matrix routeDirection = new Matrix();
	private Vector2D lastDrawnLineMidPoint = null;
	private float MIN_ROUTE_ARROW_TO_ROUTE_ARROW_SPACE = 0;
	

	// position marker
	private Bitmap marker = null;
	
	// paint for function points
	private Paint mPaint = null;
	private Paint cPaint = null;
	private Paint localTrackOnCurrentFloorPaint = null;
	private Paint localTrackOnOtherFloorPaint = null;
	// Paint for texts displayed when track is drawn on other floors
	private Paint localTextOnOtherFloorPaint = null;
	
	// painter for positionMessurement
    private Paint positionMessurement = null;
    
    private final int TRACK_TEXT_SIZE = 25;
    
    /**
     * Size of the Text displayed at a different position. 
     */
    private final int DISTANCE_TEXT_SIZE = 18;
    
    private boolean pathOn = true;
    private boolean navigationOn = false;
    private Path newPath = null;
    
    /**
     * Text size of the track paints.
     */
    private final int TEXT_SIZE = 30;
    
    /**
     * Creates a new Layer for the Routing
     * @param context the main Application
     * @param attrs
     */
	public RoutingLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		lbsController = (BELTAVIONavigationActivity) context;
		init();
		
		// mPaint for function points
		mPaint = new Paint();
		mPaint.setColor(Color.TRANSPARENT);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(DISTANCE_TEXT_SIZE);
		
		// paint for function areas
		cPaint = new Paint();
		cPaint.setColor(Color.TRANSPARENT);
		cPaint.setStyle(Paint.Style.FILL);
		cPaint.setAntiAlias(true);
		cPaint.setAlpha(100);
		
		// position messurement paint
		positionMessurement = new Paint();
		positionMessurement.setColor(Color.TRANSPARENT);
		positionMessurement.setStyle(Paint.Style.FILL);
		positionMessurement.setAntiAlias(true);
		positionMessurement.setTextSize(18);
		positionMessurement.setColor(Color.YELLOW);
		positionMessurement.setStrokeWidth(3);
		
		// for track line
		localTrackOnCurrentFloorPaint = new Paint();
		localTrackOnCurrentFloorPaint.setStrokeWidth(5);
		localTrackOnCurrentFloorPaint.setAntiAlias(true);
		localTrackOnCurrentFloorPaint.setColor(AndroidTaskProvider.getColorResource(R.color.route_track_color));
		localTrackOnCurrentFloorPaint.setStyle(Paint.Style.FILL);
		localTrackOnCurrentFloorPaint.setTextSize(TEXT_SIZE);

		localTrackOnOtherFloorPaint = new Paint();
		// Dashes are 4 px on and 2 px off, with phase 1. This marks track on other floors.
		localTrackOnOtherFloorPaint.setPathEffect(new DashPathEffect(new float[]{4, 2}, 1));
		localTrackOnOtherFloorPaint.setStrokeWidth(5);
		localTrackOnOtherFloorPaint.setAntiAlias(true);
		localTrackOnOtherFloorPaint.setColor(AndroidTaskProvider.getColorResource(R.color.route_track_color));
		localTrackOnOtherFloorPaint.setStyle(Paint.Style.FILL);
		localTrackOnOtherFloorPaint.setTextSize(TEXT_SIZE);
		
		// The paint for texts is the same as the one used by the Path, only the pathEffect is excluded
		localTextOnOtherFloorPaint = new Paint();
		localTextOnOtherFloorPaint.setColor(localTrackOnOtherFloorPaint.getColor());
		localTextOnOtherFloorPaint.setTextSize(localTrackOnOtherFloorPaint.getTextSize());
		
		// onDraw is skipped; all drawing happens through drawLayer on a canvas supplied by the
		// caller.
		setWillNotDraw(true);
	}
	
	/**
	 * initialize all icons
	 */	
	private void init() {
		iconRouteEnd = AndroidTaskProvider.getSampledBitmap(R.drawable.flagblue, 50, 50);
		iconRouteStart = AndroidTaskProvider.getSampledBitmap(R.drawable.route_start_icon, 50, 50);
		
		iconNaviArrowRed = AndroidTaskProvider.getSampledBitmap(R.drawable.arrow64red2, 50, 50);
		iconRouteDirectionArrowBlue = AndroidTaskProvider.getSampledBitmap(R.drawable.route_direction_arrow, 70, 70);
		iconRouteDirectionArrowWidth = iconRouteDirectionArrowBlue.getWidth();
		iconRouteDirectionArrowHeight = iconRouteDirectionArrowBlue.getHeight();
				
		marker = AndroidTaskProvider.getSampledBitmap(R.drawable.marker, 50, 50);
		switchIconSize = AndroidTaskProvider.dipsToPixels(20);
		floorSwitchUp = AndroidTaskProvider.getSampledBitmap(R.drawable.switched_floors_up, switchIconSize, switchIconSize);
		floorSwitchDown = AndroidTaskProvider.getSampledBitmap(R.drawable.switched_floors_down, switchIconSize, switchIconSize);
	}



	/**
	 * The main Method that draws stuff on the Screen.
	 * It draws the Route split into ${SingleFloorPath}s, the floor transitions, the start and the Destinations
	 * on the ${Canvas}
	 */
	@Override
	public void drawLayer(Canvas canvas) {
		this.canvas = canvas;
		
		// Measured once, on the first frame with a nonzero size. The arrow spacing derived from it
		// is not recomputed if the canvas size changes later.
		if(screen_height==0 || screen_width == 0) {
			screen_height = canvas.getHeight();
			screen_width = this.canvas.getWidth(); 
			
			// Arrow spacing is the smaller of 5% of the screen height and three arrow diagonals.
			// Example: height 1000 gives 50, and a 70x70 arrow gives 3*99 = 297, so the spacing is
			// 50.
			MIN_ROUTE_ARROW_TO_ROUTE_ARROW_SPACE = (float) Math.min(screen_height * 0.05f, 3 * Math.hypot(iconRouteDirectionArrowHeight, iconRouteDirectionArrowWidth));
		}
		
		matrixScreenToLocal = new Matrix3x3(lbsController.getViewController().getMatrixScreenToLocal());
		matrixLocalToGlobalTranslation = new Matrix3x3(lbsController.getViewController().getMatrixLocalToGlobalTranslation());
		
		Preferences pref = AndroidTaskProvider.getPreferences();
		boolean showOnAllFloors = pref.getBoolean(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS, false);
		// Writes the default once, so the key exists for later readers.
		if (!pref.containsKey(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS)) {
			// always create this preference so that there is always a default value
			pref.setBoolean(Preferences.Keys.SHOW_ROUTE_ON_ALL_FLOORS, false);
		}

		// Nothing is drawn unless the current screen matches the path's screen. setPath leaves
		// this null when the path has no location.
		if(lbsController.getCurrentScreen().equals(currentlyShownScreenPath)) {
			if(pathOn) {
				if (!locationListPath.isEmpty()) {
					BimControl bimControl = lbsController.getBimControl(currentlyShownScreenPath);
					
					if (newPath != null && locationListPath.size() > 0) {
						if (bimControl != null) {
							// Retrieve all floors ordered by height, lowest floor first
							List<Floor> floors = ModelUtility.getAllFloors(bimControl.getRegion());
							
							// Maps each floor height to its floor. splitByFloors uses these keys
							// and looks the floor up again by the rounded height.
							floorsByHeight = ModelUtility.getFloorsByMostOccuringHeight(floors);
							// A lone floor with no height still gets the key 0.0. This matches
							// splitByFloors, which treats undeterminable heights as 0, so those
							// points resolve to that floor.
							if (floorsByHeight.size() == 0 && floors.size() == 1) {
								floorsByHeight.put(0.0, floors.get(0)); // Fill single empty floor with height 0
							}
							
							// Get the heights of the floors
							double[] floorHeights = new double[floorsByHeight.size()];
							int index = 0;
							// getFloorZ finds the nearest value by full search, so it does not
							// depend on the iteration order of this key set.
							for (double d : floorsByHeight.keySet()) {
								floorHeights[index] = d;
								index++;
							}
							// newPath's points and locationListPath are indexed in parallel, so
							// both must have the same length and order.
							pathsPerFloor = splitByFloors(floorHeights, newPath.getPoints(), locationListPath);
						} else {
							List<SingleFloorPath> list = new ArrayList<SingleFloorPath>();
							list.add(new SingleFloorPath(null, locationListPath));
							pathsPerFloor = list;
						}
						// Clearing newPath makes the split run only once per setPath. Later frames
						// reuse pathsPerFloor.
						newPath = null;
						Log.i(TAG, "split path into subpaths: " + pathsPerFloor.size());
					}
					
					Floor currentFloor = null;
					if (bimControl != null) {
						currentFloor = bimControl.getSelectedFloor();
					}
					List<Coordinate> connectionTrack = new ArrayList<Coordinate>();
					Coordinate lastPathEnding = null;
					
					boolean routesDrawn = false;
					int currentPathIndex = 0;
					for (SingleFloorPath path : pathsPerFloor) {
						// Differentiate between paths on a current floor and on others
						boolean onOtherFloor = !(currentFloor == null || path.floor == null || path.floor == currentFloor);
						boolean onCurrentFloor = path.floor == currentFloor;
						if (showOnAllFloors || onCurrentFloor) {
							drawTrack(path.points, onOtherFloor);
							routesDrawn = true;
						}
						// splitByFloors creates each subpath together with its first point, so
						// neither list is empty.
						Coordinate pathEnding = path.points.get(path.points.size() - 1);
						Coordinate pathStart = path.points.get(0);
						double currentFloorHeight = pathStart.getAltitude();
						// A dashed connector joins the end of the previous subpath to the start of
						// this one, marking a floor change.
						if (currentPathIndex > 0) { // Don't create connecting track for the first path
							// Only draw the starting transition icon if track has been drawn on current floor or before
							// Still display the transition if general route display is enabled
							if (routesDrawn || onCurrentFloor) {
								// Create line between last path ending and starting first path
								connectionTrack.clear();
								connectionTrack.add(lastPathEnding);
								connectionTrack.add(pathStart);
								drawTrack(connectionTrack, true);
								
								// Check if track is currently located above or below
								boolean up = lastPathEnding.getAltitude() < currentFloorHeight;
								
								// Retrieve floor label for the floors that are connected by this transition
								String fromFloor = lbsController.getFloorLabel(lastPathEnding);
								String toFloor = lbsController.getFloorLabel(pathStart);
								// The upper label always names the higher floor, whatever the
								// travel direction.
								String topLabel = up ? toFloor : fromFloor;
								String bottomLabel = up ? fromFloor : toFloor;
								
								// Draw the transition icon at the ending of the last path if the generalized preference
								// is set or if that ending is on the current floor
								boolean iconOnCurrentFloor = false;
								// The assignment happens only when showOnAllFloors is false,
								// because of short-circuit evaluation. With the preference on,
								// iconOnCurrentFloor stays false and the other-floor paint is
								// used.
								if (showOnAllFloors || (iconOnCurrentFloor = lbsController.isPostionOnCurrentFloor(lastPathEnding))) {
									drawIconWithUpperLowerText(lastPathEnding, up ? floorSwitchUp : floorSwitchDown, topLabel, bottomLabel, iconOnCurrentFloor ? localTrackOnCurrentFloorPaint : localTextOnOtherFloorPaint, 0, 0);
								}
								// Do the same for the ending of the connecting track
								if (showOnAllFloors || (iconOnCurrentFloor = lbsController.isPostionOnCurrentFloor(pathStart))) {
									drawIconWithUpperLowerText(pathStart, up ? floorSwitchUp : floorSwitchDown, topLabel, bottomLabel, iconOnCurrentFloor ? localTrackOnCurrentFloorPaint : localTextOnOtherFloorPaint, 0, 0);
								}
								if (!onCurrentFloor) {
									// After leaving the current floor, later transitions are drawn
									// only if the route is shown on all floors or they reach the
									// current floor again.
									routesDrawn = showOnAllFloors;
								}
							}
						}
						currentPathIndex++;
						lastPathEnding = pathEnding;
					}
					
					// Draw start position
					Coordinate startPosition = locationListPath.get(0);
					boolean startOnCurrentFloor = lbsController.isPostionOnCurrentFloor(startPosition);
					
					if (showOnAllFloors || startOnCurrentFloor) {
						drawPositionIcon(startPosition, iconRouteStart, "", startOnCurrentFloor ? localTrackOnCurrentFloorPaint : localTextOnOtherFloorPaint, 0, 0);
					}
					// Shifts the flag so its lower left corner, not its centre, lands on the
					// destination. Example: a 50x50 icon gives deltaX 22 and deltaY -25.
					int deltaX = iconRouteEnd.getWidth() / 2 - 3;
					int deltaY = -iconRouteEnd.getHeight() / 2;
					// draw destination positions
					for (int i = 0; i < destinations.size(); ++i) {
						Coordinate dest = destinations.get(i);
						boolean destOnCurrentFloor = lbsController.isPostionOnCurrentFloor(dest);
						if (showOnAllFloors || destOnCurrentFloor) {
							drawPositionIcon(dest, iconRouteEnd, "", destOnCurrentFloor ? localTrackOnCurrentFloorPaint : localTextOnOtherFloorPaint, deltaX, deltaY);
						}
					}
				}
			}
		}
	}
	
	public void setPositionFromSensor(Coordinate position) {
		// Only the first position after a reset is kept as the start. Both fields are static, so
		// all instances share them.
		if (sensorStartPosition == null){
			sensorStartPosition = new Coordinate(position);
		}
		sensorPosition = new Coordinate(position);
		// Redraws through the view controller, because this view does not draw itself.
		lbsController.getViewController().postInvalidate();
	}
	
	/**
	 * Setter
	 * @param destinations
	 * @param path
	 */
	public void setPath(List<Coordinate> destinations, Path path){
		Location route_location = path.getLocation();
		// A path without a location gives a null screen, so drawLayer never shows it.
		this.currentlyShownScreenPath = route_location != null ? Screen.getInstance(ScreenProperties.getInstance(route_location)) : null;
		
		locationListPath = path.getCoordinates();	//coordinatelist as Navigation Path
		this.destinations = destinations;
		newPath = path;
	}
	
	/**
	 * Splits a stepList by its floors. The floor of each element is determined by rounding its Z Value to one of the
	 * provided floor height values.
	 * @param floorsByHeightOrder
	 * @param steps
	 * @param stepList
	 * @return
	 */
	private List<SingleFloorPath> splitByFloors(double[] floorsByHeightOrder, List<PathPoint> steps, List<Coordinate> stepList) {
		// Consecutive points on the same rounded floor height form one subpath. Returning to a
		// floor starts a new subpath, so a floor can appear more than once. Example: heights
		// 0,0,3,3,0 give three subpaths.
		List<SingleFloorPath> subPaths = new ArrayList<SingleFloorPath>();
		List<Coordinate> currentList = null;
		// steps must not be empty.
		double currentHeight = getFloorZ(steps.get(0).getLocalZ(), floorsByHeightOrder);
		// Treat heights that cannot be determined as 0
		if (Double.isNaN(currentHeight)) currentHeight = 0;
		for (int i = 0, m = steps.size(); i < m; ++i) {
			double h = getFloorZ(steps.get(i).getLocalZ(), floorsByHeightOrder);
			// Treat heights that cannot be determined as 0
			if (Double.isNaN(h)) h = 0;
			if (currentList == null || h != currentHeight) {
				 currentHeight = h;
				 currentList = new ArrayList<Coordinate>();
				 // The floor may be null when the rounded height has no entry in floorsByHeight.
				 subPaths.add(new SingleFloorPath(floorsByHeight.get(currentHeight), currentList));
			}
			currentList.add(stepList.get(i));
		}
		return subPaths;
	}
	
	/**
	 * Internal class used to store parts of a path. These parts are located on the same floor of the BIM model.
	 *
	 */
	private static class SingleFloorPath {
		public final Floor floor;
		public final List<Coordinate> points;
		
		public SingleFloorPath(Floor floor, List<Coordinate> points){
			this.floor = floor;
			this.points = points;
		}
	}
	
	/**
	 * Internally used to map floor heights to floors.
	 */
	private Map<Double, Floor> floorsByHeight = null;
	
	/**
	 * Returns the closest floor z value to a given element.
	 * @param z
	 * @param floorsByHeightOrder an array of floor heights ordered from low to high
	 * @return
	 */
	private static final double getFloorZ(Double z, double[] floorsByHeightOrder) {
		// Returns NaN for a missing z or no floor heights; callers turn this into 0.
		if (z == null || floorsByHeightOrder.length <= 0) return Double.NaN;
		double result = Double.NaN;
		double distance = Double.MAX_VALUE;
		double temp;
		for (int i=0; i < floorsByHeightOrder.length; i++) {
			// Nearest height wins, and on a tie the earlier one wins. Example: heights {0, 3.5, 7}
			// and z 3.2 give 3.5.
			temp = Math.abs(z - floorsByHeightOrder[i]);
			if (temp < distance) {
				distance = temp;
				result = floorsByHeightOrder[i];
			}
		}
		return result;
	}
	
	/**
	 * Path and navigation display are switched together.
	 */
	public void setPathOn(boolean working){
		this.pathOn = working;
		this.navigationOn = working;
	}
	public boolean isPathOn(){
		return pathOn;
	}
	
	/**
	 * GETTER FOR SENSORED POSITION see; LocationCalculator
	 * @return
	 */
	public Coordinate getPositionFromSensor(){
		return sensorPosition;
	}

	/**
	 * draws the Position of icons on the ${Canvas}.
	 * @param gc global Coordinate of the position
	 * @param I bitmap
	 * @param text
	 * @param p paint
	 */
	private void drawPositionIcon(Coordinate gc, Bitmap I, String text, Paint p, int deltaX, int deltaY) {
		if (matrixScreenToLocal == null || canvas == null) {
			return;
		}
		if (gc == null) {
			return;
		} 
		int[] pos = ViewTransformation.getScreenFromGlobal(gc, matrixScreenToLocal, matrixLocalToGlobalTranslation);
		int x = pos[0];
		int y = pos[1];
		
		// out of screen
		if(x < 0 || x > screen_width || y < 0 || y > screen_height) {
			return;
		}
		
		if (I != null) {
			// Centres the bitmap on the point, then applies the offset.
			canvas.drawBitmap(I, x - I.getWidth() / 2 + deltaX, y - I.getHeight()
				/ 2 + deltaY, null);
		} else {
			canvas.drawCircle(x, y, 10, p);
		}
		
		if (text != null && text != "") {
			canvas.drawText(text, x - I.getWidth() / 2 + deltaX, y -31, p);
		}
	}
	
	/**
	 * Adds Text that is Drawn over the track
	 * @param gc
	 * @param I
	 * @param upperText
	 * @param lowerText
	 * @param p
	 * @param deltaX
	 * @param deltaY
	 */
	private void drawIconWithUpperLowerText(Coordinate gc, Bitmap I, String upperText, String lowerText, Paint p, int deltaX, int deltaY) {
		if (matrixScreenToLocal == null || canvas == null) {
			return;
		}
		if (gc == null) {
			return;
		} 
		int[] pos = ViewTransformation.getScreenFromGlobal(gc, matrixScreenToLocal, matrixLocalToGlobalTranslation);
		int x = pos[0];
		int y = pos[1];
		
		// out of screen
		if(x < 0 || x > screen_width || y < 0 || y > screen_height) {
			return;
		}
		
		if (I != null) {
			canvas.drawBitmap(I, x - I.getWidth() / 2 + deltaX, y - I.getHeight()
				/ 2 + deltaY, null);
		} else {
			canvas.drawCircle(x, y, 10, p);
		}
		
		if (upperText != null && upperText != "") {
			// The upper text sits one text height plus 7 px above the point, and the lower text
			// one icon height below it.
			canvas.drawText(upperText, x - I.getWidth() / 2 + deltaX, y - p.getTextSize() - 7, p);
		}
		if (lowerText != null && lowerText != "") {
			canvas.drawText(lowerText, x - I.getWidth() / 2 + deltaX, y + I.getHeight(), p);
		}
	}

	/**
	 * draws the track on the ${Canvas}
	 * @param list of coordinates
	 * @param onOtherFloor true if the track should be displayed as if the track is placed on a different floor
	 */
	private void drawTrack(List<Coordinate> list, boolean onOtherFloor) {
		if (list.size() > 1) {
			// Iterates over a copy of the list.
			list = new ArrayList<Coordinate>(list);
			int x1 = 0, y1 = 0, i = 0;
			for (Coordinate gc : list) {
				int[] pos = ViewTransformation.getScreenFromGlobal(gc, matrixScreenToLocal, matrixLocalToGlobalTranslation);
				int x2 = pos[0];
				int y2 = pos[1];
				// A line needs two points, so drawing starts at the second coordinate.
				if(i>0)	{
					canvas.drawLine(x1, y1, x2, y2, onOtherFloor ? localTrackOnOtherFloorPaint : localTrackOnCurrentFloorPaint);
					showRouteDirection(x1, y1, x2, y2);
				}
				i++;
				x1 = x2;
				y1 = y2;
			}
		}
	}
	
	private void showRouteDirection(int x1, int y1, int x2, int y2) {
		// display littler route direction icons on route
		Vector2D v1 = new Vector2D(x1, y1);
		Vector2D v2 = new Vector2D(x2 - x1, y2 - y1);
		// At least one arrow per segment. The step is the segment divided by N+1. Example: length
		// 200 with spacing 50 gives N 4 and a step of 40.
		int N = (int)Math.max(1, v2.norm() / MIN_ROUTE_ARROW_TO_ROUTE_ARROW_SPACE);
		v2 = v2.scale(1. / (N + 1));
		
		for (int i = 0; i < N; i++) {
			Vector2D next = v1.add(v2);
			// lastDrawnLineMidPoint persists across segments and frames. An arrow is drawn only if
			// it is farther than the spacing from the last one drawn, which keeps arrows from
			// crowding at segment joints.
			if (lastDrawnLineMidPoint == null || (next.dist(lastDrawnLineMidPoint) > MIN_ROUTE_ARROW_TO_ROUTE_ARROW_SPACE)) {
				lastDrawnLineMidPoint = new Vector2D(next);
				float fx = (float)next.x;
				float fy = (float)next.y;
				
				routeDirection.reset();
				// Translates so the bitmap centre is on the point, then rotates around that point.
				routeDirection.setTranslate(fx - iconRouteDirectionArrowWidth / 2, fy - iconRouteDirectionArrowHeight / 2);
				routeDirection.postRotate(getRouteDirectionArrowMatrix(x1, y1, x2, y2), fx, fy);

				// draw Arrow Route
				canvas.drawBitmap(iconRouteDirectionArrowBlue, routeDirection, null);
			}
		}
	}
	
	/**
	 * Calculates the rotation in degrees of the route direction arrow for the line from (x1, y1) to (x2, y2).
	 */
	private float getRouteDirectionArrowMatrix(int x1, int y1, int x2, int y2) {
		int deltaX = x2 - x1;
		// Screen y grows downward, so it is flipped to get a conventional upward y.
		int deltaY = y1 - y2;

		// The result is clockwise degrees from straight up. Example: a segment pointing up gives
		// 0, right gives 90, down gives 180.
		double sin = deltaY / Math.sqrt((double) (deltaX * deltaX) + deltaY * deltaY);
		float beta = (float) Math.toDegrees(Math.asin(sin < 0 ? sin * -1 : sin));

		if (deltaX >= 0 && deltaY >= 0) {
			return 90 - beta;
		}
		else if (deltaX >= 0 && deltaY < 0) {
			return 90 + beta;
		}
		else if (deltaX < 0 && deltaY < 0) {
			return 270 - beta;
		}
		else if (deltaX < 0 && deltaY >= 0) {
			return 270 + beta;
		}
		return 0;
	}
		
	/**
	 * if the position is changed, Reset the Calculation
	 */
	public void resetPosition(){
		sensorStartPosition = null;
		sensorPosition = null;
		invalidate();
	}
	
	/**
	 * Rotates the direction arrow towards the last point of the path, seen from the sensor position.
	 */
	private void setNavigationArrowAngleToTarget() {
		// Aims from the sensor position to the last path coordinate, using the same angle rule as
		// getRouteDirectionArrowMatrix.
		if (locationListPath == null || locationListPath.size() <= 0
				|| sensorPosition == null) {
			return;
		}
		// needed by calculation
		Coordinate target = locationListPath.get(locationListPath.size() - 1);

		// calculate angle of target relative to measured position
		Coordinate gcpos = sensorPosition;
		if (gcpos == null || target == null) {
			return;
		}
		int[] pos = null;
		pos = ViewTransformation.getScreenFromGlobal(gcpos,
				matrixScreenToLocal, matrixLocalToGlobalTranslation);
		int x1 = pos[0];
		int y1 = pos[1];

		int[] endpt = null;
		endpt = ViewTransformation.getScreenFromGlobal(target,
				matrixScreenToLocal, matrixLocalToGlobalTranslation);
		int x2 = endpt[0];
		int y2 = endpt[1];

		int deltaX = x2 - x1;
		int deltaY = y1 - y2;

		double sin = (deltaY / Math.sqrt((double) (deltaX * deltaX) + deltaY * deltaY));
		float beta = (float) Math.asin(sin < 0 ? sin * -1 : sin);
		beta = (float) Math.toDegrees((double) beta);

        float arrowRotationDegree = 0;

        if (deltaX >= 0 && deltaY >= 0) {
                arrowRotationDegree =  90 - beta;          	
        }
        else if (deltaX >= 0 && deltaY < 0) {
                arrowRotationDegree = 90 + beta;
        }
        else if (deltaX < 0 && deltaY < 0) {
                arrowRotationDegree = 270 - beta; 
        }
        else if (deltaX < 0 && deltaY >= 0) {
                arrowRotationDegree = 270 + beta;
        }

		Matrix matrix = new Matrix();
		matrix.reset();
        matrix.setRotate(arrowRotationDegree);

		// Creates a rotated copy of the bitmap on every call.
		naviDirectionArrow = Bitmap.createBitmap(iconRouteDirectionArrowBlue, 0, 0, iconRouteDirectionArrowBlue.getWidth(),
				iconRouteDirectionArrowBlue.getHeight(), matrix, true);
	}
	
	
	/**
	 * Computes the determinant of a matrix by expansion along the first row.
	 *
	 * @param m matrix in double notation
	 */
	private double determinant(double[][] m) {
		double det = 0;
	
		// Cofactor expansion along the first row, with sign (-1)^j for column j. Rows and columns
		// must be equal in number.
		if (m.length == 1) {
			// determinant of (1x1) matrix
			det = m[0][0];
		} else if (m.length == 2) {
			// determinant of 2x2 matrix
			det = m[0][0] * m[1][1] - m[0][1] * m[1][0];
		} else {
			det = 0;
			for (int j1 = 0; j1 < m[0].length; j1++) {
				double[][] c = new double[m.length - 1][m[0].length - 1];
				for (int j2 = 1; j2 < m.length; j2++) {
					System.arraycopy(m[j2], 0, c[j2 - 1], 0, j1);
					System.arraycopy(m[j2], j1 + 1, c[j2 - 1], j1,
								m[0].length - j1 - 1);
				}
				det += m[0][j1] * Math.pow(-1, j1) * determinant(c);
			}
		}
		return det;
	}

	private double calcDistanceToEdge(Coordinate start, Coordinate end,
			Coordinate point, String floorLabel) {
		double x1 = start.getEasting();
		double y1 = start.getNorthing();
		double x2 = end.getEasting();
		double y2 = end.getNorthing();

		// The edge is in slope-intercept form y = alpha*x + beta, using easting and northing only.
		double alpha = (y2 - y1) / (x2 - x1);
		double beta = y1 - (alpha * x1);

		double x3 = point.getEasting();
		double y3 = point.getNorthing();

		// foot of the perpendicular from the point onto the edge
		double alpha_tmp = 1 / alpha;
		// n1 and n2 are the foot of the perpendicular from the point onto the edge line.
		double n1 = (y3 - alpha_tmp * -1 * x3 - beta) / (alpha + alpha_tmp);
		double n2 = (alpha * n1) + beta;

		// x,y is the Coordinate on the edge
		pathPositionCalcTest = new Coordinate(n1, n2, "T", 33); // test;
		double distToEdge = Math.sqrt(((x3 - n1) * (x3 - n1))
				+ ((y3 - n2) * (y3 - n2)));

		// A negative result marks a foot outside the edge's range on both axes. The sign carries
		// this, and the magnitude stays the distance.
		if ((n1 < x1 || n1 > x2) && (n2 < y1 || n2 > y2)) {
			// not on edge
			distToEdge = -1 * distToEdge;
		} 

		return distToEdge;
	}

	@Override
	public boolean setVisible(boolean isVisible) {
		this.isVisible  = isVisible;
		return isVisible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}
}
