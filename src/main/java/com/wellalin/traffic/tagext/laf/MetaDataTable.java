/*
 * Builds HTML tables from the tabular metadata that a licensed decoder extracts from raw traffic
 * files. For one file it makes a vertical label/value table, or a channel, lane and direction
 * table. For many files it makes a wide table with one row per file and footer rows that summarise
 * QC issues. Each path goes from the data source to the raw file, then a decoder, a
 * MetaDataFieldList and table cells. setIssueColor colours cells by QC condition and tallies them
 * per column in CountIssues. In the wide table, row shading comes from a RowColorToggle chosen by
 * the sort ordering, and user options decide links, GPS rows and the date format.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.HumanActivityClock;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.MataDataLaneInfo;
import com.wellalin.traffic.filters.MetaDataField;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;
import com.wellalin.traffic.filters.TabularMetaDataSessionImpl;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.qa.EnumQCErrorLevel;
import com.wellalin.traffic.qa.MetaDataStandardQCErrors;
import com.wellalin.traffic.queries.FileReadersQuery;
import com.wellalin.traffic.thirdparty.google.GoogleMapsURL;

import solvedex.traffic.formats.RawTrafficDataFilename;

import java.io.File;
import java.io.Writer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MetaDataTable
{
  /**
   * Leading columns of the wide table; decoder columns start at index FIXED_FIELDS.length (5), and
   * entries 3 and 4 double as the text of the map and street view links.
   */
  private String []FIXED_FIELDS = {"Folder", "File name", "Size", "Map", "Street"};

  public final MetaDataTableOptions options;
  private final FileReadersQuery fileReaders;
  private final HumanActivityClock activityClock;

  /**
   * With a null service both fileReaders and activityClock stay null, so only the overload that is
   * handed a decoder works, and short-term data in createHTMLTable needs the clock.
   */
  public MetaDataTable(User u, final WimnetServiceImpl svc)
  {
    this.options = new MetaDataTableOptions(u);
    if (svc != null) {
      fileReaders = svc.getFileReaders();
      activityClock = svc.getApplicationCustomizationFactory().getHumanActivityClock();
    } else {
      fileReaders = null;
      activityClock = null;
    }
  }

  public MetaDataTable(User u)
  {
    // Uses the service that WimnetWebHelper provides.
    this(u, WimnetWebHelper.getWimnetService());
  }

  /**
   * Returns false when no table could be built or when building or writing throws; the exception
   * is swallowed.
   */
  public boolean render(Writer out, final String offsetAddress, DataSource datasource)
  {
    try {
      HTMLTable table = toVerticalTable(offsetAddress, datasource);
      if (table == null) return false;
      HTMLRenderer.render(out, table);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * @param offsetAddress  location of the raw file within the data source
   */
  public HTMLTable toVerticalTable(final String offsetAddress, DataSource datasource) throws Exception
  {
    // Each guard returns null: no data source, no file on disk, a decoder that is not licensed, or
    // one that cannot extract tabular metadata.
    if (datasource == null) return null;
    File rawFile = datasource.getRawFile(offsetAddress);
    if (!rawFile.exists()) return null;

    TrafficFileDecoderInfo decoderInfo = this.fileReaders.getLicensed(datasource.getProps().getDecoder());

    if (decoderInfo == null) return null;
    if (!decoderInfo.canExtractTabularMetaData) return null;

    TrafficFileDecoder reader = (TrafficFileDecoder)datasource.createDecoder();

    return toVerticalTable(rawFile, reader, datasource.getName());
  }


  /**
   * @param rawFile the raw traffic data file
   * @param reader decoder used to extract the tabular meta data
   * @param dsName name of the data source the file belongs to
   * @return a two-column table of meta data labels and values
   * @throws Exception
   */
  public HTMLTable toVerticalTable(File rawFile, TrafficFileDecoder reader, String dsName) throws Exception
  {

    // Header labels are localised by the user's "_language" profile entry; their count fixes the
    // number of body rows and the size of CountIssues.
    final String[]decoderHeader = reader.getTabularMetaDataHeader(
        (String)this.options.user.getProfile().get("_language"));


    TabularMetaDataSessionImpl session = new TabularMetaDataSessionImpl(decoderHeader, rawFile);
    MetaDataFieldList metaData = reader.getTabularMetaData(session);

    // Indexed by row number here, because setIssueColor is passed i.
    CountIssues issueCount = new CountIssues(decoderHeader.length);

    // Three columns: label, value, and issue id or link; the third argument is 1 only when
    // addLinkToNewStation is set, and that is when getFooterRow(0) is used below.
    HTMLTable metadataTable = new HTMLTable(0,0, this.options.addLinkToNewStation ? 1:0, 3);
    metadataTable.setCaption(this.options.getMessage(1535));

    for (int i=0; i<decoderHeader.length; i++) {
      HTMLTableRow row = metadataTable.addBodyRow();
      row.getCell(0).setValue(decoderHeader[i]);
      try {
        // A missing or failing field at index i falls to the catch and shows "."; dates use the
        // user's format and numbers are right-aligned.
        Object value = metaData.getField(i).value;
        if (value instanceof Date) row.getCell(1).setValue(this.options.df.format((Date)value));
        else if (value instanceof Number) {
          row.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
          row.getCell(1).setValue(value);
        }
        else row.getCell(1).setValue(value);

        // Column 2 receives the known issue id for warnings and errors.
        setIssueColor(metaData.getField(i), issueCount, i, row.getCell(1), row.getCell(2));

      } catch (Exception ex) {row.getCell(1).setValue(".");}
    }

    // Body rows were added in header order, so the serial number's key index is also its row
    // index; the Find link overwrites any issue id in column 2.
    if (this.options.addLinkToSearchByDeviceID && MetaDataKeyFieldEnum.serialNo.has(metaData.getKeyFields())) {
      int rowId = MetaDataKeyFieldEnum.serialNo.getIndex(metaData.getKeyFields());
      Object serialID = metaData.getField(rowId);
      if (serialID != null) {
        HTMLAnchor a = new HTMLAnchor(StationFinderSelectionForm.getSimpleLinkForSearchBySurveyDeviceID(serialID.toString()), "Find");
        metadataTable.getBodyRow(rowId).getCell(2).setValue(a);
      }
    }

    // Appended after the decoder rows, so the row indexes used for the serial link stay valid.
    if (this.options.showGPS && metaData.hasGPS()) {
      HTMLTableRow row = metadataTable.addBodyRow();
      row.getCell(0).setValue(this.options.getMessage(1671));
      row.getCell(1).setValue(metaData.latLong.latitude + ", "+metaData.latLong.longitude);
      String href = StationFinderSelectionForm.getSimpleLinkForSearchByLatLong(metaData.latLong.latitude, metaData.latLong.longitude, 1d);
      HTMLAnchor img = new HTMLAnchor(href, "View");
      row.getCell(2).setValue(img);
    }

    if (this.options.addLinkToNewStation) {
      HTMLAnchor a = null;
      HTMLTableRow row = metadataTable.getFooterRow(0);
      // For the "tai_prn" decoder the station id is parsed from the file name; any other decoder
      // fills a new station from the metadata key fields.
      if (reader.getInfo().key.equals("tai_prn")) {
        RawTrafficDataFilename fileName = new RawTrafficDataFilename(rawFile.getName());
        a = ViewStationHTMLAnchor.newStation(dsName, rawFile.getName(), fileName.getStationID(), "New Station");
      }
      else {
        TrafficMonitoringStation station = new TrafficMonitoringStation(2);
        metaData.copyKeyFieldsToStation(station);
        a = ViewStationHTMLAnchor.newStation(station, "New Station");
      }
      row.getCell(2).setValue(a);
    }

    StatusIcons.applyTableStyling(metadataTable, true);
    metadataTable.columnOperations(0).setBodyStyleClass("tdsubtitle");
    metadataTable.columnOperations(0).setTextAlign(CSS_Constants.right);
    return metadataTable;
  }


  /**
   *
   * @param listOfMetaData
   * @param field
   * @param sortByValue
   * @return table with columns [field, Count]
   */
  public HTMLTable createTableOfCountsByOneField(List<MetaDataFieldList> listOfMetaData, MetaDataKeyFieldEnum field, boolean sortByValue)
  {
    Map<Object,Integer> fields = MetaDataFieldList.countFields(listOfMetaData, field);

    HTMLTable result = new HTMLTable(new String[]{field.name(), "Count"});

    for (Map.Entry<Object,Integer> o : fields.entrySet()) {
      result.addBodyRow().setCellValues(new Object[]{o.getKey(), o.getValue()});
    }

    result.columnOperations(1).setTextAlign(CSS_Constants.right);
    StatusIcons.applyTableStyling(result, true);

    // Sorts on column 0, the field values; without this the rows follow the map's iteration order.
    if (sortByValue) {
      result.sortRows(0, true);
    }

    return result;
  }

  /**
   * The row toggle compares each entry with the one before, so the order of listOfMetaData decides
   * the shading bands; the meter is told each 0-based row index.
   */
  public HTMLTable createHTMLTable(String []decoderHeader, List<MetaDataFieldList> listOfMetaData, MetaDataDownloadTabularSortOrdering sortBy, int expectedYear, boolean isShortTermData, WimnetProgressMeter meter) throws Exception
  {   // meter may be null
    // Files of 10 bytes or less get a pink Size cell.
    final int MIN_RAWFILE_SIZE_BYTES = 10;

    String []header = createFullHeader(decoderHeader);

    // Indexed by table column, because setIssueColor is passed the column number Cell.
    CountIssues issueCount = new CountIssues(header.length);

    HTMLTable table = new HTMLTable(header, null);   //  table header
    table.setStyleClass("tablemd");      // set the default styles for all the table elements

    setupHTMLHeader(table.getHeaderRow(0));

    RowColorToggle colorToggle = sortBy.newRowColorToggleInstance();

    // Declared outside the loop so the catch knows how far the row got. For example, a failure at
    // column 8 of a 12-column table spans the exception over the 4 columns starting at 8; a
    // failure before the field loop spans the whole row.
    int row = 0, fieldId = 0, Cell=0;
    for (row=0; row<listOfMetaData.size(); row++) {
      HTMLTableRow tableRow = table.addBodyRow();
      fieldId = 0; Cell = 0;
      try {
        MetaDataFieldList metaData = listOfMetaData.get(row);

        colorToggle.set(metaData);

        if (colorToggle.onOff) tableRow.getRowStyle().backgroundStyle.setBackgroundColor("#F0F0F0");
        else tableRow.getRowStyle().backgroundStyle.setBackgroundColor("#FFFFFF");

        if (metaData.rawFile != null) {
          tableRow.getCell(0).setValue(metaData.rawFile.getParentFile().getName());
          tableRow.getCell(2).setValue(metaData.rawFile.length());
          if (metaData.rawFile.length() <= MIN_RAWFILE_SIZE_BYTES) tableRow.getCell(2).getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");    // missing data
        }

        // Weekend dates are flagged only for short-term data with a known date; the issue is
        // attached to the collectionDate field.
        if (colorToggle.currentDate != 0 && isShortTermData) {
          boolean isWeekendCheck = activityClock.isWeekend(TimeUtils.newCalendar(colorToggle.currentDate));
          if (isWeekendCheck) metaData.addFieldIssue(MetaDataKeyFieldEnum.collectionDate.getIndex(metaData.getKeyFields()), MetaDataStandardQCErrors.dateIsWeekend.getId(), true);
        }

        // An expectedYear of 0 or less turns the year check off.
        if (expectedYear > 0 && !metaData.collectionDateMatchesYear(expectedYear)) {
          metaData.addFieldIssue(MetaDataKeyFieldEnum.collectionDate.getIndex(metaData.getKeyFields()), MetaDataStandardQCErrors.yearDoesntMatch.getId(), false);
        }

        // With links, column 1 is a download link, columns 3 and 4 open a map and street view in
        // new windows when GPS exists, and column 5 links to the station; without links, plain
        // text is shown.
        if (this.options.showLinks) {
          tableRow.getCell(1).setValue(ViewStationHTMLAnchor.downloadRawFile(metaData.dataSourceName, metaData.fileOffsetAddress, true));

          if (metaData.hasGPS()) {
            GoogleMapsURL sv = new GoogleMapsURL(metaData.latLong.latitude, metaData.latLong.longitude);
            HTMLAnchor a = new HTMLAnchor(sv.toMap(),FIXED_FIELDS[3]);a.setToOpenNewWindow();
            tableRow.getCell(3).setValue(a);
            a = new HTMLAnchor(sv.toStreetView(),FIXED_FIELDS[4]);a.setToOpenNewWindow();
            tableRow.getCell(4).setValue(a);
          }

          HTMLAnchor a = ViewStationHTMLAnchor.viewStation(colorToggle.currentStationId, 1);
          // Column 5 sits under decoderHeader[0], and the station id stands in for field 0, which
          // the loop below skips.
          tableRow.getCell(FIXED_FIELDS.length).setValue(a);
        }
        else {
          tableRow.getCell(1).setValue(metaData.fileOffsetAddress);
          tableRow.getCell(FIXED_FIELDS.length).setValue(colorToggle.currentStationId);
        }


        for (fieldId = 1; fieldId < metaData.numberOfFields(); fieldId++) {      // means we miss the key for now
          // For example, fieldId 3 lands in column 8, under decoderHeader[3].
          Cell = this.FIXED_FIELDS.length + fieldId;
          MetaDataField metaDataField = metaData.getField(fieldId);

          String value = convertDataFieldToString(metaDataField);

          if (this.options.showLinks && metaDataField != null && metaDataField.isLink()) {
            tableRow.getCell(Cell).setValue(new HTMLAnchor(metaDataField.link, value));
          }
          else {
            // A failure to set the plain value is ignored so the rest of the row is still filled.
            try {tableRow.getCell(Cell).setValue(value);} catch (Exception e) {}
          }

          // Null fields get no colour and are not counted.
          if (metaDataField != null) setIssueColor(metaDataField, issueCount, Cell, tableRow.getCell(Cell), null);
        }

      } catch (Exception ex) {
        try {
          tableRow.setColSpan(Cell, table.numberOfColumns() - Cell, ex);
        } catch (ArrayIndexOutOfBoundsException ex2) {
          // If the span cannot be placed, the exception goes into the last column instead.
          tableRow.getCell(table.numberOfColumns()-1).setValue(ex);
        }
        tableRow.getRowStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
        tableRow.getRowStyle().textStyle.setTextAlign(CSS_Constants.left);
      }

      if (meter != null) meter.progress(row);
    }

    // Footer rows in order: repeated header, warnings, errors, ok.
    HTMLTableRow summaryHeader = table.addFooterRow();
    summaryHeader.setStyleClass("tablemdsummary");
    HTMLTableRow summaryWarningRow = table.addFooterRow();
    HTMLTableRow summaryErrorRow = table.addFooterRow();
    HTMLTableRow summaryOkRow = table.addFooterRow();

    for (int col=0; col<header.length; col++) {
      summaryHeader.getCell(col).setValue(header[col]);
      // For example, 20 files with 3 warnings and 1 error in a column gives Ok = 16; columns with
      // no tallies show the full file count.
      int ok = listOfMetaData.size()-issueCount.count(col);
      summaryOkRow.getCell(col).setValue(ok);
      if (issueCount.countErrors[col] > 0) summaryErrorRow.getCell(col).setValue(issueCount.countErrors[col]);
      if (issueCount.countWarnings[col] > 0) summaryWarningRow.getCell(col).setValue(issueCount.countWarnings[col]);
    }
    // Labels in column 0 replace the counts computed there.
    summaryOkRow.getCell(0).setValue("Ok");
    summaryErrorRow.getCell(0).setValue("Errors");
    summaryWarningRow.getCell(0).setValue("Warnings");
    summaryOkRow.getRowStyle().backgroundStyle.setBackgroundColor("#E0FFE0");
    summaryErrorRow.getRowStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
    summaryWarningRow.getRowStyle().backgroundStyle.setBackgroundColor("#FFFF99");

    StringBuilder stationFileOverallSummary = new StringBuilder("Files: ");
    stationFileOverallSummary.append(listOfMetaData.size());

    // Only the station-id toggle counts stations.
    if (colorToggle instanceof RowColorToggleByStationID) {
      RowColorToggleByStationID rct = (RowColorToggleByStationID)colorToggle;
      stationFileOverallSummary.append(" Stations: ").append(rct.totalStations);
    }
    // Replaces the Ok count in column 1 with the file and station totals.
    summaryOkRow.getCell(1).setValue(stationFileOverallSummary.toString());

    return table;
  }

  /**
   * ok is coloured green and not counted, warning yellow and error pink are each counted at index
   * Cell, and other conditions change nothing. A non-null issueCell receives knownIssueId only
   * when the condition is not ok, and Cell must be within the CountIssues size.
   */
  private void setIssueColor(MetaDataField metaDataField, CountIssues issueCount, int Cell, HTMLTableCell highlightCell, HTMLTableCell issueCell)
  {
    String color = null;
    switch (metaDataField.getIssue().condition) {
      case ok: color="#E0FFE0";break;
      case warning: color="#FFFF99";issueCount.countWarnings[Cell]++;break;
      case error: color="#FFE0E0";issueCount.countErrors[Cell]++;break;
      default: break;
    }

    if (color != null) {
      highlightCell.getCellStyle().backgroundStyle.setBackgroundColor(color);
      if (issueCell != null && metaDataField.getIssue().condition != EnumQCErrorLevel.ok) {
        issueCell.setValue(metaDataField.getIssue().knownIssueId);
      }
    }
  }

  /**
   * Per-column warning and error tallies; count gives their sum, which the Ok footer subtracts
   * from the file total.
   */
  class CountIssues
  {
    public final int []countWarnings, countErrors;
    public CountIssues(int n)
    {
      countErrors = new int[n];
      countWarnings = new int[n];
    }

    public int count(int cell)
    {
      return countWarnings[cell] + countErrors[cell];
    }
  }

  /**
   * Hook for styling the header row; currently does nothing.
   */
  private void setupHTMLHeader(HTMLTableRow row)
  {

  }

  private String[] createFullHeader(String []decoderHeader)
  {
    // For example, 3 decoder labels give 8 entries: the 5 fixed names, then the decoder labels.
    String []header = new String[FIXED_FIELDS.length+decoderHeader.length];
    System.arraycopy(FIXED_FIELDS, 0, header, 0, FIXED_FIELDS.length);
    System.arraycopy(decoderHeader, 0, header, FIXED_FIELDS.length, decoderHeader.length);
    return header;
  }

  /**
   * A null field or value gives ""; an Exception value shows its message, or its class name when
   * the message is null.
   */
  private String convertDataFieldToString(MetaDataField field)
  {
    if (field != null && field.value != null) {
      if (field.value instanceof Date) {
        return this.options.df.format((Date)field.value);
      } else if (field.value instanceof Exception) {
        Exception e = (Exception)field.value;
        String result = e.getMessage();
        return (result != null) ? result : e.getClass().getName();
      } else return field.value.toString();
    }
    return "";
  }

  /**
   * @param offsetAddress  location of the raw file within the data source
   */
  public boolean renderLaneInfo(Writer out, final String offsetAddress, DataSource datasource)
  {
    // Uses the same guards as toVerticalTable but returns false; only decoder creation and
    // rendering are inside the try.
    if (datasource == null) return false;
    File rawFile = datasource.getRawFile(offsetAddress);
    if (!rawFile.exists()) return false;

    TrafficFileDecoderInfo decoderInfo = this.fileReaders.getLicensed(datasource.getProps().getDecoder());

    if (decoderInfo == null) return false;
    if (!decoderInfo.canExtractTabularMetaData) return false;

    TrafficFileDecoder reader;
    try {
      reader = (TrafficFileDecoder)datasource.createDecoder();

      HTMLTable table = toVerticalLaneInfoTable(rawFile, reader);
      if (table == null) return false;
      HTMLRenderer.render(out, table);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * @param rawFile the raw traffic data file
   * @param reader decoder used to extract the lane information
   * @return a table of channel, lane and direction, or null when there is no lane information
   * @throws Exception
   */
  private HTMLTable toVerticalLaneInfoTable(File rawFile, TrafficFileDecoder reader) throws Exception
  {

    final String[]decoderHeader = reader.getTabularMetaDataHeader((String)this.options.user.getProfile().get("_language"));

    TabularMetaDataSessionImpl session = new TabularMetaDataSessionImpl(decoderHeader, rawFile);
    ArrayList<MataDataLaneInfo> metaDataLane = reader.getTabularMetaData(session).getLaneInfo();

    // No lane entries means no table, so renderLaneInfo returns false.
    if (metaDataLane.size() == 0) return null;
    
    HTMLTable metadataTable = new HTMLTable(new String[]{"Channel","Lane", "Dir"});   //  table header             
    metadataTable.setCaption("Channel Information");
    
    for (MataDataLaneInfo mdli : metaDataLane) {        	
    	metadataTable.addBodyRow().setCellValues(new Object[]{mdli.channelId, mdli.laneId,mdli.toDir});
    }
    
    metadataTable.columnOperations(0).setBodyStyleClass("tdsubtitle");
    StatusIcons.applyTableStyling(metadataTable, false);
    return metadataTable;
  }

  /**
   * Each call returns a new toggle; toggles keep state between rows, so one table needs its own
   * instance.
   */
  public static enum MetaDataDownloadTabularSortOrdering {
    byalternate {
      @Override
      public RowColorToggle newRowColorToggleInstance()
    {
      return new RowColorToggleAlternate();
    }
    },
    bystationid {
      @Override
      public RowColorToggle newRowColorToggleInstance()
    {
      return new RowColorToggleByStationID();
    }
    },
    bydate {
      @Override
      public RowColorToggle newRowColorToggleInstance()
    {
      return new RowColorToggleByDate();
    }
    };

    public abstract RowColorToggle newRowColorToggleInstance();
  }

  /**
   * set records the station id (null becomes "") and the collection date reset to midnight, then
   * doSet decides whether onOff flips.
   */
  private static abstract class RowColorToggle
  {
    protected boolean onOff = false;
    protected String currentStationId = "";
    protected long currentDate = 0;

    public final void set(MetaDataFieldList metaData)
    {
      this.currentStationId = metaData.getStationId();
      if (this.currentStationId == null) this.currentStationId = "";
      this.currentDate = TimeUtils.resetMidnight(TimeUtils.newCalendar(metaData.getCollectionDate()));

      doSet(metaData);
    }

    protected abstract void doSet(MetaDataFieldList metaData);
  }


  /**
   * Flips on every row, giving alternating shading.
   */
  private static class RowColorToggleAlternate extends RowColorToggle
  {
    @Override
    protected void doSet(MetaDataFieldList metaData)
    {
      this.onOff = !this.onOff;
    }
  }

  /**
   * Flips and counts whenever the station id differs from the previous row; the first row always
   * counts, and non-adjacent repeats count again, so A, A, B, A gives 3.
   */
  private static class RowColorToggleByStationID extends RowColorToggle
  {
    public int totalStations = 0;
    String lastStationId = null;

    @Override
    protected void doSet(MetaDataFieldList metaData)
    {
      if (!this.currentStationId.equals(this.lastStationId)) {
        this.onOff = !this.onOff;
        this.totalStations++;
      }
      this.lastStationId = this.currentStationId;
    }
  }


  /**
   * Flips when the midnight date changes; lastDate starts at 0, so the first row flips unless its
   * date is 0.
   */
  private static class RowColorToggleByDate extends RowColorToggle
  {
    long lastDate = 0;

    @Override
    protected void doSet(MetaDataFieldList metaData)
    {
      if (this.currentDate != this.lastDate) {
        this.onOff = !this.onOff;
      }
      this.lastDate = this.currentDate;
    }

  }

  /**
   * The constructor is private, so instances come only from MetaDataTable; df formats Date values
   * in both kinds of table.
   */
  public class MetaDataTableOptions extends WidgetOptions
  {
    public final DateFormat df;
    public boolean showLinks;

    private MetaDataTableOptions(User u)
    {
      super(u);

      this.df = TimeUtils.simpleDateFormat(uf.getDateFormat());

    }


    /**
     * Off by default; when on, the vertical table gets a footer with a New Station link.
     */
    public boolean addLinkToNewStation = false;

    /**
     * Off by default; when on, the serial number row gets a Find link.
     */
    public boolean addLinkToSearchByDeviceID = false;


    /**
     * On by default; adds a latitude/longitude row with a View link when GPS data exists.
     */
    public boolean showGPS = true;
  }


}
