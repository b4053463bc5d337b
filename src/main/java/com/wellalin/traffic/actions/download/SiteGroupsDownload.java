/*
 * Exports the site groups visible to the user as an XML or CSV file, chosen by the "format"
 * request parameter that both getInfo and getFile read. When "addsites" is set, each group is
 * filled with the client ids of its stations before it is written. The public export methods can
 * also be called directly with a user and a destination file or writer.
 */
package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.SiteDelimitedParser;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.SiteXMLWriter;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.ps.PsSiteSearchKey;

import java.io.File;
import java.io.PrintWriter;

/**
 *Download details of site groups in XML or CSV format
 */
public class SiteGroupsDownload extends DownloadableItem {

    /** constructor
     */
    public SiteGroupsDownload() {
        super();
    }

    /** return info for this download
     */
    protected DownloadableItemInfo getInfo() throws Exception {
        // Format names are matched case-insensitively, and any other value gives null download
        // info.
        String dataType = getRequest().assertString("format");
        if (dataType.equalsIgnoreCase("wimnetxml")) {
            return new DownloadableItemInfo(MimeInfo.MIME_XML, "sitegroups", true);
        }
        if (dataType.equalsIgnoreCase("wimnetcsv")) {
            return new DownloadableItemInfo(MimeInfo.MIME_CSV, "sitegroups", true);
        } else {
            return null;
        }

    }

    /** return the file to be downloaded
     */
    protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception {
        String dataType = getRequest().assertString("format");
        // Site lists are left out unless the "addsites" parameter is given.
        boolean addSites = getRequest().getParameter("addsites", false);
        User user = getRequest().getUser();
        // The temp file is created before the format is checked, so an unrecognised format returns
        // it with nothing written.
        File f = createTempFile(downloadInfo);
        if (dataType.equalsIgnoreCase("wimnetxml")) {
            exportXML(user, f.getAbsolutePath(), addSites, meter);
        } else if (dataType.equalsIgnoreCase("wimnetcsv")) {
            exportDelimNew(user, f.getAbsolutePath(), addSites, meter);
        }
        return f;
    }

    /** write site groups to a file in xml format
     */
    public void exportXML(User user, String fileName, boolean addSites, WimnetProgressMeter wpm) throws Exception {
        SiteGroupList sitegroups = getStationGroups(user, addSites, wpm);
        SiteXMLWriter parser = new SiteXMLWriter();
        parser.format(null, sitegroups, fileName);
    }

    /** write site groups to an open output stream in xml format
     */
    public void exportXML(User user, PrintWriter pw, boolean addHeading, boolean addSites, WimnetProgressMeter wpm) throws Exception {
        SiteGroupList sitegroups = getStationGroups(user, addSites, wpm);
        SiteXMLWriter parser = new SiteXMLWriter();
        // Unlike the file variant, this writes to a writer the caller opened, and the caller
        // chooses whether a heading is included.
        parser.formatGroups(sitegroups, addHeading, pw);
    }

    /** write site groups to a file in delimited format
     */
    public void exportDelimNew(User user, String fileName, boolean addSites, WimnetProgressMeter wpm) throws Exception {
        SiteGroupList sitegroups = getStationGroups(user, addSites, wpm);
        SiteDelimitedParser sdp = new SiteDelimitedParser();
        // addSites is also handed to the delimited writer along with the groups.
        sdp.formatGroups(sitegroups, addSites, fileName);
    }

    private SiteGroupList getStationGroups(User user, boolean addSites, WimnetProgressMeter meter) throws Exception {
        SiteGroupList sitegroups = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getSiteGroups(true, false, user);
        if (addSites) {
            for (int i = 0; i < sitegroups.size(); i++) {
                // Progress is reported as the group index before that group's stations load,
                // running from 0 to size minus 1.
                meter.progress(i);
                SiteGroup sitegroup = sitegroups.getGroup(i);
                if (addSites) {
                    StationList sites = new StationList();
                    // Each group needs its own station query, and only the stations' client ids
                    // are kept on the group.
                    WimnetWebHelper.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sitegroup.getName(), false, false, -1, sites);
                    sitegroup.setSites(sites.getClientIds());
                }
            }
        }
        return sitegroups;

    }

    /** write all site groups of a particular category to the output stream
     */
    public void getSiteGroupByCategory(PrintWriter pw, StationGroupCategory category, User user, boolean includePrivate, WimnetProgressMeter meter) throws Exception {
        // Writes the groups of one category as XML with no heading; private groups are included
        // only when includePrivate is set.
        SiteGroupList sitegroups = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getSiteGroupsByCategory(user, includePrivate, category);
        SiteXMLWriter parser = new SiteXMLWriter();
        parser.formatGroups(sitegroups, false, pw);
    }
}
