/*
 * Builds an HTML status table of data sources and writes it to a Writer, optionally keeping a CSV
 * copy in a per-user report folder. The constructor sets option flags from the license and the
 * security broker; callers may then change the public options before calling printTable.
 * createTable loads the data sources for the chosen years, groups them by group title through
 * DS_GroupList, and sorts the groups. Each group gets an optional break row, a title row, a
 * subtitle row, one row per data source from createDSRow, and a summary row. Header, data and
 * summary rows share one column layout: three leading cells, then the seven count cells written by
 * setCentralHeaders or setCentralvalues from offset 3.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.TrafficServerSecuredResource;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.BasicTrafficFileDecoder;
import com.wellalin.traffic.processor.DS_Cache;
import com.wellalin.traffic.processor.DataLoader;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DataSourceProperties;
import com.wellalin.traffic.report.cache.ReportCacheKey;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.apputils.CopyUtils;

import java.io.File;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class DatasourceSummaryTable {
	/**
	 * Formats percentages and sizes to one decimal place, e.g. 12.345 becomes "12.3".
	 */
	private DecimalFormat df1= new DecimalFormat("0.0");
	/**
	 * Width of the count block; setCentralHeaders and setCentralvalues each write exactly seven
	 * cells, so changing this means changing both methods and COLSPAN.
	 */
	private int NUMBER_OF_CENTRAL_COLS=7;
	
	/**
	 * Final but mutable: callers set year, getRegular, getArchived and the other fields after
	 * construction and before printTable.
	 */
	public final DatasourceSummaryTableOptions options;


	/**
	 * Station links and survey analysis follow the license; status editing follows the broker's
	 * write check on DATASOURCES.
	 */
	public DatasourceSummaryTable(User user) {
		options=new DatasourceSummaryTableOptions(user);
		options.showStationsLink=WimnetWebHelper.getWimnetService().getLicense().hasAADT();
		options.showSurveyAnalysis=WimnetWebHelper.getWimnetService().getLicense().hasSurveys();
	    // If the write check throws, the user gets the read-only view with no status selector.
	    try{
	    	options.hasDSWriteAccess=WimnetWebHelper.getWimnetService().getSecurityBroker().hasWriteAccess(options.user, TrafficServerSecuredResource.DATASOURCES);
	    } catch (Exception e){
	    	options.hasDSWriteAccess=false;
	    }
	}
	
	/**
	 * Builds the table once and reuses it for both HTML and CSV. Returns the report folder's key,
	 * whether or not a CSV was requested.
	 */
	public ReportCacheKey printTable(Writer out, String downloadableReportFile) throws Exception{
		Configuration.Key_And_Folder keyThing=WimnetWebHelper.getWimnetService().getConfiguration().makeUserReportFolder(options.user, "status", true);
		HTMLTable table = createTable();
		File htmlFile = keyThing.newTempFile("result.html");
		// The finally removes the temporary HTML file even when rendering or copying throws.
		try {
			HTMLRenderer.render(htmlFile, table);
			CopyUtils.copyAsText(htmlFile, out);
		} finally {
			htmlFile.delete();
		}

		// The CSV stays in the report folder under the requested name. With no name given, the
		// whole folder is removed instead.
		if (downloadableReportFile != null) {
			File csvFile = keyThing.newTempFile(downloadableReportFile);
			HTMLRenderer.renderTableAsCSV(csvFile, table, true);
		} else {
			keyThing.reportToFolder.delete();
		}
		return keyThing.key;
	}
	
	private HTMLTable createTable() throws Exception {
		// 3 leading cells, 3 maintenance cells and 1 analysis cell plus the 7 count cells give 14
		// columns, or 15 with the stations column.
		int COLSPAN = 7+NUMBER_OF_CENTRAL_COLS;
		if (options.showStationsLink){
			COLSPAN++;
		}

		DataLoader dataLoader=WimnetWebHelper.getWimnetService().getDataloader();
		int[] dsYears=null;
		// Year 0 means every year the data loader reports for this user.
		if (options.year==0)
			dsYears=dataLoader.getDataSourceYears(options.user);
		else
			dsYears=new int[]{options.year};
		
		//Load list of DS...
		DS_GroupList dsGroups=new DS_GroupList(options.user);
		// Walks dsYears from the last element to the first, so data sources enter each group in
		// that year order; the year-change styling below depends on this order.
		for (int yrIndex=dsYears.length-1;yrIndex>=0;yrIndex--){
			Iterator<String> names=dataLoader.getDataSourceNamesForYear(options.getRegular, options.getArchived, dsYears[yrIndex], options.user);
			//group datasources by group title / survey project.
			while (names.hasNext()){
				String name=names.next();
				DataSource ds=dataLoader.getDataSource(name);
				dsGroups.add(ds);
			}
		}

		//summaries....
		DS_Cache.DS_SummaryLine dsTotal=new DS_Cache.DS_SummaryLine();
		HTMLTable result = new HTMLTable(0,0,0,COLSPAN);
		result.setId(options.domID);
		result.setStyleClass(options.tableStyle());
		// Counts groups already rendered so the break row goes only between groups, never before
		// the first.
		int numberOfDSGroupsAdded=0;
		// Orders groups by title through DS_Group.compareTo; row order inside each group is
		// unchanged.
		dsGroups.sortByName();
		for (int d=0;d<dsGroups.size();d++){
			DS_Group dsG=dsGroups.get(d);
			dsTotal.add(dsG.getTotals());
			// Alternates row shading within a group and restarts for each group, so every group's
			// first row is "tddataoff".
			boolean bgstyle=false;
			// 0 marks that no row has been written yet. A later row whose year differs from the
			// row before it gets the extra "dsnewyear" class.
			int previousYear=0;
			if (dsG.datasources.size()>0){
				// Set once per group and not reset per data source. A survey row with survey
				// analysis off keeps the previous row's value, e.g. PermsToFileSummary after a
				// regular row, or AddBlank if it comes first.
				AnalysisLinkType analysisLinkColType=AnalysisLinkType.AddBlank;
				if (options.rowBreakStyle!=null && numberOfDSGroupsAdded>0)
					result.addBodyRow().setStyleClass(options.rowBreakStyle);
				numberOfDSGroupsAdded++;
				// Arguments are evaluated left to right, so the title row is added to the table
				// before the subtitle row.
				createHeaderCols(result.addBodyRow(),dsG.title,result.addBodyRow(), options.showStationsLink, options.user);
				for (int i=0;i<dsG.datasources.size();i++){
					DataSource ds=dsG.datasources.get(i);
    				if (ds.getProps().isSurveyData()){
    				    if (options.showSurveyAnalysis){
    				    	analysisLinkColType=AnalysisLinkType.ShortTermAnalysis;
    				    }
    				}else{
			        		analysisLinkColType=AnalysisLinkType.PermsToFileSummary;
    				}
    				boolean yearHasChanged=false;
    				if (previousYear!=0 && ds.getProps().getYear()!=previousYear){
    					yearHasChanged=true;
    				}
    				previousYear=ds.getProps().getYear();
    				boolean wasLastDSToProcess=false;
    				DataSource.DSProcessResult lastDSProcessResult=null;
    				// The process result is fetched only for the data source that was processed
    				// last, and only when highlighting is enabled.
    				if (options.highlightLastProcessedFile){
    					wasLastDSToProcess=dataLoader.getPerformanceCheck().wasLastDSToProcess(ds.getName());
    					if (wasLastDSToProcess)
    						lastDSProcessResult=dataLoader.getPerformanceCheck().lastDSProcessingResult();
    				}

    				HTMLTableRow dsRow= result.addBodyRow();
    				if (bgstyle){
    			    	dsRow.setStyleClass(yearHasChanged?"tddataon dsnewyear":"tddataon");
    				}else{
    					dsRow.setStyleClass(yearHasChanged?"tddataoff dsnewyear":"tddataoff");
    				}
                    createDSRow(dsRow, ds,wasLastDSToProcess, lastDSProcessResult, options.showStationsLink, analysisLinkColType, options.hasDSWriteAccess, options.user);
    				bgstyle=!bgstyle;
				}
			}
			// A summary row appears only for groups of two or more data sources. The group index
			// becomes the cell id prefix, e.g. "0_w" for the first group.
			if (dsG.datasources.size()>1){
				//DS summary row...
				createDSSummary(result.addBodyRow(), Integer.toString(d), dsG);
			}
		}
		if (dsGroups.size()>1){
		}
        return result;
	}
	
	/**
	 * Groups built by DS_GroupList.add always have a non-null title, which compareTo relies on.
	 */
	class DS_Group implements Comparable<DS_Group>{
		public String title;
	    public ArrayList<DataSource> datasources=new ArrayList<DataSource>();
	    
	    /**
	     * Sums the stats summary of every data source in the group. A data source whose summary
	     * throws is skipped, so the totals cover only the rest.
	     */
	    public DS_Cache.DS_SummaryLine getTotals(){
	    	DS_Cache.DS_SummaryLine result= new DS_Cache.DS_SummaryLine();
    	    for (DataSource ds: datasources){
    	    	  try{result.add(ds.getStatsSummary());}catch(Exception e){
    	    	  }
    	    }
    	    return result;
	    }
		@Override
		public int compareTo(DS_Group o) {
			return title.compareTo(o.title);
		}
	}
	
	/**
	 * Keeps groups in insertion order until sortByName. The index maps each title to its group, so
	 * data sources with the same title share one group.
	 */
	class DS_GroupList{
		private ArrayList<DS_Group> dsGroups=new ArrayList<DS_Group>();
		private HashMap<String, DS_Group> index=new HashMap<String, DS_Group>();
		private User user;

		  
		private DS_GroupList(User user) {
			this.user = user;
		}

		public void add(DataSource ds){
			String title=ds.getProps().getDatasourceGroupTitle();
			// With no group title, survey and regular data sources fall into one of two localized
			// default groups.
			if (title==null){
				title=(ds.getProps().isSurveyData())?LanguageLabel.getMessage(1462, user):LanguageLabel.getMessage(1463, user);
			}
			DS_Group grp=index.get(title);
			if (grp==null){
				grp=new DS_Group();
				grp.title=title;
				dsGroups.add(grp);
				index.put(grp.title, grp);
			}
			grp.datasources.add(ds);
		}
		public int size(){
			return dsGroups.size();
		}
		public DS_Group get(int index){
			return dsGroups.get(index);
		}
		public void sortByName(){
			Collections.sort(dsGroups);
		}
	}
	
	/**
	 * The title row spans every column of the subtitle row. The subtitle labels follow the
	 * data-row layout: cells 0 to 2, the seven count headers from cell 3, one label spanning the
	 * three maintenance cells, then analysis and optional stations.
	 */
	private void createHeaderCols(HTMLTableRow titleRow, String title, HTMLTableRow subtitleRow, boolean showStationsLink, User user){
		//add description title..
    	titleRow.setStyleClass("tdtitle");
    	titleRow.setColSpan(0, subtitleRow.numberOfColumns(), title);
    	
    	int cell=0;
    	subtitleRow.getCell(cell).setValue(LanguageLabel.getMessage(169, user));
    	cell++;
        subtitleRow.setStyleClass("tdsubtitle");
    	subtitleRow.getCell(cell).setValue(LanguageLabel.getMessage(1052, user));
    	cell++;
    	subtitleRow.getCell(cell).setValue(LanguageLabel.getMessage(228, user));
    	cell++;
    	//LOADED
    	setCentralHeaders(subtitleRow, cell, user);
    	cell+=NUMBER_OF_CENTRAL_COLS;
    	
    	// A span of three covers file list, advanced file list and metadata, so cell moves forward
    	// three times.
    	subtitleRow.setColSpan(cell,3, LanguageLabel.getMessage(497, user));
    	cell+=1;    
    	cell+=1;    
    	cell+=1;    
    	subtitleRow.getCell(cell).setValue(LanguageLabel.getMessage(1101, user));
    	cell++;    
    	if (showStationsLink){
        	subtitleRow.getCell(cell).setValue(LanguageLabel.getMessage(391, user));
        	cell++;
    	}
	}
	
	/**
	 * Fills cells in the same order as createHeaderCols. Any exception in the outer try marks the
	 * row red and replaces everything after cell 0 with the error message.
	 */
	private void createDSRow(HTMLTableRow result, DataSource ds, boolean wasLastToProcess, DataSource.DSProcessResult lastDSProcessResult, boolean hasStationLink, AnalysisLinkType analysisLinkCol, boolean hasDSWriteAccess, User user) throws Exception{
    	DataSourceProperties datasource=null;
    	try {
    		datasource= ds.getProps();
    		// A non-null work state later replaces count cells 3 and 4 with a bold red message.
    		String workState= ds.getWorkState(options.user);
	    	//_________Year_
	    	int cell=0;
	    	result.getCell(cell).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
	    	result.getCell(cell).setValue(datasource.getYear());

	    	//_________Description_
	    	cell++;
	    	HTMLAnchor anchor=ViewStationHTMLAnchor.viewDatasource(ds.getName(), datasource.getDescription());
	    	result.getCell(cell).setValue(anchor);
	    	result.getCell(cell).getCellStyle().textStyle.noWrap();
	    	if (ds.getProps().getOwnerGroup()!=null && ds.getProps().getOwnerGroup().length()>0){
	    		result.getCell(cell).setTitle("Owned by: "+ds.getProps().getOwnerGroup());
	    	}
	    	
	        //---- resume / pause-----
	    	cell++;
	    	result.getCell(cell).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
	    	// Without write access the status cell stays empty but still takes its column.
	    	if (hasDSWriteAccess){
		    	HTMLSelect  select=new HTMLSelect();
		    	select.setName("isready");
		    	// The style class reflects the current status. On change, the page's
		    	// toggleProcReady receives the data source name and the chosen value.
		    	select.setStyleClass("cbisready_"+datasource.getStatus());
	            select.setTitle(LanguageLabel.getMessage(228, user));
	    		select.getActions().setOnChange( "toggleProcReady('"+datasource.getName()+ "', this.value)");
		    	
		    	// Archived data sources can only be set to stopped or archived; the others can
		    	// also be set to active.
		    	if (datasource.isArchived()){
		    		select.addItems(new Object[]{DataSourceProperties.DSStatus.stopped,DataSourceProperties.DSStatus.archived}, new String[]{
	            			options.getMessage(DataSourceProperties.DSStatus.stopped),
	            			options.getMessage(DataSourceProperties.DSStatus.archived)
	            			}, datasource.getStatus());
		    	}else{
		    		select.addItems(new Object[]{DataSourceProperties.DSStatus.active,DataSourceProperties.DSStatus.stopped,DataSourceProperties.DSStatus.archived}, new String[]{
	            			options.getMessage(DataSourceProperties.DSStatus.active),
	            			options.getMessage(DataSourceProperties.DSStatus.stopped),
	            			options.getMessage(DataSourceProperties.DSStatus.archived)
	            			}, datasource.getStatus());
		    	}
		    	result.getCell(cell).setValue(select);
	    	}
	        //-----loaded..
			cell++;
			DS_Cache.DS_SummaryLine summaryCount=ds.getStatsSummary();
			setCentralvalues(summaryCount,ds.getName(), result, cell);
			// The highlight falls on the count cell matching the last result: load error on
			// cell+1, QC error on cell+2, completed on cell+3, and cell+0 (waiting) when no result
			// is known. Any other status gets no highlight.
			if (wasLastToProcess){
				if (lastDSProcessResult!=null){
					switch(lastDSProcessResult.status){
					case LOAD_ERROR:
						highlightCell(result.getCell(cell+1));
						break;
					case QC_ERROR:
						highlightCell(result.getCell(cell+2));
						break;
					case COMPLETED:
						highlightCell(result.getCell(cell+3));
					}
				}else{
					highlightCell(result.getCell(cell+0));
				}
			}

			//Maintenance...
	        //_________browse, advanced_
			//-----------------File List-----------------
			cell+=NUMBER_OF_CENTRAL_COLS;
			result.getCell(cell).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
			result.getCell(cell).getCellStyle().textStyle.noWrap();
			anchor=ViewStationHTMLAnchor.viewDSFiles(ds.getName(), false, true,true, options.getMessage(1376));
    		result.getCell(cell).setValue(anchor);

	        //_________FileList (Advanced)_
		    cell++;
	    	result.getCell(cell).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
	    	anchor=ViewStationHTMLAnchor.viewDSFiles(ds.getName(), true, false, false, options.getMessage(1377));
	    	// With the default limit of 50000, a data source with 50000 or more loaded files gets
	    	// no advanced file-list link.
	    	if (summaryCount.getTotalLoaded()<options.MAX_FILE_LIST){
		    	result.getCell(cell).setValue(anchor);
	    	}
	    	
	    	//-------- metadata---------
	    	try{
		    	// Advancing first keeps later columns aligned even when the decoder lookup or
		    	// instantiation throws and the cell stays empty.
		    	cell++;
		        String fileDecoderClassName= WimnetWebHelper.getWimnetService().getFileReaders().doQuery(ds.getProps().getDecoder()).pclassname;
	    		// The decoder is instantiated by reflection only to read its info flag; a metadata
	    		// link is shown only when it can extract tabular metadata.
	    		BasicTrafficFileDecoder reader=(BasicTrafficFileDecoder) Class.forName(fileDecoderClassName).newInstance();
		    	if (reader.getInfo().canExtractTabularMetaData){
		    		//display link to metadata file.
                    anchor=ViewStationHTMLAnchor.viewDSMetaData(ds.getName(), "html", null, true, options.getMessage(1535));
                    anchor.setToOpenNewWindow();
                    result.getCell(cell).setValue(anchor);
                    result.getCell(cell).getCellStyle().textStyle.noWrap();
		    	}
	    	}catch(Exception e){
	    		
	    	}
	    	
	    	//Analysis Type
	    	if (analysisLinkCol!=AnalysisLinkType.NoColumn){
	    		// AddBlank leaves a null value in the analysis cell, so the column still exists
	    		// for groups with no analysis link.
	    		switch (analysisLinkCol){
	    			case AddBlank:
		    			anchor=null;
		    			break;
	    			case PermsToFileSummary:
	    				anchor=ViewStationHTMLAnchor.viewDSFilesSummary(ds.getName(), options.getMessage(2151));
	    				break;
	    			case ShortTermAnalysis:
	    				anchor=ViewStationHTMLAnchor.viewDSAnalysis(ds.getName(), summaryCount.surveyProjectDescription);
	    				break;
	    		}
		    	cell++;
		    	result.getCell(cell).setValue(anchor);
		    	result.getCell(cell).getCellStyle().textStyle.noWrap();
	    	}
	    	
	    	//---link to stations 
	    	if (hasStationLink){
	    		String stationLink=null;
	    		// Survey analysis rows show actual against expected stations, e.g. "3 of 5"; other
	    		// rows show only the actual count.
	    		if (analysisLinkCol==AnalysisLinkType.ShortTermAnalysis){
	    			stationLink=summaryCount.numberOfStations_Actual+" of "+summaryCount.numberOfStations_Expected;
	    		}else{
	    			stationLink=Integer.toString(summaryCount.numberOfStations_Actual);
	    		}
		    	cell++;
	    		anchor=ViewStationHTMLAnchor.viewDSFilesStations(ds.getName(), stationLink);
	    		result.getCell(cell).setValue(anchor);
		    	result.getCell(cell).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
		    	result.getCell(cell).getCellStyle().textStyle.noWrap();
	    	}
	    	if (workState!=null){
	    		// Spans cells 3 and 4, the waiting and load-failure counts, with the work state
	    		// text.
	    		result.setColSpan(3, 2, workState);
	    		result.getCell(3).getCellStyle().textStyle.noWrap();
	    		result.getCell(3).setStyleClass("rederror");
	    		result.getCell(3).getCellStyle().fontStyle.setBold();
	    	}
    	}catch (Exception ex){
    		result.setStyleClass("rederror");
    		// In the error row, cell 0 holds a link labelled with the data source name instead of
    		// the year.
    		HTMLAnchor anchor=ViewStationHTMLAnchor.viewDatasource(ds.getName(),ds.getName());
    		result.getCell(0).setValue(anchor);
			// Spans from cell 1 to the end, e.g. 14 cells in a 15-column row.
			result.setColSpan(1, result.numberOfColumns()-1, ex.getMessage());
    	}
	}

	/**
	 * The label spans the first three cells so the totals line up under the count headers at cell
	 * 3. dsGroupId prefixes the cell ids.
	 */
	private void createDSSummary(HTMLTableRow result, String dsGroupId, DS_Group DS_perm){
		//Summary row
		result.setStyleClass("tdsubtitle");
		int cell=3;
		DS_Cache.DS_SummaryLine summaryCount=DS_perm.getTotals();
		result.setColSpan(0, cell, "Summary of "+DS_perm.title);
		result.getCell(0).getCellStyle().fontStyle.setBold();
		result.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    	//add total line
		setCentralvalues(summaryCount, dsGroupId, result,cell);
    }
	
	/**
	 * Same layout as the group summary, with a blank label and "total" as the id prefix.
	 */
	private void createDSTotal(HTMLTableRow result, DS_Cache.DS_SummaryLine summaryCount){
    	//add total line
    	int cell=3;
    	result.setColSpan(0, cell, null);
		//Total Summary row
   		setCentralvalues(summaryCount, "total", result,cell);
    }
	
	/**
	 * Writes cells cell to cell+6, each with an id made from the prefix and a one-letter suffix,
	 * so page script can find a count by group and column.
	 */
	private void setCentralvalues(DS_Cache.DS_SummaryLine summaryCount, String dsGroupId, HTMLTableRow result, int cell){
		result.getCell(cell+0).setId(dsGroupId+"_w");
    	result.getCell(cell+0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    	result.getCell(cell+0).getCellStyle().backgroundStyle.setBackgroundColor("#FFFFFF");
		result.getCell(cell+0).setValue(summaryCount.waiting);

		result.getCell(cell+1).setId(dsGroupId+"_l");
    	result.getCell(cell+1).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    	result.getCell(cell+1).getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
		result.getCell(cell+1).setValue(summaryCount.failLoad);

		result.getCell(cell+2).setId(dsGroupId+"_q");
    	result.getCell(cell+2).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    	result.getCell(cell+2).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
		result.getCell(cell+2).setValue(summaryCount.failQuality);

		result.getCell(cell+3).setId(dsGroupId+"_c");
    	result.getCell(cell+3).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    	result.getCell(cell+3).getCellStyle().backgroundStyle.setBackgroundColor("#E0FFE0");
		result.getCell(cell+3).setValue(summaryCount.completed);

		result.getCell(cell+4).setId(dsGroupId+"_t");
    	result.getCell(cell+4).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
		result.getCell(cell+4).setValue(summaryCount.getTotalFiles());
		// The last-load tooltip is added only when a load event time is recorded (greater than
		// zero).
		if (summaryCount.lastLoadEvent>0L){
	    	result.getCell(cell+4).setTitle("Last load: "+TimeUtils.runTime(summaryCount.timeSinceLastLoadEvent()).toHM());
		}

		result.getCell(cell+5).setId(dsGroupId+"_p");
    	result.getCell(cell+5).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    	// Divides only when there are files, so an empty data source leaves the percentage blank;
    	// 45 loaded of 60 gives "75.0".
    	if (summaryCount.getTotalFiles()>0)
    		result.getCell(cell+5).setValue(df1.format(100.0*summaryCount.getTotalLoaded()/summaryCount.getTotalFiles()));

		result.getCell(cell+6).setId(dsGroupId+"_s");
    	result.getCell(cell+6).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
    	// Divides lengthOfDataFiles by one million, e.g. 2,500,000 gives "2.5".
    	result.getCell(cell+6).setValue(df1.format(summaryCount.lengthOfDataFiles/1.0e6));
		
	}
	
    /**
     * The seven labels must stay in the order of the values written by setCentralvalues.
     */
    private void setCentralHeaders(HTMLTableRow subtitleRow, int cell, User user){
    	subtitleRow.getCell(cell++).setValue(LanguageLabel.getMessage(505, user));
    	subtitleRow.getCell(cell++).setValue(LanguageLabel.getMessage(507, user));
    	subtitleRow.getCell(cell++).setValue(LanguageLabel.getMessage(707, user));
    	subtitleRow.getCell(cell++).setValue(LanguageLabel.getMessage(506, user));
    	subtitleRow.getCell(cell++).setValue(LanguageLabel.getMessage(174, user));
		subtitleRow.getCell(cell++).setValue("%");
		subtitleRow.getCell(cell++).setValue(LanguageLabel.getMessage(1737, user));
    }
    
    private void highlightCell(HTMLTableCell cell){
    	cell.getCellStyle().fontStyle.setBold();
		// Draws a solid gray border of width 2 on all sides, on top of the bold font.
		cell.getCellStyle().boxStyle.borderStyle.setAll(2, "solid", "gray");
    }

    /**
     * createTable assigns only AddBlank, PermsToFileSummary and ShortTermAnalysis; NoColumn is the
     * one value that drops the analysis cell in createDSRow.
     */
    enum AnalysisLinkType{NoColumn, AddBlank, PermsToFileSummary, ShortTermAnalysis}
    
	public static class DatasourceSummaryTableOptions extends WidgetOptions {
		/**
		 * The private constructor lets only the enclosing table create options, and sets the
		 * default table style classes.
		 */
		private DatasourceSummaryTableOptions(User user) {
			super(user);
			styleClass="tablelist dstable";
		}

		/**
		 * The default is overwritten by the table constructor with the broker's answer.
		 */
		protected boolean hasDSWriteAccess=true; //to check if user can change status (run/pause/resume)
		public boolean highlightLastProcessedFile=true;
		public boolean showStationsLink=false; //flags whether to show the stations link
		public boolean showSurveyAnalysis=false; //allows user to show the results of anlysis of survey data
		
		public String tableStyle() {
			return styleClass;
		}
		/**
		 * When set, an empty row with this class separates consecutive groups.
		 */
		public String rowBreakStyle=null; //this is the css style class for a row to indicate a break inb the row...		
		/**
		 * 0 selects all years; any other value restricts the table to that year.
		 */
		public int year; //if you want to restict ds summary to a particular year
		/**
		 * getRegular and getArchived are passed straight to the data loader's name query for each
		 * year.
		 */
		public boolean getRegular; //including non-archived, regular datasources
		public boolean getArchived; //including archived datasources
		public int MAX_FILE_LIST=50000; //the advanced file list link is only shown below this number of loaded files
		public boolean showIntegratedQC=false;
	}
}
