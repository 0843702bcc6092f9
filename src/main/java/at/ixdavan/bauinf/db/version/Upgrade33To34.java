/*
 * Merges each POI's screen elements into one row, between a begin script and a complete script.
 * upgrade() reads every screen_element ordered by poi_id and groups neighbouring rows of the same
 * POI into a batch, which it hands to handleElementsForSinglePoi. That method classifies each
 * element by walking its category up to the root with getRootId. It compares that root with the
 * screen's topology root or OOI root, which initRootIdMaps loads into the two maps once, before
 * any batch. The kept element gets the OOI category and click actions written back, a matching
 * element_placement with area positions is linked to it, and a superseded OOI element is deleted.
 */
package at.ixdavan.bauinf.db.version;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.util.ResultSetWithObjects;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds code for upgrading DB from version 33 to 34.
 * 
 * During upgrade topology and ooi assignments for screen element will be assigned auto fitting the current status.
 */
public class Upgrade33To34 {

	private static final Logger log = Logger.getLogger(Upgrade33To34.class);

	private final CadmsDB dbInstance;
	// key: screen ID
	// value: root_category_id
	private final Map<Integer, Integer> screenIdToTopologyRootIdMap = new HashMap<>();
	/**
	 * Holds ooi_root_category_id per screen, alongside the topology map. Both maps are filled once
	 * by initRootIdMaps and only read afterwards. An element whose screen is in neither map
	 * matches neither root, so it is logged and ignored.
	 */
	private final Map<Integer, Integer> screenIdToOoiRootIdMap = new HashMap<>();

	public Upgrade33To34(CadmsDB db) {
		this.dbInstance = db;
	}

	// returns true if upgrade was successful
	public boolean upgrade() {
		// These are declared outside the try so that finally can close them. Any exception from
		// the scripts, the queries or a batch is logged and returns false, and the remaining
		// batches are then not processed.
		PreparedStatement selectElementsStatement = null;
		ResultSet elementsResultSet = null;
		try {

			// run begin script
			String ddl = dbInstance.readDdlFromResource("ddl_upgrade_v33_to_v34_beginn.sql");
			// The begin script has to finish before any row is read or updated. The complete
			// script runs only after every POI has been handled.
			dbInstance.runDdlScript(ddl, true);

			// The root maps must be filled before the first call to handleElementsForSinglePoi,
			// since every classification reads them.
			initRootIdMaps(dbInstance);

			// Ordering by poi_id is what makes the batching correct, because all rows of one POI
			// arrive one after another. Without it, a POI could be split across several batches
			// and merged more than once.
			selectElementsStatement = dbInstance.prepareStatement("SELECT id, category_id, screen_id, poi_id, short_click_action, long_click_action FROM screen_element ORDER BY poi_id");
			elementsResultSet = selectElementsStatement.executeQuery();

			// save for each POI elements
			List<MinimalScreenElement> listOfElementsPerPoi = new ArrayList<>();
			int poiCounter = 0;
			while (elementsResultSet.next()) {
				int eleId = elementsResultSet.getInt("id");
				int catId = elementsResultSet.getInt("category_id");
				int screenId = elementsResultSet.getInt("screen_id");
				int poiId = elementsResultSet.getInt("poi_id");
				// The click actions are read as Integer, so a missing action stays null and can be
				// tested against null during the merge.
				Integer shortClickTargetId = ResultSetWithObjects.getInt(elementsResultSet, "short_click_action");
				Integer longClickTargetId = ResultSetWithObjects.getInt(elementsResultSet, "long_click_action");

				// Example with poi_id rows 5, 5, 7: the third row sees a batch head of POI 5,
				// which differs from 7. The two POI 5 elements are handled and the list is
				// cleared, and the POI 7 row then starts a new batch.
				MinimalScreenElement ele = new MinimalScreenElement(eleId, catId, screenId, poiId, shortClickTargetId, longClickTargetId);

				// is new POI
				if (!(listOfElementsPerPoi.isEmpty()) && listOfElementsPerPoi.get(0).poiId != ele.poiId) {
					// -> handle data for previous POI
					handleElementsForSinglePoi(listOfElementsPerPoi);
					// The list is reused, so it must be cleared after handling. The current
					// element is added afterwards, which makes it the head that the next row
					// compares against.
					listOfElementsPerPoi.clear();
					poiCounter++;
				}

				listOfElementsPerPoi.add(ele);
			}
			//handle elements of last POI in loop
			handleElementsForSinglePoi(listOfElementsPerPoi);

			// log info
			int numberOfPois = poiCounter + 1;
			// poiCounter counts POI changes only, so one is added for the batch handled after the
			// loop.
			log.info("processed POIs: " + (numberOfPois));

			String ddlComplete = dbInstance.readDdlFromResource("ddl_upgrade_v33_to_v34_complete.sql");
			dbInstance.runDdlScript(ddlComplete, true);

			return true;
		} catch (Exception ex) {
			// The exception is logged and reported as false rather than rethrown, so the caller
			// decides what a failed upgrade means.
			log.error("", ex);
			return false;
		} finally {
			dbInstance.closeQueryAndResult(elementsResultSet, selectElementsStatement);
			dbInstance.closeQueryAndResult(null, null);
		}
	}

