/*
 * Holds one search request: a free-text string, filters mapping a filter name to its
 * AdditionalInfo terms, and image bytes keyed by the same filter names; SearchDataHandler writes
 * it to XML and reads it back.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.db.poi.AdditionalInfo;

import java.util.List;
import java.util.Map;

public class SearchData {
	private String searchString;

	private Map<String, List<AdditionalInfo>> filters;
	private Map<String, byte[]> imageMap;
	
	public SearchData(String searchString, Map<String, List<AdditionalInfo>> filters, Map<String, byte[]> imageMap) {
		this.searchString = searchString;
		this.filters = filters;
		this.imageMap = imageMap;
	}
	
	public String getSearchString() {
		return searchString;
	}
	
	public Map<String, List<AdditionalInfo>> getFilters() {
		return filters;
	}
	
	public Map<String, byte[]> getImageMap() {
		return imageMap;
	}
}
