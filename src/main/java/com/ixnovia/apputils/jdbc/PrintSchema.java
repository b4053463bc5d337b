package com.ixnovia.apputils.jdbc;

import java.io.PrintWriter;
import java.util.Iterator;

/**
 * Prints table structures, as a readable list or as the DDL that creates them. Each statement of
 * the DDL ends with ';' (and ';' is used nowhere else), so the output can be split into
 * statements.
 */
public class PrintSchema {

	private final PrintWriter out;
	private final boolean dropFirst;
	private final RDBMS_Idiosyncrasy rdbms;

	/**
	 * @param out where to print; it is flushed after each table
	 * @param dropFirst when true, the DDL drops each table before creating it
	 * @param rdbms the dialect of the type names, or null for the standard names
	 */
	public PrintSchema(PrintWriter out, boolean dropFirst, RDBMS_Idiosyncrasy rdbms) {
		this.out = out;
		this.dropFirst = dropFirst;
		this.rdbms = rdbms;
	}

	/**
	 * Prints the table's name and comment, then one line per column (name, type, NOT NULL and
	 * description), then its primary key and indexes.
	 */
	public void print_SimpleText(SQLTable table) {
		out.print("TABLE " + table.getName());
		if (table.getDocVersion() > 0) {
			out.print(" (version " + table.getDocVersion() + ")");
		}
		out.println();
		if (table.getComment() != null) {
			out.println("  " + table.getComment());
		}
		for (Iterator<SQLTable.SQLTableColumn> it = table.getColumns(); it.hasNext();) {
			SQLTable.SQLTableColumn col = it.next();
			StringBuilder line = new StringBuilder("  ");
			// pad never truncates, so a longer value pushes the rest of the line to the right.
			line.append(pad(col.getName(), 30)).append(' ');
			line.append(pad(col.getTypeName(rdbms, true), 20)).append(' ');
			// Nine spaces, the width of "NOT NULL ", keep the descriptions in one column.
			line.append(col.isNotNull() ? "NOT NULL " : "         ");
			if (col.description != null) {
				line.append(col.description);
			}
			if (col.notes != null) {
				line.append(" (").append(col.notes).append(')');
			}
			// This strips the padding left when a column has no description or notes.
			out.println(line.toString().replaceAll("\\s+$", ""));
		}
		String[] key = table.getPrimaryKey();
		if (key.length > 0) {
			out.println("  PRIMARY KEY " + (table.getPrimaryKeyName() == null ? "" : table.getPrimaryKeyName() + " ") + "(" + String.join(", ", key) + ")");
		}
		for (SQLTable.SQLIndex index : table.getIndexes()) {
			out.println("  " + (index.unique ? "UNIQUE INDEX " : "INDEX ") + index.name + " (" + index.columns + ")");
		}
		out.println();
		out.flush();
	}

	/**
	 * Prints the CREATE TABLE statement of the table and the CREATE INDEX statements of its indexes.
	 */
	public void print_SQL(SQLTable table) {
		if (dropFirst) {
			out.println("DROP TABLE " + table.getName() + ";");
		}
		out.println("CREATE TABLE " + table.getName() + " (");
		boolean first = true;
		for (Iterator<SQLTable.SQLTableColumn> it = table.getColumns(); it.hasNext();) {
			SQLTable.SQLTableColumn col = it.next();
			// The comma is written when the next column starts, so the last entry has none.
			if (!first) {
				out.println(",");
			}
			first = false;
			out.print("  " + col.getName() + " " + col.getTypeName(rdbms, true));
			if (col.defaultValue != null) {
				out.print(" DEFAULT " + col.defaultValue);
			}
			if (col.isNotNull()) {
				out.print(" NOT NULL");
			}
		}
		String[] key = table.getPrimaryKey();
		if (key.length > 0) {
			// The key needs a comma only after at least one column.
			if (!first) {
				out.println(",");
			}
			out.print("  " + (table.getPrimaryKeyName() == null ? "" : "CONSTRAINT " + table.getPrimaryKeyName() + " ") + "PRIMARY KEY (" + String.join(", ", key) + ")");
		}
		// This ends the last column or key line, which was printed without a line break.
		out.println();
		out.println(");");
		for (SQLTable.SQLIndex index : table.getIndexes()) {
			out.println("CREATE " + (index.unique ? "UNIQUE " : "") + "INDEX " + index.name + " ON " + table.getName() + " (" + index.columns + ");");
		}
		out.flush();
	}

	private static String pad(String s, int width) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < width) {
			sb.append(' ');
		}
		return sb.toString();
	}
}
