/*
 * Builds an HTML view of the inputs that drove a report result: a two-column table of label and
 * value rows, where each row is switched on by a flag in the nested options object. print takes
 * the result from the widget parameter, builds the block with toHTMLBlock and renders it to the
 * writer. toHTMLBlock reads the request and its Properties args, looks up descriptions through the
 * service helper, and adds rows through printRow and printRowExists, which add nothing for a null
 * value; many lookups are wrapped so that a failure just drops that row. When the widget has an
 * HTTP request, a summary table from the screen controller is appended, and with a station group
 * image and region information enabled the whole list sits beside that image. The options must be
 * set, by the User constructor or doInit, before anything is printed.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.PrivateStationGroupManager;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.io.Writer;
import java.util.Properties;

/**
 * Display the <i>input</i> Properties used to drive a report.
 * This is for all reports that produce a com.wellalin.traffic.report.ReportResult.
 * The Options object, ReportResultParamsOptions provides display options required (basically which parameters to include in the display).
 */
public class ReportResultParamsDisplay extends LookAndFeelWidget {
    
    /**
     * The constructor turns every show flag on through setAll, so a caller wanting only a few rows
     * calls setAll(false) and then enables the ones it needs.
     */
    public static class ReportResultParamsOptions extends WidgetOptions {

        /**
         * When true, the rows are the from date, to date and time filter; when false, they are
         * year, month and normal status instead. Day of week and every later row are shown
         * regardless of this choice.
         */
        public boolean annualStyleDatesOrMonthly = true;
        
        public boolean showStationGroup;
        public boolean showFromTime;
        public boolean showToTime;
        public boolean showTimeFilter;
        public boolean showYear;
        public boolean showMonth;
        public boolean showNormalStatus;
        public boolean showDayOfWeek;
        public boolean showEventFilters;
        public boolean showActualHours;
        public boolean showVehicleClassifier;
        public boolean showVehicleClass;
        public boolean showBands;
        public boolean showVehicleClassLowHigh;
        public boolean showProperty;
        public boolean showMassTol;
        public boolean showMassStart;
        public boolean showVehGVM;
        public boolean showLoadRule;
        public boolean showSpeedStart;
        public boolean showSpeedEnd;
        public boolean showPeakHour;
        public boolean showIncludeTaggedOnly;
        
        /**
         * Style together - rather than having different styles for different table rows
         */
        public String tableStyle () {
            // The same styleClass, set to "tablelist" by the constructor, styles both the
            // parameters table and the summary table.
            return styleClass;
        }
        public String tableHeaderStyle = "tdtitle";
        public String tableNameColumnStyle = "tdsubtitle";
        
        /**
         * Applied as a pixel width to both tables; zero or a negative value leaves the width
         * unset.
         */
        public int tableWidthPx = 350;

        /**
         * Only when this is true and a station group image was found is the image laid out beside
         * the tables.
         */
        public boolean showRegionInformation = false;
        
        public ReportResultParamsOptions(User u) {
            super(u);
            setAll(true);
            styleClass = "tablelist";
        }

        /**
         * Leaves annualStyleDatesOrMonthly, showRegionInformation and the style fields untouched.
         */
        public void setAll(boolean value) {
            showStationGroup = value;
            showFromTime = value;
            showToTime = value;
            showTimeFilter = value;
            showYear = value;
            showMonth = value;
            showNormalStatus = value;
            showDayOfWeek = value;
            showEventFilters = value;
            showActualHours = value;
            showVehicleClassifier = value;
            showVehicleClass = value;
            showBands = value;
            showVehicleClassLowHigh = value;
            showProperty = value;
            showMassTol = value;
            showMassStart = value;
            showVehGVM = value;
            showLoadRule = value;
            showSpeedStart = value;
            showSpeedEnd = value;
            showPeakHour = value;
            showIncludeTaggedOnly = value;
        }
        
    }
 
    /**
     * Null after the no-argument constructor until doInit runs; toHTMLBlock dereferences it
     * without a check.
     */
    public ReportResultParamsOptions options;
    
    public ReportResultParamsDisplay() {
    }
    
