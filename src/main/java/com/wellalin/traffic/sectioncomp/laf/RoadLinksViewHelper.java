/*
 * Builds the pieces of a road-link lookup screen: per-request settings and site terms, a
 * search-type selector, a straight-line diagram, a map of segments and the rendered search
 * results. Callers must run setUser and init on RoadLinksViewInputs before the other helpers use
 * it, because user(), uf() and regionTerm read what those two set. A search goes through the
 * enum's public exec. It loads segments with get and keeps any load exception, then hands both to
 * the constant's own exec, which writes HTML to the Writer. Single-segment searches also add each
 * segment's history through SectionAnnualStatsPrinter.
 */
package com.wellalin.traffic.sectioncomp.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.RoadLink;
import com.wellalin.traffic.common.RoadSystemCode;
import com.wellalin.traffic.common.RoadwaySectionIdentificationSystem;
import com.wellalin.traffic.common.RouteNumberingConvention;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.sectioncomp.ComputeSectionAlgorithmEnum;
import com.wellalin.traffic.sectioncomp.FormatMagic;
import com.wellalin.traffic.sectioncomp.PsSegmentsCurrent;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.tagext.laf.CentralScreenController;
import com.wellalin.traffic.tagext.laf.GISWidget;
import com.wellalin.traffic.tagext.laf.RoadwaySectionTableWidget;
import com.wellalin.traffic.tagext.laf.StatusIcons;
import com.wellalin.traffic.tagext.laf.StraightLineDiagram;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoadLinksViewHelper
{
	
	/**
	 * Per-request state read by the static helpers; the caller sets most fields directly, while
	 * formatMagic comes from setUser and the naming builders and regionTerm come from init.
	 */
	public static class RoadLinksViewInputs
	{
		//editor status
		public String value;
		public boolean shouldEdit;
		/**
		 * getSearchSelector preselects the option named after this constant; nothing itself is
		 * never added as an option.
		 */
		public RoadLinksViewSearchByEnum searchbyNothing_Route_Section = RoadLinksViewSearchByEnum.nothing;
		public boolean showNoResultsFoundMessage = false;
		
		//formatting
		public FormatMagic formatMagic;
		/**
		 * Call this before user() or uf(); both read formatMagic, which is null until then.
		 */
		public void setUser(User user) {
			formatMagic = new FormatMagic(user);
		}
		public User user() { return formatMagic.user;}
		public UnitFormatter uf() {return formatMagic.uf;}
		
		//sld
		public String sld_title = "sld_title";
		/**
		 * Border width and SLD_Width are pixel values that newSLD copies into the diagram options.
		 */
		public int borderWidth = 3;
		public int SLD_Width = 900;
		
		//LRS naming
		public final StringBuilder lrsNaming = new StringBuilder();
		public final StringBuilder lrsNamingExample = new StringBuilder();

		//Route naming
		public final StringBuilder routeNaming = new StringBuilder();
		public final StringBuilder routeNamingExample = new StringBuilder();
		
		//regions
		public String regionTerm;

		
		/**
		 * Each naming block has its own try with an empty catch, so a failing lookup leaves its
		 * builder partly or wholly empty and init goes on; the region lookup has no try, so its
		 * exception reaches the caller.
		 */
		public void init(WimnetServiceImpl service)
		{
	        //set lrs naming
	        try {
	        	   RoadwaySectionIdentificationSystem rsi = service.getApplicationCustomizationFactory().getRoadwaySectionIdentification();
	               lrsNaming.append(rsi.getDescription());
	               for (int i=0; i < rsi.numberOfVariants(); i++) {
	            	   // "\\n" appends a backslash and an n, not a newline; variants A (example
	            	   // "12") and B give the text A 12\nB with those two characters between them.
	            	   if (i > 0) {lrsNamingExample.append("\\n");} //NL
	            	   RoadwaySectionIdentificationSystem.RoadwaySectionIdVariant variant = rsi.getVariant(i);
	            	   lrsNamingExample.append(variant.name);
	            	   if (variant.example != null) {lrsNamingExample.append(' ');lrsNamingExample.append(variant.example);}
	               }
	        } catch (Exception ex) {
	        }	
	        
	        //set route naming
	        try {
	               RouteNumberingConvention  rnc = service.getApplicationCustomizationFactory().getRouteNumberingConvention();
	               routeNaming.append(rnc.getExtensionDescription());
	               for (RoadSystemCode rt : rnc.getRouteCodes()) {routeNamingExample.append(rt.toString());routeNamingExample.append(' ');}
	        } catch (Exception ex) {
	        }
			
	        //set region name
	        regionTerm = service.getApplicationCustomizationFactory().getRegionalHierarchy().getPrimaryRegionName();
		}
	}//class
	

	/**
	 * Returns a horizontal diagram sized and styled from the inputs, with a localized title and a
	 * fixed green line, white segment breaks and thickness 7.
	 */
	public static StraightLineDiagram newSLD(RoadLinksViewInputs inputs) {

		StraightLineDiagram sld = new StraightLineDiagram(inputs.user());
		sld.getOptions().horizontalOrVertical = true;
		sld.getOptions().totalLengthPx = inputs.SLD_Width;
		sld.getOptions().segmentBorderWidthPx = inputs.borderWidth;
		sld.getOptions().title = LanguageLabel.getMessage(1449,inputs.user());//title
		sld.getOptions().titleStyleId = inputs.sld_title;//css style
		sld.getOptions().lineColor = "green";//override color
		sld.getOptions().segmentBreakColor = "white";
		sld.getOptions().segmentDefaultThickness = 7;
		sld.getOptions().onClickSegment = "segmentClicked";
		return sld;		
	}
	

	
	/**
	 * Adds one option per search mode except nothing, in the order shown; most labels are
	 * localized messages, but the section, csegment and region labels come from site
	 * customization.
	 */
	public static HTMLSelect getSearchSelector(WimnetServiceImpl service, RoadLinksViewInputs inputs) throws Exception
	{
		 //search by selector
		 HTMLSelect searchby = new HTMLSelect("searchby");
		 searchby.setId("cbSearchBy");
		 searchby.getActions().setOnChange("updateAdvice(this.value)");
		 searchby.addItem(RoadLinksViewSearchByEnum.routeid.name(), LanguageLabel.getMessage(RoadLinksViewSearchByEnum.routeid,inputs.user()), false);
		 String lrsTerm = LanguageLabel.getMessage(RoadLinksViewSearchByEnum.sectionid,inputs.user());
		 // The label shown for sectionid is the site's LRS ID term for variant 0, which replaces
		 // the localized text fetched just above.
		 lrsTerm = service.getApplicationCustomizationFactory().getRoadwaySectionIdentification().getLRSIDTerm(0);
		 searchby.addItem(RoadLinksViewSearchByEnum.sectionid.name(), lrsTerm , false);
		 searchby.addItem(RoadLinksViewSearchByEnum.segmentid.name(), LanguageLabel.getMessage(RoadLinksViewSearchByEnum.segmentid,inputs.user()), false);
		 String segmentTerm = service.getApplicationCustomizationFactory().getRoadwaySectionIdentification().getSegmentTerm();
		 searchby.addItem(RoadLinksViewSearchByEnum.csegment.name(), segmentTerm , false);
		 searchby.addItem(RoadLinksViewSearchByEnum.region.name(), inputs.regionTerm , false);
		 searchby.addItem(RoadLinksViewSearchByEnum.description.name(), LanguageLabel.getMessage(RoadLinksViewSearchByEnum.description,inputs.user()), false);

		 searchby.addItem(RoadLinksViewSearchByEnum.roadsystemid.name(), LanguageLabel.getMessage(RoadLinksViewSearchByEnum.roadsystemid,inputs.user()), false);
		 // Applied after all items exist so the current mode's option can be found.
		 searchby.selectValue(inputs.searchbyNothing_Route_Section.name());
		 return searchby;
	}
	
	
	
	
	/**
	 * Wraps a segment as a station with id 0 so the map widget can draw it; a latitude of exactly
	 * 0 is treated as having no position and yields null.
	 */
	private static TrafficMonitoringStation toFakeStation(SectionAnnualStats sas, UnitFormatter uf)
	{
		double[] dbl = sas.getLatLng();
		if (dbl[0] == 0) return null; //no lat/lng
		TrafficMonitoringStation result = new TrafficMonitoringStation(0);
		result.setLatLng(dbl[0], dbl[1]);
		StringBuilder text = new StringBuilder(sas.getLRSID());
		// A range is added only when the start is above 0; start 1.5 km and end 2 km are passed as
		// 1500 and 2000 and shown as "LRSID [from - to]" with 3 digits, while a segment starting
		// at km 0 shows only its LRSID.
		if (sas.getKm_Start() > 0) {
			//give the segment.
			text.append(" [");
			text.append(uf.formatMajorDistance(sas.getKm_Start() * 1000, 3));
			text.append(" - ");
			text.append(uf.formatMajorDistance(sas.getKm_End() * 1000, 3));
			text.append("]");
		}
		result.setDescription(text.toString());
		return result;
	}
	
	
	/*
	 * print a map given a list of road segments.
	 */
	public static void printMap(WimnetServiceImpl service, RoadLinksViewInputs inputs, List<SectionAnnualStats> trafficSegments,  Writer out) throws Exception
	{
		//create LRS stations from each segment and print them on a map. 
		StationList mapSegments = new StationList();
		// Index 0 holds the smallest StartKm and index 1 the largest EndKm; with an empty list
		// they stay MAX_VALUE and 0.
		double[] fromToDFO = {Double.MAX_VALUE, 0};
		for (SectionAnnualStats sas : trafficSegments) {
			if (sas.StartKm < fromToDFO[0]) {fromToDFO[0] = sas.StartKm;}
			if (sas.EndKm > fromToDFO[1]) {fromToDFO[1] = sas.EndKm;}
			TrafficMonitoringStation segmentAsStation = toFakeStation(sas, inputs.uf());
			if (segmentAsStation != null) {mapSegments.add(segmentAsStation);}
		}
		
		//they didn't work out? will need to see which stations BELONG to this segment. 
		if (trafficSegments.size() > 0 && mapSegments.size() == 0) {
			for (SectionAnnualStats sas : trafficSegments) {
				// Only direct-station computations name their stations in v_sids; each ID is
				// looked up on its own and a failed lookup is skipped, so one bad ID does not stop
				// the map.
				if (sas.computation.v_method == ComputeSectionAlgorithmEnum.station_direct) {
					for (String stationID : sas.computation.v_sids) {
						//get station
						try {
							TrafficMonitoringStation stn = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationID, false);
							mapSegments.add(stn);
						} catch (Exception ex) {
							//no station with this register row stationID
						}
					}
				}
			}
		}
		
		// The map is printed even when mapSegments is empty, titled with the search value and with
		// mapInitzd named as the init callback.
		GISWidget gis = service.getApplicationCustomizationFactory().getGISWidget();
		GISWidget.JavascriptAppInterface jscript = new GISWidget.JavascriptAppInterface(inputs.user());
		jscript.onMapInitialize = "mapInitzd";
		jscript.title = inputs.value;
		gis.showSites(mapSegments, jscript, out);
	}

	
	/* 
	 * An enum describing how the user wants to find a road link, and a method to execute it. 
	 */
	public static enum RoadLinksViewSearchByEnum implements MessageLabel
	{
		/**
		 * Returns an empty list and false, so the wrapper always reports no data for this mode.
		 */
		nothing(0,null) {
			@Override
			public List<SectionAnnualStats> get(WimnetServiceImpl service, String value) throws Exception {
				return new ArrayList<SectionAnnualStats>();	
			}
			@Override
			public boolean exec(WimnetServiceImpl service, String value, List<SectionAnnualStats> sas, Exception ex1, FormatMagic formatMagic, CentralScreenController csc, boolean shouldEdit, Writer out)	throws Exception
			{
				return false;
			}
			
		},
		/**
		 * Searches segments by route key, then renders the route's road links table (if any) above
		 * the segments table (if any), with a line break between them; true when either table was
		 * made.
		 */
		routeid(1205, PsSegmentsCurrent.SegmentIDKeyType.routeid) { //does it make sense to select all roadway sections and segments that either are on the route or ARE the route?
			@Override
			public List<SectionAnnualStats> get(WimnetServiceImpl service, String value) throws Exception {
				return service.getPs().getSectionPubComputer().getPsSegmentsCurrent().getCurrentSegments(dbkey, value, false);	//this may throw multiple	
			}
			@Override
			public boolean exec(WimnetServiceImpl service, String value, List<SectionAnnualStats> sas, Exception ex1, FormatMagic formatMagic, CentralScreenController csc, boolean shouldEdit, Writer out)	throws Exception
			{
				// The subtitle is set even when nothing is found.
				csc.setScreenSubtitle(value);
				HTMLTable htmltable1 = null;
				HTMLTable htmltable2 = null;
		        if (sas.size() > 0 )
		        {
		        	HTMLSegmentsTable table = new HTMLSegmentsTable(formatMagic);
		        	htmltable2 = table.toSegmentsTable(sas, table.options.getMessage(2206));		        	
		        }
		        
				List<RoadLink> roadwaySections = service.getPs().getPsStationRoadReferencing().getLinksOnRoute(value);
				if (roadwaySections.size() > 0)
				{
					// Sorted by RoadLink's natural order before the widget builds the table.
					Collections.sort(roadwaySections);
					RoadwaySectionTableWidget widget = new RoadwaySectionTableWidget(formatMagic.user);
					htmltable1 = widget.toTable(formatMagic, value, roadwaySections, widget.options.getMessage(2205), csc);
				}
				
				//render output
				if (htmltable1 != null) { HTMLRenderer.render(out, htmltable1);out.write("<br />");}
				if (htmltable2 != null) {HTMLRenderer.render(out, htmltable2);}
				
				//success
				return htmltable1 != null || htmltable2 !=null;
			}
		},
		/**
		 * No get override, so the base get runs with a null dbkey; exec ignores its result and
		 * returns false, so this mode always shows the no-data message.
		 */
		sectionid(314, null) { //doesnt make sense when we can get the segment results directly
			public boolean exec(WimnetServiceImpl acctServices, String value, List<SectionAnnualStats> sas, Exception ex1, FormatMagic formatMagic, CentralScreenController csc, boolean shouldEdit, Writer out)	throws Exception
			{
				return false;
			}
			
		},
		segmentid(2152, null) { //should give a table of just ONE section, segment, and/or traffic read cycle.
			
			@Override
			public List<SectionAnnualStats> get(WimnetServiceImpl service, String value) throws Exception {
				List<SectionAnnualStats> segs = new ArrayList<SectionAnnualStats>();
				// A value that is not a whole number throws NumberFormatException; the wrapper
				// catches it into ex1 and the empty list is passed on.
				long segment_id = Long.parseLong(value);
				SectionAnnualStats seg = service.getPs().getSectionPubComputer().getPsSegmentsCurrent().getCurrentSegment(segment_id); //this may throw multiple	
				segs.add(seg);
				return segs;
			}
			@Override
			public boolean exec(WimnetServiceImpl service, String value, List<SectionAnnualStats> segs, Exception ex1, FormatMagic formatMagic, CentralScreenController csc, boolean shouldEdit, Writer out)	throws Exception
			{
				
				SectionAnnualStatsPrinter sasp = new SectionAnnualStatsPrinter();
				// With an empty segs the printer sets its own no-data message (value plus error),
				// and the false result then makes the wrapper call the no-argument form as well.
				sasp.print(service, segs, value, shouldEdit, ex1, formatMagic, csc, out);
				//true if we have at least one root segment. history is extra.
				return segs.size() > 0;
			}
		},
		csegment(2217, null) {  //user knows client segment ID (csegmentid)
			
			@Override
			public List<SectionAnnualStats> get(WimnetServiceImpl service, String value) throws Exception {
				// The single value becomes a one-element list of client segment IDs; rendering
				// reuses segmentid's exec.
				ArrayList<String> csegmentIDs = new ArrayList<String>();
				csegmentIDs.add(value);
				return service.getPs().getSectionPubComputer().getPsSegmentsCurrent().getCurrentSegmentsByClientSegmentIDs(csegmentIDs);	//this may throw multiple	
			}
			@Override
			public boolean exec(WimnetServiceImpl service, String value, List<SectionAnnualStats> segs, Exception ex1, FormatMagic formatMagic, CentralScreenController csc, boolean shouldEdit, Writer out)	throws Exception
			{
				return segmentid.exec(service, value, segs, ex1, formatMagic, csc, shouldEdit, out);
			}
		},
		/**
		 * Renders the found segments as one table and returns whether any were found; ex1 is
		 * ignored, so a failed load just looks like no data.
		 */
		region(166, PsSegmentsCurrent.SegmentIDKeyType.primaryregion) {
			public boolean exec(WimnetServiceImpl acctServices, String value, List<SectionAnnualStats> sas, Exception ex1, FormatMagic formatMagic, CentralScreenController csc, boolean shouldEdit, Writer out)	throws Exception
			{
				boolean hadData = false;
				csc.setScreenSubtitle(value);
		        if (sas.size() > 0) {
		        	HTMLSegmentsTable table = new HTMLSegmentsTable(formatMagic);
					HTMLTable htmltable = table.toSegmentsTable(sas, table.options.getMessage(2206));
			          HTMLRenderer.render(out, htmltable);
			          hadData =true;
		        }
		        return hadData;
			}
		},
		/**
		 * Differs from region only in dbkey, which the base get uses to query.
		 */
		roadsystemid(2287, PsSegmentsCurrent.SegmentIDKeyType.roadsystemid) {
			public boolean exec(WimnetServiceImpl acctServices, String value, List<SectionAnnualStats> sas, Exception ex1, FormatMagic formatMagic, CentralScreenController csc, boolean shouldEdit, Writer out)	throws Exception
			{
				return region.exec(acctServices, value, sas, ex1, formatMagic, csc, shouldEdit, out);
			}
		},
		/**
		 * Reuses region's rendering; dbkey makes the base get match descriptions containing the
		 * value.
		 */
		description(2127, PsSegmentsCurrent.SegmentIDKeyType.descriptioncontains) {
			public boolean exec(WimnetServiceImpl acctServices, String value, List<SectionAnnualStats> sas, Exception ex1, FormatMagic formatMagic, CentralScreenController csc, boolean shouldEdit, Writer out)	throws Exception
			{
				return region.exec(acctServices, value, sas, ex1, formatMagic, csc, shouldEdit, out);
			}
		};
		

		private final int msgID;
		/**
		 * Key for the base get; null for constants that override get or, like sectionid, ignore
		 * its result.
		 */
		public final PsSegmentsCurrent.SegmentIDKeyType dbkey;
		RoadLinksViewSearchByEnum(int id, PsSegmentsCurrent.SegmentIDKeyType d) {
			msgID = id;
			dbkey = d;
		}
		
		/**
		 * Used with LanguageLabel to find each mode's label in the selector.
		 */
		public final int getMessageID() { return msgID;}
		
		protected List<SectionAnnualStats> get(WimnetServiceImpl service, String value) throws Exception {
			return service.getPs().getSectionPubComputer().getPsSegmentsCurrent().getCurrentSegments(dbkey, value, false);	//this may throw multiple	
		}
		protected abstract boolean exec(WimnetServiceImpl service, String value, List<SectionAnnualStats> sas, Exception ex1, FormatMagic formatMagic, CentralScreenController csc, boolean shouldEdit, Writer out)	throws Exception;
		

		/**
		 * get runs first and any exception is kept in ex1, with segs left as an empty list, so the
		 * per-constant exec never receives null; when that exec reports no data, the controller is
		 * told.
		 */
		public final void exec(WimnetServiceImpl service, String value, FormatMagic formatMagic, CentralScreenController csc, boolean shouldEdit, Writer out)	throws Exception
		{
			List<SectionAnnualStats> segs = new ArrayList<SectionAnnualStats>();
			Exception ex1 = null;
			try {
				segs = get( service, value);
			}
			catch (Exception ex) {
				ex1 = ex;
			}
			
			//execute
			boolean hadData = this.exec(service, value, segs, ex1, formatMagic, csc, shouldEdit, out);
			if (!hadData) { csc.setReportHadNoDataMessage();}
		}//exec

	}//enum
	

	/*
	 * a class encapsulating the report format including table and icons given data.
	 */
	static class SectionAnnualStatsPrinter
	{
		/**
		 * Combines the current segments with each one's history, fetched by client segment ID,
		 * into one list and renders it as a single-segment table; when the list is empty it sets a
		 * no-data message instead.
		 */
		public void print(WimnetServiceImpl service, List<SectionAnnualStats> segs, String value, boolean shouldEdit, Exception ex1, FormatMagic formatMagic, CentralScreenController csc, Writer out) throws Exception
		{
        	//add in the history of each segment, then print table. 
    		List<SectionAnnualStats> annualStats = new ArrayList<SectionAnnualStats>();
    		if (segs != null) {
    			annualStats.addAll(segs);
    		}
    		
    		
    		for (SectionAnnualStats seg :segs) {
            	 try {
                 	// One history query per segment; a failure keeps what was already gathered and
                 	// replaces ex1, so only the last error is reported.
                 	List<SectionAnnualStats> history = service.getPs().getSectionPubComputer().getPsSegmentsAll().getHistory(seg.getClientSegmentID());
                 	annualStats.addAll(history);
            	}
            	catch (Exception ex) {
            		ex1 = ex;
            	}
    		}
    		
			if (annualStats.size() > 0)
			{
				HTMLSingleSegmentsTable table = new HTMLSingleSegmentsTable(formatMagic);
				table.options.verticalOrHorizontal = true;
				table.options.linkToSegmentEditor = shouldEdit;

				// The last argument is true when current segments were passed in, separating them
				// from history-only results.
				HTMLTable htmltable = table.getSingleSegmentsTable_Read(annualStats, "Segment Details", segs.size()!=0);
				StatusIcons.applyTableStyling(htmltable, false);
				HTMLRenderer.render(out, htmltable);
			}
			else //error opening segment_id
			{					
				// Value "abc" with a parse failure gives the message: abc (For input string:
				// "abc").
				StringBuilder rhnd = new StringBuilder();
				rhnd.append(value);
				if (ex1 !=null) { 
					rhnd.append(" (");
					rhnd.append(ex1.getMessage());
					rhnd.append(")");
					
					// Prints the stack trace to standard error.
					ex1.printStackTrace();
				}
				csc.setReportHadNoDataMessage(rhnd.toString());
			}
		}
		
		
		
	}
	

}
