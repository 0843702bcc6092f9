/*
 * Keeps a named, ordered list of screen elements in the user_lists table, and stores each member
 * as a UserListEntry row. Instances come from getInstance or the getInstances queries, which share
 * a static cache keyed by id, or from the public constructor for a new unsaved list. Entries load
 * lazily on first access into an insertion-ordered map. Adding and removing entries change only
 * memory, and removed entries are parked in a set. save writes the list row first, then stores
 * each current entry with its position as rank and deletes the parked ones; delete removes the
 * entries before the list row.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.db.poi.AbstractDbItem;
import at.ixdavan.bauinf.db.poi.ElementPlacement;
import at.ixdavan.bauinf.db.poi.ScreenElement;
import at.ixdavan.bauinf.db.util.DeleteStatement;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class UserList extends AbstractDbItem {

	private static final Logger log = Logger.getLogger(UserList.class);

	public static final TableDefinition TABLE_DEF = new TableDefinition("user_lists",
			"user_lists_id_seq", Column.values(), Column.ID);

	/**
	 * Shared by getInstance, load, save and delete, so each cached id maps to one in-memory
	 * object.
	 */
	private static Map<Integer, UserList> instanceCache = CadmsDB.createInstanceCache();

	private Integer id = null;
	private String label = null;
	private String description = null;
	private Date created = null;
	private Date modified = null;
	private UUID owner = null;

	/**
	 * Entries taken out since the last save; their rows are deleted at the next save or delete.
	 */
	private final Set<UserListEntry> removedEntries = new HashSet<UserListEntry>();
	/**
	 * Null until assertLoadedEntries fills it. Keying by screen element lets one element appear at
	 * most once, and the map order becomes the saved rank.
	 */
	private Map<ScreenElement, UserListEntry> currentEntries = null;
	private boolean dataChanged;

	private UserList(final Integer id, final String label, final String description,
			final Date created, final Date modified, final UUID owner) {
		this.id = id;
		this.label = label;
		this.description = description;
		this.created = created;
		this.modified = modified;
		this.owner = owner;
		// A list built from a database row starts flagged as changed, while a new list starts
		// unflagged; save still writes a new list because its id is null.
		this.dataChanged = id != null;
	}

	/**
	 * Create a new UserList with currently no entries.
	 *
	 * @param label label of the list
	 * @param description description of the list
	 */
	public UserList(final String label, final String description) {
		// No id yet, so the first save inserts a row; the creation time is now, the owner is the
		// local id from CompCtrl, and modified stays null until saved.
		this(null, label, description, new Date(), null, CompCtrl.getLocalId());
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public TableDefinition getDefinition() {
		return TABLE_DEF;
	}

	public UUID getOwner() {
		return owner;
	}

	public Date getModified() {
		return modified;
	}

	public Date getCreated() {
		return created;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
		dataChanged = true;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(final String label) {
		this.label = label;
		dataChanged = true;
	}

	/**
	 * Returns a copy in rank order, so callers changing it do not touch the list.
	 */
	public List<ScreenElement> getScreenElements() {
		assertLoadedEntries();
		return new ArrayList<ScreenElement>(currentEntries.keySet());
	}

	public List<UserListEntry> getEntries() {
		assertLoadedEntries();
		return new ArrayList<UserListEntry>(currentEntries.values());
	}

	/**
	 * Gets used ElementPlacement of a given ScreenElement
	 * 
	 * @param element screenElement
	 * @return the ElementPlacement stored for the screenElement, or null if the screenElement is
	 *         not part of this list or has no ElementPlacement.
	 */
	public ElementPlacement getPlacement(final ScreenElement element) {
		assertLoadedEntries();
		final UserListEntry entry = currentEntries.get(element);
		return entry != null ? entry.getPlacement() : null;
	}

	/**
	 * Add a ScreenElement to the UserList
	 * 
	 * @param element screen element to add
	 */
	public void addEntry(final ScreenElement element) {
		assertLoadedEntries();
		// An element already in the list is ignored, so adding it twice neither duplicates it nor
		// flags a change.
		if (!currentEntries.containsKey(element)) {
			final UserListEntry entry = new UserListEntry(this, element);
			currentEntries.put(element, entry);
			dataChanged = true;
		}
	}

	/**
	 * Add a ScreenElement and its corresponding ElementPlacement to the UserList
	 * 
	 * @param placement the placement to use
	 */
	public void addEntry(final ElementPlacement placement) {
		assertLoadedEntries();
		// Keyed by the placement's screen element; if that element is already present, its
		// existing entry and placement stay unchanged.
		final ScreenElement screenElement = placement.getScreenElement();
		if (!currentEntries.containsKey(screenElement)) {
			final UserListEntry entry = new UserListEntry(this, placement);
			currentEntries.put(screenElement, entry);
			dataChanged = true;
		}
	}

	/**
	 * Remove a ScreenElement from the UserList
	 * 
	 * @param element the element to remove
	 * @return the UserListEntry that was removed, or null if the element was not part of this list.
	 */
	public UserListEntry removeEntry(final ScreenElement element) {
		assertLoadedEntries();
		final UserListEntry entry = currentEntries.remove(element);
		if (entry != null) {
			// The row is not deleted here; the entry waits in the set until save or delete.
			removedEntries.add(entry);
			dataChanged = true;
		}
		return entry;
	}

	public static synchronized UserList getInstance(final int id) {
		final UserList list = instanceCache.get(id);
		// Falls back to the database on a cache miss and returns null when no row has this id.
		return list == null ? load(id) : list;
	}

	private static synchronized UserList load(final int id) {
		UserList list = null;
		ResultSet resultSet = null;
		PreparedStatement stmt = null;
		try {
			String query = "SELECT label, description, created, modified, owner";
			query = query + " FROM user_lists WHERE id = ?";
			stmt = CadmsDB.getInstance().prepareStatement(query);
			stmt.setInt(1, id);
			resultSet = stmt.executeQuery();
			if (resultSet.next()) {
				final String label = resultSet.getString("label");
				final String description = resultSet.getString("description");
				final Date created = CadmsDB.sqlTimestampToDate(resultSet.getTimestamp("created"));
				final Date modified = CadmsDB.sqlTimestampToDate(resultSet.getTimestamp("modified"));
				final UUID owner = CadmsDB.getUuid(resultSet, "owner");

				list = new UserList(id, label, description, created, modified, owner);
				// Only rows actually found are cached.
				instanceCache.put(list.getId(), list);
			}
		} catch (final SQLException ex) {
			log.error("could not load UserList instance id=" + id, ex);
			throw new SqlLoadingException(ex);
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(resultSet, stmt);
		}

		return list;
	}

	/**
	 * Returns all lists sorted by label; unlike the label search, SQL errors reach the caller as
	 * SQLException.
	 */
	public static synchronized List<UserList> getInstances() throws SQLException {
		final List<UserList> lists = new ArrayList<UserList>();
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			final String query = "SELECT id FROM user_lists ORDER BY label";
			stmt = CadmsDB.getInstance().prepareStatement(query);
			rs = stmt.executeQuery();
			while (rs.next()) {
				lists.add(UserList.getInstance(rs.getInt("id")));
			}
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
		}
		return lists;
	}

	/**
	 * Get list of User lists by search of its label
	 * 
	 * @param label of user list instances to find
	 * @return list of instances
	 */
	public static synchronized List<UserList> getInstances(final String label) {
		final List<UserList> lists = new ArrayList<UserList>();

		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			// Both sides are upper-cased, so "Main" and "MAIN" match; the whole label must match,
			// not a substring.
			final String query = "SELECT id FROM user_lists WHERE upper(label) = ? ORDER BY label";
			stmt = CadmsDB.getInstance().prepareStatement(query);
			stmt.setString(1, label.toUpperCase());
			rs = stmt.executeQuery();
			while (rs.next()) {
				lists.add(getInstance(rs.getInt("id")));
			}
		} catch (final SQLException e) {
			log.error("error loading UserLists for label=" + label, e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
		}

		return lists;
	}

	@Override
	public synchronized boolean save() throws SQLException {
		assertLoadedEntries();
		// Only a saved, unchanged list skips the write and reports success.
		boolean success = id != null && !dataChanged;
		if (!success) {
			modified = new Date();
			final SaveStatement stmt = new SaveStatement(this);
			stmt.set(Column.LABEL, label);
			stmt.set(Column.DESCRIPTION, description);
			stmt.set(Column.CREATED, created);
			stmt.set(Column.MODIFIED, modified);
			stmt.set(Column.OWNER, owner);
			final Integer addedId = stmt.execute();

			// The returned id is adopted only on the first insert, and it is set before
			// saveEntryChanges so the entries saved next can refer to this list by id.
			if (id == null) {
				id = addedId;
			}
			instanceCache.put(id, this);
			saveEntryChanges();
			success = true;
		}
		return success;
	}

	private void saveEntryChanges() throws SQLException {
		assertLoadedEntries();
		final List<ScreenElement> elementOrder = new ArrayList<ScreenElement>(
				currentEntries.keySet());
		// Ranks follow map order: loaded entries by rank, then new ones in the order added.
		// Example: loaded A(0), B(1), C(2), then remove B and add D, gives A=0, C=1, D=2.
		for (int i = 0; i < elementOrder.size(); i++) {
			final ScreenElement element = elementOrder.get(i);
			final UserListEntry entry = currentEntries.get(element);
			// An entry that is still current is taken out of the delete set, so it is saved rather
			// than deleted.
			removedEntries.remove(entry);
			entry.setOrderRank(i);
			entry.save();
		}
		deleteEntries(removedEntries);
		removedEntries.clear();
	}

	@Override
	public synchronized boolean delete() throws SQLException {
		assertLoadedEntries();
		boolean success = id == null;
		if (!success) {
			// Entry rows refer to the list through their user list column, so parked and current
			// entries are deleted before the list row.
			deleteEntries(removedEntries); // entries removed since the last save
			deleteEntries(currentEntries.values());
			success = DeleteStatement.delete(this);
			if (success) {
				// The cache and the delete set are cleared only if the list row was deleted.
				instanceCache.remove(id);
				removedEntries.clear();
			}
		}
		return success;
	}

	private static synchronized boolean deleteEntries(final Collection<UserListEntry> listEntries)
			throws SQLException {
		boolean success = true;
		for (final UserListEntry entry : listEntries) {
			// every entry is deleted, even after a failed one
			success = entry.delete() && success;
		}
		return success;
	}

	/**
	 * Builds the entry map on first use. A new list gets an empty map without a query; a saved one
	 * gets its entries in the rank order returned by UserListEntry.getInstances.
	 */
	private void assertLoadedEntries() {
		if (currentEntries == null) {
			currentEntries = new LinkedHashMap<ScreenElement, UserListEntry>();
			if (id != null) {
				for (final UserListEntry entry : UserListEntry.getInstances(this)) {
					currentEntries.put(entry.getScreenElement(), entry);
				}
			}
		}
	}

	/**
	 * Columns of user_lists; ID is the key column passed to TABLE_DEF, and no column refers to
	 * another table.
	 */
	private static enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID(Type.INTEGER), //
		OWNER(Type.UUID), //
		LABEL(Type.VARCHAR), //
		DESCRIPTION(Type.VARCHAR), //
		CREATED(Type.TIMESTAMP), //
		MODIFIED(Type.TIMESTAMP);

		private final Type type;

		private Column(final Type type) {
			this.type = type;
		}

		@Override
		public Type getType() {
			return type;
		}

		@Override
		public TableDefinition getRefTarget() {
			return null;
		}
	}

}