	/**
	 * Folds one POI's elements into a single kept element. If several elements share a kind, the
	 * last one in the batch wins. The topology element is preferred as the kept one. Example:
	 * topology element 10 and OOI element 11, where 11 has short action 3. Element 10 is kept,
	 * takes short action 3 and category of 11 as ooi_category_id, and 11 is deleted.
	 */
	private void handleElementsForSinglePoi(List<MinimalScreenElement> listOfElementsPerPoi) throws SQLException {

		// discover ids
		MinimalScreenElement oldTopologyElement = null;
		MinimalScreenElement oldOoiElement = null;
		for (MinimalScreenElement ele : listOfElementsPerPoi) {
			// OOI is tested first, so a category whose root equals both screen roots counts as
			// OOI. Each test walks the category tree with one query per level, and a non-OOI
			// element walks it a second time.
			if (isOoiCategoryId(ele.categoryId, ele.screenId)) {
				oldOoiElement = ele;
			} else if (isTopologyCategoryId(ele.categoryId, ele.screenId)) {
				oldTopologyElement = ele;
			} else {
				// invalid category -> ignore element
				log.error("category ID is not attached to valid root: categoryId=" + ele.categoryId + " screenElementId=" + ele.screenId);
			}
		}

		//pick POI id:
		//prefer topology ID
		MinimalScreenElement finalElement = oldTopologyElement != null ? oldTopologyElement : oldOoiElement;

		// no element with a valid category -> nothing to do
		if (finalElement == null) {
			// Elements whose categories all failed classification stay in the table unchanged.
			return;
		}

		// The OOI element is redundant only when a topology element is kept. If only an OOI
		// element exists, it is kept itself and nothing is deleted.
		MinimalScreenElement ooiElementToDelete = finalElement == oldTopologyElement ? oldOoiElement : null;
		if (ooiElementToDelete != null) {
			// set click actions
			if (ooiElementToDelete.shortClickActionId != null) {
				// Non-null click actions of the OOI element override those of the kept element.
				// Null ones leave the kept element's actions as they were.
				finalElement.shortClickActionId = ooiElementToDelete.shortClickActionId;
			}

			if (ooiElementToDelete.longClickActionId != null) {
				finalElement.longClickActionId = ooiElementToDelete.longClickActionId;
			}
		}

		// set ooi id
		if (oldOoiElement != null) {
			// When only an OOI element exists, its own category becomes its ooi_category_id.
			finalElement.ooiCategoryId = oldOoiElement.categoryId;
		}

		if (oldTopologyElement != null) {
			// exists in placement list?
			Placement placement = getPlacementByPoi(oldTopologyElement.poiId);
			// A placement counts only if it has at least one area_positions row. Otherwise the
			// topology id is not stored anywhere, and only the OOI data and click actions are
			// saved.
			if (placement != null && placement.hasPositions) {
				// if exits in placement list -> save topology id
				saveInPlacement(placement, oldTopologyElement.categoryId, finalElement);
			} else {
				// if not in placement list -> ignore -> just add ooi id
				log.debug("screenElement id=" + oldTopologyElement.id + ", poi_id=" + oldTopologyElement.poiId + " has topology id=" + oldTopologyElement.categoryId + " but no area -> do not add element_placement");
			}

		}

		// save ooi id + click actions
		saveNonFinalIds(finalElement);

		// delete unused element
		if (ooiElementToDelete != null) {
			// Deleting happens after the update, so the OOI element's data has already been copied
			// onto the kept row.
			deleteElement(ooiElementToDelete);
		}
	}

