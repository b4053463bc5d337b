/*
 * Enumerates equipment vendors and client organisations, each with a short name, a long
 * description, an optional website and a flag telling vendors from clients. Entries declared with
 * three arguments reuse the first text as both short and long name, so every entry has non-null
 * names while the website can be null. fromName maps free text back to an entry by comparing it,
 * ignoring case, with either name.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.NameDescriptionInterface;

public enum EquipmentVendor implements NameDescriptionInterface{

    AADI ("AADI", "Aanderaa Data Instruments AS", "https://www.aadi.no", true),
    Afemas ("Afemas", "Afemas LLC", "https://www.portablestudies.com", true),
    AppliedTraffic ("Applied Traffic", "Applied Traffic Ltd", "https://www.appliedtraffic.co.uk",true),
    ARRB ("ARRB Group", "ARRB Transport Research Ltd", "https://www.arrb.com.au", true),
    /**
     * In the three-argument form the first text becomes both the short and the long name, and the
     * middle value is the website, here null.
     */
    PelnoRen ("PelnoRen", null, false),
    CATraffic ("CA Traffic", "CA Traffic Limited", "https://www.ca-traffic.com", true),
    CEOS ("CEOS", "CEOS Industrial", "https://www.ceos.com.au", true),
    Cestel ("Cestel", "CESTEL d.o.o.", "http://www.cestel.si", true),
    CityLink ("CityLink", null, false),
    CountingCars("CountingCars", "Street Logic Pro", "https://www.streetlogic.pro", true),
    DeltaSoftwareSolutions ("DeltaSoftwareSoutions", "Delta Software Solutions", "https://deltasoftwaresolutions.net", true),
    Cross ("Cross", "CROSS Zlin", "https://cross.cz", true),
    DiamondTraffic ("Diamond", "Diamond Traffic Products", "https://www.diamondtraffic.com", true),
    ECM ("ECM", "Electronique Controle Mesure", "https://www.ecm-france.com", true),
    EcoCounter ("ECOCounter", "Soci\u00ef\u00bf\u00bdt\u00ef\u00bf\u00bd ECO-Compteur", "https://www.eco-compteur.com", true),
    ETG ("ETG", "Excel Technology Group", "https://www.exceltech.com.au", true),
    FHWA ("FHWA","FHWA OHPI", "https://www.fhwa.dot.gov/ohim/tmguide/", false),
    FLIR ("FLIR", "FLIR Systems Inc", "https://www.traficon.com", true),
    GoldenRiver ("Golden River", "Clearview Traffic Group", "https://www.goldenriver.com", true),
    GTT ("GTT", "Global Traffic Technologies", "https://www.gtt.com", true),
    HoustonRadar ("Houston Radar", "Houston Radar LLC", "https://www.houston-radar.com",true),
    HRTraffic ("HR Traffic Solutions", "HR Traffic Solutions", "https://hrts.in", true),
    Innovary ("InnovaryTech", "Innovary Technologies", "https://www.innovarytech.com",true),
    Inrix ("Inrix", "INRIX, Inc.", "https://www.inrix.com", true),
    IRD ("IRD", "International Road Dynamics Inc.","https://www.irdinc.com", true),
    ISS ("ISS", "Image Sensing Systems Inc.", "https://www.imagesensing.com", true),
    Jamar ("Jamar", "JAMAR Technologies, Inc", "https://www.jamartech.com", true),
    Kistler ("Kistler", "Kistler Instrument Corporation", "https://www.kistler.com", true),
    /**
     * Four-argument form with a null website; the short name differs from the constant name, so
     * lookups must use the short or long text.
     */
    JaldaVo ("La DOTD", "Louisiana DOT ITS Group", null, false),
    Leetron ("Leetron", "Leetron Vision", "https://leetronvision.com/", true),
    /**
     * Also three-argument: the second value is the website, not a long name, so getDescription
     * returns the same text as getShortName.
     */
    Logiroad ("Logiroad", "http://www.logiroad.com", true),
    FenriRia ("Maine DOT", null, false),
    Metrocount("Metrocount", "https://www.metrocount.com", true),
    ObneRa ("ObneRa", "Michigan DOT", null, false),
    MettlerToledo ("Mettler-Toledo", "Mettler-Toledo International Inc.", "https://www.mtwim.com", true),
    MHCorbin ("MHCorbin", "M.H. Corbin, Inc", "https://www.mhcorbin.com", true),
    Mikros("Mikros","Mikros Systems", "https://www.mikros.co.za", true),
    Miovision("Miovision", "Miovision Technologies Inc.", "https://www.miovision.com", true),
    IxnoRo ("IxnoRo", "Minnesota DOT", null, false),
    MRWA ("MRWA", "Main Roads WA", null, false),
    Navturk("Navturk", "Navturk Canli Navigasyon", "https://www.navturk.com", true),
    Other ("Other", null, false),
    Peek ("Peek", "Peek Traffic", "https://www.ustraffic.net", true),
    Placemeter ("Placemeter", "Placemeter Inc", "https://www.placemeter.com/", true),
    QualityCounts("QualityCounts", "Quality Counts, LLC", "https://www.qualitycounts.net/", true),
    QDOTMR("TMR", "Queensland Department of Transport and Main Roads", "https://www.tmr.qld.gov.au/", false),
    Redflex ("Redflex", "Redflex Group", "https://www.redflex.com", true),
    RelTrafData("RelTrafData", "Reliable Traffic Data Services, LLC", "https://reliabletraffic.org/", true),
    RoadwayData("RoadwayData", "Roadway Data", "https://www.roadwaydata.com", true),
    OBDEZA ("TfNSW", "Transport for NSW (formerly RTA, RMS)", null, false),
    NHVR("NHVR", "National Heavy Vehicle Regulator", "https://nhvr.gov.au", true),
    RhythmEngineering("RhythmTraffic", "Rhythm Engineering", "https://rhythmtraffic.com", true),
    STS ("STS", "Southern Traffic Services", "https://www.southerntrafficservices.com", true),
    SwatAlliance("SwatAlliance", "Swat Alliance", "https://swatalliance.in", true),
    TimeMark("TimeMark", "TimeMark Incorporated", "https://www.timemarkinc.com", true),
    TDC("TDC", "TDC Systems", "https://www.tdcsystems.co.uk", true),
    TrackMyRide("TrackMyRide", "Track My Ride", "https://trackmyride.com.au", true),
    TrafficTech ("TrafficTech", "Traffic Tech Group", "https://traffic-tech.com", true),
    TrafficVision ("TV", "Traffic Vision", "https://www.trafficvision.com", true),
    Wellalin ("TAI", "Wellalin America Inc", "https://www.maker-home.example", false),
    TTM ("TTM", "https://www.ttmgroup.com.au", true),
    TxDOT ("TxDOT", "Texas DOT", null, false),
    Vanjee("Vanjee", "Vanjee Technology", "https://www.vanjee.net", true),
    VehicleCounts("VehicleCounts", "R&R Technologies, Inc", "https://www.vehiclecounts.com", true),
    ElnoRel ("ElnoRel", null, false),
    WaveTronix ("Wavetronix", "https://www.wavetronix.com", true),
    MITEZA ("WV DOT", "West Virginia DOT", null, false),
    KSAADA("KSA ADA", "Arriyadh Development Authority", null, false)
    ;

    private String shortName;
    private String longName;
    /**
     * Stored from the last constructor argument and returned by isVendorOrClient; nothing else in
     * the enum reads it.
     */
    private boolean vendorOrClient;
    /**
     * Public and final, so callers read it directly; it is null for every entry whose row passes
     * null.
     */
    public final String website;

    private EquipmentVendor(String shortName, String longName, String website, boolean vendorOrClient) {
        this.shortName=shortName;
        this.longName=longName;
        this.vendorOrClient=vendorOrClient;
        this.website=website;
    }

    /**
     * Delegates with longName in both name slots, e.g. a row ("X", url, true) gets "X" as both
     * shortName and longName.
     */
    private EquipmentVendor(String longName, String website, boolean vendorOrClient) {
        this(longName, longName, website, vendorOrClient);
    }

    public boolean isVendorOrClient() {
        return vendorOrClient;
    }

    /**
     * Returns the declared constant name, which fromName never compares against. A value from
     * getId therefore resolves through fromName only when it equals a short or long name ignoring
     * case; valueOf is the lookup that matches it.
     */
    @Override
    public String getId() {
        return this.name();
    }

    public String getShortName() {
        return shortName;
    }

    @Override
    public String getDescription() {
        return longName;
    }

    /**
     * Scans entries in declaration order and returns the first whose short or long name equals the
     * text ignoring case. A null argument makes both equalsIgnoreCase calls false, so null yields
     * null, as does text that matches no entry.
     */
    public static EquipmentVendor fromName(String compareTo)
    {
        for(EquipmentVendor ev : EquipmentVendor.values())
        {
            // Both fields are non-null for every entry, so this check cannot fail on the entry
            // side; if two entries share a name, the one declared earlier wins.
            if(ev.shortName.equalsIgnoreCase(compareTo) || ev.longName.equalsIgnoreCase(compareTo))
                return ev;
        }
        return null;
    }
}
