/*
 * Builds a per-user navigation menu, caches it as an HTML file in the user's menu folder, and
 * writes that HTML followed by the header widget into the page. A menu is built in three stages.
 * First, structure properties lines for areas, screen groups and screens are written to a file
 * while their label ids are collected. Next, a ScreenStructure is loaded from that file and the
 * resolved titles, then sorted. Finally, data sources, automation definitions, stored queries and
 * custom links are added to the in-memory structure, and a renderer turns it into HTML. A shared
 * ScreenCounter supplies every order and dynamic title id.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.productsupport.ScreenStructure;
import com.wellalin.productsupport.ScreenStructure.Area;
import com.wellalin.productsupport.ScreenStructure.Screen;
import com.wellalin.productsupport.ScreenStructure.ScreenGroup;
import com.wellalin.traffic.ApplicationFeatureMenuSystem.ApplicationFeatureMenu;
import com.wellalin.traffic.ApplicationFeatureMenuSystem.ApplicationFeatureMenuType;
import com.wellalin.traffic.ExternalLink;
import com.wellalin.traffic.ExternalLinkLocationType;
import com.wellalin.traffic.TrafficServerSecuredResource;
import com.wellalin.traffic.TrafficServerSecurityBroker;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions._UpdateOptions.TSProgramOption;
import com.wellalin.traffic.bp.BusinessProcessAutomationManager;
import com.wellalin.traffic.bp.BusinessProcessDefinition;
import com.wellalin.traffic.processor.DataLoader;
import com.wellalin.traffic.processor.DataSourceProperties;
import com.wellalin.traffic.tagext.ConvertWriter;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.thirdparty.google.GoogleMapsURL;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class NavigationWidget2 extends LookAndFeelWidget {

	/**
	 * Set only in doInit; the static documentation helpers create instances without calling
	 * doInit, so it is null there and every use in the structure builders is guarded by
	 * overrideAllLicensesExceptTest.
	 */
	protected TrafficServerSecurityBroker authman;
	/**
	 * Copied into the header widget options on every print call.
	 */
	private int MONITOR_VERSION = 3;
	
	/**
	 * Title text stored under key title.0, the title id every divider is written with.
	 */
	private String DIVIDER = "space";
	/**
	 * Name of the structure properties file written into the menu folder on each rebuild and read
	 * back by ScreenStructure.
	 */
	private String STRUCTUREFILE = "menu4structure.properties";
	private String TITLEFILE = "menu4titles.properties";
	/**
	 * Name of the cached menu HTML file; as long as it exists in the user's menu folder, print
	 * reuses it instead of rebuilding the menu.
	 */
	private String MENUFILE = "menu.html";
	
	/**
	 * When true, each license and permission check written as "overrideAllLicensesExceptTest ||
	 * ..." passes, so all licensed items appear; items gated only by addTestLicense still depend
	 * on that argument.
	 */
	public boolean overrideAllLicensesExceptTest = false;
	
	@Override
	public void doInit() throws Exception {		
		authman = getService().getSecurityBroker();
	}

	@Override
	public void print(Writer w) throws Exception {
		// When there is no user, the message is looked up with a null user and nothing else,
		// neither menu nor header, is printed.
		PrintWriter jsp = ConvertWriter.toPW(w);
		User user = getUser();
		if (user == null) {
			jsp.print("<b>");
			jsp.print(LanguageLabel.getMessage(5, user));
			jsp.println("</b>");
			return;
		}
		
		// The smn and stb request parameters default to true, so the menu and toolbar only
		// disappear when a request explicitly turns them off.
		boolean showMenu = super.getBIASServletRequestWrapper().getParameter("smn", true);
		boolean printCustomLinks = true;
		
		// Optional script hook taken from a request attribute; it is only used when the menu HTML
		// has to be generated, so a cached file keeps whatever hook it was built with.
		String onOpenOrCloseMenu = (String)(super.getHttpRequest().getAttribute("onmenuclick"));
		
		// Both the menu HTML and the header widget go through this writer, so the header always
		// follows the menu in the output.
		PrintWriter pw = new PrintWriter(jsp);
		
		if (showMenu) {
			// if html file already exists, then don't regenerate/print ...
			File menuFile = getMenuHTMLFile(user);
			// Generation is skipped entirely while the file exists; the file has to be removed, or
			// printMenusToHTMLFile called, for menu or permission changes to show up.
			if (!menuFile.exists()) {			
				// Dividers, custom links and the surrounding table are always on for the page
				// menu, and the test-license items follow the current license.
				printMenusToHTMLFile(user, getLicense().hasTest(), true, printCustomLinks, true, false, onOpenOrCloseMenu, menuFile);
			}
			loadMenusFromHTMLFile(menuFile, pw);
		}
		HeaderWidget hw = new HeaderWidget(user);
		// The header widget gets the location combo box only when a descriptor is present and says
		// lanes may change in context.
		hw.options.MONITOR_VERSION = MONITOR_VERSION;
		hw.options.addLocationComboBox = false;
		if (getDescriptor() != null) {
			hw.options.addLocationComboBox = getDescriptor().changeLanesInContext();
		}
		
		hw.options.showToolbar = super.getBIASServletRequestWrapper().getParameter("stb", true);
		hw.print(getDescriptor(), getBIASServletRequestWrapper(), getHttpRequest(), getParam(), pw);
	}
	
	/**
	 * The folder is resolved per user name and created on demand; the result of mkdirs is not
	 * checked, so a failure only shows up later when the file is opened.
	 */
	private File getMenuHTMLFile(User user) throws Exception {
		File menuFolder = getService().getConfiguration().getMenuFolder(user.getName());
		if (!menuFolder.exists()) {
			menuFolder.mkdirs();
		}
		File menuFile = new File(menuFolder, MENUFILE);
		return menuFile;
	}

	/**
	 * Copies the cached file line by line and flushes after each line, so the menu reaches the
	 * page writer before the header is printed.
	 */
	private void loadMenusFromHTMLFile(File menu, PrintWriter pw) throws Exception {
		BufferedReader br = new BufferedReader(new FileReader(menu));
		try {
			while (br.ready()) {
				String line = br.readLine();
				pw.println(line);
				pw.flush();
			}
		} finally {
			br.close();
		}
	}
	
	// call this method to refresh the menu html
	public ScreenStructure printMenusToHTMLFile(User user, boolean hasTest, boolean addDividers, boolean printCustomLinks, boolean printSurroundingStructure, boolean exposeJSP, String onOpenOrCloseMenu, File menuFile) throws Exception {
		// Opening the writer creates or truncates the file, so from this point an existing cached
		// menu is already replaced.
		PrintWriter pwFile = newPrintWriter(menuFile);
		try {
			ScreenStructure ss = printMenuItems(menuFile.getParentFile(), user, hasTest, addDividers, printCustomLinks, printSurroundingStructure, exposeJSP, onOpenOrCloseMenu, pwFile);
			return ss;
		} catch (Exception e) {
			pwFile.close();
			menuFile.delete();
			throw e;
		} finally {
			// Closing a PrintWriter a second time after the catch block closed it has no further
			// effect.
			pwFile.close();
		}
	}
	
	/**
	 * Writes the complete menu, with every license on, no dividers, no custom links, no
	 * surrounding table and exposeJSP set, for a given user into the given file.
	 */
	public static void printMenusToHTMLFileForDocumentation(User user, File menuFile) throws Exception {
		NavigationWidget2 nw2 = new NavigationWidget2();
		nw2.overrideAllLicensesExceptTest = true;
		nw2.printMenusToHTMLFile(user, false, false, false, false, true, null, menuFile);
	}
	
	/**
	 * Only builds the ScreenStructure: the null writer means printMenuItems skips HTML generation,
	 * and the null user goes straight into the title lookups.
	 */
	public static ScreenStructure buildStructureForDocumentation(File menuDir) throws Exception {
		NavigationWidget2 menu = new NavigationWidget2();
		menu.overrideAllLicensesExceptTest = true;
		return menu.printMenuItems(menuDir, null, false, false, false, false, false, null, null);
	}
	
	/**
	 * Starts at 1 and pre-increments, so the first value handed out is 2, then 3 and so on. Every
	 * area, screen group, screen and divider takes the next value as its order, which keeps
	 * entries in the order they were written once the structure is sorted.
	 */
	class ScreenCounter {
		private int value = 1;
		public int inc() { value++; return value; }
	}
	
	/**
	 * Call order matters here: the structure file has to be fully written and closed before
	 * ScreenStructure reads it, and the titles list has to be filled by the add methods before
	 * printTitlesFile resolves it. The dynamic entries added afterwards go only into the in-memory
	 * structure and never into the structure file.
	 */
	protected ScreenStructure printMenuItems(File menuDir, User user, boolean addTestLicense, boolean addDividers, boolean addCustomLinks, boolean printSurroundingStructure, boolean exposeJSP, String onOpenOrCloseMenu, PrintWriter pw) throws Exception {
		File structureFile = new File(menuDir, STRUCTUREFILE);
		File titlesFile = new File(menuDir, TITLEFILE);
		
		ScreenCounter screenCounter = new ScreenCounter();
		// The list is replaced on every call, so titles from an earlier build on the same instance
		// are not carried over; NULL_INDEX, in contrast, keeps counting.
		this.titles = new ArrayList<Integer>();
		
		PrintWriter pwStructure = new PrintWriter(structureFile);
		try {
			// Users with read access to data management get the full structure, everyone else the
			// guest one; the override flag comes first so that a null authman is never touched in
			// the documentation paths.
			if (overrideAllLicensesExceptTest || authman.hasReadAccess(user, TrafficServerSecuredResource.TRAFFIC_DATA_MANAGEMENT)) {
				// full menu for users with data management access
				printAdminStructureFile(screenCounter, user, overrideAllLicensesExceptTest, addTestLicense, addDividers, pwStructure);
			} else {
				// this is the restricted menu
				printGuestStructureFile(screenCounter, user, pwStructure);
			}
			
		} finally {
			// Flushing and closing in finally makes sure the file on disk is complete before
			// ScreenStructure parses it, even when a builder throws.
			pwStructure.flush();
			pwStructure.close();
		}
		
		// Each collected label id becomes a title.<id> entry holding the label text for this user.
		Properties titleProps = printTitlesFile(user, titlesFile, titles);
		
		ScreenStructure ss = new ScreenStructure(structureFile, titleProps);
		// Entries are sorted once here, before the dynamic additions below, which are attached to
		// existing groups with their own counter-based orders.
		ss.sort();
		
		// The dynamic entries below take their title ids from the counter, so it is moved past the
		// language label ids already in the title properties.
		screenCounter.value += 5000;
		// to dynamically add items to the menu
		if (authman != null && authman.hasReadAccess(user, TrafficServerSecuredResource.TRAFFIC_DATA_MANAGEMENT)) {
			addDataSourcesToMenu(screenCounter, ss, "processing", "dataloader", user);
			addBusinessProcessesToMenu(screenCounter, ss, "processing", "bp", user);
		}
		// Both blocks are controlled by the same flag; keeping them apart preserves the order in
		// which stored queries take counter values before the custom links.
		if (addCustomLinks) {
			// stored queries for public menus are added before the custom links
			addStoredStationQueries(screenCounter, ss, "reports", "indexrepstations", user);		
		}
		
		if (addCustomLinks) {
			addCustomLinks(screenCounter, ss, user);
		}
		
		// With no writer only the structure is returned, as buildStructureForDocumentation relies
		// on.
		if (pw != null) {
			generateMenus(pw, ss, printSurroundingStructure, exposeJSP, onOpenOrCloseMenu, user);
		}
		
		return ss;
	}
	
	private PrintWriter newPrintWriter(File f) throws Exception {
		return new PrintWriter(f);
	}
	
	/**
	 * Restricted structure with only a reports menu and a help menu. The standard reports are
	 * always shown with dividers here, and publication reports only with statistics read access
	 * plus the traffic reports license. The indentation mirrors nesting: calls given an Area
	 * create screen groups, calls given a string id create screens inside that screen group.
	 */
	protected void printGuestStructureFile(ScreenCounter screenCounter, User user, PrintWriter pw) throws Exception {
		Area area = null;
		
		// The first line names the screen shown by default; both structures use the same one.
		pw.println("default.screen=changeloc");
		
		area = addMenu(pw, screenCounter.inc(), "reports", 33); // "Reports menu"
			addMenuItem(pw, screenCounter.inc(), "sitefinder", 230, area); // "Site Finder"
			addMenuItem(pw, screenCounter.inc(), "regions", 1209, area); // "Regions"
			addMenuItem(pw, screenCounter.inc(), "roadsview", 1211, area); // "Roads"
			// Screen group without its own comment; the screens below attach to it by its id
			// "export".
			addMenuItem(pw, screenCounter.inc(), "export", 215, area);
				addMenuItem(pw, screenCounter.inc(), "exporttallies", 141, "export"); // "Export Tallies"
				if (getLicense().hasWimnet()) {
					addMenuItem(pw, screenCounter.inc(), "exportvbv", 741, "export"); // "Export Vehicle Bin Volumes"
				}
			boolean printPubReports = authman.hasReadAccess(user, TrafficServerSecuredResource.STATISTICS) && getLicense().hasTrafficReports();
			addStandardReports(pw, screenCounter, false, true, area, printPubReports);
		area = addMenu(pw, screenCounter.inc(), "help", 292); // "Help menu"
			// The support entry has no screen id and only a link opening the support pages in a
			// new window; a failing getSupportLink aborts the whole guest build, unlike the admin
			// help menu, which falls back to "#".
			addMenuItem(pw, screenCounter.inc(), null, 49, windowOpen(getSupportLink(user), true, null), area);
			addDivider(pw, screenCounter.inc(), area);
			addMenuItem(pw, screenCounter.inc(), "license", 51, area);	
	
	}
	
	/**
	 * Writes the full structure: processing, network objects, quality, reports, utilities and help
	 * areas, in that order. Most items depend on a license or a permission check combined with the
	 * override flag; items gated only by addTestLicense ignore the override. Dividers are optional
	 * through printDividers, except the ones written before feature-menu blocks.
	 */
	protected void printAdminStructureFile(ScreenCounter screenCounter, User user, boolean overrideAllLicensesExceptTest, boolean addTestLicense, boolean printDividers, PrintWriter pw) throws Exception {
		Area area = null;
		
		pw.println("default.screen=changeloc");
		
		area = addMenu(pw, screenCounter.inc(), "processing", 31); // "Data Processing Menu"
			addMenuItem(pw, screenCounter.inc(), "dataloader", 34, area); // "Data Loader"
				addMenuItem(pw, screenCounter.inc(), "status", 1199, "dataloader"); // "Status"
				addMenuItem(pw, screenCounter.inc(), "datasource", 502, "dataloader"); // "Data Source(s)"
				addMenuItem(pw, screenCounter.inc(), "files", 35, "dataloader"); // "Files"
				addMenuItem(pw, screenCounter.inc(), "schedule", 36, "dataloader"); // "Schedule"
				addMenuItem(pw, screenCounter.inc(), "filereaders", 38, "dataloader"); // "File Readers"
			// With the override set the license is never consulted, which is what lets the
			// documentation builds run without a configured license.
			if (overrideAllLicensesExceptTest || getLicense().hasFHWA()) {
				addMenuItem(pw, screenCounter.inc(), "hurricanemode", 133, area); // "Hurricane Mode Summary"
			}
			if (overrideAllLicensesExceptTest || getLicense().hasSurveys()) {
				addMenuItem(pw, screenCounter.inc(), "surveycenter", 1270, area); // "Surveys"
					addMenuItem(pw, screenCounter.inc(), "surveysummary", 1115, "surveycenter"); // "Summary" 
					addMenuItem(pw, screenCounter.inc(), "surveyschedule", 2215, "surveycenter"); // "Upcoming Surveys" 
					addMenuItem(pw, screenCounter.inc(), "surveyhistory", 1114, "surveycenter"); // "All Surveys" 
					if (printDividers) addDivider(pw, screenCounter.inc(), "surveycenter"); // divider 
					addMenuItem(pw, screenCounter.inc(), null, 1278, windowOpen(WimnetKeys.IP_JSP + "?actionid=surveycenter&op=nsp", false, null), "surveycenter"); // "New Survey Plan&hellip;" 
					addMenuItem(pw, screenCounter.inc(), null, 1117, windowOpen(WimnetKeys.IP_JSP + "?actionid=surveycenter&op=snc", false, null), "surveycenter"); // "Survey Plan Node Counts&hellip;"
					addMenuItem(pw, screenCounter.inc(), null, 1130, windowOpen(WimnetKeys.IP_JSP + "?actionid=surveycenter&op=ass", false, null), "surveycenter"); // "Network Assignments&hellip;"
				// Feature menus for surveys become screens of the surveycenter screen group and
				// always get a divider first, whatever printDividers says.
				List<ApplicationFeatureMenu> surveysFeatureMenus = getFeatureMenus(user, ApplicationFeatureMenuType.surveys);
				if (surveysFeatureMenus.size() > 0) {
					addDivider(pw, screenCounter.inc(), "surveycenter");
					for (ApplicationFeatureMenu mnu : surveysFeatureMenus) {
						addMenuItem(pw, screenCounter.inc(), mnu, "surveycenter"); // added as screens of the surveycenter screen group
					}
				}
			}
			addMenuItem(pw, screenCounter.inc(), "udvchome", 39, area); // "Data Views"
			if (overrideAllLicensesExceptTest || getLicense().hasAADT()) {
				addMenuItem(pw, screenCounter.inc(), "bands", 1339, area); // "Bands"
			}
			addMenuItem(pw, screenCounter.inc(), "import", 297, area); // "Import"
				addMenuItem(pw, screenCounter.inc(), "pumpsite", 391, "import"); // "Sites"
				if (overrideAllLicensesExceptTest || getLicense().hasAADT()) {
					addMenuItem(pw, screenCounter.inc(), "pumppubs", 55, "import"); // "Publication Data"
				}
				if (overrideAllLicensesExceptTest || getLicense().hasAADT()) {
					addMenuItem(pw, screenCounter.inc(), "profile_import", 56, "import"); // "Site Volume Profiles"
				}
				addMenuItem(pw, screenCounter.inc(), "timefilter_import", 40, "import"); // "Time Filters"
				// The same label id can be reused under different screen groups; each screen id
				// has to be unique, but title ids only select the label text.
				addMenuItem(pw, screenCounter.inc(), "udvcimport", 39, "import"); // "Data Views"
				if (overrideAllLicensesExceptTest || getLicense().hasSurveys()) {
					addMenuItem(pw, screenCounter.inc(), null, 1115, windowOpen(WimnetKeys.IP_JSP + "?actionid=surveyio&type=import", false, null), "import"); // "Surveys&hellip;"
				}
				if (addTestLicense) {
					addMenuItem(pw, screenCounter.inc(), "importroadreferencing", 1223, "import"); // "Roads LRS"
				}
			addMenuItem(pw, screenCounter.inc(), "export", 215, area); // "Export"
				addMenuItem(pw, screenCounter.inc(), "siteexport", 391, "export"); // "Sites"
				addMenuItem(pw, screenCounter.inc(), "exportsitefiles", 771, "export"); // "Site File(s)"
				addMenuItem(pw, screenCounter.inc(), "exportfiles", 35, "export"); // "Files"
				if (overrideAllLicensesExceptTest || getLicense().hasAADT()) {
					addMenuItem(pw, screenCounter.inc(), "exportpubs", 55, "export"); // "Publication Data"
					addMenuItem(pw, screenCounter.inc(), "exportsegments", 1420, "export"); // "Segment Data"
				}
				if (overrideAllLicensesExceptTest || getLicense().hasAADT()) {
					addMenuItem(pw, screenCounter.inc(), null, 56, windowOpen(WimnetKeys.EXPORT_JSP + "?source=profiles", false, null), "export"); // "Profiles&hellip;"
				}
				addMenuItem(pw, screenCounter.inc(), "exporttallies", 141, "export"); // "Export Tallies"
				if (overrideAllLicensesExceptTest || getLicense().hasWimnet()) {
					addMenuItem(pw, screenCounter.inc(), "exportvbv", 741, "export"); // "Export Vehicle Bin Volumes"
				}				
				addMenuItem(pw, screenCounter.inc(), "timefilter_export", 40, "export"); // "Time Filters"
				addMenuItem(pw, screenCounter.inc(), "udvchome", 39, "export"); // "Data Views"
				// Entries with a null id get a generated "null_N" id, so several link-only items
				// can sit side by side without key clashes.
				addMenuItem(pw, screenCounter.inc(), null, 1171, windowOpen(WimnetKeys.EXPORT_JSP+"?source=logfiles&numberofdays=31", false, null), "export"); // "UQL Log Files&hellip;"
			if (printDividers) addDivider(pw, screenCounter.inc(), area); // divider
			if (overrideAllLicensesExceptTest || getLicense().hasAADT()) { // "Annual Statistics"
				addMenuItem(pw, screenCounter.inc(), "annualstats", 1265, area);
					addMenuItem(pw, screenCounter.inc(), "volumeprofiles", 56, "annualstats"); // "Volume Profiles"
					addMenuItem(pw, screenCounter.inc(), "parentchild", 1822, "annualstats"); // "Parent Child"
					addMenuItem(pw, screenCounter.inc(), "report/factorgroup", 1090, "annualstats"); // "Factor Group"
					addMenuItem(pw, screenCounter.inc(), "truckfactors", 1359, "annualstats"); // "Truck Adjustment Factors"
					addMenuItem(pw, screenCounter.inc(), "growthfactors", 1262, "annualstats"); // "Annual Growth Factors"
					addMenuItem(pw, screenCounter.inc(), "report/phvdhvfactor", 2286, "annualstats"); // "Peak Hour Factor"
					addMenuItem(pw, screenCounter.inc(), "report/hourbydayfactor", 2290, "annualstats"); // "24-Hour Daily Factor" 
					if (printDividers) addDivider(pw, screenCounter.inc(), "annualstats"); // divider
					addMenuItem(pw, screenCounter.inc(), "report/adtestimates", 91, "annualstats"); // "Annual Report"
					addMenuItem(pw, screenCounter.inc(), "publicationsdelete", 1073, "annualstats"); // "Delete Annual Publications"
					addMenuItem(pw, screenCounter.inc(), "rampbalancing", 2244, "annualstats"); // "Ramp Balancing"
					addMenuItem(pw, screenCounter.inc(), "sectionstats", 2057, "annualstats"); // "Section Stats"
			}		 			
			// A null BPM shows up as a NullPointerException when its definitions are read and is
			// treated as automation being unavailable, so the Automation item is left out.
			if (overrideAllLicensesExceptTest || authman.hasReadAccess(user, TrafficServerSecuredResource.TRAFFIC_DATA_MANAGEMENT)) {
				boolean isBPMEnabled = false;
				try {
					//do not add if no BPM
					BusinessProcessAutomationManager bpm = getService().getBPM();
					isBPMEnabled = bpm.getDefinitionIds().size() > 0;				
				} catch (NullPointerException npe) {
					// no business process automation available
				}
				if (isBPMEnabled) {
					addMenuItem(pw, screenCounter.inc(), "bp", 1287, area); // "Automation"
				}
			} 
			// && binds tighter than ||, so this reads as override OR (Australian license AND WIM
			// license); the same reading applies to the later combined checks.
			if (overrideAllLicensesExceptTest || getLicense().hasAus() && getLicense().hasWimnet()) {
				addMenuItem(pw, screenCounter.inc(), "publishaustwim", 370, area); // "Australian Publications"
			}
			List<ApplicationFeatureMenu> processingFeatureMenus = getFeatureMenus(user, ApplicationFeatureMenuType.processing);
			if (processingFeatureMenus.size() > 0) {
				addDivider(pw, screenCounter.inc(), area);
				for (ApplicationFeatureMenu mnu : processingFeatureMenus) {
					addMenuItem(pw, screenCounter.inc(), mnu, area);					
				}
			}
			
		// The Network Objects area and all of its screen groups need station read access; "New
		// Site" additionally needs station write access.
		String NETWORK_OBJECTS = "networkobjects";
		if (overrideAllLicensesExceptTest || authman.hasReadAccess(user, TrafficServerSecuredResource.STATIONS)) {
			area = addMenu(pw, screenCounter.inc(), NETWORK_OBJECTS, 1109); // "Network Objects"
				addMenuItem(pw, screenCounter.inc(), "site", 391, area); // "Sites"
				addMenuItem(pw, screenCounter.inc(), "sitefinder", 230, "site");	// "Site Finder"
				if (printDividers) addDivider(pw, screenCounter.inc(), "site"); // divider
				addMenuItem(pw, screenCounter.inc(), "siteview", 1057, "site");	// "All Sites"
				if (overrideAllLicensesExceptTest || authman.hasWriteAccess(user, TrafficServerSecuredResource.STATIONS)) {
					addMenuItem(pw, screenCounter.inc(), "newsite", 149, "site");	// "New Site"
				}
				addMenuItem(pw, screenCounter.inc(), "changeloc", 122, "site");	// "Change Location"
				addMenuItem(pw, screenCounter.inc(), null, 1249, windowOpen(WimnetKeys.IPX_JSP+"?screen=statnameconv&ownersiteid=_", true, null), "site");	// "Site Names"
				if (!overrideAllLicensesExceptTest && getLicense().hasFHWA()) {}
			addMenuItem(pw, screenCounter.inc(), "sitegroups", 216, area);	// "Site Groups"
				addMenuItem(pw, screenCounter.inc(), "sitegroups", 216, "sitegroups");	// "All Sitegroups"
				addMenuItem(pw, screenCounter.inc(), "newsitegroup", 150, "sitegroups"); // "New Site Group"
				addMenuItem(pw, screenCounter.inc(), "sitegroupsop", 1387, "sitegroups"); // "Site Group Operations"
			// Slots 0, 1 and 3 hold the default permanent, WIM and bike site groups from the
			// program options; any exception while reading them leaves the remaining slots null
			// and their entries are skipped.
			String[] sgLinks = new String[4]; // index 2 is never set
			try {
				sgLinks[0] = getService().getConfiguration().getProgramOptions().getDefaultReportData().getStationGroup_Permanent();
				sgLinks[1] = getService().getConfiguration().getProgramOptions().getDefaultReportData().getStationGroup_WIM();
				sgLinks[3] = getService().getConfiguration().getProgramOptions().getDefaultReportData().getStationGroup_Bike();
			} catch (Exception e) { }			
			// The divider only appears when at least one default site group link follows it.
			if (printDividers && (sgLinks[0] != null || sgLinks[1] != null || sgLinks[2] != null || sgLinks[3] != null)) {
				addDivider(pw, screenCounter.inc(), "sitegroups"); // divider
			}
			// Each configured default group becomes a link to its station list page, titled with
			// the message id of the matching program option.
			if (sgLinks[0] != null) 
				addMenuItem(pw, screenCounter.inc(), null, TSProgramOption.sg_perm.getMessageID(), windowOpen(WimnetKeys.IP_JSP+ViewStationHTMLAnchor.stationList(sgLinks[0], null).getHref(), false, null), "sitegroups"); // "Permanent Sites"
			if (sgLinks[1] != null) 
				addMenuItem(pw, screenCounter.inc(), null, TSProgramOption.sg_wim.getMessageID(), windowOpen(WimnetKeys.IP_JSP+ViewStationHTMLAnchor.stationList(sgLinks[1], null).getHref(), false, null), "sitegroups"); // "WIM Sites"
			if (sgLinks[3] != null) 
				addMenuItem(pw, screenCounter.inc(), null, TSProgramOption.sg_bike.getMessageID(), windowOpen(WimnetKeys.IP_JSP+ViewStationHTMLAnchor.stationList(sgLinks[3], null).getHref(), false, null), "sitegroups"); // "Bike Sites"
			if (addTestLicense) {
				addMenuItem(pw, screenCounter.inc(), "roads", 1210, area); // "roads" menu
					addMenuItem(pw, screenCounter.inc(), "roadnew", 1212, "roads");	// "New Road"
					if (printDividers) addDivider(pw, screenCounter.inc(), "roads"); // divider
					addMenuItem(pw, screenCounter.inc(), "roadlinknew", 1214, "roads"); // "New Road Link"
			}
			addMenuItem(pw, screenCounter.inc(), "regions", 1209, area); // "Regions"
			addMenuItem(pw, screenCounter.inc(), "cities", 1791, area); // "Cities"
			addMenuItem(pw, screenCounter.inc(), "roadsview", 1211, area); // "Roads"
			if (overrideAllLicensesExceptTest || !getLicense().hasAus()) {
				addMenuItem(pw, screenCounter.inc(), "roadlinksview", 1420, area); // "Road Fragments"
			}
			if (printDividers) addDivider(pw, screenCounter.inc(), area); // divider
			addMenuItem(pw, screenCounter.inc(), "trafficcameras", 1317, area); // "CCTV Cameras"
		}
		
		// If the Network Objects block was skipped, area still holds the processing area, so these
		// feature menus are attached to that area.
		List<ApplicationFeatureMenu> networkObjectFeatureMenus = getFeatureMenus(user, ApplicationFeatureMenuType.networkobjects);
		if (networkObjectFeatureMenus.size() > 0) {
			addDivider(pw, screenCounter.inc(), area);
			for (ApplicationFeatureMenu mnu : networkObjectFeatureMenus) {
				addMenuItem(pw, screenCounter.inc(), mnu, area);
			}
		}		
		
			// Quality menu; the wim screen group and its screens only appear with the WIM license
			// or the override.
			area = addMenu(pw, screenCounter.inc(), "quality", 32); // "Quality menu"
				addMenuItem(pw, screenCounter.inc(), "dayvolumes", 124, area); // "Data Collection Status"
				addMenuItem(pw, screenCounter.inc(), "report_dataextents", 791, area); // "Data Comparison Plots"
				addMenuItem(pw, screenCounter.inc(), "report_duplicatedata", 773, area); // "Duplicate Data"
				addMenuItem(pw, screenCounter.inc(), "twoclasscomparison", 472, area); // "Compare AADT Segments/Sites"
				if (overrideAllLicensesExceptTest || getLicense().hasWimnet()) {
					addMenuItem(pw, screenCounter.inc(), "wim", 515, area); // "WIM menu"
					addMenuItem(pw, screenCounter.inc(), "steers123", 102, "wim"); // "Steer Analysis"
					addMenuItem(pw, screenCounter.inc(), "tandemdriveaxle", 570, "wim"); // "Tandem Drive Axle Analysis"
					addMenuItem(pw, screenCounter.inc(), "report_massbymonth", 2193, "wim"); // "Monthly Mass Totals"
					if (overrideAllLicensesExceptTest || getLicense().hasAus()) addMenuItem(pw, screenCounter.inc(), "qaculwaydiag", 130, "wim"); // "Culway Sensor Diagnostics"
					addMenuItem(pw, screenCounter.inc(), "qamonthlywim", 2272, "wim"); // "Monthly WIM Data"
				}
			if (printDividers) addDivider(pw, screenCounter.inc(), area); // divider
			if (overrideAllLicensesExceptTest || authman.hasReadAccess(user, TrafficServerSecuredResource.TIMEFILTERS)) {
				addMenuItem(pw, screenCounter.inc(), "timefilter_home", 40, area); // "Time Filters"
			}
			addMenuItem(pw, screenCounter.inc(), "traffictags", 1014, area); // Tags
			if (printDividers) addDivider(pw, screenCounter.inc(), area); // divider
			addMenuItem(pw, screenCounter.inc(), "timefilterauto", 48, area); // "Automation"
			addMenuItem(pw, screenCounter.inc(), "shifttimes", 42, area); // "Shift Times"
			
		area = addMenu(pw, screenCounter.inc(), "reports", 33); // "reports menu"
		
			// Same rule as the guest menu, except that the override flag turns publication reports
			// on by itself.
			boolean printPubReports = overrideAllLicensesExceptTest || authman.hasReadAccess(user, TrafficServerSecuredResource.STATISTICS) && getLicense().hasTrafficReports();			
			addStandardReports(pw, screenCounter, overrideAllLicensesExceptTest, printDividers, area, printPubReports);
			addMenuItem(pw, screenCounter.inc(), "indexreptemplates", 46, area); // "Templates&hellip;"

		List<ApplicationFeatureMenu> reportFeatureMenus = getFeatureMenus(user, ApplicationFeatureMenuType.reports);
		for (ApplicationFeatureMenu mnu : reportFeatureMenus) {
			addMenuItem(pw, screenCounter.inc(), mnu, area);					
		}
		
		// Tracks whether the first submittal feature menu already wrote a divider, so the FHWA
		// block below does not add a second one straight after it.
		boolean submittalDividerAdded = false;
		List<ApplicationFeatureMenu> submittalFeatureMenus = getFeatureMenus(user, ApplicationFeatureMenuType.submittals);
		for (ApplicationFeatureMenu mnu : submittalFeatureMenus) {
			if (!submittalDividerAdded && printDividers) {
				addDivider(pw, screenCounter.inc(), area);
				submittalDividerAdded = true;
			}
			addMenuItem(pw, screenCounter.inc(), mnu, area);					
		}		

		if (overrideAllLicensesExceptTest || getLicense().hasFHWA() && getLicense().hasWimnet()) {
			if (!submittalDividerAdded && printDividers) {
				addDivider(pw, screenCounter.inc(), area);
			}
			addMenuItem(pw, screenCounter.inc(), "fhwasubmit", 144, area); // "FHWA Submittals"
			// This check goes through the service directly and is not covered by the override
			// flag, so the 2022 submittal item follows the server's compatibility even in
			// documentation builds.
			if (WimnetWebHelper.getWimnetService().getCompatibility().has2022TMGExports()) {
				addMenuItem(pw, screenCounter.inc(), "fhwasubmit2022", 2317, area); // 2022 "FHWA Submittals"
			}
			addMenuItem(pw, screenCounter.inc(), "dg2002", 147, area); // "FHWA DG-2002"
		}
		
		area = addMenu(pw, screenCounter.inc(), "utilities", 222); // "utils" menu
		
			addMenuItem(pw, screenCounter.inc(), "userprofile", 15, area); // "User Profile"

			if (printDividers) addDivider(pw, screenCounter.inc(), area); // divider
			// The only entry that passes window options, producing a third window.open argument
			// for a sized, resizable popup.
			addMenuItem(pw, screenCounter.inc(), null, 1082, windowOpen(WimnetKeys.ACTIVITYMONITOR_JSP + "?version=3", true, "menubar=no,width=400,height=500,resizable=yes,scrollbars=yes"), area);  // "Activity Monitor"
			addMenuItem(pw, screenCounter.inc(), null, 1104, windowOpen(WimnetKeys.CONNECTOR_JSP + "?actionid=availablereports", true, null), area); //"WIMnet Connect"
			if (overrideAllLicensesExceptTest || authman.hasReadAccess(user, TrafficServerSecuredResource.USER_MANAGEMENT) && getLicense().hasUserMan()) {
				addMenuItem(pw, screenCounter.inc(), "userman", 52, area);  // "User Management"
			}
			
			if (overrideAllLicensesExceptTest || authman.hasReadAccess(user, TrafficServerSecuredResource.DATABASE) ) {
				addMenuItem(pw, screenCounter.inc(), "dbman", 1185, area);  // "Database&nbsp;Management"
					addMenuItem(pw, screenCounter.inc(), "databases", 53, "dbman");  // "Databases"
					addMenuItem(pw, screenCounter.inc(), "dbconns2", 397, "dbman"); //"Database Connections"
					addMenuItem(pw, screenCounter.inc(), "sqlhelp", 393, "dbman"); //"Structured Query Language Help"
					addMenuItem(pw, screenCounter.inc(), "pscodes", 1312, "dbman"); // "SQL Postscript Codes"
				addMenuItem(pw, screenCounter.inc(), "pau", 400, area);					 
			}
			
			if (addTestLicense) {
				addMenuItem(pw, screenCounter.inc(), "tps", 1311, area);  // "Traffic Plugins"
			}			
			addMenuItem(pw, screenCounter.inc(), "archive", 1083, area); // "Archive"
			
			List<ApplicationFeatureMenu> utilsFeatureMenus = getFeatureMenus(user, ApplicationFeatureMenuType.utilities);
			if (utilsFeatureMenus.size() > 0) {
				// The utilfp screen group is only created when there is at least one utilities
				// feature menu, and those menus become its screens.
				addMenuItem(pw, screenCounter.inc(), "utilfp", 1853, area);
				for (ApplicationFeatureMenu mnu : utilsFeatureMenus) {
					addMenuItem(pw, screenCounter.inc(), mnu, "utilfp");
				}
			}

		if (printDividers) addDivider(pw, screenCounter.inc(), area); // divider
		addMenuItem(pw, screenCounter.inc(), "options", 50, area); // "Options"
		
		area = addMenu(pw, screenCounter.inc(), "help", 292); // "Help menu"
			// Defaults to "#" so the support entry still appears with a harmless link when the
			// support URL cannot be resolved.
			String supportLink = "#";
			try {
				supportLink = getSupportLink(user);	
			} catch (Exception e) {
				// keep the placeholder link
			}			
			addMenuItem(pw, screenCounter.inc(), null, 49, "javascript:window.open('" + supportLink + "', '_blank');", area);
			String industrySupportProgram = "http://vendor.example/wp/industry-support-program";
			addMenuItem(pw, screenCounter.inc(), null, 2197, "javascript:window.open('" + industrySupportProgram + "', '_blank');", area); // "Industry Support Program"
			// Any exception while reading the organisation id, including a missing configuration,
			// drops only the local support entry.
			try {
				String localSupport = "https://support.vendor.example/ts8/clients/" + getService().getConfiguration().getProgramOptions().getOrgID();
				addMenuItem(pw, screenCounter.inc(), null, 2251, "javascript:window.open('" + localSupport + "', '_blank');", area); // "Local Support Link"
			} catch (Exception ex) { 
				// no local help options
			}
			if (printDividers) addDivider(pw, screenCounter.inc(), area); // divider
			addMenuItem(pw, screenCounter.inc(), "license", 51, area);	
			
			List<ApplicationFeatureMenu> helpFeatureMenus = getFeatureMenus(user, ApplicationFeatureMenuType.help);
			if (helpFeatureMenus.size() > 0) {
				if (printDividers) addDivider(pw, screenCounter.inc(), area); // divider
				for (ApplicationFeatureMenu mnu : helpFeatureMenus) {
					addMenuItem(pw, screenCounter.inc(), mnu, area);
				}
			}
	}
	
	/**
	 * Label ids of every titled entry written during the current build, in write order; duplicates
	 * are kept and collapse into one key in printTitlesFile.
	 */
	protected List<Integer> titles;
	
	/**
	 * Merges menus from the configured features and from the standard customisation menus. A
	 * NullPointerException from either lookup chain is treated as that source having no menus, so
	 * the result is never null, only possibly empty.
	 */
	private List<ApplicationFeatureMenu> getFeatureMenus(User user, ApplicationFeatureMenuType aft) {
	  List<ApplicationFeatureMenu> result = new ArrayList<ApplicationFeatureMenu>();
	  try {
  	  Collection<ApplicationFeatureMenu> fromFeatures = getService().getFeatures().getMenus(user, aft);
  	  result.addAll(fromFeatures);
	  } catch (NullPointerException npe) {
	    // No Feature Menus Defined
	  }
	  try {
      Collection<ApplicationFeatureMenu> fromFeatures = getService().getApplicationCustomizationFactory().getScreensAndActions().getMenus().getStandardMenus(aft);
      result.addAll(fromFeatures);
    } catch (NullPointerException npe) {
      // No Standard Menus Defined
    }
	  return result;
	}
	
  /**
   * Every service lookup in this class goes through here, reaching the shared service held by
   * WimnetWebHelper; subclasses can override it.
   */
  protected WimnetServiceImpl getService() {
      return WimnetWebHelper.getWimnetService();
  }
  
  /**
   * Shared by the guest and admin structures: writes the common report screen groups into the
   * given area, optionally the publication reports group, then the traffic data, WIM and site page
   * groups. License checks follow the same override pattern as the admin structure.
   */
  protected void addStandardReports(PrintWriter pw, ScreenCounter screenCounter, boolean overrideAllLicensesExceptTest, boolean printDividers, Area area, boolean printPubs) throws Exception {
    addMenuItem(pw, screenCounter.inc(), "report_availdata_out", 78, area); // "Available Data&hellip;"
    addMenuItem(pw, screenCounter.inc(), "report_tallygrid", 74, area); // "Vehicle Classification (9-Bin)"
    // ---
    if (printDividers) addDivider(pw, screenCounter.inc(), area); // divider
    
    if (printPubs) {
      String INDEX_PUBS = "indexreppubs";
      addMenuItem(pw, screenCounter.inc(), INDEX_PUBS, 55, area); // "Site Data Reports"
        addMenuItem(pw, screenCounter.inc(), "report_sitesrep", 254, INDEX_PUBS); // Site Reports
        addMenuItem(pw, screenCounter.inc(), "report_annualroaduse", 242, INDEX_PUBS); // Vehicular Usage
        addMenuItem(pw, screenCounter.inc(), "report_adtmpub", 376, INDEX_PUBS); // "Annual - Daily (Complete List)"
        addMenuItem(pw, screenCounter.inc(), "report_adtwpub", 378, INDEX_PUBS); // "Annual - Weekly (Current Year)"
        addMenuItem(pw, screenCounter.inc(), "report_adthpub", 374, INDEX_PUBS); // "Annual - Hourly (Hourly Maximums)"
        addMenuItem(pw, screenCounter.inc(), "report_annualpublications", 119, INDEX_PUBS); // "Traffic Publications"
        addMenuItem(pw, screenCounter.inc(), "report_annualpublication", 93, INDEX_PUBS); // "Project Publication"
        addMenuItem(pw, screenCounter.inc(), "report_annualroadusetrend", 256, INDEX_PUBS); // "Annual Trend"
        // ---
        if (printDividers) addDivider(pw, screenCounter.inc(), INDEX_PUBS); // divider
        addMenuItem(pw, screenCounter.inc(), "report_speedpub", 248, INDEX_PUBS); // "Speed Statistics"
        addMenuItem(pw, screenCounter.inc(), "report_classpub", 1095, INDEX_PUBS); // "Highest Volume Vehicle Classes"
        addMenuItem(pw, screenCounter.inc(), "report_weightpub", 250, INDEX_PUBS); // "Vehicle Mass-Limits"
        addMenuItem(pw, screenCounter.inc(), "report_kdfactorspub", 1181, INDEX_PUBS); // "K, D Factors"
        addMenuItem(pw, screenCounter.inc(), "report_headwaypub", 252, INDEX_PUBS); // "Time and Distance Headways"
        addMenuItem(pw, screenCounter.inc(), "report_vkt", 244, INDEX_PUBS); // "Vehicle Kilometers Travelled" 
        if (printDividers) addDivider(pw, screenCounter.inc(), INDEX_PUBS); // divider
        addMenuItem(pw, screenCounter.inc(), "report_adhocreport", 1308, INDEX_PUBS);
        addMenuItem(pw, screenCounter.inc(), "report_carbonemissions", 1178, INDEX_PUBS);
        addMenuItem(pw, screenCounter.inc(), "report_blanketcount", 1088, INDEX_PUBS);
        addMenuItem(pw, screenCounter.inc(), "report_growthfactor", 519, INDEX_PUBS);
    } // end of printPubReports
    
    String INDEX_ACTUAL = "indexrepactual";
    addMenuItem(pw, screenCounter.inc(), INDEX_ACTUAL, 44, area); // "Traffic Data Reports"
        addMenuItem(pw, screenCounter.inc(), "report_volumesplitdaily", 368, INDEX_ACTUAL); // "Volume Trend"
        
        addMenuItem(pw, screenCounter.inc(), "report_volumebyhour", 1329, INDEX_ACTUAL); // "Hourly Volume Trend"
        addMenuItem(pw, screenCounter.inc(), "report_volumebyhoursplit", 1672, INDEX_ACTUAL); // Split Hourly Volume Trend
        addMenuItem(pw, screenCounter.inc(), "report_tallygridsplit", 1787, INDEX_ACTUAL); // Split Vehicle Classification
        if (overrideAllLicensesExceptTest || getLicense().hasFHWA()) {
          addMenuItem(pw, screenCounter.inc(), "report_volumeratiodaily", 1202, INDEX_ACTUAL); // Peak Hour-Day Volume Ratios
        }
        if (overrideAllLicensesExceptTest || getLicense().hasFHWA()) {
          addMenuItem(pw, screenCounter.inc(), "hurricaneevacuation", 789, INDEX_ACTUAL); // "Hurricane Evacuation Summary"
        }
        if (printDividers) addDivider(pw, screenCounter.inc(), INDEX_ACTUAL); // divider
        addMenuItem(pw, screenCounter.inc(), "report_classmix", 72, INDEX_ACTUAL); // "Vehicle Classification (FHWA 13)"
        addMenuItem(pw, screenCounter.inc(), "report_classmixsplit", 469, INDEX_ACTUAL); // "Split Vehicle Report"
        addMenuItem(pw, screenCounter.inc(), "report_classmixsplithourly", 516, INDEX_ACTUAL); // "Split Hourly Vehicle Report"
        addMenuItem(pw, screenCounter.inc(), "report_classmixdow", 1011, INDEX_ACTUAL); // "Classes (FHWA 13) Day of Week"
        addMenuItem(pw, screenCounter.inc(), "report_classmixmonth", 2138, INDEX_ACTUAL); // "Vehicle Classification Monthly"
        // This divider depends on the AADT license even though the item right after it depends on
        // FHWA plus the Australian license.
        if (printDividers && (overrideAllLicensesExceptTest || getLicense().hasAADT())) addDivider(pw, screenCounter.inc(), INDEX_ACTUAL); // divider
        if (overrideAllLicensesExceptTest || getLicense().hasFHWA() && getLicense().hasAus()) {
          addMenuItem(pw, screenCounter.inc(), "report_occupancy", 1286, INDEX_ACTUAL); // "Lane Occupancy"
        }
        if (overrideAllLicensesExceptTest || getLicense().hasAADT()) {
          addMenuItem(pw, screenCounter.inc(), "report_turningmovement", 1031, INDEX_ACTUAL); // "Turning Movements"
        }
        // ---
        if (overrideAllLicensesExceptTest || getLicense().hasWimnet()) {
          String INDEX_WIM = "indexrepactualwim";
          addMenuItem(pw, screenCounter.inc(), INDEX_WIM, 515, area); // "WIM Reports"
            addMenuItem(pw, screenCounter.inc(), "report_massday", 82, INDEX_WIM); // "Daily Mass Summary"
            addMenuItem(pw, screenCounter.inc(), "report_massbyspeed", 70, INDEX_WIM); // "Mass vs. Speed"
            addMenuItem(pw, screenCounter.inc(), "report_massbyspeedsplit", 1024, INDEX_WIM); // Split Mass Vs. Speed
            if (overrideAllLicensesExceptTest || getLicense().hasAus()) {
              addMenuItem(pw, screenCounter.inc(), "report_trigroupmasssplit", 2315, INDEX_WIM);               
            }               
            addMenuItem(pw, screenCounter.inc(), "report_speedday", 80, INDEX_WIM); // "Daily Speed Summary"
            addMenuItem(pw, screenCounter.inc(), "report_speedbymass", 68, INDEX_WIM); // "Speed vs. Mass"
            addMenuItem(pw, screenCounter.inc(), "report_speedbymasssplit", 1067, INDEX_WIM); // Split Speed Vs. Mass
            addMenuItem(pw, screenCounter.inc(), "report_speedcompliance", 1817, INDEX_WIM); // "Speed Compliance per Site Group"
            addMenuItem(pw, screenCounter.inc(), "report_damageoverload", 944, INDEX_WIM); // "Load Spectrum/Pavement Damage"
            if (overrideAllLicensesExceptTest || getLicense().hasFHWA()) {
              addMenuItem(pw, screenCounter.inc(), "report_equivalencyfactors", 787, INDEX_WIM); // "Equivalency Factors"
            }
            if (overrideAllLicensesExceptTest || getLicense().hasAus()) {
              addMenuItem(pw, screenCounter.inc(), "report_culwayreport", 100, INDEX_WIM); // "Culway Report"
            }
            if (overrideAllLicensesExceptTest || getLicense().hasAus()) {
              addMenuItem(pw, screenCounter.inc(), "report_austrdspave", 87, INDEX_WIM); // "WIM Data QA"
            }
            addMenuItem(pw, screenCounter.inc(), "report_headway", 89, INDEX_WIM); // "Vehicle Headway"
            addMenuItem(pw, screenCounter.inc(), "report_tailgate", 76, INDEX_WIM); // "Vehicle Tailgating"
            addMenuItem(pw, screenCounter.inc(), "report_patternvehicle", 1029, INDEX_WIM); // "Pattern Vehicles"
            addMenuItem(pw, screenCounter.inc(), "report_indvehlistids", 84, INDEX_WIM); // "Itemized Vehicles"
            if (overrideAllLicensesExceptTest || getLicense().hasAus()) {
              addMenuItem(pw, screenCounter.inc(), "report_redlightinfringe", 1322, INDEX_WIM); // "Red Light Infringement"                         
            }                           
        }
      String INDEX_STATIONS = "indexrepstations";
      // This screen group id is also where addStoredStationQueries later attaches the public
      // stored queries, through the "indexrepstations" argument in printMenuItems.
      addMenuItem(pw, screenCounter.inc(), "indexrepstations", 1396, area); // "Project/Site Pages"
        addMenuItem(pw, screenCounter.inc(), "report_sitesinforep", 317, INDEX_STATIONS); // "Info Pages"
        
        addMenuItem(pw, screenCounter.inc(), "stationbyregandrfc", 1394, INDEX_STATIONS); // "Regions and Road Functional Class"
        addMenuItem(pw, screenCounter.inc(), "stationbyregandgroups", 1819, INDEX_STATIONS); // "Regions and Site Groups"
        
        addMenuItem(pw, screenCounter.inc(), "stationgrouplistforregion", 1820, INDEX_STATIONS); // "Console Station List"
        if (!overrideAllLicensesExceptTest && getLicense().hasAADT()) {}
        addMenuItem(pw, screenCounter.inc(), "report_calevents", 258, INDEX_STATIONS); // "Calibration Events"
        addMenuItem(pw, screenCounter.inc(), "report_annotations", 96, INDEX_STATIONS); // "Site Notes"
  }
  
	/**
	 * Adds each public stored station query as a screen of the given screen group in the in-memory
	 * structure. Before the first query an empty Screen carrying only its screen group goes in as
	 * a leading entry. Each query screen gets the next counter value as both title id and order,
	 * with its description as title text.
	 */
	private void addStoredStationQueries(ScreenCounter screenCounter, ScreenStructure ss, String menu, String subMenu, User user) throws Exception {
		// the leading menu entry is only added when there is at least one public query
		List<StationFinderStoredQuery.StoredQueryInfo> queries = StationFinderStoredQuery.getQueryInfoForPublicMenus();
		int countOfActualAdded = 0;
		for (StationFinderStoredQuery.StoredQueryInfo sfsq : queries) {
			Screen s = null;
			// countOfActualAdded is 0 only on the first pass, so the leading entry is added once
			// and only when the list is not empty.
			if (countOfActualAdded == 0) {
				s = new Screen();
				s.screengroups = subMenu; // indexrepstations
				Area area = ss.getArea(menu);
				ScreenGroup sg = area.getScreenGroup(subMenu); // indexrepstations ScreenGroup
				sg.addScreen(s);	// top level menu item
				// The leading entry does not use this counter value, but the counter still moves
				// on, so the next query screen's title id differs from its value.
				screenCounter.inc(); 
			}
			// The screen id starts with the info report's screen id, and the query-specific
			// parameters are appended to it.
			StringBuilder sb = new StringBuilder("report_sitesinforep_out");
			ViewStationHTMLAnchor.addStoredStationQueryReportParams(sfsq.queryID, sb);
			s = new Screen();
			s.id = sb.toString();
			screenCounter.inc();
			// addTitle keeps an existing title with the same id, so a clash with an earlier title
			// would show that title instead of the query description.
			addTitle(ss, screenCounter.value, sfsq.getDescription());
			s.titleId = screenCounter.value;
			s.order = screenCounter.value;
			Area area = ss.getArea(menu);
			ScreenGroup sg = area.getScreenGroup(subMenu); // indexrepstations ScreenGroup			
			sg.addScreen(s);
			countOfActualAdded++;
		}
	}
  
	/**
	 * Writes the title and order lines of an area and returns an Area object for attaching screen
	 * groups. A non-positive title id is not added to titles, so no label is looked up for it.
	 */
	protected Area addMenu(PrintWriter pw, int order, String id, int titleId) {
		if (titleId > 0) {			
			this.titles.add(titleId);
		}
		pw.println("area." + id + ".title=" + titleId);
		pw.println("area." + id + ".order=" + order);
		pw.println();
		Area area = new Area();
		area.id = id;
		area.order = order;
		area.titleId = titleId;
		return area;
	}
	
	/**
	 * Feature menus whose path is a screen id or full URL are used as the entry id; otherwise the
	 * path is opened in a new window through a link, under a generated id.
	 */
	protected void addMenuItem(PrintWriter pw, int order, ApplicationFeatureMenu mnu, String screengroups) {
	  if (mnu.pathIsScreenIDOrFullUrl) {
	    addMenuItem(pw, order, mnu.path, mnu.labelID, screengroups);
	  } else {
	    addMenuItem(pw, order, null, mnu.labelID, windowOpen(mnu.path, true, null), screengroups);
	  }
	}
	
	/**
	 * Same rule as the screen version above, but creates a screen group inside an area and returns
	 * it.
	 */
	protected ScreenGroup addMenuItem(PrintWriter pw, int order, ApplicationFeatureMenu mnu, Area area) {
    if (mnu.pathIsScreenIDOrFullUrl) {
      return addMenuItem(pw, order, mnu.path, mnu.labelID, area);
    } else {
      return addMenuItem(pw, order, null, mnu.labelID, windowOpen(mnu.path, true, null), area);
    }    
  }	
	
	protected ScreenGroup addMenuItem(PrintWriter pw, int order, String id, int titleId, Area area) {
		return addMenuItem(pw, order, id, titleId, null, area);
	}
	
	/**
	 * Writes a screen group under screengroup.<id> keys and returns an in-memory ScreenGroup built
	 * from the same values. With id null, order 12 and title 0 it writes
	 * "screengroup.null_1.title=0", then the area and order lines; the returned ScreenGroup is not
	 * placed into any ScreenStructure here.
	 */
	protected ScreenGroup addMenuItem(PrintWriter pw, int order, String id, int titleId, String link, Area area) {
		if (titleId > 0) {
			this.titles.add(titleId);
		}
		if (id == null) {
			// NULL_INDEX is an instance field shared by both addMenuItem variants, so generated
			// ids stay unique across screen groups and screens for the life of this object.
			id = "null_" + (NULL_INDEX++);
		}
		pw.println("screengroup."+id+".title="+titleId);
		pw.println("screengroup."+id+".area=" + area.id);
		pw.println("screengroup."+id+".order="+order);
		if (link != null) {
			pw.println("screengroup."+id+".link="+link);
		}
		pw.println();
		// Only this variant flushes; screen lines are pushed out at the latest when printMenuItems
		// flushes and closes the structure writer.
		pw.flush();
		ScreenGroup sg = new ScreenGroup();
		sg.addArea(area);
		sg.order = order;
		sg.id = id;
		sg.titleId = titleId;
		sg.setLink(link);
		return sg;
	}

	protected void addMenuItem(PrintWriter pw, int order, String id, int titleId, String screengroups) {
		addMenuItem(pw, order, id, titleId, null, screengroups);
	}	
	
	/**
	 * Writes a screen under screen.<id> keys, linked to its parent through the screen group id
	 * string; nothing is returned. The link line is written only when a link is given, so plain
	 * screens are opened through their id.
	 */
	protected void addMenuItem(PrintWriter pw, int order, String id, int titleId, String link, String screengroups) {
		if (titleId > 0) {
			this.titles.add(titleId);
		}	
		if (id == null) {
			id = "null_" + (NULL_INDEX++);
		}
		
		pw.println("screen."+id+".title="+titleId);
		pw.println("screen."+id+".screengroup="+screengroups);
		pw.println("screen."+id+".order="+order);
		if (link != null) {
			pw.println("screen."+id+".link="+link);
		}
		pw.println();
	}
	
	/**
	 * A divider is an entry with a generated null_N id and title 0; title.0 is always set to
	 * DIVIDER, so its text resolves even though 0 is never added to titles.
	 */
	protected void addDivider(PrintWriter pw, int order, String screenGroup) {
		addMenuItem(pw, order, null, 0, screenGroup);
	}

	protected void addDivider(PrintWriter pw, int order, Area area) {
		addMenuItem(pw, order, null, 0, area);
	}
	
	private int NULL_INDEX = 1;

	
	/**
	 * Builds the title Properties in memory; the file argument is not used by this method. Each
	 * label is looked up for the user and converted with StringTool.toHTMLUnicode before storage,
	 * and repeated ids simply overwrite the same key with the same text.
	 */
	protected Properties printTitlesFile(User user, File structureFile, List<Integer> titleIds) throws Exception {
		Properties result = new Properties();

		result.setProperty("title.0", DIVIDER);
		
		for (Integer labelId : titleIds) {
			String key = "title."+labelId;
			String label = StringTool.toHTMLUnicode(LanguageLabel.getMessage(labelId, user));
			result.setProperty(key, label);
		}
		
		return result;
	}
	
	/**
	 * Existing titles win: a second call with the same id leaves the first label in place.
	 */
	private void addTitle(ScreenStructure ss, int labelid, String label) {
		if (ss.getTitle(labelid) == null) {
			ss.addTitle(labelid, label);
		}
	}	
	
	/**
	 * Lists the data sources of the newest year as screens under the given screen group, skipping
	 * those the user may not access and archived ones. The year taken is the last element of the
	 * returned array; an empty array adds nothing, not even the leading entry.
	 */
	private void addDataSourcesToMenu(ScreenCounter screenCounter, ScreenStructure ss, String menu, String subMenu, User user) throws Exception {
		DataLoader dataLoader = this.getService().getDataloader();
		int[] dsyears = dataLoader.getDataSourceYears(user);
		if (dsyears.length == 0) {
		  return;
		}
		int MAX_NUMBER_OF_DATASOURCES = 30;
		int numberOfDS = 0;
		int latestYear = dsyears[dsyears.length -1];
		Iterator<String> datasourceNamesForYear = dataLoader.getDataSourceNamesForYear(latestYear, user);
		while (datasourceNamesForYear.hasNext()) {
			DataSourceProperties props = dataLoader.getDataSource(datasourceNamesForYear.next().toString()).getProps();
			if (!authman.hasAccessToDatasource(props, user)) {
				continue;
			}
			if (props.isArchived()) {
				// should not appear in the main menu
				continue;
			}
			// The first accepted data source first inserts an empty Screen into the screen group
			// as a leading entry, as addStoredStationQueries does.
			if (numberOfDS == 0) {
				Screen s = new Screen();
				s.screengroups = subMenu;
				ss.getArea(menu).getScreenGroup(subMenu).addScreen(s);				
			}
            // The count goes up before the limit check, so the 30th accepted source breaks the
            // loop before its screen is added, leaving at most 29 data source screens.
            numberOfDS++;

            if (numberOfDS >= MAX_NUMBER_OF_DATASOURCES) {
            	// don't add more than this # to the menu
            	break;
            }
            
            Screen ds_screen = new Screen();
            ds_screen.id = "datasource&datasource_name=" + props.getName();
    		// This adds 5000 on top of the 5000 already added to the counter: with the counter at
    		// 5100 after the static entries, inc() gives 5101 and the title id becomes 10101. The
    		// same value is used as order.
    		int titleID = screenCounter.inc()+5000; // offset keeps data source titles apart from the language label ids
    		String desc = props.getDescription();
    		addTitle(ss, titleID, desc);
            ds_screen.titleId = titleID;
            ds_screen.order = titleID;
            ss.getArea(menu).getScreenGroup(subMenu).addScreen(ds_screen);
		}
	}
	
	/**
	 * Adds one screen per automation definition under the given screen group, with the definition
	 * id in the screen id. Any exception for a single definition skips that definition only,
	 * though a counter value may already have been used; a failure to get the BPM itself
	 * propagates.
	 */
	protected void addBusinessProcessesToMenu(ScreenCounter screenCounter, ScreenStructure ss, String menu, String subMenu, User user) throws Exception {
        BusinessProcessAutomationManager bpm = getService().getBPM();
        Iterator<String> it = bpm.getDefinitionIds().iterator();
        while (it.hasNext()) {
            String id = it.next();
            try {
                BusinessProcessDefinition def = bpm.getProcessDefinition(id);
                Screen ds_screen = new Screen();
                ds_screen.id = "bp&_key=" + id;
                screenCounter.inc();
                addTitle(ss, screenCounter.value, def.getDescription());                
                ds_screen.titleId = screenCounter.value;
                ds_screen.order = screenCounter.value;            
                ss.getArea(menu).getScreenGroup(subMenu).addScreen(ds_screen);
            } catch (Exception e) {
                // skip definitions that cannot be added
            }
        }
    }
	
	/**
	 * Collects configured custom links for each menu type that allows them. Report and help links
	 * are gathered into lists and later wrapped in new screen groups of the reports and help
	 * areas; links for other types become screen groups directly in the area named after the type.
	 * After these come ArcGIS Online map links, fusion table links and custom documents.
	 */
	protected final void addCustomLinks(ScreenCounter screenCounter, ScreenStructure ss, User user) throws Exception {
	  ArrayList<Screen> reportLinks = new ArrayList<Screen>();
	  ArrayList<Screen> helpLinks = new ArrayList<Screen>();
	  
	  for (ApplicationFeatureMenuType amft : ApplicationFeatureMenuType.values()) {
	    if (amft.canAddCustomLink) {
  	    try {
          // Any exception here, including an area name that does not resolve, skips the rest of
          // that menu type's links without affecting the other types.
          List<ExternalLink> links = getService().getCustomLinks().getLinks(ExternalLinkLocationType.menu, amft.name());
          for (ExternalLink el : links) {
            screenCounter.inc();
            if (amft == ApplicationFeatureMenuType.reports) {
              Screen ds_screen = createCustomLinkScreen(ss, el, screenCounter.value);
              reportLinks.add(ds_screen);
            } else if (amft == ApplicationFeatureMenuType.help) {
              Screen ds_screen = createCustomLinkScreen(ss, el, screenCounter.value);
              helpLinks.add(ds_screen);
            } else {
              ScreenGroup ds_screen = createCustomLinkScreenGroup(ss, el, screenCounter.value);
              ss.getArea(amft.name()).addScreenGroup(ds_screen);
            }
          }
  	    } catch (Exception e) { 
          // skip link types that cannot be added
        }
	    }
	  }
	  
	  // ------------------
	  // add links to the arcgis map service
	  // ------------------
	  List<ExternalLink> arcGISOnlineLinks = getService().getCustomLinks().getLinks(ExternalLinkLocationType.arcgisonline);
	  for (ExternalLink el : arcGISOnlineLinks) {
	    // ArcGIS links become map screens keyed by the link's URL rather than external link
	    // screens, so they open inside the application.
	    Screen ds_screen = makeArcGISOnline(el);
	    screenCounter.inc();
	    addTitle(ss, screenCounter.value, el.getDescription());
	    ds_screen.titleId = screenCounter.value;
	    ds_screen.order = screenCounter.value;
	    reportLinks.add(ds_screen);
	  }
	  
	  List<ExternalLink> googleFusionTableLinks = getService().getCustomLinks().getLinks(ExternalLinkLocationType.googlefusiontable);
    for (ExternalLink el : googleFusionTableLinks) {
      screenCounter.inc();
      // go get the correct link for google fusion table
      String ftURL = GoogleMapsURL.toFusionTableDatasource(el.getURL());
      // The converted URL is written back onto the ExternalLink object before the screen link is
      // built from it.
      el.setURL(ftURL);
      Screen ds_screen = createCustomLinkScreen(ss, el, screenCounter.value);
      reportLinks.add(ds_screen);
    }
	  
	  // The reports screen group is created only when at least one report-type, ArcGIS or fusion
	  // table link exists; its title id is the next counter value, with the text looked up for the
	  // user.
	  if (reportLinks.size() > 0) {
	    screenCounter.inc();
	    ScreenGroup_X sg = new ScreenGroup_X();
	    ss.addTitle(screenCounter.value, LanguageLabel.getMessage(1927, user));
	    sg.setSS(ss);
	    sg.titleId = screenCounter.value;
	    for (int rl = 0; rl < reportLinks.size(); rl++) {
	      sg.addScreen(reportLinks.get(rl));
	    }
	    ss.getArea("reports").addScreenGroup(sg);
	  }
	  
    List<ExternalLink> customDocs = getService().getCustomLinks().getLinks(ExternalLinkLocationType.customdoc);
    // The help screen group is created when either custom documents or help-type links exist, with
    // the documents first and the help links after them.
    if (customDocs.size() > 0 || helpLinks.size() > 0) {
      ScreenGroup_X sg = createCustomDocLinks(LanguageLabel.getMessage(1976, user), screenCounter, ss, customDocs);
      for (int rl = 0; rl < helpLinks.size(); rl++) {
        sg.addScreen(helpLinks.get(rl));
      }
      ss.getArea("help").addScreenGroup(sg);
    }
	}
	
	private Screen makeArcGISOnline(ExternalLink el) {
		Screen ds_screen = new Screen();
		ds_screen.id = "tcdbmap&maptype=WebMap&_key=" + el.getURL();
		return ds_screen;
	}
	
	/**
	 * Creates a screen group titled with the given text and adds one screen per custom document.
	 * Each document's URL is replaced on the ExternalLink with the href of a download anchor
	 * before its screen is built.
	 */
	private ScreenGroup_X createCustomDocLinks(String title, ScreenCounter screenCounter, ScreenStructure ss, List<ExternalLink> links) {
    screenCounter.inc();
    ScreenGroup_X sg = new ScreenGroup_X();
    addTitle(ss, screenCounter.value, title);
    sg.setSS(ss);
    sg.titleId = screenCounter.value;
    for (ExternalLink el : links) {
      screenCounter.inc();
      
      HTMLAnchor url = ViewStationHTMLAnchor.downloadCustomDoc(el.getId(), el.getURL());
      el.setURL(url.getHref());
      
      Screen ds_screen = createCustomLinkScreen(ss, el, screenCounter.value);
      sg.addScreen(ds_screen);
    }
    return sg;
  }
	
	/**
	 * titleId also serves as the screen's order, so links appear in the sequence they took counter
	 * values; the link opens the URL in a new window.
	 */
	private Screen createCustomLinkScreen(ScreenStructure ss, ExternalLink el, int titleId) {
    Screen ds_screen = new Screen();
    addTitle(ss, titleId, el.getDescription());
    ds_screen.id = el.getId();
    ds_screen.titleId = titleId;
    ds_screen.order = titleId;
    ds_screen.setLink(windowOpen(el.getURL(), true, null));
    return ds_screen;
	}
	
  /**
   * Builds a screen group, not a screen, for custom links placed straight into an area, with the
   * structure reference set through setSS.
   */
  private ScreenGroup createCustomLinkScreenGroup(ScreenStructure ss, ExternalLink el, int titleId) {
    ScreenGroup_X ds_screen = new ScreenGroup_X();
    addTitle(ss, titleId, el.getDescription());
    ds_screen.id = el.getId();
    ds_screen.setSS(ss);
    ds_screen.titleId = titleId;
    ds_screen.order = titleId;
    ds_screen.setLink(windowOpen(el.getURL(), true, null));
    return ds_screen;
  }
  
  /**
   * Builds a javascript: link. For example windowOpen("a.jsp", false, null) gives
   * "javascript:window.open('a.jsp', '_parent');" and with options "w=1" and true it gives
   * "javascript:window.open('a.jsp', '_blank', 'w=1');". The URL and options are inserted as they
   * are.
   */
  private String windowOpen(String url, boolean newOrCurrent, String options) {
    StringBuilder result = new StringBuilder();
    result.append("javascript:window.open('");
    result.append(url);
    result.append("', '");
    result.append(newOrCurrent ? "_blank" : "_parent");
    if (options != null) { 
      result.append("', '");
      result.append(options);
    }
    result.append("');");
    return result.toString();
  }
	
  /**
   * Exposes the inherited ss field so screen groups created here outside a parsed file can be
   * given the structure they are added to.
   */
  class ScreenGroup_X extends ScreenGroup {

    protected void setSS(ScreenStructure ss) {
      super.ss = ss;
    }
    
  }

	/**
	 * Renders the sorted structure as list-based menu HTML, optionally inside a one-row table
	 * whose right cell shows the user's banner name, the server id, host, port and build number.
	 * When the configuration lookups fail, the defaults below are printed: an empty host, port 80
	 * and no server id.
	 */
	protected void generateMenus(PrintWriter pw, ScreenStructure ss, boolean printSurroundingStructure, boolean exposeJSP, String onOpenOrCloseMenu, User user) throws Exception {
		String serverName = "";
		int serverPort = 80;
		// Build number printed in the banner as " B.<number>".
		int build = 176900;
		String serverId = null;
		try {
			serverId = getService().getConfiguration().getServerId();
			serverName = getService().getConfiguration().getServername();
			serverPort = getService().getConfiguration().getServerport();
		} catch (Exception e) { }
		
		if (printSurroundingStructure) {
			pw.println("<table id=\"shelltable\">");
			pw.println("<tr id=\"shellnav\">");
			pw.println("  <td width=\"100%\" style=\"white-space: nowrap;\" nowrap>");
		}
		AbstractMenuRenderer menuRenderer = new RenderMenu_AsListObject();
		menuRenderer.render(pw, printSurroundingStructure, exposeJSP, onOpenOrCloseMenu, ss);
		
		if (printSurroundingStructure) {
			pw.println("    </td>");
			pw.println("    <td align=\"right\" style=\"white-space: nowrap; font-size: 11px;\"><span style=\"font-weight: bold;\">");
			try {
				// A failure while reading the preferences leaves the name cell empty and the rest
				// of the banner is still printed.
				UserPreferences prefs = new UserPreferences(user);
				pw.print(prefs.getBanner_ShowNameAsHTML());
			} catch (Exception sqe) { }
			pw.print("</span>");
			if (serverId != null) {
				pw.print(" On ");
				pw.print("<span style=\"color:navy; font-weight: bold; margin-right: 20px;\">");
				pw.print(serverId);
				pw.print("</span>");
			}
			pw.print(" [");
			pw.print(serverName);
			// The port is shown only when it is not 80; with host "srv" and port 8080 the banner
			// reads " [srv:8080 B.176900]".
			if (serverPort != 80) {
				pw.print(":"+serverPort);
			}
			pw.print(" B." + build + "]");
			pw.println("    </td>");
			pw.println("  </tr>");
			pw.println("</table>");
		}
		pw.flush();
	}
	 
  /**
   * Adds "frames.html" to the configured screen help location; the user argument is not used.
   */
  protected String getSupportLink(User user) throws Exception {
    return WimnetWebHelper.getWimnetService().getConfiguration().getScreenHelp() + "frames.html";
  }
  
  private String notNull(String value, String defaultValue) {
  	return value != null ? value : defaultValue;
  }
	
} // END CLASS
