/*
 * Splits a table's body rows into pages for switching in the browser. A table that fits is wrapped
 * as is; otherwise a body-less copy with maxRowsPerPage empty rows becomes the visible table. Each
 * page's values and style classes are stored as one JSTableData, with cell values converted by
 * fixJS.
 */
package com.wellalin.htmlutils.js;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLTable;

import java.util.HashMap;

// Paginate JSTable

public class JSMakePage {

	public final HTMLTable pagingTable;
	public final JSTable jsTable;

	/**
	 * Inputs and anchors become maps whose type key (in plus the input's short ID, or href) is
	 * what the generated setC function branches on; other values become strings with backslashes
	 * turned into forward slashes.
	 */
	protected static Object fixJS(Object value)
	{
		if (value == null)
			return null;

		if (value instanceof HTMLInput)
		{
			HTMLInput input = (HTMLInput)value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("type", "in" + input.getType().shortID);
			map.put("v", input.getValue());
			map.put("n", input.getName());
			return map;
		}

		if (value instanceof HTMLAnchor)
		{
			HTMLAnchor anchor = (HTMLAnchor)value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("type", "href");
			map.put("h", anchor.getHref());
			// The anchor text may itself need conversion
			map.put("t", fixJS(anchor.getText()));
			return map;
		}

		String s = value.toString();
		return s.replace('\\', '/');
	}

	public JSMakePage(HTMLTable source, int maxRowsPerPage, long uniqueID) throws Exception
	{
		if (maxRowsPerPage < 1)
			throw new Exception();

		if (maxRowsPerPage >= source.numberOfBodyRows())
		{
			pagingTable = source;
			jsTable = new JSTable(source, true, uniqueID);
		}
		else
		{
			pagingTable = source.copyBodyLess();
			for (int row = 0; row < maxRowsPerPage; row++)
				pagingTable.addBodyRow();
			jsTable = new JSTable(pagingTable, false, uniqueID);
			int totalRows = 0;
			// With 25 rows and 10 per page, the pages get 10, 10 and 5 rows; the break stops the
			// last page at row 25 and leaves its remaining slots as newData created them.
			while (totalRows < source.numberOfBodyRows())
			{
				JSTableData page = jsTable.newData(pagingTable, null);
				for (int row = 0; row < maxRowsPerPage; row++)
				{
					page.bodyRowStyleClass[row] = source.getBodyRow(totalRows).getStyleClass();
					for (int col = 0; col < source.numberOfColumns(); col++)
					{
						page.body[row][col] = fixJS(source.getBodyRow(totalRows).getCell(col).getValue());
						page.bodyCellStyleClass[row][col] = source.getBodyRow(totalRows).getCell(col).getStyleClass();
					}
					totalRows++;
					if (totalRows == source.numberOfBodyRows())
						break;
				}
			}
		}
	}
}
