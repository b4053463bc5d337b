/*
 * Writes a table's pages as JavaScript. render emits every page's data as one JSON array named
 * alldata_<ID>, shared helper functions, and a setP_<ID> function that copies one page into
 * existing row elements; renderSetToPage emits only a call to that function. Options must be set
 * before either call, and the page must already hold rows and cells whose ids follow the char_row
 * and char_row_col pattern.
 */
package com.wellalin.htmlutils.js;

import com.wellalin.htmlutils.js.JSTable.TableBlock;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class JSRenderer {

	/**
	 * Set it before calling any render methods.
	 */
	public class JSRendererOptions
	{
		public boolean addScriptTag = true;
		public boolean addRowStyles = false;
		public boolean addCellStyles = false;
	}

	public final JSRendererOptions options = new JSRendererOptions();

	private final PrintWriter pw;
	private final SimpleJSONWriter writer;

	@SuppressWarnings("unused")
	private JSRenderer() { this.writer = null; this.pw = null; }

	public JSRenderer(Writer out)
	{
		// An existing PrintWriter is reused rather than wrapped.
		pw = out instanceof PrintWriter ? (PrintWriter)out : new PrintWriter(out);
		writer = new SimpleJSONWriter(out);
	}

	public void renderSetToPage(JSTable table, int pageID)
	{
		if (options.addScriptTag)
			pw.println("<script type=\"text/javascript\">");

		// The arguments map to (ind, doh, dob, dof, changeCap) of the generated function, so this
		// switches only the body rows to page pageID and leaves header, footer and caption as they
		// are.
		pw.println(JSRenderer.getSetFunctionCallName(table) + "(" + pageID + ", false, true, false, false);");

		if (options.addScriptTag)
			pw.println("</script>");
	}

	public static String getSetFunctionCallName(JSTable table)
	{
		return "setP_" + table.ID;
	}

	private void renderCommonFunctions()
	{
		// setC and _sCV do not depend on the table, so each render call emits the same definitions
		// again when several tables are rendered.
		String rowFunctionName = "_sCV";

		pw.println("function setC(c, v) {"); 	// c - cell; v - value;
		// Clear cells with null values
		pw.println("  if (v == null) {");
		pw.println("    c.innerHTML = '';");
		pw.println("    return;");
		pw.println("  }");
		pw.println("  if (v.type) {");
		pw.println("    if (v.type == 'href') {");
		pw.println("      var a = document.createElement(\"a\");");
		pw.println("      if (v.h != null)");
		pw.println("        a.setAttribute(\"href\", v.h);");
		pw.println("      a.innerHTML = v.t;");
		pw.println("      c.innerHTML = '';");
		pw.println("      c.appendChild(a);");
		pw.println("      return;");
		pw.println("    }");
		pw.println("    if (v.type == 'incb') {");
		pw.println("      var incb = document.createElement(\"input\");");
		pw.println("      incb.setAttribute(\"type\",\"checkbox\");");
		pw.println("      if (v.n != null)");
		pw.println("        incb.setAttribute(\"name\", v.n);");
		pw.println("      if (c.hasChildNodes())");
		pw.println("        c.replaceChild(incb, c.firstChild);");
		pw.println("      else");
		pw.println("        c.appendChild(incb);");
		pw.println("      return;");
		pw.println("    }");
		pw.println("  }");
		pw.println("  c.innerHTML = v;");
		pw.println("}");
		pw.println("function " + rowFunctionName + "(_rowID, rowData) {"); 	// _sCV - set cell value(s) for row
		pw.println("  var rowE = document.getElementById(_rowID);");
		// Cells are filled by position, so each row element needs at least as many cells as the
		// row data has entries.
		pw.println("  for (var v=0; v<rowData.length; v++) {");
		pw.println("    setC(rowE.cells[v], rowData[v]);");
		pw.println("  }");
		pw.println("}");
	}

	public void render(JSTable table) throws Exception
	{
		if (options.addScriptTag)
			pw.println("<script type=\"text/javascript\">");

		Map<String,Object>[] allDataArray = toJSON(table);

		pw.print("var alldata_" + table.ID + " = ");
		writer.writeObject(allDataArray);
		pw.println(";");
		String setFunctionName = getSetFunctionCallName(table);

		renderCommonFunctions();

		pw.println("function " + setFunctionName + "(ind, doh, dob, dof, changeCap) {");
		pw.println("  var alldata = alldata_" + table.ID + ";");

		// Page caption
		pw.println("  if (changeCap) {");
		pw.println("    document.getElementById('cap" + table.ID + "').innerHTML = alldata[ind].caption;");
		pw.println("  }");

		// The style flags apply to the body block only, matching the bodycs and bodyrs entries
		// that toJSON writes.
		for (JSTable.TableBlock block : JSTable.TableBlock.values())
			writeSetTableData(block, table.rows(block), table.cols(), block == JSTable.TableBlock.body && options.addRowStyles, block == JSTable.TableBlock.body && options.addCellStyles);

		pw.println("}");

		if (options.addScriptTag)
			pw.println("</script>");
	}

	@SuppressWarnings("unchecked")
	private Map<String,Object>[] toJSON(JSTable table)
	{
		int i = 0;
		// One map per page, in the table's iteration order, so alldata[ind] is page ind.
		Map<String,Object>[] allDataArray = (Map<String,Object>[])new Map[table.size()];
		for (JSTableData jsData : table)
			allDataArray[i++] = toJSON(jsData);

		return allDataArray;
	}

	private Map<String,Object> toJSON(JSTableData data)
	{
		HashMap<String,Object> result = new HashMap<String,Object>();

		result.put("caption", data.caption);
		result.put(TableBlock.header.name(), toJSONCells(TableBlock.header.getChar(), data.header));
		result.put(TableBlock.body.name(), toJSONCells(TableBlock.body.getChar(), data.body));
		result.put(TableBlock.footer.name(), toJSONCells(TableBlock.footer.getChar(), data.footer));

		if (options.addCellStyles)
			result.put(TableBlock.body.name()+"cs", toJSONCells(TableBlock.body.getChar(), data.bodyCellStyleClass));

		if (options.addRowStyles)
			result.put(TableBlock.body.name()+"rs", toJSONRows(TableBlock.body.getChar(), data.bodyRowStyleClass));

		return result;
	}

	private Map<String,Object> toJSONCells(char prefix, Object[][] rowsCols)
	{
		HashMap<String,Object> result = new HashMap<String,Object>();

		// Keys are the prefix, an underscore and the row index; for two rows the map has keys
		// ending _0 and _1, each holding that row's array of cell values.
		if (rowsCols.length == 0)
			return result;

		for (int i = 0; i < rowsCols.length; i++)
			result.put(prefix + "_" + i, rowsCols[i]);

		return result;
	}

	private Map<String,Object> toJSONRows(char prefix, Object[] rows)
	{
		HashMap<String,Object> result = new HashMap<String,Object>();

		if (rows.length == 0)
			return result;

		for (int i = 0; i < rows.length; i++)
			result.put(prefix + "_" + i, rows[i]);

		return result;
	}

	private void writeSetTableData(TableBlock block, int rowCount, int colCount, boolean addRowStyles, boolean addCellStyles)
	{
		// The test do<char> must name one of the set function's parameters doh, dob or dof.
		pw.println("if (do" + block.getChar()+") {");
		for (int i = 0; i < rowCount; i++)
		{
			String varName = block.getChar() + "_" + i;
			// For row 2 this emits _sCV('<char>_2', alldata[ind].<block>.<char>_2); toJSONCells
			// builds the same key, so the lookup matches.
			pw.println("_sCV('" + varName + "', alldata[ind]." + block.name() + "." + varName + ");");
		}

		if (addCellStyles)
		{
			for (int i = 0; i < rowCount; i++)
			{
				for (int j = 0; j < colCount; j++)
				{
					String varName = block.getChar() + "_" + i + "_" + j;
					// Each cell needs an element with id char_row_col; its class comes from that
					// row's array at index col.
					pw.println("document.getElementById('" + varName + "').className = alldata[ind]." + block.name() + "cs." + block.getChar() + "_" + i + "[" + j + "];");
				}
			}
		}

		if (addRowStyles)
		{
			for (int i = 0; i < rowCount; i++)
			{
				String varName = block.getChar() + "_" + i;
				pw.println("document.getElementById('" + varName + "').className = alldata[ind]." + block.name() + "rs." + varName + ";");
			}
		}
		pw.println("}");
	}
}
