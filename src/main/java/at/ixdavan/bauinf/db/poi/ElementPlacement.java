/*
 * Maps rows of the element_placement table to cached objects that link a topology category and a
 * screen element to a list of area positions. Loaded rows hold only the referenced ids, and the
 * category, screen element and positions are fetched lazily on first access. Changing positions
 * through setPositions records dropped ones in replacedPositions, which save and delete then
 * remove from the database. save writes the placement row before its positions, and delete removes
 * dependent actions and positions before the row itself. Objects are shared through a static
 * id-keyed cache, filled on load and on save.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.screen.ElementAction;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.SelectIdsStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ElementPlacement extends AbstractDbItem {

	private static final Logger log = Logger.getLogger(ElementPlacement.class);
	public static final TableDefinition TABLE_DEF = new TableDefinition("element_placement", "element_placement_id_seq",
			Column.values(), Column.ID);
	/**
	 * Shared by every lookup so that one database id yields one object; entries are added in load
	 * and save and removed in delete.
	 */
	private static final Map<Integer, ElementPlacement> instanceCache = CadmsDB.createInstanceCache();
	private List<AreaPosition> positions = null;
	/**
	 * Positions dropped from the list since the last save or delete; emptied once they have been
	 * deleted.
	 */
	private final Set<AreaPosition> replacedPositions = new HashSet<>();
	private Integer id;
	private final Type type;
	private Integer topologyCategoryId;
	private Integer screenElementId;
	private boolean dataChanged;
	private PoiCategory topologyCategory;
	private ScreenElement screenElement;

	private enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID(Type.INTEGER, null), TYPE(Type.INTEGER, null),
		/**
		 * ITEM_REF columns name the table their value refers to; plain columns carry a null
		 * target.
		 */
		TOPOLOGY_CATEGORY_ID(Type.ITEM_REF, PoiCategory.TABLE_DEF),
		SCREEN_ELEMENT_ID(Type.ITEM_REF, ScreenElement.TABLE_DEF);

		private final Type type;
		private final TableDefinition referenceTarget;

		Column(Type type, TableDefinition referenceTarget) {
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

	public enum Type {
		POSITION(0), ACTIVITY(1);
		private final int dbVal;

		Type(int dbVal) {
			this.dbVal = dbVal;
		}

		/**
		 * Maps the stored integer back to its constant, so 1 gives ACTIVITY; a value outside 0 and
		 * 1 throws.
		 */
		public static Type fromKey(int key) {
			for (Type type : values()) {
				if (type.dbVal == key) {
					return type;
				}
			}
			throw new IllegalArgumentException("unknown database key: " + key);
		}
	}

	// construction private // internal(database-interaction) use only
	private ElementPlacement(Integer id, Type type, Integer topologyCategoryId, Integer screenElementId) {
		this.id = id;
		this.type = type;
		this.topologyCategoryId = topologyCategoryId;
		this.screenElementId = screenElementId;
		// State just read from the database has nothing pending.
		this.dataChanged = false;
	}

	public ElementPlacement(List<AreaPosition> positions, Type type, PoiCategory topologyCategory,
			ScreenElement screenElement) { // public use
		this.positions = positions;
		this.type = type;
		this.topologyCategory = topologyCategory;
		this.screenElement = screenElement;
		// Marks each given position as belonging to this placement; since positions is already set
		// and id is null, no replaced positions are recorded here.
		setPositions(positions);
		// Cleared again after setPositions, yet save still writes because id is null.
		this.dataChanged = false;
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public TableDefinition getDefinition() {
		return TABLE_DEF;
	}

	/**
	 * A cache miss falls through to load, which returns null when no row has the id.
	 */
	public static synchronized ElementPlacement getInstance(int placementId) {
		ElementPlacement placement = instanceCache.get(placementId);
		if (placement == null) {
			placement = load(placementId);
		}
		return placement;
	}

	public static synchronized List<ElementPlacement> getInstances(ScreenElement element) {
		List<ElementPlacement> list = new ArrayList<>();
		// Ids of all rows whose screen_element_id matches the element, each resolved through the
		// cache.
		for (Integer placementId : SelectIdsStatement.getIds(TABLE_DEF, Column.SCREEN_ELEMENT_ID, element)) {
			list.add(getInstance(placementId));
		}
		return list;
	}

	public static synchronized List<ElementPlacement> getInstances(PoiCategory category) {
		List<ElementPlacement> list = new ArrayList<>();
		for (Integer placementId : SelectIdsStatement.getIds(TABLE_DEF, Column.TOPOLOGY_CATEGORY_ID, category)) {
			list.add(getInstance(placementId));
		}
		return list;
	}

	private static synchronized ElementPlacement load(int placementId) {
		ElementPlacement placement = null;
		ResultSet set = null;
		PreparedStatement statement = null;
		try {
			statement = CadmsDB.getInstance().prepareStatement("SELECT * FROM element_placement WHERE id = ?");
			statement.setInt(1, placementId);
			set = statement.executeQuery();
			if (set.next()) {
				Type type = Type.fromKey(set.getInt("type"));
				int topologyId = set.getInt("topology_category_id");
				int screenId = set.getInt("screen_element_id");
				placement = new ElementPlacement(placementId, type, topologyId, screenId);
				// Cached before returning so later lookups by this id reuse the same object.
				instanceCache.put(placement.getId(), placement);
			} else {
				log.error("no element_placement entry exists with id = " + placementId);
			}
		} catch (SQLException ex) {
			log.error("could not load from element_placement item id=" + placementId, ex);
			// SQL failures surface as SqlLoadingException; the finally block still closes the
			// statement and result set.
			throw new SqlLoadingException(ex);
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(set, statement);
		}
		return placement;
	}

	public Type getType() {
		return type;
	}

	public PoiCategory getTopologyCategory() {
		// Loaded once by id and then kept, so later calls need no lookup.
		if (topologyCategory == null && topologyCategoryId != null) {
			topologyCategory = PoiCategory.getInstance(topologyCategoryId);
		}
		return topologyCategory;
	}

	public ScreenElement getScreenElement() {
		ensureLoadedScreenElement();
		return screenElement;
	}

	void setScreenElementOnce(ScreenElement screenElement) {
		ensureLoadedScreenElement();
		if (this.screenElement != null && !this.screenElement.equals(screenElement)) {
			throw new RuntimeException("Changing the ScreenElement to which an ElementPlacment instance is"
					+ " linked to is not allowed.");
		}
		// This throws a NullPointerException for a null argument. The same element passed again
		// leaves dataChanged as it was, and a first assignment sets it true.
		if (!screenElement.equals(this.screenElement)) {
			this.screenElement = screenElement;
			dataChanged = true;
		}
	}

	/**
	 * A placement made with the public constructor has no screenElementId, so its directly
	 * assigned element is kept as is.
	 */
	private void ensureLoadedScreenElement() {
		if (screenElement == null && screenElementId != null) {
			screenElement = ScreenElement.getInstance(screenElementId);
		}
	}

	public List<AreaPosition> getPositions() {
		ensureLoadedPositions();
		return positions;
	}

	public synchronized void setPositions(List<AreaPosition> positions) {
		// New positions are marked first, then the current list is loaded so that removed ones can
		// be found.
		for (AreaPosition position : positions) {
			position.setPlacement(this);
		}
		ensureLoadedPositions();
		// Example: current [A, B] replaced by [B, C] leaves {A} in the difference, which is queued
		// for deletion.
		Set<AreaPosition> set = new HashSet<AreaPosition>(this.positions);
		set.removeAll(positions);
		replacedPositions.addAll(set);
		this.positions = positions;
		dataChanged = true;
	}

	@Override
	public synchronized boolean save() throws SQLException {
		// Already stored and unchanged means nothing is written and true is returned.
		boolean result = id != null && !dataChanged;
		if (!result) {
			// The getters load category and screen element lazily, so a loaded placement passes
			// this check without prior access.
			if (getTopologyCategory() == null || getScreenElement() == null || getScreenElement().getId() == null) {
				throw new IllegalStateException(
						"neither the topology category nor the screen element or its ID are allowed to be null");
			}
			SaveStatement statement = new SaveStatement(this);
			statement.set(Column.TYPE, type.dbVal);
			statement.set(Column.TOPOLOGY_CATEGORY_ID, topologyCategory);
			statement.set(Column.SCREEN_ELEMENT_ID, screenElement);
			id = statement.execute(Column.SCREEN_ELEMENT_ID);
			instanceCache.put(id, this);
			screenElementId = screenElement.getId();
			result = true;
			for (AreaPosition position : positions) {
				// save is called before the && so every position is saved even after one has
				// failed.
				result = position.save() && result;
			}
			// A failed position save keeps the placement marked as changed, so the next save
			// writes again.
			dataChanged = !result;
			if (!deleteReplacedPositions()) {
				log.error("could not delete some no longer used AreaPosition instances");
			}
		}
		return result;
	}

	@Override
	public synchronized boolean delete() throws SQLException {
		// A placement never stored counts as deleted.
		boolean result = id == null;
		if (!result) {
			ensureLoadedPositions();
			// Dependent actions and positions go before the placement row itself.
			result = ElementAction.deleteAll(ElementAction.getInstances(this), true);
			result = deletePositions(positions) && result;
			result = deleteReplacedPositions() && result;
			boolean deleted = DeleteStatement.delete(this);
			if (deleted) {
				// Cache entry and id are cleared only when the row was really deleted.
				instanceCache.remove(id);
				id = null;
			}
			result = deleted && result;
		}
		return result;
	}

	private synchronized boolean deleteReplacedPositions() throws SQLException {
		// Positions that were replaced and later added back stay; for example replaced {A, B, C}
		// with current [A] deletes only B and C.
		replacedPositions.removeAll(positions);
		boolean result = deletePositions(replacedPositions);
		replacedPositions.clear();
		return result;
	}

	private static boolean deletePositions(Collection<AreaPosition> positions) throws SQLException {
		boolean result = true;
		for (AreaPosition position : positions) {
			// Each position is deleted even after an earlier failure, and the result is true only
			// if all succeeded.
			result = position.delete() && result;
		}
		return result;
	}

	private void ensureLoadedPositions() {
		if (positions == null) {
			// An unsaved placement starts with an empty list; a saved one reads its positions once
			// from the database.
			if (id == null) {
				positions = new ArrayList<>();
			} else {
				positions = AreaPosition.getInstances(this);
			}
		}
	}
}
