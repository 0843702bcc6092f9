/*
 * Represents one point of interest stored as a row of the poi table, together with the sets it
 * owns: additional infos, files, question groups, per-screen locations and per-screen screen
 * elements. Static lookups go through a shared id-to-instance cache and fall back to JDBC queries,
 * so a cached row is returned as the same object each time. Screen elements are pulled into memory
 * lazily, one per screen, while location sets are created on first access for a screen. save
 * writes the poi row first and then every owned set. Deletion works per screen and only marks the
 * row deleted, drops it from the cache and clears its id once no other screen still holds
 * locations for it.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.poi.AddInfoFunction;
import at.ixdavan.bauinf.db.poi.AdditionalInfo;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.PoiAdditionalInfoSet;
import at.ixdavan.bauinf.db.poi.PoiCategory;
import at.ixdavan.bauinf.db.poi.PoiFile;
import at.ixdavan.bauinf.db.poi.PoiFileSet;
import at.ixdavan.bauinf.db.poi.PoiLocationSet;
import at.ixdavan.bauinf.db.poi.Priority;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.poi.question.QuestionGroupsOfPoiSet;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.screen.ScreenProperties;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class POI extends AbstractDbItem {

	private static final Logger log = Logger.getLogger(POI.class);

	/**
	 * Table "poi" with ids drawn from "poi_id_seq"; the columns come from the Column enum and ID
	 * is the key column.
	 */
	public static final TableDefinition TABLE_DEF = new TableDefinition("poi",
			"poi_id_seq", Column.values(), Column.ID);

	/**
	 * Holds the in-memory instance for each id. load and save put entries here,
	 * getDeletedInstances adds deleted ones, and a full delete removes the entry.
	 */
	private static final Map<Integer, POI> instanceCache = CadmsDB
			.createInstanceCache();

	/**
	 * The mutable fields below are what savePoiEntry writes on each save; setting them only
	 * changes memory until the next save or delete.
	 */
	private String label = null;
	private String description = null;
	private Date modified = null;
	private UUID modifiedFrom = null;
	private Date deleted = null;
	private boolean isTemplate = false;
	private Priority priority = null;

	/**
	 * The three owned sets are built in the constructor with this POI as owner and are saved and
	 * deleted together with it.
	 */
	private final PoiAdditionalInfoSet additionalInfos;

	private final PoiFileSet files;

	private final QuestionGroupsOfPoiSet questionGroups;

	/**
	 * At most one element per screen. putInScreenElementsMap never replaces an entry, so an
	 * element created or edited here survives later reloads.
	 */
	private final Map<ScreenProperties, ScreenElement> elementsPerScreen;

	/**
	 * Filled by getOrCreateLocationSet. save only writes the sets that were touched here, and
	 * delete(ScreenProperties) reads them to decide whether the POI is still on another screen.
	 */
	private final Map<ScreenProperties, PoiLocationSet> locationsPerScreen;

	/**
	 * Null until the first save, and set back to null after a full delete, which makes later
	 * delete calls return early.
	 */
	private Integer id;
	private final UUID globalId;
	private final Date created;
	private final UUID createdFrom;

	/**
	 * Column types for SaveStatement. PRIORITY is the only reference column and points at the
	 * Priority table.
	 */
	private enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID(Type.INTEGER, null), LABEL(Type.VARCHAR, null), DESCRIPTION(
				Type.VARCHAR, null), IS_TEMPLATE(Type.BOOLEAN, null), PRIORITY(
				Type.ITEM_REF, Priority.TABLE_DEF), GLOBAL_ID(Type.UUID, null), CREATED(
				Type.TIMESTAMP, null), CREATED_FROM(Type.UUID,
				null), MODIFIED(Type.TIMESTAMP, null), MODIFIED_FROM(Type.UUID,
				null), DELETED(Type.TIMESTAMP, null);

		private final Type type;
		private final TableDefinition referenceTarget;

		private Column(Type type, TableDefinition referenceTarget) {
			this.type = type;
			this.referenceTarget = referenceTarget;
		}

		@Override
		public Type getType() {
			return type;
		}

		@Override
		public TableDefinition getRefTarget() {
			return referenceTarget;
		}
	}

	/**
	 * Shared by the public constructor and by load, which passes the values read from a row.
	 */
	private POI(Integer id, String label, String description, UUID globalId,
			Date created, UUID createdFrom, Date modified, UUID modifiedFrom,
			Date deleted, boolean isTemplate, Priority priority) {
		additionalInfos = new PoiAdditionalInfoSet(this);
		files = new PoiFileSet(this);
		questionGroups = new QuestionGroupsOfPoiSet(this);
		elementsPerScreen = new HashMap<ScreenProperties, ScreenElement>();
		locationsPerScreen = new HashMap<ScreenProperties, PoiLocationSet>();

		this.id = id;
		this.label = label;
		this.description = description;
		this.globalId = globalId;
		this.created = created;
		this.createdFrom = createdFrom;
		this.modified = modified;
		this.modifiedFrom = modifiedFrom;
		this.deleted = deleted;
		this.isTemplate = isTemplate;
		this.priority = priority;
	}

	/**
	 * Creates an unsaved POI: no id, a fresh random global id, created and modified now by the
	 * local identifier, not deleted, not a template, standard priority.
	 */
	public POI(String label, String description) {
		this(null, label, description, UUID.randomUUID(), new Date(),
				CompCtrl.getLocalId(), new Date(), CompCtrl.getLocalId(), null,
				false, Priority.TYPE.STANDARD.getInstance());
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public TableDefinition getDefinition() {
		return POI.TABLE_DEF;
	}

	@Override
	public String toString() {
		return label + " id=" + id;
	}

	/**
	 * Once the deleted timestamp is set, equality depends on the id alone, and a null id matches
	 * only this same object. Until then the superclass decides.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		boolean eq = false;
		if (deleted != null) {
			if (obj != null && getClass().equals(obj.getClass())) {
				eq = (id != null && id.equals(((POI) obj).id));
			}
		} else {
			eq = super.equals(obj);
		}

		return eq;
	}

	/**
	 * Matches equals: a deleted POI with an id hashes to that id, and every other case uses the
	 * superclass hash.
	 */
	@Override
	public int hashCode() {
		if (deleted != null && id != null) {
			return id;
		}

		return super.hashCode();
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public UUID getGlobalId() {
		return globalId;
	}

	public Date getCreatedTimestamp() {
		return created;
	}

	public UUID getCreatedFrom() {
		return createdFrom;
	}

	public Date getModifiedTimestamp() {
		return modified;
	}

	public UUID getModifiedFrom() {
		return modifiedFrom;
	}

	public boolean isDeleted() {
		return deleted != null;
	}

	public Date getDeletedTimestamp() {
		return deleted;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isTemplate() {
		return isTemplate;
	}

	protected void setTemplate(boolean isTemplate) {
		this.isTemplate = isTemplate;
	}

	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority prio) {
		priority = prio;
	}

	public QuestionGroupsOfPoiSet getQuestionGroups() {
		return questionGroups;
	}

	/**
	 * @param ooiCategory
	 *            : must be an OOI category
	 */
	public ElementAction getShortClickAction(ScreenProperties screen,
			PoiCategory ooiCategory) {
		ScreenElement scrElm = getElementForCategory(screen, ooiCategory);
		return scrElm != null ? scrElm.getShortClickAction() : null;
	}

	/**
	 * @param ooiCategory
	 *            : must be an OOI category
	 */
	public void setShortClickAction(ScreenProperties screen,
			PoiCategory ooiCategory, ElementAction action) {
		ScreenElement scrElm = getElementForCategory(screen, ooiCategory);
		if (scrElm == null) {
			throw new IllegalStateException(
					"poi not related to screen-category combination");
		} else {
			scrElm.setShortClickAction(action);
		}
	}

	/**
	 * @param ooiCategory
	 *            : must be an OOI category
	 */
	public ElementAction getLongClickAction(ScreenProperties screen,
			PoiCategory ooiCategory) {
		ScreenElement scrElm = getElementForCategory(screen, ooiCategory);
		return scrElm != null ? scrElm.getLongClickAction() : null;
	}

	/**
	 * @param ooiCategory
	 *            : must be an OOI category
	 */
	public void setLongClickAction(ScreenProperties screen,
			PoiCategory ooiCategory, ElementAction action) {
		ScreenElement scrElm = getElementForCategory(screen, ooiCategory);
		if (scrElm == null) {
			throw new IllegalStateException(
					"poi not related to screen-category combination");
		} else {
			scrElm.setLongClickAction(action);
		}
	}

	/**
	 * The root check compares by reference, not equals, so the category's root must be the very
	 * instance the screen holds as its OOI root. Elements are never created here.
	 */
	private ScreenElement getElementForCategory(ScreenProperties screen,
			PoiCategory ooiCategory) {
		if (ooiCategory.getRoot() != screen.getOoiRootCategory()) {
			throw new IllegalArgumentException(
					"only OOI categories are accepted! Passed: " + ooiCategory);
		}

		ScreenElement elem = getScreenElement(screen, false);
		return (elem != null && ooiCategory.equals(elem.getOoiCategory())) ? elem
				: null;
	}

	/**
	 * @return if any screen cat is within the root of poiCategory, this one is
	 *         returned; otherwise null will be returned
	 */
	public PoiCategory getOoiCategory(PoiCategory poiCategory) {
		// Loads elements for every screen and returns the first OOI category whose root equals
		// poiCategory. With several matches, the result depends on the HashMap's iteration order.
		for (ScreenElement se : getScreenElements()) {
			PoiCategory pc = se.getOoiCategory();
			if (pc != null && poiCategory.equals(pc.getRoot())) {
				return pc;
			}
		}
		return null;
	}

	/**
	 * Each added value equals topCategory, so the list holds topCategory once per matching
	 * placement across all screen elements, and is empty when none match.
	 */
	public List<PoiCategory> getTopologyCategories(PoiCategory topCategory) {
		List<PoiCategory> result = new ArrayList<PoiCategory>();
		for (ScreenElement se : getScreenElements()) {
			for (ElementPlacement placement : se.getPlacements()) {
				if (topCategory.equals(placement.getTopologyCategory())) {
					result.add(placement.getTopologyCategory());
				}
			}
		}
		return result;
	}

	public PoiCategory setOoiCategory(PoiCategory poiCategory,
			ScreenProperties screen) {
		// Creates the screen element if it is missing and returns whatever
		// ScreenElement.setOoiCategory returns; nothing is persisted until save.
		return getScreenElement(screen, true).setOoiCategory(poiCategory);
	}

	/**
	 * @return whether any category was removed
	 */
	public boolean removeOoiCategory(PoiCategory poiCategory) {
		// Clears the category on every element that carries it, going through the map entry for
		// that element's screen. Returns true if at least one was cleared.
		boolean changed = false;
		for (ScreenElement el : getScreenElements()) {
			if (poiCategory.equals(el.getOoiCategory())) {
				ScreenElement elFromScreen = getScreenElement(el.getScreen(),
						false);
				elFromScreen.setOoiCategory(null);
				changed = true;
			}
		}
		return changed;
	}

	public ScreenElement getScreenElement(ScreenProperties screen,
			boolean ifNullThenCreate) {
		// Queries ScreenElement instances for this screen on every call and merges them into the
		// map. A created element is only in memory until save.
		ensureLoadedElements(screen);
		ScreenElement result = elementsPerScreen.get(screen);

		if (result == null && ifNullThenCreate) {
			result = new ScreenElement(this, null, screen);
			putInScreenElementsMap(result);
		}

		return result;
	}

	private List<ScreenElement> getScreenElements() {
		ensureLoadedElements(null);
		// Returns a copy of the map values, so callers can iterate while other calls add elements.
		return new ArrayList<ScreenElement>(elementsPerScreen.values());
	}

	private void ensureLoadedElements(ScreenProperties scr) {
		for (ScreenElement elem : ScreenElement.getInstances(this, scr, null)) {
			putInScreenElementsMap(elem);
		}
	}

	/**
	 * Synchronized and keep-first: a reloaded instance for a screen that already has an entry is
	 * discarded.
	 */
	synchronized private void putInScreenElementsMap(ScreenElement elem) {
		ScreenElement old = elementsPerScreen.get(elem.getScreen());
		if (old == null) {
			elementsPerScreen.put(elem.getScreen(), elem);
		}
	}

	public List<AdditionalInfo> getAdditionalInfos(
			AddInfoFunction.Type filterType) {
		// With a null filter, or an empty list, the set's own list is returned unfiltered.
		// Otherwise a new list holds only the matching infos.
		List<AdditionalInfo> attributes = additionalInfos.getAttributes();
		if (filterType != null && attributes.size() > 0) {
			List<AdditionalInfo> retVal = new ArrayList<AdditionalInfo>();
			for (AdditionalInfo inf : attributes) {
				// keep only infos whose function matches the requested type
				if (filterType.isType(inf.getFunction())) {
					retVal.add(inf);
				}
			}

			attributes = retVal;
		}

		return attributes;
	}

	public void addAdditionalInfo(AdditionalInfo toAdd) {
		additionalInfos.addAttribute(toAdd);
	}

	public void removeAdditionalInfo(AdditionalInfo toRemove) {
		additionalInfos.removeAttribute(toRemove);
	}

	public void clearAdditionalInfo() {
		additionalInfos.clearEntries();
	}

	public List<PoiFile> getFiles() {
		return files.getEntries();
	}

	public void addFile(PoiFile toAdd) {
		files.add(toAdd);
	}

	public PoiFileSet getFileSet() {
		return files;
	}

	public void setFiles(List<PoiFile> poiFiles) {
		files.setEntries(poiFiles);
	}

	/**
	 * Each of the three location methods goes through getOrCreateLocationSet, so even reading or
	 * clearing registers a set that save will later write.
	 */
	public void addLocation(ScreenProperties scr, Location location) {
		getOrCreateLocationSet(scr).addAttribute(location);
	}

	public List<Location> getLocations(ScreenProperties scr) {
		return getOrCreateLocationSet(scr).getAttributes();
	}

	public void clearLocations(ScreenProperties scr) {
		getOrCreateLocationSet(scr).clearEntries();
	}

	private PoiLocationSet getOrCreateLocationSet(ScreenProperties scr) {
		// An empty set is created and stored for an unknown screen, so a map lookup never returns
		// null to the callers.
		PoiLocationSet result = locationsPerScreen.get(scr);
		if (result == null) {
			result = new PoiLocationSet(this, scr);
			locationsPerScreen.put(scr, result);
		}
		return result;
	}

	/**
	 * Delete for a specific screen only.
	 * 
	 * @param screenProperties
	 *            The screen for which the POI is to be deleted.
	 * @return <code>true</code> if all deletions succeeded or there was
	 *         nothing left to delete.
	 * @throws SQLException
	 */
	public synchronized boolean delete(ScreenProperties screenProperties)
			throws SQLException {
		// An already deleted or never saved POI counts as successfully deleted.
		if (deleted != null || id == null) {
			return true;
		} else {
			boolean notOkToDelete = false;
			boolean elementDeleteOk = true;
			boolean locationDeleteOk, filesDeleteOk, qGroupsDeleteOk, infosDeleteOk, actionsDeleteOk;

			final Date deletedTS = new Date();
			// The modification stamp is updated even when the POI stays on other screens, and
			// savePoiEntry writes it below.
			modified = deletedTS;
			modifiedFrom = CadmsDB.getInstance().getMyIdentifier();
			ScreenElement element = getScreenElement(screenProperties, false);
			// Without an element on this screen, elementDeleteOk stays true and only the locations
			// are deleted.
			notOkToDelete = notOkToDelete || (element == null);

			if (!notOkToDelete) {
				elementDeleteOk = element.delete();
			}

			locationDeleteOk = getOrCreateLocationSet(screenProperties)
					.delete();

			boolean poiNotOnAnyOtherScreen = true;
			// Creates location sets for all screens as a side effect. For example, if screen B
			// still has locations when deleting from A, the POI stays and only A's element and
			// locations go.
			for (ScreenProperties scr : ScreenProperties.getInstances()) {
				if (getOrCreateLocationSet(scr).getEntries().size() > 0
						&& !scr.equals(screenProperties)) {
					poiNotOnAnyOtherScreen = false;
					break;
				}
			}
			// When the POI stays on another screen these are preset to true, so the combined
			// result depends only on the screen-specific deletions.
			filesDeleteOk = true;
			qGroupsDeleteOk = true;
			infosDeleteOk = true;
			actionsDeleteOk = true;

			// The row is only marked deleted, and owned files, question groups, infos and element
			// actions are removed, once no other screen has locations.
			if (poiNotOnAnyOtherScreen) {
				this.deleted = deletedTS;
				filesDeleteOk = files.delete();
				qGroupsDeleteOk = questionGroups.deleteAll();
				infosDeleteOk = additionalInfos.delete(true);
				actionsDeleteOk = ElementAction.deleteAll(
						ElementAction.getInstances(this), true);
			}

			// Written in both cases: always the new modified values, and the deleted timestamp
			// only in the full-delete case.
			savePoiEntry();

			// Happens after the row is saved, because savePoiEntry needs the id to update the
			// existing row; the null id then makes further delete calls return true.
			if (poiNotOnAnyOtherScreen) {
				instanceCache.remove(id);
				id = null;
			}

			return actionsDeleteOk && infosDeleteOk && filesDeleteOk
					&& qGroupsDeleteOk && locationDeleteOk && elementDeleteOk;
		}
	}

	@Override
	public synchronized boolean delete() throws SQLException {
		// Deletes screen by screen. The first call for which no other screen has locations fully
		// deletes the POI, and later calls return true early. With no screens at all, oneDeleteOk
		// stays false and the result is false.
		if (deleted != null || id == null) {
			return true;
		} else {
			boolean allDeleteOk = true;
			boolean oneDeleteOk = false;
			for (ScreenProperties scr : ScreenProperties.getInstances()) {
				boolean deleteOkForThis = delete(scr);
				oneDeleteOk = oneDeleteOk || deleteOkForThis;

				allDeleteOk = allDeleteOk && deleteOkForThis;
			}

			return allDeleteOk && oneDeleteOk;
		}
	}

	@Override
	public synchronized boolean save() throws SQLException {
		// Checks the screen links, deleted state and file set before anything is written, so a
		// failing check leaves the database unchanged.
		checkNecessaryLinks();
		if (deleted != null) {
			throw new IllegalStateException(
					"Saving a deleted POI is not allowed, POI id=" + id);
		}
		if (!files.isSetOk()) {
			throw new IllegalStateException(
					"Multiple files for function forcing single file, POI id="
							+ id);
		}

		final boolean saveOk;
		// A new POI keeps the timestamps from its constructor; only an update refreshes modified
		// and modifiedFrom.
		if (id != null) {
			modified = new Date();
			modifiedFrom = CadmsDB.getInstance().getMyIdentifier();
		}
		// The row is written and the id assigned before any owned set is saved, and the POI is
		// cached under that id.
		id = savePoiEntry();
		instanceCache.put(id, this);

		boolean infosSaveOk = additionalInfos.save();

		boolean locationsSaveOk = true;
		for (PoiLocationSet lSet : locationsPerScreen.values()) {
			// save() is called before the &&, so every set is saved even after an earlier one
			// failed; the elements loop works the same way.
			locationsSaveOk = lSet.save() && locationsSaveOk;
		}

		boolean elementsSaveOk = true;
		for (ScreenElement se : elementsPerScreen.values()) {
			elementsSaveOk = se.save() && elementsSaveOk;
		}

		boolean filesSaveOk = files.save();
		boolean qGroupSaveOk = questionGroups.save();

		saveOk = infosSaveOk && locationsSaveOk && filesSaveOk && qGroupSaveOk
				&& elementsSaveOk;
		return saveOk;
	}

	/**
	 * Calls getLocations, so it registers a location set for every screen. It throws when a screen
	 * has locations but no screen element.
	 */
	private void checkNecessaryLinks() {
		for (ScreenProperties scr : ScreenProperties.getInstances()) {
			ScreenElement elem = getScreenElement(scr, false);
			if (getLocations(scr).size() > 0 && elem == null) {
				throw new IllegalStateException(
						"A POI linked to a screen must also be linked to a location (" + this.toString() + ")");
			}
		}
	}

	/**
	 * Returns the id reported by SaveStatement.execute, which save stores as the POI's id.
	 */
	public synchronized Integer savePoiEntry() throws SQLException {
		SaveStatement saveStmt = new SaveStatement(this);

		saveStmt.set(Column.LABEL, label);
		saveStmt.set(Column.DESCRIPTION, description);
		saveStmt.set(Column.IS_TEMPLATE, isTemplate);
		saveStmt.set(Column.PRIORITY, priority);
		saveStmt.set(Column.GLOBAL_ID, globalId);
		saveStmt.set(Column.CREATED, CadmsDB.dateToSqlTimestamp(created));
		saveStmt.set(Column.CREATED_FROM, createdFrom);
		saveStmt.set(Column.MODIFIED, CadmsDB.dateToSqlTimestamp(modified));
		saveStmt.set(Column.MODIFIED_FROM, modifiedFrom);
		saveStmt.set(Column.DELETED, CadmsDB.dateToSqlTimestamp(deleted));

		// For an existing row, the global id and creation columns are left out, so they are
		// written only on insert.
		if (id != null) {
			saveStmt.excludeFromSave(Column.GLOBAL_ID, Column.CREATED,
					Column.CREATED_FROM);
		}
		return saveStmt.execute();
	}

	/**
	 * @return {@link POI}s that have an instance of provided
	 *         {@link AddInfoFunction} in {@link AdditionalInfo}. If
	 *         <code>screenProperties</code> is not <code>null</code>,
	 *         {@link ScreenElement}s for the {@link ScreenProperties} must
	 *         exist. If <code>label</code> is not <code>null</code>, the
	 *         {@link AdditionalInfo} must also have the passed label
	 *         (case-insensitive). Never returns <code>null</code>
	 */
	public static synchronized List<POI> getInstances(
			ScreenProperties screenProperties,
			AddInfoFunction.Type additionalInfoFunctionType, String label) {
		// The query has no DISTINCT, so a POI can appear once per matching join row, for example
		// once per screen element when no screen is given.
		assertNonNullId(screenProperties, true);

		List<POI> resultList = new ArrayList<POI>();

		ResultSet results = null;
		PreparedStatement query = null;
		try {
			String sql = "SELECT paii.poi_id FROM additional_info AS ai, poi_additional_info_intersect AS paii, screen_element AS se WHERE ai.function_id = ? AND paii.additional_info_id = ai.id AND paii.poi_id = se.poi_id ";
			if (screenProperties != null) {
				sql += " AND se.screen_id = ? ";
			}
			if (label != null) {
				sql += " AND upper(ai.label) = ?";
			}

			query = CadmsDB.getInstance().prepareStatement(sql);
			query.setInt(1, additionalInfoFunctionType.getIdInDatabase());

			// Placeholders are numbered in order: 1 is the function id, then the screen id if
			// given, then the label. With no screen and label "Foo", "FOO" is bound to index 2.
			int index = 2;
			if (screenProperties != null) {
				query.setInt(index++, screenProperties.getId());
			}
			if (label != null) {
				query.setString(index, label.toUpperCase());
			}

			results = query.executeQuery();
			while (results.next()) {
				POI poi = getInstance(results.getInt("poi_id"));
				if (poi != null) {
					resultList.add(poi);
				}
			}

		} catch (SQLException e) {
			String message = "could not get POI instance for additional info (type, label) ("
					+ additionalInfoFunctionType;
			message += " , " + label + ")";
			log.error(message, e);
			throw new SqlLoadingException(e);

		} finally {
			CadmsDB.getInstance().closeQueryAndResult(results, query);
		}

		return resultList;
	}

	public static synchronized List<POI> getInstances(final Location location,
			final ScreenProperties screenProperties) {
		// Both filters are optional, but at least one is needed to form a valid WHERE clause.
		if (location == null && screenProperties == null) {
			throw new NullPointerException(
					"either location or screen must be non-null");
		}

		List<POI> resultList = new ArrayList<POI>();

		ResultSet results = null;
		PreparedStatement query = null;
		try {
			// Builds "location_id = ?", "screen_id = ?", or both joined with AND; index tracks the
			// next placeholder, so a screen-only query binds the screen at 1.
			String sql = "SELECT poi_id FROM location_poi_intersect WHERE ";
			if (location != null) {
				sql += " location_id = ? ";
			}
			if (screenProperties != null) {
				sql += location != null ? " AND screen_id = ? "
						: " screen_id = ? ";
			}

			query = CadmsDB.getInstance().prepareStatement(sql);
			int index = 1;
			if (location != null) {
				query.setInt(index++, location.getId());
			}
			if (screenProperties != null) {
				query.setInt(index, screenProperties.getId());
			}

			results = query.executeQuery();
			List<Integer> poiIds = new ArrayList<Integer>();
			while (results.next()) {
				poiIds.add(results.getInt("poi_id"));
			}
			// The ids are resolved through the cache first; non-deleted rows not yet cached are
			// loaded.
			resultList = getInstances(poiIds);

		} catch (SQLException e) {
			log.error("could not get POI instance for location with id="
					+ (location != null ? location.getId() : null), e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(results, query);
		}

		return resultList;
	}

	public static synchronized List<POI> getInstances(
			final PoiCategory poiCategory) {
		List<POI> result = new ArrayList<POI>();

		/*
		 * Get the screen elements of the category first. If that doesn't
		 * return anything, get all relevant POIs from the element placements.
		 */
		Collection<ScreenElement> elements = ScreenElement.getInstances(null,
				null, poiCategory);
		// Falls back to placements only when the category has no screen elements. The HashSet
		// keeps each element once even if several of its placements match.
		if (elements.isEmpty()) {
			elements = new HashSet<ScreenElement>();
			for (final ElementPlacement placement : ElementPlacement
					.getInstances(poiCategory)) {
				elements.add(placement.getScreenElement());
			}
		}

		for (ScreenElement element : elements) {
			POI poi = element.getPoi();
			if (poi != null) {
				result.add(poi);
			} else {
				log.error("ScreenElement without POI: " + element);
			}
		}

		return result;
	}

	public static synchronized POI getInstance(int id) {
		POI result = instanceCache.get(id);
		if (result == null) {
			// On a cache miss, only a non-deleted row is loaded, so a deleted id that is not
			// cached gives null.
			List<POI> loaded = load(false, id);
			result = loaded.isEmpty() ? null : loaded.get(0);
		}
		return result;
	}

	public static synchronized List<POI> getDeletedInstances() {
		List<POI> resultList = new ArrayList<POI>();

		ResultSet results = null;
		PreparedStatement query = null;
		try {
			String sql = "SELECT id FROM poi WHERE deleted IS NOT NULL";

			query = CadmsDB.getInstance().prepareStatement(sql);

			results = query.executeQuery();
			while (results.next()) {
				// Each deleted POI is taken from the cache if present; otherwise it is loaded
				// including deleted rows and cached.
				Integer id = results.getInt("id");
				// Deleted POIs that are already cached are taken from the cache; the others are
				// loaded including deleted rows.
				POI cached = instanceCache.get(id);
				if (cached != null) {
					resultList.add(cached);
				} else {
					List<POI> loaded = load(true, id);

					if (loaded.size() > 0) {
						POI poi = loaded.get(0);

						resultList.add(poi);
						instanceCache.put(poi.getId(), poi);
					} else {
						log.error("could not load POI marked deleted, id=" + id);
					}
				}
			}

		} catch (SQLException e) {
			log.error("could load deleted POI instance(s)", e);
			throw new SqlLoadingException(e);

		} finally {
			CadmsDB.getInstance().closeQueryAndResult(results, query);
		}

		return resultList;
	}

	public static final synchronized List<POI> getInstances(
			final List<Integer> ids) {
		// Cached POIs come first in input order and loaded ones are appended after them, so the
		// order can differ from ids. Deleted ids that are not cached are skipped, so the list can
		// be shorter than the input.
		List<POI> result = new ArrayList<POI>(ids.size());
		List<Integer> missing = new ArrayList<Integer>();

		for (Integer id : ids) {
			POI fromCache = instanceCache.get(id);
			if (fromCache != null) {
				result.add(fromCache);
			} else {
				missing.add(id);
			}
		}

		if (missing.size() > 0) {
			result.addAll(POI.load(false, missing));
		}

		return result;
	}

	private static final synchronized List<POI> load(boolean includeDeleted,
			List<Integer> id) {
		return POI.load(includeDeleted, id.toArray(new Integer[id.size()]));
	}

	/**
	 * Every returned row builds a new POI and puts it into the cache, replacing any instance
	 * already cached under that id.
	 */
	private static final synchronized List<POI> load(boolean includeDeleted,
			Integer... id) {

		List<POI> resultList = new ArrayList<POI>();

		ResultSet results = null;
		PreparedStatement query = null;
		try {
			String sql = "SELECT id, label, description, is_template, priority, global_id, created, created_from, modified, modified_from, deleted FROM poi"
					+ createWhereClause(includeDeleted, id);

			query = CadmsDB.getInstance().prepareStatement(sql);

			results = query.executeQuery();
			while (results.next()) {

				Integer poiId = results.getInt("id");
				String label = results.getString("label");
				String description = results.getString("description");
				UUID globalId = CadmsDB.getUuid(results, "global_id");
				Date created = CadmsDB.sqlTimestampToDate(results
						.getTimestamp("created"));
				UUID createdFrom = CadmsDB.getUuid(results, "created_from");
				Date modified = CadmsDB.sqlTimestampToDate(results
						.getTimestamp("modified"));
				UUID modifiedFrom = CadmsDB.getUuid(results, "modified_from");
				Date deleted = CadmsDB.sqlTimestampToDate(results
						.getTimestamp("deleted"));
				boolean isTemplate = results.getBoolean("is_template");
				Priority priority = Priority.getInstance(results
						.getInt("priority"));

				POI poi = new POI(poiId, label, description, globalId, created,
						createdFrom, modified, modifiedFrom, deleted,
						isTemplate, priority);

				resultList.add(poi);
				instanceCache.put(poi.getId(), poi);
			}

		} catch (SQLException e) {
			log.error("could load POI instance(s)", e);
			throw new SqlLoadingException(e);

		} finally {
			CadmsDB.getInstance().closeQueryAndResult(results, query);
		}

		return resultList;
	}

	/**
	 * For example, includeDeleted false with ids 3 and 5 gives " WHERE  deleted IS NULL  AND  id "
	 * plus the IN clause, while includeDeleted true with ids gives only the id condition.
	 */
	private static final String createWhereClause(boolean includeDeleted,
			Integer... idsToLoad) {
		StringBuilder clause = new StringBuilder();
		if (idsToLoad != null || !includeDeleted) {
			clause.append(" WHERE ");
			if (!includeDeleted) {
				clause.append(" deleted IS NULL ");
			}

			if (idsToLoad != null && idsToLoad.length > 0) {
				if (!includeDeleted) {
					clause.append(" AND ");
				}
				clause.append(" id ");
				clause.append(createInClause(idsToLoad));
			}
		}

		return clause.toString();
	}
}
