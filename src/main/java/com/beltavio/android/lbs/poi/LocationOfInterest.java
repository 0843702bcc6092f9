/*
 * Wraps one ElementPlacement as a map location and keeps one instance per placement for each
 * Screen in static caches. It also builds per-screen lists of locations for special offers,
 * structure, always-visible, icon-fills-area and infrastructure elements. Display properties come
 * from the ObjectOfInterest category when the screen element has one, and otherwise from the
 * screen element and its POI. Polygon, center and icon geometry are computed lazily from the
 * placement's local positions and turned into global coordinates through CompCtrl.getMapping().
 * Every static cache keeps its contents until reset() clears them.
 */
package com.beltavio.android.lbs.poi;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AreaPosition;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.FileFunction;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.PoiFile;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.screen.Screen;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector2D;
import at.ixdavan.bauinf.utils.Vector3D;

import com.beltavio.android.backend.utils.AndroidPolygon2D;
import com.beltavio.android.backend.utils.AndroidTaskProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LocationOfInterest {

	private static final String TAG = LocationOfInterest.class.getSimpleName();
	
	/**
	 * Per-screen map from placement to its location. The constructor fills it, getInstance reads
	 * it, and only reset() empties it.
	 */
	private final static Map<Screen, Map<ElementPlacement, LocationOfInterest>> screenLoiCacheMap = new HashMap<Screen, Map<ElementPlacement, LocationOfInterest>>();

	/* structure */
	private static Map<Screen, List<LocationOfInterest>> screenStructureListMap = new HashMap<Screen, List<LocationOfInterest>>();
	/**
	 * Each category below has a list map and a set map. For a given screen, both are filled
	 * together from the same locations the first time that category's getter runs.
	 */
	private static Map<Screen, Set<LocationOfInterest>> screenStructureSetMap = new HashMap<Screen, Set<LocationOfInterest>>();

	/* always visible*/
	private static Map<Screen, List<LocationOfInterest>> screenAlwaysVisibleListMap = new HashMap<Screen, List<LocationOfInterest>>();
	private static Map<Screen, Set<LocationOfInterest>> screenAlwaysVisibleSetMap = new HashMap<Screen, Set<LocationOfInterest>>();

	/* background ImagePois*/
	private static Map<Screen, List<LocationOfInterest>> screenBackgroundImagePoiListMap = new HashMap<Screen, List<LocationOfInterest>>();
	private static Map<Screen, Set<LocationOfInterest>> screenBackgroundImagePoiSetMap = new HashMap<Screen, Set<LocationOfInterest>>();
	
	/* infra */
	private static Map<Screen, List<LocationOfInterest>> screenInfrastructureListMap = new HashMap<Screen, List<LocationOfInterest>>();
	private static Map<Screen, Set<LocationOfInterest>> screenInfrastructureSetMap = new HashMap<Screen, Set<LocationOfInterest>>();

	/* special offer */
	private static Map<Screen, List<LocationOfInterest>> screenSpecialOfferListMap = new HashMap<Screen, List<LocationOfInterest>>();
	private static Map<Screen, Set<LocationOfInterest>> screenSpecialOfferSetMap = new HashMap<Screen, Set<LocationOfInterest>>();

	/**
	 * Null means the flag has not yet been read from the screen element; isIconFillsArea() fills
	 * it once.
	 */
	private Boolean isIconFillsArea = null;

	/**
	 * Decoded by getBackgroundPoiImage and rebuilt when a different width or height is requested.
	 */
	private Bitmap backgroundPoiImage = null;
	
	/**
	 * Categories known to contain this location. The constructor seeds it with the topology and
	 * object-of-interest categories and their roots, and isDescendantOfCategory adds every parent
	 * it walks, so repeated checks are answered by a set lookup.
	 */
	private final Set<PoiCategory> ancestorCategories = new HashSet<PoiCategory>();

	private final ElementPlacement loiPlacement;

	// Polygon in the local xy coordinate system.
	private AndroidPolygon2D poiPolygonLocalXy = null;

	/**
	 * Both center fields stay null until calculateAndroidPolygon runs, which sets them together.
	 */
	private Coordinate centerPosition = null;
	private Vector2D centerPositionLocalXy = null;

	/**
	 * The icon position falls back to the center on first read; the setters keep the global and
	 * local forms in step.
	 */
	private Coordinate iconPosition = null;
	private Vector2D iconPositionLocalXy = null;

	private final ObjectOfInterest objectOfInterestCategory;
	protected PoiCategory topologyPoiCategory;
	
	private final String label;
	private final String description;

	/**
	 * Set only when the screen element has no object-of-interest category; getBackgroundPoiImage
	 * returns early when it is null.
	 */
	private POI poiInfo;
	
	protected LocationOfInterest(ElementPlacement loiPlacement) {
		this.loiPlacement = loiPlacement;

		PoiCategory oiCategory = loiPlacement.getScreenElement().getOoiCategory();
		topologyPoiCategory = loiPlacement.getTopologyCategory();
		if (topologyPoiCategory!=null) {
			ancestorCategories.add(topologyPoiCategory);
			final PoiCategory topParentCategory = topologyPoiCategory.getRoot(); 
			if (!topParentCategory.equals(topologyPoiCategory)) {
				ancestorCategories.add(topParentCategory);
			}
		}
		// Registers itself in the per-screen cache before the label is assigned, so a later
		// getInstance for the same placement returns this object instead of building another one.
		getLoiCacheMapInstance(Screen.getInstance(loiPlacement.getScreenElement().getScreen())).put(loiPlacement, this);

		// With a category, label and description come from the shared ObjectOfInterest. Without
		// one, they come from the element's POI, which this branch dereferences and so must exist.
		if (oiCategory != null) {
			objectOfInterestCategory = ObjectOfInterest.getInstance(oiCategory);
			ancestorCategories.add(oiCategory.getRoot());
			ancestorCategories.add(oiCategory);
			label = objectOfInterestCategory.getLabel();
			description = objectOfInterestCategory.getDescription();
		} else {
			objectOfInterestCategory=null;
			poiInfo = loiPlacement.getScreenElement().getPoi();
			label = poiInfo.getLabel();
			description = poiInfo.getDescription();
			topologyPoiCategory = loiPlacement.getTopologyCategory();
		}

	}

	/**
	 * Creates the inner map the first time a screen is seen, so callers never receive null.
	 */
	private synchronized static Map<ElementPlacement, LocationOfInterest> getLoiCacheMapInstance(Screen screen) {
		Map<ElementPlacement, LocationOfInterest> cacheMap = screenLoiCacheMap.get(screen);
		if (cacheMap == null) {
			cacheMap = new HashMap<ElementPlacement, LocationOfInterest>();
			screenLoiCacheMap.put(screen, cacheMap);
		}
		return cacheMap;
	}

	/**
	 * Returns null for a null placement or one without positions; otherwise returns the cached
	 * instance or a new one that caches itself. Screen.getInstance builds the same key the
	 * constructor uses.
	 */
	public synchronized static LocationOfInterest getInstance(ElementPlacement loiPlacement) {
		LocationOfInterest newLoi = null;
		if ( (loiPlacement!=null) && (loiPlacement.getPositions().size() > 0)) {
			Screen screen = Screen.getInstance(loiPlacement.getScreenElement().getScreen());
			// The lookup and the constructor run under the class lock, so only one LOI is built
			// for each placement.
			newLoi = getLoiCacheMapInstance(screen).get(loiPlacement);
			if (newLoi == null) {
				newLoi = new LocationOfInterest(loiPlacement) ;
			}
		}
		return newLoi;
	}

	/**
	 * Null placements and those that getInstance rejects are skipped, so the result can be shorter
	 * than the input; a null list gives an empty list.
	 */
	public static List<LocationOfInterest> getInstances(List<ElementPlacement> loiPlacements) {
		List<LocationOfInterest> lois = new ArrayList<LocationOfInterest>();
		if (loiPlacements!=null) {
			for (ElementPlacement elementPlacement : loiPlacements) {
				if (elementPlacement!=null) {
					LocationOfInterest loi = getInstance(elementPlacement);
					if (loi!=null) {
						lois.add(loi);
					}
				}
			}
		}
		return lois;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * With no object-of-interest category, both click actions are null.
	 */
	public ElementAction getShortClickAction() {
		ElementAction action = null;
		ObjectOfInterest objOfInterestCateg = getObjectOfInterestCategory();
		if (objOfInterestCateg != null) {
			action = objOfInterestCateg.getShortClickAction();
		}
		return action;
	}

	public ElementAction getLongClickAction() {
		ElementAction action = null;
		ObjectOfInterest objOfInterestCateg = getObjectOfInterestCategory();
		if (objOfInterestCateg != null) {
			action = objOfInterestCateg.getLongClickAction();
		}
		return action;
	}

	public boolean isHideTextOnMap() {
		boolean hideText = false;
		ObjectOfInterest objOfInterestCateg = getObjectOfInterestCategory();
		if (objOfInterestCateg != null) {
			hideText = objOfInterestCateg.isHideTextOnMap();
		}
		return hideText;
	}

	public boolean isHideIconOnMap() {
		boolean hideIcon = false;
		ObjectOfInterest objOfInterestCateg = getObjectOfInterestCategory();
		if (objOfInterestCateg != null) {
			hideIcon = objOfInterestCateg.isHideIconOnMap();
		}
		return hideIcon;
	}

	/**
	 * Without a category, the result is true exactly when the element has an area border color.
	 * With a category, whatever that category reports is passed on unchanged.
	 */
	public Boolean hasBorderColor() {
		Boolean borderColor = null;
		if (objectOfInterestCategory != null) {
			borderColor = objectOfInterestCategory.hasBorderColor();
		} else {
			borderColor = loiPlacement.getScreenElement().getAreaBorderColor()!=null;
		}
		return borderColor;
	}
	

	/**
	 * Colors are chosen in this order: the category color, then the border color, then the fill
	 * color, and Color.WHITE when neither is set. The initial Integer.MAX_VALUE is replaced on
	 * every path.
	 */
	public int getColor() {
		int color = Integer.MAX_VALUE;
		if (objectOfInterestCategory != null) {
			color  = objectOfInterestCategory.getColor();
		} else {
			ScreenElement scrElem = loiPlacement.getScreenElement();
			// This branch has no category, so hasBorderColor() takes the non-null check path here
			// and cannot return null when unboxed.
			if (hasBorderColor()) {
				color = scrElem.getAreaBorderColor();
			} else {
				Integer areaColor = scrElem.getAreaFillColor();
				color = areaColor == null ? Color.WHITE : areaColor.intValue();
			}
		}
		return color;
	}

	/**
	 * Built once per screen from POIs carrying OFFER_LABEL info, skipping POIs with no screen
	 * element for these properties. The cached list itself is returned, unsorted, so every caller
	 * shares it.
	 */
	public synchronized static List<LocationOfInterest> getSpecialOffers(Screen screen) {
		List<LocationOfInterest> specOfferLois = screenSpecialOfferListMap.get(screen);
		if (specOfferLois==null) {
			specOfferLois = new ArrayList<LocationOfInterest>();
			ScreenProperties props = screen.getProperties();
			for (POI poi : POI.getInstances(props, AddInfoFunction.Type.OFFER_LABEL, null)) {
				ScreenElement screenElement = poi.getScreenElement(props, false);
				if (screenElement!=null) {
					List<LocationOfInterest> lois = getInstances(screenElement.getPlacements());
					specOfferLois.addAll(lois);
				}	
			}
			Set<LocationOfInterest> spOffSet = new HashSet<LocationOfInterest>(specOfferLois);
			screenSpecialOfferSetMap.put(screen, spOffSet);
			screenSpecialOfferListMap.put(screen, specOfferLois);
		}
		return specOfferLois;
	}

	/**
	 * Same construction as the special offers, using POIs with STRUCTURE info; the cached list is
	 * returned unsorted.
	 */
	public synchronized static List<LocationOfInterest> getStructurePois(Screen screen) {
		List<LocationOfInterest> structLois = screenStructureListMap.get(screen);
		if (structLois==null) {
			structLois = new ArrayList<LocationOfInterest>();
			ScreenProperties props = screen.getProperties();
			for (POI poi : POI.getInstances(props, AddInfoFunction.Type.STRUCTURE, null)) {
				ScreenElement screenElement = poi.getScreenElement(props, false);
				if (screenElement!=null) {
					List<LocationOfInterest> lois = getInstances(screenElement.getPlacements());
					structLois.addAll(lois);
				}
			}
			Set<LocationOfInterest> structSet = new HashSet<LocationOfInterest>(structLois);
			screenStructureSetMap.put(screen, structSet);
			screenStructureListMap.put(screen, structLois);
		}
		return structLois;
	}

	/**
	 * 
	 * @param screen
	 * @return all LOI which are ALWAYS_VISIBLE
	 */
	public synchronized static List<LocationOfInterest> getAlwaysVisiblePois(Screen screen) {
		List<LocationOfInterest> alwaysVisLois = screenAlwaysVisibleListMap.get(screen);
		if (alwaysVisLois==null) {
			alwaysVisLois = new ArrayList<LocationOfInterest>();
			ScreenProperties props = screen.getProperties();
			// Only the first location of an element is tested. isStructure depends only on the
			// element and its category, which all placements of one element share.
			for (ScreenElement scrElm : ScreenElement.getInstances(props, ScreenElement.Restriction.ALWAYS_VISIBLE_TRUE)) {
				List<LocationOfInterest> lois = getInstances(scrElm.getPlacements());
				if (lois.size()>0 && !lois.get(0).isStructure()) {
					alwaysVisLois.addAll(lois);
				}
			}
			// LoiHierarchyComparator calls getObjectOfInterestCategory() on each entry, so every
			// entry sorted here needs a category.
			Collections.sort(alwaysVisLois, new LoiHierarchyComparator());
			screenAlwaysVisibleSetMap.put(screen, new HashSet<LocationOfInterest>(alwaysVisLois));
			screenAlwaysVisibleListMap.put(screen, alwaysVisLois);
		}
		return alwaysVisLois;
	}
	
	/**
	 * 
	 * @param screen
	 * @return a copy of all LOI whose icon fills their area, sorted by area
	 */
	public synchronized static List<LocationOfInterest> getBackgroundImagePois(Screen screen) {
		// Sorted with infrastructure first, then by larger bounding area. A copy is returned, so
		// callers can reorder it without changing the cached list.
		List<LocationOfInterest> backgroundImagePois = screenBackgroundImagePoiListMap.get(screen);
		if (backgroundImagePois==null) {
			backgroundImagePois = new ArrayList<LocationOfInterest>();
			ScreenProperties props = screen.getProperties();
			for (ScreenElement scrElm : ScreenElement.getInstances(props, ScreenElement.Restriction.ICON_FILLS_AREA_TRUE)) {
				List<LocationOfInterest> lois = getInstances(scrElm.getPlacements());
				if (lois.size()>0) {
					backgroundImagePois.addAll(lois);
				}
			}
			Collections.sort(backgroundImagePois, new LoiAreaComparator());
			screenBackgroundImagePoiSetMap.put(screen, new HashSet<LocationOfInterest>(backgroundImagePois));
			screenBackgroundImagePoiListMap.put(screen, backgroundImagePois);
		}
		return new ArrayList<LocationOfInterest>(backgroundImagePois);
	}
	
	public synchronized static List<LocationOfInterest> getInfrastructurePois(Screen screen) {
		List<LocationOfInterest> infraLois = screenInfrastructureListMap.get(screen);
		if (infraLois==null) {
			infraLois = new ArrayList<LocationOfInterest>();
			ScreenProperties props = screen.getProperties();
			for (POI poi : POI.getInstances(props, AddInfoFunction.Type.INFRASTRUCTURE, null)) {
				ScreenElement screenElement = poi.getScreenElement(props, false);
				if (screenElement!=null) {
					List<LocationOfInterest> lois = getInstances(screenElement.getPlacements());
					infraLois.addAll(lois);
				}
			}
			// Sorted by ascending hierarchy level of the category; like the always-visible list,
			// this needs a category on each entry.
			Collections.sort(infraLois, new LoiHierarchyComparator());

			Set<LocationOfInterest> infraSet = new HashSet<LocationOfInterest>(infraLois);
			screenInfrastructureSetMap.put(screen, infraSet);
			screenInfrastructureListMap.put(screen, infraLois);
		}
		return infraLois;
	}
	

	/*
	 * getter */

	public ElementPlacement getPoiPlacement() {
		return loiPlacement;
	}

	/**
	 * Returns 0 inside the polygon and Double.MAX_VALUE when no polygon could be built.
	 */
	public double getMinimalDistanceToPositionXy(TimestampedPosition posXy) {
		double dist = Double.MAX_VALUE;
		AndroidPolygon2D poiAndPolygon = getAndroidPolygonLocalXy();
		if (poiAndPolygon != null) {
			if (poiAndPolygon.contains(posXy.x, posXy.y)) {
				dist = 0;
			} else {
				double dMaxY = poiAndPolygon.getMaxY();
				double dMaxX = poiAndPolygon.getMaxX();
				double dMinY = poiAndPolygon.getMinY();
				double dMinX = poiAndPolygon.getMinX();

				// Outside the polygon, it takes the smallest straight-line distance to the
				// bounding-box lines x=minX, x=maxX, y=minY and y=maxY. For box x 0..10, y 0..4
				// and point (15,2), the distances are 15, 5, 2 and 2, so the result is 2.
				Vector2D maxYPoint = new Vector2D(posXy.x,dMaxY);
				Vector2D minYPoint = new Vector2D(posXy.x,dMinY);

				Vector2D maxXPoint = new Vector2D(dMaxX,posXy.y);
				Vector2D minXPoint = new Vector2D(dMinX,posXy.y);

				Vector2D posXy2D = posXy.asVector2D();
				double distToMaxY = maxYPoint.dist(posXy2D);
				double distToMinY = minYPoint.dist(posXy2D);

				double distToMaxX = maxXPoint.dist(posXy2D);
				double distToMinX = minXPoint.dist(posXy2D);

				dist = Math.min(distToMaxX, distToMinX);
				dist = Math.min(dist, distToMaxY);
				dist = Math.min(dist, distToMinY);
			}
		}
		return dist;
	}

	/**
	 * The loop variables named lng, lat and alt hold the local x, y and z coordinates. The center
	 * is the midpoint of the bounding box, not the mean of the points. For example, (0,0,0),
	 * (4,0,0) and (4,2,3) give (2,1,1.5).
	 */
	private void calculateAndroidPolygon() {
		ElementPlacement poiPlacement = getPoiPlacement();
		double lngMin = Double.MAX_VALUE;
		double altMin = lngMin;
		double latMin = lngMin;
		double lngMax = -Double.MAX_VALUE;
		double altMax = lngMax;
		double latMax = lngMax;
		if (poiPlacement != null) {
			List<AreaPosition> positions = poiPlacement.getPositions();
			List<Vector2D> polyPoints = new ArrayList<Vector2D>();

			for (AreaPosition position : positions) {
				lngMin = Math.min(lngMin, position.getLocalCoordinateX());
				latMin = Math.min(latMin, position.getLocalCoordinateY());
				altMin = Math.min(altMin, position.getLocalCoordinateZ());
				lngMax = Math.max(lngMax, position.getLocalCoordinateX());
				latMax = Math.max(latMax, position.getLocalCoordinateY());
				altMax = Math.max(altMax, position.getLocalCoordinateZ());
				polyPoints.add(new Vector2D(position.getLocalCoordinateX(), position.getLocalCoordinateY()));
			}
			// With no positions, the polygon stays null, and the bounds stay at plus and minus
			// Double.MAX_VALUE, whose midpoint is 0.
			if (polyPoints.size() > 0) {
				double borderThickness = 1.0;
				poiPolygonLocalXy = new AndroidPolygon2D(polyPoints, borderThickness);
			}
		}
		double midLng = (lngMin + lngMax) / 2;
		double midLat = (latMin + latMax) / 2;
		double midAlt = (altMin + altMax) / 2;
		Vector3D vec3d = new Vector3D(midLng, midLat, midAlt);
		centerPositionLocalXy = vec3d.asVector2D();
		// The local and global centers are set in one pass, so each lazy getter below can test
		// only its own field.
		centerPosition = CompCtrl.getMapping().toGlobal(vec3d);
	}
	
	private Vector2D calculateLocalPosition(Coordinate globalPosition) {
		Vector2D localPos = CompCtrl.getMapping().toLocal2D(globalPosition);
		return localPos;
	}
	
	/**
	 * Returns the polygon of this poi in local xy coordinates
	 * @return
	 */
	public AndroidPolygon2D getAndroidPolygonLocalXy() {
		// If no polygon can be built, the field stays null and the calculation runs again on every
		// call.
		if (poiPolygonLocalXy == null) {
			calculateAndroidPolygon();
		}
		return poiPolygonLocalXy;
	}
	
	/**
	 * 
	 * @return the geographical globCenterPosition of this poi placement in the global Coordinate System
	 */
	public Coordinate getCenterPosition() {
		if (centerPosition == null) {
			calculateAndroidPolygon();
		}
		return centerPosition;
	}

	/**
	 * 
	 * @return the geographical globCenterPosition of this poi placement in the local
	 *         Coordinate System
	 */
	public Vector2D getCenterPositionLocal() {
		if (centerPositionLocalXy == null) {
			calculateAndroidPolygon();
		}
		return centerPositionLocalXy;
	}

	/**
	 * Returns the LOI icon globCenterPosition 
	 * @return position in the global Coordinate System
	 */
	public Coordinate getIconGlobalPosition() {
		// The fallback is cached, so later reads keep the center even without a setter call.
		if (iconPosition == null) {
			iconPosition = getCenterPosition();
		}
		return iconPosition;
	}

	/**
	 * Sets the LOI icon globCenterPosition
	 */
	public void setIconPosition(Coordinate g) {
		// The given Coordinate is stored, and its altitude is set on that same object when
		// invalid, borrowing the center altitude. The local form is then derived from it.
		iconPosition = g;
		if (!iconPosition.isAltitudeValid()) {
			iconPosition.setAltitude(getCenterPosition().getAltitude());
		}
		iconPositionLocalXy = calculateLocalPosition(iconPosition);
	}

	/**
	 * Returns the LOI icon globCenterPosition
	 * @return position in the local Coordinate System
	 */
	public Vector2D getIconPositionLocal() {
		if (iconPositionLocalXy == null) {
			iconPositionLocalXy = getCenterPositionLocal();
		}
		return iconPositionLocalXy;
	}

	/**
	 * Sets the LOI icon globCenterPosition
	 */
	public void setIconPositionLocal(Vector2D newIconPositionLocal) {
		iconPositionLocalXy = newIconPositionLocal;
		// The global form is derived from the new local point, and it takes the center altitude
		// when the mapping gives no valid one.
		iconPosition =  CompCtrl.getMapping().toGlobal(iconPositionLocalXy);
		if (!iconPosition.isAltitudeValid()) {
			iconPosition.setAltitude(getCenterPosition().getAltitude());
		}
	}

	/**
	 *  @return the object of interest category of this LOI, or null if it has none
	 */
	public ObjectOfInterest getObjectOfInterestCategory() {
		return objectOfInterestCategory;
	}

	/**
	 * 
	 * @param categPoi
	 * @return true if categPoi is the category of this LOI or one of its ancestors
	 */
	public boolean isDescendantOfCategory(PoiCategory categPoi) {
		return isDescendantOfCategory(categPoi,null);
	}

	/**
	 * Checks the set first. On a miss, it walks up through getParent() from the topology and
	 * object-of-interest categories, or from the given start category in recursive calls. Each
	 * parent is added to the set and searched recursively until a match is found or the parent is
	 * null.
	 */
	private boolean isDescendantOfCategory(PoiCategory categPoi, PoiCategory startParentCategAlternative) {
		boolean isParent = ancestorCategories.contains(categPoi);
		if (!isParent && (categPoi!=null)) {
			List<PoiCategory> startParentCatList = new ArrayList<PoiCategory>();
			if (startParentCategAlternative==null) {
				if (topologyPoiCategory!=null) {
					startParentCatList.add(topologyPoiCategory);		
				}
				if (objectOfInterestCategory!=null) {
					startParentCatList.add(objectOfInterestCategory.getDbCategory());
				}
			} else {
				startParentCatList.add(startParentCategAlternative);
			}
			// Stops at the first start category whose chain matches. For a null categPoi, only the
			// set lookup above decides the result.
			for (PoiCategory poiCategory : startParentCatList) {
				isParent = categPoi.equals(poiCategory);
				if (!isParent) {
					PoiCategory parentCategory = poiCategory.getParent();
					if (parentCategory!=null) {
						ancestorCategories.add(parentCategory);
						isParent = isDescendantOfCategory(categPoi,parentCategory);
					}
				}
				if (isParent) {
					// add category as ancestor
					// e.g. 
					// History -> isDescendantOfCategory(Transport) 
					// if set (history -> transport) as ancestors categories
					// next time history should know transport is ancestor
					ancestorCategories.add(categPoi);
					break;
				}
			}
		}
		return isParent;
	}


	/**
	 * Empties every static cache, so the next getInstance or list getter rebuilds its entries.
	 * Objects built before the reset stay usable.
	 */
	public static void reset() {
		screenLoiCacheMap.clear();
		screenStructureListMap.clear();
		screenStructureSetMap.clear();
		screenAlwaysVisibleListMap.clear();
		screenAlwaysVisibleSetMap.clear();
		screenBackgroundImagePoiListMap.clear();
		screenBackgroundImagePoiSetMap.clear();
		screenInfrastructureListMap.clear();
		screenInfrastructureSetMap.clear();
		screenSpecialOfferSetMap.clear();
		screenSpecialOfferListMap.clear();
	}

	public boolean isStructure() {
		return isBottomStructure() || isTopStructure();
	}

	/**
	 * A non-null category value wins. Otherwise, an element with STRUCTURE info counts as bottom
	 * structure when it is not always visible and as top structure when it is, so in this fallback
	 * such an element is exactly one of the two.
	 */
	public boolean isBottomStructure() {
		Boolean isStruct = null;
		if (objectOfInterestCategory != null) {
			isStruct = objectOfInterestCategory.isBottomStructure();
		}
		if (isStruct==null) {
			ScreenElement screenElement = loiPlacement.getScreenElement();
			isStruct = screenElement.getPoi().getAdditionalInfos(AddInfoFunction.Type.STRUCTURE).size() > 0 &&
					!screenElement.isAlwaysVisible();
		}
		return isStruct;
	}

	public boolean isTopStructure() {
		Boolean isStruct = null;
		if (objectOfInterestCategory != null) {
			isStruct = objectOfInterestCategory.isTopStructure();
		}
		if (isStruct==null) {
			ScreenElement screenElement = loiPlacement.getScreenElement();
			isStruct = screenElement.getPoi().getAdditionalInfos(AddInfoFunction.Type.STRUCTURE).size() > 0 &&
					screenElement.isAlwaysVisible();
		}
		return isStruct;
	}

	/**
	 * Only a category can mark a location as infrastructure; without one, the result is false.
	 */
	public boolean isInfrastructure() {
		boolean isInfra = false;
		if (objectOfInterestCategory != null) {
			isInfra = objectOfInterestCategory.isInfrastructure();
		}
		return isInfra;
	}
	
	public boolean isIconFillsArea() {
		if (isIconFillsArea == null) {
			ScreenElement screenElement = loiPlacement.getScreenElement();
			// A missing screen element counts as false, and the answer is cached from then on.
			isIconFillsArea = screenElement != null ? screenElement.getIconFillsArea() : false;
		}
		return isIconFillsArea;
	}

	/**
	 * Works only when the icon fills the area and POI info exists. A cached bitmap of the
	 * requested size is reused; otherwise the first LARGE_SYMBOL file stored as PNG is decoded and
	 * sampled to width by height.
	 */
	public Bitmap getBackgroundPoiImage(int width, int height) {
		if (isIconFillsArea()) {
			if (backgroundPoiImage == null || (backgroundPoiImage.getWidth() != width || backgroundPoiImage.getHeight() != height)) {
				if (poiInfo != null) {
					boolean largeImageAvailable = false;
					for (PoiFile poiIconFile : poiInfo.getFileSet().get(FileFunction.TYPE.LARGE_SYMBOL.getInstance())) {
						FileStore storedFileEntity = poiIconFile.getFile();
						if (storedFileEntity == null) {
							continue;
						}
						MimeType mimeType = storedFileEntity.getMimeType();
						largeImageAvailable |= mimeType.equals(MimeType.TYPE.imagePNG.getInstance());
						// The loop breaks at the first PNG even when its data is null; in that
						// case the earlier bitmap, possibly of another size, or null is returned.
						if (largeImageAvailable) {
							byte[] iconImageBytes = storedFileEntity.getData();
							if (iconImageBytes != null) {
								backgroundPoiImage = AndroidTaskProvider.getSampledBitmap(iconImageBytes, width, height, false);
							}
							break;
						}
					}
					// Logs an error when no PNG large symbol exists; the earlier bitmap or null is
					// then returned.
					if (largeImageAvailable != true) {
						Log.e(TAG, "Error: IconFillsArea is set but no large image available for poi " + getLabel());
					}
				}
			}
		}
		return backgroundPoiImage;
	}

}
