/*
 * Sets order_rank of every non-root POI category to its zero-based position among its siblings in
 * label order, so the former alphabetical order is kept once ranks are used instead. upgrade reads
 * each root category and walks its tree depth-first through convertAlphabeticalToOrderRankSorting,
 * which loads children via MinimalCategory and recurses after updating each child; root categories
 * keep their order_rank. Failures are logged and turned into a false result, and committing or
 * rolling back is left to the caller of CadmsDB.
 */
package at.ixdavan.bauinf.db.version;

import at.ixdavan.bauinf.db.CadmsDB;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Upgrades to new POI category 'order rank' sorting, which replaces the
 * 'label ASC' ordering.
 */
public class Upgrade27To28 {
    
    private static final Logger log = Logger.getLogger(Upgrade27To28.class);
    
    private final CadmsDB dbInstance;

    public Upgrade27To28(CadmsDB dbInstance) {
        this.dbInstance = dbInstance;
    }
    
    /**
     * Returns false if the root query fails or any tree reports a failure; the other trees are
     * still processed after one fails. An SQLException while loading a root's children ends the
     * whole run in the catch below.
     */
    public boolean upgrade() {
        boolean allUpgradesSuccessful = false;
        ResultSet rs = null;
        PreparedStatement stm = null;
        try {
            stm = dbInstance.prepareStatement("SELECT id FROM poi_category WHERE parent_id IS NULL");
            rs = stm.executeQuery();
            allUpgradesSuccessful = true;
            while (rs.next()) {
                int rootId = rs.getInt("id");
                boolean thisTreeUpdateOk = convertAlphabeticalToOrderRankSorting(new MinimalCategory(rootId));
                if (!(allUpgradesSuccessful && thisTreeUpdateOk)) {
                    allUpgradesSuccessful = false;
                }
            }
        } catch (Exception e) {
            log.error("Could not convert alphabetical sorting to order rank sorting", e);
            allUpgradesSuccessful = false;
        } finally {
            dbInstance.closeQueryAndResult(rs, stm);
        }
        return allUpgradesSuccessful;
    }
    
    /**
     * Example: children labelled Beta, Alpha and Gamma come back as Alpha, Beta, Gamma and get
     * ranks 0, 1 and 2. A failed update, or a failed load of a child's own children, is logged for
     * that child, and the remaining siblings are still processed.
     */
    private boolean convertAlphabeticalToOrderRankSorting(MinimalCategory tree) throws SQLException {
        List<MinimalCategory> children = tree.getChildren(dbInstance);
        boolean allSuccess = true;
        
        for (int i = 0; i < children.size(); i++) {
            PreparedStatement stm = null;
            try {
                stm = dbInstance.prepareStatement("UPDATE poi_category SET order_rank = ? WHERE id = ?");
                stm.setInt(1, i);
                stm.setInt(2, children.get(i).id);
                stm.executeUpdate();
                
                boolean updateChildTree = convertAlphabeticalToOrderRankSorting(children.get(i));
                if (!(allSuccess && updateChildTree)) {
                    allSuccess = false;
                }
            } catch (SQLException e) {
                log.error("could not change order_rank of category, id=" + children.get(i).id, e);
                allSuccess = false;
            } finally {
                dbInstance.closeQueryAndResult(null, stm);
            }
        }
        return allSuccess;
    }
    
    /**
     * Holds only an id and loads its direct children on the first getChildren call; the list is
     * cached afterwards, and stays null if the query fails, so a later call queries again.
     */
    private static class MinimalCategory {
        private final int id;
        private List<MinimalCategory> children;

        public MinimalCategory(int id) {
            this.id = id;
        }
        
        public List<MinimalCategory> getChildren(final CadmsDB dbInstance) throws SQLException {
            if (children == null) {
                List<MinimalCategory> newChildren = new ArrayList<MinimalCategory>();
                ResultSet rs = null;
                PreparedStatement stm = null;
                try {
                    stm = dbInstance.prepareStatement("SELECT id FROM poi_category WHERE parent_id = ? ORDER BY label ASC");
                    stm.setInt(1, id);
                    rs = stm.executeQuery();

                    while (rs.next()) {
                        int childId = rs.getInt("id");
                        newChildren.add(new MinimalCategory(childId));
                    }

                    children = newChildren;
                } finally {
                    dbInstance.closeQueryAndResult(rs, stm);
                }
            }
            return children;
        }
    }
}
