package at.ixdavan.bauinf.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.poi.FileFunction;
import at.ixdavan.bauinf.db.poi.FileStore;
import at.ixdavan.bauinf.db.poi.MimeType;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.PoiFile;
import at.ixdavan.bauinf.db.screen.ScreenProperties;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * POIs with their categories on a screen, additional info and files, and the POI full-text search.
 */
public class PoiTest extends ContentDatabaseTestBase {

	private static final byte[] LOGO = "logo png".getBytes();

	private PoiCategory cafes;
	private ScreenProperties screen;

	private POI savePoi(String label, String description, String tag) throws Exception {
		if (screen == null) {
			screen = newScreen("Ground floor", "Shops", true);
			assertTrue(screen.save());
			cafes = screen.getDefaultSelectedOoiCategory();
		}
		POI poi = new POI(label, description);
		poi.setOoiCategory(cafes, screen);
		poi.addLocation(screen, screen.getLocation());
		poi.addAdditionalInfo(new AdditionalInfo(tag, AddInfoFunction.Type.TAG.getInstance()));
		poi.addFile(new PoiFile(poi, new FileStore("logo", LOGO, MimeType.TYPE.imagePNG), FileFunction.TYPE.SYMBOL));
		assertTrue(poi.save());
		db.commit();
		return poi;
	}

	@Test
	public void poiReadsBackWithCategoryInfoAndFile() throws Exception {
		int id = savePoi("Espresso Bar", "coffee to go", "espresso").getId();

		reopen();
		POI poi = POI.getInstance(id);
		assertEquals("Espresso Bar", poi.getLabel());
		PoiCategory root = PoiCategory.getRootCategories().get(0);
		assertEquals("Shops A", poi.getOoiCategory(root).getLabel());
		List<AdditionalInfo> tags = poi.getAdditionalInfos(AddInfoFunction.Type.TAG);
		assertEquals(1, tags.size());
		assertEquals("espresso", tags.get(0).getLabel());
		assertEquals(0, poi.getAdditionalInfos(AddInfoFunction.Type.URL).size());
		PoiFile file = poi.getFiles().get(0);
		assertTrue(FileFunction.TYPE.SYMBOL.getInstance().equals(file.getFunction()));
		assertArrayEquals(LOGO, file.getFile().getData());
		assertEquals(1, POI.getInstances(screen.getLocation(), ScreenProperties.getInstances().get(0)).size());
	}

	@Test
	public void searchFindsPoisByLabelTagAndCategoryRankingTheBestFirst() throws Exception {
		savePoi("Espresso Bar", "coffee to go", "espresso");
		savePoi("Book Shop", "books", "novels");
		savePoi("Espresso Corner", "espresso and cake", "espresso");

		assertEquals(labels("Espresso Bar", "Espresso Corner"), search("espresso"));
		assertEquals(labels("Book Shop"), search("novels"));
		assertEquals(3, search("Shops A").size());
		assertEquals(labels(), search("tea"));
		assertEquals(3, search("*").size());
	}

	private List<String> search(String terms) throws Exception {
		POIQuery query = new POIQuery(terms, true);
		assertTrue(db.searchPois(query));
		List<String> found = new ArrayList<String>();
		for (POIQueryResult result : query.getPoiResult()) {
			found.add(result.poi.getLabel());
		}
		return found;
	}

	private static List<String> labels(String... labels) {
		List<String> list = new ArrayList<String>();
		for (String label : labels) {
			list.add(label);
		}
		return list;
	}
}

