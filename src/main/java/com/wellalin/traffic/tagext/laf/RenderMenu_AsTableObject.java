package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.productsupport.ScreenStructure;

import java.io.PrintWriter;

/**
 * Renders the menu using a table HTML object.
 * 
 */
class RenderMenu_AsTableObject extends AbstractMenuRenderer {
	/**
	 * Renders the menu as a one-row table with id "nav", one cell per area. onOpenOrCloseMenu and
	 * exposeJSP are not used by this renderer, and addHTMLLinks is not used either.
	 */
	public void render(PrintWriter pw, boolean addHTMLLinks, boolean exposeJSP, String onOpenOrCloseMenu, ScreenStructure structure) {
		// "TD" matches the table cells the script attaches its handlers to.
		printScripts(pw, "TD", "sfhover");

			/* Each top-level component of the menu is defined in a cell
			 * of a table. The 'id' of the table is set to "nav"
			 * (for 'navigation').
			 * Each cell is given an id based on the order of its 'A' level.
			 */
		HTMLTable topLevel = new HTMLTable(1, structure.numberOfAreas());
		topLevel.setId("nav");
		
		for (int idx = 0; idx < structure.numberOfAreas(); idx++) {
			ScreenStructure.Area area = structure.getArea(idx);

				// -----------------------------------------------------------------
				// A Menu
				// -----------------------------------------------------------------
				/*
				 * For each 'A' level object create an HTML anchor holding the
				 * area title. A table that represents the popup menu is placed
				 * next to the anchor.
				 */
			String ID = "A_" + area.order;
				
				// Each anchor represents an area
			HTMLAnchor link = new HTMLAnchor();
				// Set its text
			link.setText(area.getTitle());
				
				/* The titleAndSubMenu is a combination of the A anchor and a
				 * table-style menu to pop out from the anchor.
				 */
			HTMLObjectList titleAndSubMenu = new HTMLObjectList();
				// Add the anchor (ie area title) to this composite
			titleAndSubMenu.addHTML(link);
				// Now add the menu as an html object. The HTML object is itself, a table representation
			titleAndSubMenu.addHTML(makeMenu(area));
				
				// Place this composite in an HTML table cell. There is a single row and a column
				// for each of the menu areas.
			topLevel.getBodyRow(0).getCell(idx).setId(ID);
			// Each cell holds the area title anchor followed by that area's hidden popup table.
			topLevel.getBodyRow(0).getCell(idx).setValue(titleAndSubMenu);
			// Top alignment keeps every title on the same line even when the popup tables differ
			// in height.
			topLevel.getBodyRow(0).getCell(idx).getCellStyle().textStyle.setVerticalAlign("top");
		}
		
		// The script was written and flushed before this point, so it appears ahead of the table
		// in the output.
		HTMLRenderer.render(pw, topLevel);
	}

	/**
	 * The first (vertical) menu associated with each area (represented as A)
	 * holds all the second level menus (represented as B)
	 */
	private HTMLTable makeMenu(ScreenStructure.Area area) {
		HTMLTable result = new HTMLTable(area.numberOfScreenGroups(), 1);
		// The table starts hidden, so opening the menu relies on the class set by the script.
		result.getTableStyle().generalStyle.setVisible(false);
			// Each of the Second-Level Menus (defined as B), is placed
			// as a separate row with a single column
		for (int idx = 0; idx < area.numberOfScreenGroups(); idx++) {
			ScreenStructure.ScreenGroup group = area.getScreenGroup(idx);
			String ID = "B_" + group.order;
			result.getBodyRow(idx).getCell(0).setId(ID);
			result.getBodyRow(idx).getCell(0).setValue(group.getTitle());
		}
		return result;
	}
	
