/*
 * Wraps an HTMLTable so that a page script can swap its cell contents among several stored data
 * sets. The constructor gives the caption, every row and every cell a predictable element id. It
 * can then snapshot the table's current cell values as data set 0. Further sets come from newData
 * and are kept in the order they were added. rows, cols, size, getData and iteration give the
 * page-building code the table shape and the stored sets.
 */
package com.wellalin.htmlutils.js;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;

import java.util.ArrayList;
import java.util.Iterator;

public class JSTable implements Iterable<JSTableData> {
	/**
	 * Data sets in the order they were added; a position in this list is the index that the page
	 * controls pass to the script.
	 */
	private ArrayList<JSTableData> data = new ArrayList<JSTableData>();

	public enum TableBlock {
		header {
			public int numberOfRows(HTMLTable table) {
				return table.numberOfHeaderRows();
			}
			public HTMLTableRow getRow(HTMLTable table, int rowID) {
				return table.getHeaderRow(rowID);
			}
		},
		body {
			public int numberOfRows(HTMLTable table) {
				return table.numberOfBodyRows();
			}
			public HTMLTableRow getRow(HTMLTable table, int rowID) {
				return table.getBodyRow(rowID);
			}
		},
		footer {
			public int numberOfRows(HTMLTable table) {
				return table.numberOfFooterRows();
			}
			public HTMLTableRow getRow(HTMLTable table, int rowID) {
				return table.getFooterRow(rowID);
			}
		};

		public abstract int numberOfRows(HTMLTable table);
		public abstract HTMLTableRow getRow(HTMLTable table, int rowID);
		/**
		 * Gives the single letter that the constructor also uses as an id prefix: h for header, b
		 * for body, f for footer.
		 */
		public final char getChar() {
			return name().charAt(0);
		}
	}

	private HTMLTable table;
	public final long ID;
	public JSTable(HTMLTable table, boolean addCurrentDataAsFirstSet, long uniqueid) {
		this.table = table;
		ID = uniqueid;
		if (table.hasCaption())
			table.getCaption().setId("cap"+ID);
		// Row ids take the form prefix_row and cell ids prefix_row_col, so body row 2, column 3
		// becomes b_2_3. Only the caption id includes ID.
		for (TableBlock blkc : TableBlock.values())
			for(int rowID=0; rowID < blkc.numberOfRows(table); rowID++)
				setIDs(blkc.name().charAt(0),rowID,blkc.getRow(table, rowID));
		if (addCurrentDataAsFirstSet)
			addCurrentTableData();
	}

	public int rows(TableBlock block) {
		return block.numberOfRows(table);
	}
	public int cols() {
		return table.numberOfColumns();
	}
	private void setIDs(char prefix, int rowID, HTMLTableRow row) {
		row.setId(prefix+"_"+rowID);
		for (int col=0; col < row.numberOfColumns(); col++)
			row.getCell(col).setId(prefix+"_"+rowID+"_"+col);
	}

	public JSTableData newData(String linkText) {
		return newData(table, linkText);
	}
	protected JSTableData newData(HTMLTable tb, String linkText) {
		JSTableData result = new JSTableData(tb);
		result.linkText = linkText;
		data.add(result);
		return result;
	}
	private JSTableData addCurrentTableData() {
		JSTableData result = new JSTableData(table);
		data.add(result);
		for (int col=0; col < table.numberOfColumns(); col++) {
			for (int row=0; row < table.numberOfHeaderRows(); row++)
				result.header[row][col] = JSMakePage.fixJS(table.getHeaderRow(row).getCell(col).getValue());
			for (int row=0; row < table.numberOfBodyRows(); row++)
				result.body[row][col] = JSMakePage.fixJS(table.getBodyRow(row).getCell(col).getValue());
			for (int row=0; row < table.numberOfFooterRows(); row++)
				result.footer[row][col] = JSMakePage.fixJS(table.getFooterRow(row).getCell(col).getValue());
		}
		return result;
	}

	public int size() {
		return data.size();
	}
	public JSTableData getData(int index) {
		return data.get(index);
	}
	@Override
	public Iterator<JSTableData> iterator() {
		return data.iterator();
	}
}
