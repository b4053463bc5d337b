/*
 * Runs a stored report template over all stations of a site group for a date range. The request
 * action parses the dates, updates the location context with them and calls the public doProcess.
 * That method applies the key_ parameters as template properties, loads the group's stations and
 * runs the template. The number it returns becomes the action result and is logged. The public
 * doProcess can also be called directly with values already parsed.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.templates.Template;
import com.wellalin.traffic.templates.TemplateResult;

import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * Runs a report template for the stations of a site group.
 * </p>
 * 
 */
public class _RunReportTemplate extends WIMNetAction {

    /**
     * Both _datefrom and _dateto are parsed with this pattern: four-digit year, then month and
     * day, separated by slashes.
     */
    private String DATE_FORMAT = "yyyy/MM/dd";

    @Override
    public String doProcess(Application application, BIASServletRequestWrapper req, WimnetProgressMeter meter) throws Exception {

        String templatetype = "system";

        String result = null;

        // The context is updated before the template runs, from the same two request dates.
        updateContext(req.getLocationContext(), req);

        boolean combineStationResult = req.getParameter("combineresults", false);
        StringBuilder sb = new StringBuilder();
        // The int the template returns is added to an empty builder, so the action result is its
        // decimal text, e.g. 3 becomes "3". Defaults are an empty description, null time and QA
        // filters, mode 0 and CR LF line endings.
        sb.append(doProcess(req.getUser(), req.assertString("templateid"), req.getParameter("_description", ""), req
                .assertString("_sitegroup"), req.getParameterMap("key_", true), combineStationResult, req.assertDate("_datefrom",
                DATE_FORMAT).getTime(), req.assertDate("_dateto", DATE_FORMAT).getTime(), req.getParameter("_timefilter", null),
                req.getParameter("_timefiltermode", 0), req.getParameter("_qafilter", null),
                req.getParameter("naming", TemplateResult.NAME_CONVENTION.WIMNET.ID), req.getParameter("EOL", "\r\n"), meter));

        result = sb.toString();

        // The log entry joins the template type, template id, site group and result with colons.
        super.log(req.getUser(), "reporttemplate", templatetype + ":" + req.getParameter("templateid") + ":"
                + req.getParameter("_sitegroup") + ":" + result);

        return result;
    }

    /**
     * 
     * @param otherProps
     *            Properties to apply on top of the report template's stored properties
     * @param namingConvention
     *            see {@link TemplateResult.NAME_CONVENTION}
     * @return result of the template execution
     * @throws Exception
     */
    public int doProcess(User user, String templateId, String description, String siteGroup, Map<String, String> otherProps,
            boolean combineSiteResult, long from, long to, String timeFilter, int timeFilterMode, String qaFilter,
            String namingConvention, String EOL, WimnetProgressMeter meter) throws Exception {

        // A blank or whitespace-only time filter becomes null, so the template sees the same value
        // as when none was given.
        if (timeFilter != null) {
            timeFilter = timeFilter.trim();
            if (timeFilter.length() == 0) {
                timeFilter = null;
            }
        }

        Template template;

        template = super.getWimnetService().getTemplateManager().get(templateId);

        // apply other props
        if (otherProps != null) {
            Iterator<Map.Entry<String, String>> i = otherProps.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, String> e = i.next();
                // Entries with null values are skipped, so they do not override the template's
                // stored property.
                if (e.getValue() != null) {
                    template.setProperty(e.getKey(), e.getValue());
                }
            }
        }

        // get sitegroup
        SiteGroup sg = super.getWimnetService().getPs().getPsSitegroup().getSiteGroup(siteGroup);

        meter.action("Selecting stations", sg.getDescription());

        StationList stations = new StationList();
        super.getWimnetService().getPs().getPsSite()
                .getStations(PsSiteSearchKey.BY_STATIONGROUP, sg.getName(), true, true, -1, stations);
        // An empty group is passed to throwException with the group description instead of running
        // the template on no stations.
        if (stations.size() == 0) {
            super.throwException("Station group contains no stations", sg.getDescription());
        }
        return template.execute(stations, sg, combineSiteResult, from, to, timeFilter, timeFilterMode, qaFilter, user,
                namingConvention, description, EOL, meter);
    }

    private void updateContext(LocationContext context, BIASServletRequestWrapper req) throws Exception {
        // Same pattern and parameters as the template run, so the context and the report cover the
        // same range.
        context.update(req.assertDate("_datefrom", DATE_FORMAT), req.assertDate("_dateto", DATE_FORMAT), 0);
    }
}
