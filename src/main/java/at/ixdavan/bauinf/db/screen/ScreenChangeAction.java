package at.ixdavan.bauinf.db.screen;

import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.ScreenElement;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Reuses the action's screen field as the target screen and stores the view mode as its parameter
 * string.
 */
public class ScreenChangeAction extends ElementAction {

    private static final Logger log = Logger.getLogger(ScreenChangeAction.class);

    public ScreenChangeAction(ScreenProperties targetScreen) {
        super();
        this.setTargetScreen(targetScreen);
    }

    protected ScreenChangeAction()  {}

    @Override
    public Type getType() {
        return Type.SCREEN_CHANGE;
    }

    public ScreenProperties getTargetScreen()  {
        return super.getScreen();
    }

    public void setTargetScreen(ScreenProperties props)  {
        super.setScreen(props);
    }

    /**
     * Sets a ViewMode for the target screen of this action.
     * A ScreenChangeAction has a ViewMode, which should be set upon entering
     * a certain screen. A null mode is stored as empty parameters.
     * @param mode
     */
    public void setViewMode(ScreenProperties.ViewMode mode) {
        // The view mode is stored as its numeric key in decimal text, e.g. a key of 3 becomes "3";
        // null gives an empty string.
        String params = "";
        if (mode == null)  {
            params = "";
        }
        else {
            int key = ScreenProperties.ViewMode.toKey(mode);
            params = ""+key;
        }
        super.setParameters(params);
    }

    public ScreenProperties.ViewMode getViewMode() {
        ScreenProperties.ViewMode retVal = null;
        String params = super.getParameters();
        // Empty or missing parameters mean no view mode; unparsable or unknown keys are logged and
        // also yield null.
        if (params != null && params.length() > 0)  {
            try {
                int key = Integer.parseInt(params);
                retVal = ScreenProperties.ViewMode.fromKey(key);
            }
            catch (NumberFormatException ex)  {
                log.error("Unparsable parameter in ScreenChangeAction", ex);
            }
            catch (IllegalArgumentException ex) {
                log.error("Wrong parameter in ScreenChangeCation", ex);
            }
        }
        return retVal;
    }

    /**
     * An unset category falls back to the target screen's default; this throws if the target
     * screen is null.
     */
    public PoiCategory getSelectedCategory()  {
        PoiCategory cat = super.getCategory();
        if (cat == null) {
            cat = getTargetScreen().getDefaultSelectedOoiCategory();
        }
        return cat;
    }

    public void setSelectedCategory(PoiCategory cat) {
        super.setCategory(cat);
    }

    /**
     * Validation uses the effective category, so a default category from the target screen is
     * checked too.
     */
    @Override
    public boolean save() throws SQLException {
        boolean res = false;
        final PoiCategory cat = this.getSelectedCategory();
        final ScreenProperties scrProps = this.getTargetScreen();
        // throws if the category is not on the target screen
        ScreenChangeAction.isCategoryOnScreen(
            cat, scrProps, true
        );

        res = super.save();
        return res;
    }

    public static boolean isCategoryOnScreen(PoiCategory cat,
        ScreenProperties scr, boolean mustBeTrue)
    {
        // Counts as valid when screen, category or the screen's root is null; only a differing
        // root fails.
        boolean validScreen = true; // assume that it is true
        if (scr != null && cat != null) {
            final PoiCategory rootScreenCat = scr.getOoiRootCategory();
            if (rootScreenCat != null)  {
                final PoiCategory rootCatCat = cat.getRoot();
                validScreen = (rootScreenCat.equals(rootCatCat)) ? true : false;
            }
        }
        // With mustBeTrue, an invalid combination throws IllegalArgumentException instead of
        // returning false.
        if (mustBeTrue && !validScreen)  {
            throw new IllegalArgumentException(
               "PoiCategory instance must be on the given screen"
               + " (category="+cat
               + ", screen" + scr
            );
        }
        return validScreen;
    }

    /**
     * Deletes this ScreenChangeAction together with its ScreenElements,
     * their POIs and PoiCategories.
     * [precondition] all operations within this method happen within a
     *                transaction context (done by the caller)
     * @throws SQLException
     */
    public boolean deleteWithPoiAndCategory() throws SQLException  {
        boolean deleteNow = false;

        // An action without an id was never stored, so there are no rows to remove.
        deleteNow = (super.getId() != null) ? true : false;

        if (deleteNow) {
            // must remove the poi + cat
            // to prevent an orphaned element left over in
            // poi and screen_element table
            boolean delOk = true;
            // Each element's POI and category go first so no orphaned rows remain once the action
            // is gone; failures are and-ed and left to the caller to roll back.
            for (ScreenElement se : ScreenElement.getInstances(this, this, false)) {
                // Throws if an element has no POI or no category.
                delOk &= se.getPoi().delete(se.getScreen());
                delOk &= se.getOoiCategory().delete();
            }
            delOk &= super.delete(true);
            return delOk;
        }
        else {
            // not stored yet, nothing to delete
            return true;
        }
    }
}
