/*
 * Gathers the attributes of the HTML tags that Android's Html parser reports into one shared map,
 * then answers typed queries from it: the days needed before a deadline, whether the poi type is
 * deadline or floor change, and a relative floor count. Every tag event reads attributes, whatever
 * its name and whether it opens or closes, so later tags overwrite earlier values with the same
 * name. Query results are meant to be read after parsing has finished.
 */
package com.beltavio.android.lbs.views.layers.interaction;

import android.text.Editable;
import android.text.Html;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.xml.sax.XMLReader;

/**
 * Html tag handler collecting the attributes of the special beltavio tag
 */
public class SpecialTagParser implements Html.TagHandler {
    public static final String TAG=SpecialTagParser.class.getSimpleName();
	public static final String BELTAVIO_SPECIAL_TAG ="beltavio";
	public static final String SPECIAL_CMD_NEEDED_DAYS_TO_DEADLINE_ATTRIBUTE ="needed_days_before_deadline";
	public static final String SPECIAL_CMD_POI_TYPE_ATTRIBUTE ="poi_type";
	public static final String SPECIAL_CMD_POI_TYPE_VALUE_DEADLINE ="deadline";
	public static final String SPECIAL_CMD_POI_TYPE_VALUE_FLOOR_CHANGE ="floorchange";
	public static final String SPECIAL_CMD_RELATIVE_FLOOR_CHANGE_NUMBER_ATTRIBUTE ="relative_floor_change_number";

    /**
     * Attributes set in map
     */
	private final HashMap<String, String> attributes=new HashMap<String, String>();
	/**
	 * Cached on the first call to the matching query; attributes added after that call no longer
	 * change the answer.
	 */
	private Boolean isDeadlineType=null;
	private Boolean isFloorChangeType=null;
	
	// reads the attributes of the current element from the parser's internals via reflection
	private void processAttributes(final XMLReader xmlReader) {
		try {
			// Reads the parser's private fields by name; if any of them is absent or has another
			// type, the exception is caught below and no attributes are added.
			Field elementField = xmlReader.getClass().getDeclaredField("theNewElement");
			elementField.setAccessible(true);
			Object element = elementField.get(xmlReader);
			if (element != null) {
				Field attsField = element.getClass().getDeclaredField("theAtts");
				attsField.setAccessible(true);
				Object atts = attsField.get(element);
				Field dataField = atts.getClass().getDeclaredField("data");
				dataField.setAccessible(true);
				String[] data = (String[]) dataField.get(atts);
				Field lengthField = atts.getClass().getDeclaredField("length");
				lengthField.setAccessible(true);
				int len = (Integer) lengthField.get(atts);
				// Each attribute takes five slots in data: slot 1 is used as the key and slot 4 as
				// the value. For example, with len 2 the entries come from data[1]/data[4] and
				// data[6]/data[9].
				for (int i = 0; i < len; i++)
				{
					attributes.put(data[i * 5 + 1], data[i * 5 + 4]);
				}
			}
		} catch (Exception ex) {
			// Failures are only logged, so the map keeps what earlier tags added.
			Log.d(TAG, "Exception: " + ex);
		}
	}
	
	@Override
	public void handleTag(final boolean opening, final String tagname,   Editable output, XMLReader xmlReader) {
		// Runs for both the opening and the closing event, so the same attributes can be read
		// twice.
		processAttributes(xmlReader);
	} 
	
	/**
	 * Returns needed preparation time when a preparation time attribute is set
	 * null otherwise
	 * @return the needed preparation time in days or null
	 */
	public Integer getNeededPreparationTime(){
			// A missing or non-numeric value gives null; for example "7" gives 7 and "abc" gives
			// null.
			String neededPreparationTimeString = attributes.get(SpecialTagParser.SPECIAL_CMD_NEEDED_DAYS_TO_DEADLINE_ATTRIBUTE);
			if(neededPreparationTimeString!=null)
			    try{
			    	return Integer.parseInt(neededPreparationTimeString);
			    }
			    catch(NumberFormatException e){
			    	Log.d(TAG, "Could not parse neededPreparationTimeString "+neededPreparationTimeString+" to number");
			    }
		return null;	
	}
	
	public boolean isDeadlineType(){
		// Matching ignores case, so "Deadline" counts as a deadline poi.
		if(isDeadlineType==null){
			isDeadlineType=false;
			String poiType = attributes.get(SpecialTagParser.SPECIAL_CMD_POI_TYPE_ATTRIBUTE);
			if(poiType!=null){
				isDeadlineType= poiType.equalsIgnoreCase(SpecialTagParser.SPECIAL_CMD_POI_TYPE_VALUE_DEADLINE);
			}
		}
		return isDeadlineType;
	}
	
	public boolean isFloorChangeType(){
		if(isFloorChangeType==null){
			isFloorChangeType=false;
			String poiType = attributes.get(SpecialTagParser.SPECIAL_CMD_POI_TYPE_ATTRIBUTE);
			if(poiType!=null){
				isFloorChangeType= poiType.equalsIgnoreCase(SpecialTagParser.SPECIAL_CMD_POI_TYPE_VALUE_FLOOR_CHANGE);
			}
		}
		return isFloorChangeType;
	}
	
	/**
	 * Like the preparation time, this returns null when the attribute is missing or not an
	 * integer.
	 */
	public Integer getNeededRelativeFloorsToChangeNumber(){
		String neededRelativeFloorsToChangeNumberString = attributes.get(SpecialTagParser.SPECIAL_CMD_RELATIVE_FLOOR_CHANGE_NUMBER_ATTRIBUTE);
		if(neededRelativeFloorsToChangeNumberString!=null)
		    try{
		    	return Integer.parseInt(neededRelativeFloorsToChangeNumberString);
		    }
		    catch(NumberFormatException e){
		    	Log.d(TAG, "Could not parse NeededRelativeFloorsToChangeNumber "+neededRelativeFloorsToChangeNumberString+" to number");
		    }
		return null;	
	}
		
}
