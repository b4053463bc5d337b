/*
 * Exports vehicle data for a site stream and time range through the reporting service, as a zipped
 * text download. getFile picks the output file. doProcessGo turns the request into a
 * LocationContext and a Properties copy of every parameter, then calls doProcess. doProcess
 * enforces the configured day limit, adds datatype, tempfile and units properties, and submits an
 * "exportdata" report request. doBiDirectional_thisIsAMess builds a similar "exportdatabidir"
 * request directly and returns the file named in its first result.
 */
package com.wellalin.traffic.actions.download;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.ExportReportResult;

import java.io.File;
import java.util.Iterator;
import java.util.Properties;

public class VehiclesDownload extends DownloadableItem {

    public VehiclesDownload() {
        super();
    }

    public boolean isZipped() {
        return true;
    }
    
    public String getExtension() {
        return "dat";   
    }
    
    public MimeInfo getMime() {
        return MimeInfo.MIME_TXT;
    }

    public boolean downloadAsFile() {
        return true;
    } 

    protected DownloadableItemInfo getInfo() throws Exception {
        return new DownloadableItemInfo(getMime(), "vehicledata", getExtension(), true, isZipped(), downloadAsFile());
    }

    protected File getFile(DownloadableItemInfo downloadInfo,WimnetProgressMeter meter) throws Exception {
        File result = null;
        // With "filename" present, the temp file is created under that name for the user;
        // otherwise its name comes from the item info.
        String filename = super.getRequest().getParameter("filename", null);
        if (filename == null) {
            result = createTempFile(downloadInfo);
        } else {
            result = createTempFile(filename, super.getRequest().getUser());
        }
        // The fixed source "vehicles" ends up as the datatype property in doProcess.
        doProcessGo(getRequest(),result.getAbsolutePath(),"vehicles",meter);
        return result;
    }

    
    
    
    /**
     * Unlike doProcess, this path checks no day limit and sets no datatype, tempfile or units
     * properties. The time filter is sent only when "timefiltering" is true.
     */
    public File doBiDirectional_thisIsAMess(BIASServletRequestWrapper request,WimnetProgressMeter meter) throws Exception {
        LocationContext lc = new LocationContext(getService());
        lc.update(request);
        Properties props = new Properties();
        // Every request parameter is copied into props, so the report receives all of them as
        // strings.
        Iterator<String> names = request.getParameterNames();
        while (names.hasNext()) {
            String name = names.next();
            props.setProperty(name, request.getParameter(name));
        }
        ReportRequest rr = ReportRequest.createSiteStream(
            "exportdatabidir",
            request.getUser(),
            lc.getSite(),
            lc.getStreamId(),
            lc.getStreamTypeEnum(),
            true,
            lc.getFromTime(),
            lc.getToTime(),
            null,
            request.getParameter("timefiltering",false) ? request.getParameter("_timefilter") : null,
            request.getParameter("_timefiltermode",0),
            null,
            true,
            props,"\r\n");
        // Without _timeout the reporter is given -1.
        ReportCacheItem cache = (getService()).getReporter().report(rr,request.getParameter("_timeout", -1L),meter);
        // The first result is cast to ExportReportResult; any other result type throws
        // ClassCastException here.
        ExportReportResult result = (ExportReportResult)cache.getFirstResultData();
        return new File(result.getFilename());
    }


    protected void doProcessGo(BIASServletRequestWrapper request, String tempFileName,String dataSource,WimnetProgressMeter meter) throws Exception {

        LocationContext lc = new LocationContext(getService());
        lc.update(request);

        // Same parameter copy as above; doProcess then overwrites datatype, tempfile and units in
        // this set.
        Properties props = new Properties();
        Iterator<String> names = request.getParameterNames();
        while (names.hasNext()) {
            String name = names.next();
            props.setProperty(name,request.getParameter(name));
        }

        // When absent, class filtering defaults to off and QA filtering to on.
        doProcess(
	        dataSource,
	        request.getUser(),
	        lc.getSite(),lc.getStreamId(),
	        lc.getStreamTypeEnum(),
	        lc.getFromTime(),
	        lc.getToTime(),
	        props,
	        request.getParameter("_timefilter"),
	        request.getParameter("_timefiltermode",0),
	        request.getParameter("vehclassfiltering", false),
	        request.getParameter("_classifier"),
	        request.getParameter("_qafilter"), //for events
	        request.getParameter("qafiltering", true),//for events or tags
	        tempFileName,
	        request.getParameter("_timeout", -1L),
	        meter);
    }

    /**
     * Final, so subclasses reuse it unchanged with their own arguments. It returns the reporter's
     * cache item, and tempFileName reaches the report only through the tempfile property.
     */
    public final ReportCacheItem doProcess(
        String dataSource,
        User user,
        TrafficMonitoringStation site,
        String streamId,
        Stream.STREAM_TYPE streamType,
        long fromTime,
        long toTime,
        Properties props,
        String timeFilter,
        int timeFilterMode,
        boolean classFiltering,
        String vehicleClassifier,
        String eventFilter,
        boolean excludeFailuresOrExcludePasses,
        String tempFileName,
        long timeout,
        WimnetProgressMeter meter) throws Exception
    {
        // The day span is checked against the configured maximum. With a limit of 31 and a 40-day
        // range, tooMuchDataExported is called with 31 and 40 before any request is built.
        int howmany = TimeUtils.daysDifference(fromTime, toTime);
        int max_export_days = WimnetWebHelper.getWimnetService().getConfiguration().getMaxExportDays();
        if (howmany > max_export_days) {
            ThrowWimnetException.tooMuchDataExported(max_export_days, howmany);
        }
        props.setProperty("datatype", dataSource);
        props.setProperty("tempfile", tempFileName);
        // Units come from the user's profile entry "units", or the METRIC id when that entry is
        // null.
        String units = (String)(user.getProfile().get("units"));
        if (units == null) {
            units = UnitFormatter.Units.METRIC.getId();
        }
        props.setProperty("units",units);
        // An empty time filter becomes null, so "" and an absent filter reach the report the same
        // way.
        if (timeFilter != null && timeFilter.length() == 0) {
            timeFilter = null;
        }
        
        // The vehicle classifier is passed only when classFiltering is true, otherwise null.
        ReportRequest rr = ReportRequest.createSiteStream(
            "exportdata",
            user,
            site,
            streamId,
            streamType,
            true,
            fromTime,
            toTime,
            classFiltering ? vehicleClassifier : null,
            timeFilter,
            timeFilterMode,
            eventFilter,
            excludeFailuresOrExcludePasses,
            props,"\r\n");
        return WimnetWebHelper.getWimnetService().getReporter().report(rr,timeout,meter);
        
    }

}
