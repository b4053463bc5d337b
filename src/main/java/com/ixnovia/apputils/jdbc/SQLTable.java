package com.ixnovia.apputils.jdbc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The structure of a database table: its columns, primary key and indexes, either read from a
 * database (RDBMS_Idiosyncrasy.getTable) or declared in code to be printed as DDL (PrintSchema).
 */
public class SQLTable implements Comparable<SQLTable> {

	/**
	 * One column of the table.
	 */
	public static class SQLTableColumn {
		private final String name;
		/** the java.sql.Types type */
		public final int sqlType;
		/** the length of character and binary columns, 0 or less for none */
		public final int length;
		public final String defaultValue;
		public final String description;
		public final String notes;
		private boolean primaryKey;
		private boolean notNull;
		/**
		 * Set only when the column is read from a database; it then wins over any dialect in
		 * getTypeName.
		 */
		private String nativeTypeName;

		/**
		 * Columns are made only through addCol, which keeps them in table order.
		 */
		SQLTableColumn(String name, int sqlType, int length, String defaultValue, String description, String notes) {
			this.name = name;
			this.sqlType = sqlType;
			this.length = length;
			this.defaultValue = defaultValue;
			this.description = description;
			this.notes = notes;
		}

		public String getName() {
			return name;
		}

		/**
		 * Makes the column part of the primary key (used when the table declares no key of its
		 * own); a key column cannot be null.
		 */
		public void setPrimaryKey() {
			// A key column is made not null as well; neither flag can be cleared.
			primaryKey = true;
			notNull = true;
		}

		public boolean isPrimaryKey() {
			return primaryKey;
		}

		public void notNull() {
			notNull = true;
		}

		public boolean isNotNull() {
			return notNull;
		}

		void setNativeTypeName(String nativeTypeName) {
			this.nativeTypeName = nativeTypeName;
		}

		/**
		 * @param rdbms the dialect to name the type in; null for the standard name
		 * @param withLength add the length, as in "VARCHAR(128)", to the types that take one
		 * @return the type as the database named it when the column was read from one, else as the
		 * dialect names it
		 */
		public String getTypeName(RDBMS_Idiosyncrasy rdbms, boolean withLength) {
			// A column read from one database keeps that database's type name even when printed
			// for another dialect.
			if (nativeTypeName != null) {
				return RDBMS_Idiosyncrasy.addLength(nativeTypeName, sqlType, length, withLength);
			}
			if (rdbms == null) {
				return RDBMS_Idiosyncrasy.addLength(RDBMS_Idiosyncrasy.standardTypeName(sqlType), sqlType, length, withLength);
			}
			return rdbms.getTypeName(sqlType, length, withLength);
		}
	}

	/**
	 * An index on one or more columns.
	 */
	public static class SQLIndex {
		public final String name;
		/** the indexed columns, comma separated */
		public final String columns;
		public final boolean unique;

		SQLIndex(String name, String columns, boolean unique) {
			this.name = name;
			this.columns = columns;
			this.unique = unique;
		}
	}

	private final String name;
	private String comment;
	/**
	 * 0 until setDocVersion is called.
	 */
	private int docVersion;
	private final List<SQLTableColumn> columns = new ArrayList<SQLTableColumn>();
	private final List<SQLIndex> indexes = new ArrayList<SQLIndex>();
	private String primaryKeyName;
	private String[] primaryKey;

	public SQLTable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public int getDocVersion() {
		return docVersion;
	}

	/**
	 * @param docVersion the version of the table's documentation
	 */
	public void setDocVersion(int docVersion) {
		this.docVersion = docVersion;
	}

	/**
	 * Adds a column at the end of the table.
	 * @param sqlType the java.sql.Types type
	 * @param length the length of character and binary columns, 0 or less for none
	 * @param defaultValue the SQL of the default value, or null for none
	 * @param description what the column holds
	 * @param notes further notes, such as examples of values, or null
	 * @param version the documentation version in which the column was added (not kept)
	 */
	public SQLTableColumn addCol(String colName, int sqlType, int length, String defaultValue, String description, String notes, int version) {
		// version is not kept, and a duplicate column name is not detected.
		SQLTableColumn col = new SQLTableColumn(colName, sqlType, length, defaultValue, description, notes);
		columns.add(col);
		return col;
	}

	public Iterator<SQLTableColumn> getColumns() {
		// The iterator runs over the live list; adding a column while iterating makes the next
		// step throw ConcurrentModificationException.
		return columns.iterator();
	}

	/**
	 * Declares the primary key, which takes precedence over columns marked with setPrimaryKey().
	 */
	public void setPrimaryKey(String keyName, String[] keyColumns) {
		// The array is kept as given, so later changes to it show here. A null array falls back to
		// the marked columns.
		this.primaryKeyName = keyName;
		this.primaryKey = keyColumns;
	}

	public String getPrimaryKeyName() {
		return primaryKeyName;
	}

	/**
	 * @return the columns of the primary key: those declared with setPrimaryKey(String, String[]),
	 * else those marked on the columns; empty when there is no key
	 */
	public String[] getPrimaryKey() {
		// The same array is returned, not a copy.
		if (primaryKey != null) {
			return primaryKey;
		}
		List<String> marked = new ArrayList<String>();
		for (SQLTableColumn col : columns) {
			if (col.isPrimaryKey()) {
				marked.add(col.getName());
			}
		}
		// A new array each call, in column order; it has length 0 when no column is marked.
		return marked.toArray(new String[marked.size()]);
	}

	/**
	 * @param columnNames the indexed columns, comma separated
	 */
	public void addIndex(String indexName, String columnNames, boolean unique) {
		// Duplicate index names are not detected.
		indexes.add(new SQLIndex(indexName, columnNames, unique));
	}

	public List<SQLIndex> getIndexes() {
		// The live list is returned, so callers can change the table's indexes through it.
		return indexes;
	}

	/**
	 * Puts the columns in the order of their names, ignoring case.
	 */
	public void sort() {
		// List.sort is stable, so names equal ignoring case keep their order of addition.
		columns.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
	}

	/**
	 * Tables are ordered by name, ignoring case.
	 */
	@Override
	public int compareTo(SQLTable other) {
		// Names differing only in case compare as 0, so a TreeSet keeps only one of them.
		return name.compareToIgnoreCase(other.name);
	}

	@Override
	public String toString() {
		return name;
	}
}
