/*
 * Gives every screen element that shares an OOI category with another element its own
 * sub-category, between the begin and complete scripts. upgrade() selects only elements whose
 * ooi_category_id occurs more than once, ordered by category and then POI, so the duplicates
 * arrive grouped. The first element of each group keeps the shared category. Each following
 * element gets a new poi_category row, a child of the shared category named after the element's
 * POI, and is relinked to it. New categories take order ranks counting up from the current
 * maximum.
 */
package at.ixdavan.bauinf.db.version;

import at.ixdavan.bauinf.db.CadmsDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Upgrade34To35 {

	private static final Logger log = Logger.getLogger(Upgrade34To35.class);

	private final CadmsDB dbInstance;
	/**
	 * Incremented once per created sub-category, keyed by the parent OOI category. Example: the
	 * third element of category 8 leaves its entry at 2.
	 */
	private final Map<Integer/* OOI category id */, Integer/* count of duplicates */> ooiIdToDuplicatesCounterMap = new HashMap<>();

	public Upgrade34To35(CadmsDB db) {
		this.dbInstance = db;
	}

	/**
	 * Returns true only after both scripts and every relink succeed. Any exception is logged, and
	 * the method falls through to return false.
	 */
	public boolean upgrade() {

		PreparedStatement selectScreenElementsStatement = null;
		ResultSet screenElementsResultSet = null;
		try {

			// run begin script
			String ddlBegin = dbInstance.readDdlFromResource("ddl_upgrade_v34_to_v35_begin.sql");
			dbInstance.runDdlScript(ddlBegin, true);

			// first step: get all screen elements with duplicated OOI category ID
			selectScreenElementsStatement = dbInstance
					.prepareStatement("SELECT se.id, se.poi_id, se.ooi_category_id, poi.label AS poi_label, poi.description AS poi_description, pc.label AS category_label " +
							" FROM screen_element se, poi, poi_category pc " +
							" WHERE se.poi_id = poi.id AND pc.id = se.ooi_category_id AND" +
							" ooi_category_id IN" +
							"    (SELECT ooi_category_id FROM screen_element WHERE ooi_category_id IS NOT NULL GROUP BY ooi_category_id HAVING COUNT(*) > 1) " +
							"ORDER BY ooi_category_id, poi.id");

			// The inner joins to poi and poi_category drop elements whose POI or category row is
			// missing. The IN subquery keeps only categories used by two or more elements.
			screenElementsResultSet = selectScreenElementsStatement.executeQuery();

			// second step: create new POI category and link screen element to it

			// find maximum category order rank
			int nextNewOrderRank = getMaxCategoryOrderRank() + 1;

			// Starts at -1 so the first row counts as the first of its group and keeps the shared
			// category. Example with categories 8, 8, 8, 9, 9: the second and third 8 and the
			// second 9 get sub-categories with ranks max+1, max+2 and max+3.
			int previousOoiCategoryId = -1;
			while (screenElementsResultSet.next()) {

				int screenElementId = screenElementsResultSet.getInt("id");
				int poiId = screenElementsResultSet.getInt("poi_id");
				int ooiCategoryId = screenElementsResultSet.getInt("ooi_category_id");
				String poiLabel = screenElementsResultSet.getString("poi_label");
				String poiDescription = screenElementsResultSet.getString("poi_description");
				String ooiCategoryLabel = screenElementsResultSet.getString("category_label");

				if (previousOoiCategoryId == ooiCategoryId) {
					// another screen element with same category
					createSubCategoryForScreenElement(screenElementId, ooiCategoryId, ooiCategoryLabel, poiId, poiLabel, poiDescription, nextNewOrderRank);
					// The rank advances only when a category is created, so the new categories get
					// consecutive ranks.
					nextNewOrderRank++;
				}

				previousOoiCategoryId = ooiCategoryId;
			}

			// run complete script
			String ddlComplete = dbInstance.readDdlFromResource("ddl_upgrade_v34_to_v35_complete.sql");
			dbInstance.runDdlScript(ddlComplete, true);

			return true;
		} catch (Exception ex) {
			log.error("could not convert multiple POIs per OOI category to using sub-categries", ex);
		} finally {
			dbInstance.closeQueryAndResult(screenElementsResultSet, selectScreenElementsStatement);
		}

		return false;
	}

	private void createSubCategoryForScreenElement(int screenElementId, int parentOoiCategoryId, String parentOoiLabel, int poiId, String poiLabel, String poiDescription,
			int nextNewOrderRank)
					throws SQLException {

		// how many duplicates do already exist for this OOI category id?
		Integer ooiCountIfDuplicates = ooiIdToDuplicatesCounterMap.get(parentOoiCategoryId);
		if (ooiCountIfDuplicates == null) {
			ooiCountIfDuplicates = 0;
		}
		ooiIdToDuplicatesCounterMap.put(parentOoiCategoryId, ooiCountIfDuplicates + 1);

		// create subcategory
		PreparedStatement insertStatementObject = null;
		PreparedStatement updateStatementScreenElement = null;
		try {
			// The id is taken from the sequence up front, so the same value can be written both
			// into the insert and into the screen_element update.
			int newCategoryId = dbInstance.getNewSequenceValue("poi_category_id_seq");
			String insertCategoryStatement = "INSERT INTO poi_category SET id = ?, label = ?, description = ?, parent_id = ?, order_rank = ?";
			insertStatementObject = dbInstance.prepareStatement(insertCategoryStatement);

			// TODO: sanity check that no category with this name already exists?
			insertStatementObject.setInt(1, newCategoryId);
			// The sub-category takes the POI's label and description, so each duplicate is told
			// apart by its POI.
			insertStatementObject.setString(2, poiLabel);
			insertStatementObject.setString(3, poiDescription);
			insertStatementObject.setInt(4, parentOoiCategoryId);
			insertStatementObject.setInt(5, nextNewOrderRank);

			insertStatementObject.executeUpdate();

			// update screen_element to use new category
			updateStatementScreenElement = dbInstance.prepareStatement("UPDATE screen_element SET ooi_category_id = ? WHERE id = ?");
			updateStatementScreenElement.setInt(1, newCategoryId);
			updateStatementScreenElement.setInt(2, screenElementId);
			updateStatementScreenElement.executeUpdate();

			log.info("created sub-category (id= " + newCategoryId + ", parent_id=" + parentOoiCategoryId + ", label='" + poiLabel + "', description='" + poiDescription
					+ "') and linked screen element (id="
					+ screenElementId + ", poi_id=" + poiId + ", previous ooi_category_id=" + parentOoiCategoryId + ") to it.");

		} finally {
			// Both statements are closed even if the insert fails and the update statement was
			// never prepared.
			dbInstance.closeQueryAndResult(null, insertStatementObject);
			dbInstance.closeQueryAndResult(null, updateStatementScreenElement);
		}

	}

	/**
	 * MAX over an empty poi_category gives SQL NULL, which getInt reads as 0, so ranks then start
	 * at 1.
	 */
	private int getMaxCategoryOrderRank() throws SQLException {
		int maxOrderRank = 0;

		PreparedStatement selectRootStatement = null;
		ResultSet selectRootResultSet = null;
		try {
			selectRootStatement = dbInstance.prepareStatement("SELECT MAX(order_rank) AS max_rank FROM poi_category");
			selectRootResultSet = selectRootStatement.executeQuery();
			selectRootResultSet.next();
			maxOrderRank = selectRootResultSet.getInt("max_rank");
		} finally {
			dbInstance.closeQueryAndResult(selectRootResultSet, selectRootStatement);
		}

		return maxOrderRank;
	}

}