    public ReportResultParamsDisplay(User u) {
        options = new ReportResultParamsOptions(u);
        // The only place showRegionInformation is turned on, from the service compatibility
        // setting.
        options.showRegionInformation = WimnetWebHelper.getWimnetService().getCompatibility().isRelease6_JSP();
    }

    
    @Override
    protected void doInit() throws Exception {
        // Replaces any existing options with fresh ones, so showRegionInformation goes back to
        // false here.
        options = new ReportResultParamsOptions(super.getUser());
    }

    
    /** Take result from the widget parameter */
    private ReportResult getResult() { return (ReportResult)super.getParam(); }


    @Override
    public void print(Writer out) throws Exception {
        print (out, getResult());
    }
    
    public void print (Writer writer, ReportResult reportresult) throws Exception {
        HTMLObject block = toHTMLBlock(reportresult);
        HTMLRenderer.render (writer, block);
    }
    
    /**
     * Get a table describing the report parameters as an HTMLTable.
     * This can be arranged in various ways if required, e.g. ready to add in editing links of values if required.
     */
    public HTMLObject toHTMLBlock (ReportResult reportresult) throws Exception {
        // The site may be null; containsUnvalidatedData treats that as no warning, and the load
        // rule lookup receives it as is.
        TrafficMonitoringStation spn = reportresult.getRequest().getSite();
        HTMLTable out = new HTMLTable(0, 0, 0, 2);
        out.setStyleClass(options.tableStyle());
        out.setCaption(options.getMessage(939)).setStyleClass(options.tableHeaderStyle );
        HTMLImage stationGroupImage = null;
        SiteGroup sg = null;
        // A description ending in the station finder group id is replaced by message 1978, and a
        // regional category uses the primary region name as its label. An exception after the row
        // is added but before the image is made leaves the row in place and the image null.
        if (options.showStationGroup && reportresult.getRequest().getSitegroup() != null) {
            try {
                sg = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getSiteGroup(reportresult.getRequest().getSitegroup());
                String desc = sg.getDescription();
                if (desc!=null && desc.endsWith(PrivateStationGroupManager.SystemPrivateStationGroup.stationfinder.getId()))
                    desc = options.getMessage(1978);
                String label = options.getMessage(224);
                if (sg.getCategory()==StationGroupCategory.regn)
                    label = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getRegionalHierarchy().getPrimaryRegionName();
                printRow(label, desc, null, out);
                RecordImageFactory imgFactory = new RecordImageFactory(WimnetWebHelper.getWimnetService());
                // Kept, together with sg, for the side-by-side layout at the end of the method.
                stationGroupImage = imgFactory.getStationGroupImage(sg);
            } catch (Exception e) {
                // On error, just fail quietly
            }
        }
        if (options.annualStyleDatesOrMonthly) {
            if (options.showFromTime )
                printRow(options.getMessage(463), options.uf.formatDate(reportresult.getFromTime()), null, out);
            if (options.showToTime)
                printRow(options.getMessage(464), options.uf.formatDate(reportresult.getToTime()), null, out);
            if (options.showTimeFilter ) {
                String tf = reportresult.getRequest().getTimeFilter();
                // A null or empty filter adds no row; the group lookup itself has no try block, so
                // its failure leaves the method.
                if (tf!=null  && tf.length()>0) {
                    TimeFilterGroup tfg = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getGroup(tf);
                    printRow(options.getMessage(938), tfg.getDescription(), null, out);
                }
            }
        }
        else {
            if (options.showYear) {
                // Taken from the request's from time, whereas the date rows above use the result's
                // own from time.
                int year = TimeUtils.getYear(reportresult.getRequest().getFromTime());
                printRow(options.getMessage(169), Integer.toString(year), null, out);
            }
            if (options.showMonth) {
                // 999 marks an absent parameter. Negative codes name a month span option, and a
                // span not found adds no row. Codes of zero or more are offsets from message 176,
                // so code 3 gives message 179.
                int monthCode = reportresult.getRequest().getParameter("_monthfrom", 999);
                if (monthCode != 999) {
                    if (monthCode < 0) {
                        ReportDateTagAndClassChooser.MonthSpanOptionEnum mc = ReportDateTagAndClassChooser.MonthSpanOptionEnum.fromCode(monthCode);
                        if (mc != null) {
                            printRow(options.getMessage(170), mc.getMessage(options.user), null, out);
                        }
                    }
                    else {
                        printRow(options.getMessage(170), options.getMessage(176 + monthCode), null, out);
                    }
                }
            }
            if (options.showNormalStatus) {
                // Boolean.valueOf is true only for "true" in any case; any other text counts as
                // false and shows message 333.
                String normalStatus = reportresult.getArgs().getProperty("normalstatus");
                if (normalStatus != null)
                    printRow(options.getMessage(308), interpretNormalStatus(Boolean.valueOf(normalStatus).booleanValue()), null, out);
            }
        }
        if (options.showDayOfWeek) {
            try {
                String value = reportresult.getArgs().getProperty("dayofweek");
                if (value != null) {
                    // A day d shows message 205+d, except 7, which uses 419, and -1, which uses
                    // 333; for example 3 gives 208. A value that is not a number throws, is
                    // caught, and no row is added.
                    int dayOfWeek = Integer.parseInt(value);
                    int messageId = 205+dayOfWeek;
                    if (dayOfWeek == 7)
                        messageId = 419;
                    else if (dayOfWeek == -1)
                        messageId = 333;
                    printRow(options.getMessage(1190), options.getMessage(messageId), null, out); 
                }
            } catch (Exception e) {
                // Fail quietly
            }
        }
        // Two rows: whether failures or passes are excluded, then the event filter id.
        if (options.showEventFilters && reportresult.getRequest().shouldEventFilter()) {
            printRow(options.getMessage(1013), reportresult.getRequest().excludeFailuresOrExcludePasses() ? options.getMessage(1026) : options.getMessage(1027), null, out);
            printRow(options.getMessage(1028), reportresult.getRequest().getEventFilterId(), null, out);
        }
        // Zero or negative hours add no row.
        if (options.showActualHours && reportresult.getActualDataHours()>0) {
            printRow(options.getMessage(656), Integer.toString(reportresult.getActualDataHours()), null, out);
        }
        if (options.showVehicleClassifier) {
            try {
                // If the classifier description cannot be fetched, the scheme name serves as its
                // own description in the anchor link.
                String schemename = reportresult.getRequest().getVehicleClassifier().getName();
                String desc = schemename;
                try { desc = WimnetWebHelper.getWimnetService().getUDVCQuery().getClassifier(schemename).getDescription(); }
                catch (Exception e) { /* fail quietly */ }
                printRow(options.getMessage(163), ViewStationHTMLAnchor.viewUDVCScheme(schemename, desc), null, out);
            } catch (Exception e) {
                // On error, just fail quietly
            }
        }
        // Shares label 163 with the classifier row above.
        if (options.showVehicleClass)
            printRowExists("vehclass", reportresult.getArgs(), 163, null, out);
        if (options.showBands) {
            try {
                String bandId = reportresult.getArgs().getProperty("_bands");
                if (bandId != null) {
                    String desc = WimnetWebHelper.getWimnetService().getPs().getPsBands().getVolumeGroupSet(bandId).getName();
                    // This overload checks only that desc is non-null; the name and args it
                    // receives are not consulted.
                    printRowExists("_bands", reportresult.getArgs(), 1339, desc, null, out);
                }
            } catch (Exception e) {
                // On error, just fail quietly
            }
        }
        if (options.showVehicleClassLowHigh) {
            try {
                // A missing vehclasslow makes equals throw, which is caught, and the row is
                // skipped. Different bounds read as "low to high" with message 997 appended; equal
                // bounds show the single value.
                if (!reportresult.getArgs().getProperty("vehclasslow").equals(reportresult.getArgs().getProperty("vehclasshigh"))) {
                    String msg = reportresult.getArgs().getProperty("vehclasslow") + " to " + reportresult.getArgs().getProperty("vehclasshigh");
                    printRow(options.getMessage(940), msg, options.getMessage(997), out);
                }
                else {
                    printRow(options.getMessage(940), reportresult.getArgs().getProperty("vehclasslow"), null, out);
                }
            } catch (Exception e) {
                // fail quietly
            }
        }
        if (options.showProperty) {
            // The plain property and the dictionary lookup of tallyproperty are both labelled 538,
            // so both rows can appear.
            printRowExists("property", reportresult.getArgs(), 538, null, out);
            try {
                String tallyproperty = reportresult.getArgs().getProperty("tallyproperty");
                if (tallyproperty != null && tallyproperty.length() > 0) {
                    String def = WimnetWebHelper.getWimnetService().getDictionary().lookup(options.user, tallyproperty);
                    printRow(options.getMessage(538), def, null, out);
                }
            } catch (Exception e) {
                // Just fail quietly
            }
        }
        if (options.showLoadRule) {
            String rule = reportresult.getArgs().getProperty("loadrule", null);
            if (rule != null) {
                // An empty rule is treated as absent. A rule that is not an integer makes parseInt
                // throw outside any try block.
                if (rule.length() == 0)
                    rule = null;
                if (rule != null) {
                    String desc = WimnetWebHelper.getWimnetService().getUDVCQuery().getDefaultEnforcementFilter(spn).getVehicleDescription(Integer.parseInt(rule));
                    printRowExists("loadrule", reportresult.getArgs(), 1003, desc, null, out);
                }
            }
        }
        // Each of these rows appends the user's mass or speed units to the raw argument text.
        if (options.showMassTol)
            printRowExists("masstolerance", reportresult.getArgs(), 362, options.uf.getMajorMassUnits(), out);
        if (options.showMassStart)
            printRowExists("massstart", reportresult.getArgs(), 1005, options.uf.getMajorMassUnits(), out);
        if (options.showVehGVM)
            printRowExists("vehgvm", reportresult.getArgs(), 104, options.uf.getMajorMassUnits(), out);
        if (options.showSpeedStart)
            printRowExists("speedstart", reportresult.getArgs(), 106, options.uf.getSpeedUnits(), out);
        if (options.showSpeedEnd)
            printRowExists("speedend", reportresult.getArgs(), 105, options.uf.getSpeedUnits(), out);
        
        // Uses label 1026, the same message the event filter row shows for excluding failures.
        if (options.showIncludeTaggedOnly)
            printRowExists("excludetags", reportresult.getArgs(), 1026, null, out);
        if (options.showPeakHour) {
            // The default -1 and any value other than 0 or 1 match no case, so no row is added.
            int usepeakhour = Integer.parseInt(reportresult.getArgs().getProperty("usepeakhour", "-1"));
            switch (usepeakhour) {
                case 0:
                    printRow(options.getMessage(1200), options.getMessage(339), null, out);
                    break;
                case 1:
                    printRow(options.getMessage(1200), options.getMessage(1201), null, out);
                    break;
            }
        }
        // Not gated by any flag: a classtype argument always adds a row, choosing a full or
        // summary label.
        String classType = reportresult.getArgs().getProperty("classtype");
        if (classType!=null) {
            VehicleClassifier.ClassificationHierarchyLevel ct = VehicleClassifier.ClassificationHierarchyLevel.fromString(classType);
            printRow(options.getMessage(1994), options.getMessage(ct.labelID_FullVsSummary), null,  out);
        }
        // This warning spans both columns in the "rederror" style, and message 948 is formatted
        // with the station's valid date.
        if (containsUnvalidatedData(reportresult.getFromTime(), reportresult.getToTime(), spn )) {
            printRow("rederror", LanguageLabel.getMessage(948, options.user, options.uf.formatDate(spn.getValidDate())), out);
        }
        // Styles the label column of every body row added above.
        out.columnOperations(0).setBodyStyleClass(options.tableNameColumnStyle);
        
        if (options.tableWidthPx>0)
            out.getTableStyle().boxStyle.setWidthPx(options.tableWidthPx);

        HTMLObjectList inputsAndOutputs = new HTMLObjectList();
        inputsAndOutputs.addHTML(out);
        // The summary appears only when the widget has an HTTP request; a null result from
        // toSummaryBlock, meaning an empty block, adds nothing.
        if (super.getHttpRequest()!=null) {
            CentralScreenController ctl = WimnetWebHelper.getScreenController(super.getHttpRequest());
            HTMLTable resultSummary = toSummaryBlock(ctl.getReportResultSummaryBlock());
            if (resultSummary != null) {
                if (options.tableWidthPx>0)
                    resultSummary.getTableStyle().boxStyle.setWidthPx(options.tableWidthPx);
                inputsAndOutputs.addHTML(resultSummary);
                inputsAndOutputs.addBR();
            }
        }
        // The image goes in cell 0 with a silver border and the tables in cell 1, top aligned. sg
        // is non-null here because the image is only made after sg is fetched.
        if (stationGroupImage!=null && options.showRegionInformation) {
            HTMLTable outsideList = new HTMLTable (0, 1, 0, 3);
            outsideList.setBodyCell(0, 1, inputsAndOutputs);
            outsideList.getBodyRow(0).getRowStyle().textStyle.setVerticalAlign(CSS_Constants.top);
            stationGroupImage.getImgStyle().boxStyle.borderStyle.setAll(2, "solid", "silver");
            stationGroupImage.setTitle(sg.getDescription());
            outsideList.setBodyCell(0, 0, stationGroupImage);
            return outsideList;
        }
        else {
            return inputsAndOutputs;
        }
    }
    
