/*
 * Writes an HTML menu bar as nested unordered lists, preceded by a block of inline JavaScript that
 * opens and closes the popout menus on click and mouse leave. render first has printScripts
 * collect the script lines into a list and writes them inside a script element. It then walks the
 * structure's areas, screen groups and screens, writing A, B and C level list items. Their id
 * prefixes (A_, B_, C_, L_) are read back by the script with substring(0, 1) to decide which level
 * a menu belongs to. The script keeps the currently open A and B items in page-level variables
 * shared by its open and close functions.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.productsupport.ScreenStructure;
import com.wellalin.traffic.WimnetKeys;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

class RenderMenu_AsListObject extends AbstractMenuRenderer {
	public void render(PrintWriter pw, boolean addHTMLLinks, boolean exposeJSP, String onOpenOrCloseMenu, ScreenStructure structure) {
		List<String> js = new ArrayList<>();
		// "LI" selects which elements inside #nav receive handlers, and "sfhover" is the class set
		// on an opened item. When onOpenOrCloseMenu is non-null, it is the name of a page function
		// called with (level, isOpen).
		printScripts(js, "LI", "sfhover", onOpenOrCloseMenu);
		
		pw.println("<script type=\"text/javascript\">");
		for (String s : js) {
			pw.println(s);
		}
		pw.println("</script>");
		pw.flush();

		// The id "nav" is what attachActions looks up with getElementById, so renaming it here
		// stops any handlers from being attached to the A and B items.
		pw.println("<ul id=\"nav\" style=\"white-space: nowrap;\">");
		for (int idA = 0; idA < structure.numberOfAreas(); idA++) {
			ScreenStructure.Area A = structure.getArea(idA);
			addMenuToBar(pw, A, addHTMLLinks, exposeJSP);
		}
		pw.println("</ul>");
		
		pw.flush();
	}
	
	// -----------------------------------------------------------------
	// Private part
	// -----------------------------------------------------------------
	/**
	 * Add an area (represented by the 'A' level) with its menu items
	 * (represented by the 'B' level) to the menu bar.
	 */
	private void addMenuToBar(PrintWriter pw, ScreenStructure.Area area, boolean addHTMLLinks, boolean exposeJSP) {
		// The leading 'A' is what closeCurrentB tests to treat this item as top level, and the
		// optional callback then reports it as level 1; for example, order 3 gives "A_3".
		String ID = "A_" + area.order;

			// -----------------------------------------------------------------
			// A Menu
			// -----------------------------------------------------------------
		String line = "  <li notab=\"notab\" id=\"" + ID + "\"><p>" + area.getTitle() + "</p>";
		pw.println(line);

		// Print out each menu item associated with the 'A'
		// -----------------------------------------------------------------
		// B Menu
		// -----------------------------------------------------------------
		pw.println("  <ul>");
		// Each screen group becomes one B item; an area with no groups still emits an empty inner
		// ul.
		for (int i = 0; i < area.numberOfScreenGroups(); i++) {
			ScreenStructure.ScreenGroup group = area.getScreenGroup(i);
			addItemToMenu(pw, group, addHTMLLinks, exposeJSP);
		}
		pw.println("  </ul>");
		pw.println("  </li><!-- AREA: " + area.getTitle() + " -->");
	}
	
	/**
	 * Groups whose hasMenu is false emit nothing. A group with titleId 0 becomes a separator only
	 * when addHTMLLinks is true; otherwise it falls through to the B branch and is rendered like a
	 * titled group. For example, order 7 with links on gives an hr item with id "L_7".
	 */
	private void addItemToMenu(PrintWriter pw, ScreenStructure.ScreenGroup group, boolean addHTMLLinks, boolean exposeJSP) {
		String ID;
		if (group.hasMenu()) {
			if ((group.titleId == 0) && addHTMLLinks) {
				ID = "L_" + group.order;
					// Item without a title, so give horizontal line
				pw.println( "    <li notab=\"notab\" id=\"" + ID + "\"><hr class=\"utilLine\" /></li>" );
			} else {
				ID = "B_" + group.order;
				// A group with screens gets a nested list of C items. One with no screens but an
				// internal menu gets a single linked item, and one with neither emits nothing.
				if (group.numberOfScreens() > 0) {
						// This item has no link, but does have a submenu associated with it
					pw.print("    <li notab=\"notab\" id=\"" + ID + "\">");
					if (addHTMLLinks) {
						// The Subs anchor has no href, so opening the submenu depends on the li
						// onclick handler set by attachActions.
						pw.print("<a notab=\"notab\" class=\"Subs\">");
						pw.print(group.getTitle());
						pw.println("</a>");
					} else {
						pw.println(group.getTitle());
					}
					pw.println("    <ul>");
					for (int idC = 0; idC < group.numberOfScreens(); idC++) {
						addSubMenus(pw, group.getScreen(idC), addHTMLLinks, exposeJSP);
					}
					pw.println("    </ul>");
					pw.println("    </li><!-- " + group.getTitle() + " -->");
				} else if (group.hasInternalMenu()) {
						// This item has a link associated with it but no submenu
						// So give a linked title
					pw.println(makeLIWithLink(group, ID, addHTMLLinks, exposeJSP));
				}
			}
		}
	}
		
	/**
	 * Without links, this emits the title, plus " <id>.jsp" when exposeJSP is set and id is
	 * non-null; for example, id "abc" gives "Title abc.jsp". With links, a null getLink yields an
	 * href to WimnetKeys.IP_JSP carrying the id as actionid, while a non-null link is placed
	 * verbatim in onclick as script.
	 */
	private String makeLIWithLink(ScreenStructure.StructureObject obj, String ID, boolean addHTMLLinks, boolean exposeJSP) {
		StringBuffer line = new StringBuffer();
		
		line.append("      <li notab=\"notab\" id=\"");
		line.append(ID);
		line.append("\">");
		if (!addHTMLLinks) {
			line.append(obj.getTitle());
			if (exposeJSP && (obj.id != null))
				line.append(" " + obj.id + ".jsp");
		} else {
			if (obj.getLink() == null) {
				line.append("<a notab=\"notab\" href=\"");
				line.append(WimnetKeys.IP_JSP);
				line.append("?actionid=");
				line.append(obj.id);
				line.append("\">");
				line.append(obj.getTitle());
				line.append("</a>");
			} else {
				line.append("<a notab=\"notab\" onclick=\"");
				line.append(obj.getLink());
				line.append("\">");
				line.append(obj.getTitle());
				line.append("</a>");
			}
		}
		line.append("</li>");
		return line.toString();
	}

	private void addSubMenus(PrintWriter pw, ScreenStructure.Screen screen, boolean addHTMLLinks, boolean exposeJSP) {
		String ID;
		// Unlike groups, screens with titleId 0 always become separators, whatever the value of
		// addHTMLLinks.
		if (screen.titleId == 0) {
			ID = "L_" + screen.order;
			pw.println( "      <li notab=\"notab\" id=\"" + ID + "\"><hr class=\"utilLine\" /></li>" );
		} else {
			ID = "C_" + screen.order;
			pw.println(makeLIWithLink(screen, ID, addHTMLLinks, exposeJSP));
		}
		pw.flush();
	}

	private void printScripts(List<String> js, String typeOfMenuElement, String menuOpenClass, String onOpenOrCloseMenu) {
		// currentA and currentB hold the open A and B elements, and countRefusals counts
		// mouse-leave events on B items that were ignored.
		js.add("  var currentA = null;");
		js.add("  var currentB = null;");
		js.add("  var currentC = null;");
		js.add("  var countRefusals = 0;");
		js.add("  function addToDebug(v, lineFeed) {");
		js.add("  }");
		
		js.add("  /**");
		js.add("   * Only close the current 'B' popout menu if the user is opening another B menu");
		js.add("   * or the user selects another 'A' menu.");
		js.add("   */");
		// Opening a B closes the previously open B first. Opening a different A closes both the
		// open B and the previous A, but only when some B is open. The opened element is then
		// recorded as current.
		js.add("  function closeCurrentB(menuOpening) {");
		js.add("    var isBOn = (currentB != null);");
		js.add("    var menuLevel = menuOpening.id.substring(0, 1);");
		js.add("    var BID;");
		js.add("    if (menuLevel == \"B\") {");
		js.add("      BID = menuOpening.id;");
		js.add("      if (isBOn) {");
		js.add("        setClosed(currentB);");
		js.add("        currentB = null;");
		js.add("      }");
		js.add("      currentB = menuOpening;");
		js.add("    }");
		
		js.add("    if (menuLevel == \"A\") {");
		js.add("      if (currentA != null) {");
		js.add("        if ((currentA != menuOpening) && isBOn) {");
		js.add("          BID = currentB.id;");
		js.add("          setClosed(currentB);");
		js.add("          currentB = null;");
		js.add("          setClosed(currentA);");
		js.add("          currentA = null;");
		js.add("        }");
		js.add("      }");
		js.add("      currentA = menuOpening;");
		js.add("    }");
		js.add("  }");
		
		// Leaving a B while one is open is ignored twice, and closes on the third leave: the count
		// goes 0 to 1 and returns, 1 to 2 and returns, then at 2 it resets to 0 and closes
		// currentB. The unbraced nested ifs mean that leaving an A or C item closes it at once.
		js.add("  function closeMenu(menu) {");
		js.add("    var menuLevel = menu.id.substring(0, 1);");
		js.add("    if (menuLevel == \"B\")");
		js.add("      if (currentB != null)");
		js.add("        if (countRefusals < 2) {");
		js.add("          countRefusals++;");
		js.add("          return;");
		js.add("        } else {");
		js.add("          countRefusals = 0;");
		js.add("          setClosed(currentB);");
		js.add("          currentB = null;");
		js.add("        }");
		js.add("    setClosed(menu);");
		js.add("  }");
		
		js.add("  function setClosed(mnu) {");
		js.add("    mnu.className = \"\";");
		// The callback lines are emitted only for a non-null name. Level is 1 for ids starting
		// with 'A' and 2 for every other id, C items included.
		if (onOpenOrCloseMenu!= null) {
			js.add("    var menuLevel = mnu.id.substring(0, 1) == 'A' ? 1 : 2;");
			js.add("    " + onOpenOrCloseMenu + "(menuLevel, false);");
		}
		js.add("  }");
		
		js.add("  function openMenu(mnu) {");
		js.add("    closeCurrentB(mnu);");
		js.add("    setOpen(mnu);");
		js.add("  }");
		
		js.add("  function setOpen(mnu) {");
		js.add("    mnu.className = \"" + menuOpenClass + "\";");
		if (onOpenOrCloseMenu!= null) {
			js.add("    var menuLevel = mnu.id.substring(0, 1) == 'A' ? 1 : 2;");
			js.add("    " + onOpenOrCloseMenu + "(menuLevel, true);");
		}
		js.add("  }");
		
		js.add("  function addOnMouseLeave(element, onmouseleave) {");
		js.add("    element.onmouseleave = onmouseleave;");
		js.add("  }");
		
		// Recursively stamps every descendant element with a logicalParentId attribute equal to
		// the given parent's id; text nodes, which lack setAttribute, are skipped.
		js.add("  function setLogicalParent(root, logicalParent) {");
		js.add("    var children=root.childNodes;");
		js.add("    if (!children) return;");
		js.add("    for (var i=0, count=children.length; i<count; i++) {");
		js.add("      var child = children[i];");
		js.add("      if (!child.setAttribute) continue;");
		js.add("      child.setAttribute(\"logicalParentId\", logicalParent.id);");
		js.add("      setLogicalParent(child, logicalParent);");
		js.add("    }");
		js.add("  }");
		
		js.add("  function attachActions() {");
		js.add("    var sfEls = document.getElementById(\"nav\").getElementsByTagName(\"" + typeOfMenuElement + "\");");
		js.add("    for (var i=0; i<sfEls.length; i++) {");
		// Separator items contain only an hr and so have empty innerText, which means they receive
		// no handlers.
		js.add("      if (sfEls[i].innerText != \"\") {");
		js.add("        sfEls[i].onmouseover = function() {");
		js.add("          document.body.style.cursor = 'hand';");
		js.add("        }");
		js.add("        sfEls[i].onmouseout = function() {");
		js.add("          document.body.style.cursor = 'default';");
		js.add("        }");
		js.add("        sfEls[i].onclick = function() {");
		js.add("          openMenu(this);");
		js.add("        }");
		js.add("        addOnMouseLeave(sfEls[i], function() {closeMenu(this);});");
		js.add("      }");
		js.add("    }");

		// -----------------------------------------------------------------------
		// The same handlers are attached to the LI elements of the "nav2" menu.
		// -----------------------------------------------------------------------
		js.add("    sfEls = document.getElementById(\"nav2\").getElementsByTagName(\"LI\");");
		// The LI items of a "nav2" element get the same handlers. This always uses LI, regardless
		// of typeOfMenuElement.
		js.add("    for (var i = 0; i < sfEls.length; i++) {");
		js.add("      if (sfEls[i].innerText != \"\") {");
		js.add("        sfEls[i].onmouseover = function() {");
		js.add("          document.body.style.cursor = 'hand';");
		js.add("        }");
		js.add("        sfEls[i].onmouseout = function() {");
		js.add("          document.body.style.cursor = 'default';");
		js.add("        }");
		js.add("        sfEls[i].onclick = function() {");
		js.add("          openMenu(this);");
		js.add("        }");
		js.add("        sfEls[i].onmouseleave = function() {");
		js.add("          closeMenu(this);");
		js.add("        }");
		js.add("      }");
		js.add("    }");
		js.add("  }");
		
		// Where addEventListener exists, attachActions can run twice on load; each run assigns the
		// same handler properties again.
		js.add("  if (window.addEventListener)");
		js.add("    window.addEventListener(\"load\", attachActions, false);");
		js.add("  window.onload = attachActions;");
	}
}
