/*
 * Stores one membership of a screen element in a user list as a row of user_list_entry, with an
 * optional placement and a rank. An entry is either built in memory with object references and
 * flagged as changed, or loaded from a row holding only the referenced ids, which the getters turn
 * into objects on their first call. A static cache keyed by id is filled by load and save and
 * emptied by delete. UserList drives saving: it sets each rank from the list position and then
 * calls save on the entry.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.RankedItem;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.util.DeleteStatement;
import at.ixdavan.bauinf.db.util.ResultSetWithObjects;
import at.ixdavan.bauinf.db.util.SaveStatement;
import at.ixdavan.bauinf.db.util.SelectIdsStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class UserListEntry extends AbstractDbItem implements RankedItem {

	private static final Logger log = Logger.getLogger(UserListEntry.class);

	public static final int DEFAULT_RANK = 0;

	public static final TableDefinition TABLE_DEF = new TableDefinition("user_list_entry",
			"user_list_entry_id_seq", Column.values(), Column.ID);

	private static final Map<Integer, UserListEntry> instanceCache = CadmsDB.createInstanceCache();

	private int rank;
	private UserList userList;
	private ScreenElement screenElement;
	private ElementPlacement placement;

	/**
	 * Set by every setter and by the in-memory constructors and cleared only by the row-loading
	 * constructor, so save skips only loaded, untouched entries.
	 */
	private boolean dataChanged;
	private Integer id;
	/**
	 * Ids read from the row, resolved lazily by the getters; a setter that replaces an object
	 * nulls the matching id, so the old id is never resolved.
	 */
	private Integer userListIdFromDb;
	private Integer screenElementIdFromDb;
	private Integer elementPlacementIdFromDb;

	private UserListEntry(final UserList userList, final ScreenElement screenElement,
			final ElementPlacement placement) {
		this.rank = DEFAULT_RANK;
		this.userList = userList;
		this.screenElement = screenElement;
		this.placement = placement;
		this.dataChanged = true;
	}

	public UserListEntry(final UserList userList, final ScreenElement screenElement) {
		this(userList, screenElement, null);
	}

	public UserListEntry(final UserList userList, final ElementPlacement placement) {
		// The screen element is taken from the placement, so the two agree.
		this(userList, placement.getScreenElement(), placement);
	}

	/**
	 * Used only by load; all object references stay null until a getter resolves them.
	 */
	private UserListEntry(final Integer id, final Integer userList, final Integer screenElement,
			final Integer placement, final int orderRank) {
		this.id = id;
		this.userListIdFromDb = userList;
		this.screenElementIdFromDb = screenElement;
		this.elementPlacementIdFromDb = placement;
		this.rank = orderRank;
		dataChanged = false;
	}

	@Override
	public TableDefinition getDefinition() {
		return TABLE_DEF;
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public int getOrderRank() {
		return rank;
	}

	public void setOrderRank(final int rank) {
		this.rank = rank;
		dataChanged = true;
	}

	public UserList getList() {
		// Resolved once and kept, so later calls return the same object.
		if (userList == null && userListIdFromDb != null) {
			userList = UserList.getInstance(userListIdFromDb);
		}
		return userList;
	}

	public ScreenElement getScreenElement() {
		if (screenElement == null && screenElementIdFromDb != null) {
			screenElement = ScreenElement.getInstance(screenElementIdFromDb);
		}
		return screenElement;
	}

	public void setScreenElement(final ScreenElement element) {
		this.screenElement = element;
		screenElementIdFromDb = null;
		// A placement carries its own screen element, so changing the element drops the old
		// placement and its id.
		placement = null;
		elementPlacementIdFromDb = null;
		dataChanged = true;
	}

	public ElementPlacement getPlacement() {
		if (placement == null && elementPlacementIdFromDb != null) {
			placement = ElementPlacement.getInstance(elementPlacementIdFromDb);
		}
		return placement;
	}

	public void setPlacementAndScreenElement(final ElementPlacement placement) {
		// setScreenElement clears the placement, so it runs before the placement is set.
		setScreenElement(placement.getScreenElement());
		this.placement = placement;
		elementPlacementIdFromDb = null;
		dataChanged = true;
	}

	public static synchronized UserListEntry getInstance(final int id) {
		final UserListEntry entry = instanceCache.get(id);
		return entry == null ? load(id) : entry;
	}

	private static synchronized UserListEntry load(final int id) {
		UserListEntry entry = null;

		ResultSet resultSet = null;
		PreparedStatement stmt = null;
		try {
			final String query = "SELECT user_list_id, screen_element_id, element_placement_id, rank"
					+ " FROM user_list_entry WHERE id = ?";
			stmt = CadmsDB.getInstance().prepareStatement(query);
			stmt.setInt(1, id);
			resultSet = stmt.executeQuery();
			if (resultSet.next()) {
				final int userList = resultSet.getInt("user_list_id");
				// getInt gives 0 for SQL NULL; the placement is read into an Integer instead,
				// because an entry may have no placement.
				final int screenElement = resultSet.getInt("screen_element_id");
				final Integer placement = ResultSetWithObjects.getInt(resultSet,
						"element_placement_id");
				final int orderRank = resultSet.getInt("rank");

				entry = new UserListEntry(id, userList, screenElement, placement, orderRank);
				instanceCache.put(entry.getId(), entry);
			}
		} catch (final SQLException ex) {
			log.error("could not load UserListEntry instance id=" + id, ex);
			throw new SqlLoadingException(ex);
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(resultSet, stmt);
		}

		return entry;
	}

	public static synchronized List<UserListEntry> getInstances(final UserList userList) {
		final List<UserListEntry> entryList = new ArrayList<UserListEntry>();
		for (final Integer entryId : SelectIdsStatement.getIds(TABLE_DEF, Column.USER_LIST_ID,
				userList)) {
			entryList.add(UserListEntry.getInstance(entryId));
		}
		// Sorted by rank, so UserList's ordered map, and with it the saved ranks, follow the
		// stored order.
		Collections.sort(entryList, RankedItem.COMPARATOR_ASC);
		return entryList;
	}

	/**
	 * Returns the entries of every list holding this element, in the order the ids come back,
	 * without sorting.
	 */
	public static synchronized List<UserListEntry> getInstance(final ScreenElement screenElement) {
		final List<UserListEntry> entityList = new ArrayList<UserListEntry>();
		for (final Integer entryId : SelectIdsStatement.getIds(TABLE_DEF,
				Column.SCREEN_ELEMENT_ID, screenElement)) {
			entityList.add(UserListEntry.getInstance(entryId));
		}
		return entityList;
	}

	@Override
	public synchronized boolean save() throws SQLException {
		boolean success = id != null && !dataChanged;
		if (!success) {
			// The getters resolve any ids not yet loaded, so an untouched loaded entry writes its
			// original references.
			final UserList list = getList();
			final ScreenElement element = getScreenElement();
			final ElementPlacement placement = getPlacement();

			final SaveStatement stmt = new SaveStatement(this);
			stmt.set(Column.USER_LIST_ID, list);
			stmt.set(Column.SCREEN_ELEMENT_ID, element);
			stmt.set(Column.ELEMENT_PLACEMENT_ID, placement);
			stmt.set(Column.RANK, rank);
			final Integer idFromDb = stmt.execute(Column.USER_LIST_ID, Column.SCREEN_ELEMENT_ID,
					Column.ELEMENT_PLACEMENT_ID);
			// Records the ids of the objects just written, so the stored ids match the saved row
			// while the objects stay in memory.
			setAllIds(idFromDb.intValue(), list, element, placement);
			instanceCache.put(getId(), this);
			success = true;
		}
		return success;
	}

	private void setAllIds(final Integer id, final UserList list, final ScreenElement element,
			final ElementPlacement placement) {
		this.id = id == null ? null : id;
		userListIdFromDb = list != null ? list.getId() : null;
		screenElementIdFromDb = element != null ? element.getId() : null;
		elementPlacementIdFromDb = placement != null ? placement.getId() : null;
	}

	@Override
	public boolean delete() throws SQLException {
		boolean success = id == null;
		if (!success) {
			// The cache and ids are cleared whatever the delete statement reports; the object
			// references stay, so the getters still return them.
			success = DeleteStatement.delete(this);
			instanceCache.remove(id);
			setAllIds(null, null, null, null);
		}
		return success;
	}

	/**
	 * USER_LIST_ID, SCREEN_ELEMENT_ID and ELEMENT_PLACEMENT_ID refer to the tables given by their
	 * target definitions; ID and RANK are plain integers.
	 */
	private static enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID(Type.INTEGER, null), //
		USER_LIST_ID(Type.ITEM_REF, UserList.TABLE_DEF), //
		SCREEN_ELEMENT_ID(Type.ITEM_REF, ScreenElement.TABLE_DEF), //
		ELEMENT_PLACEMENT_ID(Type.ITEM_REF, ElementPlacement.TABLE_DEF), //
		RANK(Type.INTEGER, null);

		private final Type type;
		private final TableDefinition referenceTarget;

		private Column(final Type type, final TableDefinition referenceTarget) {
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

}