	/**
	 * Writes the merged values onto the kept row. Null Integers go through setNull, because setInt
	 * takes a primitive int.
	 */
	private void saveNonFinalIds(MinimalScreenElement ele) throws SQLException {
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = dbInstance.prepareStatement("UPDATE screen_element SET ooi_category_id = ?, short_click_action = ?, long_click_action = ? WHERE id = ?");

			if (ele.ooiCategoryId == null) {
				preparedStatement.setNull(1, Types.INTEGER);
			} else {
				preparedStatement.setInt(1, ele.ooiCategoryId);
			}

			if (ele.shortClickActionId == null) {
				preparedStatement.setNull(2, Types.INTEGER);
			} else {
				preparedStatement.setInt(2, ele.shortClickActionId);
			}

			if (ele.longClickActionId == null) {
				preparedStatement.setNull(3, Types.INTEGER);
			} else {
				preparedStatement.setInt(3, ele.longClickActionId);
			}

			preparedStatement.setInt(4, ele.id);

			preparedStatement.executeUpdate();
		} finally {
			dbInstance.closeQueryAndResult(null, preparedStatement);
		}
	}

	private void deleteElement(MinimalScreenElement ele) throws SQLException {
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = dbInstance.prepareStatement("DELETE FROM screen_element WHERE id = ?");
			preparedStatement.setInt(1, ele.id);
			preparedStatement.executeUpdate();
		} finally {
			dbInstance.closeQueryAndResult(null, preparedStatement);
		}
	}

	/**
	 * Builds the result from the first row the query returns for the POI. position_count comes
	 * from a correlated subquery, and the method returns null when the POI has no placement.
	 */
	private Placement getPlacementByPoi(int poiId) throws SQLException {
		Placement placement = null;

		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		try {
			preparedStatement = dbInstance.prepareStatement("SELECT ep.id as placement_id, (SELECT count(*) FROM area_positions ap WHERE ap.element_placement_id = ep.id) as position_count FROM element_placement ep WHERE ep.poi_id = ?");
			preparedStatement.setInt(1, poiId);
			resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				int id = resultSet.getInt("placement_id");
				boolean hasPositions = resultSet.getInt("position_count") > 0;
				placement = new Placement(id, hasPositions);
			}
		} finally {
			dbInstance.closeQueryAndResult(resultSet, preparedStatement);
		}

		return placement;
	}

	/**
	 * Links the placement to the topology category and to the kept element, which is always the
	 * topology element when this is reached.
	 */
	private void saveInPlacement(Placement placement, int topologyId, MinimalScreenElement ele) throws SQLException {
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = dbInstance.prepareStatement("UPDATE element_placement SET topology_category_id = ?, screen_element_id = ? WHERE id = ?");
			preparedStatement.setInt(1, topologyId);
			preparedStatement.setInt(2, ele.id);
			preparedStatement.setInt(3, placement.placmentId);
			preparedStatement.executeUpdate();
		} finally {
			dbInstance.closeQueryAndResult(null, preparedStatement);
		}
	}

	/**
	 * Loads both root ids of every screen once, so classifying an element needs no screen query.
	 */
	private void initRootIdMaps(CadmsDB db) throws SQLException {

		ResultSet screensResultSet = null;
		PreparedStatement selectScreensStatement = null;
		try {
			selectScreensStatement = db.prepareStatement("SELECT id, topology_root_category_id, ooi_root_category_id FROM screen");
			screensResultSet = selectScreensStatement.executeQuery();
			while (screensResultSet.next()) {
				int id = screensResultSet.getInt("id");
				int topologyId = screensResultSet.getInt("topology_root_category_id");
				int ooiId = screensResultSet.getInt("ooi_root_category_id");
				screenIdToTopologyRootIdMap.put(id, topologyId);
				screenIdToOoiRootIdMap.put(id, ooiId);
			}
		} finally {
			db.closeQueryAndResult(screensResultSet,
					selectScreensStatement);
		}
	}

	/**
	 * The element is topology-classified when its computed root equals the topology root stored
	 * for its screen. Integer.equals returns false when the map has no entry for that screen.
	 */
	private boolean isTopologyCategoryId(Integer rootCategoryId, Integer screenId) throws SQLException {
		Integer calculatedTopologyId = getRootId(rootCategoryId);
		Integer saveTopologyId = screenIdToTopologyRootIdMap.get(screenId);
		return calculatedTopologyId.equals(saveTopologyId);
	}

	private boolean isOoiCategoryId(Integer rootCategoryId, Integer screenId) throws SQLException {
		Integer calculatedOoiId = getRootId(rootCategoryId);
		Integer saveOoiId = screenIdToOoiRootIdMap.get(screenId);
		return calculatedOoiId.equals(saveOoiId);
	}

	/**
	 * Walks parent_id links upward, one query per level, until it reaches a category without a
	 * parent. Example: 12 has parent 4, and 4 has parent null, so the method returns 4. A category
	 * with no parent is its own root.
	 */
	private Integer getRootId(Integer categoryId) throws SQLException {
		Integer rootCategoryId = null;
		do {
			Integer parentId = getParentId(categoryId);
			if (parentId == null) {
				// no more parent -> is root
				rootCategoryId = categoryId;
			} else {
				// if parent exist -> goto loop 1 level higher in hierarchy
				categoryId = parentId;
			}
		} while (rootCategoryId == null);

		return rootCategoryId;
	}

	/**
	 * A null parent_id marks a root and returns null. An unknown id throws
	 * IllegalArgumentException, which propagates to upgrade and makes it return false.
	 */
	private Integer getParentId(Integer categoryId) throws SQLException {

		ResultSet categoryResultSet = null;
		PreparedStatement categoryStatement = null;
		try {
			categoryStatement = dbInstance.prepareStatement("SELECT parent_id FROM poi_category WHERE id = ?");
			categoryStatement.setInt(1, categoryId);
			categoryResultSet = categoryStatement.executeQuery();
			if (categoryResultSet.next()) {
				Integer parentId = ResultSetWithObjects.getInt(categoryResultSet, "parent_id");
				return parentId;
			} else {
				throw new IllegalArgumentException("unknown poi_category id: " + categoryId);
			}
		} finally {
			dbInstance.closeQueryAndResult(categoryResultSet, categoryStatement);
		}
	}

	/**
	 * Holds only the columns the merge needs. The click actions and ooiCategoryId are mutable
	 * because the merge rewrites them on the kept element before saving.
	 */
	private static class MinimalScreenElement {

		final int id;
		final int categoryId;
		final int screenId;
		final int poiId;
		Integer shortClickActionId;
		Integer longClickActionId;
		Integer ooiCategoryId;

		MinimalScreenElement(int id, int categoryId, int screenId, int poiId, Integer shortClickActionId, Integer longClickActionId) {
			this.id = id;
			this.categoryId = categoryId;
			this.screenId = screenId;
			this.poiId = poiId;
			this.shortClickActionId = shortClickActionId;
			this.longClickActionId = longClickActionId;
		}
	}

	/**
	 * The result of getPlacementByPoi, holding the placement id and whether any area positions
	 * reference it.
	 */
	private static class Placement {
		final int placmentId;
		final boolean hasPositions;

		Placement(int id, boolean s) {
			this.placmentId = id;
			this.hasPositions = s;
		}
	}
}
