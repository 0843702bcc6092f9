/*
 * Common contract for database-backed items: an id, save and delete reporting success, and their
 * table definition.
 */
package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.util.TableDefinition;

import java.sql.SQLException;

public interface DbItem {

	public Integer getId();
	
	public boolean save() throws SQLException;
	
	public boolean delete() throws SQLException;
	
	public TableDefinition getDefinition();
}