	/**
	 * Same script as the list renderer, minus the callback hook and addOnMouseLeave. A "B" cell
	 * ignores the first two mouse-leave events while a B menu is open. The element with id "nav2"
	 * must exist, or attachActions throws at load time.
	 */
	private void printScripts(PrintWriter pw, String typeOfMenuElement, String menuOpenClass) {
		pw.println("<script type=\"text/javascript\">");
		pw.println("  var currentA = null;");
		pw.println("  var currentB = null;");
		pw.println("  var currentC = null;");
		pw.println("  var countRefusals = 0;");
		pw.println();
		pw.println("  function addToDebug(v, lineFeed) {");
		pw.println("  }");
		pw.println();
		pw.println("  /**");
		pw.println("   * Only close the current 'B' popout menu if the user is opening another B menu");
		pw.println("   * or the user selects another 'A' menu.");
		pw.println("   */");
		pw.println("  function closeCurrentB(menuOpening) {");
		pw.println("    var isBOn = (currentB != null);");
		pw.println("    var menuLevel = menuOpening.id.substring(0, 1);");
		pw.println("    var BID;");
		pw.println();
		pw.println("    if (menuLevel == \"B\") {");
		pw.println("      BID = menuOpening.id;");
		pw.println("      if (isBOn) {");
		pw.println("        setClosed(currentB);");
		pw.println("        currentB = null;");
		pw.println("      }");
		pw.println("      currentB = menuOpening;");
		pw.println("    }");
		pw.println();
		pw.println("    if (menuLevel == \"A\") {");
		pw.println("      if (currentA != null) {");
		pw.println("        if ((currentA != menuOpening) && isBOn) {");
		pw.println("          BID = currentB.id;");
		pw.println("          setClosed(currentB);");
		pw.println("          currentB = null;");
		pw.println("          setClosed(currentA);");
		pw.println("          currentA = null;");
		pw.println("        }");
		pw.println("      }");
		pw.println("      currentA = menuOpening;");
		pw.println("    }");
		pw.println("  }");
		pw.println();
		pw.println("  function closeMenu(menu) {");
		pw.println("    var menuLevel = menu.id.substring(0, 1);");
		pw.println("    if (menuLevel == \"B\")");
		pw.println("      if (currentB != null)");
		pw.println("        if (countRefusals < 2) {");
		pw.println("          countRefusals++;");
		pw.println("          return;");
		pw.println("        } else {");
		pw.println("          countRefusals = 0;");
		pw.println("          setClosed(currentB);");
		pw.println("          currentB = null;");
		pw.println("        }");
		pw.println("    setClosed(menu);");
		pw.println("  }");
		pw.println();
		pw.println("  function setClosed(mnu) {");
		pw.println("    mnu.className = \"\";");
		pw.println("  }");
		pw.println();
		pw.println("  function openMenu(mnu) {");
		pw.println("    closeCurrentB(mnu);");
		pw.println("    setOpen(mnu);");
		pw.println("  }");
		pw.println();
		pw.println("  function setOpen(mnu) {");
		pw.println("    mnu.className = \"" + menuOpenClass + "\";");
		pw.println("  }");
		pw.println();
		pw.println("  function attachActions() {");
		pw.println("    var sfEls = document.getElementById(\"nav\").getElementsByTagName(\"" + typeOfMenuElement + "\");");
		pw.println("    for (var i=0; i<sfEls.length; i++) {");
		pw.println("      if (sfEls[i].innerText != \"\") {");
		pw.println("        sfEls[i].onmouseover = function() {");
		pw.println("          document.body.style.cursor = 'hand';");
		pw.println("        }");
		pw.println("        sfEls[i].onmouseout = function() {");
		pw.println("          document.body.style.cursor = 'default';");
		pw.println("        }");
		pw.println("        sfEls[i].onclick = function() {");
		pw.println("          openMenu(this);");
		pw.println("        }");
		pw.println("        sfEls[i].onmouseleave = function() {");
		pw.println("          closeMenu(this);");
		pw.println("        }");
		pw.println("      }");
		pw.println("    }");
		pw.println("    sfEls = document.getElementById(\"nav2\").getElementsByTagName(\"LI\");");
		pw.println("    for (var i = 0; i < sfEls.length; i++) {");
		pw.println("      if (sfEls[i].innerText != \"\") {");
		pw.println("        sfEls[i].onmouseover = function() {");
		pw.println("          document.body.style.cursor = 'hand';");
		pw.println("        }");
		pw.println("        sfEls[i].onmouseout = function() {");
		pw.println("          document.body.style.cursor = 'default';");
		pw.println("        }");
		pw.println("        sfEls[i].onclick = function() {");
		pw.println("          openMenu(this);");
		pw.println("        }");
		pw.println("        sfEls[i].onmouseleave = function() {");
		pw.println("          closeMenu(this);");
		pw.println("        }");
		pw.println("      }");
		pw.println("    }");
		pw.println("  }");
		pw.println();
		pw.println("  if (window.addEventListener)");
		pw.println("    window.addEventListener(\"load\", attachActions, false);");
		pw.println("  window.onload = attachActions;");
		pw.println("</script>");
		pw.flush();
	}
}
