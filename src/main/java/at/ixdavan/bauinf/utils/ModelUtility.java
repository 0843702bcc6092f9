package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides utility methods.
 */
public class ModelUtility {
  
  /**
   * Searches all Areas in the given Region that contain the given point.
   */
  public static List<Area> searchAreas(Region r, double x, double y) {
    List<Area> matchingAreas = new ArrayList<>();
    for (Building b : r.getChildren()) {
      for (Floor f : b.getChildren()) {      
        List<Area> children = f.getChildren();
        for (Area a : children) {
          if (a.contains(x, y)) matchingAreas.add(a);
        }
      }      
    }
    return matchingAreas;
  }
  
  /**
   * Finds minimal Floor height based on the most occuring floor heights in
   * all Floors of the given Building.
   * Returns Double null if no minimal floor height could be found.
   */
  public static Double getMinimalFloorHeight(Building b) {
    List<Floor> floors = b.getChildren();
    if (floors.size() > 0) {
      List<Double> heights = new ArrayList<>();
      for (Floor f : floors) {
        Double height = f.getMostOccuringHeight();
        if (height != null) heights.add(height);
      }
      // The result is the smallest gap between sorted heights, e.g. 0, 3.2, 6.0 gives 2.8; equal
      // heights on two floors give 0.
      if (heights.size() > 1) {
        Collections.sort(heights);
        double minHeight = Double.MAX_VALUE;
        for (int i = 1; i < heights.size(); i++) {
          minHeight = Math.min(heights.get(i) - heights.get(i - 1), minHeight);
        }
        return minHeight;
      }
      // With a single height the height itself is returned, not a gap.
      if (heights.size() == 1) return heights.get(0);
    }
    return null;
  }
  
  /**
   * Compares most occuring heights in floors and sorts accordingly.
   * Floors without floor height (null) are assumed to have floor height 0.
   */
  public static class FloorByHeightComparator implements Comparator<Floor> {
    @Override
    public int compare(Floor o1, Floor o2) {
      double h1, h2;
      Double h1M = o1.getMostOccuringHeight();
      Double h2M = o2.getMostOccuringHeight();
      // Floors without a height sort as if at height 0, so they are mixed in among floors with
      // real height 0.
      h1 = h1M != null ? h1M : 0d;
      h2 = h2M != null ? h2M : 0d;
      return Double.compare(h1, h2);
    }
  }
  
  public static List<Floor> getAllFloors(Region r) {
    List<Floor> floors = new ArrayList<>();
    for (Building building : r.getChildren()) {
      floors.addAll(building.getChildren());
    }
    return floors;
  }
  
  public static Map<Double, Floor> getFloorsByMostOccuringHeight(List<Floor> floors) {
    Map<Double, Floor> fByH = new HashMap<>();
    for (Floor f : floors) {
      Double h = f.getMostOccuringHeight();
      // With equal heights the last floor in the list wins; floors without a height are left out.
      if (h != null) fByH.put(h, f);
    }
    return fByH;
  }
  
}
