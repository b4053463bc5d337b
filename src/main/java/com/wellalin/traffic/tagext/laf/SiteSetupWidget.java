/*
 * Builds the rows of an HTML table for the station setup screens (new, view and edit), a top-half
 * summary of a station, and a catalogue of station property parameters. Callers get a
 * SiteSetupWidgetOptions from createOptions, which carries the user, the station, link settings
 * and the locked-property string. printNew, printView and printEdit each run printFields and then
 * the addRows hook; printEdit also adds TMG method rows while useTMG is false. Each editable field
 * is gated by isEditable against the locked-property string. The latitude/longitude row can hold a
 * MapHTMLButton, whose script and GIS markup are written only when the page is rendered. init must
 * run before createOptions, because each options object copies the primary region label that init
 * stores.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;
import com.caldelin.wim.fhwa.TMGSiteNavigator;
import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLInputButton;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLScriptlet;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.ExtensionFrameworkComponent;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.TrafficServerSecuredResource;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.DataStorageCode;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.RoadClassification;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.qa.atr.QCBenchmarkParamEnum;
import com.wellalin.traffic.sectioncomp.PsSegmentsCurrent;
import com.wellalin.traffic.sectioncomp.SectionAnnualStats;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.io.XMLWriter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class SiteSetupWidget implements ExtensionFrameworkComponent
{
    /**
     * Shared pattern with six decimal places, so -33.8 prints as "-33.800000". DecimalFormat is
     * not thread-safe, so printGISItems clones it on each call instead of formatting with this
     * instance.
     */
    private static DecimalFormat dflatlng = new DecimalFormat("0.000000");

    /**
     * Stores the hierarchy's primary region name, which createOptions copies into every options
     * object made afterwards; options made before this call get a null label.
     */
    public final void init(RegionalHierarchy regionalHierarchy) throws Exception {
        this.primaryRegionLbl = regionalHierarchy.getPrimaryRegionName();
    }

    private String primaryRegionLbl;

    // =================================================== NEW ================================================================

    /** New station screen */
    public final ArrayList<HTMLTableRow> printNew(SiteSetupWidgetOptions options) throws Exception {
        // The new-station screen always uses editable fields, and unlike printEdit it adds no TMG
        // method rows.
        ArrayList<HTMLTableRow> rows = new ArrayList<HTMLTableRow>();
        printFields(true, options, rows);

        // There is no station yet, so the hook gets null rather than options.station.
        addRows(StationSetupOperation.newstation, null, options, rows);
        return rows;
    }

    /**
     * Hook for subclasses to append extra rows to the station screens.
     */
    protected void addRows(final StationSetupOperation operation, final TrafficMonitoringStation spn, SiteSetupWidgetOptions options, ArrayList<HTMLTableRow> outputRows)
            throws Exception {
    }


    /**
     * Tells the addRows hook which screen is being built, so a subclass can add rows per screen.
     */
    public static enum StationSetupOperation {
        viewstation,
        newstation,
        editstation
    }

    /**
     * Combination of options that determines how stations are viewed and edited.
     *
     * @see #createOptions(com.wellalin.traffic.common.TrafficMonitoringStation, bias.security.User)
     */
    public class SiteSetupWidgetOptions extends WidgetOptions {

        /**
         * The locked-property string is read from the program options once, when the options are
         * created, and the same string is then used for every field check.
         */
        private SiteSetupWidgetOptions(final User usr, final TrafficMonitoringStation station, final String prLbl) {
            super(usr);
            this.primaryRegionLabel = prLbl;
            this.station = station;
            // isEditable calls contains on this string only when the screen is editable, so it
            // must be non-null whenever a new or edit screen is printed.
            this.lockedStationProps = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getLockedStationProps();
        }

        /** Label shown for the primary region row */
        public String primaryRegionLabel;

        /** Javascript function name to call back when they edit the latitude and longitude */
        public String mapCallbackFunction = null;

        /** in conjunction with mapCallbackFunction: the local function to call back when a new lat,lng is found */
        public String mapForwardToCallback;

        /**
         * A field counts as locked when its key appears anywhere inside this string. The match is
         * by substring, not by list entry: with "ref_city,ref_road", both ref_city and ref_road
         * are read-only, but ref_roadclass is not.
         */
        public String lockedStationProps;

        /**
         * Name of the page's JavaScript function that toStatusNote calls from the Edit button,
         * with the span id and the span's current HTML as arguments.
         */
        public String statusNoteCallback = "execUpdateStatusNote";
        
        /** Traffic 6 vs. older versions */
        public boolean USE_TRAFFIC6 = WimnetWebHelper.getWimnetService().getCompatibility().isRelease6_JSP();

        /** Whether to render navigation links and buttons */
        public boolean showLinks;

        /**
         * A null region, or one with an empty description, gets no link; in view mode a null
         * region also shows an empty value.
         */
        public SiteGroup primaryRegion;

        /**
         * Null for a new station; hasStation guards every read of its properties in printFields
         * and printGISItems.
         */
        private TrafficMonitoringStation station;

        public boolean hasStation() {
            return station != null;
        }

        /**
         * Asks the security broker each time it is called, so toStatusNote and toTopHalfRows each
         * do their own check.
         */
        public boolean hasWriteAccess() throws Exception {
            return WimnetWebHelper.getWimnetService().getSecurityBroker().hasWriteAccess(user, TrafficServerSecuredResource.STATIONS);
        }

        /**
         * Read from the program options once, when the options object is created.
         */
        private boolean useTMG2013_or_2001_ClassGroups = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getUseTMG2013ClassGroups();

        public boolean useTMG2013_or_2001_ClassGroups() {
            return useTMG2013_or_2001_ClassGroups;
        }
    }

    /**
     * Combination of options that can be customized when editing stations.
     */
    public SiteSetupWidgetOptions createOptions(final TrafficMonitoringStation station, final User user) {
        // The options take the label stored by init, so this depends on init having run first.
        return new SiteSetupWidgetOptions(user, station, primaryRegionLbl);
    }


    // =================================================== VIEW ================================================================

    /**
     * View station screen.
     *
     * @param options options on how to render things, including the station to view
     */
    public final ArrayList<HTMLTableRow> printView(SiteSetupWidgetOptions options) throws Exception {
        // With no station in the options, printFields shows empty defaults, and the hook gets a
        // null station.
        ArrayList<HTMLTableRow> rows = new ArrayList<HTMLTableRow>();
        printFields(false, options, rows);

        addRows(StationSetupOperation.viewstation, options.station, options, rows);

        return rows;
    }

    /**
     * Edit station screen. When TMG mode is off, the TMG method fields are added as list boxes.
     */
    public final void printEdit(SiteSetupWidgetOptions options, ArrayList<HTMLTableRow> rows) throws Exception {
        // Appends to the caller's list instead of returning a new one, so rows the caller added
        // earlier stay in front.
        printFields(true, options, rows);

        // useTMG returns false in this class, so the base widget always adds the three method
        // rows; a subclass that returns true skips them here and shows the TMG id in the top half
        // instead.
        if (!useTMG()) {
            final TMGSiteNavigator tmg = new TMGSiteNavigator(options.station);
            rows.add(toTMGListRow(tmg, StationRecordFieldEnum.Method_of_Traffic_Volume_Counting));
            rows.add(toTMGListRow(tmg, StationRecordFieldEnum.Method_of_Vehicle_Classification));
            rows.add(toTMGListRow(tmg, StationRecordFieldEnum.Method_of_Truck_Weighing));
        }

        addRows(StationSetupOperation.editstation, options.station, options, rows);
    }

    /**
     * Reads the value through the 2001 accessor for every field. The version flags choose which
     * default and choice list the list box gets. A field that is neither 2001 nor 2013 gets a
     * plain label row with an empty value cell. All three kinds get the TMG tooltip on the label
     * cell.
     */
    protected HTMLTableRow toTMGListRow(final TMGSiteNavigator tmg, final StationRecordFieldEnum field) throws Exception {
        final String value = field.get2001Value(tmg);
        HTMLTableRow result = null;
        if (field.is2001Field()) {
            result = LookAndFeelWidget.toListBoxRow(
                    field.getDescription(), field.getTrafficServerFieldID(), value, field.get2001DefaultValueAsString(), null, field.get2001FieldAsNameDescriptionInterface());
        } else if (field.is2013Field()) {
            result = LookAndFeelWidget.toListBoxRow(
                    field.getDescription(), field.getTrafficServerFieldID(), value, field.get2013DefaultValueAsString(), null, field.get2013FieldAsNameDescriptionInterface());
        } else {
            // Two cells: label in cell 0, value in cell 1, the layout used by every row in this
            // class.
            result = new HTMLTableRow(2);
            result.getCell(0).setValue(field.getDescription());
        }
        setTMGLabel(result.getCell(0), field);
        return result;
    }

    /**
     * The input is named "tmg_" plus the 2001 field id, and length2001 is passed for both numeric
     * size arguments.
     */
    protected HTMLTableRow printTMGEdit(final TMGSiteNavigator tmg, final StationRecordFieldEnum field, HTMLObject reference_link) throws Exception {
        final String value = field.get2001Value(tmg);
        final HTMLTableRow result =
                LookAndFeelWidget.
                printEditBoxAsTableRow(field.getDescription(),
                                       "tmg_" + field.fieldID2001, value, true, field.length2001, field.length2001, reference_link, true, null);
        setTMGLabel(result.getCell(0), field);
        return result;
    }

    /**
     * Status -1 is a 2001 field dropped in 2013, 0 exists in both, and 1 is new in 2013. Any other
     * status leaves the cell without a title.
     */
    private void setTMGLabel(final HTMLTableCell cell, final StationRecordFieldEnum field) {
        switch (field.getStatusOf2001_vs_2013()) {
            case -1:
                cell.setTitle("TMG 2001: " + field.fieldID2001 + ". TMG 2013: REMOVED");
                break;
            case 0:
                cell.setTitle("TMG 2001: " + field.fieldID2001 + ". TMG 2013: field " + field.fieldID2013);
                break;
            case 1:
                cell.setTitle("TMG 2001: N/A. TMG 2013: " + field.fieldID2013);
                break;
        }
    }

    /**
     * Relabels the given URL with message 497, the shared link text for the region, city and
     * section links.
     */
    private HTMLAnchor VIEW(String url, SiteSetupWidgetOptions options) {
        return new HTMLAnchor(url, options.getMessage(497));
    }

    /**
     * Print rows of an HTML table to display the station details on View Station screen, the 2nd half of the station edit screen.
     * @see #toTopHalfRows(com.wellalin.traffic.tagext.laf.SiteSetupWidget.SiteSetupWidgetOptions)
     * @see #printView(SiteSetupWidgetOptions)
     * @param editable Has the user chosen to edit the station (false means view mode)
     */
    private void printFields(final boolean editable, final SiteSetupWidgetOptions options, final ArrayList<HTMLTableRow> rows) throws Exception {
        // These defaults are what a new station shows: empty strings, road class 0, segment bounds
        // 0 and a null client segment id. A null client segment id means no segment lookup is
        // done.
        String lrsId = "", sitedesc = "", statusNote = "", siteRoad = "";
        int roadClass = 0;
        String exitNo = "", city = "", lrsMeasure = "";
        String lrsClientSegmentID = null;
        double lrsSegmentStart = 0, lrsSegmentEnd = 0;
        String cameraID = "";

        if (options.hasStation()) {
            siteRoad = options.station.getRoad();
            roadClass = options.station.getRoadClassAsInt();
            exitNo = options.station.getExitNumber();
            city = options.station.getCity();
            sitedesc = options.station.getDescription();
            statusNote = options.station.getStatusNote();
            lrsId = options.station.getLRSId();
            // The station DFO is multiplied by 1000 and formatted with three decimals, the same
            // scaling toEditSegmentRow and toViewSegmentRow use for segment bounds; for example,
            // 12.5 is passed as 12500.
            lrsMeasure = options.uf.formatMajorDistance(options.station.getLRSDFO() * 1000d, 3);

            lrsClientSegmentID = options.station.getLRS_ClientSegmentID();
            lrsSegmentStart = options.station.getLRS_SegmentDFOStart();
            lrsSegmentEnd = options.station.getLRS_SegmentDFOEnd();
            cameraID = options.station.getCameraId();
        }

        // =============================================== start rendering ================================================
        HTMLAnchor href;
        // The region link is built only when links are on and the region has a non-empty
        // description.
        href = null;
        if (options.showLinks) {
            if (options.primaryRegion != null && options.primaryRegion.getDescription().length() > 0)
            {
                href = ViewStationHTMLAnchor.viewPrimaryRegion(options.primaryRegion.getDescription(), options.getMessage(497));
            }
        }

        // The primary region row appears only in view mode; the new and edit screens leave it out.
        if (!editable)
            rows.add(LookAndFeelWidget.toEditBoxAsTableRow(options.primaryRegionLabel, null, false, options.primaryRegion != null ? options.primaryRegion.getDescription() : null, null, editable, 40, 0, href, true));


        // Reset so the city row does not pick up the region anchor when the city is empty or links
        // are off.
        href = null;
        if (options.showLinks) {
            if (city != null && city.length() > 0) {
                final String cityUrl = StationFinderSelectionForm.getSimpleLinkForSearchByCityName(city);
                href = VIEW(cityUrl, options);
            }
        }

        // Keeps only the href of the segments-on-section anchor and gives it the shared VIEW text.
        HTMLAnchor sectionRef = null;
        if (options.showLinks && lrsId != null && lrsId.length() > 0) {
            sectionRef = VIEW(ViewStationHTMLAnchor.viewSegmentsOnSection(lrsId, null).getHref(), options);
        }

        // toRow joins prefix and name into "ref_city", which is both the input name and the key
        // checked against the locked properties.
        rows.add(toRow(options, StationFieldEnum.city, "ref_", "city", city, editable, 20, href));
        rows.add(toRow(options, StationFieldEnum.road, "ref_", "road", siteRoad, editable, 40, null));
        // The road class gets its own row builder, because the value is a select list in edit mode
        // and a text description in view mode.
        rows.add(toRoadFC(roadClass, editable, options));

        // The description is passed the raw editable flag, so the locked-property string has no
        // effect on it.
        rows.add(LookAndFeelWidget.toEditBoxAsTableRow(options.getMessage(StationFieldEnum.description), "ref_description", true, sitedesc, null, editable, 60, 0, null, true));

        // The status note row and its script appear only when links are shown.
        if (options.showLinks) {
            rows.add(toStatusNote(options, statusNote));
        }

        // The routes table runs its own lock check under the key "ref_roadno", separate from the
        // road field's "ref_road".
        RouteTableWidget rtw = new RouteTableWidget(options.user, options.station);
        rtw.options.editable = isEditable(editable, "ref_roadno", options);
        rtw.options.showLinks = options.showLinks;
        HTMLTableRow routesRow = new HTMLTableRow(2);
        routesRow.setCellValues(new Object[]{"Routes", rtw.toRoutesTable()});
        rows.add(routesRow);

        // In view mode the exit row is skipped only for a null exit number; an empty string still
        // shows an empty row.
        if (editable || exitNo != null)
            rows.add(LookAndFeelWidget.toEditBoxAsTableRow(options.getMessage(StationFieldEnum.exitNum), "ref_exitno", true, exitNo, null, editable, 6, 0, null, false));

        rows.add(toLRSRow(lrsId, lrsMeasure, sectionRef, isEditable(editable, TrafficMonitoringStation.TAG_LRSID, options), options));

        // The mismatch list starts empty, so the warning loop adds nothing when no lookup runs or
        // the lookup fails.
        List<SectionAnnualStats> segments = null;
        ArrayList<SectionAnnualStats> segmentsThatDontMatch = new ArrayList<SectionAnnualStats>();
        if (lrsClientSegmentID != null) {
            try {
                // If this lookup throws, segments stays null and toSegmentRows shows a placeholder
                // built from the station's own segment values.
                segments =
                        WimnetWebHelper.getWimnetService().getPs().getSectionPubComputer().getPsSegmentsCurrent().
                        getCurrentSegments(PsSegmentsCurrent.SegmentIDKeyType.clientsegmentid, lrsClientSegmentID, false);
                // The mismatch check needs a non-null LRS id, because
                // getSegmentsThatDontMatchLRSId calls equals on it.
                if (lrsId != null) {
                    getSegmentsThatDontMatchLRSId(segments, lrsId, segmentsThatDontMatch);
                }
            } catch (Exception ignored) {
                // a failed segment lookup just leaves the segment rows without matches
            }
        }

        rows.addAll(toSegmentRows(lrsClientSegmentID, lrsSegmentStart, lrsSegmentEnd, segments, isEditable(editable, "ref_segmentid", options), options));

        // Adds one highlighted warning row for each segment whose LRS id differs, labelled with
        // the same message 314 as the LRS row and showing the segment's section id.
        for (SectionAnnualStats segment : segmentsThatDontMatch) {
            // warn about segments whose LRS id differs from the station's
            final HTMLTableRow warningRow = new HTMLTableRow(2);
            warningRow.getCell(0).setValue(options.getMessage(314));
            warningRow.getCell(1).setValue(segment.getSectionID_Pretty());
            warningRow.getCell(1).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
            warningRow.getCell(1).setTitle(options.getMessage(2234));
            rows.add(warningRow);
        }

        // Passing a null callback makes printGISItems show read-only coordinates; a locked
        // "ref_latitude" therefore also disables the map button and the map reference box.
        printGISItems(options, isEditable(editable, "ref_latitude", options) ? options.mapCallbackFunction : null, rows);

        // Like the description, the camera id ignores the locked-property string and uses the raw
        // editable flag.
        rows.add(LookAndFeelWidget.toEditBoxAsTableRow(options.getMessage(StationFieldEnum.cameraId), "ref_cameraid", true, cameraID, null, editable, 6, 0, null, true));

    }

    /**
     * For example, editable true with lockedStationProps "ref_city" gives false for "ref_city" and
     * true for "ref_road". In view mode the lock string is never read.
     */
    private boolean isEditable(final boolean editable, final String propKey, SiteSetupWidgetOptions options) {
        return editable && !options.lockedStationProps.contains(propKey);
    }

    /**
     * The lock key and the input name are the same string, prefix plus property name.
     */
    private HTMLTableRow toRow(SiteSetupWidgetOptions options, final StationFieldEnum stationFieldEnum, final String prefix, final String propName, final String value, final boolean editable, final int size, final HTMLAnchor htmlAnchor) throws Exception {
        return LookAndFeelWidget.toEditBoxAsTableRow(options.getMessage(stationFieldEnum), prefix + propName, true, value, null, isEditable(editable, prefix + propName, options), size, 0, htmlAnchor, true);
    }

    /**
     * Collects the segments whose LRS id is set but differs from the given LRS id.
     */
    private void getSegmentsThatDontMatchLRSId(final List<SectionAnnualStats> segments, final String lrsID, final List<SectionAnnualStats> result) {
        // Segments with no LRS id are never reported; only those with a set id that differs are
        // added to result.
        for (SectionAnnualStats testSeg : segments) {
            if (testSeg.getLRSID() != null) {
                if (!lrsID.equals(testSeg.getLRSID()))
                    result.add(testSeg);
            }
        }
    }

    /**
     * In edit mode without a classification system, the value cell stays empty. In view mode the
     * number is shown, or the class's extended description with its public id as a hint when the
     * system knows the code; for example, an unknown class 3 shows "3".
     */
    private HTMLTableRow toRoadFC(int roadClass, boolean editable, SiteSetupWidgetOptions options) throws Exception {
        HTMLTableRow result = new HTMLTableRow(2);
        result.getCell(0).setValue(options.getMessage(388));
        String fieldName = "ref_roadclass";
        RoadClassificationSystem rfcs = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getRoadClassificationSystem();

        if (isEditable(editable, fieldName, options)) {
            if (rfcs != null) {
                RoadFCSelectWidget lb = new RoadFCSelectWidget();
                result.getCell(1).setValue(lb.toSelect(rfcs, fieldName, roadClass));
            }
        } else {
            String hint = null;
            String desc = Integer.toString(roadClass);
            if (rfcs != null) {
                RoadClassification value = rfcs.getRoadClass(roadClass);
                if (value != null) {
                    hint = value.getPublicId();
                    desc = value.getExtendedDescription(true);
                }
            }
            // Replaces the row built at the top of the method with an edit-box row that is always
            // read-only.
            result = LookAndFeelWidget.toEditBoxAsTableRow(options.getMessage(388), fieldName, true, desc, hint, false, 2, 0, null, false);
        }
        return result;
    }

    /**
     * Edit mode shows two inputs named by the station's LRS id and DFO tags. View mode shows "id @
     * measure units" as text, followed by the section link when one was built.
     */
    private HTMLTableRow toLRSRow(String lrsId, String lrsMeasure, HTMLAnchor sectionRef, boolean editable, SiteSetupWidgetOptions options) {


        HTMLTableRow result = new HTMLTableRow(2);
        result.getCell(0).setValue(options.getMessage(314));
        HTMLObjectList list = new HTMLObjectList();

        if (editable) {
            HTMLInput e1 = HTMLInput.newEdit(TrafficMonitoringStation.TAG_LRSID, lrsId, 12, -1);
            e1.getTextStyle().setTextAlign(CSS_Constants.right);
            e1.setTitle(options.getMessage(StationFieldEnum.LRSId));
            list.addHTML(e1);
            list.addText(" @ ");
            final HTMLInput e2 = HTMLInput.newEdit(TrafficMonitoringStation.TAG_LRSDFO, lrsMeasure, 6, -1);
            e2.getTextStyle().setTextAlign(CSS_Constants.right);
            e2.setTitle(options.getMessage(StationFieldEnum.LRSDFO));
            list.addHTML(e2);
            list.addSpacer();
            // distance units
            list.addText(options.uf.getMajorDistanceUnits());
        } else {
            // A null id is left out, so the row then begins with " @ ".
            if (lrsId != null)
                list.addText(lrsId);
            list.addText(" @ ");
            list.addText(lrsMeasure);
            list.addSpacer();
            // distance units
            list.addText(options.uf.getMajorDistanceUnits());
            if (sectionRef != null) {
                list.addSpacer();
                list.addHTML(sectionRef);
            }
        }

        result.getCell(1).setValue(list);
        return result;
    }

    /**
     * Convert 0+ segments to rows.
     * <ul><li>
     *     Several segments can be associated with the station's client segment id.
     * </li>
     *     <li>If NO segments, a placeholder segment built from the station's values is shown.</li>
     * </ul>
     */
    private List<HTMLTableRow> toSegmentRows(final String lrsClientSegmentID, double lrsSegmentStartKm, double lrsSegmentEndKm, List<SectionAnnualStats> segments, final boolean editable, SiteSetupWidgetOptions options) {
        // Edit mode always yields exactly one row. View mode yields one row per segment, or a
        // single placeholder row when there are none.
        final ArrayList<HTMLTableRow> result = new ArrayList<HTMLTableRow>();
        if (segments == null)
            segments = new ArrayList<SectionAnnualStats>();

        if (editable)
        {
            HTMLTableRow row = new HTMLTableRow(2);
            row.getCell(0).setValue(options.getMessage(2153));
            result.add(row);

            // No matching segments: a placeholder carrying the station's own client id and bounds
            // is offered for editing.
            if (segments.size() == 0) {
                final SectionAnnualStats segment =
                        new SectionAnnualStats(null, null, lrsSegmentStartKm, lrsSegmentEndKm);
                segment.setClientSegmentID(lrsClientSegmentID);
                toEditSegmentRow(segment, options, row);
            } else {
                if (segments.size() == 1) {
                    toEditSegmentRow(segments.get(0), options, row);
                } else {
                    // Several segments cannot map onto the single set of
                    // ref_segmentid/ref_dfostart/ref_dfoend inputs, so only a highlighted notice
                    // is shown.
                    row.getCell(1).setValue("Cannot edit multiple segments on this screen: " + lrsClientSegmentID);
                    row.getCell(1).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
                }
            }

        } else {
            HTMLTableRow row;
            if (segments.size() > 0) {
                // Direction matters only when a client id matches more than one segment; for
                // example, two segments without a direction each show "(NO DIRECTION)", while a
                // lone segment never does.
                final boolean segmentsShouldBeDirectional = segments.size() > 1;

                for (final SectionAnnualStats segment : segments) {
                    row = new HTMLTableRow(2);
                    result.add(row);
                    toViewSegmentRow(segment, segmentsShouldBeDirectional, options, row);
                }
            } else {
                // There are no segments; show the station's own segment values.
                final SectionAnnualStats segment = new SectionAnnualStats(null, null, lrsSegmentStartKm, lrsSegmentEndKm);
                // The placeholder has no direction set from the station, and false is passed so no
                // direction warning is added.
                segment.setClientSegmentID(lrsClientSegmentID);
                row = new HTMLTableRow(2);
                row.getCell(0).setValue(options.getMessage(2153));
                result.add(row);
                toViewSegmentRow(segment, false, options, row);
            }
        }

        return result;
    }

    /**
     * Callers always pass a segment, either a looked-up one or a placeholder. The input names
     * ref_segmentid, ref_dfostart and ref_dfoend are fixed and match the lock key used for
     * segments.
     */
    private void toEditSegmentRow(final SectionAnnualStats segment, SiteSetupWidgetOptions options, HTMLTableRow result) {

        final HTMLObjectList list = new HTMLObjectList();
        final HTMLInput e0 = HTMLInput.newEdit("ref_segmentid", segment != null ? segment.getClientSegmentID() : "", 6, -1);
        e0.getTextStyle().setTextAlign(CSS_Constants.right);
        e0.setTitle(options.getMessage(StationFieldEnum.LRS_SegmentID));
        list.addHTML(e0);
        list.addSpacer();

        // Bounds are multiplied by 1000 before formatting, the same scaling as the station's LRS
        // measure.
        final HTMLInput e1 = HTMLInput.newEdit("ref_dfostart", options.uf.formatMajorDistance(segment.StartKm * 1000d, 3), 6, -1);
        e1.getTextStyle().setTextAlign(CSS_Constants.right);
        e1.setTitle(options.getMessage(StationFieldEnum.LRS_SegmentDFOStart));
        list.addHTML(e1);


        list.addText(" to ");
        final HTMLInput e2 = HTMLInput.newEdit("ref_dfoend", options.uf.formatMajorDistance(segment.EndKm * 1000d, 3), 6, -1);
        e2.getTextStyle().setTextAlign(CSS_Constants.right);
        e2.setTitle(options.getMessage(StationFieldEnum.LRS_SegmentDFOEnd));
        list.addHTML(e2);
        list.addSpacer();

        // distance units
        list.addText(options.uf.getMajorDistanceUnits());

        result.getCell(1).setValue(list);
    }

    /**
     * Shows the client segment id when there is one, otherwise the numeric segment id. The
     * direction goes into the label, and the numeric id always becomes the value cell's tooltip.
     */
    private void toViewSegmentRow(final SectionAnnualStats segment, final boolean shouldBeDirectional, SiteSetupWidgetOptions options, HTMLTableRow result) {

        final HTMLObjectList list = new HTMLObjectList();
        result.getCell(0).setValue(options.getMessage(2153));
        list.addText(segment.hasClientSegmentID() ? segment.getClientSegmentID() : Long.toString(segment.getSegmentID()));
        list.addSpacer();

        // A failure while naming the direction is swallowed, so the row is still built, only
        // without direction text.
        try {
            // A negative s_dir means the segment has no direction.
            if (segment.s_dir > -1) {
                result.getCell(0).setValue(options.getMessage(2153) + " " + Compass.toString(segment.s_dir));
            } else {
                if (shouldBeDirectional) {
                    list.addText("(NO DIRECTION)");
                    list.addSpacer();
                }
            }
        } catch (Exception ignored) {
        }

        list.addText(options.uf.formatMajorDistance(segment.StartKm * 1000d, 3));
        list.addText(" to ");
        list.addText(options.uf.formatMajorDistance(segment.EndKm * 1000d, 3));
        list.addSpacer();
        // distance units
        list.addText(options.uf.getMajorDistanceUnits());

        if (segment.getDescription() != null) {
            list.addBR();
            list.addText(segment.getDescription());
        }


        // The View link is keyed by client segment id.
        if (options.showLinks) {
            list.addSpacer();
            final HTMLAnchor a = ViewStationHTMLAnchor.viewSegment(segment.getClientSegmentID(), "View");
            list.addHTML(a);
        }
        result.getCell(1).setValue(list);
        // The numeric segment id is kept as a tooltip even when the client id is the one
        // displayed.
        result.getCell(1).setTitle(Long.toString(segment.getSegmentID()));
    }

    /**
     * A null note shows an empty span and writes no script. A non-null note is also passed to
     * printScreenErrorMessage with level 2, escaped for a single-quoted script string.
     */
    private HTMLTableRow toStatusNote(SiteSetupWidgetOptions options, String currentNote) throws Exception
    {
        final HTMLTableRow result = new HTMLTableRow(2);
        result.getCell(0).setValue("Status Note");
        HTMLObjectList list = new HTMLObjectList();
        if(currentNote == null)
            currentNote = "";
        else {
            // escape the note for use inside a single-quoted script string
            String jsNote = currentNote.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\r", "\\r").replace("\n", "\\n").replace("</", "<\\/");
            // Backslashes are escaped first so the escapes added for quotes and line breaks are
            // not doubled. For example, "it's" becomes 'it\'s', and "</" becomes "<\/" so the note
            // cannot end the script element early.
            HTMLScriptlet script = new HTMLScriptlet();
            script.addCode("printScreenErrorMessage(2, '"+jsNote+"');");
            list.addHTML(script);
        }
        
        // The span id "spncurrentnote" is shared with the Edit button's script, which reads the
        // span's innerHTML.
        list.addSPAN("spncurrentnote", currentNote);
        if(options.hasWriteAccess())
        {
            // With the default callback this builds "execUpdateStatusNote('spncurrentnote',
            // document.getElementById('spncurrentnote').innerHTML);".
            StringBuilder updateNoteJScript = new StringBuilder(options.statusNoteCallback);
            updateNoteJScript.append("('spncurrentnote', document.getElementById('spncurrentnote').innerHTML);");
            final HTMLInputButton btn = HTMLInput.newButton("Edit", updateNoteJScript.toString());
            list.addHTML(btn);
        }
        result.getCell(1).setValue(list);
        return result;
    }

    /**
     * Renders the 1st half of the station edit screen, to include station key, and a button to go to admin edit.
     * @see #printFields(boolean, com.wellalin.traffic.tagext.laf.SiteSetupWidget.SiteSetupWidgetOptions, java.util.ArrayList)
     */
    public List<HTMLTableRow> toTopHalfRows(SiteSetupWidgetOptions options) throws Exception
    {
        // A station is required: the later steps call options.station directly, so this empty-id
        // fallback does not make a null station usable.
        String STATION_ID = options.station != null ? options.station.getClientID() : "";
        // The per-user formatter is used here only for the archive date in the archived banner.
        UnitFormatter uf = UnitFormatter.create(options.user);
        ArrayList<HTMLTableRow> rows = new ArrayList<HTMLTableRow>();
        HTMLTableRow r = null;
        // An archived station gets a red banner row spanning both columns, with message 813 filled
        // with the station id and the archive date.
        if (options.station.archived())
        {
            r = new HTMLTableRow(2);
            rows.add(r);
            r.setStyleClass("rederror");
            r.setColSpan(LanguageLabel.getMessage(813, options.user, new String[]{STATION_ID, uf.formatDate(options.station.getArchiveDate())}));
            r.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
        }

        r = new HTMLTableRow(2);
        rows.add(r);
        r.getCell(0).setValue(options.getMessage(StationFieldEnum.stationId));
        // The status colour is applied only when StatusIcons returns one.
        String color = StatusIcons.getCellColorForStation(options.station);
        if (color != null) {
            r.getCell(1).getCellStyle().backgroundStyle.setBackgroundColor(color);
        }
        r.getCell(1).getCellStyle().textStyle.noWrap();

        HTMLObjectList list = new HTMLObjectList();

        // custom station identification: the station id opens the name conversion popup
        if (options.showLinks) {
            // With custom station identification, the id becomes a link that opens the name
            // conversion popup for this client id, shown in italics for a virtual station. With
            // default identification, or with links off, it is plain text.
            if (!WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().usesDefaultStationIdentification()) {

                HTMLAnchor sidA = HTMLAnchor.createAsOnclick(STATION_ID, null);
                if (options.station.isVirtual()) {
                    list.addSPAN(null, sidA).getFontStyle().setItalic();
                } else {
                    list.addHTML(sidA);
                }

                sidA.getActions().setOnClickWindowOpen(WimnetKeys.IPX_JSP + "?screen=statnameconv&ownersiteid=" + STATION_ID, "statnameconv", 0, 100, 650, 600, true, false, false, null);
            } else {
                list.addText(STATION_ID);
            }
        } else {
            list.addText(STATION_ID);
        }

        // The internal key is shown in small type next to the client id; the edit button links
        // with this key, not the client id.
        list.addSPAN(null, " (Key=" + options.station.getId() + ")").getFontStyle().setFontSizePx(10);

        // button to the site edit screen for users with write access
        if (options.showLinks && options.hasWriteAccess()) {
            // Shown only with links on and write access; it sends the browser to the site edit
            // action for this station key.
            final HTMLInputButton btn = HTMLInput.newButton(options.getMessage(154), "window.location = '" + WimnetKeys.IP_JSP + "?actionid=site&siteid=" + options.station.getId() + "'");
            list.addHTML(btn);
        }

        r.getCell(1).setValue(list);

        // The logger id row is added only when the station has a logger site id.
        if (options.station.getLoggerSiteId() != null) {
            r = new HTMLTableRow(2);
            rows.add(r);
            r.getCell(0).setValue(options.getMessage(StationFieldEnum.loggerId));
            r.getCell(1).setValue(options.station.getLoggerSiteId());
        }

        // Always skipped in this class because useTMG returns false; a subclass returning true
        // shows the TMG id when it is set.
        if (useTMG()) {
            if (options.station.getTMGID() != null) {
                r = new HTMLTableRow(2);
                rows.add(r);
                r.getCell(0).setValue(options.getMessage(StationFieldEnum.TMGID));
                r.getCell(1).setValue(options.station.getTMGID());
            }
        }

        // A physical station shows message 2242 when the balancing manager reports it balanced and
        // 1050 otherwise. A virtual station shows 1049, and a not-monitored station shows 1395.
        // Any other station leaves the list empty.
        r = new HTMLTableRow(2);
        rows.add(r);
        r.getCell(0).setValue(options.getMessage(1058));
        list = new HTMLObjectList();
        if(options.station.isPhysical())
        {
            if(WimnetWebHelper.getWimnetService().getBalancingManager().isBalanced(options.station.getClientID()))
                list.addText(options.getMessage(2242));
            else
                list.addText(options.getMessage(1050));
        } else {
            if (options.station.isVirtual()) 
                list.addText(options.getMessage(1049));
            else {
                if (options.station.isNotMonitored()) 
                    list.addText(options.getMessage(1395));
            } 
        }
        r.getCell(1).setValue(list);

        r = new HTMLTableRow(2);
        rows.add(r);
        r.getCell(0).setValue(options.getMessage(StationFieldEnum.dsc));
        // The data storage code is derived from the station and shown together with the station's
        // storage type message.
        DataStorageCode dsc = new DataStorageCode(options.station);
        r.getCell(1).setValue(dsc.toString() + " " + options.getMessage(options.station.getDataStorageType()));
        // An axle-count code on a station that also has classification or WIM data is highlighted
        // and gets warning 2034 as its tooltip; otherwise the tooltip is the code's description.
        if (dsc.isAxleCountButHasClassOrWIM()) {
            r.getCell(1).getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
            r.getCell(1).setTitle(options.getMessage(2034));
        } else {
            r.getCell(1).setTitle(dsc.getDescription());
        }

        r = new HTMLTableRow(2);
        rows.add(r);
        r.getCell(0).setValue(options.getMessage(StationFieldEnum.monitype));
        String descMethod = null;
        // If the 2001 label lookup throws, descMethod stays null and the value cell is left empty.
        try { descMethod = StationRecordFieldEnum.Method_of_Traffic_Volume_Counting.get2001Label(options.station.getMethodOfTrafficVolumeCounting());} catch(Exception ignored) {}
        r.getCell(1).setValue(descMethod);

        return rows;
    }

    /**
     * Adds the latitude/longitude row (with map button when editable) and the map reference row.
     */
    private void printGISItems(SiteSetupWidgetOptions options, final String mapCallbackFunction, final List<HTMLTableRow> out) throws Exception {
        // A new station uses a placeholder station with id 0, so the lat/lng, road, map book and
        // map reference calls still have an object to read.
        final TrafficMonitoringStation spn = options.hasStation() ? options.station : new TrafficMonitoringStation(0);

        // A per-call clone of the shared formatter, because DecimalFormat keeps state while
        // formatting.
        final DecimalFormat dflatlng = (DecimalFormat) SiteSetupWidget.dflatlng.clone();
        // Index 0 is latitude and index 1 is longitude, matching the ref_latitude and
        // ref_longitude boxes.
        final double[] latlng = spn.getLatLng();
        HTMLTableRow result = new HTMLTableRow(2);
        out.add(result);
        result.getCell(0).setValue(options.getMessage(1671) + " (" + options.getMessage(1858) + ")");
        result.getCell(1).getCellStyle().textStyle.noWrap();

        // A callback means edit mode: two inputs whose ids equal their names, plus a map button
        // when the license includes GIS.
        if(mapCallbackFunction != null)
        {
            final HTMLObjectList controls = new HTMLObjectList();
            final String LAT_ID = "ref_latitude", LNG_ID = "ref_longitude";

            // The id must equal the name, because the generated map script finds the boxes with
            // getElementById(LAT_ID/LNG_ID).
            HTMLInput edLat = toEditBox(LAT_ID, true, dflatlng.format(latlng[0]), options.getMessage(950), 17, 0, false);
            HTMLInput edLng = toEditBox(LNG_ID, true, dflatlng.format(latlng[1]), options.getMessage(951), 17, 0, false);
            controls.addHTML(edLat);
            controls.addHTML(edLng);
            
            if (getLicense().hasGIS()) {
                // The map title is "[client id] road", and the primary region name is passed as
                // the details text.
                final MapHTMLButton mapButton = new MapHTMLButton(latlng, "[" + spn.getClientID() + "] " + spn.getRoad(), spn.getPrimaryRegionName(), mapCallbackFunction, LAT_ID, LNG_ID, options.mapForwardToCallback, options.user);

                controls.addHTML(mapButton);
            }
            result.getCell(1).setValue(controls);
        } else {
            // read-only: just output the coordinates as text
             result.getCell(1).setValue( dflatlng.format(latlng[0]) + ", "+dflatlng.format(latlng[1]));
        }

        // The map book, when set, is put in front of the street directory label text.
        final String streetDirectoryBookLabel = spn.getMapBook() != null ? spn.getMapBook() + " " + options.getMessage(2135) : options.getMessage(2135);
        // The map reference is editable only when a callback was passed, so it follows the
        // latitude lock.
        final HTMLTableRow row = LookAndFeelWidget.printEditBoxAsTableRow(streetDirectoryBookLabel, "ref_mapref", spn.getMapRef(), mapCallbackFunction != null, 4, 0, null, false, null);
        out.add(row);
    }

    /**
     * Writes the map callback script and the GIS widget markup for picking or showing a site location.
     */
    protected static void printMapButton(final double[] latlng, final String title, final String details, final String mapSetLatLngCallbackFunction, final String mapForwardToCallback, final String LAT_ID, final String LNG_ID, final User user, final XMLWriter writer) throws Exception {
        // Turns off the writer's text filter for the raw script and markup, and turns it back on
        // in finally even if the GIS widget throws. With a callback named, say, "setLL", it writes
        // setLL_setup(), which returns [lat, lng] read from the two boxes, and setLL(lat, lng),
        // which writes them back and then calls the forward callback. It then asks the GIS widget
        // to create a site; without a callback it only shows the site.
        GISWidget giswidget = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getGISWidget();

        writer.setFilterText(false);
        try {
        
        if (mapSetLatLngCallbackFunction != null) {
            writer.writeNoFilter("&nbsp;&nbsp;");

            writer.writeNoFilter("<script type=\"text/javascript\">");
            writer.writeNoFilter("  function " + mapSetLatLngCallbackFunction + "_setup() {");
            
            // returns the current lat/lng from the edit boxes
            writer.writeNoFilter("    var result = [];");
            // Number() of an empty box gives 0, so an empty latitude or longitude reaches the map
            // as 0.
            writer.writeNoFilter("    result.push(Number(document.getElementById('" + LAT_ID + "').value));");
            writer.writeNoFilter("    result.push(Number(document.getElementById('" + LNG_ID + "').value));");
            writer.writeNoFilter("    return result;");
            writer.writeNoFilter("  }");

            
            writer.writeNoFilter("  function " + mapSetLatLngCallbackFunction + "(lat, lng) {");
            writer.writeNoFilter("    document.getElementById('" + LAT_ID + "').value = lat;");
            writer.writeNoFilter("    document.getElementById('" + LNG_ID + "').value = lng;");
            // The forward callback runs only after both boxes have been updated, so it sees the
            // new values.
            if(mapForwardToCallback != null)
                writer.writeNoFilter("    "+mapForwardToCallback+"(lat, lng);");
            writer.writeNoFilter("  }");
            writer.writeNoFilter("</script>");

            // The "_setup" name passed here must match the function written above, so the widget
            // can read the current box values.
            giswidget.createSite(latlng[0], latlng[1], mapSetLatLngCallbackFunction+"_setup", title, details, mapSetLatLngCallbackFunction, user, writer);
        } else {
            giswidget.selectSite(latlng[0], latlng[1], title, details, null, null, user, writer);
        }
        } finally {
            writer.setFilterText(true);
        }
    }

    /**
     * Creates a simple edit box, optionally with the id equal to the name, a title and right-aligned text.
     */
    private HTMLInput toEditBox(String name, boolean makeIDSameAsName, String value, String title, int size, int maxLength, boolean flushLeftOrRight) throws Exception {
        // makeIDSameAsName is what lets getElementById find the box; passing false for
        // flushLeftOrRight right-aligns the text.
        HTMLInput hi = HTMLInput.newEdit(name, value, size, maxLength);
        if (makeIDSameAsName) {
            hi.setId(name);
        }
        if (title != null)
            hi.setTitle(title);
        if (!flushLeftOrRight)
            hi.getTextStyle().setTextAlign(CSS_Constants.right);
        return hi;
    }

    // <!-- ========================================================================================== -->

    /**
     * Renders the map button markup produced by {@link #printMapButton}.
     */
    public static class MapHTMLButton extends HTMLObjectList
    {
        /**
         * Holds everything printMapButton needs, because nothing is written until the page renders
         * this object.
         */
        private double[] latlng;
        private String title, details, mapCallbackFunction, mapForwardToCallback;
        private User user;
        private final String[] LAT_LNG_ID = new String[2];

        public MapHTMLButton(final double[] latlng, final String title, final String details, final String mapCallbackFunction, final String latID, final String lngID, final String mapForwardToCallback, final User user) {
            this.latlng = latlng;
            this.title = title;
            this.details = details;
            this.mapCallbackFunction = mapCallbackFunction;
            this.mapForwardToCallback = mapForwardToCallback;
            this.user = user;
            LAT_LNG_ID[0] = latID;
            LAT_LNG_ID[1] = lngID;
        }

        /**
         * Reports that it has no actions; all of its behaviour is in the script that
         * printMapButton writes.
         */
        @Override
        public boolean hasActions() {
            return false;
        }

        @Override
        public void selfRender(final XMLWriter out) {
            // Any exception from printMapButton is swallowed, so a failure leaves whatever markup
            // was already written and no error on the page.
            try {
                printMapButton(latlng, title, details, mapCallbackFunction, mapForwardToCallback, LAT_LNG_ID[0], LAT_LNG_ID[1], user, out);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Factory for callers outside this class; it takes the same arguments as the MapHTMLButton
     * constructor.
     */
    public static HTMLObject newMapButton(final double[] latlng, final String title, final String details, final String mapCallbackFunction, final String latID, final String lngID, final String mapForwardToCallback, final User user) {
        return new MapHTMLButton(latlng, title, details, mapCallbackFunction, latID, lngID, mapForwardToCallback, user);
    }


    /**
     * Hook for subclasses: false here means the edit screen gets TMG method list rows and the top
     * half shows no TMG id.
     */
    protected boolean useTMG() {
        return false;
    }

    /**
     * The default widget reports itself as not extended and cannot be overridden on that point.
     */
    @Override
    public final boolean isExtended() {
        return false;
    }

    @Override
    public final String getExtensionName() {
        // Fixed extension name under which this widget is listed.
        return "Station Configuration";
    }

    @Override
    public String getExtensionDescription() {
        // Subclasses may override the description; the base widget is the default.
        return "Default";
    }


    /**
     * Looked up on each call, so getParameterSet always checks the current license.
     */
    private static TrafficServerLicense getLicense() {
        return WimnetWebHelper.getWimnetService().getLicense();
    }

    /** Groups of station property parameters. */

    public static enum StationPropertyParameterSet {

       /**
        * Each set carries the message id of its label.
        */
       tallies(0),
        qcforperms(48),
        wimnet(591),
        proc(31);

        /**
         * Message id used for the set's label.
         */
        public final int msgID;

        StationPropertyParameterSet(int labelID) {
            this.msgID = labelID;
        }
    }

    /**
     * Returns the station property parameters belonging to the given set.
     */
    public static List<StationPropertyParameter> getParameterSet(StationPropertyParameterSet set, final User user) {
        // tallies gives one integer, "qa_tlylongestgaphr", defaulting to 0 hours. qcforperms gives
        // every benchmark flagged as a test or observation. wimnet gives three name/value
        // parameters, plus minimum truck mass when the license includes Aus. proc gives three
        // name/value parameters labelled from the station field enum.
        ArrayList<StationPropertyParameter> usParams = new ArrayList<StationPropertyParameter>();
        switch (set) {
            case tallies:
                StationPropertyParameter p = StationPropertyParameter.asInteger("Maximum allowable tally time gap", "qa_", "tlylongestgaphr", 0);
                p.units = "hrs";
                usParams.add(p);
                break;
            case qcforperms:
                // Benchmark defaults are metric unless the license includes FHWA.
                boolean useFWHA = getLicense().hasFHWA();
                for (QCBenchmarkParamEnum qcBm : QCBenchmarkParamEnum.values()) {
                    if (qcBm.testOrObservation) {
                        usParams.add(StationPropertyParameter.asQCBenchmarkParam(qcBm, !useFWHA));
                    }
                }
                break;
            case wimnet:
                usParams.add(StationPropertyParameter.asNameValue("qa_", "ignorespeed", 587, user));
                usParams.add(StationPropertyParameter.asNameValue("qa_", "ignoremass", 588, user));

                usParams.add(StationPropertyParameter.asNameValue("qa_", QCBenchmarkParamEnum.avgsteermass.getId(), 589, user));
                if(getLicense().hasAus()) {
                    usParams.add(StationPropertyParameter.asNameValue("qa_", QCBenchmarkParamEnum.mintruckmass.getId(), 1684, user));
                }
                break;
            case proc:
                usParams.add(StationPropertyParameter.asNameValue("proc_", "fileformat", StationFieldEnum.decoderid.getLabelId(), user));

                usParams.add(StationPropertyParameter.asNameValue("proc_", "vehicleclassifierclass", StationFieldEnum.classification.getLabelId(), user));

                usParams.add(StationPropertyParameter.asNameValue("proc_", "datevalid", StationFieldEnum.dateValid.getLabelId(), user));
                break;
        }
        return usParams;
    }

    /**
     * Describes one station property: its prefixed key, label, type, units, default and optional
     * off value.
     */
    public static class StationPropertyParameter {
        public String prefix;

        /**
         * NOT gotten with a prefix.
         */
        private String key;

        /**
         * Set from the benchmark's storage unit, or to "hrs" for the tally gap; otherwise null.
         */
        public String units;
        public String title;
        public Class dataType;
        public Object defaultValue;
        /**
         * Set only for benchmarks whose OffValue is not NaN; otherwise null.
         */
        public Object turnOffValue;

        /**
         * Joins prefix and key, for example "qa_" plus "tlylongestgaphr" gives
         * "qa_tlylongestgaphr".
         */
        public String getKey() {
            return prefix + key;
        }

        public void setKey(String prefix, String key) {
            this.prefix = prefix;
            this.key = key;
        }

        /**
         * Reads the QA property by the unprefixed key, with defaultValue cast to the declared
         * type, so defaultValue must hold an Integer or a Double to match. String-typed name/value
         * parameters always return null.
         */
        public Object getProperty(final TrafficMonitoringStation station) {
            if (dataType == Integer.class) {
                return station.getQAProperty(key, ((Integer) defaultValue).intValue());
            } else {
                if (dataType == Double.class) {
                    return station.getQAProperty(key, ((Double) defaultValue).doubleValue());
                } else {
                    return null;
                }
            }
        }

        /**
         * Stores the default as an Integer, which getProperty then unboxes.
         */
        public static StationPropertyParameter asInteger(String title, String prefix, String key, int defaultValue) {
            StationPropertyParameter result = new StationPropertyParameter();
            result.setKey(prefix, key);
            result.title = title;
            result.dataType = Integer.class;
            result.defaultValue = defaultValue;
            return result;
        }

        /**
         * Stores the default as a Double, which getProperty then unboxes.
         */
        public static StationPropertyParameter asDouble(String title, String prefix, String key, double defaultValue) {
            StationPropertyParameter result = new StationPropertyParameter();
            result.setKey(prefix, key);
            result.title = title;
            result.dataType = Double.class;
            result.defaultValue = defaultValue;
            return result;
        }

        /**
         * The benchmark's integer flag picks the factory; useMetric selects which benchmark
         * default is used.
         */
        public static StationPropertyParameter asQCBenchmarkParam(QCBenchmarkParamEnum qcBm, boolean useMetric) {
            StationPropertyParameter p = null;
            if (qcBm.isInteger()) {
                p = asInteger(qcBm.getDescription(), "qa_", qcBm.getId(), qcBm.getBenchmarkDefaultValue(useMetric).intValue());
            } else {
                p = asDouble(qcBm.getDescription(), "qa_", qcBm.getId(), qcBm.getBenchmarkDefaultValue(useMetric).doubleValue());
            }
            // Units hold the storage unit's enum name, or null when the benchmark has none.
            p.units = (qcBm.storageUnit != null ? qcBm.storageUnit.name() : null);
            if (!Double.isNaN(qcBm.OffValue)) {
                p.turnOffValue = qcBm.OffValue;
            }
            return p;
        }

        /**
         * The title comes from the user's language label for msgID. No default is set, and the
         * type is String, so getProperty returns null for it.
         */
        public static StationPropertyParameter asNameValue(String prefix, final String key, int msgID, final User user) {
            StationPropertyParameter result = new StationPropertyParameter();
            result.setKey(prefix, key);
            result.title = LanguageLabel.getMessage(msgID, user);
            result.dataType = String.class;
            return result;
        }
    }
}
