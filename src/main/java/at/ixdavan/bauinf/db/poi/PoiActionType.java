/*
 * Provides read-only access to rows of poi_actions (a label and a description), cached by id. The
 * TYPE enum binds two constants to fixed row ids and resolves them through the same cached
 * getInstance. save and delete never touch the database. getInstances walks every id in the table
 * and resolves each one through getInstance.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.SqlLoadingException;
import at.ixdavan.bauinf.db.util.SelectCompleteTableStatement;
import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PoiActionType extends AbstractDbItem {
	private static final Logger log = Logger.getLogger(PoiActionType.class);

	/**
	 * Each constant resolves its fixed id on demand; getInstance returns null if the table has no
	 * such row.
	 */
	public enum TYPE {
		ACTIVE(0),
		PASSIVE(1);
		
		private final int idInDatabase;
		
		private TYPE(int idInDatabase){
			this.idInDatabase = idInDatabase;
		}
		
		public PoiActionType getInstance(){
			return PoiActionType.getInstance(idInDatabase);
		}
	}

	public static final TableDefinition TABLE_DEF = new TableDefinition(
			"poi_actions", "poi_actions_id_seq", 
			PoiActionType.Column.values(),
			Column.ID);


	private static final Map<Integer, PoiActionType> instanceCache =
		CadmsDB.createInstanceCache();

    /**
     * Instances come only from loadActionType, so an id is always set.
     */
    private final Integer id;

	private String label;

	private String description;

    private PoiActionType(Integer id, String label, String description) {
    	this.id = id;
        this.label = label;
        this.description = description;
	}


    /*
     * @see  at.ixdavan.bauinf.db.DbItem#getId()
     */
	@Override
	public Integer getId() {
		return id;
	}


	/*
	 * @see  at.ixdavan.bauinf.db.DbItem#getDefinition()
	 */
	@Override
	public TableDefinition getDefinition() {
		return TABLE_DEF;
	}

	/*
	 * @see  at.ixdavan.bauinf.db.DbItem#save()
	 */
	@Override
	public boolean save() throws SQLException {
		// Nothing is written; this only reports whether the object has an id, which is true for
		// every loaded instance.
		return id != null;
	}

	/*
	 * @see  at.ixdavan.bauinf.db.DbItem#delete()
	 */
	@Override
	public boolean delete() throws SQLException {
		// Action types cannot be deleted through this class.
		return false;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * A missing row yields null and is not cached, so each later request queries the database
	 * again.
	 */
	public static synchronized PoiActionType getInstance(int id) {
    	PoiActionType ret = instanceCache.get(id);
		if (ret == null)
			ret = loadActionType(id);
        return ret;
    }


    private static synchronized PoiActionType loadActionType(int id) {
        PoiActionType ret = null;

    	PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = CadmsDB.getInstance().prepareStatement(
					"SELECT label, description FROM poi_actions WHERE id = ?");
		    stmt.setInt(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				String label = rs.getString("label");
				String description = rs.getString("description");
				ret = new PoiActionType(id, label, description);
		        instanceCache.put(id, ret);
			}
		} catch (SQLException e) {
			log.error("could not load PoiActionType instance id="+id, e);
			throw new SqlLoadingException(e);
		} finally {
			CadmsDB.getInstance().closeQueryAndResult(rs, stmt);
		}
        return ret;
    }

    
    public static synchronized List<PoiActionType> getInstances() {
		List<PoiActionType> ret = new ArrayList<PoiActionType>();
		// Every id goes through getInstance, so repeated calls reuse the cached objects.
		for (Integer id: SelectCompleteTableStatement.getAllIds(TABLE_DEF))
			ret.add(getInstance(id));
		return ret;
	}
    
	/**
	 * helper class that holds information about the column-names and types.
	 */
	private enum Column implements at.ixdavan.bauinf.db.util.Column {
		ID(Type.INTEGER),
		LABEL(Type.VARCHAR),
		DESCRIPTION(Type.VARCHAR),
		;
		
		private final Type type;
		
		Column(Type type){
			this.type = type;
		}
		
		@Override
		public Type getType() {
			return type;
		}
		
		@Override
		public TableDefinition getRefTarget() {
			// None of these columns refers to another table.
			return null;
		}
	}
}
