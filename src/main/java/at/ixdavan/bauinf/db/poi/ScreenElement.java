/*
 * Maps one row of the screen_element table to an object that ties a POI, an optional category and
 * a screen to two click actions, display flags, colors and a list of placements. Rows are read
 * through getInstance or the getInstances queries, which fill a shared per-id cache so each stored
 * id maps to one instance. References to the POI, category and actions are kept as ids and turned
 * into objects only on first access. Setters set the dataChanged flag. save writes the row, saves
 * the placements and then deletes any actions or placements that were replaced, while delete
 * removes the row together with its placements and actions.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.ResultSetWithObjects;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.SelectIdsStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ScreenElement extends AbstractDbItem implements PoiRelatedItem
{
	private static final Logger log = Logger.getLogger(ScreenElement.class);
	public static final TableDefinition TABLE_DEF =
			new TableDefinition("screen_element", "screen_element_id_seq",
					Column.values(), Column.ID);
	/**
	 * Shared by every lookup and by save/delete: load and save put an instance in, and delete
	 * removes it, so repeated getInstance calls for one id return the same object.
	 */
	private static final Map<Integer, ScreenElement> instanceCache =
			CadmsDB.createInstanceCache();

	private POI poi;
	private PoiCategory ooiCategory;
	/**
	 * Id read from the database; getPoi resolves it lazily and leaves poi as the object from then
	 * on.
	 */
	private Integer poiIdFromDb;
	private Integer ooiCategoryIdFromDb;
	/**
	 * Stored id of the short-click action; ensureLoadedActions uses it only while shortClickAction
	 * is still null.
	 */
	private Integer shortClickActionId;
	private Integer longClickActionId;

	private Integer id;

	private final ScreenProperties screenProps;
	private ElementAction shortClickAction;
	private ElementAction longClickAction;

	/**
	 * Null until ensureLoadedPlacements runs; it is then a mutable list owned by this element.
	 */
	private List<ElementPlacement> placements;

	private boolean isAlwaysVisible = DEFAULT_ALWAYS_VISIBLE;
	private Integer areaFillColor;
	private Integer areaBorderColor;
	private boolean hideIconOnScreen = DEFAULT_HIDE_ICON_ON_SCREEN;
	private boolean hideTextOnScreen = DEFAULT_HIDE_TEXT_ON_SCREEN;
	private boolean iconFillsArea = DEFAULT_ICON_FILLS_AREA;

	public static final boolean DEFAULT_ALWAYS_VISIBLE = false;
	public static final boolean DEFAULT_HIDE_ICON_ON_SCREEN = false;
	public static final boolean DEFAULT_HIDE_TEXT_ON_SCREEN = false;
	public static final boolean DEFAULT_ICON_FILLS_AREA = false;

	/**
	 * Actions dropped by the click-action setters, kept until the next save or delete removes them
	 * from the database.
	 */
	private final List<ElementAction> replacedActions = new ArrayList<>();
	/**
	 * Placements removed from this element, deleted on the next save or delete unless they were
	 * added back in the meantime.
	 */
	private final HashSet<ElementPlacement> replacedPlacements = new HashSet<>();

	/**
	 * Dirty flag: save does nothing while the element has an id and this is false.
	 */
	private boolean dataChanged;

	/**
	 * Constructor for <em>in memory</em> Elements.
	 */
	public ScreenElement(POI poi, PoiCategory poiCategory,
			ScreenProperties screen)
	{
		this.screenProps = screen;
		dataChanged = false;
		// No ids are given, so the getters return the passed objects as they are and never look
		// anything up.
		initPoiAndCategory(null, poi, null, poiCategory);
	}

	/**
	 * Constructor used to create an <em>in database</em> element. The
	 * <code>id</code> MUST NOT be <code>null</code>!
	 */
	private ScreenElement(Integer id, Integer poiId, Integer poiCategoryId,
			ScreenProperties screen, Integer shortClickActionId,
			Integer longClickActionId)
	{
		this.id = id;
		this.screenProps = screen;
		this.shortClickActionId = shortClickActionId;
		this.longClickActionId = longClickActionId;
		dataChanged = false;
		// Only ids are stored here; getPoi and getOoiCategory resolve them on first call.
		initPoiAndCategory(poiId, null, poiCategoryId, null);
	}

	private void initPoiAndCategory(Integer poiIdFromDb, POI poi,
			Integer ooiCategoryIdFromDb, PoiCategory ooiCategory)
	{
		this.poiIdFromDb = poiIdFromDb;
		this.poi = poi;
		this.ooiCategoryIdFromDb = ooiCategoryIdFromDb;
		this.ooiCategory = ooiCategory;
	}

	@Override
	public TableDefinition getDefinition()
	{
		return TABLE_DEF;
	}

	@Override
	public Integer getId()
	{
		return id;
	}

	@Override
	public void setPoiOnce(POI poi)
	{
		// Delegates the once-only check to ImmutablePoiException, which decides whether replacing
		// the POI is allowed here.
		ImmutablePoiException.checkAndThrow(poi, this);
		this.poi = poi;
		dataChanged = true;
	}

	@Override
	public String toString()
	{
		return "ScreenElement: ID=" + getId() + " ooiCategory="
				+ getOoiCategory() + " screen=" + getScreen() + " poi="
				+ getPoi();
	}

	@Override
	public POI getPoi()
	{
		// poiIdFromDb is only set for loaded or saved elements, so an in-memory element with no
		// POI returns null without a lookup.
		if (poi == null && poiIdFromDb != null)
		{
			poi = POI.getInstance(poiIdFromDb);
		}
		return poi;
	}

	public PoiCategory getOoiCategory()
	{
		if (ooiCategory == null && ooiCategoryIdFromDb != null)
		{
			ooiCategory = PoiCategory.getInstance(ooiCategoryIdFromDb);
		}
		return ooiCategory;
	}

	/**
	 * Set the category of this OOI.
	 * 
	 * @param ooiCategory
	 *            new category. May be <code>null</code> to delete the category.
	 * @return the previously set category (or <code>null</code>, if the
	 *         category was not set or did not change).
	 */
	public PoiCategory setOoiCategory(PoiCategory ooiCategory)
	{
		PoiCategory previousCat = getOoiCategory();
		// Compares by reference, so passing a different but equal category object still counts as
		// a change.
		if (previousCat != ooiCategory)
		{
			this.ooiCategory = ooiCategory;
			dataChanged = true;
		}
		else
		{
			previousCat = null;
		}
		return previousCat;
	}

	public ScreenProperties getScreen()
	{
		return screenProps;
	}

	/**
	 * Get the action to be performed when handling <em>short clicks</em> on
	 * this screen element.
	 */
	public ElementAction getShortClickAction()
	{
		ensureLoadedActions();
		return shortClickAction;
	}

	/**
	 * Set or change the action to be performed on clicking this element.
	 * <p>
	 * <strong>Note:</strong> The previous action will be replaced!<br>
	 * Thereby it will be deleted from the database once this screen element is
	 * stored!
	 */
	public void setShortClickAction(ElementAction action)
	{
		ElementAction oldAction = getShortClickAction();
		// The change is detected by reference first, then by equals, so re-setting an equal action
		// leaves the element unchanged and does not queue anything.
		if (oldAction != action && (oldAction == null || !oldAction
				.equals(action)))
		{
			shortClickAction = action;
			dataChanged = true;
			if (oldAction != null)
			{
				replacedActions.add(oldAction);
				// Clearing the id stops ensureLoadedActions from reloading the old action if the
				// new action is null.
				shortClickActionId = null;
			}
		}
	}

	/**
	 * Get the action to be performed when handling <em>long clicks</em> on this
	 * screen element.
	 */
	public ElementAction getLongClickAction()
	{
		ensureLoadedActions();
		return longClickAction;
	}

	/**
	 * Set or change the action to be performed on a long click on this element.
	 * <p>
	 * <strong>Note:</strong> The previous action will be replaced!<br>
	 * Thereby it will be deleted from the database once this screen element is
	 * stored!
	 */
	public void setLongClickAction(ElementAction action)
	{
		ElementAction oldAction = getLongClickAction();
		if (oldAction != action && (oldAction == null || !oldAction
				.equals(action)))
		{
			this.longClickAction = action;
			dataChanged = true;
			if (oldAction != null)
			{
				replacedActions.add(oldAction);
				// Same reason as for the short-click id: without this, a long-click action set to
				// null would come back from the stored id.
				longClickActionId = null;
			}
		}
	}

	/**
	 * Resolves each action from its id only while the object field is still empty; after a setter
	 * has nulled the id, a null action stays null.
	 */
	private void ensureLoadedActions()
	{
		if (shortClickAction == null && shortClickActionId != null)
		{
			shortClickAction = ElementAction.getInstance(shortClickActionId);
		}
		if (longClickAction == null && longClickActionId != null)
		{
			longClickAction = ElementAction.getInstance(longClickActionId);
		}
	}

	public boolean isAlwaysVisible()
	{
		return isAlwaysVisible;
	}

	public void setAlwaysVisible(boolean isAlwaysVisible)
	{
		// Ors the flag in, so setting the value it already has never clears an earlier change
		// mark.
		dataChanged |= this.isAlwaysVisible != isAlwaysVisible;
		this.isAlwaysVisible = isAlwaysVisible;
	}

	public Integer getAreaBorderColor()
	{
		return areaBorderColor;
	}

	public void setAreaBorderColor(Integer areaBorderColor)
	{
		// Boxed Integers are compared by value: an old 5 and a new, distinct Integer 5 are equal,
		// so no change is recorded, while null to 3 gives a reference mismatch and
		// !3.equals(null), so it is marked as changed.
		dataChanged |= this.areaBorderColor != areaBorderColor
				&& (areaBorderColor == null || !areaBorderColor.equals(this.areaBorderColor));
		this.areaBorderColor = areaBorderColor;
	}

	public Integer getAreaFillColor()
	{
		return areaFillColor;
	}

	public void setAreaFillColor(Integer areaFillColor)
	{
		dataChanged |= this.areaFillColor != areaFillColor
				&& (areaFillColor == null || !areaFillColor.equals(this.areaFillColor));
		this.areaFillColor = areaFillColor;
	}

	public boolean getHideIconOnScreen()
	{
		return hideIconOnScreen;
	}

	public void setHideIconOnScreen(boolean hideOriginalIconOnScreen)
	{
		dataChanged |= this.hideIconOnScreen != hideOriginalIconOnScreen;
		this.hideIconOnScreen = hideOriginalIconOnScreen;
	}

	public boolean getHideTextOnScreen()
	{
		return hideTextOnScreen;
	}

	public void setHideTextOnScreen(boolean hideOriginalTextOnScreen)
	{
		dataChanged |= this.hideTextOnScreen != hideOriginalTextOnScreen;
		this.hideTextOnScreen = hideOriginalTextOnScreen;
	}

	public boolean getIconFillsArea()
	{
		return iconFillsArea;
	}

	public void setIconFillsArea(boolean iconFillsArea)
	{
		dataChanged |= this.iconFillsArea != iconFillsArea;
		this.iconFillsArea = iconFillsArea;
	}

	/**
	 * Builds a fresh list with one topology category per placement, in placement order; the list
	 * can contain duplicates or nulls if placements return them.
	 */
	public List<PoiCategory> getTopologyCategories()
	{
		List<PoiCategory> list = new ArrayList<>();
		for (ElementPlacement placement : getPlacements())
		{
			list.add(placement.getTopologyCategory());
		}
		return list;
	}

	public List<ElementPlacement> getPlacements()
	{
		ensureLoadedPlacements();
		return placements;
	}

	public void addPlacement(ElementPlacement placement)
	{
		ensureLoadedPlacements();
		// Uses the list's contains, so adding the same placement twice has no effect.
		if (!placements.contains(placement))
		{
			placements.add(placement);
			// have to ensure, that other ScreenElement is this instance
			placement.setScreenElementOnce(this);
			// Re-adding a placement that was removed earlier cancels its pending deletion.
			replacedPlacements.remove(placement);
			dataChanged = true;
		}
	}

	public boolean removePlacement(ElementPlacement placement)
	{
		ensureLoadedPlacements();
		boolean removed = placements.remove(placement);
		if (removed)
		{
			// The placement is not deleted now; deleteReplacedPlacements removes it during the
			// next save or delete.
			replacedPlacements.add(placement);
			dataChanged = true;
		}
		return removed;
	}

	/**
	 * An element without an id gets an empty list and no database query; a stored element loads
	 * its placements once and keeps the list.
	 */
	private synchronized void ensureLoadedPlacements()
	{
		if (placements == null)
		{
			placements = new ArrayList<>();
			if (id != null)
			{
				placements.addAll(ElementPlacement.getInstances(this));
			}
		}
	}

	/**
	 * Tries the cache first; if the id is neither cached nor found in the table, load returns null
	 * and nothing is cached.
	 */
	public static synchronized ScreenElement getInstance(int id)
	{
		ScreenElement element = instanceCache.get(id);
		if (element == null)
		{
			element = load(id);
		}
		return element;
	}

	private static synchronized ScreenElement load(int id)
	{
		ScreenElement element = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try
		{
			String query = "SELECT * FROM screen_element WHERE id = ?";
			stmt = CadmsDB.getInstance().prepareStatement(
					query);
			stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				int poiId = rs.getInt("poi_id");
				int poiCatId = rs.getInt("ooi_category_id");
				int screenId = rs.getInt("screen_id");
				ScreenProperties screen = ScreenProperties.getInstance(
						screenId);
				Integer actionId = ResultSetWithObjects.getInt(rs,
						"short_click_action_id");
				Integer longActionId = ResultSetWithObjects.getInt(rs,
						"long_click_action_id");

				element = new ScreenElement(id, poiId, poiCatId, screen,
						actionId, longActionId);
				// The flags and colors go through the public setters, so each one runs its change
				// check against the field defaults.
				element.setAlwaysVisible(
						rs.getBoolean("always_visible"));
				element.setAreaFillColor(
						ResultSetWithObjects.getInt(rs, "area_fill_color"));
				element.setAreaBorderColor(
						ResultSetWithObjects.getInt(rs, "area_border_color"));
				element.setHideIconOnScreen(rs.getBoolean("hide_icon_on_screen"));
				element.setHideTextOnScreen(rs.getBoolean("hide_text_on_screen"));
				element.setIconFillsArea(
						rs.getBoolean("icon_fills_area"));

				// Only a row that was found is cached; a missing id leaves the cache unchanged.
				instanceCache.put(element.getId(), element);
			}
		}
		catch (SQLException e)
		{
			log.error("could not load ScreenElement instance id=" + id, e);
			// Any SQL failure is logged and rethrown unchecked, so callers of getInstance do not
			// need to handle SQLException.
			throw new SqlLoadingException(e);
		}
		finally
		{
			// Runs on success and on failure, so the statement and result set are always handed
			// back to CadmsDB.
			CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
		}
		return element;
	}

	/**
	 * Collects ids matching either action column into a set, so an element that uses the same
	 * action for both clicks appears only once. A null action is passed to the id lookup only when
	 * noActionIncluded is true.
	 */
	public static synchronized List<ScreenElement> getInstances(
			ElementAction shortClickAction, ElementAction longClickAction,
			boolean noActionIncluded)
	{
		List<ScreenElement> list = new ArrayList<>();
		Set<Integer> ids = new HashSet<>();
		if (shortClickAction != null || noActionIncluded)
		{
			ids.addAll(SelectIdsStatement.getIds(TABLE_DEF,
					Column.SHORT_CLICK_ACTION_ID,
					shortClickAction));
		}
		if (longClickAction != null || noActionIncluded)
		{
			ids.addAll(SelectIdsStatement.getIds(TABLE_DEF,
					Column.LONG_CLICK_ACTION_ID,
					longClickAction));
		}
		for (Integer id : ids)
		{
			list.add(getInstance(id));
		}
		return list;
	}

	public static synchronized List<ScreenElement> removeAllRelations(
			ElementAction action)
			throws SQLException
	{
		List<ScreenElement> list = new ArrayList<>();
		// Passes the action for both columns and excludes null, so only elements that reference
		// this action in at least one column are visited.
		for (ScreenElement element : getInstances(action, action, false))
		{
			if (action.equals(element.getShortClickAction()))
			{
				element.setShortClickAction(null);
			}
			if (action.equals(element.getLongClickAction()))
			{
				element.setLongClickAction(null);
			}
			// Clearing the action queues it in replacedActions, so this save also deletes that
			// action from the database.
			element.save();
			list.add(element);
		}
		return list;
	}

	/**
	 * Remove all connections to the specified {@link ElementAction}s and store
	 * the affected {@link ScreenElement}s immediately to database!
	 * 
	 * @return the list of affected {@link ScreenElement}s.
	 * 
	 * @throws SQLException
	 *             if objects cannot be stored to database.
	 */
	public static synchronized List<ScreenElement> removeAllRelations(
			List<ElementAction> actionList)
			throws SQLException
	{
		List<ScreenElement> result = new ArrayList<>();
		for (ElementAction action : actionList)
		{
			// Each call saves right away; if one action fails, the elements processed before it
			// stay saved.
			result.addAll(removeAllRelations(action));
		}
		return result;
	}

	public static synchronized List<ScreenElement> getInstances(
			POI poi, ScreenProperties screen,
			PoiCategory ooiCategory)
	{
		List<ScreenElement> list = new ArrayList<>();
		// Only non-null arguments become restrictions, so passing all nulls selects every row of
		// the table.
		SelectIdsStatement stmt = new SelectIdsStatement(TABLE_DEF);
		if (poi != null)
		{
			stmt.addRestriction(Column.POI_ID, poi);
		}
		if (screen != null)
		{
			stmt.addRestriction(Column.SCREEN_ID, screen);
		}
		if (ooiCategory != null)
		{
			stmt.addRestriction(Column.OOI_CATEGORY_ID,
					ooiCategory);
		}
		List<Integer> ids = stmt.execute();

		for (Integer id : ids)
		{
			list.add(getInstance(id));
		}
		return list;
	}

	public static synchronized List<ScreenElement> getInstances(
			ScreenProperties screen,
			Restriction... restrictions)
	{
		List<ScreenElement> list = new ArrayList<>();
		SelectIdsStatement stmt = new SelectIdsStatement(TABLE_DEF);
		// The restrictions are applied one after another together with the optional screen filter;
		// a null array adds no restriction.
		if (restrictions != null)
		{
			for (Restriction restriction : restrictions)
			{
				stmt.addRestriction(restriction.restrictedColumn,
						restriction.restrictionValue);
			}
		}
		if (screen != null)
		{
			stmt.addRestriction(Column.SCREEN_ID, screen);
		}
		List<Integer> ids = stmt.execute();

		for (Integer id : ids)
		{
			list.add(getInstance(id));
		}
		return list;
	}

	/**
	 * @see #save()
	 * @see #delete()
	 */
	public synchronized boolean save(boolean dirty) throws SQLException
	{
		// Forces a write even when nothing has changed, for example after changes made elsewhere
		// that this element cannot detect.
		if (dirty)
		{
			dataChanged = true;
		}
		return save();
	}

	@Override
	public synchronized boolean save() throws SQLException
	{
		boolean upToDate = this.id != null && !dataChanged;
		if (!upToDate)
		{
			POI poi = getPoi();
			PoiCategory ooiCat = getOoiCategory();
			ensureLoadedActions();
			ensureLoadedPlacements();

			// Looks for a stored row with the same POI, category and screen; if that row belongs
			// to a different instance, the save stops before anything is written.
			Integer foundId = getIdFromDatabase(poi, ooiCat, screenProps);
			if (foundId != null && !equals(getInstance(foundId)))
			{
				throw new IllegalStateException(
						"found equal element in database but is not this instance.");
			}

			SaveStatement stmt = new SaveStatement(this);
			stmt.set(Column.POI_ID, poi);
			stmt.set(Column.OOI_CATEGORY_ID, ooiCat);
			stmt.set(Column.SCREEN_ID, screenProps);
			stmt.set(Column.SHORT_CLICK_ACTION_ID, shortClickAction);
			stmt.set(Column.LONG_CLICK_ACTION_ID, longClickAction);
			stmt.set(Column.ALWAYS_VISIBLE, isAlwaysVisible);
			stmt.set(Column.AREA_FILL_COLOR, areaFillColor);
			stmt.set(Column.AREA_BORDER_COLOR, areaBorderColor);
			stmt.set(Column.HIDE_ICON_ON_SCREEN, hideIconOnScreen);
			stmt.set(Column.HIDE_TEXT_ON_SCREEN, hideTextOnScreen);
			stmt.set(Column.ICON_FILLS_AREA, iconFillsArea);
			// The POI column is passed to execute; the returned id becomes this element's id for
			// both inserts and updates.
			id = stmt.execute(Column.POI_ID);
			instanceCache.put(id, this);

			// After the write, the id fields are refreshed from the saved objects so that lazy
			// loading and later action replacement work from the stored state.
			poiIdFromDb = poi.getId();
			ooiCategoryIdFromDb = ooiCat != null ? ooiCat.getId() : null;
			shortClickActionId = shortClickAction != null ? shortClickAction
					.getId()
					: null;
			longClickActionId = longClickAction != null ? longClickAction
					.getId()
					: null;

			boolean allPlacementsSaved = true;
			for (ElementPlacement placement : placements)
			{
				// Each placement is saved even if an earlier one failed, because save is called
				// before the && short-circuit.
				allPlacementsSaved = placement.save() && allPlacementsSaved;
			}

			upToDate = this.id != null && allPlacementsSaved;

			// If a placement fails, the element stays dirty, so the next save writes everything
			// again.
			dataChanged = !upToDate;

			// Replaced items are deleted only after the row points to the new actions and
			// placements, and a failure here is only logged, not returned.
			if (!deleteReplacedActions())
			{
				log.error("could not delete some no longer used actions");
			}
			if (!deleteReplacedPlacements())
			{
				log.error("could not delete some no longer used placements");
			}
		}
		return upToDate;
	}

	private synchronized static Integer getIdFromDatabase(POI poi,
			PoiCategory ooiCat,
			ScreenProperties screen) throws SQLException
	{
		Integer id = null;
		// An unsaved POI or screen cannot match any row, so the lookup is skipped and null is
		// returned. Otherwise the first matching id is used.
		if (poi.getId() != null && screen.getId() != null)
		{
			SelectIdsStatement stmt = new SelectIdsStatement(TABLE_DEF);
			stmt.addRestriction(Column.POI_ID, poi);
			stmt.addRestriction(Column.OOI_CATEGORY_ID, ooiCat);
			stmt.addRestriction(Column.SCREEN_ID, screen);
			List<Integer> ids = stmt.execute();
			if (ids.size() > 0)
			{
				id = ids.get(0);
			}
		}
		return id;
	}

	/**
	 * @see #save()
	 * @see #save(boolean)
	 */
	@Override
	public synchronized boolean delete() throws SQLException
	{
		// An element without an id counts as already deleted, and the call returns true without
		// touching the database.
		boolean deleted = this.id == null;
		if (!deleted)
		{
			boolean allPlacementsDeleted = true;
			ensureLoadedPlacements();
			for (ElementPlacement placement : placements)
			{
				// Each placement's delete runs before the && short-circuit, so one failure does
				// not stop the others.
				allPlacementsDeleted = placement.delete() && allPlacementsDeleted;
			}
			// Setting the actions to null moves them into replacedActions, and
			// deleteReplacedActions below then deletes them from the database.
			setShortClickAction(null);
			shortClickActionId = null;
			setLongClickAction(null);
			longClickActionId = null;
			// deleted is false at this point, so the result depends only on whether the row itself
			// was deleted.
			deleted = deleted | DeleteStatement.delete(this);
			deleteReplacedActions();
			deleteReplacedPlacements();

			// The element leaves the cache and loses its id only when the row was deleted; a later
			// save would then insert it as a new row.
			if (deleted)
			{
				instanceCache.remove(id);
				id = null;
			}
			deleted = allPlacementsDeleted & deleted;
		}
		return deleted;
	}

	private synchronized boolean deleteReplacedActions() throws SQLException
	{
		// Current actions are taken out first so an action that was set again is not deleted.
		// Example: short action A, set B (queue [A]), set A again (queue [A,B]); removing A leaves
		// only B to delete.
		replacedActions.remove(getShortClickAction());
		replacedActions.remove(getLongClickAction());
		boolean deleted = true;
		for (ElementAction replacedAction : replacedActions)
		{
			deleted = replacedAction.delete() && deleted;
		}
		// The queue is cleared even if a delete failed, so failed actions are not retried.
		replacedActions.clear();
		return deleted;
	}

	private synchronized boolean deleteReplacedPlacements()
			throws SQLException
	{
		// Any placement that is still attached is kept, so only placements that were really
		// removed get deleted.
		replacedPlacements.removeAll(placements);
		boolean deleted = true;
		for (ElementPlacement placement : replacedPlacements)
		{
			deleted = placement.delete() && deleted;
		}
		replacedPlacements.clear();
		return deleted;
	}

	/**
	 * The order here must match the table columns that TableDefinition receives. ITEM_REF columns
	 * carry the referenced table's definition, and plain columns carry null.
	 */
	private enum Column implements at.ixdavan.bauinf.db.util.Column
	{
		ID(Type.INTEGER, null),
		POI_ID(Type.ITEM_REF, POI.TABLE_DEF),
		OOI_CATEGORY_ID(Type.ITEM_REF, PoiCategory.TABLE_DEF),
		SCREEN_ID(Type.ITEM_REF, ScreenProperties.TABLE_DEF),
		SHORT_CLICK_ACTION_ID(Type.ITEM_REF, ElementAction.TABLE_DEF),
		LONG_CLICK_ACTION_ID(Type.ITEM_REF, ElementAction.TABLE_DEF),
		ALWAYS_VISIBLE(Type.BOOLEAN, null),
		AREA_FILL_COLOR(Type.INTEGER, null),
		AREA_BORDER_COLOR(Type.INTEGER, null),
		HIDE_ICON_ON_SCREEN(Type.BOOLEAN, null),
		HIDE_TEXT_ON_SCREEN(Type.BOOLEAN, null),
		ICON_FILLS_AREA(Type.BOOLEAN, null);

		private final Type type;
		private final TableDefinition referenceTarget;

		private Column(Type type, TableDefinition referenceTarget)
		{
			this.type = type;
			this.referenceTarget = referenceTarget;
		}

		@Override
		public Type getType()
		{
			return type;
		}

		@Override
		public TableDefinition getRefTarget()
		{
			return referenceTarget;
		}
	}

	/**
	 * Fixed boolean column filters for getInstances(ScreenProperties, Restriction...); each value
	 * pairs one flag column with the value a row must have.
	 */
	public enum Restriction
	{
		ALWAYS_VISIBLE_TRUE(Column.ALWAYS_VISIBLE, true),
		ALWAYS_VISIBLE_FALSE(Column.ALWAYS_VISIBLE, false),
		HIDE_ICON_ON_SCREEN_TRUE(Column.HIDE_ICON_ON_SCREEN, true),
		HIDE_ICON_ON_SCREEN_FALSE(Column.HIDE_ICON_ON_SCREEN, false),
		HIDE_TEXT_ON_SCREEN_TRUE(Column.HIDE_TEXT_ON_SCREEN, true),
		HIDE_TEXT_ON_SCREEN_FALSE(Column.HIDE_TEXT_ON_SCREEN, false),
		ICON_FILLS_AREA_TRUE(Column.ICON_FILLS_AREA, true),
		ICON_FILLS_AREA_FALSE(Column.ICON_FILLS_AREA, false);

		private final Column restrictedColumn;
		private final boolean restrictionValue;

		private Restriction(Column column, boolean value)
		{
			this.restrictedColumn = column;
			this.restrictionValue = value;
		}
	}
}