    /**
     * Returns null for an empty block so the caller can skip it. Otherwise it builds one row per
     * entry with two columns, captioned by message 942 looked up with a null user.
     */
    public HTMLTable toSummaryBlock (ReportResultSummaryBlock b) throws Exception {
        if (b.size()==0)
            return null;
        HTMLTable result = new HTMLTable(0, b.size(), 2);
        result.setStyleClass(options.tableStyle());
        result.setCaption(LanguageLabel.getMessage(942, null)).setStyleClass(options.tableHeaderStyle);
        for (int i=0;i<b.size();i++) {
            result.setBodyCell(i, 0, b.getOutputLabel(i));
            result.setBodyCell(i, 1, b.getOutputValue(i));
            // Right aligned when the block flagged the entry, which addResult does for Number
            // values and formatted doubles.
            if (b.getAlignRightOrLeft(i))
                result.getBodyRow(i).getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
        }
        result.columnOperations(0).setBodyStyleClass(options.tableNameColumnStyle);
        return result;
    }

    /**
     * True maps to message 332 and false to 333.
     */
    private String interpretNormalStatus(boolean status) {
        return status ? options.getMessage(332) : options.getMessage(333);  
    }
    
    /**
     * Adds a row only when the supplied value is non-null; name and args play no part.
     */
    private void printRowExists (String name, Properties args, int labelId, String value, String units, HTMLTable out) throws Exception {
        try {
            if (value != null)
                printRow(options.getMessage(labelId), value, units, out);
        } catch (Exception e) {
            // Fail quietly
        }
    }
    
