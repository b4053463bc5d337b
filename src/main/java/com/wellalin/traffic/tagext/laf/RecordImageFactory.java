/*
 * Chooses the image for a site group record by trying, in order, an icon set on the group, a
 * regional-hierarchy thumbnail for region-category groups, and the logo of the current branding
 * organization for co-branded groups. getStationGroupImage returns null when none of these gives a
 * URL.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.traffic.CoBranding;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TrafficMonitoringStation;

public class RecordImageFactory {

    private WimnetServiceImpl service;

    public RecordImageFactory(WimnetServiceImpl service) {
        this.service = service;
    }

    public HTMLImage getStationImage(TrafficMonitoringStation station) {
        return null;
    }

    public HTMLImage getStationGroupImage(SiteGroup sg) {
        if (sg.getIcon() != null)
            return new HTMLImage(sg.getIcon());

        //special icons
        if (sg.getCategory() == StationGroupCategory.regn) { //county? => RHN-icon?
            // A region group is matched to a primary region by its description. The thumbnail is
            // used only if both the region and its image URL exist; otherwise the lookup goes on
            // to branding.
            RegionalHierarchy hier = service.getApplicationCustomizationFactory().getRegionalHierarchy();
            RegionalHierarchy.RegionDefinition rd = hier.getPrimaryRegion(sg.getDescription());
            if (rd != null) {
                String urlToStationGroupImage = hier.getThumbnailImg(rd);
                if (urlToStationGroupImage != null)
                    return new HTMLImage(urlToStationGroupImage);
            }
        }

        //try branding default
        if (sg.getCoBranding() != null) {
            String coBrandID = sg.getCoBranding();
            if (coBrandID != null) {
                try {
                    // The logo comes from the organization of the configured current branding. Any
                    // exception during the lookup returns null instead of propagating, and an
                    // organization without a logo URL also gives null.
                    CoBranding org = service.getPs().getPsOrganizations()
                            .getOrganization(service.getConfiguration().getProgramOptions().getCurrentBranding(), true);
                    if (org.companyLogo_Url == null)
                        return null;

                    return new HTMLImage(org.companyLogo_Url); //no link for the moment
                } catch (Exception e) {
                    return null;
                }
            }
        }

        return null;
    }

}
