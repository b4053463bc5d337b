/*
 * Renders a list of short-term traffic count analyses as an HTML table, with one row per analysis
 * and column groups for the checkbox and notes, file details, volumes, trucks and survey schedule.
 * printTable picks output files in a per-user report folder and passes them to printTableToFiles.
 * printTableToFiles builds the table once and reuses it for the HTML file and the CSV export, and
 * writes a shapefile and a cache file from the analysis list itself. The rendered HTML is copied
 * to the caller's writer, followed by a script block that holds the same analyses as a JSON array.
 * Headers, body rows and footer all find their cells through one shared ColumnVisibilityOptions
 * position table, and getSurveyAnalysisRecsFromCache reads the cache file back later.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.DayHour;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyFieldRetrieveTimeComputer;
import com.wellalin.traffic.common.TrafficSurveyStatus;
import com.wellalin.traffic.processor.AADT_Info;
import com.wellalin.traffic.processor.ShortTermSurveyAnalysis;
import com.wellalin.traffic.qa.EnumQCErrorLevel;
import com.wellalin.traffic.qa.ShortTermQCRule;
import com.wellalin.traffic.report.cache.ReportCacheKey;
import com.wellalin.traffic.tagext.ConvertWriter;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.thirdparty.esri.ShapeFileStationWriter;
import com.ixnovia.apputils.CopyUtils;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShortTermSurveyAnalysisTable
{


    /**
     * Column groups for the first header row, each spanning its fields; their declaration order is
     * the left-to-right order of the groups. A label comes from LanguageLabel when the group is
     * built with a numeric id and from the fixed string otherwise, so checkBox, which has neither,
     * gets a null label.
     */
    enum STColumnFieldGroup 
    {
	checkBox,		// checkbox
	File(1053),	// file
	Volume("Volumes"),		// Volumes
	Trucks("Trucks"),		// Trucks
	Schedule(1118);		// Schedule

	private String colGroupLabelStr;
	STColumnFieldGroup() {};
	STColumnFieldGroup(String title)
	{
	    colGroupLabelStr = title;
	}
	/**
	 * Stays -1 for groups built with a string or with no argument, which makes getFieldLabel fall
	 * back to colGroupLabelStr.
	 */
	private int colGroupLabel = -1;
	STColumnFieldGroup(int labelId)	    {	colGroupLabel = labelId;	}
	public String getFieldLabel(User user)
		{
	    		if ( colGroupLabel > -1 )
			    return LanguageLabel.getMessage(colGroupLabel, user);
	    		return colGroupLabelStr;
		}
    }

    /**
     * One constant per table column, in display order. Constants of a group must stay contiguous
     * and in the same group order as STColumnFieldGroup: setFieldGroups numbers positions group by
     * group, setSecondHeader walks this list straight through, and the two must agree. Schedule
     * fields are also reached by fixed offsets from Sched_Month, so their order matters here too.
     */
    enum STColumnFields
    {
	checkBox(STColumnFieldGroup.checkBox, null, null),		// checkbox
	notes(STColumnFieldGroup.checkBox, null,"Notes"), 		
	File_Station_Id(STColumnFieldGroup.File, 293),
	File_Station_dsc(STColumnFieldGroup.File,"DSC","Data storage code"),	// "DSC"
	File_Station_route(STColumnFieldGroup.File,"Route or road","Route ID"),
	Counts(STColumnFieldGroup.File,2085),
	File_Comment(STColumnFieldGroup.File,330),
	File_Total(STColumnFieldGroup.File,174),
	File_Month(STColumnFieldGroup.File,170),
	File_Duration(STColumnFieldGroup.File,"Dur'n","Duration of the data"), // Duration
	Vol_AADT(STColumnFieldGroup.Volume,262),
	Vol_Prev_AADT(STColumnFieldGroup.Volume,"Prev.","Previous AADT"), // Prev.
	Vol_Pct_APR_Change(STColumnFieldGroup.Volume,"% Chg","Annual percentage change of volume from comparison data year"),
	Vol_Pct_Split(STColumnFieldGroup.Volume,"% Spl","Bi-directional split of volume data"),
	Vol_Prev_Year(STColumnFieldGroup.Volume,"Yr","Year of the comparison data"),
	Trucks_AADTT(STColumnFieldGroup.Trucks,"AADTT","Annual average daily truck traffic"),
	Trucks_Prev_AADTT(STColumnFieldGroup.Trucks,"Prev.","Previous AADTT"),
	Trucks_Pct_Trucks(STColumnFieldGroup.Trucks,"% Tr","% Trucks"),
	Trucks_Prev_Pct_Trucks(STColumnFieldGroup.Trucks,"Prev.","Previous % Trucks"),
	Trucks_Pct_Trucks_APR_Change(STColumnFieldGroup.Trucks,"% Chg", "Annual percentage change of % truck data from comparison data year" ),
	Trucks_Pct_Split(STColumnFieldGroup.Trucks,"% Spl","Bi-directional split of truck data"),
	Trucks_cms(STColumnFieldGroup.Trucks,"Class Mix Slit","Class Mix Split Report"), 
	Sched_Month(STColumnFieldGroup.Schedule,170),
	Sched_NoSched(STColumnFieldGroup.Schedule,"None","No survey assigned to this data"), // "None"
	Sched_Wait(STColumnFieldGroup.Schedule,"Wait","Currently unconfirmed data"),
	Sched_Ok(STColumnFieldGroup.Schedule,285),
	Sched_Err(STColumnFieldGroup.Schedule,"Err","Survey data with a confirmed error"),
	Sched_Sus(STColumnFieldGroup.Schedule,"Sus","Survey data with a suspected error"),	
	Sched_Survey_Id(STColumnFieldGroup.Schedule,1120); // survey id
	
	 private STColumnFieldGroup fieldGroup;
	 private int colLabel =-1;
	 private String colLabelStr;
	 /**
	  * Tooltip for the second header row; constants built with a numeric label id leave it null.
	  */
	 private String title;
	 STColumnFields(STColumnFieldGroup group, String label, String title)
	 {
	     fieldGroup = group;
	     colLabelStr = label;
	     this.title = title;
	 }
	 STColumnFields(STColumnFieldGroup group, int label)
	 {
	     fieldGroup = group;
	     colLabel = label;
	 }
	 public STColumnFieldGroup getFieldGroup() { return fieldGroup; }
	 /**
	  * Returns the localized text when a numeric label id was given, otherwise the short fixed
	  * label, which is null for checkBox.
	  */
	 public String getFieldLabel(User user)
	 {
	     if ( colLabel > -1 )
		 return LanguageLabel.getMessage(colLabel, user);
	     return colLabelStr;
	 }
    }

    /**
     * Maps each column field to its cell index, with -1 meaning hidden, and records which groups
     * are shown; groups are switched whole, never single fields. With every group shown there are
     * 29 columns, for example File_Station_Id at 2, File_Total at 7, Sched_Month at 22 and
     * Sched_Survey_Id at 28.
     */
    public class ColumnVisibilityOptions
    {
	private int[] colPositions = new int[STColumnFields.values().length];
	private boolean[] showColGroups = new boolean[STColumnFieldGroup.values().length];
	public ColumnVisibilityOptions() 	
	{
	    // Every group starts visible.
	    setFieldGroups(true, true, true, true, true);
	}
	/**
	 * Clears all positions, then numbers the fields of each requested group one after another in
	 * group order, so hidden groups leave no gaps. For example, hiding only Volume and Trucks
	 * moves Sched_Month from 22 to 10.
	 */
	public void setFieldGroups(boolean showCheckbox, boolean showFile, boolean showVols, boolean showTrucks, boolean showSchedule)
	{
		showNothing();
		int index = 0;
		if ( showCheckbox )
		{
		    showColGroups[STColumnFieldGroup.checkBox.ordinal()] = showCheckbox;
		    for ( STColumnFields f : STColumnFields.values() )
			if ( f.getFieldGroup() == STColumnFieldGroup.checkBox )
			    setPosition(f, index++);
		}
		if ( showFile )
		{
		    showColGroups[STColumnFieldGroup.File.ordinal()] = showFile;
		    for ( STColumnFields f : STColumnFields.values() )
			if ( f.getFieldGroup() == STColumnFieldGroup.File )
			    setPosition(f, index++);
		}
		if ( showVols )
		{
		    showColGroups[STColumnFieldGroup.Volume.ordinal()] = showVols;
		    for ( STColumnFields f : STColumnFields.values() )
			if ( f.getFieldGroup() == STColumnFieldGroup.Volume )
			    setPosition(f, index++);
		}
		if ( showTrucks )
		{
		    showColGroups[STColumnFieldGroup.Trucks.ordinal()] = showTrucks;
		    for ( STColumnFields f : STColumnFields.values() )
			if ( f.getFieldGroup() == STColumnFieldGroup.Trucks )
			    setPosition(f, index++);
		}
		if ( showSchedule )
		{		
		    showColGroups[STColumnFieldGroup.Schedule.ordinal()] = showSchedule;
		    for ( STColumnFields f : STColumnFields.values() )
			if ( f.getFieldGroup() == STColumnFieldGroup.Schedule )
			    setPosition(f, index++);
		}
	}
	
	/**
	 * Marks every field hidden (-1) and every group off, so that a new layout starts from nothing.
	 */
	private void showNothing()
	{
		for ( int i = 0; i < colPositions.length; i++ )
		    colPositions[i] = -1;
		for ( int i = 0; i < showColGroups.length; i++ )
		    showColGroups[i] = false;
	}
	/**
	 * Counts the fields that have a position; createTable uses this number as the table's column
	 * count.
	 */
	public int getNumberOfVisibleFields()
	{
		int result = 0;
		for ( int i = 0; i < colPositions.length; i++ )
		    if ( colPositions[i] > -1 ) result++;
		return result;
	}
	public int getNumberFields() { return colPositions.length; }
	/**
	 * pos is an enum ordinal here, not a visible column index.
	 */
	public STColumnFields getField(int pos) { return STColumnFields.values()[pos]; }
	
	public void setPosition(STColumnFields field, int pos) { colPositions[field.ordinal()] = pos; }
	public int getPosition(STColumnFields field) { return colPositions[field.ordinal()]; }
	public boolean canShowGroup(STColumnFieldGroup fieldGroup) { return showColGroups[fieldGroup.ordinal()]; }
	/**
	 * Counts every field declared in the group, whether or not it is visible. Because groups are
	 * shown whole, this equals the group's column span whenever the group is shown.
	 */
	public int getFieldsInGroup(STColumnFieldGroup fieldGroup)
	{
	    int result = 0;
	    for ( STColumnFields st : STColumnFields.values() )
		if ( st.getFieldGroup() == fieldGroup )
		    result++;
	    return result;
	}
	public int numberOfFieldGroups()
	{
	    int result = 0;
	    for ( int i = 0; i < showColGroups.length; i++ )
		if ( showColGroups[i] ) result++;
	    return result;
	}
    }

    /**
     * Per-table display settings: javascript handler names, survey id display, QC links, header
     * repetition and the column layout. Built only through the outer constructor, it loads the
     * user's preferences once, and those preferences later supply the height of scrolling tables.
     */
    public class ShortTermSurveyAnalysisDisplayOptions extends WidgetOptions
    {
		public boolean showSurveyIdOrDeviceId = true;
		public boolean showIntegratedQC = false;
		/**
		 * How many counts a station may have before its Counts cell is marked as an error; with
		 * the default of 1, any station with more than one count is flagged.
		 */
		public int countsPerStation = 1;	    
		public final UserPreferences userPrefs; 
	    	private ShortTermSurveyAnalysisDisplayOptions(User user)
	    	{
	    		super(user);
	    		userPrefs = WimnetWebHelper.getUserPrefs(user);
	    	}
		public boolean allowsMultipleCounts() { return countsPerStation > 1; }
		
		// Set the right javascript name
		public String onClickFileCount = null;
	    	/**
	    	 * Each onClick field holds a javascript function name, to which the row builder
	    	 * appends arguments such as "(this, 3)". Where the builder checks for null, a null
	    	 * name leaves that cell without a click handler.
	    	 */
	    	public String onClickTruckHistory = null;
	    	public String onChangeCheckbox = null;            
	    	/**
	    	 * Station cells are clickable by default through this handler.
	    	 */
	    	public String onClickStation = "showSTStationInfo";
    	 	public String onClickRecord = null;  
	    	public String onClickTruckVol = null;
		public String onClickClassMixSplit = null;
		public String onClickVolumeHistory = null;
	    	public String onClickStatus = null;
	    	public String onClickComment = null;   
	    	
	    	/**
	    	 * Number of body rows between repeated header rows; createTable repeats headers only
	    	 * when this is above 10, so -1 or small values never repeat them.
	    	 */
	    	public int rowsPerPage = -1;
	    	private boolean isScrollingTable = false;
	    	/**
	    	 * A scrolling table is wrapped in a scroll container with one header, so repetition is
	    	 * switched off. Otherwise the field header repeats after every rowsPerHeader body
	    	 * rows.
	    	 */
	    	public void setTableHeaderMethod(boolean isScrolling, int rowsPerHeader)
	    	{
	    		if ( isScrolling )
	    		{
	    			rowsPerPage = -1;
	    			isScrollingTable = true;
	    		}
	    		else
	    		{
 	    			rowsPerPage = rowsPerHeader;
	    			isScrollingTable = false;
	    		}
	    	}
	    	public boolean isScrollingTable() { return isScrollingTable; }
	    	
	    	/**
	    	 * Shared by header, body and footer building, so all three agree on cell indexes.
	    	 */
	    	private final ColumnVisibilityOptions colOptions = new ColumnVisibilityOptions();
    		public ColumnVisibilityOptions getColumnOptions() { return colOptions; }
    }
    
    
    
	/**
	 * Formatters for whole numbers, one decimal and two decimals. DecimalFormat rounds halves to
	 * even, so df0 formats 1234.5 as "1234".
	 */
	private DecimalFormat df0 = new DecimalFormat("0");
	private DecimalFormat df1 = new DecimalFormat("0.0");
	private DecimalFormat df2 = new DecimalFormat("0.00");

    public final ShortTermSurveyAnalysisDisplayOptions options;
    
    /**
     * Creates display options for the user; callers adjust options before printing.
     */
    public ShortTermSurveyAnalysisTable(User user)
    {
	options = new ShortTermSurveyAnalysisDisplayOptions(user);
    }
    

    
    
    
    /**
     * Resolves the per-user report folder and key for this datasource. printTable and
     * getSurveyAnalysisRecsFromCache both call it with the same folder tag and then use
     * CACHE_ANALYSIS_FILE.
     */
    private static Configuration.Key_And_Folder getKeyThing(User user, String datasourceName)
    {
    	return WimnetWebHelper.getWimnetService().getConfiguration().makeUserReportFolder(user, "procfilesanal", datasourceName);
    }

    /**
     * Places the outputs in the report folder and creates each file only when it is requested: the
     * HTML file only when a writer is given, the CSV and shapefile only when a name is given. A
     * cache file is always requested. Returns the folder key so the caller can find the report
     * again.
     */
    public ReportCacheKey printTable(String datasourceName, List<ShortTermSurveyAnalysis> data, TrafficSurveyFieldRetrieveTimeComputer retrievalComputer,
	    Writer out, 
	    String downloadableCSVReportFile,
	    String downloadableSHPReportFile
	    
	    
	    ) throws Exception
    {
	Configuration.Key_And_Folder keyThing = getKeyThing(options.user, datasourceName);
	///  create html report
	File htmlFile = out != null ? new File(keyThing.reportToFolder,datasourceName + ".html") : null;
	

	File csvFile =  ((downloadableCSVReportFile != null)) ? new File(keyThing.reportToFolder,downloadableCSVReportFile) : null;
	File shpFile = (downloadableSHPReportFile != null) ? new File(keyThing.reportToFolder,downloadableSHPReportFile) : null;

	File cacheDataFile = keyThing.newTempFile(CACHE_ANALYSIS_FILE);

	printTableToFiles(datasourceName, data, retrievalComputer, out, htmlFile, csvFile, shpFile, cacheDataFile);
	
	return keyThing.key;
    }
    /**
     * Builds the table before writing any output, because the HTML file and the CSV export render
     * the same HTMLTable; any file argument may be null to skip that output.
     */
    public void printTableToFiles(String datasourceName, List<ShortTermSurveyAnalysis> data, 
	    TrafficSurveyFieldRetrieveTimeComputer retrievalComputer,
	    Writer out, File htmlFile, File csvFile, File shpFile, File cacheDataFile	    
	    ) throws Exception
    {
	HTMLTable table = createTable(data, datasourceName);
	if ( htmlFile != null )
	{
	    // In scrolling mode the table is wrapped in a container sized from the user's preferred
	    // scrolling-table height, and the container is rendered in place of the bare table.
	    if (options.isScrollingTable())
 	    {
		ScrollingTableContainer stc = new ScrollingTableContainer("scollingcontainer", options.userPrefs.getHeightOfScrollingTables());
		HTMLObject div = stc.convertTable(table);
		HTMLRenderer.render(htmlFile, div);
 	    }
	    else
 		HTMLRenderer.render(htmlFile, table);
	    // The writer gets the rendered file's text followed by the JSON script block, so the page
	    // receives both the table and the data its handlers read.
	    if ( out != null )
	    {
		CopyUtils.copyAsText(htmlFile, out);
		PrintWriter pw = ConvertWriter.toPW(out); 
		printStartDatesJSON(data, retrievalComputer, true,pw);
            pw = null;
	    }
	}
	
	// The CSV holds the same header rows, body, repeated header rows and footer as the HTML,
	// because it renders the same table object.
	if ( csvFile != null )
	{
	    List<HTMLObject> tables = new ArrayList<HTMLObject>();
	    tables.add(table); 
	    HTMLRenderer.renderTablesAsCSV(csvFile, tables); 
	}
	// The shapefile and the cache are written from the analysis list, not from the table.
	if ( shpFile != null)
	    ShapeFileStationWriter.printShortTermSurveyAnalysis(data, shpFile);
	
	  // getSurveyAnalysisRecsFromCache reads this cache back.
	  if ( cacheDataFile != null )
	    {
		SurveyAnalysisCacheFileIO saw = new SurveyAnalysisCacheFileIO();
		saw.writeFile(data, cacheDataFile);
	    }
	  
	
    }
    
    
      private void printStartDatesHTML(List<ShortTermSurveyAnalysis> data, Writer out)
      {
	  for (ShortTermSurveyAnalysis vol_hours : data)
	  {
		String stationId = vol_hours.getSafeStationId();
		HTMLInput hiddenStation = HTMLInput.newHidden("sd_" + stationId, vol_hours.getCurrentYear() + "_" + vol_hours.getCurrentMonth() );
		HTMLRenderer.render(out, hiddenStation);
	  }
      }

	/**
	 * Writes "var allData = " followed by the JSON array, inside a script element when asked. It
	 * then flushes so the text reaches the underlying writer before the caller continues.
	 */
	private void printStartDatesJSON(List<ShortTermSurveyAnalysis> data, TrafficSurveyFieldRetrieveTimeComputer computer, 
		boolean addScriptTag, PrintWriter out) throws IOException
	{
 		SimpleJSONWriter json = new SimpleJSONWriter(out);
 		if ( addScriptTag )
 		    out.println("<script type=\"text/javascript\">");
 		out.print("var allData = ");
 		printShortTermSurveyAnalysisJSON(data,computer,json);
 		if ( addScriptTag )
 		    out.println("</script>");
 		out.flush();
		
	}

	/**
	 * Streams the analyses as a JSON array of objects and writes a comma before every element
	 * except the first; empty input yields "[]". Each object is flushed as soon as it is written.
	 */
	public void printShortTermSurveyAnalysisJSON(
		Iterable<ShortTermSurveyAnalysis> data, 
		TrafficSurveyFieldRetrieveTimeComputer computer, 
		SimpleJSONWriter json) throws IOException
	{
		json.append('[');
		int i = 0;
		for (ShortTermSurveyAnalysis vol_hours : data)
		{
			if ( i > 0 ) json.append(',');	i++;
			Map<String, Object> map = toShortTermSurveyAnalysisJSON(vol_hours, computer);
			json.writeObject(map);
			json.flush();
		}
		json.append(']');
	}

	/**
	 * Builds one row's JSON object. Rows with a survey carry file counts, both survey ids, and the
	 * office and field status ids. Rows without one get surveyid and surveyidprevious of -1, null
	 * statuses and no file count keys. Every object also has a nested station object, QC flags,
	 * the volume growth factor as a percent with two decimals (0.0312 becomes "3.12"), the date as
	 * year_month and the truck fraction with two decimals.
	 */
	private Map<String, Object> toShortTermSurveyAnalysisJSON(ShortTermSurveyAnalysis vol_hours, TrafficSurveyFieldRetrieveTimeComputer computer)
	{
		HashMap<String, Object> result = new HashMap<String, Object>();
		if ( vol_hours.hasSurvey() )
		{
			result.put("files", vol_hours.countLoadedFiles());
			result.put("filesnotloaded", vol_hours.countNotLoadedFiles());
			result.put("surveyid", vol_hours.getSurvey().getSurveyId());	
			result.put("surveyidprevious", vol_hours.getSurvey().getPreviousSurveyId());	
			result.put("surveystatus", vol_hours.getSurvey().getOfficeStatus().getId());	
			// The field status comes from the retrieval computer, not from the survey object.
			result.put("fieldstatus", computer.getFieldStatus( vol_hours.getSurvey() ).getId());	
		}
		else
		{
			result.put("surveyid",-1);	
			result.put("surveyidprevious",-1);
			result.put("surveystatus", null);	
			result.put("fieldstatus", null);	
		}
		HashMap<String, Object> station = new HashMap<String, Object>();
		result.put("station",station);
		station.put("id", vol_hours.getStationId());
		station.put("dsc", vol_hours.dsc != null ? vol_hours.dsc.toString() : null);
		station.put("routeid", vol_hours.routeID);
		station.put("road", vol_hours.road);
		result.put("qcerr", vol_hours.hasQCError());
		// Without QC results, qcresult is an empty string rather than null.
		result.put("qcresult", vol_hours.qcResult != null ? vol_hours.qcResult.encodeResult() : "");
		result.put("gf", df2.format(vol_hours.growthFactorVolume()*100.0));
		result.put("date" ,	vol_hours.getCurrentYear() + "_" + vol_hours.getCurrentMonth());
		result.put("clsF" ,	df2.format(vol_hours.getFractionTrucks()) );
		return result;
	}
	
	private String toJSONString(String name, Object value, boolean addQuotesToValue)
	{
		StringBuilder result = new StringBuilder();
		result.append('"');
		result.append(name);
		result.append("\": ");
		if (value==null)
		    result.append("null");
		else if ( addQuotesToValue )
		{
			result.append('"');
			result.append(value.toString());
			result.append('"');
		}
		else
			result.append(value);
		return result.toString();
	}
	


    /**
     * Builds two header rows, one body row per analysis and a footer of totals. Body rows
     * alternate styles, starting with tddataoff. With rowsPerPage at 20, a copy of the field
     * header row is inserted after the 20th, 40th and later body rows.
     */
    private HTMLTable createTable(List<ShortTermSurveyAnalysis> data, String datasourceName) throws Exception
    {
	HTMLTable table = new HTMLTable(2,0,1,options.colOptions.getNumberOfVisibleFields());
	
	HTMLTableRow headers[] = new HTMLTableRow[2];
	headers[0] = table.getHeaderRow(0);
	headers[1] = table.getHeaderRow(1);
	createHeader(headers);
	int countFiles = 0;
	int countNotes = 0;
	int[] totals = new int[5]; // None, Wait, Ok, Err, Sus
	boolean onOrOff = false;
	int numberOfRows = 0;
	for (ShortTermSurveyAnalysis vol_hours : data)
	{
		HTMLTableRow row = table.addBodyRow();
		createHTMLAnalysisRow(vol_hours, numberOfRows, datasourceName, row);
		numberOfRows++;
		row.setStyleClass(onOrOff ? "tddataon" : "tddataoff");
		onOrOff = ! onOrOff;
	
		countFiles += vol_hours.countLoadedFiles();
		// Counts the rows whose QC result has a warning or error, which are the rows that get a
		// note icon.
		if ( vol_hours.qcResult != null && vol_hours.qcResult.hasQCWarningOrError())
			countNotes++;
	
		// Schedule totals are tallied only when that group is shown, in the same order as the None
		// through Sus columns they go to. A survey with any other office status falls into no
		// bucket.
		if ( options.colOptions.canShowGroup(STColumnFieldGroup.Schedule) )
		{
		    	if ( ! vol_hours.hasSurvey() ) totals[0]++;
		    	else if ( vol_hours.getSurvey().getOfficeStatus() == TrafficSurveyStatus.STATUS_WAITING)
		    		totals[1]++;
		    	else if ( vol_hours.getSurvey().getOfficeStatus() == TrafficSurveyStatus.STATUS_SUCCESS)
		    		totals[2]++;
		    	else if ( vol_hours.getSurvey().getOfficeStatus() == TrafficSurveyStatus.STATUS_FAILURE)
		    		totals[3]++;
		    	else if ( vol_hours.getSurvey().getOfficeStatus() == TrafficSurveyStatus.STATUS_SUSPECT)
		    		totals[4]++;
		}
		if ( options.rowsPerPage > 10 && numberOfRows % options.rowsPerPage == 0 )
		{
			HTMLTableRow rowSecondHeader = table.addBodyRow();
			setSecondHeader(rowSecondHeader);
		}
	}
	// Add totals to footer row.
	HTMLTableRow footer = table.getFooterRow(0);
	footer.setStyleClass("tdsubtitle1");
	footer.getRowStyle().textStyle.setTextAlign(CSS_Constants.right);
	// The notes column shows how many rows have QC notes, and the station column shows how many
	// rows there are.
	footer.getCell(options.getColumnOptions().getPosition(STColumnFields.notes)).setValue(countNotes);
	footer.getCell(options.getColumnOptions().getPosition(STColumnFields.File_Station_Id)).setValue(data.size());
	int col_FileTotal = options.getColumnOptions().getPosition(STColumnFields.File_Total);
	int col_NoSched = options.getColumnOptions().getPosition(STColumnFields.Sched_NoSched);
	
	footer.getCell(col_FileTotal).setValue(countFiles); //  files found
	// Merges the cells between the file total and the first status column into one; with all
	// groups shown that is 15 cells, columns 8 through 22.
	footer.setColSpan(col_FileTotal+1,col_NoSched-col_FileTotal-1, null);
	if ( options.colOptions.canShowGroup(STColumnFieldGroup.Schedule) )
	{
		// Writes the five status totals into the None through Sus columns (23 through 27 with all
		// groups shown), then the row count into the last column, which is the survey id column.
		for ( int p = 0; p < totals.length; p++ )
		{
			footer.getCell(col_NoSched + p).setValue(totals[p]);
			footer.getCell(col_NoSched + p).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
		}
		footer.getCell(footer.numberOfColumns()-1).setValue(data.size());
	}
	return table;
    }
    
    /**
     * Fills the group title row, with each visible group spanning its field count from where the
     * previous group ended, then fills the field label row. An exception while spanning is
     * ignored, which leaves that title unset.
     */
    private void createHeader(HTMLTableRow[] result) throws Exception
    {
		result[0].setStyleClass("tdtitle");	
		int startingCol = 0;
		for ( STColumnFieldGroup fg : STColumnFieldGroup.values() ) 
		{
			if ( options.colOptions.canShowGroup(fg))
			{
				int fieldsInGroup = options.colOptions.getFieldsInGroup(fg);
				try
				{
					result[0].setColSpan(startingCol, fieldsInGroup, fg.getFieldLabel(options.user));
				}
				catch ( Exception e)
				{
				}
				startingCol+=fieldsInGroup;
			}
		}
		setSecondHeader(result[1]);
    }
    
    /**
     * Writes each visible field's short label and tooltip into consecutive cells; createTable also
     * uses it for the repeated header rows. The index advances only for fields of shown groups,
     * which matches the positions from setFieldGroups.
     */
    private void setSecondHeader(HTMLTableRow result)
    {
    	result.setStyleClass("tdsubtitle");
	int index = 0;
	for ( STColumnFields f : STColumnFields.values() )
	{
		if ( options.colOptions.canShowGroup(f.getFieldGroup())) 
		{
			try {
				result.getCell(index).setValue(f.getFieldLabel(options.user));
				result.getCell(index).setTitle(f.title);
				} catch ( Exception e)
			{}
			index++;
		}
	}
    }

    private Object makeComment(ShortTermSurveyAnalysis.CommentCompiler cc)
    {
	if ( ! cc.hasComment() ) return null;
	String[] comments = cc.toArray();
	if ( comments.length == 1 ) return comments[0];
	HTMLSelect s = new HTMLSelect();
	s.addItems(comments,comments,null);
	return s;
    }
    
    
    
    /**
     * Shows at most 16 characters; longer text gets "..." appended and the full text as a tooltip,
     * so "Highway 401 Eastbound" appears as "Highway 401 East...". Returns 0 for null, leaving the
     * cell untouched, and 1 otherwise; callers read the result as the number of comments shown.
     */
    public static int truncateEllipsis(String commentValue, HTMLTableCell cell)
    {
	if ( commentValue == null ) return 0;
	if ( commentValue.length() > 16)
	{
	    cell.setValue(commentValue.substring(0, 16) + "...");
	    cell.setTitle(commentValue);
	}
	else
	{
	    cell.setValue(commentValue);
	}
	return 1;
    }
    /**
     * Chooses how a row's comments appear in one cell; each set returns how many comments it
     * displayed.
     */
    enum CommentDisplay
    {
	none {
	    public int set(ShortTermSurveyAnalysis.CommentCompiler cc, HTMLTableCell cell)
	    {
		return 0;
	    }
	},
	string
	{
	    public int set(ShortTermSurveyAnalysis.CommentCompiler cc, HTMLTableCell cell)
	    {
		return truncateEllipsis(cc.toArray()[0], cell);
	    }
	},
	/**
	 * Drops null entries and the literal text "null". A single remaining comment is shown as
	 * truncated text and two or more as a drop-down list; if none remain, the cell stays empty and
	 * 0 is returned.
	 */
	htmlselect
	{
	    public int set(ShortTermSurveyAnalysis.CommentCompiler cc, HTMLTableCell cell)
	    {
		String[] comments = cc.toArray();
		HTMLSelect s = new HTMLSelect();
		for ( String c: comments)
		    if ( c != null && ! c.equalsIgnoreCase("null") )
			s.addItem(c,c,false);
		if ( s.numberOfItems() == 1 )
		    truncateEllipsis(s.get(0).getValue(), cell); 
		else if ( s.numberOfItems() > 0 )
		    cell.setValue(s);
		return s.numberOfItems();
	    }
	};

	public abstract int set(ShortTermSurveyAnalysis.CommentCompiler comments, HTMLTableCell cell);

	/**
	 * No comment gives none, exactly one array entry uses plain text, and more entries use the
	 * list. If the chosen display writes nothing, none is returned anyway, so callers can test for
	 * none to know the cell is empty.
	 */
	public static CommentDisplay setCell(ShortTermSurveyAnalysis.CommentCompiler cc, HTMLTableCell cell)
	{
	    CommentDisplay result = null;
	    if ( ! cc.hasComment() ) return none;
	    if ( cc.numberOfCommentsInArray() == 1 )
		result = string;
	    else
		result = htmlselect;
	    int count = result.set(cc, cell);
	    if ( count == 0 ) return none;
	    return result;
	}
    }

	/**
	 * Fills one body row; index is the row's position in the table and is passed to the record and
	 * checkbox handlers. Every cell is found through its column position. A row whose analysis has
	 * no loaded files gets one merged error message across the date-to-trucks columns instead of
	 * the data columns.
	 */
	private void createHTMLAnalysisRow(ShortTermSurveyAnalysis vol_hours, int index, String datasourceName, HTMLTableRow result)
	{
	    
		result.getRowStyle().textStyle.setTextAlign(CSS_Constants.right);
	
		HTMLImage note = new HTMLImage(WimnetKeys.RES_DIR + "hinthelp.gif");   		
		String safeStationId = vol_hours.getSafeStationId();
		HTMLTableCell notesCell = result.getCell(options.getColumnOptions().getPosition(STColumnFields.notes)); 
		
		// The record click handler is attached whenever QC results exist, and the comments become
		// the icon's tooltip, but the icon itself is placed only for QC warnings or errors.
		if ( vol_hours.qcResult != null  )
		{
		    	if ( vol_hours.getComments().hasComment())
		    		note.setTitle(vol_hours.getComments().toString());
		    	if ( options.onClickRecord != null )
				notesCell.getActions().setOnClick(options.onClickRecord + "(this, " + index + ")");
			if ( vol_hours.qcResult.hasQCWarningOrError() )
				notesCell.setValue(note);
		}
		// The checkbox name carries the safe station id, so the submitted form can tell which
		// station it belongs to.
		HTMLInput checkbox = HTMLInput.newCheckbox("cb_" + safeStationId, null, false);
		if ( options.onChangeCheckbox != null)
		    checkbox.getActions().setOnChange(options.onChangeCheckbox + "(this, " + index + ")");
		result.getCell(options.getColumnOptions().getPosition(STColumnFields.checkBox)).setValue(checkbox);
			int col_StationID = options.getColumnOptions().getPosition(STColumnFields.File_Station_Id);
			result.getCell(col_StationID).setValue(vol_hours.getStationId());
			if ( options.onClickStation != null )
			{
				// The station id passes through jsLiteral because it sits inside a quoted
				// javascript string in an HTML attribute.
				result.getCell(col_StationID).getActions().setOnClick(options.onClickStation + "(this, '" +  jsLiteral(vol_hours.getStationId()) + "')");
				result.getCell(col_StationID).getCellStyle().generalStyle.setCursor("pointer");
			}
			// dsc
			int col_DSC = options.getColumnOptions().getPosition(STColumnFields.File_Station_dsc);
			result.getCell(col_DSC).setValue(vol_hours.dsc);
			
			// route ID or Road
			int col_RouteRoad = options.getColumnOptions().getPosition(STColumnFields.File_Station_route);
			// Uses the route id, falls back to the road name, and cuts the text to 16 characters.
			truncateEllipsis(vol_hours.routeID != null ? vol_hours.routeID : vol_hours.road, result.getCell(col_RouteRoad));
			int col_Comment = options.getColumnOptions().getPosition(STColumnFields.File_Comment);

			// Any displayed comment shades the cell as a warning. The comment click handler needs
			// a survey id, so rows without a survey get no handler.
			CommentDisplay comment = CommentDisplay.setCell(vol_hours.getComments(), result.getCell(col_Comment));
			if ( comment != CommentDisplay.none )
			{
			    setCellColor(EnumQCErrorLevel.warning, result.getCell(col_Comment));
			    
			}
			if ( vol_hours.hasSurvey() && options.onClickComment != null )
			{
				result.getCell(col_Comment).getActions().setOnClick(options.onClickComment + "(this, " + vol_hours.getSurvey().getSurveyId() + ")");
			}
			int col_FileCount = options.getColumnOptions().getPosition(STColumnFields.File_Total);
			int col_CountsDone = options.getColumnOptions().getPosition(STColumnFields.Counts);
			int col_ColDate = options.getColumnOptions().getPosition(STColumnFields.File_Month);
			int col_SchedMonth = options.getColumnOptions().getPosition(STColumnFields.Sched_Month);
			// Rows with loaded files get the full set of data columns; the else branch handles
			// rows whose files were not loaded or do not exist.
			if ( vol_hours.countLoadedFiles() > 0 )
			{
				
				if ( options.onClickFileCount != null )
				{
					String oncl = options.onClickFileCount + "(this, " + vol_hours.getWellalinId() + ", '" +  jsLiteral(vol_hours.getStationId()) 
							+ "', " + (vol_hours.hasSurvey() ? vol_hours.getSurvey().getSurveyId() : -1)
							+ ")";
					setClickableCell(result.getCell(col_FileCount), vol_hours.countLoadedFiles(), oncl);
				}
				// The date label is a localized month name, looked up by an id offset by the
				// current month, followed by the day and the year.
				String dataLinkLabel = options.getMessage(176 + vol_hours.getCurrentMonth()) + " " 
					+ vol_hours.getCurrentDay()  + " " + vol_hours.getCurrentYear();
				// With integrated QC on, the date becomes a link that opens the station's QC quick
				// report for that day in a new window.
				if ( options.showIntegratedQC )
				{
					HTMLAnchor dataLink = ViewStationHTMLAnchor.viewQuickReportQC(vol_hours.getStationId(), vol_hours.getCurrentYear(),vol_hours.getCurrentMonth(),vol_hours.getCurrentDay(),dataLinkLabel);
					dataLink.setToOpenNewWindow();
					result.getCell(col_ColDate).setValue(dataLink);
				}
				else
					result.getCell(col_ColDate).setValue(dataLinkLabel);
				result.getCell(col_ColDate).getCellStyle().textStyle.noWrap();
				setCellColor(vol_hours.qcResult.has(ShortTermQCRule.DataTimeliness), result.getCell(col_ColDate));
				int col_Duration = options.getColumnOptions().getPosition(STColumnFields.File_Duration);
	
				DayHour daysHours = vol_hours.convertHoursToDayHours();
				result.getCell(col_Duration).setValue(daysHours.toString());
	
				// The Counts cell shows "> 1" rather than a number when there are several counts,
				// and marks that as an error only when the options do not allow multiple counts
				// per station.
				int numberOfCounts = vol_hours.getNumberOfCounts();
				if ( numberOfCounts > 1 )
				{
					result.getCell(col_CountsDone).setValue("> 1");
					if ( ! options.allowsMultipleCounts() )
						setCellColor(EnumQCErrorLevel.error, result.getCell(col_CountsDone));
				}
				else
					result.getCell(col_CountsDone).setValue(numberOfCounts);  // poss 1 or 0
				setCellColor(vol_hours.qcResult.has(ShortTermQCRule.BelowMinHours), result.getCell(col_Duration));
				// AboveMaxHours can only overwrite the colour when BelowMinHours did not report
				// a warning or an error.
				if (vol_hours.qcResult.has(ShortTermQCRule.BelowMinHours) != EnumQCErrorLevel.error
					&& vol_hours.qcResult.has(ShortTermQCRule.BelowMinHours) != EnumQCErrorLevel.warning)
					setCellColor(vol_hours.qcResult.has(ShortTermQCRule.AboveMaxHours), result.getCell(col_Duration));
	
				int col_AADT = options.getColumnOptions().getPosition(STColumnFields.Vol_AADT);
				result.getCell(col_AADT).setValue(df0.format(vol_hours.getAADT()));
				setCellColor(vol_hours.qcResult.has(ShortTermQCRule.BelowMinAADT), result.getCell(col_AADT));
				// lane split and directions
				int col_Split = options.getColumnOptions().getPosition(STColumnFields.Vol_Pct_Split);
				// When file and station directions do not match, the direction codes are shown and
				// coloured by the mismatch rule instead of the split rule.
				if ( ! vol_hours.fileAndStationDirectionsMatch())
				{
					result.getCell(col_Split).setValue(vol_hours.getDirectionCodes());
					setCellColor(vol_hours.qcResult.has(ShortTermQCRule.FileAndStationDirsDontMatch), result.getCell(col_Split));
				}
				else
				{
					// With exactly two directions the split is shown as a percentage (0.55 shows
					// as "55"); otherwise the direction codes are listed.
					if ( vol_hours.getNumberOfFileDirections() == 2 )
					{
						double laneSplit = vol_hours.getLaneSplit();
						result.getCell(col_Split).setValue(df0.format(100.0*laneSplit));
					}
					else
					{
						result.getCell(col_Split).setValue(vol_hours.getDirectionCodes());
					}
					setCellColor(vol_hours.qcResult.has(ShortTermQCRule.DirSplitAllVehicles), result.getCell(col_Split));
				}
				// Previous-year columns are filled only when a comparison year exists and stay
				// blank otherwise.
				if ( vol_hours.previousAADT.AADTYear > 0 )
				{
				    	
					int col_PrevAADT = options.getColumnOptions().getPosition(STColumnFields.Vol_Prev_AADT);
					int col_PrevYear = options.getColumnOptions().getPosition(STColumnFields.Vol_Prev_Year);
					if (options.onClickVolumeHistory != null)
					{
			   		    String oncl = options.onClickVolumeHistory + "(this, '" + jsLiteral(vol_hours.getStationId()) + "')";
				    	    setClickableCell(result.getCell(col_PrevAADT), df0.format(vol_hours.previousAADT.AADT), oncl );
					}
					else
					    	result.getCell(col_PrevAADT).setValue(df0.format(vol_hours.previousAADT.AADT));
					// The previous AADT and its year are both coloured by the same
					// year-of-estimate rule.
					setCellColor(vol_hours.qcResult.has(ShortTermQCRule.CorrectYearForEstimate), result.getCell(col_PrevAADT));
					setCellColor(vol_hours.qcResult.has(ShortTermQCRule.CorrectYearForEstimate), result.getCell(col_PrevYear));
					int col_APRChange = options.getColumnOptions().getPosition(STColumnFields.Vol_Pct_APR_Change);
					result.getCell(col_APRChange).setValue(df2.format(vol_hours.growthFactorVolume()*100.0));
					setCellColor(vol_hours.qcResult.has(ShortTermQCRule.PreviousAADTChange), result.getCell(col_APRChange));
					
					result.getCell(col_PrevYear).setValue( vol_hours.previousAADT.AADTYear);
					
				}
				// Truck columns are filled only when the Trucks group is shown, because their
				// positions are -1 otherwise.
				if ( options.colOptions.canShowGroup(STColumnFieldGroup.Trucks))
				{
					if ( vol_hours.getAADTT() > 0 )
					{
						int col_Trucks = options.getColumnOptions().getPosition(STColumnFields.Trucks_AADTT);
						result.getCell(col_Trucks).setValue(df0.format(vol_hours.getAADTT()));
						// The truck cell is clickable only when a survey exists, because its
						// handler receives the survey id.
						if ( options.onClickTruckVol != null && vol_hours.hasSurvey() )
						{
							String oncl = options.onClickTruckVol + "(this, '" + jsLiteral(vol_hours.getStationId()) + "', " + vol_hours.getSurvey().getSurveyId() + ")";
							setClickableCell(result.getCell(col_Trucks), df0.format(vol_hours.getAADTT()), oncl );
						}
						else
							result.getCell(col_Trucks).setValue(df0.format(vol_hours.getAADTT()));
						int col_TrucksFraction = options.getColumnOptions().getPosition(STColumnFields.Trucks_Pct_Trucks);
						double truckPct = vol_hours.getFractionTrucks();
						// The truck fraction cell is coloured even when the fraction is zero and
						// the cell stays blank.
						setCellColor(vol_hours.qcResult.has(ShortTermQCRule.MaxTruckFraction), result.getCell(col_TrucksFraction));
						if ( truckPct > 0 )
						{
										
							// A fraction of 0.123 shows as "12.3".
							result.getCell(col_TrucksFraction).setValue(df1.format(truckPct*100.0));
							
							int col_TruckSplit = options.getColumnOptions().getPosition(STColumnFields.Trucks_Pct_Split);
							double laneSplitTrucks = vol_hours.getLaneSplitTrucks();
							result.getCell(col_TruckSplit).setValue(df0.format(100.0*laneSplitTrucks));
							setCellColor(vol_hours.qcResult.has(ShortTermQCRule.DirSplitTrucks), result.getCell(col_TruckSplit));
						}
						int col_cms = options.getColumnOptions().getPosition(STColumnFields.Trucks_cms);
						try {
							// The class mix link covers the station's files for this datasource:
							// the start is the latest first time among them, and the end is the
							// latest last time plus one day. With no files the range runs from 0
							// to one day past 1. Any failure while looking up the files leaves the
							// cell blank.
							TrafficDataFileList files = WimnetWebHelper.getWimnetService().getPs().getPsFileControl().getBySiteAndDatasource(vol_hours.getWellalinId(), datasourceName);	
							long fromDate = 0;
							long toDate = 1;	// don't get confused if there are no files
							for ( TrafficDataFile tdf : files )
							{
								if (tdf.getFirstTime() > fromDate ) fromDate = tdf.getFirstTime();
								if (tdf.getLastTime() > toDate ) toDate = tdf.getLastTime();	
							}
							toDate += TimeUtils.MSEC_IN_DAY;
							String oncl = options.onClickClassMixSplit + "(this, '" + jsLiteral(vol_hours.getStationId()) + "', " + fromDate + "," + toDate + ")";
							setClickableCell(result.getCell(col_cms), options.getMessage(469), oncl);
						}
						catch (Exception e)
						{
						    result.getCell(col_cms).setValue("");
						}
						
				
					}
		
					// Previous truck values need both a comparison year and a previous truck
					// volume above zero.
					if ( vol_hours.previousAADT.AADTYear > 0 && vol_hours.previousAADT.AADTT > 0)
					{
						int col_PrevTrucks = options.getColumnOptions().getPosition(STColumnFields.Trucks_Prev_AADTT);
						if ( options.onClickTruckHistory != null )
						{
						    String oncl = options.onClickTruckHistory + "(this, '" + jsLiteral(vol_hours.getStationId()) + "')";
						    setClickableCell(result.getCell(col_PrevTrucks), df0.format(vol_hours.previousAADT.AADTT),oncl );
						}
						else
						    result.getCell(col_PrevTrucks).setValue(df0.format(vol_hours.previousAADT.AADTT));
						int col_PrevTrucksFraction = options.getColumnOptions().getPosition(STColumnFields.Trucks_Prev_Pct_Trucks);
						result.getCell(col_PrevTrucksFraction).setValue(df1.format(vol_hours.previousAADT.fractionTrucks()*100.0));
						int col_TrucksAPRChange = options.getColumnOptions().getPosition(STColumnFields.Trucks_Pct_Trucks_APR_Change);
						result.getCell(col_TrucksAPRChange).setValue(df2.format(vol_hours.growthFactorTrucks()*100.0));
						setCellColor(vol_hours.qcResult.has(ShortTermQCRule.PreviousTruckChange), result.getCell(col_TrucksAPRChange));
					}
				}
			}
			else // no loaded files
			{
					// Rows without loaded files shade the station, comment, file count and counts
					// cells red.
					result.getCell(col_StationID).getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
					 if ( col_Comment > -1 ) result.getCell(col_Comment).getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
					result.getCell(col_FileCount).getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
					result.getCell(col_CountsDone).getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");

					// The file count still shows every file found; it is clickable when there are
					// files and a handler is set.
					if ( vol_hours.countFiles() > 0 && options.onClickFileCount != null)
					{
							String oncl = options.onClickFileCount + "(this, " + vol_hours.getWellalinId() + ", '" +  jsLiteral(vol_hours.getStationId()) 
							+ "', " + (vol_hours.hasSurvey() ? vol_hours.getSurvey().getSurveyId() : -1)
							+ ")";
							setClickableCell(result.getCell(col_FileCount), vol_hours.countFiles(), oncl);
					}
					else
						result.getCell(col_FileCount).setValue(vol_hours.countFiles());				

					// The error message spans from the date column up to, but not including, the
					// schedule month; with all groups shown that is 14 cells, columns 8 through
					// 21.
					int spanErr = col_SchedMonth - col_ColDate;  
					result.getCell(col_ColDate).setStyleClass("rederror");
					result.getCell(col_ColDate).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
					result.getCell(col_ColDate).getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
					// When files were returned but not loaded, the message gives their number;
					// otherwise a localized message fills the span.
					if ( vol_hours.countNotLoadedFiles() > 0 )
						result.setColSpan(col_ColDate, spanErr, vol_hours.countNotLoadedFiles() + " files returned but not loaded");
					else
						result.setColSpan(col_ColDate, spanErr, options.getMessage(1674));
			}	

		
			// Schedule cells use fixed offsets from Sched_Month: +1 None, +2 Wait, +3 Ok, +4 Err,
			// +5 Sus and +6 the survey id, matching the enum order.
			if ( options.colOptions.canShowGroup(STColumnFieldGroup.Schedule) )
			{	
			    	int START_SURV_COL = options.getColumnOptions().getPosition(STColumnFields.Sched_Month); 
				// Without a survey, the None column gets the unknown-status icon on yellow, and
				// the survey id column links to the station's survey history.
				if ( ! vol_hours.hasSurvey() )
				{
					result.getCell(START_SURV_COL + 1).setValue(StatusIcons.getSurveyStatusIconHTML(options.user, TrafficSurveyStatus.STATUS_UNKNOWN));
					result.getCell(START_SURV_COL + 1).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
					
					HTMLAnchor surveyHistoryLink = ViewStationHTMLAnchor.viewSurveyHistory(vol_hours.getStationId(), options.getMessage(1048)); 
					result.getCell(START_SURV_COL+6).setValue(surveyHistoryLink);
				}
				else 
				{	
					TrafficSurvey survey = vol_hours.getSurvey();
					// The month label is looked up by an id offset by element 1 of
					// getScheduledStartTime_YMDH().
					result.getCell(START_SURV_COL + 0).setValue(options.getMessage( 176 + survey.getScheduledStartTime_YMDH()[1]));
					int colToAddImage = 0;
					HTMLImage imageToAdd = StatusIcons.getSurveyStatusIconHTML(options.user, survey.getOfficeStatus());
	
					String[] onclicks = new String[4]; // wait, ok, err, sus
					String surveyScheduleColor = null;
					// The office status picks the column and background for the status icon. Any
					// status not listed leaves colToAddImage at 0, so no icon is placed.
					switch ( survey.getOfficeStatus() )
					{
						case STATUS_WAITING:
						{
							colToAddImage = START_SURV_COL + 2;
							surveyScheduleColor = "#E0E0FF";
							setOnclicks( onclicks, survey.getSurveyId(), TrafficSurveyStatus.STATUS_WAITING);
							break;
						}
						case STATUS_SUCCESS:
						{
							colToAddImage = START_SURV_COL + 3;	
							surveyScheduleColor = "#E0FFE0";
							setOnclicks( onclicks, survey.getSurveyId(), TrafficSurveyStatus.STATUS_SUCCESS);
							break;
						}
						case STATUS_FAILURE:
						{
							colToAddImage = START_SURV_COL + 4;	
							surveyScheduleColor = "#FFE0E0";
							setOnclicks( onclicks, survey.getSurveyId(), TrafficSurveyStatus.STATUS_FAILURE);
							break;
						}
						case STATUS_SUSPECT:
						{
							colToAddImage = START_SURV_COL + 5;	
							surveyScheduleColor = "#FFE0E0";
							setOnclicks( onclicks, survey.getSurveyId(), TrafficSurveyStatus.STATUS_SUSPECT);
							break;
						}
						default: break;
					}
					
				       
					if ( colToAddImage > 0 )
					{
						result.getCell(colToAddImage ).setValue(imageToAdd);
						result.getCell(colToAddImage ).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
						if ( surveyScheduleColor != null)
							result.getCell(colToAddImage ).getCellStyle().backgroundStyle.setBackgroundColor(surveyScheduleColor);
						// A recounted survey gets a red border and a tooltip that names the
						// previous survey id.
						if (survey.wasRecounted() )
						{
							 result.getCell(colToAddImage ).getCellStyle().boxStyle.borderStyle.setAll(2, "solid","red");
							 result.getCell(colToAddImage ).setTitle("Recounted " + survey.getPreviousSurveyId());
						}
					}
					// Each non-null handler goes to the column of its status, Wait through Sus, so
					// each of those four cells can request a change to its own status.
					for ( int i = 0; i < onclicks.length; i++ )
						if ( onclicks[i] != null )
						{
							result.getCell(START_SURV_COL + 2 + i).getActions().setOnClick(onclicks[i]);
						}

					// The link text is the survey id, replaced by the client survey id when
					// present. It is replaced again by the first device id when the options hide
					// the survey id and a device id exists.
					Object surveyText = survey.getSurveyId();
					if (survey.getClientSurveyId() != null ) surveyText = survey.getClientSurveyId();
					// show the device id instead when the survey id is not wanted
					if (!options.showSurveyIdOrDeviceId && survey.field.getDeviceId(0) != null)
						surveyText = survey.field.getDeviceId(0);
					HTMLAnchor surveyHistoryLink = ViewStationHTMLAnchor.viewSurvey(survey.getSurveyId(), surveyText);
					result.getCell(START_SURV_COL+6).setValue(surveyHistoryLink);
					// The survey id cell turns yellow when the analysis reports that its files are
					// not bound to the survey.
					ShortTermSurveyAnalysis.FilesBoundToSurveyStatus fabtss = vol_hours.getFilesBoundToSurveyStatus(); 
					if ( fabtss == ShortTermSurveyAnalysis.FilesBoundToSurveyStatus.filesnotbound )
						result.getCell(START_SURV_COL+6).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
				}
			}
	}
	/**
	 * Fills one handler for each status with a non-negative id, stored at that id; the array has
	 * four slots, so ids must lie from 0 to 3. Each handler gets the survey id, the target status
	 * id and the current status id. Nothing is set when no status handler name is configured.
	 */
	private void setOnclicks(String[] onclicks, int surveyID, TrafficSurveyStatus currentStatus )
	{
		if ( options.onClickStatus == null ) return;
		for ( TrafficSurveyStatus sc : TrafficSurveyStatus.values())
		{
			if ( sc.getStatusId() >= 0)
				onclicks[sc.getStatusId()] = options.onClickStatus + "(this," + surveyID + "," + sc.getStatusId() + "," + currentStatus.getStatusId() + ")";	
		}
		
	}
	/**
	 * Gives the cell the tdclickable style, its value and its click handler.
	 */
	private void setClickableCell(HTMLTableCell cell, Object value, String onclick)
	{
		cell.setStyleClass("tdclickable");
		cell.setValue(value);
		cell.getActions().setOnClick(onclick);
	}
	// Encodes a value for use inside a single-quoted javascript string within an HTML attribute
	private static String jsLiteral(Object value)
	{
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for ( int i = 0; i < s.length(); i++ )
		{
			char c = s.charAt(i);
			if ( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
				|| c == '_' || c == '.' || c == '-' || c == ' ' )
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}
	/**
	 * Shades a cell green for ok, yellow for warning and red for error. Null or any other level
	 * leaves the cell as it is, so a later call can still colour it.
	 */
	private void setCellColor(EnumQCErrorLevel level, HTMLTableCell cell)
	{
	    	if ( level == null  ) return;
		switch ( level )
		{
		    	case ok:
		    	    cell.getCellStyle().backgroundStyle.setBackgroundColor("#E0FFE0");
		    	    break;
			case warning:
			    cell.getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
			    break;
			case error:
			    cell.getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
			    break;
			default: break;
		}
	}
	/**
	 * Cache file name inside the user's report folder; writing and reading both use it.
	 */
	private static String CACHE_ANALYSIS_FILE = "_cachedata.txt";
	/**
	 * Reads the cached analysis records for the user and datasource, and returns an empty list
	 * when no cache file exists. If loading fails, the file is deleted before the exception is
	 * rethrown, so the next call finds no file and returns an empty list.
	 */
	public static List<SurveyAnalysisId> getSurveyAnalysisRecsFromCache(User user, String datasourceName) throws Exception
	{
	    	Configuration.Key_And_Folder keyThing = getKeyThing(user, datasourceName);
	    	File dataFile = keyThing.newTempFile(CACHE_ANALYSIS_FILE);
	    	if ( ! dataFile.exists()) return new ArrayList<SurveyAnalysisId>();
	    	SurveyAnalysisCacheFileIO io = new SurveyAnalysisCacheFileIO();
	    	try {
	    		return io.load(dataFile);
	    	}
	    	catch (Exception ex )
	    	{
	    	    dataFile.delete();
	    	    throw ex;
	    	}
	}

    	/**
    	 * A flat record of one analysis as read back from the cache file, with station, survey,
    	 * file and AADT details.
    	 */
    	public static class SurveyAnalysisId
	{
	    	public int id;
		public int siteId;
		public String stationId;
		public String comments;
		public int numberOfDirectionsInStations; 	
    		public final ArrayList<Long> fileIds = new ArrayList<Long>();
		/**
		 * Two-element array holding the station location.
		 */
		public final double latlng[] = new double[2];
		public long surveyDate;
		public int surveyId;
		public TrafficSurveyStatus surveyStatus;
		public String surveyDeviceId;
		public long fileDate;
		public final AADT_Info adt = new AADT_Info(); 
		public double vol_pctsplit;
		public final AADT_Info aadt_prev = new AADT_Info();
		public double truck_pctsplit;
		public String errors;
		
		public TrafficSurveyStatus getStatus() { return surveyStatus; }
		public int numFiles() { return fileIds.size(); }
		/**
		 * Builds tooltip text to go inside a javascript string: each "\\n" appends a backslash and
		 * an n, which the javascript string turns into a line break. AADT values are rounded with
		 * Math.rint, which rounds halves to even, so 1234.5 shows as 1234. The previous AADT,
		 * count date, device id and notes are added only when present.
		 */
		public String getCommentAsJavascript()
		{
		    StringBuilder result = new StringBuilder();
		    result.append("ADT: ");
		    result.append((int)Math.rint(adt.AADT));
		    if ( aadt_prev.AADT > 0 ) 
		    {
			result.append("\\n");
			result.append(aadt_prev.AADTYear);
			result.append(": ");
			result.append((int)Math.rint(aadt_prev.AADT));
		    }
		    if ( fileDate > 0)
		    {
			result.append("\\nCounted: ");
			result.append(fileDate);
		    }
		    if ( surveyDeviceId != null )
		    {
			result.append("\\nDevice ID: ");
			result.append(surveyDeviceId);
		    }
		    if ( comments != null  )
		    {
			result.append("\\nNotes: ");
			result.append(comments);
		    } 
		    
		    return result.toString();
		}
		/**
		 * Short label holding only the current ADT, rounded the same way.
		 */
		public String getLabelAsJavascript()
		{
		    StringBuilder result = new StringBuilder();
		    result.append("ADT: ");
		    result.append((int)Math.rint(adt.AADT));
		    return result.toString();    
		}
		
	
	}




}
