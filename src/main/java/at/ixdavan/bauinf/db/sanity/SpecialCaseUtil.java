package at.ixdavan.bauinf.db.sanity;

import at.ixdavan.bauinf.db.CadmsDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <p>
 * Collects some special database queries for corner cases.
 */
public class SpecialCaseUtil {

    private static final Logger log = Logger.getLogger(SpecialCaseUtil.class);

    /**
     * @return a list of IDs for screen elements which are not assigned to a category, nor have any other (indirect)
     *         link to a category via an element placement.
     *
     * @throws java.sql.SQLException if the DB query contained an error
     */
    public static List<Integer> getItemIdsWithoutCategory(CadmsDB dbInstance) throws SQLException {
        // note: the query uses the fixed column name "ooi_category_id"
        final List<Integer> idcsWithoutCategory = new ArrayList<>();

        // Both are declared before the try so the finally block can close whatever was opened,
        // including null when preparing failed.
        PreparedStatement screenElementsStmt = null;
        ResultSet rsScreenElementsWithoutCategory = null;

        try {
            // Rows with a placement count as linked even if the placement itself has no category;
            // a null screen_element_id in element_placement would make NOT IN match nothing.
            screenElementsStmt = dbInstance.prepareStatement(
                  "SELECT se.id "
                + "FROM screen_element se "
                + " WHERE se.ooi_category_id IS NULL "
                + "AND se.id NOT IN (SELECT screen_element_id FROM element_placement)"
            );
            rsScreenElementsWithoutCategory = screenElementsStmt.executeQuery();

            while (rsScreenElementsWithoutCategory.next()) {
                idcsWithoutCategory.add(rsScreenElementsWithoutCategory.getInt("id"));
            }
        } catch (SQLException e) {
            // Logged here for context, then rethrown unchanged so callers still see the original
            // SQLException.
            log.error("could not fetch IDs of screen_element rows without any (indirect) link to a poi_category");
            throw e;
        } finally {
            dbInstance.closeQueryAndResult(rsScreenElementsWithoutCategory, screenElementsStmt);
        }

        // Empty when every screen element has a category or a placement.
        return idcsWithoutCategory;
    }
}
