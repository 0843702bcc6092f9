/*
 * Builds and runs one parameterized INSERT or UPDATE for a single DbItem, choosing between them by
 * counting rows that carry the item's ID. Callers first record values with set and may mark
 * columns with excludeFromSave or excludeFromRecursiveSave. execute then generates the SQL, which
 * fills columnsWithParameters in placeholder order, and setParametersOfStatement binds
 * columnValues in that same order. Items referenced by ITEM_REF columns are saved first unless
 * excluded, and the id used is returned and kept for getItemId.
 */
package com.beltavio.db.statement;

import at.ixdavan.bauinf.db.util.Column;
import at.ixdavan.bauinf.db.util.Column.Type;
import at.ixdavan.bauinf.db.util.TableDefinition;

import com.beltavio.db.definition.DbItem;
import com.beltavio.db.definition.GeneralDatabase;
import com.beltavio.db.definition.StatementProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class SaveStatement extends ParameterizedStatement {

	private static final Logger log = Logger.getLogger(SaveStatement.class);

	/**
	 * Values recorded by set, keyed by column; before binding, execute also puts the id under the
	 * ID column here.
	 */
	private final Map<Column, Object> columnValues = new HashMap<>();
	/**
	 * ITEM_REF or legacy INTEGER columns whose referenced item is bound without first being saved.
	 */
	private final Set<Column> excludeFromRecursiveSaveColumns = new HashSet<>();
	/**
	 * Columns left out of the generated SQL, for both insert and update.
	 */
	private final Set<Column> excludeFromSaveColumns = new HashSet<>();
	/**
	 * Stays null until an execute call finishes without throwing.
	 */
	private Integer savedItemId = null;
	/**
	 * Holds one column for each ? placeholder, in placeholder order, so entry i binds parameter i
	 * + 1.
	 */
	private final List<Column> columnsWithParameters = new ArrayList<>();

	private final DbItem itemToSave;
	private final TableDefinition table;


	public SaveStatement(StatementProvider stmtProvider, DbItem itemToSave) {
		super(stmtProvider);
		this.itemToSave = itemToSave;
		this.table = itemToSave.getDefinition();
	}

	/**
	 * A legacy INTEGER column only logs a warning and is still added. Any other non-ITEM_REF type
	 * throws and stops the loop, while columns earlier in the same call stay added.
	 */
	public void excludeFromRecursiveSave(Column... columns) {
		for (final Column column : columns) {
			final Type columnType = column.getType();
			if (columnType != Type.ITEM_REF) {
				if (columnType == Type.INTEGER)
					log.warn("column " + column + " is legacy INTEGER column instead of ITEM_REF");
				else
					throw new IllegalArgumentException("column " + column + " is of the wrong type: " + columnType);
			}

			excludeFromRecursiveSaveColumns.add(column);
		}
	}

	public void excludeFromSave(Column... columns) {
		for (final Column column : columns) {
			excludeFromSaveColumns.add(column);
		}
	}

	/**
	 * Exclusions are type-checked before the save, so a wrongly typed column throws before any SQL
	 * runs.
	 */
	public Integer execute(Column... excludedColumns) throws SQLException {
		excludeFromRecursiveSave(excludedColumns);
		return execute();
	}

	public Integer execute() throws SQLException {
		Integer id;
		
		// A null ID skips the count and forces an insert. Only a count of exactly 1 gives an
		// update: if ID 42 counts 0 rows, the row is inserted under a new sequence value, not 42.
		final int itemCount = itemToSave.getId() == null ? 0 : CountStatement.count(stmtProvider, itemToSave.getDefinition(), itemToSave.getId());

		String updateStatementString;
		try {
			if (itemCount == 1) {
				id = itemToSave.getId();
				updateStatementString = createUpdateStatement();
			} else {
				id = GeneralDatabase.getNewSequenceValue(stmtProvider, table.getIdSequenceName());
				updateStatementString = createInsertStatement();
			}
			
			// The SQL builders must run first because they fill columnsWithParameters, which
			// setParametersOfStatement walks.
			super.initStatement(updateStatementString);
			setParametersOfStatement(id);

			if (log.isDebugEnabled())
				log.debug(super.toString());

			super.executeUpdate();
		} finally {
			// The statement is closed on success or failure; after a failure savedItemId keeps its
			// earlier value.
			super.closeStatement();
		}

		savedItemId = id;
		return id;
	}

	public Integer getItemId() {
		return savedItemId;
	}

	private void setParametersOfStatement(int itemId) throws SQLException {
		// The id then binds wherever the ID column appears: among the insert columns if the table
		// lists it, or as the last WHERE parameter of an update.
		columnValues.put(table.getIdColumn(), itemId);

		int parameterIndex = 1;
		for (int i = 0; i < columnsWithParameters.size(); i++, parameterIndex++) {
			final Column column = columnsWithParameters.get(i);
			final Object value = columnValues.get(column);
			// A null ITEM_REF value skips the recursive save but is still bound as a null
			// parameter.
			if (value != null) {
				if ((column.getType() == Type.ITEM_REF) && (!excludeFromRecursiveSaveColumns.contains(column))) {
					((DbItem) value).save(stmtProvider);
				}
			}
			setParameter(parameterIndex, column, value);
		}
	}

	/**
	 * Casts the value to the Java class that matches the column type; a value of another class
	 * throws ClassCastException.
	 */
	private void setParameter(int index, Column column, Object value) throws SQLException {
		final Type type = column.getType();
		switch (type) {
		case BOOLEAN:
			super.setBoolean(index, (Boolean) value);
			break;
		case INTEGER:
			super.setInt(index, (Integer) value);
			break;
		case TIMESTAMP:
			super.setTimestamp(index, (Date) value);
			break;
		case UUID:
			super.setUuid(index, (UUID) value);
			break;
		case VARCHAR:
			super.setString(index, (String) value);
			break;
		case ITEM_REF:
			super.setReference(index, (DbItem) value);
			break;
		case BYTES:
			super.setBytes(index, (byte[]) value);
			break;
		case DOUBLE:
		    super.setDouble(index, (Double) value);
		    break;
		default:
			throw new IllegalArgumentException("unknown column type: " + type);
		}
	}

	public void set(Column column, Object value) {
		if (column.equals(table.getIdColumn())) {
			throw new IllegalArgumentException("the ID columns cannot be set manually");
		}
		
		// Each column may be set once per statement; a second call throws even if it passes the
		// same value.
		if (columnValues.containsKey(column)) {
			throw new IllegalStateException("column " + column + " already has a value assigned: " + columnValues.get(column));
		}
		
		columnValues.put(column, value);
	}

	public void set(Column column, Object value, boolean excludeRecursive) {
		// Here excludeRecursive == true excludes the referenced item from the recursive save.
		if(excludeRecursive && column.getType() == Type.ITEM_REF)
			excludeFromRecursiveSave(column);
		
		set(column, value);
	}

	/**
	 * Uses every column of the table definition, not only those given to set, so unset columns are
	 * bound as null. Columns A and B give 'INSERT INTO T (A, B) values (?, ?)', and setLength
	 * removes each trailing ', '.
	 */
	private String createInsertStatement() {
		columnsWithParameters.addAll(Arrays.asList(table.getColumns()));
		columnsWithParameters.removeAll(excludeFromSaveColumns);
		final StringBuilder statement = new StringBuilder("INSERT INTO ");
		final StringBuilder values = new StringBuilder();

		statement.append(table.getName());
		statement.append(" (");

		for (final Column c : columnsWithParameters) {
			statement.append(c);
			statement.append(", ");
			values.append("?, ");
		}

		statement.setLength(statement.length() - 2);
		values.setLength(values.length() - 2);

		statement.append(") ");
		statement.append("values");
		statement.append(" (");
		statement.append(values);
		statement.append(")");

		return statement.toString();
	}

	private String createUpdateStatement() {
		// Only columns given to set appear, in the map's iteration order, so other columns keep
		// their stored values. Setting A and B gives 'UPDATE T SET A = ?, B = ? WHERE ID = ?',
		// with the ID as parameter 3.
		columnsWithParameters.addAll(columnValues.keySet());
		columnsWithParameters.removeAll(excludeFromSaveColumns);

		final StringBuilder statement = new StringBuilder("UPDATE ");
		statement.append(table.getName());
		statement.append(" SET ");

		for (final Column c : columnsWithParameters) {
			statement.append(c);
			statement.append(" = ?, ");
		}

		statement.setLength(statement.length() - 2);

		statement.append(" WHERE ");
		statement.append(table.getIdColumn());
		statement.append(" = ?");
		// Appended last so the id binds to the WHERE placeholder after all SET parameters.
		columnsWithParameters.add(table.getIdColumn());

		return statement.toString();
	}
}
