/*
 * Collects tabs and renders them as an HTML table whose cells are plain text, links or click
 * targets. Each add method appends one TabbedPage in order, and print writes them out. A simple
 * widget renders only the table. A DIV widget first writes a script function that hides every tab
 * DIV with an id and then shows the clicked one. The options choose a one-row or one-column layout
 * and the style classes.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLInputButton;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.js.JSRenderer;
import com.wellalin.htmlutils.js.JSTable;
import com.wellalin.htmlutils.js.JSVisualControls;
import com.ixnovia.io.XMLWriter;

import java.io.Writer;
import java.util.ArrayList;

public class TabbedPagesWidget {
	public static class TabbedPage {
		/**
		 * Rendering prefers url over onclick; id, when set, names the tab's DIV and gives the cell
		 * the id plus "_cell".
		 */
		public String id, url, onclick, hint, targetFrame;
		public Object text;
		
		public boolean hasLink() {
			return url != null || onclick != null;
		}
	}

	public static class TabbedPagesWidgetOptions extends WidgetOptions {
		private boolean justLinksOrUseDivs; // a false value means this makes DIVs
		// used when justLinksOrUseDivs = false
		private String divName;
		private String onclickFunction = "showtab"; // used when creating DIVs
		public String textOnlyTabClass = "tdsubtitle";
		/**
		 * True lays the tabs out in one row, false in one column.
		 */
		public boolean horizontal_or_vertical = true;
		
		private TabbedPagesWidgetOptions(User u) {
			super(u);
			// Default style class of the rendered table.
			styleClass = "tabcontrol";
		}
		
	}
	
	public final TabbedPagesWidgetOptions options;
	
	private final ArrayList<TabbedPage> tabs = new ArrayList<TabbedPage>();
	
	private TabbedPagesWidget(User u) {
		options = new TabbedPagesWidgetOptions(u);
	}
	
	/**
	 * Both factories pass a null user to the options; this one turns on DIV mode, where print also
	 * writes the show/hide script.
	 */
	public static TabbedPagesWidget createAsDIVs(String divName) {
		final TabbedPagesWidget result = new TabbedPagesWidget(null);
		result.options.justLinksOrUseDivs = false;
		result.options.divName = divName;
		return result;
	}
	
	public static TabbedPagesWidget createSimple() {
		final TabbedPagesWidget result = new TabbedPagesWidget(null);
		result.options.justLinksOrUseDivs = true;
		return result;		
	}
	
	/**
	 * A tab with neither url nor onclick renders as plain text with the text-only style class.
	 */
	public TabbedPage addTab(Object text) {
		TabbedPage tp = new TabbedPage();
		tp.text = text;
		tabs.add(tp);
		return tp;
	}
	
	/**
	 * The button itself becomes the tab's text, so the tab has no link and gets the text-only
	 * style.
	 */
	public HTMLInputButton addButton(String label, String onClick, String title) {
		HTMLInputButton btn = HTMLInput.newButton(label, onClick);
		if (title != null) btn.setTitle(title);
		addTab(btn);
		return btn;
	}
	
	public TabbedPage addLinkTab(Object text, String url) {
		TabbedPage tp = new TabbedPage();
		tp.text = text;
		tp.url = url;
		tabs.add(tp);
		return tp;
	}
	
	public TabbedPage addLinkTab(HTMLAnchor a) {
		// Copies the anchor's text, href, title and target into a new link tab.
		final TabbedPage result = addLinkTab(a.getText(), a.getHref());
		result.hint = a.getTitle();
		result.targetFrame = a.getTarget();
		return result;
	}
	
	public TabbedPage addDIVTab(String text, String id) {
		// With the default function name, id "p1" gives the onclick "showtab('p1')", and the same
		// id marks the DIV the script toggles.
		return addClickTab(text, options.onclickFunction + "('" + id + "')", id);
	}
	
	public TabbedPage addClickTab(Object text, String onclick, String id) {
		TabbedPage tp = new TabbedPage();
		tp.text = text;
		tp.onclick = onclick;
		tp.id = id;
		tabs.add(tp);
		return tp;
	}
	
	public void addClickTabs(JSTable jsT, JSVisualControls.JSVisualTextData tabLabel, 
			boolean changeHeader,
			boolean changeFooter,
			boolean changeCaptionText) {
		for (int i = 0; i < jsT.size(); i++) {
			// One tab per JS table entry. For i = 2 with header true, footer false and caption
			// true, the call reads name(2, true, true, false, true). Here name is the table's
			// set-function name, and the third argument is always true.
			addClickTab(tabLabel.getText(i, jsT), JSRenderer.getSetFunctionCallName(jsT) + "(" + i + ", " + changeHeader + ", true, " + changeFooter + ", " + changeCaptionText + ")", null);
		}
	}

	public void print(Writer out) {
		// An existing XMLWriter is reused as is, and any other writer is wrapped.
		final XMLWriter w = out instanceof XMLWriter ? (XMLWriter)out : new XMLWriter(out);
		if (options.justLinksOrUseDivs) {
			HTMLRenderer.renderXML(w, toTable());	
		} else {
			printComplex(w);
		}
	}
	
	private void printComplex(XMLWriter out) {
		out.writeNoFilter("<script type=\"text/javascript\">");
		out.writeNoFilter("  function " + options.onclickFunction + "(id) {");
		out.writeNoFilter("    var divname;");
		// The script hides every tab's DIV, then shows the chosen one; a tab with a null id has no
		// DIV and is skipped.
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).id == null) continue;
			out.writeNoFilter("      divname = \"" + tabs.get(i).id + "\";");
			out.writeNoFilter("      document.getElementById(divname).style.visibility = \"hidden\";");
		}
		// The chosen DIV is made visible after the others are hidden, so one tab body shows at a
		// time.
		out.writeNoFilter("    document.getElementById(id).style.visibility = \"visible\";");
		out.writeNoFilter("  }");
		out.writeNoFilter("</script>");
		
		HTMLRenderer.renderXML(out, toTable());		
	}

	public HTMLTable toTable() {
		return options.horizontal_or_vertical ? toHorizontalTable() : toVerticalTable();
	}
	private HTMLTable toHorizontalTable() {
		// One body row with one cell per tab.
		HTMLTable table = new HTMLTable(1, tabs.size());
		table.setId(options.domID);
		table.setStyleClass(options.styleClass);
		for (int i = 0; i < tabs.size(); i++) {
			final TabbedPage tp = tabs.get(i);
			final HTMLTableCell cell = table.getBodyRow(0).getCell(i);
			cell.getCellStyle().generalStyle.setCursor("pointer");
			if (tp.id != null) {
				cell.setId(tp.id + "_cell");
			}
			// Cell content is chosen in order: plain text when there is no link, an anchor when a
			// url is set, otherwise the text with its onclick handler.
			if (!tp.hasLink()) {
				cell.setValue(tp.text);
				cell.setStyleClass(options.textOnlyTabClass);
			} else if (tp.url != null) {
				final HTMLAnchor a = new HTMLAnchor(tp.url, tp.text);
				a.setTarget(tp.targetFrame);
				cell.setValue(a);
			} else {
				cell.setValue(tp.text);
				if (tp.onclick != null) cell.getActions().setOnClick(tp.onclick);
			}
			// The hint, possibly null, becomes the cell tooltip.
			cell.setTitle(tp.hint);
		}
		return table;		
	}
	public HTMLTable toVerticalTable() {
		// Cells are read as row i, column 0, so each tab gets its own row in a single column.
		HTMLTable table = new HTMLTable(0, tabs.size(), 1);
		table.setId(options.domID);
		table.setStyleClass(options.styleClass);
		for (int i = 0; i < tabs.size(); i++) {
			final TabbedPage tp = tabs.get(i);
			final HTMLTableCell cell = table.getBodyRow(i).getCell(0);
			cell.getCellStyle().generalStyle.setCursor("pointer");
			if (tp.id != null) {
				cell.setId(tp.id + "_cell");
			}
			if (!tp.hasLink()) {
				cell.setValue(tp.text);
				cell.setStyleClass(options.textOnlyTabClass);
			} else if (tp.url != null) {
				final HTMLAnchor a = new HTMLAnchor(tp.url, tp.text);
				a.setTarget(tp.targetFrame);
				cell.setValue(a);
			} else {
				cell.setValue(tp.text);
				if (tp.onclick != null) cell.getActions().setOnClick(tp.onclick);
			}
			cell.setTitle(tp.hint);
		}
		return table;		
	}
}
