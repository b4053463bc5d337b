/*
 * Builds, once at construction, a table from action ids to PageDescriptor objects that record each
 * screen's menu group, context flags, label number and page name, plus a second table from report
 * ids to the page used to show a report template. The constructor runs init, which registers each
 * report through putReportPage and then puts the remaining screens directly. Callers then read
 * descriptors by id, by menu group or all at once. Afterwards addFeatureMenus can add UTILITIES
 * screens and feature labels, and overrideDefaultLanguage rewrites text in the default
 * LanguageLabel. Both tables are HashMaps, so a later put under an existing key replaces the
 * earlier entry.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.ApplicationFeatureMenuSystem.ApplicationFeatureMenu;
import com.wellalin.traffic.ApplicationFeatureMenuSystem.ApplicationFeatureMenuType;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.Reporter;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.tagext.laf.IconSet;
import com.wellalin.traffic.tagext.laf.PageDescriptor;
import com.wellalin.traffic.tagext.laf.PageDescriptor.DefaultStationGroupContext;
import com.wellalin.traffic.tagext.laf.PageDescriptor.ScreenMenuGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class TSScreenManager {
	/**
	 * Field initializers run before this body, so both maps exist when init fills them, even
	 * though one field is declared below the constructor. All registration happens here, so
	 * descriptors are complete on return. Any exception raised while putReportPage fetches or
	 * queries ReportInfo propagates out, and no manager is created.
	 */
	public TSScreenManager(Reporter rep, ApplicationFeatureManager features) throws Exception {
		init(rep,features);
	}
	
	/**
	 * Holds entries only for reports whose ReportInfo answers canTemplate(), mapping the report id
	 * to the page id passed with it. When two putReportPage calls share a report id, the later
	 * call wins. For example, if "adthpub" is templatable, its entry ends as "adthpubdetails"
	 * rather than "adthpub".
	 */
	private HashMap<String,String> templateReportPageLookup = new HashMap<>();
	
	/**
	 * Report screens are keyed "report_<pageid>" for the input page and "report_<pageid>_out" for
	 * the output page. Other screens use the literal key given in init, and feature menus use
	 * their path. The field is final, but its contents still change in init and in
	 * addFeatureMenus.
	 */
	private final Map<String,PageDescriptor> pageDescriptors = new HashMap<>();
	
	/**
	 * Returns null for an id that was never registered, so callers must handle null. Keys come
	 * from the page id, not the report id: "report_culwayreport" is present, while
	 * "report_auswimreport" is not.
	 */
	public PageDescriptor getDescriptor(String actionid) {
		return pageDescriptors.get(actionid);
	}

	/**
	 * Iterates the map's live values view, so it reflects descriptors added later by
	 * addFeatureMenus. Its order is HashMap order, not the order of registration in init. Keys
	 * that hold equal-looking descriptors, such as templatedetailssys and templatedetailsud, each
	 * contribute their own entry.
	 */
	public Iterator<PageDescriptor> getAllDescriptors() {
		return pageDescriptors.values().iterator();
	}

	/**
	 * Builds a fresh list on each call by scanning every descriptor and keeping those whose group
	 * is the same constant as pagegroup. Identity comparison is sufficient for enum constants. A
	 * null group, or a group with no screens, gives an empty list, never null. The list order
	 * follows HashMap iteration.
	 */
	public List<PageDescriptor> getDescriptors(ScreenMenuGroup pagegroup) {
		ArrayList<PageDescriptor> result = new ArrayList<PageDescriptor>();
		
		Iterator<PageDescriptor> it = pageDescriptors.values().iterator();		
		while(it.hasNext()) {
			PageDescriptor pd = it.next();
			if (pd.getPageGroup()==pagegroup)
				result.add(pd);
		}
		
		return result;
	}

	/**
	 * Report pages are registered first, then fixed screens; order matters only where a key
	 * repeats, because the later put overwrites. putReportPage takes its flags in this order:
	 * showContextIn, showContextOut, changeContextIn, default station group, changeLanesInContext,
	 * hasInPage, hasOutPage. Every report call below passes true for hasOutPage, so each report
	 * gets an "_out" descriptor. Fourteen calls pass false for hasInPage and so register only the
	 * output screen.
	 */
	private void init(Reporter rep, ApplicationFeatureManager features) throws Exception {
		// hasInPage is false here, so only "report_indveh_out" is created. It shows the context,
		// with sg_wim as its default station group.
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"indveh","indveh",false,true,false,DefaultStationGroupContext.sg_wim,false,false,true);		
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"indvehlist","indvehlist",true,true,false,DefaultStationGroupContext.sg_wim,false,false,true);		
		// A null default station group means neither descriptor for "availdata" carries a default
		// group, even though both show the context.
		putReportPage(rep,ScreenMenuGroup.REPORTS_OTHER,"availdata","availdata",true,true,false,null,false,true,true);		
		putReportPage(rep,ScreenMenuGroup.REPORTS_STATION,"sndpersum","sndpersum",false,false,false,null,false,true,true);		
		// Traced, this call creates "report_fhwaspectra" with context shown and changeable,
		// default sg_wim and lane changes allowed. It also creates "report_fhwaspectra_out" with
		// context shown and the same default. The output page is built with context change and
		// lane change set to false whatever is passed.
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"fhwaspectra","fhwaspectra",true,true,true,DefaultStationGroupContext.sg_wim,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"gaps","gaps",true,true,false,DefaultStationGroupContext.sg_wim,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"headway","headway",true,true,true,DefaultStationGroupContext.sg_wim,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"annotations","annotations",false,false,false,DefaultStationGroupContext.sg_perm,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"qualityoverview","qualityoverview",false,false,false,DefaultStationGroupContext.sg_perm,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"qualityoverviewm","qualityoverviewm",false,false,false,DefaultStationGroupContext.sg_perm,false,false,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"qualityoverviewcheck","qualityoverviewcheck",false,false,false,DefaultStationGroupContext.sg_perm,false,false,true);
		// Report id and page id differ here. The keys become "report_culwayreport" and
		// "report_culwayreport_out", both carrying report id "auswimreport". A templatable
		// auswimreport maps to page "culwayreport".
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"auswimreport","culwayreport",true,true,true,DefaultStationGroupContext.sg_wim,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_OTHER,"bralevan","bralevan",true,true,false,DefaultStationGroupContext.sg_perm,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"austrdspave","austrdspave",true,true,true,DefaultStationGroupContext.sg_wim,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"classmixdow","classmixdow",true,true,true,DefaultStationGroupContext.sg_perm,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"classmixmonth","classmixmonth",true,true,true,DefaultStationGroupContext.sg_perm,true,true,true);
		// The base class-mix reports pass true for changeLanesInContext, while the "split"
		// variants that follow pass false. Only the input descriptor is affected, since the output
		// page ignores that flag.
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"classmix","classmix",true,true,true,DefaultStationGroupContext.sg_perm,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"classmixsplit","classmixsplit",true,true,true,DefaultStationGroupContext.sg_perm,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"classmixsplithourly","classmixsplithourly",true,true,true,DefaultStationGroupContext.sg_perm,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"volumesplitdaily","volumesplitdaily",true,true,true,DefaultStationGroupContext.sg_perm,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"volumeratiodaily","volumeratiodaily",true,true,true,DefaultStationGroupContext.sg_perm,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"volumebyhour","volumebyhour",true,true,true,DefaultStationGroupContext.sg_perm,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"volumebyhoursplit","volumebyhoursplit",true,true,true,DefaultStationGroupContext.sg_perm,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"massbyspeed","massbyspeed",true,true,true,DefaultStationGroupContext.sg_wim,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"massbyspeedsplit","massbyspeedsplit",true,true,true,DefaultStationGroupContext.sg_wim,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"trigroupmasssplit","trigroupmasssplit",true,true,true,DefaultStationGroupContext.sg_wim,false,true,true);
		// Menu group and default context are set independently. This REPORTS_RAW report still
		// defaults to the sg_wim station group, as do the next two.
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"speedbymass","speedbymass",true,true,true,DefaultStationGroupContext.sg_wim,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"speedbymasssplit","speedbymasssplit",true,true,true,DefaultStationGroupContext.sg_wim,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"speedcompliance","speedcompliance",true,true,true,DefaultStationGroupContext.sg_wim,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"gvmpatternyear","gvmpatternyear",true,true,true,DefaultStationGroupContext.sg_wim,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"patternvehicle","patternvehicle",true,true,true,DefaultStationGroupContext.sg_wim,true,true,true);
		// This report allows the context and lanes to be changed on input but supplies no default
		// station group. redlightinfringe below is registered the same way.
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"turningmovement","turningmovement",true,true,true,null,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"massday","massday",true,true,true,DefaultStationGroupContext.sg_wim,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"speedday","speedday",true,true,true,DefaultStationGroupContext.sg_wim,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"redlightinfringe","redlightinfringe",true,true,true,null,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"speedstats","speedstats",true,true,true,DefaultStationGroupContext.sg_perm,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"damageoverload","damageoverload",true,true,true,DefaultStationGroupContext.sg_wim,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"excessesa","excessesa",true,true,true,DefaultStationGroupContext.sg_wim,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"tailgate","tailgate",true,true,true,DefaultStationGroupContext.sg_wim,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"occupancy","occupancy",true,true,true,DefaultStationGroupContext.sg_perm,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"tallygrid","tallygrid",true,true,true,DefaultStationGroupContext.sg_perm,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"tallygridsplit","tallygridsplit",true,true,true,DefaultStationGroupContext.sg_perm,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"indvehlistids","indvehlistids",true,true,true,DefaultStationGroupContext.sg_wim,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"sitesrep","sitesrep",false,false,false,null,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_STATION,"sitesinforep","sitesinforep",false,false,false,null,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_STATION,"calevents","calevents",false,false,false,null,false,true,true);
		// The context is shown and changeable on the input page but hidden on the output page
		// (showContextOut false).
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"annualpublication","annualpublication",true,false,true,null,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"annualpublications","annualpublications",false,false,false,null,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"annualroaduse","annualroaduse",false,false,false,null,false,true,true);
		// Second call for report id "annualroaduse". A different page id gives the new key
		// "report_annualroadusedetails_out". hasInPage is false, so no second input page is
		// created. If the report is templatable, its template lookup now points at
		// "annualroadusedetails".
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"annualroaduse","annualroadusedetails",false,false,false,null,false,false,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"adthpub","adthpub",false,false,false,null,false,true,true);
		// The same pairing pattern follows for adthpub, adtmpub, adtwpub and vkt: the "details"
		// call adds only an output page and, for a templatable report, takes over the template
		// lookup entry.
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"adthpub","adthpubdetails",false,false,false,null,false,false,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"adtmpub","adtmpub",false,false,false,null,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"adtmpub","adtmpubdetails",false,false,false,null,false,false,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"adtwpub","adtwpub",false,false,false,null,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"adtwpub","adtwpubdetails",false,false,false,null,false,false,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"adtsimplesumm","adtsimplesumm",true,false,true,null,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"vkt","vkt",false,false,false,null,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"vkt","vktdetails",false,false,false,null,false,false,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"carbonemissions","carbonemissions",false,false,false,null,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"kdfactorspub","kdfactorspub",false,false,false,DefaultStationGroupContext.sg_perm,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"speedpub","speedpub",false,false,false,null,false,true,true);
		// Unlike the details pages above, speedpub, weightpub and headwaypub pass true for
		// hasInPage on their details call. Each of those therefore gets both an input and an
		// output descriptor.
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"speedpub","speedpubdetails",false,false,false,null,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"classpub","classpub",false,false,false,null,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"weightpub","weightpub",false,false,false,DefaultStationGroupContext.sg_wim,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"weightpub","weightpubdetails",false,false,false,DefaultStationGroupContext.sg_wim,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"headwaypub","headwaypub",false,false,false,DefaultStationGroupContext.sg_wim,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"headwaypub","headwaypubdetails",false,false,false,DefaultStationGroupContext.sg_wim,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"blanketcount","blanketcount",false,false,false,null,false,true,true);
		// Only "report_factorgroup_out" comes from this call. The four factor reports here also
		// get separate "report/<name>" PROCESSING descriptors further down, under keys that do not
		// collide with these.
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"factorgroup","factorgroup",false,false,false,null,false,false,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"phvdhvfactor","phvdhvfactor",false,false,false,null,false,false,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"hourbydayfactor","hourbydayfactor",false,false,false,null,false,false,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"classfactor","classfactor",false,false,false,null,false,false,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"growthfactor","growthfactor",false,false,false,null,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"annualroadusetrend","annualroadusetrend",true,false,true,null,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"duplicatedata","duplicatedata",false,false,false,null,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAW,"duplicatedataveh","duplicatedataveh",false,true,false,null,false,false,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"equivalencyfactors","equivalencyfactors",true,true,true,DefaultStationGroupContext.sg_wim,false,true,true);
		// This report is filed under the QUALITY menu group rather than one of the REPORTS groups,
		// so getDescriptors(QUALITY) returns its output page.
		putReportPage(rep,ScreenMenuGroup.QUALITY,"dataextents","dataextents",false,false,false,null,false,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"steeraxlehour","steeraxlehour",true,true,true,DefaultStationGroupContext.sg_wim,true,true,true);
		putReportPage(rep,ScreenMenuGroup.REPORTS_RAWW,"massbymonth","massbymonth",true,true,true,DefaultStationGroupContext.sg_wim,true,true,true);
		// changeContextIn is true while showContextIn is false. The input descriptor is created
		// with that combination exactly as passed.
		putReportPage(rep,ScreenMenuGroup.REPORTS_PUBS,"adhocreport","adhocreport",false,false,true,null,false,true,true);
		
		// general non-report pages
		
		pageDescriptors.put("indexreptemplates",new PageDescriptor(ScreenMenuGroup.REPORTS_OTHER,null,true,false,false,null,false,46,"indexreptemplates"
				,false,null));
		
		// Direct entries use the 11-argument constructor. The number sits where addFeatureMenus
		// passes a menu's labelID, and the page name follows it. The slash in the key keeps it
		// apart from the "report_" keys built by putReportPage.
		pageDescriptors.put("report/factorgroup",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false,false,null,false,1090,"factorgroup"
				,true,null));
	
		pageDescriptors.put("report/phvdhvfactor",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false,false,null,false,2286,"phvdhvfactor"
				,true,null));	
		
		pageDescriptors.put("report/hourbydayfactor",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false,false,null,false,2290,"hourbydayfactor"
				,true,null));	
		
		pageDescriptors.put("report/classfactor",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false,false,null,false,2288,"classfactor"
				,true,null));	
		
		pageDescriptors.put("report/adtestimates",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false,false,null,false,91,"adtestimates"
				,true,null));		
		
		// The output screen for "indtally" is registered only under this key. It is placed in
		// REPORTS_RAW but does not go through putReportPage, so it has no template lookup entry.
		pageDescriptors.put("report/indtally_out",new PageDescriptor(ScreenMenuGroup.REPORTS_RAW,null,true,true,false,null,false,520,"indtally_out",true,null));
		
		pageDescriptors.put("ecm",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false,false,null,false,1234,"ecm",false,null));
		pageDescriptors.put("surveyio",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false,false,null,false,1148,"surveyio",false,null));
		pageDescriptors.put("surveycenter",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false,false,null,false,1113,"surveycenter",false,null));
		pageDescriptors.put("surveyhistory",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false,false,null,false,1114,"surveyhistory",false,null));
		pageDescriptors.put("surveyschedule",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false,false,null,false,2215,"surveyschedule",false,null));
		pageDescriptors.put("surveyview",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false,false,null,false,1125,"surveyview",false,null));
		pageDescriptors.put("surveysummary",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false,false,null,false,1115,"surveysummary",false,null));
		pageDescriptors.put("surveyproject",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false,false,null,false,1272,"surveyproject",false,null));
		
		// The "error" screen is registered like any other descriptor, so getDescriptor("error")
		// succeeds after construction.
		pageDescriptors.put("error",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false,false,null,false,125,"error",false,null));
		pageDescriptors.put("changeloc",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS,null,true,true,false,null,false,122,"changeloc"
				,false,null));	
		pageDescriptors.put("databases",new PageDescriptor(ScreenMenuGroup.UTILITIES,null,true,false,false,null,false,53,"databases"
				,false,null));
		pageDescriptors.put("dbconns2",new PageDescriptor(ScreenMenuGroup.UTILITIES,null,true,false,false,null,false,397,"dbconns2"
				,false,null));
		pageDescriptors.put("sqlhelp",new PageDescriptor(ScreenMenuGroup.UTILITIES,null,true,false,false,null,false,393,"sqlhelp"
				,false,null));
		pageDescriptors.put("operation",new PageDescriptor(ScreenMenuGroup.MESSAGE,null,true,false,false,null,false,128,"operation"
				,false,null));
		pageDescriptors.put("options",new PageDescriptor(ScreenMenuGroup.UTILITIES,null,true,false,false,null,false,50,"options"
				,false,null));
		pageDescriptors.put("license",new PageDescriptor(ScreenMenuGroup.HELP,null,true,false,false,null,false,51,"license"
				,false,null));
		pageDescriptors.put("userman",new PageDescriptor(ScreenMenuGroup.UTILITIES,null,true,false,false,null,false,52,"userman"
				,false,null));
		pageDescriptors.put("userman_user",new PageDescriptor(ScreenMenuGroup.UTILITIES,null,true,false,false,null,false,129,"userman_user"
				,false,null));
		pageDescriptors.put("userprofile",new PageDescriptor(ScreenMenuGroup.UTILITIES,null,true,false,false,null,false,15,"userprofile"
				,false,null));
		pageDescriptors.put("myhome",new PageDescriptor(ScreenMenuGroup.UTILITIES,null,true,false,false,null,false,1274,"myhome"
				,false,null));
		pageDescriptors.put("pau",new PageDescriptor(ScreenMenuGroup.UTILITIES,null,true,false,false,null,false,400,"pau"
				,false,null));
		pageDescriptors.put("archive",new PageDescriptor(ScreenMenuGroup.UTILITIES,null,true,false,false,null,false,1083,"archive"
				,false,null));
		// Unlike most direct entries, dayvolumes passes true in the fourth and fifth positions and
		// a default station group of sg_perm.
		pageDescriptors.put("dayvolumes",new PageDescriptor(ScreenMenuGroup.QUALITY,null,true,true,true
				,DefaultStationGroupContext.sg_perm,false,124,"dayvolumes",false,null));

		pageDescriptors.put("steers123",new PageDescriptor(ScreenMenuGroup.QUALITY,null,true,true,true
				,DefaultStationGroupContext.sg_wim,false,102,"steers123",false,null));
		pageDescriptors.put("tandemdriveaxle",new PageDescriptor(ScreenMenuGroup.QUALITY,null,true,true,true
				,DefaultStationGroupContext.sg_wim,false,570,"tandemdriveaxle",false,null));
		pageDescriptors.put("qamonthlywim",new PageDescriptor(ScreenMenuGroup.QUALITY,null,true,false,false
				,DefaultStationGroupContext.sg_wim,false,2272,"qamonthlywim",false,null));
		
		// qaculwaydiag is one of the few direct entries that passes true in the seventh position.
		pageDescriptors.put("qaculwaydiag",new PageDescriptor(ScreenMenuGroup.QUALITY,null,true,true,true
				,DefaultStationGroupContext.sg_wim,true,130,"qaculwaydiag",false,null));
		// The "_out" suffix here is only part of a literal key. It is not produced by
		// putReportPage, so no report id or template lookup is involved.
		pageDescriptors.put("qaculwaydiag_out",new PageDescriptor(ScreenMenuGroup.QUALITY,null,true,true,false,null
				,false,131,"qaculwaydiag_out",false,null));
		pageDescriptors.put("qaculwaysummarydiag_out",new PageDescriptor(ScreenMenuGroup.QUALITY,null
				,true,false,false,null,false,132,"qaculwaysummarydiag_out",false,null));
		pageDescriptors.put("hurricaneevacuation",new PageDescriptor(ScreenMenuGroup.QUALITY,null
				,true,false,false,null,false,789,"hurricaneevacuation",false,null));
		// The two hurricane evacuation entries share the same number and differ only in key and
		// page name.
		pageDescriptors.put("hurricaneevacuation_out",new PageDescriptor(ScreenMenuGroup.QUALITY,null
				,true,false,false,null,false,789,"hurricaneevacuation_out",false,null));

		pageDescriptors.put("qualitytrends",new PageDescriptor(ScreenMenuGroup.QUALITY,null,true,true
				,true,DefaultStationGroupContext.sg_perm,false,41,"qualitytrends",false,null));
		pageDescriptors.put("shifttimes",new PageDescriptor(ScreenMenuGroup.QUALITY,null,true,true,true
				,DefaultStationGroupContext.sg_perm,false,42,"shifttimes",false,null));
		pageDescriptors.put("twoclasscomparison",new PageDescriptor(ScreenMenuGroup.QUALITY,null
				,true,true,true,DefaultStationGroupContext.sg_perm,false,472,"twoclasscomparison",false,null));
		
		pageDescriptors.put("volumeprofiles",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false
				,false,null,false,56,"volumeprofiles",false,null));
		pageDescriptors.put("parentchild",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false
				,false,null,false,1822,"parentchild",false,null));
		pageDescriptors.put("edittrafficfactors",new PageDescriptor(ScreenMenuGroup.PROCESSING,null
				,true,false,false,null,false,1260,"edittrafficfactors",false,null));
		
		pageDescriptors.put("traffictags",new PageDescriptor(ScreenMenuGroup.QUALITY,null,true,true,true
				,DefaultStationGroupContext.sg_wim,true,1014,"traffictags",false,null));
		pageDescriptors.put("timefilter_home",new PageDescriptor(ScreenMenuGroup.QUALITY,null,true,true,true
				,DefaultStationGroupContext.sg_perm,true,40,"timefilter_home",false,null));
		pageDescriptors.put("timefilter_inspect",new PageDescriptor(ScreenMenuGroup.QUALITY,null,true,false
				,false,null,false,137,"timefilter_inspect",false,null));
		pageDescriptors.put("timefilterauto",new PageDescriptor(ScreenMenuGroup.QUALITY,null,true,false
				,false,null,false,48,"timefilterauto",false,null));
		
		pageDescriptors.put("acf",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false
				,false,null,false,1263,"acf",false,null));
		pageDescriptors.put("bands",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS,null,true
				,false,false,null,false,1339,"bands",false,null));
		
		pageDescriptors.put("growthfactors",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true
				,false,false,null,false,1262,"growthfactors",false,null));
		
		pageDescriptors.put("truckfactors",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true
				,false,false,null,false,1359,"truckfactors",false,null));
		
		
		pageDescriptors.put("templateresults",new PageDescriptor(ScreenMenuGroup.REPORTS_OTHER	,null,true,false,false,null,false
				,136,"templateresults",false,null));
		
		// Two keys map to descriptors built from identical arguments with page name
		// "templatedetails". getDescriptors(REPORTS_OTHER) therefore returns both.
		pageDescriptors.put("templatedetailssys",new PageDescriptor(ScreenMenuGroup.REPORTS_OTHER	,null,true,false,false,null,false
				,135,"templatedetails",false,null));
		pageDescriptors.put("templatedetailsud",new PageDescriptor(ScreenMenuGroup.REPORTS_OTHER	,null,true,false,false,null,false
				,135,"templatedetails",false,null));
		
		pageDescriptors.put("publishaustwim",new PageDescriptor(ScreenMenuGroup.PROCESSING	,null,true,false,false,null,false
				,370,"publishaustwim",false,null));
		
		pageDescriptors.put("publicationsdelete",new PageDescriptor(ScreenMenuGroup.PROCESSING	,null,true,true,true,null,false
				,1073,"publicationsdelete",false,null));

		
		pageDescriptors.put("rampbalancing",new PageDescriptor(ScreenMenuGroup.PROCESSING	,null,true,false,false,null,false
				,2244,"rampbalancing",false,null));
		
		pageDescriptors.put("sectionstats",new PageDescriptor(ScreenMenuGroup.PROCESSING	,null,true,false,false,null,false
				,2057,"sectionstats",false,null));
		
		pageDescriptors.put("previewannualpubdetailssimple",new PageDescriptor(ScreenMenuGroup.PROCESSING	,null,true,false,false,null,false
				,139,"previewannualpubdetailssimple",false,null));
		
		pageDescriptors.put("exportsitefiles",new PageDescriptor(ScreenMenuGroup.PROCESSING	,null,true,false,false,null,false
				,987,"exportsitefiles",false,null));

		pageDescriptors.put("exportfiles",new PageDescriptor(ScreenMenuGroup.PROCESSING	,null,true,true,true,null,false
				,140,"exportfiles",false,null));
		pageDescriptors.put("exporttallies",new PageDescriptor(ScreenMenuGroup.PROCESSING	,null,true,true,true
				,DefaultStationGroupContext.sg_perm,true,141,"exporttallies",false,null));
		pageDescriptors.put("exportvbv",new PageDescriptor(ScreenMenuGroup.PROCESSING	,null,true,true,true
				,DefaultStationGroupContext.sg_wim,true,142,"exportvbv",false,null));
		pageDescriptors.put("exportpubs",new PageDescriptor(ScreenMenuGroup.PROCESSING	,null,true,false,false,null
				,false,159,"exportpubs",false,null));

		pageDescriptors.put("exportsegments",new PageDescriptor(ScreenMenuGroup.PROCESSING	,null,true,false,false,null
				,false,2241,"exportsegments",false,null));
		
		pageDescriptors.put("pumpsite",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false,false,null,false,153,"pumpsite"
				,false,null));	
		pageDescriptors.put("profile_import",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false,false
				,null,false,212,"profile_import",false,null));	
		pageDescriptors.put("timefilter_import",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true
				,false,false,null,false,138,"timefilter_import",false,null));	
		pageDescriptors.put("timefilter_export",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true
				,false,false,null,false,709,"timefilter_export",false,null));
		pageDescriptors.put("siteexport",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true,false
				,false,null,false,155,"siteexport",false,null));	
		pageDescriptors.put("pumppubs",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true
				,false,false,null,false,143,"pumppubs",false,null));
		pageDescriptors.put("fhwasubmit",new PageDescriptor(ScreenMenuGroup.REPORTS_OTHER	,null,true,false,false,null,false
				,144,"fhwasubmit",false,null));
		
		// FHWA data submission 2022
		pageDescriptors.put("fhwasubmit2022",new PageDescriptor(ScreenMenuGroup.REPORTS_OTHER	,null,true,false,false,null,false
				,2317,"fhwasubmit2022",false,null));
		
		pageDescriptors.put("dg2002",new PageDescriptor(ScreenMenuGroup.REPORTS_OTHER,null,true,false,false,null,false
				,147,"dg2002",false,null));
		
		pageDescriptors.put("sanralsubmit",new PageDescriptor(ScreenMenuGroup.REPORTS_OTHER,null,true,false,false,null,false
				,949,"sanralsubmit",false,null));
		
		
		pageDescriptors.put("tcdbmap",new PageDescriptor(ScreenMenuGroup.REPORTS_OTHER,null,true,false,false,null,false
				,1625,"tcdbmap",false,null));
		
		pageDescriptors.put("newpackagebuilder",new PageDescriptor(ScreenMenuGroup.REPORTS_OTHER,null,true,false,false,null,false
				,1624,"newpackagebuilder",false,null));		
		
		
		pageDescriptors.put("sitefinder",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS,null,true
				,false,false,null,false,230,"sitefinder",false,null));	
		// Most direct entries pass null as the icon. The network-object screens from here on pass
		// an IconSet constant instead.
		pageDescriptors.put("regions",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS,IconSet.region,true,false,false,null,false,1209,"regions"
				,false,null));			
		// The last argument is a one-element String array holding "regionid". Most entries pass
		// null there; procerrors, procfilesdone, iqc and qualitydimchecks also pass arrays.
		pageDescriptors.put("region",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS,IconSet.region,true,false,false,null,false,166,"region"
				,false,new String[] {"regionid"}));	
		pageDescriptors.put("roadsview",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS
				,IconSet.route,true,false,false,null,false,1211,"roadsview"
				,false,null));	
		pageDescriptors.put("cities",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS
				,IconSet.city,true,false,false,null,false,1791,"cities"
				,false,null));	
		pageDescriptors.put("roadlinksview",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS,IconSet.route,true
				,false,false,null,false,1213,"roadlinksview",false,null));	
		pageDescriptors.put("roadlinknew",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS,IconSet.route,true,false
				,false,null,false,2153,"roadlinknew",false,null));	
		
		pageDescriptors.put("trafficcameras",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS,null,true
				,false,false,null,false,1317,"trafficcameras",false,null));	

		
		// The bp screens pass false in the third position. Nearly all other direct entries and the
		// feature menus pass true there.
		pageDescriptors.put("bp",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,false,false,false,null,false
				,1289,"bp",false,null));
		pageDescriptors.put("bpview",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,false,false,false,null,false
				,1288,"bpview",false,null));
		pageDescriptors.put("filecoverage",new PageDescriptor(ScreenMenuGroup.PROCESSING,IconSet.qcprocess,true,true,false,null,false
				,145,"filecoverage",false,null));	
		pageDescriptors.put("filequality",new PageDescriptor(ScreenMenuGroup.PROCESSING,IconSet.qcprocess,true,false,false,null,false
				,146,"filequality",false,null));
		// Passes the array {"_filename"} as its last argument, where most entries pass null.
		pageDescriptors.put("qualitydimchecks",new PageDescriptor(ScreenMenuGroup.PROCESSING,IconSet.qcprocess,true,false,false,null,false
				,1163,"qualitydimchecks",false,new String[] {"_filename"}));
		
		
		pageDescriptors.put("activitymonitor",new PageDescriptor(ScreenMenuGroup.MESSAGE
				,null,true,false,false,null,false,1082,"activitymonitor",false,null));	
		
		pageDescriptors.put("filereaders",new PageDescriptor(ScreenMenuGroup.PROCESSING
				,null,true,false,false,null,false,38,"filereaders",false,null));	
		pageDescriptors.put("files",new PageDescriptor(ScreenMenuGroup.PROCESSING
				,null,true,true,true,null,false,35,"files",false,null));	
		pageDescriptors.put("loggingposition",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS
				,IconSet.station,true,false,false,null,false,148,"loggingposition",false,null));	
		pageDescriptors.put("newsite",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS
				,IconSet.station,true,false,false,null,false,149,"newsite"
				,false,null));	
		pageDescriptors.put("newsite2",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS
				,IconSet.station,true,false,false,null,false,2134,"newsite2"
				,false,null));	
		pageDescriptors.put("newsitegroup",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS
				,IconSet.stationgroup,true,false,false,null,false,150,"newsitegroup"
				,false,null));	
		pageDescriptors.put("procerrors",new PageDescriptor(ScreenMenuGroup.PROCESSING
				,IconSet.dataloader,true,false,false,null,false,151,"procerrors",false,new String[] {"processor"}));			
		pageDescriptors.put("datasource",new PageDescriptor(ScreenMenuGroup.PROCESSING
				,IconSet.dataloader,true,false,false,null,false,1052,"datasource",false,null));	
		pageDescriptors.put("procfilesdone",new PageDescriptor(ScreenMenuGroup.PROCESSING
				,IconSet.dataloader,true,false,false,null,false,1051,"procfilesdone",false,new String[] {"datasource_name"}));
		// Reuses the number and the {"datasource_name"} array of procfilesdone. It differs in
		// being placed in the MESSAGE group and using the qcprocess icon.
		pageDescriptors.put("iqc",new PageDescriptor(ScreenMenuGroup.MESSAGE
				,IconSet.qcprocess,true,false,false,null,false,1051,"iqc",false,new String[] {"datasource_name"}));
		pageDescriptors.put("procfilesanal",new PageDescriptor(ScreenMenuGroup.PROCESSING
				,IconSet.dataloader,true,false,false,null,false,1100,"procfilesanal",false,null));			
		pageDescriptors.put("schedule",new PageDescriptor(ScreenMenuGroup.PROCESSING
				,IconSet.dataloader,true,false,false,null,false,36,"schedule",false,null));			
		pageDescriptors.put("site",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS
				,IconSet.station,true,false,false,null,false,154,"site",false,null));	
		pageDescriptors.put("siteview",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS
				,IconSet.station,true,false,false,null,false,1057,"siteview",false,null));	
		pageDescriptors.put("sites",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS
				,IconSet.station,true,false,false,null,false,1146,"sites"	,false,null));	
		pageDescriptors.put("sites2",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS
				,IconSet.station,true,false,false,null,false,37,"sites2",false,null));	
		pageDescriptors.put("status",new PageDescriptor(ScreenMenuGroup.PROCESSING
				,IconSet.dataloader,true,false,false,null,false,1199,"status",false,null));	
		pageDescriptors.put("sitegroups",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS
				,IconSet.stationgroup,true,false,false,null,false,216,"sitegroups",false,null));			
		pageDescriptors.put("sitegroupsop",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS
				,IconSet.stationgroup,true,false,false,null,false,1387,"sitegroupsop"
				,false,null));			
		pageDescriptors.put("updatesitegroup",new PageDescriptor(ScreenMenuGroup.NETWORK_OBJECTS
				,IconSet.stationgroup,true,false,false,null,false,157,"updatesitegroup",false,null));			
		pageDescriptors.put("udvchome",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true
				,false,false,null,false,39,"udvchome",false,null));	
		pageDescriptors.put("udvcinspect",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true
				,false,false,null,false,134,"udvcinspect",false,null));	
		pageDescriptors.put("udvcimport",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true
				,false,false,null,false,1215,"udvcimport",false,null));	
		pageDescriptors.put("hurricanemode",new PageDescriptor(ScreenMenuGroup.PROCESSING,null,true
				,false,false,null,false,133,"hurricanemode",false,null));

		pageDescriptors.put("vehiclertapplet",new PageDescriptor(ScreenMenuGroup.MESSAGE,null,true
				,false,false,null,false,658,"vehiclertapplet",false,null));
		
		pageDescriptors.put("wimshot",new PageDescriptor(ScreenMenuGroup.UTILITIES
				,null,true,false,false,null,false,1066,"wimshot",false,null));	
		
		pageDescriptors.put("tps",new PageDescriptor(ScreenMenuGroup.UTILITIES
				,null,true,false,false,null,false,1311,"tps",false,null));	
		pageDescriptors.put("pscodes",new PageDescriptor(ScreenMenuGroup.UTILITIES
				,null,true,false,false,null,false,1312,"pscodes",false,null));	
		pageDescriptors.put("oraclehell",new PageDescriptor(ScreenMenuGroup.UTILITIES
				,null,true,false,false,null,false,1321,"oraclehell",false,null));
		
		// import shapefile screen
		pageDescriptors.put("importroadreferencing",new PageDescriptor(ScreenMenuGroup.PROCESSING
				,null,true,false,false,null,false,1223,"importshapefile",false,null));
		
		// report showing sitestationid and RFC components
		pageDescriptors.put("stationbyregandrfc",new PageDescriptor(ScreenMenuGroup.REPORTS_STATION
				,null,true,false,false,null,false
				,1394,"stationbyregandrfc",false,null));
		
		// These REPORTS_STATION screens are put directly rather than through putReportPage. They
		// have no report id, no "_out" companion and no template lookup entry.
		pageDescriptors.put("stationbyregandgroups",new PageDescriptor(ScreenMenuGroup.REPORTS_STATION
				,null,true,false,false,null,false
				,1819,"stationbyregandgroups",false,null));
		
		pageDescriptors.put("stationnetcvg",new PageDescriptor(ScreenMenuGroup.REPORTS_STATION
				,null,true,false,false,null,false
				,2016,"stationnetcvg",false,null));

		pageDescriptors.put("stationgrouplistforregion",new PageDescriptor(ScreenMenuGroup.REPORTS_STATION
				,null,true,false,false,null,false
				,1820,"stationgrouplistforregion",false,null));

		// This is the last fixed registration. Any further descriptors can only come from
		// addFeatureMenus.
		pageDescriptors.put("sitesstationidparts",new PageDescriptor(ScreenMenuGroup.REPORTS_OTHER
				,null,true,false,false,null,false
				,1710,"sitesstationidparts",false,null));
	}
	
	/**
	 * Fetches ReportInfo first, and its nameid becomes the label number of both pages. The
	 * template lookup is recorded before any descriptor is created. The input page takes the
	 * context flags as given; the output page reuses the group and default station group but
	 * forces context change and lane change to false. The flag before reportid is true for input
	 * and false for output. If both hasInPage and hasOutPage were false, only the template lookup
	 * could change.
	 */
	private void putReportPage(Reporter rep, ScreenMenuGroup menuGroup, String reportid, String pageid, boolean showContextIn, boolean showContextOut, boolean changeContextIn, DefaultStationGroupContext defStationGroupIn, boolean changeLanesInContext, boolean hasInPage, boolean hasOutPage) throws Exception {
		// Called for every report, whatever the flags, so an exception here aborts init and the
		// constructor.
		ReportInfo rinfo = rep.getReportInfo(reportid);
		if (rinfo.canTemplate()) {
			templateReportPageLookup.put(reportid, pageid);
		}
		
		
		// The key is built from the page id, not the report id. Two calls with different page ids
		// for one report therefore never overwrite each other's descriptors.
		if (hasInPage) //input page
			pageDescriptors.put("report_"+pageid,new PageDescriptor(menuGroup,null,false,showContextIn,changeContextIn,defStationGroupIn,changeLanesInContext
				,rinfo.nameid,pageid,true,reportid,false));
		
		if (hasOutPage) { //output page
					
			// Output key: the same prefix plus "_out", so "gaps" yields "report_gaps_out".
			pageDescriptors.put("report_"+pageid+"_out",new PageDescriptor(menuGroup,null,false
				,showContextOut,false,defStationGroupIn,false,rinfo.nameid,pageid,false,reportid,false));	
		}
		
	}
	
	/**
	 * Returns null for a report id never passed to putReportPage, or one whose ReportInfo did not
	 * allow templating. For example, a templatable "auswimreport" yields "culwayreport".
	 */
	public String getPageToDisplayReportTemplate(String reportID) {
		return this.templateReportPageLookup.get(reportID);
	}
	
	/**
	 * Returns at once for null. Otherwise it adds descriptors for qualifying feature menus and
	 * then registers feature labels. It can be called after construction, and each call adds to
	 * the existing map.
	 */
	public void addFeatureMenus(ApplicationFeatureMenuSystem menuSystem) {
		if (menuSystem==null)
			return;
		
		// Walks every ApplicationFeatureMenuType constant and collects the standard menus for each
		// position.
		for(ApplicationFeatureMenuType pos: ApplicationFeatureMenuType.values()) {
			Collection<ApplicationFeatureMenu> menus = menuSystem.getStandardMenus(pos);
			for(Iterator<ApplicationFeatureMenu> it = menus.iterator(); it.hasNext();) {
				ApplicationFeatureMenu afm = it.next();
				
				// Only menus whose path is a screen id or full URL get a descriptor, keyed by the
				// path and placed in UTILITIES. A path seen again under another position, or equal
				// to a key from init, replaces the earlier descriptor.
				if (afm.pathIsScreenIDOrFullUrl) {
					pageDescriptors.put(afm.path,new PageDescriptor(ScreenMenuGroup.UTILITIES,null,true,false,false,null
							,false
						,afm.labelID,afm.path,false,null));
				}
			}
		}
		
		// Feature labels are registered only when the label series is above zero, and only the
		// English ("en") labels are passed.
		if (menuSystem.getLabelSeries()>0) {
			LanguageLabel.addFeatureLabels(menuSystem.getLabelSeries(),"en",menuSystem.getLabels("en"));
		}
	}
	
	/**
	 * Returns for null; an empty map does nothing. Each entry replaces the text for its label id
	 * in LanguageLabel.getDefault(). The descriptor maps are not touched, and entries are applied
	 * in the map's iteration order.
	 */
	public void overrideDefaultLanguage(Map<Integer,String> values) {
		if (values==null)
			return;
		
		for(Entry<Integer,String> e: values.entrySet()) {
			LanguageLabel.getDefault().override(e.getKey(),e.getValue());
		}
	}

}