    /**
     * Reads the named argument and adds nothing when it is missing or empty.
     */
    private void printRowExists (String name, Properties args, int labelId, String units, HTMLTable out) throws Exception {
        try {
            String value = args.getProperty(name);
            if (value != null && value.length()>0)
                printRow(options.getMessage(labelId), value, units, out);
        } catch (Exception e) {
            // Fail quietly
        }
    }

    /**
     * Validity is tested at toDate alone; a null station gives no warning.
     */
    private boolean containsUnvalidatedData(long fromDate, long toDate, TrafficMonitoringStation spn) {
        if (spn==null)
            return false;
        return !spn.valid(toDate);
    }
    
    /**Print a single row of HTML - the value spans the whole row, with an optional style class
     */
    public void printRow (String styleclass, String value, HTMLTable out) throws Exception {
        // A null value adds no row; otherwise the value fills one cell spanning the row.
        if (value == null)
            return;
        HTMLTableRow row = out.addBodyRow();
        if (styleclass!=null)
            row.setStyleClass(styleclass);
        row.setColSpan(value);
    }
    
    /**Print a single row of HTML - name field in first column, value in second
     * An optional extraEnding (e.g. units) is appended to the value
     */
    public void printRow (String name, Object value, String extraEnding, HTMLTable out) throws Exception {
        // A null value adds no row. With an ending, the value and ending are joined by a space, so
        // 50 and "X" become "50 X".
        if (value == null)
            return;
        HTMLTableRow row = out.addBodyRow();
        row.getCell(0).setValue(name);
        if (extraEnding != null)
            row.getCell(1).setValue(value + " " + extraEnding);
        else
            row.getCell(1).setValue(value);
        
    }

}
