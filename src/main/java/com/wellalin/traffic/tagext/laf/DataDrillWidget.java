/*
 * Renders a small HTML drill-down table for one monitoring station. The table shows the selected
 * time from the broadest level down to the requested one, and each coarser level links back to its
 * own view. The constructor caches licence flags in options, copies the key_* time parameters into
 * both ends of the request's from/to range, and takes the LocationContext from the request
 * wrapper. Callers then set the level with options.setPeriod and call print. print resolves the
 * location and vehicle ids, may move the start time to a vehicle's timestamp, and hands off to
 * printTable. setPeriod must come first, because printTable calls ordinal() on the level.
 */
package com.wellalin.traffic.tagext.laf;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.report.util.ReportPeriodType;
import com.wellalin.traffic.tagext.ConvertWriter;

import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DataDrillWidget {
	
	public static class DataDrillWidgetOptions extends WidgetOptions
	{
		/**
		 * Filled by the widget constructor from the service licence; the AADT trend row needs both
		 * flags to be true.
		 */
		public boolean hasAADT = false;
		public boolean hasFHWA = false;
		
		/**
		 * Stays null until setPeriod is called.
		 */
		public ReportPeriodType reqlevel;
		
		/*---------------------------------------------------------------------
		 * Constructor
		 *---------------------------------------------------------------------*/
		protected DataDrillWidgetOptions(User u)
		{
			super(u);
		}
		
		/**
		 * @param drillperiod a String containing a drill period identifier.
		 */
		public void setPeriod(String drillperiod)
		{
			reqlevel = convertLevel(drillperiod);
		}

		/**
		 * converts a String into a time period constant; unknown or null values give month.
		 */
		private ReportPeriodType convertLevel(String drillperiod)
		{
			// Matching ignores case, and "location" and "all" give the same level. For example
			// "Day" gives day, while an unrecognised value such as "week" falls through to month,
			// the same as null.
			if (drillperiod == null) return ReportPeriodType.month;
			if (drillperiod.equalsIgnoreCase("location") || drillperiod.equalsIgnoreCase("all")) return ReportPeriodType.all;
			if (drillperiod.equalsIgnoreCase("year")) return ReportPeriodType.year;
			if (drillperiod.equalsIgnoreCase("month")) return ReportPeriodType.month;
			if (drillperiod.equalsIgnoreCase("day")) return ReportPeriodType.day;
			if (drillperiod.equalsIgnoreCase("hour")) return ReportPeriodType.hour;
			if (drillperiod.equalsIgnoreCase("vehicles")) return ReportPeriodType.vehicles;
			if (drillperiod.equalsIgnoreCase("vehicle")) return ReportPeriodType.vehicle;
			return ReportPeriodType.month;
		}
	}

	/**
	 * Public so that callers can set the period before calling print.
	 */
	public final DataDrillWidgetOptions options;
	
	private final BIASServletRequestWrapper _req;
	private LocationContext context;

	/*---------------------------------------------------------------------
	 * Constructor
	 *---------------------------------------------------------------------*/
	public DataDrillWidget(BIASServletRequestWrapper req) throws Exception
	{
		options = new DataDrillWidgetOptions(req.getUser());
		
		//license flags are cached in the options
		options.hasAADT = WimnetWebHelper.getWimnetService().getLicense().hasAADT();
		options.hasFHWA = WimnetWebHelper.getWimnetService().getLicense().hasFHWA();
		_req = req;
		// Each key_* value goes to both the matching _...from and _...to parameter, so the range
		// starts and ends at the same point; updateTimePlace is called only after all eight are
		// set.
		_req.setParameter("_yearfrom", _req.getParameter("key_year"));
		_req.setParameter("_monthfrom", _req.getParameter("key_month"));
		_req.setParameter("_dayfrom", _req.getParameter("key_day"));
		_req.setParameter("_hourfrom", _req.getParameter("key_hour"));
		_req.setParameter("_yearto", _req.getParameter("key_year"));
		_req.setParameter("_monthto", _req.getParameter("key_month"));
		_req.setParameter("_dayto", _req.getParameter("key_day"));
		_req.setParameter("_hourto", _req.getParameter("key_hour"));
		
		context = _req.updateTimePlace();
	}
	
	/**
	 * Per-instance formatters: full month name, short weekday plus two-digit day, and a 12-hour
	 * clock with AM/PM marker, e.g. "03 PM".
	 */
	private SimpleDateFormat sdfmonth = TimeUtils.simpleDateFormat("MMMM");
	private SimpleDateFormat sdfdate = TimeUtils.simpleDateFormat("E dd");
	private SimpleDateFormat sdfhour = TimeUtils.simpleDateFormat("hh a");
	
	public void print(Writer writer) throws Exception
	{
		PrintWriter out = ConvertWriter.toPW(writer);
		
		ReportPeriodType reqlevel = options.reqlevel;
		int locid = -1;
		long vehid = 0;
		// A missing or non-numeric parameter, or an unusable stream id, is swallowed: locid stays
		// -1 and vehid stays 0, so no vehicle lookup happens. If only vehid fails, the already
		// parsed locid is kept.
		try
		{
			if (reqlevel == ReportPeriodType.vehicle)
			{
				// At vehicle level both ids come from request parameters; every other level parses
				// the stream id held by the context.
				locid = Integer.parseInt(_req.getParameter("_locid"));
				vehid = Long.parseLong(_req.getParameter("vehid"));
			}
			else
				locid = Integer.parseInt(context.getStreamId());
		}
		catch(Exception E)
		{/* locid -1, vehid 0 */}

		print(out, context.getFromTime(), context.getSite(), locid, vehid);
	}

    private void print(PrintWriter out, long fromtime,
    		TrafficMonitoringStation station, int locid, long vehid) throws Exception {

	    // Only a positive vehicle id triggers the lookup, which replaces the context's start time
	    // with the vehicle's own date, so every row describes the moment that vehicle was
	    // recorded.
	    if (vehid > 0) {
		    Vehicle veh =  WimnetWebHelper.getWimnetService().getPs().getPsVehicle().getVehicle(locid, vehid);
		    fromtime = veh.getDate().getTime();

	    }
		GregorianCalendar gc = TimeUtils.newCalendar(fromtime);
		printTable(out, options.reqlevel, station, locid, vehid, gc);
        
    }
    private HTMLAnchor makeUrl(ReportPeriodType level, GregorianCalendar gc, int locId, String label) throws Exception
    {
        // All drill links go through availableData with the same -1 argument; only the level,
        // calendar, location and label vary.
        return ViewStationHTMLAnchor.availableData(level, -1, locId, gc, label);
    }

    /**
     * The blue bar's width grows with depth (1, 5, 10, 15, 20, 25, 30 px as called from
     * printTable) to indent each row. A null url prints the text unlinked, a null right-hand text
     * leaves that cell empty, and each row is flushed as soon as it is written.
     */
    private void printRow(PrintWriter out, int width, HTMLAnchor url, String textInUrl, String someOtherText) throws Exception 
    {
		out.print("<tr><td align=\"left\">");
		out.print("<img src=\"" + WimnetKeys.RES_DIR + "bluedot.gif\" style=\"width:"+width+"px; height:2px; margin-bottom:3px;\" />&nbsp;");
		if (url != null)
		    out.print(wrapURL(url, textInUrl));
		else
		    out.print(textInUrl);
		out.print("</td><td align=\"right\" nowrap>");
		if (someOtherText != null)
		    out.print(someOtherText);
		out.println("</td></tr>");
		out.flush();
    }

    private String wrapURL(String url, String text)
    {
        return "<a href=\"" +url+ "\" style=\"text-decoration: none;\">"+text+"</a>";
    }
    private String wrapURL(HTMLAnchor url, String text)
    {
        // When text is null the anchor's own text is used, which is how the AADT row gets its
        // label.
        return "<a href=\"" +url.getHref()+ "\" style=\"text-decoration: none;\">"+(text!=null ? text : url.getText())+"</a>";
    }

    /**
     * Rows are picked by comparing enum ordinals, so the declaration order of ReportPeriodType
     * decides which rows appear for each level. The row for the requested level itself is printed
     * without a link.
     */
    private void printTable(PrintWriter out,
    		ReportPeriodType reqlevel,
    		TrafficMonitoringStation station, int streamId, long vehid,
    		GregorianCalendar gc) throws Exception
    {
        final String LB_FILE = "File";
        final String LB_FILES = "Files";
        final String VIEW_LABEL = options.getMessage(497);
	    
        out.println("<table class=\"tabledrill\" style=\"width: 220px; line-height:14px;\">");
        out.println("<caption class=\"tdtitle\">");
        out.print(options.getMessage(534));
        out.println("</caption>");

        // Shown only when both licence flags are set and a station is known.
        if (options.hasAADT && options.hasFHWA && station != null) {
        	HTMLAnchor url = ViewStationHTMLAnchor.viewAADTTrend(station.getClientID(), options.getMessage(55));
        	printRow(out, 1, url, null, null);        	
        }

        // Every level after the first enum constant gets a link back to the overall view.
        if (reqlevel.ordinal() > 0)
            printRow(out, 5, makeUrl(ReportPeriodType.all, gc, streamId, VIEW_LABEL), options.getMessage(396), null);
        if (reqlevel.ordinal() >= ReportPeriodType.year.ordinal()) {
    		int year = gc.get(Calendar.YEAR);
            String filesLink = null;
            if (station != null) {
                // For year Y the files query runs from year Y to Y+1, with month 0 and day 1 at
                // both ends, scoped to the station id.
                filesLink = wrapURL( "?actionid=files" + 
                        "&_yearfrom=" + year + "&_monthfrom=0&_dayfrom=1" + 
                        "&_yearto=" + (year + 1) + "&_monthto=0&_dayto=1" +
                        "&_siteid="+station.getId(),
                        LB_FILES);
            }
    	    printRow(out, 10
    	            , reqlevel == ReportPeriodType.year ? null : makeUrl(ReportPeriodType.year, gc, streamId, VIEW_LABEL)
                    , Integer.toString(gc.get(Calendar.YEAR))
                    , filesLink);
        }
        if (reqlevel.ordinal() >= ReportPeriodType.month.ordinal())
		    printRow(out, 15
		            , reqlevel == ReportPeriodType.month ? null : makeUrl(ReportPeriodType.month, gc, streamId, VIEW_LABEL)
	                , sdfmonth.format(gc.getTime())
	                , null);
        if (reqlevel.ordinal() >= ReportPeriodType.day.ordinal())
        {
            String dayWithYesterdayAndTomorrow = null;
            if (station != null)
            {
                // Each neighbour is built on a fresh calendar, so adding or subtracting a day
                // never moves gc, which the hour row below still formats. Calendar carries the day
                // over month and year ends.
                GregorianCalendar tomorrow = TimeUtils.newCalendar(gc.getTimeInMillis());
                tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                GregorianCalendar yesterday = TimeUtils.newCalendar(gc.getTimeInMillis());
                yesterday.add(Calendar.DAY_OF_MONTH, -1);
                GregorianCalendar gc2 = TimeUtils.newCalendar(gc.getTimeInMillis());
                dayWithYesterdayAndTomorrow = 
                    wrapURL( makeUrl(ReportPeriodType.day, yesterday, streamId, VIEW_LABEL), HTMLArrowGlyphs.West.toString()) +"&nbsp;"+
                    wrapURL( ViewStationHTMLAnchor.viewVolumeByHourReportSplit(gc2, station.getId(), null).getHref(), "Day") +"&nbsp;"+
                    wrapURL( makeUrl(ReportPeriodType.day, tomorrow, streamId, VIEW_LABEL), HTMLArrowGlyphs.East.toString() );
                
            }
            printRow(out, 20 
                    , reqlevel == ReportPeriodType.day ? null : makeUrl(ReportPeriodType.day, gc, streamId, VIEW_LABEL)
                    , sdfdate.format(gc.getTime())
                    , dayWithYesterdayAndTomorrow);
        }
        if (reqlevel.ordinal() >= ReportPeriodType.hour.ordinal())
        {
            // The hour row is never a link, whatever the level.
            String hour = sdfhour.format(gc.getTime());
            HTMLAnchor url = null;
		    printRow(out, 25, url, hour, null);
        }
        // Vehicle rows appear only for stations where isVBV is true.
        if (station != null && station.isVBV())
        {
            if (reqlevel == ReportPeriodType.hour || reqlevel == ReportPeriodType.vehicle ) {
                HTMLAnchor href = ViewStationHTMLAnchor.vehicleList(streamId, gc, options.getMessage(741));
                String linkTo = null;
                // The file link needs the vehicle level and a positive stream id, so the -1 left
                // by a failed parse shows no link.
                if (reqlevel == ReportPeriodType.vehicle & streamId > 0)
                {
                    HTMLAnchor fileLink = ViewStationHTMLAnchor.viewFileDetailsByVehicle(streamId, vehid, null);
                    linkTo = wrapURL( fileLink.getHref(), LB_FILE);
                }
                printRow(out, 30, href , options.getMessage(741), linkTo);
            }
            if (reqlevel == ReportPeriodType.vehicles )
            {   // we are in vehicle listing
                // At the vehicle-listing level the label is shown without a link, since it is the
                // current level.
                printRow(out, 30, null, options.getMessage(741), null);
            }
        }
        out.println("</table>");
    }

}
