/*
 * Builds the HTML table of traffic data files for one datasource, listing files not yet loaded,
 * files already loaded and, on request, received files that could not be matched to a station.
 * printTable reads the request parameters into DSFileInfoParams and picks the optional columns in
 * ShowWhatFields from the licence and the decoder. It then fills a PrintTableResult through
 * selectFiles and builds the table row by row through convertToTable, makeRow and
 * makeUnknownError. The table is written to a file in the user's report folder and copied to the
 * writer. The progress meter is updated at each stage.
 */
package com.wellalin.traffic.tagext.laf;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.processor.VehicleFileDefinition;
import com.wellalin.traffic.qa.EnumQCErrorLevel;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.apputils.CopyUtils;
import com.ixnovia.io.StringTool;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DatasourceFileInfoLink
{
	/**
	 * Options for this widget; the constructor is private, so instances are made only by
	 * DatasourceFileInfoLink's own constructor.
	 */
	public static class DatasourceFileInfoLinkOptions extends WidgetOptions
	{
		private DatasourceFileInfoLinkOptions(User u)
		{
			super(u);
		}


		/**
		 * Returns the style class inherited from WidgetOptions; convertToTable applies it to the
		 * whole table.
		 */
		public String mainTableStyleClass()
		{
			return this.styleClass;
		}

		/**
		 * Style class appended to the last row of each station's group of loaded files when those
		 * files are sorted by station ID.
		 */
		public String endStationRowClass="trstnbot";
		public int numberOfRowsPerPage=200;
		
	}

	/**
	 * result of calling printTable.
	 * @see printTable()
	 *
	 */
	public static class PrintTableResult
	{
		/**
		 * Counts every row the table will hold: unloaded files, loaded files and unknown-file
		 * errors. Both list slots must already be filled by selectFiles, or this throws a
		 * NullPointerException.
		 */
		public int numberOfRows()
		{
			return dataFiles[0].size()+dataFiles[1].size()+errors.size();
		}
		
		/**
		 * Takes the union of station IDs from both lists, so a station with both loaded and
		 * unloaded files counts once.
		 */
		public int numberOfStations() 
		{
			HashSet<String> set=new HashSet<>();
			set.addAll(dataFiles[0].getStationIds());
			set.addAll(dataFiles[1].getStationIds());
			return set.size();
		}
		
		/**
		 * @see getLoaded()
		 * @return list of file descriptions, for all the non loaded files
		 */
		public TrafficDataFileList getUnLoaded() {return dataFiles[0];}

		/**
		 * @see getUnLoaded()
		 * @return list all files that are loaded
		 */
		public TrafficDataFileList getLoaded() {return dataFiles[1];}
		
		/**
		 * Appends to the caller's list without clearing it; only unloaded files that
		 * getLoadFailures reports are considered.
		 */
		public void getFailedStationIDs(List<String> result)
		{
			TrafficDataFileList fails=getUnLoaded().getLoadFailures();
			Set<String> failedStationIDs=fails.getStationIds();
			result.addAll(failedStationIDs);			
		}

		/**
		 * Groups files by lower-case station ID, so IDs that differ only in case share one
		 * summary. Unloaded files are counted in the notLoaded half and loaded files in the loaded
		 * half. For example, two unloaded files and one loaded file for a station give
		 * notLoaded.annualCount 2 and loaded.annualCount 1.
		 */
		public Map<String,FileCountSummary> getFileCountByStation()
		{
			HashMap<String,FileCountSummary> result=new HashMap<>();
			for(TrafficDataFile file : getUnLoaded())
			{
				String sid=file.getStationID_LwrCase();
				FileCountSummary summary=result.get(sid);
				if(summary==null)
				{
					summary=new FileCountSummary();
					result.put(sid,summary);
				}
				summary.assessFile(file, true);
			}
			for(TrafficDataFile file : getLoaded())
			{
				String sid=file.getStationID_LwrCase();
				FileCountSummary summary=result.get(sid);
				if(summary==null)
				{
					summary=new FileCountSummary();
					result.put(sid,summary);
				}
				summary.assessFile(file, false);
			}
			return result;
		}
		
		/**
		 *	  0 = not loaded
		 *	  1 = loaded
		 */
		private final TrafficDataFileList[] dataFiles=new TrafficDataFileList[2];
		
		
		/**
		 * Files received that could not be assigned to a station; printTable empties this list
		 * unless unknown files were requested.
		 */
		private final List<SiteFromFileIdentifier.UnknownFileReceiveError> errors=new ArrayList<>();
		
	}


	// details of the page request			
	public static class DSFileInfoParams
	{
		/**
		 * Reads the page request. Only datasource_name is required; the other parameters fall back
		 * to defaults. The quarantine flag defaults to true only when the files tab is shown and
		 * unknown files are included, so it must be read after tab and includeUnknown. An
		 * unrecognised "s" value makes valueOf throw IllegalArgumentException.
		 */
		public DSFileInfoParams(BIASServletRequestWrapper bsr) throws Exception
		{
			this.dsname=						bsr.assertString("datasource_name");			
			this.tab= 							DatasourceViewScreenTabs.TabToShow.valueOf(bsr.getParameter("s",DatasourceViewScreenTabs.TabToShow.summaries.name()));
			this.includeLoaded=					bsr.getParameter("loaded",false);
			this.includeNotLoaded=				bsr.getParameter("notloaded",false);
			this.includeUnknown=				bsr.getParameter("unknown",false);
			this.includeQuarantine=				bsr.getParameter("quarantine",tab==DatasourceViewScreenTabs.TabToShow.files && includeUnknown);
			this.searchedSite =					bsr.getParameter("site","");
			this.selectedYear=					bsr.getParameter("_yearfrom",0);
		}


		/**
		 * True only when loaded, not-loaded and unknown files were all requested together.
		 */
		public  boolean	showSummaries()
		{
			return 	this.includeLoaded						&&
					this.includeNotLoaded						&&
					this.includeUnknown;
		}
		

		public boolean showIndividualFiles()
		{
			return tab==DatasourceViewScreenTabs.TabToShow.files;
		}


		public String dsname;
		public boolean includeQuarantine;
		
		/**
		 * include files that could not be assigned to a station
		 */
		private boolean includeUnknown;

		/**
		 * user can ask for files that have been loaded, or are currently failing data load.
		 */
		public boolean includeNotLoaded;

		public boolean includeLoaded;
		
		/**
		 * empty string means no single site
		 */
		public String searchedSite;
		
		public DatasourceViewScreenTabs.TabToShow tab;
		
		/**
		 * user has pushed the "summary" tab
		 */
		public boolean showSummaryTable() {return tab==DatasourceViewScreenTabs.TabToShow.summaries &&
													!isShortTermDatasource &&
													numberOfResults>0 &&
													searchedSite.length()==0;}
		
		/**
		 * selected year, 0 when no year is selected
		 */
		public int selectedYear;

		/**
		 * Defaults here and is not set by the request constructor; callers must assign it before
		 * showSummaryTable is used.
		 */
		public boolean isShortTermDatasource=false;
		
		/**
		 * number of results, found for this site.
		 */
		public int numberOfResults=0;

		public int numberOfStations=0;

		/**
		 * Set by printTable from the licence after construction, then passed to getLoaded as its
		 * first argument.
		 */
		private boolean showLoadedLaneRecs;
	}

	/**
	 * Per-year file counts, with one slot per month where January is 0.
	 */
	public static class AnnualFileCountSummary
	{
		public int[] monthCounts=new int[12];
		public int annualCount;

		/**
		 * Adds to the month and the year total together, so annualCount always equals the sum of
		 * monthCounts. A month outside 0..11 throws ArrayIndexOutOfBoundsException.
		 */
		private void add(int monthJanEq0, int count)
		{
			monthCounts[monthJanEq0]+=count;
			annualCount+=count;
		}
	}
	
	/**
	 * Statistics for one station's files: counts split by loaded state, plus minimum and maximum
	 * of size, hours and first time.
	 */
	public static class FileCountSummary
	{
		public AnnualFileCountSummary notLoaded=new AnnualFileCountSummary();
		public AnnualFileCountSummary loaded=new AnnualFileCountSummary();
		
		/**
		 * Index 0 holds the earliest positive first-time seen and index 1 the latest. The
		 * sentinels MAX_VALUE and 0 let the first file replace both.
		 */
		public final long[] date      ={Long.MAX_VALUE,0};
		/**
		 * If no file had a length above -1, the minimum stays at its sentinel and the maximum is
		 * returned instead; with no sizes recorded that is 0.
		 */
		public long getFileSizeMin() {return FileSizes[0]==Long.MAX_VALUE?FileSizes[1]:FileSizes[0];}
		public long[] FileSizes      ={Long.MAX_VALUE,0};
		public int[]  FileHours      ={Integer.MAX_VALUE,0};
		

		/**
		 * Passing true selects the not-loaded counts and false the loaded counts; getCountMonth
		 * and assessFile use the same convention.
		 */
		public int getCountYear(boolean notLoaded_Loaded)
		{
			AnnualFileCountSummary result=notLoaded_Loaded?notLoaded:loaded;
			return result.annualCount;
		}
		
		public int getCountMonth(boolean notLoaded_Loaded, int month)
		{
			AnnualFileCountSummary result=notLoaded_Loaded?notLoaded:loaded;
			return result.monthCounts[month];
		}

		/**
		 * Updates the running extremes, then counts the file in the month of its first time. A
		 * length of -1 is kept out of the minimum, and a first-time of 0 or less is kept out of
		 * the earliest date. Hours have no such check. For example, sizes 500, -1 and 300 leave
		 * FileSizes at {300, 500}.
		 */
		public void assessFile(TrafficDataFile f, boolean notLoaded_Loaded)
		{
			if(f.getLength()>-1 && f.getLength()<FileSizes[0])
			{
				FileSizes[0]=f.getLength();
			}
			if(f.getLength()                                  >FileSizes[1])FileSizes[1]=f.getLength();
			
			if(f.getDBSummary().HoursInFile     <FileHours[0])FileHours[0]      =f.getDBSummary().HoursInFile;
			if(f.getDBSummary().HoursInFile     >FileHours[1])FileHours[1]      =f.getDBSummary().HoursInFile;
			
			if(f.getDBSummary().TimeSpan[0]>0 &&
					   f.getDBSummary().TimeSpan[0]              < date[0])
			{
				date[0]=        f.getDBSummary().TimeSpan[0];
			}

			if(f.getDBSummary().TimeSpan[0]              >       date[1])
			{
				date[1]=f.getDBSummary().TimeSpan[0];				
			}
			
			int monthJanEq0=TimeUtils.getMonth(f.getFirstTime());
			
			AnnualFileCountSummary result=notLoaded_Loaded?notLoaded:loaded;
			result.add(monthJanEq0,1);
		}
			
	}
	
	/**
	 * Runs the whole report: read parameters, choose columns, select files, build the table, write
	 * it to result.html and copy it to out when out is not null. The returned result holds the
	 * selected lists, so callers can count rows and stations or build summaries from them.
	 */
	public PrintTableResult printTable(Writer out,
								  					HttpServletRequest request,
								  					WimnetProgressMeter meter) throws Exception
	{
		PrintTableResult result=new PrintTableResult();		
		ShowWhatFields showFields=new ShowWhatFields();

		showFields.VOL  =WimnetWebHelper.getWimnetService().getLicense().hasAADT();
		// Truck and volume columns both depend on the same licence check.
		showFields.TRUCK=showFields.VOL;
				
		BIASServletRequestWrapper req=WimnetWebHelper.getRequest(request);
		DSFileInfoParams params=new DSFileInfoParams(req);
		params.showLoadedLaneRecs = WimnetWebHelper.getWimnetService().getLicense().hasAus();
		
		showFields.Checkbox=true;
		
		LocationContext lc=WimnetWebHelper.getLocationContext(request);

		User user=req.getUser();
				
		showFields.CommentCodes=false;
		TrafficFileDecoder.FileCommentCoding codeInterpreter=null;
		DataSource datasource=WimnetWebHelper.getWimnetService().getDataloader().getDataSource(params.dsname);
		showFields.SurveyID=datasource.getProps().isSurveyData();
		boolean canEditTextFile=false;
		// Any failure while looking up or creating the decoder, Error included, is swallowed. The
		// table then has no comment-code column, text editing stays false, and the comment
		// interpreter stays null, so setComment shows raw comments.
		try
		{
			TrafficFileDecoderInfo decoderInfo=WimnetWebHelper.getWimnetService().getFileReaders().getLicensed(datasource.getProps().getDecoder());
			showFields.CommentCodes=decoderInfo.hasCommentCodes;
			canEditTextFile=decoderInfo.getFormatIsText();
			TrafficFileDecoder decoder=(TrafficFileDecoder) datasource.createDecoder();
			codeInterpreter=decoder.getCommentCodes();
		}
		catch(Throwable t)
		{
			// decoder details are optional; the table is shown without them
		}
		
		
		showFields.MessageFile=WimnetWebHelper.getWimnetService().getLicense().hasWimnet() && 
								(datasource.getProps().getProduceMsgFile());
		
		meter.action(params.dsname,"Searching for files");
	
		selectFiles(datasource,
					   params,
					   lc.getFromTime(),
					   lc.getToTime(),
					   result.errors,
					   result.dataFiles,
					   meter);

		// Clearing here, before numberOfRows is read, keeps unknown-file rows out of the progress
		// target and out of the table.
		if(!params.includeUnknown)result.errors.clear();
	
		meter.setProgressTarget(result.numberOfRows());
		meter.action(params.dsname,"Converting files: "+result.numberOfRows());
			
		// With no loaded files these columns would always be empty, so they are hidden and
		// countExtraFields shrinks the table to match.
		if(result.getLoaded().size()==0)
		{
			showFields.VOL=false;
			showFields.TRUCK=false;
			showFields.MessageFile=false;
			showFields.CommentCodes=false;
			showFields.SurveyID=false;
			showFields.Hours=false;
		}
			
		// Size is dropped when there are no unloaded files, even though loaded rows can fill it.
		if(result.getUnLoaded().size()==0)
		{
			showFields.Size=false;
		}
		HTMLTable table=convertToTable(datasource ,
													   result.getUnLoaded(),
													   datasource.getProps().getSortKey_NotLoaded(),
													   result.getLoaded(),
													   datasource.getProps().getSortKey_Loaded(),
													   result.errors,
													   showFields,
													   codeInterpreter,
													   canEditTextFile,
													   meter);	
		
		meter.action(params.dsname,"Writing report");
		meter.progress(0);
		
		
		// The report is rendered to a per-user folder first and then streamed, so the byte count
		// in the progress message comes from the written file.
		File reportToFolder=	WimnetWebHelper.getWimnetService().getConfiguration().makeUserReportFolder(user,"procfilesdone",true).reportToFolder;

				
		UserPreferences prefs=new UserPreferences(user);
		
		
		File htmlFile=new File(reportToFolder,"result.html");
		// The scrolling preference wraps the same table in a container with the user's preferred
		// height; otherwise the bare table is rendered.
		if(prefs.getUseTableScrolling())
		{
			ScrollingTableContainer sct=new ScrollingTableContainer("allthefiles",prefs.getHeightOfScrollingTables());
			HTMLRenderer.render(htmlFile,
					                       sct.convertTable(table));
		}
		else
		{
			HTMLRenderer.render(htmlFile,
								table);
		}
	    
		meter.action(params.dsname,"Sending report " + htmlFile.length() + " bytes");
		
		if(out!=null)
		{
			CopyUtils.copyAsText(htmlFile,out);
		}
	    
	    return result;
	}


	/**
	 * Fills result[0] with unloaded files and result[1] with loaded files, using an empty list for
	 * any kind not requested. Reading the unloaded files also collects unknown-file errors into
	 * the given list. Date filtering applies only when a year is selected, and the site search is
	 * applied only inside that branch. With selectedYear 0, every file of the requested kinds is
	 * kept.
	 */
	private void selectFiles(DataSource ds ,
			    	                        DSFileInfoParams params,
			    	                        long fromTime,
			    	                        long toTime,
			    	                        List<SiteFromFileIdentifier.UnknownFileReceiveError> unknownFileErrors,
			    							TrafficDataFileList[] result,
			    							WimnetProgressMeter meter) throws Exception
	{
		
		// all files, list of NOT loaded, as "directory listing"
		if(params.includeNotLoaded)
		{
			result[0]= 	ds.getNotloaded(unknownFileErrors);
		}
		else
		{
			result[0]=new TrafficDataFileList();
		}		
		
		// all files, by reading the database 
		if(params.includeLoaded)
		{
			result[1]=	ds.getLoaded(params.showLoadedLaneRecs,true,meter);
		}
		else
		{
			result[1]=new TrafficDataFileList();
		}
		
		if(params.selectedYear!=0)
		{			
			if(params.searchedSite.equals(""))
			{
				result[0]=result[0].getByDateRange(fromTime,toTime);
				result[1]=result[1].getByDateRange(fromTime,toTime);
			}
			else
			{
				result[0]=result[0].getByDateRange(params.searchedSite, fromTime,toTime);
				result[1]=result[1].getByDateRange(params.searchedSite, fromTime,toTime);
			}
		}
	}
	
	/**
	 * Builds a table with one header row and one body row per unloaded file, loaded file and
	 * unknown error, in that order. The column count must match what the header and makeRow fill:
	 * four fixed columns plus one for each enabled optional field, the checkbox included.
	 */
	private HTMLTable convertToTable(DataSource ds ,
					                            TrafficDataFileList unloadedFiles,
					                            TrafficDataFileList.TrafficDataFileSortOrder sortNotLoaded,
					                            TrafficDataFileList loadedFiles,
					                            TrafficDataFileList.TrafficDataFileSortOrder sortLoadedKey,
					                            List<SiteFromFileIdentifier.UnknownFileReceiveError> unknownFileErrors,
					                            ShowWhatFields show,
					                            TrafficFileDecoder.FileCommentCoding codeInterpreter,
					                            boolean canEditTextFile,
					                            WimnetProgressMeter meter) throws Exception
	{		
		int cols= 4 +																   // = 4 columns, for site, file, extent and format
		           show.countExtraFields();				
		HTMLTable table=new HTMLTable(1,unloadedFiles.size()+loadedFiles.size()+unknownFileErrors.size()   ,cols);
		table.setStyleClass(this.options.mainTableStyleClass());
		
		
		int col=0;
		table.getHeaderRow(0).setStyleClass("tdsubtitle");
						
		// The header skips the checkbox column so later headers line up with the body cells
		// makeRow fills.
		if(show.Checkbox) col++; // no header for the checkbox column
		
		table.getHeaderRow(0).getCell(col++).setValue(options.getMessage(293));			
		if(show.SurveyID)                                      table.getHeaderRow(0).getCell(col++).setValue(options.getMessage(1120));
		table.getHeaderRow(0).getCell(col++).setValue(options.getMessage(897));
		table.getHeaderRow(0).getCell(col++).setValue(options.getMessage(732));
			
		if(show.Size)        table.getHeaderRow(0).getCell(col++).setValue(options.getMessage(468));
		if(show.Hours)       table.getHeaderRow(0).getCell(col++).setValue(options.getMessage(1963));
		if(show.VOL)         table.getHeaderRow(0).getCell(col++).setValue(options.getMessage(1092));
		if(show.TRUCK)       table.getHeaderRow(0).getCell(col++).setValue(options.getMessage(304));
		if(show.MessageFile) table.getHeaderRow(0).getCell(col++).setValue(options.getMessage(1164));
		if(show.CommentCodes)table.getHeaderRow(0).getCell(col++).setValue(options.getMessage(330));
		table.getHeaderRow(0).getCell(col++).setValue(options.getMessage(710));
			

		
		// Translated labels are resolved once for the user and shared by every row.
		TableLabels labels=new TableLabels(options.user);
		
		int count=0;
		
		// Sorting happens in place on the lists held by PrintTableResult, so the caller sees them
		// in table order.
		unloadedFiles.sortBy(sortNotLoaded);
		Iterator<TrafficDataFile> it= unloadedFiles.iterator();
		while(it.hasNext())
		{
			TrafficDataFile next=it.next();
			HTMLTableRow row=table.getBodyRow(count);					
			makeRow(next, 
					row, 
					count, 
					labels, 
					this.options.uf, 
					ds,
					show,
					canEditTextFile,
					codeInterpreter );
			count++;
			meter.progress(count);
		}
		
		// lastSiteID starts at 0, so the first loaded file with any other site ID counts as a
		// change. When unloaded rows come first and loaded files are sorted by station, the last
		// unloaded row also receives the end-of-station class.
		int lastSiteID=0;
		loadedFiles.sortBy(sortLoadedKey);
		it=loadedFiles.iterator();		
		while(it.hasNext())
		{
			TrafficDataFile next=it.next();
		
			if(next.getSiteId()!=lastSiteID)
			{
				// The class marks the row before the current one, which closes the previous
				// station's group; count>0 keeps the index at 0 or above.
				if(sortLoadedKey==TrafficDataFileList.TrafficDataFileSortOrder.SORTBY_STATIONID && count>0)
				{								
					table.getBodyRow(count-1).appendStyleClass(this.options.endStationRowClass);
				}
				lastSiteID=next.getSiteId();
			}
			
			HTMLTableRow row=table.getBodyRow(count);					
			makeRow(next, 
					row, 
					count, 
					labels, 
					this.options.uf, 
					ds,
					show,
					canEditTextFile,
					codeInterpreter );
			count++;
			meter.progress(count);
		}
		
			
		{
			// Unknown errors are rendered last and not sorted, in the order the datasource
			// reported them.
			Iterator<SiteFromFileIdentifier.UnknownFileReceiveError> files=unknownFileErrors.iterator();
			while(files.hasNext())
			{
				SiteFromFileIdentifier.UnknownFileReceiveError f=files.next();
				HTMLTableRow row=table.getBodyRow(count);					
				makeUnknownError(ds.getName(), 
						               f, 
						               row, 
						               this.options.uf,
						               show);
				count++;					
				meter.progress(count);
			}
		}
			
		
		return table;
	}


	/**
	 * Column switches; Size and Hours start on and printTable turns the rest on or off from
	 * licence, decoder and list contents.
	 */
	public static class ShowWhatFields
	{
		boolean Checkbox;
		boolean SurveyID;
		boolean Size=true;
		boolean Hours=true;
		boolean VOL;
		boolean TRUCK;
		boolean MessageFile;
		boolean CommentCodes;

		/**
		 * Counts enabled optional columns. For example, Checkbox, Size, Hours and VOL on gives 4,
		 * so convertToTable makes 8 columns.
		 */
		public int countExtraFields()
		{
			return 
				(Checkbox?1:0)+
				(SurveyID?1:0)+
				(Size?1:0)+
				(Hours?1:0)+
				(VOL?1:0)+
				(TRUCK?1:0)+
				(MessageFile?1:0)+
				(CommentCodes?1:0);

		}
	}

	/**
	 * Picks a checkbox name prefix from the load status: loaded files give "cbq_" for QC_ERROR and
	 * "cbc_" otherwise, and files not loaded give "cbe_" for LOAD_ERROR and "cbw_" otherwise.
	 */
	public static final String getCheckboxStartsWith(TrafficDataFile.EnumLoadStatus status)
	{
		if(status.hasLoaded())
		{
			return status==TrafficDataFile.EnumLoadStatus.QC_ERROR?"cbq_":"cbc_";
		}
		else
		{
			return status==TrafficDataFile.EnumLoadStatus.LOAD_ERROR?"cbe_":"cbw_";
		}
	}

	/**
	 * Builds a download link for a raw file. Backslashes are replaced with %5C, so a\b.dat becomes
	 * a%5Cb.dat in the URL. With imgOrFilename true the link shows the download icon; otherwise it
	 * shows the file name. The title is always the file name.
	 */
	public static HTMLAnchor toDownloadRawFile(String dsName, String offsetAddress, String filename,boolean imgOrFilename)
	{		
		// escape backslashes of Windows paths for use in the URL
		offsetAddress=StringTool.replaceAll(offsetAddress,"\\", "%5C");
		String url=ViewStationHTMLAnchor.downloadRawFileUrl(dsName,offsetAddress);
		HTMLAnchor result=new HTMLAnchor(url,imgOrFilename?StatusIcons.getDownloadIcon(null,-1):filename);
		result.setTitle(filename);
		return result;
	}
	
	/**
	 * Fills an italic row for a file that matched no station. It leaves the checkbox, station and
	 * survey columns empty, then puts in the file link, the last-modified date and, when shown,
	 * the size. The error message spans the remaining cells.
	 */
	private void makeUnknownError(String dsName,
							  SiteFromFileIdentifier.UnknownFileReceiveError f,
			                  HTMLTableRow row,
			                  UnitFormatter sdf,
			                  ShowWhatFields showFields)

	{
		row.getRowStyle().fontStyle.setItalic();
		row.getRowStyle().backgroundStyle.setBackgroundColor(StatusIcons.getFileInfoStatusColor(TrafficDataFile.EnumLoadStatus.QC_ERROR));
		
		int col=0;		
		if(showFields.Checkbox)col++; // checkbox
		col++;		
		if(showFields.SurveyID)					col++;
		row.getCell(col++).setValue(toDownloadRawFile(dsName, f.getFileName(), f.getFileName(), false));						
		row.getCell(col++).setValue(sdf.formatDate(new Date(f.file.lastModified())));
		if(showFields.Size && f.file.length()>-1)
		{
			row.getCell(col++).setValue(f.file.length());
		}

		// One for the status column plus one per optional column after Size. For example, with
		// Hours and VOL shown the message spans 3 cells.
		int colSpans=1;
		if(showFields.Hours)colSpans++;
		if(showFields.VOL)colSpans++;
		if(showFields.TRUCK)colSpans++;
		if(showFields.MessageFile)colSpans++;
		if(showFields.CommentCodes)colSpans++;
		row.setColSpan(col,colSpans,f.ex.getMessage());
	}

	/**
	 * Fills one body row in the same column order as the header. The checkbox is named by status
	 * prefix plus database ID for loaded files, or plus offset address for unloaded ones. The
	 * checkbox also carries the file's hours as an extra property.
	 */
	private void makeRow(TrafficDataFile next, 
						 HTMLTableRow row, 
						 int count, 
						 TableLabels labels, 
						 UnitFormatter sdf,
						 DataSource ds,
						 ShowWhatFields showFields,
			               boolean canEditTextFile,
			               TrafficFileDecoder.FileCommentCoding codeInterpreter) throws Exception
	{
		int col=0;
		
		
		
		int hours_in_file=next.getHoursInFile();
	
		TrafficDataFile.EnumLoadStatus status=next.getStatus();

		// The row class is "tb" followed by the status name, for example tbWAITING.
		row.setStyleClass("tb"+status.name());
		
		
		if(showFields.Checkbox)
		{
			StringBuilder cb_name=new StringBuilder(getCheckboxStartsWith(status));
			
			if(next.getStatus().hasLoaded())
			{
				cb_name.append(next.getId());
			}
			else // not loaded its a file
			{
				cb_name.append(next.getOffsetAddress());				
			}
			HTMLInput cb=HTMLInput.newCheckbox(cb_name.toString(),next.getId(),false);
			cb.addOtherProperty("hours",hours_in_file);
				
			row.getCell(0).setValue(cb);
			col++;
		}


		HTMLAnchor href_view=ViewStationHTMLAnchor.viewStation(next.getStationId());
		href_view.setToOpenNewWindow();
		// The station link opens in a new window; the cell is highlighted with a title when the
		// datasource holds a user treatment for that station.
		row.getCell(col).setValue(href_view);

		if(ds.hasUserTreatmentForStation(next.getStationId()))
		{
			row.getCell(col).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
			row.getCell(col).setTitle(labels.Treatment_File);
		}
		col++;
		
		
		if(showFields.SurveyID)
		{
			// A survey ID of 0 or less leaves the cell empty but highlighted.
			if(next.getSurveyId()>0)
			{
				row.getCell(col).setValue(next.getSurveyId());
			}
			else
			{
				row.getCell(col).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");				
			}
			col++;
		}
		
		// file name, as a download link
		HTMLAnchor href_export=ViewStationHTMLAnchor.downloadRawFile(ds.getName(),next.getOffsetAddress(),true);			
		row.getCell(col).setValue(href_export);
		
		if(ds.hasUserTreatmentForFile(next.getOffsetAddress()))
		{
			row.getCell(col).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
			row.getCell(col).setTitle(labels.Treatment_File);
		}
		col++;
		
		long firstTime=next.getFirstTime();
		
		// A first time of 0 or less leaves the date cell empty.
		row.getCell(col++).setValue(firstTime>0?sdf.formatDate(new Date(firstTime)):null);
		
		if(showFields.Size)
		{
			// A length of -1 leaves the cell empty, but the column still advances so later cells
			// stay aligned.
			if(next.getLength()>-1)           row.getCell(col).setValue(next.getLength());
			col++;
		}
		
		if(showFields.Hours)                  row.getCell(col++).setValue(hours_in_file);
		if(showFields.VOL)                    row.getCell(col++).setValue(next.getADT());
		if(showFields.TRUCK)                  
		{
			double trucks=next.getFractionTrucks();
			// The fraction is shown as a percentage with one decimal; for example, 0.125 gives
			// "12.5". A value of exactly 0 leaves the cell empty.
			if(trucks!=0)
			{
				row.getCell(col).setValue(df1.format(100*trucks));
			}
			col++;
		}
		if(showFields.MessageFile)            
		{
			// getMessageFileLink can return null when no non-empty event file exists, which leaves
			// the cell without a link.
			HTMLAnchor mf=getMessageFileLink(ds.getName(),next,labels);
			row.getCell(col++).setValue(mf);
		}
		if(showFields.CommentCodes)           setComment(codeInterpreter,next.fieldTechComments(),row.getCell(col++));		
		
		// The last column shows the load error link for LOAD_ERROR files, and the status links
		// from printChannels for all others.
		if(next.getStatus()==TrafficDataFile.EnumLoadStatus.LOAD_ERROR)
		{
			FileInfo fi=next.getLoadingInfo();
				                
			Object msg= printLoadError(ds, fi,labels);
			row.getCell(col).setValue(msg);
		}
		else
		{
			printChannels(ds, 
					next, 
					labels, 
					canEditTextFile,
					row.getCell(col));
		}
	}


	/**
	 * Leaves the cell untouched for a null or empty comment. Without an interpreter it shows the
	 * raw comment. With one, it shows the decoded meaning, with a background for error or warning
	 * levels and none for other levels.
	 */
	public static void setComment(TrafficFileDecoder.FileCommentCoding codeInterpreter, String comment,HTMLTableCell cell)
	{
		if(comment==null ||comment.length()==0) return;
		
		if(codeInterpreter != null)
		{
			TrafficFileDecoder.CommentInterpretation ci=codeInterpreter.interpret(comment);
			
			cell.setValue(ci.meaning);
			
			if(ci.status==EnumQCErrorLevel.error)
			{
				cell.getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");				
			}
			else if(ci.status==EnumQCErrorLevel.warning)
			{
				cell.getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
			}
		}
		else
		{
			cell.setValue(comment);
		}


	}


	/**
	 * Reads the file's DID data into the FileInfo, so printLoadError can take the message ID and
	 * parameters from it. Any exception is printed and ignored, which leaves the FileInfo as it
	 * was.
	 */
	private void kludgeLoadDidFile(FileInfo next,File dsBaseOutput)
	{
		try
		{
			File didFile=VehicleFileDefinition.createForDatasource(next, dsBaseOutput).getDidFile();
			next.loadFromDID(didFile);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}			
	}
	
	
		
	/**
	 * Loaded files get a link to their details, labelled with the QC error text or "View (id)". A
	 * WAITING file then gets an edit link, which replaces anything set above.
	 */
	private void printChannels(DataSource ds, 
							   TrafficDataFile next, 
							   TableLabels labels, 
							   boolean canEditTextFile,HTMLTableCell cell) throws Exception 
	{
		if(next.getStatus().hasLoaded())
		{
			String text=null;
			if(next.getStatus()==TrafficDataFile.EnumLoadStatus.QC_ERROR)
			{
				text=labels.QC_Error;
			}
			else
			{
				text=labels.View+" ("+next.getId() +")";
			}
                            
			cell.setValue(  ViewStationHTMLAnchor.viewFileDetails(next,text  )  );  			                                                                                      	
		}	
		switch(next.getStatus())
		{
			
			case WAITING:			
				HTMLAnchor view=ViewStationHTMLAnchor.viewDSProcError(ds.getName(), next.getOffsetAddress(), labels.Edit);
				cell.setValue(view);			
				break;
			default:
				break;
		}
	}


	private Object printLoadError(DataSource ds,
									 FileInfo fi,
									 TableLabels labels) throws Exception 
	{
		File dsFolder=ds.getTempDirectory();
		kludgeLoadDidFile(fi,dsFolder );                
		String msg= LanguageLabel.getMessage(fi.getMessageId(),labels.user, fi.getErrorParams());

		String address=StringTool.replaceAll(fi.getOffsetAddress(),"\\", "%5C");
		return ViewStationHTMLAnchor.viewDSProcError(ds.getName(),address, msg);
	}

	/**
	 * Returns a link for the first location whose event file exists and is not empty, checking
	 * locations in order. It returns null when none qualifies, including when the file has no
	 * location IDs. The file paths come from the dataloader temp directory joined with the
	 * datasource name.
	 */
	public HTMLAnchor getMessageFileLink(String dsName,
								          TrafficDataFile tdf,
								          TableLabels labels)
		throws Exception
	{
		int locids[]=tdf.getLocIds();
		File tempDir=WimnetWebHelper.getWimnetService().getConfiguration().getDataLoaderTempDir();		
		File dsTempDir=new File(tempDir,dsName);		
		FileInfo fi=new FileInfo(dsTempDir, tdf.getOffsetAddress());
		
		VehicleFileDefinition vfd=VehicleFileDefinition.createForDataloader(fi,locids,dsTempDir);		
		for(int i=0;i<locids.length;i++)
		{
			String fileName=vfd.getEventFile(i);
			File msgFile=new File(fileName);
			if(msgFile.exists() && msgFile.length()>0)
			{
				HTMLAnchor result=
				ViewStationHTMLAnchor.viewDSMessageFile(dsName, tdf.getSiteId(), tdf.getId(), tdf.getName(),labels.QC_Record);
				
				return result;
			}
		}
		return null;
					
	}
	/**
	 * Renders the link, or a non-breaking space so the cell is never empty, and flushes the
	 * writer.
	 */
	public void  printMessageFile(String dsName,
						          TrafficDataFile next,
						          PrintWriter writer,
						          TableLabels labels)
		throws Exception
	{
		HTMLAnchor mf=getMessageFileLink(dsName,next,labels);
		
		if(mf!=null)
		{			
			HTMLRenderer.render(writer,mf);			
		}
		else
		{
			writer.println("&nbsp;");
		}
		writer.flush();
	}
	

	/**
	 * Field initializers run before the constructor body, so the translated View, QC_Error,
	 * Treatment_File and QC_Record values replace their English defaults. Edit keeps its default.
	 */
	public static class TableLabels
	{
		public final User user;
		
		public TableLabels(User u)
		{
			user=u;
			this.View                      =LanguageLabel.getMessage(497,u);
			this.QC_Error                  =LanguageLabel.getMessage(2013,u);
			this.Treatment_File            =LanguageLabel.getMessage(2012,u);
			this.QC_Record                 =LanguageLabel.getMessage(1164,u);
			
		}
		public  String Edit="Edit";
		public  String View="View";		
		public  String QC_Error="QC Error";
		public  String Treatment_File="This file has a user treatment";
		public  String QC_Record="QC Record File";

	}

	/**
	 * Holds the user, unit formatter and message lookup that every row-building method reads.
	 */
	public final DatasourceFileInfoLinkOptions options;

	public DatasourceFileInfoLink(User user)
	{
		this.options=new DatasourceFileInfoLinkOptions(user);
	}
	/**
	 * One formatter per instance, used for the truck percentage with one decimal place.
	 */
	private DecimalFormat df1=new DecimalFormat("0.0");
}
