/*
 * Holds a building name and a list of floor plans built from parsed Floor objects. setFloors turns
 * each floor into an AndroidFloorPlan named by the floor's label and fills it from the floor's
 * child areas. The optional collectedPlans list is passed through to each floor plan, which adds
 * itself to that list.
 */
package com.beltavio.android.backend.plan;

import at.ixdavan.bauinf.model.ips.Floor;

import java.util.ArrayList;
import java.util.List;

public class AndroidBuilding {

    //	Fields
    private String        mName		= "";
    /**
     * getFloors returns this list itself, so callers see later additions and can modify it.
     */
    private List<AndroidFloorPlan> mFloors		= null;

    //	Constructor
    public AndroidBuilding(String buildingName) {
        mFloors = new ArrayList<AndroidFloorPlan>();
        mName = buildingName;
    }

    //	Methods
    private void addFloorPlan(AndroidFloorPlan aFloor) {
        if (aFloor != null){
            mFloors.add(aFloor);
        }
    }

    public List<AndroidFloorPlan> getFloors() {
        return mFloors;
    }

    public void setFloors(List<Floor> aFloorList) {
        setFloors(aFloorList, null);
    }

    public void setFloors(List<Floor> aFloorList, List<AndroidFloorPlan> collectedPlans) {
        // A null floor list is ignored, and calling setFloors again appends to the existing floors
        // rather than replacing them.
        if (aFloorList != null){
            for (Floor aFloor : aFloorList) {
                AndroidFloorPlan aFP = new AndroidFloorPlan(aFloor.getLabel());
                aFP.setFloorAreas(aFloor.getChildren(), collectedPlans);
                addFloorPlan(aFP);
            }
        }
    }

}
