/*
 * Lists the export event filters that can be chosen by id. Each gives a message id, the name of
 * the class to load, whether it shows in reports, and which of the two licence regions allow it.
 */
package com.wellalin.traffic.filters;

public enum EnumExportEventFilters {

    culwayrejection(98, "com.caldelin.wim.culway.report.StandardCulwayReportRejectionFilter", true, true, false),
    standardqa(1038, "com.wellalin.traffic.qa.QaStandardVehCheck", true, true, true),
    duplicates(773, "com.wellalin.traffic.filters.DuplicateFinder", true, true, true),
    tagfilter(1014, "com.wellalin.traffic.filters.TrafficTagFilter", true, true, true),
    vendorcodefilter(1816, "com.wellalin.traffic.filters.VendorCodeFilter", true, true, true),
    vehhwl(1682, "com.wellalin.traffic.filters.VehicleHighestWheelLoads", false, false, true);

    private String filterClassName;
    private int msgId;
    private boolean licensedAus;
    private boolean licensedFHWA;
    private boolean showInReports;


    /**
     * Argument order differs from field order: showInReports comes before the two licence flags.
     */
    EnumExportEventFilters(int msg, String filterClassName, boolean showInReports, boolean licensedAus, boolean licensedFHWA) {
        this.msgId=msg;
        this.filterClassName=filterClassName;
        this.showInReports=showInReports;
        this.licensedAus=licensedAus;
        this.licensedFHWA=licensedFHWA;
    }

    public int getMessageId() { return msgId; }
    public String getFilterClassName() { return filterClassName; }
    public String getId() { return this.name(); }
    public boolean showInReports() { return showInReports; }
    public boolean isLicensedAus() { return licensedAus; }
    public boolean isLicensedUSA() { return licensedFHWA; }

    /**
     * True if any region that is held licenses the filter; e.g. vehhwl with only aus held gives
     * false, and with fhwa held gives true.
     */
    public boolean checkLicense(boolean aus, boolean fhwa) {
        if((aus && licensedAus) || (fhwa && licensedFHWA))
            return true;
        return false;
    }

    public static EnumExportEventFilters fromId(String id) {
        try {
            // valueOf needs the exact constant name, case included; an unknown or null id is
            // caught and returns null.
            return valueOf(id);
        } catch (Exception e) {
            return null;
        }
    }
}
