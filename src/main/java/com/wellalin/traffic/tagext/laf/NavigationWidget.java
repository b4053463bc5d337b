/*
 * Writes the navigation bar for a page as HTML into a writer. print reads the user's menu version
 * from UserPreferences, emits a stylesheet link for versions below 8, and then hands all menu
 * rendering to a NavigationWidget2 that gets the same descriptor, request wrappers and parameters.
 * doInit must run first, because it caches the security broker in authman, and printVersion3 and
 * printGuestMenu read authman. printVersion3 builds a self-contained slide-out menu: a client
 * script, a table of menu headings, one DIV per menu filtered by access rights and license flags,
 * and finally a HeaderWidget. Menu items are links built by printMenu or printLinkMenu.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.TrafficServerSecuredResource;
import com.wellalin.traffic.TrafficServerSecurityBroker;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.tagext.ConvertWriter;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.PrintWriter;
import java.io.Writer;

public class NavigationWidget extends LookAndFeelWidget {

    /**
     * Security broker used for every read and write access check. It stays null until doInit runs,
     * so the access-filtered rendering needs doInit to have been called first.
     */
    private TrafficServerSecurityBroker authman;

    /**
     * Looks up the broker once from the shared service so later checks in this widget instance
     * reuse it.
     */
    @Override
    public void doInit() throws Exception {
        authman = WimnetWebHelper.getWimnetService().getSecurityBroker();
    }

    /**
     * The stylesheet link, if any, is written before the delegate's output, so it comes first in
     * the page.
     */
    @Override
    public void print(Writer pw0) throws Exception {
        User user = getUser();
        UserPreferences prefs = new UserPreferences(user);
        // Only menu versions below 8 get the menu_winxp stylesheet. For example, version 7 writes
        // the link and then the menu, while version 8 writes only the NavigationWidget2 output.
        if (prefs.getMenuVersion() < 8) {
            printStyleSheet("menu_winxp", pw0, user);
        }
        printVersion4(pw0);
    }

    /**
     * Adapts a plain Writer to a PrintWriter through ConvertWriter.toPW and delegates, so callers
     * holding either kind of writer get the same markup.
     */
    public static void printStyleSheet(String css, Writer pw0, User user) throws Exception {
        printStyleSheet(css, ConvertWriter.toPW(pw0), user);
    }

    /**
     * Writes one link tag whose href is EXPORT_JSP followed by source, stylesheet and user query
     * parameters. For example, css "menu_winxp" and a user named "admin" give
     * ...?source=css&stylesheet=menu_winxp&user=admin.
     */
    public static void printStyleSheet(String css, PrintWriter pw, User user) throws Exception {
        pw.print("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
        pw.print(WimnetKeys.EXPORT_JSP);
        pw.print("?source=css&stylesheet=");
        pw.print(css);
        // With no user the parameter becomes user=guest, so the link always carries a user value.
        if (user != null) {
            pw.print("&user=" + user.getName());
        } else {
            pw.print("&user=" + "guest");
        }
        // println closes the href attribute and the tag, and ends the line.
        pw.println("\" />");
    }

    /**
     * Creates a new NavigationWidget2 for every call and passes it this widget's descriptor,
     * servlet wrapper, HTTP request and parameters, so it renders for the same request and user.
     * It writes straight to the caller's Writer.
     */
    private void printVersion4(Writer pw0) throws Exception {
        NavigationWidget2 nw2 = new NavigationWidget2();
        // The flag is set before init and print, so the delegate runs both with
        // overrideAllLicensesExceptTest off.
        nw2.overrideAllLicensesExceptTest = false;
        nw2.init(getDescriptor(), getBIASServletRequestWrapper(), getHttpRequest(), getParam());
        nw2.print(pw0);
    }

    /**
     * Writes the parts in a fixed order: the slide and rollover scripts, the menu constructor
     * calls, the heading table, the menu DIVs and then the header widget. The DIVs can come after
     * the constructors because each menu's load retries until its DIVs exist.
     */
    private void printVersion3(User user, PrintWriter pw) throws Exception {
        printSlideMenuScript(pw);
        printRolloverScript(pw);

        pw.println("<SCRIPT type=\"text/javascript\">");
        pw.println("<!--");
        // Left pixel position of the next slide-out menu. It starts at 9 to match the 9px spacer
        // cell and moves 130 (one menu width) only when the access check after a menu passes. For
        // example, with data management, stations and time filters but no statistics, menu1 sits
        // at 9, menu2 at 139, and menu4 and menu5 both at 269.
        int offset = 9;
        // Constructor arguments are id, direction, left, top, width and height. Each menu drops
        // down from top 19 and is 130 wide and 250 high.
        if (authman.hasReadAccess(user, TrafficServerSecuredResource.TRAFFIC_DATA_MANAGEMENT)) {
            pw.println("  new ypSlideOutMenu(\"menu1\", \"down\", " + offset + ",   19, 130, 250)");
            if (authman.hasReadAccess(user, TrafficServerSecuredResource.STATIONS) || authman.hasReadAccess(user, TrafficServerSecuredResource.DATASOURCES)) {
                offset += 130;
            }
            pw.println("  new ypSlideOutMenu(\"menu2\", \"down\", " + offset + ", 19, 130, 250)");
            if (authman.hasReadAccess(user, TrafficServerSecuredResource.TIMEFILTERS)) {
                offset += 130;
            }
            pw.println("  new ypSlideOutMenu(\"menu4\", \"down\", " + offset + ", 19, 130, 250)");
            if (authman.hasReadAccess(user, TrafficServerSecuredResource.STATISTICS)) {
                offset += 130;
            }
            pw.println("  new ypSlideOutMenu(\"menu5\", \"down\", " + offset + ", 19, 130, 250)");
        } else {
            pw.println("  new ypSlideOutMenu(\"menu1\", \"down\", " + offset + ",   19, 130, 250)");
        }
        pw.println("// -->");
        pw.println("</SCRIPT>");

        pw.println("<table width=\"100%\" class=\"navmenu\" cellpadding=\"0\" cellspacing=\"0\">");
        pw.println("  <tr>");
        pw.println("    <td colspan=\"9\"><img src=\"res/spacer.gif\" width=\"9\" height=\"4\"></td>");
        pw.println("  </tr>");
        pw.println("  <tr>");
        pw.println("    <td width=\"9\" valign=\"bottom\"> ");
        pw.println("      <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
        pw.println("        <tr>");
        pw.println("          <td><img src=\"res/spacer.gif\" width=\"9\" height=\"8\"></td>");
        pw.println("        </tr>");
        pw.println("        <tr>");
        pw.println("          <td bgcolor=\"#31415D\"><img src=\"res/spacer.gif\" width=\"1\" height=\"1\" /></td>");
        pw.println("        </tr>");
        pw.println("      </table>");
        pw.println("    </td>");
        pw.println("    <td>");
        pw.println("\t  <table cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
        pw.println("\t    <tr>");
        // Each heading cell opens its menu on click and schedules a delayed hide on mouseout. The
        // menu ids must match the constructor calls above and the DIV ids below.
        if (authman.hasReadAccess(user, TrafficServerSecuredResource.TRAFFIC_DATA_MANAGEMENT)) {
            pw.println("          <td onClick=\"ypSlideOutMenu.showMenu('menu1')\" onFocus=this.blur(); onMouseOut=\"ypSlideOutMenu.hideMenu('menu1')\" width=\"127\" class=\"navmenuoptionstart\">" + LanguageLabel.getMessage(31, user) + "</td>");
            pw.println("          <td onClick=\"ypSlideOutMenu.showMenu('menu2')\" onFocus=this.blur(); onMouseOut=\"ypSlideOutMenu.hideMenu('menu2')\" width=\"127\" class=\"navmenuoption\">" + LanguageLabel.getMessage(32, user) + "</td>");
            pw.println("          <td onClick=\"ypSlideOutMenu.showMenu('menu4')\" onFocus=this.blur(); onMouseOut=\"ypSlideOutMenu.hideMenu('menu4')\" width=\"127\" class=\"navmenuoption\">" + LanguageLabel.getMessage(33, user) + "</td>");
            pw.println("          <td onClick=\"ypSlideOutMenu.showMenu('menu5')\" onFocus=this.blur(); onMouseOut=\"ypSlideOutMenu.hideMenu('menu5')\" width=\"127\" nowrap class=\"navmenuoption\">" + LanguageLabel.getMessage(222, user) + "</td>");
        } else {
            pw.println("          <td onClick=\"ypSlideOutMenu.showMenu('menu1')\" onFocus=this.blur(); onMouseOut=\"ypSlideOutMenu.hideMenu('menu1')\" width=\"127\" class=\"navmenuoptionstart\">" + LanguageLabel.getMessage(33, getUser()) + "</td>");
        }
        pw.println("      </tr>");
        pw.println("    </table>");
        pw.println("    </td>");
        // Right-aligned cell that shows the user's name in bold, then the server and build.
        pw.println("    <td align=\"right\" nowrap><small><b>");
        // A missing profile or a non-String name value throws here and is swallowed, so the name
        // may be partly written or absent. Each missing name part is printed as &nbsp;.
        try {
            // A missing profile or a non-String name value throws, and the exception is swallowed.
            // The name can therefore be partly written or absent. Each missing name part is
            // printed as &nbsp;.
            pw.print(notNull((String) user.getProfile().get("firstname"), "&nbsp;"));
            pw.print(" ");
            pw.print(notNull((String) user.getProfile().get("lastname"), "&nbsp;"));
        } catch (Exception e) {
        }
        String serverName = WimnetWebHelper.getWimnetService().getConfiguration().getServername();
        int serverPort = WimnetWebHelper.getWimnetService().getConfiguration().getServerport();
        // Closes the bold name and prints host, port and build in brackets. For example, server
        // name "host" and port 8080 give [host:8080/B. followed by the build.
        pw.print("</b> [" + serverName + ":" + serverPort + "/B." + WimnetWebHelper.getWimnetService().getBuild() + "]");
        pw.println("</small></td>");
        // A 20px spacer cell keeps the name away from the right edge of the table.
        pw.println("    <td><img src=\"res/spacer.gif\" width=\"20\" height=\"1\" /></td>");
        pw.println("  </tr>");
        pw.println("</table>");

        // Builds four DIV pairs, menuNContainer holding menuNContent. These are the ids the client
        // script looks up in load. Within each DIV, items appear only when the listed access
        // checks and license flags pass.
        if (authman.hasReadAccess(user, TrafficServerSecuredResource.TRAFFIC_DATA_MANAGEMENT)) {
            pw.println("<DIV align=\"left\" id=menu1Container> ");
            pw.println("  <DIV align=\"left\" class=menu id=menu1Content> ");
            pw.println("    <DIV align=\"left\" class=options>");
            // The status item needs read access to data sources even though the whole menu already
            // needs data management access.
            if (authman.hasReadAccess(user, TrafficServerSecuredResource.DATASOURCES)) {
                printMenu(pw, "status", LanguageLabel.getMessage(34, user));
            }
            printMenu(pw, "files", LanguageLabel.getMessage(35, user));
            printMenu(pw, "schedule", LanguageLabel.getMessage(36, user));
            // Adding a site needs write access to stations. Viewing sites and site groups needs
            // only read access.
            if (authman.hasWriteAccess(user, TrafficServerSecuredResource.STATIONS)) {
                printMenu(pw, "newsite", LanguageLabel.getMessage(149, user));
            }
            if (authman.hasReadAccess(user, TrafficServerSecuredResource.STATIONS)) {
                printMenu(pw, "siteview", LanguageLabel.getMessage(1057, user));
                printMenu(pw, "sitegroups", LanguageLabel.getMessage(216, user));
            }
            printMenu(pw, "udvchome", LanguageLabel.getMessage(39, user));
            printMenu(pw, "hurricanemode", LanguageLabel.getMessage(133, user));
            // The survey center needs both write access to surveys and the surveys license.
            if (authman.hasWriteAccess(user, TrafficServerSecuredResource.SURVEYS) && getLicense().hasSurveys()) {
                printMenu(pw, "surveycenter", LanguageLabel.getMessage(1113, user));
            }
            // The test license alone adds these two items, with no access check.
            if (getLicense().hasTest()) {
                printMenu(pw, "wimshot", LanguageLabel.getMessage(1066, user));
                printMenu(pw, "vehiclertapplet", LanguageLabel.getMessage(658, user));
            }
            pw.println("    </DIV>");
            pw.println("  </DIV>");
            pw.println("</DIV>");

            // menu2 holds the analysis items. Volume profiles need both the AADT license and read
            // access to statistics.
            pw.println("<DIV align=\"left\" id=menu2Container> ");
            pw.println("  <DIV align=\"left\" class=menu id=menu2Content> ");
            pw.println("    <DIV align=\"left\" class=options>");
            if (getLicense().hasAADT() && authman.hasReadAccess(user, TrafficServerSecuredResource.STATISTICS)) {
                printMenu(pw, "volumeprofiles", LanguageLabel.getMessage(56, user));
            }
            printMenu(pw, "traffictags", LanguageLabel.getMessage(1014, user));
            if (authman.hasReadAccess(user, TrafficServerSecuredResource.TIMEFILTERS)) {
                printMenu(pw, "timefilter_home", LanguageLabel.getMessage(40, user));
                printMenu(pw, "timefilterauto", LanguageLabel.getMessage(48, user));
            }
            printMenu(pw, "qualitytrends", LanguageLabel.getMessage(41, user));
            printMenu(pw, "report_dataextents", LanguageLabel.getMessage(791, user));
            printMenu(pw, "shifttimes", LanguageLabel.getMessage(42, user));
            printMenu(pw, "report_duplicatedata", LanguageLabel.getMessage(773, user));
            // This item appears only when both the Aus and the Wimnet licenses are present.
            if (getLicense().hasAus() && getLicense().hasWimnet()) {
                printMenu(pw, "qaculwaydiag", LanguageLabel.getMessage(130, user));
            }
            pw.println("    </DIV>");
            pw.println("  </DIV>");
            pw.println("</DIV>");

            // menu4 holds the report and export items. Several are gated by license only, and some
            // also need read access to statistics.
            pw.println("<DIV align=\"left\" id=menu4Container> ");
            pw.println("  <DIV align=\"left\" class=menu id=menu4Content> ");
            pw.println("    <DIV align=\"left\" class=options>");
            if (getLicense().hasTrafficReports() && authman.hasReadAccess(user, TrafficServerSecuredResource.STATISTICS)) {
                printMenu(pw, "indexreppubs", LanguageLabel.getMessage(55, user));
            }
            printMenu(pw, "indexrepactual", LanguageLabel.getMessage(44, user));
            printMenu(pw, "indexreptemplates", LanguageLabel.getMessage(46, user));
            printMenu(pw, "export", LanguageLabel.getMessage(45, user));
            if (getLicense().hasAADT() && authman.hasReadAccess(user, TrafficServerSecuredResource.STATISTICS)) {
                printMenu(pw, "report/adtestimates", LanguageLabel.getMessage(91, user));
            }
            if (getLicense().hasFHWA()) {
                printMenu(pw, "fhwasubmit", LanguageLabel.getMessage(144, user));
                // The 2022 submission item also needs the service's compatibility settings to
                // report 2022 TMG exports. It appears only inside the FHWA license block.
                if (WimnetWebHelper.getWimnetService().getCompatibility().has2022TMGExports()) {
                    printMenu(pw, "fhwasubmit2022", LanguageLabel.getMessage(2317, user));
                }
                printMenu(pw, "dg2002", LanguageLabel.getMessage(147, user));
            }
            if (getLicense().hasRSA()) {
                printMenu(pw, "sanralsubmit", LanguageLabel.getMessage(949, user));
            }
            if (getLicense().hasAus() && getLicense().hasWimnet()) {
                printMenu(pw, "publishaustwim", LanguageLabel.getMessage(370, user));
            }
            pw.println("    </DIV>");
            pw.println("  </DIV>");
            pw.println("</DIV>");

            // menu5 holds the support and settings items. The support, options, pau and license
            // entries always appear. The other entries depend on licenses and, for user
            // management, on read access.
            pw.println("<DIV align=\"left\" id=menu5Container> ");
            pw.println("  <DIV align=\"left\" class=menu id=menu5Content> ");
            pw.println("    <DIV align=\"left\" class=options>");
            printLinkMenu(pw, supportLink(user), LanguageLabel.getMessage(49, user), true);
            printMenu(pw, "options", LanguageLabel.getMessage(50, user));
            if (getLicense().hasSytaTor()) {
                // Unlike printMenu items, this is an absolute connector link that names the
                // stylesheet page as a parameter and opens in a separate target.
                printLinkMenu(pw, WimnetKeys.CONNECTOR_JSP + "?actionid=availablereports&stylesheet=" + WimnetKeys.STYLESHEET_JSP, LanguageLabel.getMessage(1104, user), true);
            }
            if (getLicense().hasUserMan() && authman.hasReadAccess(user, TrafficServerSecuredResource.USER_MANAGEMENT)) {
                printMenu(pw, "userman", LanguageLabel.getMessage(52, user));
            }
            if (getLicense().hasWimnet()) {
                printMenu(pw, "databases", LanguageLabel.getMessage(53, user));
                printMenu(pw, "archive", LanguageLabel.getMessage(1083, user));
            }
            printMenu(pw, "pau", LanguageLabel.getMessage(400, user));
            printMenu(pw, "license", LanguageLabel.getMessage(51, user));
            pw.println("    </DIV>");
            pw.println("  </DIV>");
            pw.println("</DIV>");
        } else {
            // Fills the single menu1 created for users without data management access.
            printGuestMenu(pw, user);
        }

        // The header widget is rendered after the menus with the same request context and writes
        // to the same PrintWriter.
        HeaderWidget hw = new HeaderWidget(user);
        hw.print(getDescriptor(), getBIASServletRequestWrapper(), getHttpRequest(), getParam(), pw);
    }

    /**
     * Writes only menu1, matching the single constructor call made for users without data
     * management access. Published reports also need the traffic reports license and read access
     * to statistics.
     */
    private void printGuestMenu(PrintWriter pw, User user) throws Exception {
        pw.println("<DIV align=\"left\" id=menu1Container> ");
        pw.println("  <DIV align=\"left\" class=menu id=menu1Content> ");
        pw.println("    <DIV align=\"left\" class=options>");
        if (getLicense().hasTrafficReports() && authman.hasReadAccess(user, TrafficServerSecuredResource.STATISTICS)) {
            printMenu(pw, "indexreppubs", LanguageLabel.getMessage(55, user));
        }
        printMenu(pw, "indexrepactual", LanguageLabel.getMessage(44, user));
        printLinkMenu(pw, supportLink(user), LanguageLabel.getMessage(49, user), true);
        pw.println("    </DIV>");
        pw.println("  </DIV>");
        pw.println("</DIV>");
    }

    /**
     * Asks the configured online support service for the customer home link for this user. Both
     * the full and the guest menu use it.
     */
    private String supportLink(User user) throws Exception {
        return WimnetWebHelper.getWimnetService().getConfiguration().getOnlineSupport().getCustomerHome(user);
    }

    // Client-side script for the slide-out menus; each menu expects a "<id>Container" DIV holding a "<id>Content" DIV.
    private void printSlideMenuScript(PrintWriter pw) throws Exception {
        pw.println("<SCRIPT type=\"text/javascript\">");
        pw.println("<!--");
        // Registry maps each menu id to its instance. showMenu walks it to hide every other menu.
        pw.println("  ypSlideOutMenu.Registry = []");

        // Animation length, a 200 ms delay before hiding, and a 10 ms interval between animation
        // ticks.
        pw.println("  ypSlideOutMenu.aniLen = 450;");
        pw.println("  ypSlideOutMenu.hideDelay = 200;");
        pw.println("  ypSlideOutMenu.minCPUResolution = 10;");

        pw.println();
        pw.println("  function ypSlideOutMenu(id, dir, left, top, width, height) {");
        // Browser capability flags. If none of the three object models is present, the constructor
        // does nothing, and no style or menu is created.
        pw.println("    this.ie = document.all ? 1 : 0");
        pw.println("    this.ns4 = document.layers ? 1 : 0");
        pw.println("    this.dom = document.getElementById ? 1 : 0");
        pw.println("    if (this.ie || this.ns4 || this.dom) {");
        pw.println("      this.id = id");
        pw.println("      this.dir = dir");
        pw.println("      this.orientation = dir == \"left\" || dir == \"right\" ? \"h\" : \"v\"");
        pw.println("      this.dirType = dir == \"right\" || dir == \"down\" ? \"-\" : \"+\"");
        pw.println("      this.dim = this.orientation == \"h\" ? width : height");
        pw.println("      this.hideTimer = false");
        pw.println("      this.aniTimer = false");
        pw.println("      this.open = false");
        pw.println("      this.over = false");
        pw.println("      this.startTime = 0");
        // gRef names a global variable for the instance, for example ypSlideOutMenu_menu1 for id
        // menu1. String-based timers such as load retries and slide ticks reach the instance
        // through it.
        pw.println("      this.gRef = \"ypSlideOutMenu_\"+id");
        pw.println();
        pw.println("      eval(this.gRef+\"=this\")");
        pw.println("      ypSlideOutMenu.Registry[id] = this");
        pw.println();

        pw.println("      var d = document");
        // Writes a style block while the page is parsing. The container starts hidden, positioned
        // at left and top, and both DIVs are clipped to width by height. For menu1 at 9 and 19
        // this gives #menu1Container left:9px top:19px.
        pw.println("      d.write('<style type=\"text/css\">')");
        pw.println("      d.write('#' + this.id + 'Container { visibility:hidden; ')");
        pw.println("      d.write('left:' + left + 'px; ')");
        pw.println("      d.write('top:' + top + 'px; ')");
        pw.println("      d.write('overflow:hidden; }')");
        pw.println("      d.write('#' + this.id + 'Container, #' + this.id + 'Content { position:absolute; ')");
        pw.println("      d.write('width:' + width + 'px; ')");
        pw.println("      d.write('height:' + height + 'px; ')");
        pw.println("      d.write('clip:rect(0 ' + width + ' ' + height + ' 0); ')");
        pw.println("      d.write('z-index=6; ')");
        pw.println("      d.write('}')");
        pw.println("      d.write('</style>')");
        pw.println("      this.load()");
        pw.println("    }");
        pw.println("  }");

        // Finds the container and content DIVs in the browser's object model. If either is
        // missing, load retries itself every 100 ms through the global name until both exist.
        pw.println("  ypSlideOutMenu.prototype.load = function() {");
        pw.println("    var d = document");
        pw.println("    var lyrId1 = this.id + \"Container\"");
        pw.println("    var lyrId2 = this.id + \"Content\"");
        pw.println("    var obj1 = this.dom ? d.getElementById(lyrId1) : this.ie ? d.all[lyrId1] : d.layers[lyrId1]");
        pw.println();
        pw.println("    if (obj1)");
        pw.println("      var obj2 = this.ns4 ? obj1.layers[lyrId2] : this.ie ? d.all[lyrId2] : d.getElementById(lyrId2)");
        pw.println("    var temp");
        pw.println("    if (!obj1 || !obj2)");
        pw.println("      window.setTimeout(this.gRef + \".load()\", 100)");
        pw.println("    else {");
        pw.println("      this.container = obj1");
        pw.println("      this.menu = obj2");
        pw.println("      this.style = this.ns4 ? this.menu : this.menu.style");
        // homePos is 0 minus the dimension for down and right menus. For a 250-high menu that
        // gives -250, which puts the content above the clipped container. outPos 0 is the fully
        // shown position.
        pw.println("      this.homePos = eval(\"0\" + this.dirType + this.dim)");
        pw.println("      this.outPos = 0");
        pw.println("      this.accelConst = (this.outPos - this.homePos) / ypSlideOutMenu.aniLen / ypSlideOutMenu.aniLen ");
        pw.println("      if (this.ns4)");
        pw.println("         this.menu.captureEvents(Event.MOUSEOVER | Event.MOUSEOUT);");
        pw.println("      this.menu.onmouseover = new Function(\"ypSlideOutMenu.showMenu('\" + this.id + \"')\")");
        pw.println("      this.menu.onmouseout = new Function(\"ypSlideOutMenu.hideMenu('\" + this.id + \"')\")");
        // Calling endSlide with open still false moves the menu to homePos and hides it, so every
        // menu starts closed.
        pw.println("      this.endSlide()");
        pw.println("    }");
        pw.println("  }");

        // Marks the menu as hovered, hides all other menus, and cancels its pending hide. It
        // starts opening only when it is closed and no animation is running.
        pw.println("  ypSlideOutMenu.showMenu = function(id) {");
        pw.println("    window.status = id");
        pw.println("    var reg = ypSlideOutMenu.Registry");
        pw.println("    var obj = ypSlideOutMenu.Registry[id]");
        pw.println("    if (obj.container) {");
        pw.println("      obj.over = true");
        pw.println("      for (menu in reg) if (id != menu) ypSlideOutMenu.hide(menu)");
        pw.println("      if (obj.hideTimer) { reg[id].hideTimer = window.clearTimeout(reg[id].hideTimer) }");
        pw.println("      if (!obj.open && !obj.aniTimer) reg[id].startSlide(true)");
        pw.println("    }");
        pw.println("  }");

        // Rather than hiding at once, it restarts a timer for hideDelay. Moving back onto the
        // heading or the menu within 200 ms cancels the hide through showMenu.
        pw.println("  ypSlideOutMenu.hideMenu = function(id) {");
        pw.println("    var obj = ypSlideOutMenu.Registry[id]");
        pw.println("    if (obj.container) {");
        pw.println("      if (obj.hideTimer) window.clearTimeout(obj.hideTimer)");
        pw.println("      obj.hideTimer = window.setTimeout(\"ypSlideOutMenu.hide('\" + id + \"')\", ypSlideOutMenu.hideDelay);");
        pw.println("    }");
        pw.println("  }");

        // Clears the hover flag and any hide timer, then starts closing if the menu is open and
        // not animating.
        pw.println("ypSlideOutMenu.hide = function(id)");
        pw.println("{");
        pw.println("var obj = ypSlideOutMenu.Registry[id]");
        pw.println("obj.over = false");
        pw.println("if (obj.hideTimer) window.clearTimeout(obj.hideTimer)");
        pw.println("obj.hideTimer = 0");
        pw.println("if (obj.open && !obj.aniTimer) obj.startSlide(false)");
        pw.println("}");

        // Records the target state and shows the container before opening. It then runs slide on
        // an interval through the global name.
        pw.println("ypSlideOutMenu.prototype.startSlide = function(open) {");
        pw.println("this.open = open");
        pw.println("if (open) this.setVisibility(true)");
        pw.println("this.startTime = (new Date()).getTime() ");
        pw.println("this.aniTimer = window.setInterval(this.gRef + \".slide()\", ypSlideOutMenu.minCPUResolution)");
        pw.println("}");

        // slide goes straight to endSlide, so the menu jumps to its end position on the first
        // tick.
        pw.println("ypSlideOutMenu.prototype.slide = function() {");
        pw.println("this.endSlide()");
        pw.println("}");

        pw.println("ypSlideOutMenu.prototype.endSlide = function() {");
        // Assigning the return value of the clear call (undefined) resets aniTimer, so showMenu
        // and hide treat the animation as finished.
        pw.println("this.aniTimer = window.clearTimeout(this.aniTimer)");
        pw.println("this.moveTo(this.open ? this.outPos : this.homePos)");
        pw.println("if (!this.open) this.setVisibility(false)");
        // If the hover state changed while the menu moved, for example the mouse left during
        // opening, a new slide starts toward the hovered state.
        pw.println("if ((this.open && !this.over) || (!this.open && this.over)) {");
        pw.println("this.startSlide(this.over)");
        pw.println("}");
        pw.println("}");

        pw.println("ypSlideOutMenu.prototype.setVisibility = function(bShow) { ");
        pw.println("var s = this.ns4 ? this.container : this.container.style");
        pw.println("s.visibility = bShow ? \"visible\" : \"hidden\"");
        pw.println("}");

        pw.println("ypSlideOutMenu.prototype.moveTo = function(p) { ");
        pw.println("this.style[this.orientation == \"h\" ? \"left\" : \"top\"] = p");
        pw.println("}");

        pw.println("ypSlideOutMenu.prototype.getPos = function(c) {");
        pw.println("return parseInt(this.style[c])");
        pw.println("}");
        pw.println("// -->");
        pw.println("</SCRIPT>");

    }

    /**
     * Rollover helpers. MM_swapImage saves each image's original source in oSrc before swapping
     * it. MM_swapImgRestore puts back every image recorded in document.MM_sr. MM_preloadImages
     * caches images, and MM_findObj finds elements by name across frames, forms, layers and ids.
     */
    private void printRolloverScript(PrintWriter pw) throws Exception {
        pw.println("<SCRIPT type=\"text/javascript\">");
        pw.println("<!--");
        pw.println("function MM_swapImgRestore() { //v3.0");
        pw.println("  var i,x,a=document.MM_sr; for(i=0;a&&i<a.length&&(x=a[i])&&x.oSrc;i++) x.src=x.oSrc;");
        pw.println("}");
        pw.println();
        pw.println("function MM_preloadImages() { //v3.0");
        pw.println("  var d=document; if(d.images){ if(!d.MM_p) d.MM_p=new Array();");
        pw.println("    var i,j=d.MM_p.length,a=MM_preloadImages.arguments; for(i=0; i<a.length; i++)");
        pw.println("    if (a[i].indexOf(\"#\")!=0){ d.MM_p[j]=new Image; d.MM_p[j++].src=a[i];}}");
        pw.println("}");
        pw.println();
        pw.println("function MM_findObj(n, d) { //v4.0");
        pw.println("  var p,i,x;  if(!d) d=document; if((p=n.indexOf(\"?\"))>0&&parent.frames.length) {");
        pw.println("    d=parent.frames[n.substring(p+1)].document; n=n.substring(0,p);}");
        pw.println("  if(!(x=d[n])&&d.all) x=d.all[n]; for (i=0;!x&&i<d.forms.length;i++) x=d.forms[i][n];");
        pw.println("  for(i=0;!x&&d.layers&&i<d.layers.length;i++) x=MM_findObj(n,d.layers[i].document);");
        pw.println("  if(!x && document.getElementById) x=document.getElementById(n); return x;");
        pw.println("}");
        pw.println("");
        pw.println("function MM_swapImage() { //v3.0");
        // Arguments come in triples, and only the first (element name) and third (new source) of
        // each are used. MM_sr is replaced on each call, so restore undoes only the latest swap.
        pw.println("  var i,j=0,x,a=MM_swapImage.arguments; document.MM_sr=new Array; for(i=0;i<(a.length-2);i+=3)");
        pw.println("   if ((x=MM_findObj(a[i]))!=null){document.MM_sr[j++]=x; if(!x.oSrc) x.oSrc=x.src; x.src=a[i+2];}");
        pw.println("}");
        pw.println("// -->");
        pw.println("</SCRIPT>");
    }

    /**
     * Returns defaultValue only for null. An empty string is returned as is.
     */
    private String notNull(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * Uses the link as given, unlike printMenu. With openNewWindow, the named target "_none" makes
     * the browser open, or reuse, a separate window with that name.
     */
    private void printLinkMenu(PrintWriter pw, String link, String title, boolean openNewWindow) throws Exception {
        pw.print("<A href=\"");
        pw.print(link);
        pw.print('"');
        if (openNewWindow) {
            pw.print(" target=\"_none\"");
        }
        pw.print('>');
        pw.print(title);
        pw.println("</A>");
    }

    /**
     * Builds an IP_JSP action link. For example, link "files" gives IP_JSP?actionid=files, with
     * the title as the anchor text.
     */
    private void printMenu(PrintWriter pw, String link, String title) throws Exception {
        pw.print("<A href=\"");
        pw.print(WimnetKeys.IP_JSP);
        pw.print("?actionid=");
        pw.print(link);
        pw.print("\">");
        pw.print(title);
        pw.println("</A>");
    }

}
