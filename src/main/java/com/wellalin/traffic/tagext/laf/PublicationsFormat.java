/*
 * Builds the HTML for annual traffic publication reports: the parameter rows of a report's input
 * form, a results table with one row per published annual record, a per-station detail table
 * broken down by location, and a trend table across years. The two public results entry points
 * pack parallel column arrays into a StandardPubDisplayTableImpl. The private renderer then asks
 * that object for headers, station reference cells, drill links and data cells. After the table is
 * rendered, CSV and, for annual pages, shapefile download links are registered on the
 * CentralScreenController. Everywhere, valueProps entries are ANNUAL_PROPERTY_TYPE ordinals that
 * must line up index by index with displayNames, headingIds and the other column arrays.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.CodeTable;
import com.wellalin.traffic.common.CustomLocationSorter;
import com.wellalin.traffic.common.DataFormatting;
import com.wellalin.traffic.common.PublicationSorter;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficVolumeGroupSet;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedAnnualRecordSet;
import com.wellalin.traffic.publish.ResultNotPublishedException;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.util.AnnualPublicationsReportResult;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.thirdparty.esri.ShapeFileStationWriter;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PublicationsFormat {
    /**
     * Request argument key for the selected statistic. detailsPubPageInfoTable reads it to show
     * the statistic's definition, and trendPubPageChannelInfoResults removes it before the args
     * are put into year links.
     */
    private static String KEY_PROPERTY = "property";

    /**
     * Text written into a cell when there is no value: a NaN result, an accuracy code of 0, or a
     * lookup that throws.
     */
    public static String RESULT_NOT_FOUND = "-";

    /**
     * Callers pass these as plain ints in valueProps arrays and ColData compares them by ordinal,
     * so reordering or inserting constants changes the meaning of every caller's array.
     */
    public enum ANNUAL_PROPERTY_TYPE {
	PROP_VALUE,
	PROP_ACCURACY, 
	PROP_COMMENT, 
	PROP_BAND,
	PROP_YEAR,
	PROP_STATION_ARCHIVE_DATE;

	/**
	 * The ordinal is the code, so PROP_VALUE is 0, PROP_ACCURACY is 1 and
	 * PROP_STATION_ARCHIVE_DATE is 5.
	 */
	public int getIndex() {
	    return ordinal();
	}
    }

    public static void standardInputParams(Writer out, HttpServletRequest request) throws Exception {
	List<HTMLTableRow> rows = standardInputParams(request);
	HTMLRenderer.renderTableRows(out, rows);
    }

    /**
     * The request must carry an "actionid" parameter that names a known screen; the user also
     * comes from the request.
     */
    public static List <HTMLTableRow> standardInputParams(HttpServletRequest request) throws Exception {
	User user = WimnetWebHelper.getUser(request);
	String actionId = request.getParameter("actionid");
	// The report is the one the screen's descriptor names, so "report_speedpubdetails" looks up
	// report "speedpub". If the screen is unknown, this throws before any row is built.
	String reportName = WimnetWebHelper.getWimnetService().getScreens().getDescriptor(actionId).getReportname();
	ReportInfo info = WimnetWebHelper.getWimnetService().getReporter().getReportInfo(reportName);
	List<HTMLTableRow> rows = new ArrayList<HTMLTableRow>();
	standardInputParams(rows, user, info);
	return rows;
    }

    /**
     * Builds a ReportInfo directly from the boolean flags instead of looking one up through a
     * screen descriptor, then renders the same rows the request-based variant would.
     */
    public static void standardInputParams(Writer out, User user, boolean year, boolean normalstatus, boolean volumeBands, boolean spare2) throws Exception {
	ReportInfo info = ReportInfo.createForPubs("", "", year, normalstatus, volumeBands, true, -1, -1); 
	List<HTMLTableRow> rows = new ArrayList<HTMLTableRow>();
	standardInputParams(rows, user, info);
	HTMLRenderer.renderTableRows(out, rows);
    }

    /**
     * Label goes in the right-aligned first cell and the control in the second, giving the
     * two-column layout every input row shares.
     */
    public static HTMLTableRow createRow(String label, HTMLObject obj) {
	HTMLTableRow row = new HTMLTableRow(2);
	row.getCell(0).setValue(label);
	row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
	row.getCell(1).setValue(obj);
	return row;
    }

    /**
     * Appends rows in a fixed order (year, day of week, weekdays-or-all, normal status, statistic,
     * group-by, bands), each only when the report's standard parameters ask for it, so an empty
     * list means the report takes none of them.
     */
    private static void standardInputParams(List <HTMLTableRow> rows, User user, ReportInfo info) throws Exception {
	if (info.getStandardParameters().needsPubYear) {
	    // The default is the year before the current one. A positive PubYearDefault replaces it; 0
	    // or a negative value keeps current year minus one.
	    int useYear = TimeUtils.currentYear() - 1;
	    if (info.getStandardParameters().PubYearDefault > 0) {
		useYear = info.getStandardParameters().PubYearDefault;  
	    }
	    YearForAnnualStatsSelector yearSelector = new YearForAnnualStatsSelector(user);
	    yearSelector.options.setAsFullHistory("_yearfrom");
	    yearSelector.options.selectedYear = useYear;
	    HTMLSelect _yearfrom = yearSelector.toSelect();
	    rows.add(createRow(LanguageLabel.getMessage(info.getStandardParameters().PubYearLabel, user), _yearfrom));
	}
	if (info.getStandardParameters().needsDayOfWeek) {
	    // -1 is the "all days" option, so that option is the one preselected below.
	    int defaultDOW = -1; // all days
	    HTMLSelect select = new HTMLSelect("key_dayofweek");
	    select.addItem(Integer.toString(-1), LanguageLabel.getMessage(333, user), (-1 == defaultDOW) );
	    select.addItem(Integer.toString(7), LanguageLabel.getMessage(419, user), (7 == defaultDOW) );
	    // The seven single days have option values 0 to 6 and labels 205 to 211; for example x = 3
	    // gets value "3" and label 208.
	    for (int x = 0; x < 7; x++) {
		select.addItem(Integer.toString(x), LanguageLabel.getMessage(205+x, user), (x == defaultDOW) );
	    }
	    rows.add(createRow(LanguageLabel.getMessage(1190, user), select));
	}
	if (info.getStandardParameters().needsWeekdaysOrAllDays) {
	    HTMLSelect select = new HTMLSelect("key_dayofweek");
	    select.addItem(Integer.toString(-1), LanguageLabel.getMessage(333, user), true);
	    select.addItem(Integer.toString(7), LanguageLabel.getMessage(419, user), false);
	    rows.add(createRow(LanguageLabel.getMessage(1190, user), select));
	}
	if (info.getStandardParameters().needsPubNormalstatus) {
	    HTMLSelect select = HTMLSelect.createTrueFalse("key_normalstatus", "Normal Days", "All Days", false);
	    rows.add(createRow(LanguageLabel.getMessage(308, user), select));
	}
	if (info.getStandardParameters().needsPubAnnualStatistic) {
	    PublicationStatisticSelection pss = new PublicationStatisticSelection();
	    HTMLSelect selectProps = pss.getStatistics(null, true, true, user);
	    selectProps.setName("key_property");
	    // Preselects the option whose value is "aadt"; the options themselves come from
	    // PublicationStatisticSelection.
	    selectProps.selectValue("aadt");
	    rows.add(createRow(LanguageLabel.getMessage(394, user), selectProps));
	}
	// The group-by row is added only when the release 6 JSP compatibility flag is on, even if the
	// report asks for it.
	boolean isVersion6 = WimnetWebHelper.getWimnetService().getCompatibility().isRelease6_JSP();  
	if (info.getStandardParameters().needsPubGroupByStationProp && isVersion6) {
	    rows.add(createRow(LanguageLabel.getMessage(1693, user), getGroupByStationProp(user)));
	}
	// Only band sets whose table application is pubband become options. The row is dropped when
	// none qualify, and any exception during the lookup also drops it silently instead of failing
	// the form.
	if (info.getStandardParameters().needsPubBands) {
	    try {
		List<String> bandIds = WimnetWebHelper.getWimnetService().getPs().getPsBands().getVolumeGroupSetIds(true, true);
		if (bandIds.size() > 0) {
		    Iterator<String> it = bandIds.iterator(); 
		    HTMLSelect select = new HTMLSelect("key__bands");
		    select.addNullItem(true);
		    boolean containedAnOption = false;
		    while (it.hasNext()) {
			String bandId = it.next();
			CodeTable tvgs = WimnetWebHelper.getWimnetService().getPs().getPsBands().getVolumeGroupSet(bandId);
			if (tvgs.getTableApplication() == CodeTable.CodeTableApplication.pubband) {
			    select.addItem(bandId, tvgs.getDescription(), false);
			    containedAnOption = true;
			}
		    }
		    if (containedAnOption) {
			rows.add(createRow(LanguageLabel.getMessage(1339, user), select));
		    }
		}
	    } catch (Exception e) {}
	}
    }

    /**
     * Option values are StationFieldEnum names. StandardPubDisplayTableImpl turns the "groupby"
     * request parameter back into an enum with valueOf, so the two must stay in step.
     */
    public static HTMLSelect getGroupByStationProp(User user) {
	HTMLSelect groupBy = new HTMLSelect("key_groupby");
	groupBy.addNullItem(true);
	List<StationFieldEnum> fields = StationFieldEnum.getCanBeGrouped();
	for (StationFieldEnum f : fields) {
	    groupBy.addItem(f.name(), LanguageLabel.getMessage(f.getLabelId(), user), false);
	}
	return groupBy;
    }

    /**
     * NaN marks a missing result and becomes RESULT_NOT_FOUND; any other value goes through the
     * column's DataFormatting.
     */
    private static String formatValue(double value, DataFormatting df) {
	if (!Double.isNaN(value)) {
	    return df.format(value);
	}
	return RESULT_NOT_FOUND;
    }

    /**
     * Accuracy code 0 means no accuracy and shows "-". Any other code n is shown as label 320 + n;
     * for example code 2 shows label 322.
     */
    public static String formatAccuracy(User user, int value) {
	if (value == 0)
	    return RESULT_NOT_FOUND;
	if (!Double.isNaN(value)) {
	    return LanguageLabel.getMessage(320 + value, user);
	}
	return RESULT_NOT_FOUND;
    }

    /**
     * Any exception while fetching the record's annual accuracy for the property is shown as "-"
     * instead of stopping the row.
     */
    private static String formatAccuracy(User user, PublishedAnnualRecord data, int locid, String property) {
	try {
	    return formatAccuracy(user, data.getAnnualAccuracy(property));
	} catch (Exception ex) {
	    return RESULT_NOT_FOUND;
	}
    }

    /**
     * Sets a null value with no alignment and no link, which leaves the cell empty.
     */
    private static void printCell (HTMLTableCell cell) throws Exception {
	printCell (null, null, null, cell);
    }

    /**
     * With an anchor, the value becomes the anchor's text and the anchor becomes the cell's
     * content; without one, the plain value is stored. A null align leaves the cell's alignment as
     * it was.
     */
    private static void printCell (String value, String align, HTMLAnchor href, HTMLTableCell cell) throws Exception {
	if (align != null) {
	    cell.getCellStyle().textStyle.setTextAlign(align);
	}

	if (href != null) {
	    href.setText(value);
	    cell.setValue(href);
	} else {
	    cell.setValue(value);
	}
    }

    /**
     * Annual page: months is null, so every value column uses the record's overall value, and a
     * shapefile is produced. A null headingIds renders nothing at all, not even the parameter
     * summary. The request's "property" parameter picks the statistic used for band calculation.
     */
    public static void standardPubPageResults (Writer out, User user, AnnualPublicationsReportResult result, 
	    String[] displayNames, int[] valueProps, int[] headingIds, String[] headingParams, boolean drillDetails, String detailsScreen, int roundingType,
	    CentralScreenController csc) throws Exception {
	if (headingIds == null) {
	    return;
	}

	StandardPubDisplayTable table = new StandardPubDisplayTableImpl(displayNames, valueProps, headingIds, null, headingParams, 
		drillDetails, detailsScreen, result.getRequest(), roundingType, 
		result.getReportName(), result.getRequest().getParameter("property"), result.getBandGroupSet());

	final boolean PRINT_SHAPEFILE = true;
	standardPubPageMonthlyResults(out, user, table, result, PRINT_SHAPEFILE, csc);
    }


    /**
     * Monthly page: each column may name a month, the rounding comes from an enum rather than an
     * int id, and no shapefile is written.
     */
    public static void standardPubPageMonthlyResults (Writer out, User user, AnnualPublicationsReportResult result, 
	    String[] displayNames, int[] valueProps, int[] headingIds, int[] months, String[] headingParams, boolean drillDetails, String detailsScreen, DataFormatting.RoundingTypes roundingType,
	    CentralScreenController csc) throws Exception {	
	if (headingIds == null) {
	    return;
	}

	StandardPubDisplayTable table = new StandardPubDisplayTableImpl(displayNames, valueProps, headingIds, months, headingParams, 
		drillDetails, detailsScreen, result.getRequest(), roundingType.getId(),
		result.getReportName(), result.getRequest().getParameter("property"), result.getBandGroupSet());

	final boolean PRINT_SHAPEFILE = false;
	standardPubPageMonthlyResults(out, user, table, result, PRINT_SHAPEFILE, csc);
    }

    /**
     * Stations are fetched in one batch search by ID list, and only for records that have no
     * station yet. The HashSet removes duplicate client IDs, so records that share a station cost
     * a single lookup.
     */
    private static void attachMissingStationRecords(PublishedAnnualRecordSet recs) throws Exception {
	HashSet<String> missingStationIDs = new HashSet<String>();

	for (PublishedAnnualRecord annualRec : recs) {
	    if (annualRec.getStation() == null) {
		missingStationIDs.add(annualRec.getClientID());
	    }
	}

	if (missingStationIDs.size() == 0) {
	    return;
	}

	// now get just the missing station records 
	String sids[] = new String[missingStationIDs.size()];
	int i = 0;
	for (String s : missingStationIDs) {
	    sids[i++] = s;
	}

	StationList foundStations = new StationList();

	WimnetWebHelper.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONIDLIST, sids, false, false, -1, foundStations);

	// now match up found stations with their records 
	for (PublishedAnnualRecord annualRec : recs) {
	    if (annualRec.getStation() == null) {
		TrafficMonitoringStation station = foundStations.getSiteFromClientId(annualRec.getClientID());
		annualRec.setSite(station);
	    }
	}
    } 

    /**
     * Steps run in a fixed order: parameter summary, header row, station attachment, sorting, body
     * rows, footer, render, then downloads. Station attachment has to come before sorting and body
     * rows, because both read annualRec.getStation().
     */
    private static void standardPubPageMonthlyResults (Writer jsp, User user, StandardPubDisplayTable tableDisplay, AnnualPublicationsReportResult result, 
	    boolean printShpFile, CentralScreenController csc) throws Exception {
	Properties args = null;
	try {
	    args = result.getRequest().getArgs();
	} catch (NullPointerException e) {}

	ReportResultParamsDisplay dsip = new ReportResultParamsDisplay(user);
	// Leaves the annual/monthly date option false on the parameter summary printed above the
	// table.
	dsip.options.annualStyleDatesOrMonthly = false;
	dsip.print(jsp, result);

	jsp.write("<br />");

	HTMLTable htmlTable = new HTMLTable (1, 0, 1, tableDisplay.numberOfStationReferenceColumns() 
		+ tableDisplay.numberOfDataColumns());
	htmlTable.setStyleClass("tablelist");

	UnitFormatter uf = UnitFormatter.create(user);

	HTMLTableRow headerRow = htmlTable.getHeaderRow(0);
	headerRow.setStyleClass("tdtitle");

	// Column descriptors are fetched once, because every body row needs each column's
	// renderAsNumeric flag.
	StandardPubDisplayTable.StationReferenceCol[] cols = new StandardPubDisplayTable.StationReferenceCol[tableDisplay.numberOfStationReferenceColumns()];
	for (int col = 0; col < tableDisplay.numberOfStationReferenceColumns(); col++) {
	    cols[col] = tableDisplay.getStationReferenceColumn(col, user);
	}

	for (int col = 0; col < tableDisplay.numberOfStationReferenceColumns(); col++) {
	    headerRow.getCell(col).setValue(cols[col].header);
	}

	for (int col = 0; col < tableDisplay.numberOfDataColumns(); col++) {
	    headerRow.getCell(tableDisplay.numberOfStationReferenceColumns() + col).setValue(tableDisplay.getDataFieldHeader(col, user));
	}

	attachMissingStationRecords(result.getResult());

	StationFieldEnum groupByStationField = tableDisplay.getGroupByStationField();
	PublicationSorter sorter = new PublicationSorter();
	Iterable<PublishedAnnualRecord> sortedRecs = sorter.sortByStationProperty(result.getResult(), groupByStationField);

	StationGroupByRowAdder groupByRowInserter = null;
	// A row inserter exists only when a group-by field was chosen. It is called before each
	// record's body row, so any group row it inserts lands above that record.
	if (groupByStationField != null) {
	    groupByRowInserter = new StationGroupByRowAdder(groupByStationField, user, uf, htmlTable);
	    groupByRowInserter.options.align = CSS_Constants.left;
	}

	boolean dataOn = false;
	int resultCounter = 0;

	for (PublishedAnnualRecord annualRec : sortedRecs) {
	    resultCounter++;
	    if (groupByRowInserter != null) {
		groupByRowInserter.checkStation(annualRec.getStation());
	    }
	    HTMLTableRow bodyRow = htmlTable.addBodyRow();
	    bodyRow.getRowStyle().textStyle.setTextAlign(CSS_Constants.right);
	    // Row styles alternate between tddataon and tddataoff, starting with off.
	    bodyRow.setStyleClass((dataOn ? "tddataon"  : "tddataoff"));

	    for (int i = 0; i < tableDisplay.numberOfStationReferenceColumns(); i++) {
		// Only the first reference column can hold a drill link. Linked cells keep the row's right
		// alignment, while unlinked non-numeric reference cells are left-aligned.
		HTMLAnchor href = (i == 0 ? tableDisplay.getDrillLink(annualRec) : null);
		if (href  != null) {
		    href.setText(tableDisplay.getStationReferenceValue(i, uf, annualRec.getStation()));
		    bodyRow.getCell(i).setValue(href);
		} else {
		    Object srv = tableDisplay.getStationReferenceValue(i, uf, annualRec.getStation());
		    bodyRow.getCell(i).setValue(srv);
		    if (!cols[i].renderAsNumeric) {
			bodyRow.getCell(i).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
		    }
		}
	    }

	    for (int i = 0; i < tableDisplay.numberOfDataColumns(); i++) {
		HTMLTableCell cell = bodyRow.getCell(tableDisplay.numberOfStationReferenceColumns() + i);
		cell.setValue(tableDisplay.getDataFieldValue(annualRec, i, user, uf));
	    }

	    dataOn = !dataOn;
	}

	// The footer spans every column and holds label 495 with the record set's size; for example 12
	// records give "(label:12)".
	if (resultCounter > 0) {
	    HTMLTableRow footerRow = htmlTable.getFooterRow(0);
	    String value = "(" + LanguageLabel.getMessage(495, user) + ":" + result.getResult().size() + ")";
	    footerRow.setColSpan(0, tableDisplay.numberOfStationReferenceColumns() + tableDisplay.numberOfDataColumns(), value);

	    // The table is rendered before the CSV is written from the same HTMLTable, so the download
	    // holds exactly the rows shown on the page.
	    HTMLRenderer.render(jsp, htmlTable);

	    printProvisionalWarning(csc, user, result.getYear());
	    printDownloadOptions(user, result.getReportName(), htmlTable, csc.getDownloadLinks());

	    // The shapefile is written into the user's report folder and linked under that folder's
	    // key with the shapefile MIME type.
	    if (printShpFile) {
		Configuration.Key_And_Folder keyThing = WimnetWebHelper.getWimnetService().getConfiguration().makeUserReportFolder(user, result.getReportName(), true);
		File outputZip = ShapeFileStationWriter.printStandardPubDisplayTableShapeFile(tableDisplay, result, keyThing.reportToFolder, user);
		csc.getDownloadLinks().addDownloadReportFileLink(keyThing.key, "reportresult", outputZip.getName(), MimeInfo.MIME_SHP);
	    }
	} else {
	    // With no records, no table, CSV or shapefile is produced; the controller gets the no-data
	    // message instead.
	    csc.setReportHadNoDataMessage();
	}

    }

    /**
     * Writes the rendered table to a temporary "<reportName>.csv" in the user's report folder and
     * registers it as a download under that folder's key.
     */
    private static void printDownloadOptions(User user, String reportName, HTMLTable htmlTable, DownloadLink dl) throws Exception {
	Configuration.Key_And_Folder keyThing = WimnetWebHelper.getWimnetService().getConfiguration().makeUserReportFolder(user, reportName, true);
	File downloadableCSVReportFile = keyThing.newTempFile(reportName + ".csv");
	HTMLRenderer.renderTableAsCSV(downloadableCSVReportFile, htmlTable, false);
	dl.addDownloadReportFileLinks(keyThing.key, new String[] {downloadableCSVReportFile.getName()});
    }

    /**
     * Adds warning 547 only when the report year equals the configured provisional data year.
     */
    private static void printProvisionalWarning(CentralScreenController out, User user, int year) throws Exception {
	int provisonalyear = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions().getProvisionalDataYear();  
	if (year == provisonalyear) {
	    out.addWarningMessage(547);
	}
    }

    /**
     * Holds one data column of the results table: which property to read, how to head it and how
     * to format it.
     */
    private static class ColData {
	String displayName;
	int valueProp;
	int headingId;
	/**
	 * -1 means the column shows the annual overall value; 0 or more selects a monthly result.
	 */
	int month = -1;
	String headingParam;
	SimpleDateFormat sdf;

	DataFormatting dataFormat;

	@Override public String toString() {
	    return displayName + " [" + headingParam + "]";
	}

	/**
	 * Heading label headingId is filled with headingParam. Accuracy columns append label 302 after
	 * a space.
	 */
	public String getDataFieldHeader(User user) {
	    StringBuffer title = new StringBuffer (LanguageLabel.getMessage(headingId, user, headingParam));
	    if (valueProp == ANNUAL_PROPERTY_TYPE.PROP_ACCURACY.getIndex()) {
		title.append(' ');
		title.append(LanguageLabel.getMessage (302, user));
	    }
	    return title.toString();
	}

	/**
	 * Dispatches on valueProp. PROP_COMMENT and any unknown code fall through to null, and any
	 * exception from a branch also returns null, so the cell becomes empty rather than stopping
	 * the page.
	 */
	public String getDataFieldValue(PublishedAnnualRecord annualRec, User user, UnitFormatter uf, StandardPubDisplayTable table) {
	    try {
		if (valueProp == ANNUAL_PROPERTY_TYPE.PROP_VALUE.getIndex()) {
		    double vv = Double.NaN;
		    try {
			// A failed lookup leaves NaN, which formatValue turns into "-".
			vv = (month < 0 ? annualRec.getOverallValue(displayName) :  annualRec.getMonthlyResult(month, displayName));
		    } catch (Exception e) {}
		    return formatValue(vv, dataFormat);
		} else if (valueProp == ANNUAL_PROPERTY_TYPE.PROP_ACCURACY.getIndex()) {
		    return formatAccuracy(user, annualRec.getAnnualAccuracy(displayName));
		} else if (valueProp == ANNUAL_PROPERTY_TYPE.PROP_BAND.getIndex()) {
		    // The band number comes from the table's volume group set and is 0 when no set was
		    // loaded.
		    return Integer.toString(table.getVolumeGroup(annualRec));
		} else if (valueProp == ANNUAL_PROPERTY_TYPE.PROP_YEAR.getIndex()) {
		    return Integer.toString(annualRec.getYear()); 
		} else if (valueProp == ANNUAL_PROPERTY_TYPE.PROP_STATION_ARCHIVE_DATE.getIndex()) {
		    TrafficMonitoringStation site = annualRec.getSite();
		    // Shows a date only when the site is archived and a date pattern was given in
		    // headingParam; otherwise the cell holds an empty string.
		    return (site.archived() && (sdf != null) ? sdf.format(new Date(site.getArchiveDate())) : ""); 
		} else {
		    // non implemented value type 
		    return null;
		}
	    } catch (Exception e) {
		return null;
	    }
	}
    }

    /**
     * Combines ColData columns for values with the application's CustomPublicationsFormat, which
     * supplies the station reference columns, their headers and their values.
     */
    private static class StandardPubDisplayTableImpl implements StandardPubDisplayTable {
	private ColData[] cols; 
	private boolean drillDetails; 
	private String detailsScreen;
	private String currentReportName;
	private CustomPublicationsFormat customFormat;
	private Properties args = null;
	private TrafficVolumeGroupSet volumeGroupSet = null; 
	private StationFieldEnum groupBy; 
	private String volumeGroupSetProperty = null; 

	/**
	 * valueProps and headingIds must be at least as long as displayNames, as must months and
	 * headingParams when not null. headingParams must be non-null when any column is
	 * PROP_STATION_ARCHIVE_DATE, because its entry is the date pattern.
	 */
	private StandardPubDisplayTableImpl(String[] displayNames, int[] valueProps, int[] headingIds, int[] months, String[] headingParams, 
		boolean drillDetails, String detailsScreen, ReportRequest request, int roundingType, 
		String currentReportName, String volumeGroupSetProperty, String volumeGroupSetId) throws Exception {
	    try {
		args = request.getArgs();
	    } catch (NullPointerException e) {}
	    // A missing or unrecognised "groupby" parameter leaves groupBy null, which turns off group
	    // rows.
	    try {
		groupBy = StationFieldEnum.valueOf(request.getParameter("groupby"));
	    } catch (Exception e) {}

	    this.drillDetails = drillDetails;
	    this.detailsScreen = detailsScreen;
	    this.currentReportName = currentReportName;

	    cols = new ColData[displayNames.length];
	    for (int i = 0; i < displayNames.length; i++) {
		cols[i] = new ColData();
		cols[i].displayName = displayNames[i];
		cols[i].valueProp = valueProps[i];
		cols[i].headingId = headingIds[i];
		if (months != null) {
		    cols[i].month = months[i];
		}
		if (headingParams != null) {
		    cols[i].headingParam = headingParams[i];
		}

		if (valueProps[i] == ANNUAL_PROPERTY_TYPE.PROP_STATION_ARCHIVE_DATE.getIndex()) {
		    cols[i].sdf = TimeUtils.simpleDateFormat(headingParams[i]);
		}

		// Columns named pctcv or axlepv, or whose names start with wgtesal, always use three
		// significant figures; every other column uses the roundingType id.
		if (displayNames[i] != null) {
		    if (displayNames[i].equals("pctcv")) {
			cols[i].dataFormat = DataFormatting.RoundingTypes.THREE_SIG_FIG.create();
		    } else if (displayNames[i].equals("axlepv")) {
			cols[i].dataFormat = DataFormatting.RoundingTypes.THREE_SIG_FIG.create();
		    } else if (displayNames[i].startsWith ("wgtesal")) {
			cols[i].dataFormat = DataFormatting.RoundingTypes.THREE_SIG_FIG.create();
		    } 
		}

		if (cols[i].dataFormat == null) {
		    cols[i].dataFormat = DataFormatting.createFromID(roundingType);
		}
	    }

	    this.volumeGroupSetProperty = volumeGroupSetProperty;

	    // When a band set ID is given and no property was passed, the set's default statistic is
	    // used. Any lookup failure leaves volumeGroupSet null, so getVolumeGroup then returns 0.
	    try {
		if (volumeGroupSetId != null) {
		    volumeGroupSet = WimnetWebHelper.getWimnetService().getPs().getPsBands().getVolumeGroupSet(volumeGroupSetId);
		    if (volumeGroupSetProperty == null) {
			this.volumeGroupSetProperty = volumeGroupSet.getDefaultStatistic();
		    }
		}
	    } catch (Exception e) {} 

	    // Fetched once per table; the number and content of the station reference columns come
	    // from this object.
	    customFormat = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getCustomPublicationsFormat(); 
	}

	@Override
	public int numberOfDataColumns() {
	    return cols.length;
	}

	@Override
	public String getDataFieldHeader(int index, User user) {
	    return cols[index].getDataFieldHeader(user);
	}

	@Override
	public String getDataFieldValue(PublishedAnnualRecord annualRec, int i, User user, UnitFormatter uf) {
	    try {
		return cols[i].getDataFieldValue(annualRec, user, uf, this);
	    } catch (Exception e) {
		return null;
	    }
	}

	@Override
	public int numberOfStationReferenceColumns() {
	    return customFormat.countSiteReferenceFields();
	}

	@Override
	public StationReferenceCol getStationReferenceColumn(int index, User user) {
	    StationReferenceCol result = new StationReferenceCol(customFormat.getSiteReferenceName(index, user), 
		    customFormat.sizeOfStationReferenceHeaderField(index), customFormat.stationReferenceHeaderFieldIsNumeric(index));
	    return result;
	} 

	@Override
	public Object getStationReferenceValue(int index, UnitFormatter uf, TrafficMonitoringStation station) {
	    return customFormat.getSiteReferenceValue(station, index, uf);
	}

	/**
	 * Without drillDetails, the link opens the station view by client ID. With drillDetails, it
	 * opens a detailed publication page for the record's site and year; when no details screen was
	 * given, report "speedpub" links to "speedpubdetails_out". Any failure returns null, and the
	 * caller then shows plain text.
	 */
	@Override
	public HTMLAnchor getDrillLink(PublishedAnnualRecord annualRec) {
	    try {
		if (!drillDetails) {
		    HTMLAnchor a = ViewStationHTMLAnchor.viewStation(annualRec.getClientID());
		    return a;
		} else {
		    String screen = null;
		    if (detailsScreen == null) {
			screen = currentReportName + "details_out";
		    } else {
			screen = detailsScreen;
		    }
		    return ViewStationHTMLAnchor.refDetailedPubPage(screen, annualRec.getSite().getId(), annualRec.getYear(), args, annualRec.getSite().getClientID());
		}
	    } catch (Exception ex) {
		return null;
	    }
	}

	@Override
	public int getVolumeGroup(PublishedAnnualRecord annualRec) throws Exception {
	    if (volumeGroupSet != null) {
		return volumeGroupSet.calculateBand(annualRec.getOverallValue(volumeGroupSetProperty));
	    }
	    return 0;
	}

	@Override
	public StationFieldEnum getGroupByStationField() {
	    return groupBy;
	}
    }

    /**
     * A third "View" cell is written only when both value and link are non-null. A table built
     * with two columns must therefore be passed a null link.
     */
    private static void print2CellRow(HTMLTableRow row, String name, Object value, String link, String firstColStyleClass) throws Exception {
	row.getCell(0).setStyleClass(firstColStyleClass);
	row.getCell(0).setValue(name);
	row.getCell(1).setValue(value);
	if (value != null && link != null) {
	    row.getCell(2).setValue(new HTMLAnchor(link, "View"));
	}
    }

    /**
     * Key/value rows in this order: each site reference field, the year when positive, normal
     * status, and the statistic's dictionary definition when args hold one. The table is rendered
     * only when out is non-null, but it is returned either way so callers can render it
     * themselves.
     */
    public static HTMLTable detailsPubPageInfoTable(Writer out, User user, int year, boolean normalStatus, Properties args, TrafficMonitoringStation spn, CustomPublicationsFormat customFormat, boolean addLinks) throws Exception {
	final String KEYCOL_STYLE = "tdsubtitle";
	UnitFormatter uf = UnitFormatter.create(user);
	// A third column is added only with addLinks, which is exactly when print2CellRow may be given
	// a non-null link.
	HTMLTable table = new HTMLTable(0, 0, 2 + (addLinks ? 1 : 0));
	table.setStyleClass("tablelist");

	for (int i = 0; i < customFormat.countSiteReferenceFields(); i++) {
	    print2CellRow(table.addBodyRow(), customFormat.getSiteReferenceName(i, user), 
		    customFormat.getSiteReferenceValue(spn, i, uf), (addLinks ? customFormat.getStationReferenceHRef(spn, i, user) : null), KEYCOL_STYLE);

	}

	if (year > 0) {
	    print2CellRow(table.addBodyRow(), LanguageLabel.getMessage(169, user), Integer.toString(year), null, KEYCOL_STYLE);
	}

	print2CellRow(table.addBodyRow(), LanguageLabel.getMessage(308, user), interpretNormalStatus(normalStatus, user), null, KEYCOL_STYLE);

	String prop = (args != null ? args.getProperty(KEY_PROPERTY) : null);
	if (prop != null) {
	    String definition = WimnetWebHelper.getWimnetService().getDictionary().lookup(user, prop);
	    print2CellRow(table.addBodyRow(), LanguageLabel.getMessage(538, user), definition, null, KEYCOL_STYLE);
	}

	if (args != null) {
	    Iterator <Map.Entry<Object, Object>>it = args.entrySet().iterator();
	    while (it.hasNext()) {
		Map.Entry entry = it.next();
		// not ready to print semi-standard stuff yet
	    }
	}

	if (out != null) {
	    HTMLRenderer.render(out, table);
	}

	return table;
    }

    public static void detailsPubPageChannelInfoRows (User user, TrafficMonitoringStation spn, int [] locids, CustomPublicationsFormat format, List<HTMLTableRow> result) throws Exception {
	UnitFormatter uf = UnitFormatter.create(user);

	// Location reference fields 0, 1 and 3 each become one header row; the values are the indexes
	// passed to the custom format.
	int [] LocationReferenceFields = { 
	    0, 1, 3 };
	for (int f : LocationReferenceFields) {
	    // Each row has a label cell, one cell per location and a trailing cell; for example 3
	    // locids give 5 cells. Value rows built elsewhere use the same width so the columns line
	    // up.
	    HTMLTableRow row = new HTMLTableRow(1 + locids.length + 1);
	    result.add(row);
	    row.setStyleClass("tdsubtitle");
	    int col = 0;
	    printCell(format.getLocationReferenceName(f, user), null, null, row.getCell(col++));
	    for (int c = 0; c < locids.length; c++) {
		printCell(format.getLocationReferenceValue(spn.getPositionById(locids[c]), f, uf), null, null, row.getCell(col++));
	    }
	    // Only the last header row puts label 174 in the trailing column, above the overall
	    // values; the other rows leave it blank.
	    if (f == LocationReferenceFields[LocationReferenceFields.length - 1]) {
		printCell(LanguageLabel.getMessage(174, user), null, null, row.getCell(col++));
	    } else {
		printCell(row.getCell(col++));
	    }
	}
    }

    /**
     * Renders the station summary, then one table whose first rows are the location headers and
     * whose later rows hold a value or accuracy row per requested property. Columns other than
     * PROP_VALUE and PROP_ACCURACY produce no row.
     */
    public static void detailsPubPageChannelInfoResults(Writer out, User user, PublishedAnnualRecord data, boolean normalStatus, 
	    String[] displayNames, int[] valueProps, int[] headingIds, String[] headingParams, Properties args,
	    CentralScreenController csc) throws Exception {
	if (data == null) {
	    return;
	}

	TrafficMonitoringStation spn = WimnetWebHelper.getWimnetService().getPs().getPsSite().
	getStation(PsSiteSingleStationSearchKey.BY_STATIONID, data.getClientID(), true);

	CustomPublicationsFormat format = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getCustomPublicationsFormat(); 

	HTMLTable summary = detailsPubPageInfoTable(null, user, (data != null ? data.getYear() : 0), normalStatus, args, spn, format, true);
	HTMLRenderer.render(out, summary);

	out.write("<br />");

	CustomLocationSorter sorter = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getCustomLocationSorter(); 
	// The custom sorter fixes the location order once, and the same array drives the header rows,
	// value rows and accuracy rows so every column keeps its location.
	int [] locids = sorter.sortLocIds(data.getLocIds(), spn);

	List<HTMLTableRow> otherRows = new ArrayList<HTMLTableRow>();
	detailsPubPageChannelInfoRows(user, spn, locids, format, otherRows);


	boolean dataOn = false;
	// Details values are shown without rounding, whatever rounding the annual page used.
	DataFormatting df = DataFormatting.RoundingTypes.NONE.create(); 
	for (int i = 0; i < displayNames.length; i++) {
	    if (valueProps[i] == ANNUAL_PROPERTY_TYPE.PROP_VALUE.getIndex()) {
		HTMLTableRow row = new HTMLTableRow(1 + locids.length + 1);
		// An unpublished property still adds its row, partly filled or empty, so the rows that
		// follow are not shifted; other exceptions propagate and stop the page.
		try {
		    detailsPubPageChannelValueRow(user, headingIds[i], headingParams[i], data, spn.getClientID(), locids, displayNames[i], df, dataOn, normalStatus, row);
		} catch (ResultNotPublishedException e) {
		    // nothing for this property, no message, but should not cause a stop 
		}
		otherRows.add(row);
	    } else if (valueProps[i] == ANNUAL_PROPERTY_TYPE.PROP_ACCURACY.getIndex()) {
		HTMLTableRow row = null;
		try {
		    row = detailsPubPageChannelAccuracyRow(user, headingIds[i], headingParams[i], data, locids, displayNames[i], dataOn);
		} catch (ResultNotPublishedException ex) {
		    // An unpublished accuracy adds an empty row of the same width in place of the missing
		    // one.
		    row = new HTMLTableRow(2 + locids.length);
		}
		// will just add nulls
		otherRows.add(row);
	    }

	    dataOn = !dataOn;
	}

	HTMLTable detailsPubPageInfo = new HTMLTable(0, 0, 0, 1 + locids.length + 1);

	detailsPubPageInfo.setStyleClass("tablelist");
	detailsPubPageInfo.appendBodyRows(otherRows.iterator());
	HTMLRenderer.render(out, detailsPubPageInfo);

	printProvisionalWarning(csc, user, data.getYear());
    }

    /**
     * The label cell links to the pub stats view for this property. Each location shows its result
     * for month -1, or "-" when unpublished. The last cell is the annual result, where NaN also
     * shows "-".
     */
    private static void detailsPubPageChannelValueRow (User user, int labelid, String headingParam, PublishedAnnualRecord data, 
	    String siteownerid, int [] locids, String property, DataFormatting df, boolean dataOn, boolean normalStatus, HTMLTableRow result) throws Exception {
	int col = 0;
	String label = LanguageLabel.getMessage(labelid, user, headingParam);
	HTMLAnchor a = ViewStationHTMLAnchor.viewPubStats(siteownerid, property, label); 
	printCell(label, null, a, result.getCell(col++));

	for (int i = 0; i < locids.length; i++) {
	    String fmt = RESULT_NOT_FOUND;
	    try {
		double value = data.getMonthlyResult(locids[i], -1, property); 
		fmt = df.format(value);
	    } catch (ResultNotPublishedException e) {}
	    printCell(fmt, CSS_Constants.right, null, result.getCell(col++));
	}

	// overall value
	printCell(formatValue(data.getAnnualResult(property), df), CSS_Constants.right, null, result.getCell(col++));
    }

    /**
     * The label is the heading followed by label 302 and is kept on one line. There is one
     * accuracy cell per location; the trailing overall cell is left empty.
     */
    private static HTMLTableRow detailsPubPageChannelAccuracyRow (User user, int labelid, String headingParam, PublishedAnnualRecord data, int [] locids, String property, boolean dataOn) throws Exception {
	HTMLTableRow result = new HTMLTableRow(1 + locids.length + 1);
	int col = 0;
	result.getCell(col).getCellStyle().textStyle.noWrap();
	String col1 = LanguageLabel.getMessage(labelid, user, headingParam) + " " + LanguageLabel.getMessage(302, user);
	result.getCell(col).setValue(col1);
	col++;

	for (int i = 0; i < locids.length; i++) {
	    printCell(formatAccuracy(user, data, locids[i], property), CSS_Constants.right, null, result.getCell(col++));
	}

	return result;
    }

    /**
     * Builds one row per non-null station record across all annual records, using the label cell
     * for the year, one cell per logging position and the overall value last, under the same
     * location header rows as the details page. The table is returned, not rendered.
     */
    public static HTMLTable trendPubPageChannelInfoResults (User user, AnnualPublicationsReportResult result, 
	    TrafficMonitoringStation spn, CustomPublicationsFormat format, boolean addLinks) throws Exception {

	Properties args = null;
	try {
	    args = result.getRequest().getArgs();
	    // The statistic key is removed so the year links built below carry the remaining args
	    // without it. A request with no args leaves args null.
	    args.remove(KEY_PROPERTY);
	} catch (NullPointerException e) {}

	DataFormatting smartFormat = DataFormatting.RoundingTypes.NONE.create(); 
	int[] locids = spn.getLoggingPositions().toArray();

	ArrayList<HTMLTableRow> rows = new ArrayList<HTMLTableRow> ();
	// first add labels and locations
	detailsPubPageChannelInfoRows(user, spn, locids, format, rows);
	// The record set is sorted before iteration, so rows follow the order sort(true) gives.
	result.getResult().sort(true); 

	// then add the individual results
	Iterator<PublishedAnnualRecord> it = result.getResult().iterator();
	boolean dataOn = false;
	while (it.hasNext()) {
	    PublishedAnnualRecord annualRec = it.next();
	    Iterator<AnnualPublicationStationRecord> it2 = annualRec.getStationRecords();
	    while (it2.hasNext()) {
		AnnualPublicationStationRecord rec = it2.next();
		// A null station record adds no row and does not flip the stripe, so the alternation stays
		// even.
		if (rec != null) {
		    int col = 0;
		    HTMLTableRow row =  new HTMLTableRow(1 + locids.length + 1);
		    rows.add(row);
		    row.setStyleClass((dataOn ? "tddataon"  : "tddataoff"));
		    // With addLinks, the year links to the fixed annualroadusedetails_out screen for this
		    // station and year.
		    printCell(Integer.toString(rec.getYear()), null, 
			    (addLinks ? ViewStationHTMLAnchor.refDetailedPubPage("annualroadusedetails_out", spn.getId(), rec.getYear(), args, null) : null), 
			    row.getCell(col++));
		    // deal with locations 
		    for (int i = 0; i < locids.length; i++) {
			try {
			    // A missing lane record at a location shows "-" without right alignment. col
			    // advances outside the try so a failure never shifts the later cells.
			    double res = rec.getLaneRecordAtLocation(locids[i]).value;
			    printCell(smartFormat.format(res), CSS_Constants.right, null, row.getCell(col));
			} catch (Exception ex) {
			    printCell(RESULT_NOT_FOUND, null, null, row.getCell(col));
			}
			col++;
		    }
		    // overall value
		    printCell(smartFormat.format(rec.getOverallValue()), CSS_Constants.right, null, row.getCell(col++));
		    dataOn = !dataOn;
		}
	    }
	}

	HTMLTable table = new HTMLTable(0, 0, 0, 1 + locids.length + 1);
	table.setStyleClass("tablelist");
	table.appendBodyRows(rows.iterator());
	return table;
    }

    /**
     * true gives label 332 and false gives label 333, the same label the day-of-week select uses
     * for its -1 option.
     */
    private static String interpretNormalStatus (boolean status, User user) {
	return (status ? LanguageLabel.getMessage(332, user) : LanguageLabel.getMessage(333, user));
    }
}
