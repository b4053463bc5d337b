package com.wellalin.traffic.actions.upload;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.ResourceList;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions._NewSiteGroup;
import com.wellalin.traffic.common.SiteDelimitedParser;
import com.wellalin.traffic.common.SiteGroup;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * station group (or groups) upload. This service accepts CSV data or an XML file.
 *
 *  If a group name is not specified, it is generated automatically.
 *
 */
public class SiteGroupsUpload extends UploadableItem {

    /**
     * uploads multiline csv entries or an xml file in "wimnetxml" format
     * 
     */
    @Override
    public String receive(ArrayList<File> files, BIASServletRequestWrapper request, WimnetProgressMeter meter)
            throws Exception {
        // group name generator - monotonously increasing 
        long groupname = System.currentTimeMillis();
        // CSV rows become groups created without polygons; any other file is imported as site XML.
        User user = request.getUser();
        SiteDelimitedParser sdp = new SiteDelimitedParser();
        boolean hasFHWA = getService().getLicense().hasFHWA();
        _NewSiteGroup action = getService().getNewStationGroup();

        final File f = files.get(0);
        // check if csv or xml
        if (isCSV(f)) {
            // csv
            final FileReader fr = new FileReader(f);
            try {
                meter.action("parsing", f.getName());
                final ResourceList groups = sdp.parseGroups(fr);
                for (int sg = 0; sg < groups.size(); sg++) {
                    meter.progress(sg);
                    SiteGroup sitegroup = (SiteGroup) groups.get(sg);
                    // get group name from csv. If it is missing, generate automatically
                    String sgName = sitegroup.getName();
                    // Unnamed groups get the current millisecond time as name, incremented per
                    // group, so names in one upload are distinct, e.g. 1700000000000 then
                    // 1700000000001.
                    if (sgName == null) {
                        sgName = Long.toString(groupname++);
                    }
                    action.doProcessNoPolygon(sgName, sitegroup.getDescription(), sitegroup.getCategory(), sitegroup
                            .getYear(), sitegroup.isPublic(), user, null);
                }
            } finally {
                // The reader is closed even when parsing or group creation fails midway; groups
                // created before a failure remain.
                fr.close();
            }
        } else {
            // xml
            final SitesUpload su = getService().getImportStation();
            // XML imports always run in create-or-update mode with no target group; the error
            // limit defaults to unlimited.
            su.pumpSitesXML(user, f, null, SitesUpload.MODE_CREATE._3_CREATE_OR_UPDATE, false, hasFHWA, 
                    request.getParameter("exitaftererrors", Integer.MAX_VALUE), meter);
        }
        return "ok";
    }
    
    /**
     * Only the file name decides: any name not ending in "xml", case ignored, is parsed as CSV,
     * whatever its content.
     */
    private boolean isCSV(File f) throws Exception {
        // very simple method of testing if file is CSV or XML
        return !f.getName().toLowerCase().endsWith("xml");
    }

}
