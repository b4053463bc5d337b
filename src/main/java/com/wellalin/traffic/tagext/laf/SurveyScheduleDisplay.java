/*
 * Renders a list of traffic surveys as an HTML schedule table and, when the licence allows, writes
 * a map data file of the same surveys into a per-user report folder. The public displayResults
 * entry point creates the folder and a progress meter, then calls
 * createDisplayTable_And_AnnualReportResult. That method groups surveys by station in
 * getReportRecords, joins station data, and builds the rows in toTable and addRow. The shared
 * SurveyScheduleDisplayOptions flags decide which columns exist, so the header, body row, footer
 * and numberOfColumns code must all add columns in the same order. Each survey can also be packed
 * into a published annual record, and convertPARToSurvey unpacks it again.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SurveyFieldStatus;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyFieldEnum;
import com.wellalin.traffic.common.TrafficSurveyFieldRetrieveTimeComputer;
import com.wellalin.traffic.common.TrafficSurveyList;
import com.wellalin.traffic.common.TrafficSurveyType;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteGroup;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSurveySchedule;
import com.wellalin.traffic.publish.PublicationCSV;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedAnnualRecordSet;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.ixnovia.apputils.CopyUtils;
import com.ixnovia.io.StringTool;
import com.ixnovia.math.Geodesy;

import java.io.File;
import java.io.Writer;
import java.util.HashMap;

public class SurveyScheduleDisplay {
	/**
	 * Used to control which elements to show on the table.
	 */

	public final SurveyScheduleDisplayOptions options;

	/**
	 * The service is fetched once when the display is built and is used for the licence, features,
	 * configuration, progress meters and persistence lookups.
	 */
	private final WimnetServiceImpl svc=WimnetWebHelper.getWimnetService();
		
	/**
	 * Sets some option defaults from the licence and feature pack, after the options' own field
	 * defaults. With the mobile survey feature pack, five more columns are turned on: field
	 * status, sequence, distance, device and area.
	 */
	public SurveyScheduleDisplay(User u) throws Exception {				
		options=new SurveyScheduleDisplayOptions(u);

		// Map records are only collected when the licence has GIS, and this flag is what makes
		// displayResults create a PublishedAnnualRecordSet.
		options.addMapDownloadLinks=svc.getLicense().hasGIS();
		
		options.showFieldTech=true;
		boolean hasSurveyFeaturepack=svc.getFeatures().hasMobileSurveys();
		options.showFieldStatus=hasSurveyFeaturepack;
		options.showStartTime=true;
		options.showSequenceID=hasSurveyFeaturepack;
		options.showProjectID=true;
		options.showFieldDistanceTo=hasSurveyFeaturepack;		
		options.showDeviceID=hasSurveyFeaturepack;
		
		options.showInvoiceID=true;
		options.showSurveyArea=hasSurveyFeaturepack;
		
	}

	/**
	 * Creates a "surveyschedule" report folder for the user and writes the table to out. It
	 * returns the cache item for the folder's key, which is looked up only after the inner call
	 * has had the chance to write the map file into that folder.
	 */
	public ReportCacheItem displayResults(TrafficSurveyList surveyList,TrafficSurveyFieldRetrieveTimeComputer retrievalComputer,Writer out) throws Exception {
		WimnetProgressMeter meter=svc.newProgressMeter(this,options.user);		
		try {
			Configuration.Key_And_Folder kz=svc.getConfiguration().makeUserReportFolder(options.user,"surveyschedule",true);
			displayResults(surveyList,retrievalComputer,kz,meter,out);
			ReportCacheItem item=ReportCacheItem.fromKey(svc.getConfiguration().getReportCacheDir(),kz.key);
			
			return item;
		} finally {
			// The meter is completed in finally, so it is closed even when building or writing the
			// report throws.
			meter.completed();
		}
	}
	
	/**
	 * The table is rendered to a temporary HTML file and copied as text to the writer. When map
	 * links are enabled, the collected records are also sorted and printed to "0.dat" in the same
	 * folder.
	 */
	private void displayResults(TrafficSurveyList surveyList,TrafficSurveyFieldRetrieveTimeComputer retrievalComputer,
		Configuration.Key_And_Folder keyFolder,WimnetProgressMeter meter, Writer out) throws Exception 
	{
		
		PublishedAnnualRecordSet pars=null;
		// A null set means no map records are collected; getReportRecords checks for null before
		// calling addPar.
		if (options.addMapDownloadLinks) pars=new PublishedAnnualRecordSet(0);
		 
		meter.action("Selecting stations",surveyList.size());
		meter.setProgressTarget(surveyList.size());
		HTMLTable table=createDisplayTable_And_AnnualReportResult(pars,surveyList,retrievalComputer,meter);
		
		meter.action("Writing report",surveyList.size());
		
		File htmlFile=keyFolder.newTempFile("result.html");
		try {
			HTMLRenderer.render(htmlFile,table);			
			CopyUtils.copyAsText(htmlFile,out);
		}
		finally {
			// The HTML file is deleted even if copying fails. The "0.dat" file below is left in
			// the folder for the cache item.
			htmlFile.delete();
		}
		
		if (pars!=null) {
			meter.action("Generating map",surveyList.size());
			File parFile=keyFolder.newTempFile("0.dat");
			pars.sort(true);
			PublicationCSV.print(parFile,pars);
		}			
		
	}

	
	/**
	 * Builds a lookup from survey type id to description for the user's survey types. It then
	 * groups the surveys into station tuples and turns them into a table. A survey whose type id
	 * is not in the map gets a null type cell.
	 */
	public HTMLTable createDisplayTable_And_AnnualReportResult(PublishedAnnualRecordSet rs,TrafficSurveyList surveyList,TrafficSurveyFieldRetrieveTimeComputer retrievalComputer,WimnetProgressMeter meter) throws Exception {
		PsSurveySchedule psSched=svc.getPs().getPsSurveySchedule();
		TrafficSurveyType[] surveyTypes=psSched.getSurveyTypes(options.user);
		HashMap<String,String> surveyTypeDesc=new HashMap<String,String>();
		for (int i=0;i<surveyTypes.length;i++) {
			surveyTypeDesc.put(surveyTypes[i].getId(),surveyTypes[i].getDescription());		
		}
		
		PsSite psSite=svc.getPs().getPsSite();
		PsSiteGroup psGroup=svc.getPs().getPsSitegroup();
		
		SurveyStationTupleList surveyStationTupleList=new SurveyStationTupleList(meter);
		getReportRecords(surveyList,rs,psSite,psGroup,surveyStationTupleList);
		
		meter.action("Building report",surveyStationTupleList.size());
		
		HTMLTable result=toTable(surveyStationTupleList,retrievalComputer,surveyTypeDesc);
		
		return result;
		
	}
	
	/**
	 * Fills the tuple list in a fixed order: project groups and tuples first, then station
	 * records, project-membership checks, primary regions and finally map records. The later steps
	 * read the stations that the join step attaches. When lookupProjectGroups is false, addGroups
	 * is skipped and no surveys from surveyList are added here.
	 */
	public void getReportRecords(TrafficSurveyList surveyList,PublishedAnnualRecordSet rs,PsSite psSite,PsSiteGroup psGroup,SurveyStationTupleList result) throws Exception {

		if (options.lookupProjectGroups) addGroups(surveyList,result,psGroup);
		
		if (options.showStationRefCols && result.size()>0) {
			result.counter.getMeter().action("Joining station records",result.size());
			// The option methods tell the station query whether to load extended properties and
			// logging positions. The tuple list itself is passed as the final argument.
			psSite.getStations(PsSiteSearchKey.BY_STATIONIDLIST,result.toStationIdArray(),options.requiresExtendedStationProps(),options.requiresLocations(),-1,result);			
		}
		
		if (options.validateSurveyStationInProjectGroup) {
			result.counter.getMeter().action("Validating project membership",result.size());
			for (StationSurveyMatch ssm:result) {
				// Tuples without a station keep a null relationship, so with validation on they
				// are shown highlighted in toTable.
				if (ssm.station==null) continue;
				ssm.inProjectRelationship=psGroup.getStationStationGroup(ssm.station.getId(),ssm.getProjectId());
			}				
		}
		
		if (options.showStationRefCols && result.size()>0) {
			result.counter.getMeter().action("Attaching primary regions",result.size());
			psGroup.attachPrimaryRegions(result.getStations());    		    
		}

		if (rs!=null) {
			result.counter.getMeter().action("Building link to map",result.size());
			for (StationSurveyMatch tuple:result) addPar(tuple,rs);
		}
		
	}

	/**
	 * Adds each survey to the tuple list with its project description. Descriptions are cached in
	 * the list's groups map by project id. If the group lookup throws, the project id itself is
	 * used as the description and nothing is cached, so the lookup is tried again for the next
	 * survey of that project.
	 */
	private void addGroups(TrafficSurveyList surveyList,SurveyStationTupleList surveyStationTupleList,PsSiteGroup psGroup) {
		for (TrafficSurvey trafficSurvey:surveyList) {
			String groupDesc=surveyStationTupleList.groups.get(trafficSurvey.getProjectId());
			if (groupDesc==null) {
				groupDesc=trafficSurvey.getProjectId();	
				try {
					SiteGroup sg=psGroup.getSiteGroup(trafficSurvey.getProjectId());
					groupDesc=sg.getDescription();
					surveyStationTupleList.groups.put(trafficSurvey.getProjectId(),groupDesc);
				} catch (Exception e) {} //ignore errors
			}
			surveyStationTupleList.add(trafficSurvey,groupDesc);
		}

	}

	/**
	 * Collects footer totals while rows are built. The count field holds the number of station
	 * tuples, while total holds the number of body rows, which is one per survey.
	 */
	static class SurveyStationSummary {
		double totalPrice=0;
		int numberOfInvoices=0;
		int count=0;
		int total=0; 
		final int[] status=new int[4]; //fixed 4 statuses
		
		int segmentIDs=0;
		int roads=0;
		
		public void add(TrafficSurvey trafficSurvey,TrafficMonitoringStation station) {
			
			try {			
				// The status id indexes a four-slot array. An id outside 0..3, or a failing status
				// lookup, is silently skipped, so that survey is not counted in any status slot.
				status[trafficSurvey.getOfficeStatus().getStatusId()]++;
			} catch (Exception e) {}
			
			totalPrice+=trafficSurvey.pricing.client;
			if (trafficSurvey.hasInvoiceID()) numberOfInvoices++;
			
			// Segment and road counts only include surveys whose station was found and has a
			// non-null value.
			if (station!=null) {
				if (station.getLRS_ClientSegmentID()!=null) segmentIDs++;
				if (station.getRoad()!=null) roads++;
			}		
		}
	}

	/**
	 * Builds the header, one body row per survey and an optional summary footer. The column sizes
	 * come from numberOfColumns. For example, with the default options plus showFieldTech from the
	 * constructor, that gives 1+3+1+5+1+1+1+1+1+1 = 16 columns, or 21 with the mobile survey
	 * feature pack.
	 */
	private HTMLTable toTable(SurveyStationTupleList surveyStationTupleList,TrafficSurveyFieldRetrieveTimeComputer retrievalComputer,HashMap<String,String> desc) {
		
		HTMLTable result=new HTMLTable(1,0,options.showSummaryLine?1:0,options.numberOfColumns());
		
		HTMLTableRow header=result.getHeaderRow(0);
		
		int col=0;
		// The checkbox column has no header text, so only the index moves on.
		if (options.showCheckbox) col++;
		if (options.showStatus) {
			// Status uses one header spanning three columns, which matches the three icon cells
			// addRow writes.
			header.setColSpan(col,3,options.getMessage(228));
			col+=3;
		}
		header.getCell(col++).setValue(options.getMessage(1120));
		if (options.showRecount) {
			header.getCell(col++).setValue(options.getMessage(1122));
		}
		if (options.showStationRefCols) {
			header.getCell(col++).setValue(options.getMessage(293));
			header.getCell(col++).setValue(options.getMessage(166));
			header.getCell(col++).setValue(options.getMessage(1205));
			header.getCell(col++).setValue(options.getMessage(1273));
			header.getCell(col++).setValue(options.getMessage(238));
		}
		if (options.showSegmentID) {
			header.getCell(col++).setValue("Segment ID");
		}
		if (options.showSpeed) {
			header.getCell(col++).setValue(options.getMessage(202));
		}
		header.getCell(col++).setValue(options.getMessage(1116));
		if (options.showStartTime) {
			header.getCell(col++).setValue(options.getMessage(1121));
		}		
		if (options.showSequenceID) {
			header.getCell(col++).setValue(options.getMessage(1253));
		}
		if (options.showProjectID) {
			header.getCell(col++).setValue(options.getMessage(1017));
		}
		if (options.showFieldTech) {
			header.getCell(col++).setValue(options.getMessage(1930));
		}		
		
		if (options.showDeviceID) {
			header.getCell(col++).setValue(options.getMessage(1715));
		}
		if (options.showClientSurveyID) {
			header.getCell(col++).setValue(options.getMessage(2182));
		}		
		if (options.showLoggerSiteID) {
			header.getCell(col++).setValue("Monitoring Device ID");
		}		
		if (options.showDSC) {
			header.getCell(col++).setValue("DSC");
		}		
		if (options.showClientLocationID) {
			header.getCell(col++).setValue("Loc ID");
		}		
		if (options.showFieldStatus) {
			header.getCell(col++).setValue(options.getMessage(2190));
		}
		if (options.showFieldDistanceTo) {
			header.getCell(col++).setValue(options.getMessage(1370));
		}
		if (options.showOfficeNotes) {
			header.getCell(col++).setValue(options.getMessage(1166));
		}
		if (options.showFieldNotes) {
			header.setColSpan(col,2,"Field Notes");
			col+=2;
		}		
		if (options.showPrice) {
			header.getCell(col++).setValue("$");	//Price
		}
		if (options.showInvoiceID) {
			header.getCell(col++).setValue("Inv. ID");	//Invoice ID
		}
		if (options.showSurveyArea) {
			header.getCell(col++).setValue(options.getMessage(2207));
		}
		
		SurveyStationSummary summary=new SurveyStationSummary();
		
		summary.count=surveyStationTupleList.size();
		
		// Row shading flips once per station rather than once per row, so all surveys of one
		// station share the same style class.
		boolean toggle=false;
		
		String[] sortedStationIDs=surveyStationTupleList.getSortedStationIDs();		
		for (String sid:sortedStationIDs) {
			StationSurveyMatch tuple=surveyStationTupleList.getTuple(sid);
			
			for (int t=0;t<tuple.surveys.size();t++) {
				
				HTMLTableRow row=result.addBodyRow();
				row.setStyleClass(toggle?"tddataon":"tddataoff");
				
				// A station is flagged only when validation is on and no project relationship was
				// found. This includes tuples whose station record is missing.
				boolean showStationError=options.validateSurveyStationInProjectGroup && tuple.inProjectRelationship==null;
				TrafficSurvey survey=tuple.surveys.get(t);
				String typeOfSurvey=desc.get(survey.getTypeOfSurvey());				
				// The project description is read by the same index t as the survey, so the tuple
				// keeps its surveys and projectDescs lists in step.
				addRow(row,survey,tuple.projectDescs.get(t),tuple.station,retrievalComputer,showStationError,typeOfSurvey);
				summary.add(survey,tuple.station);
			}				
			toggle=!toggle;
														
		}			
		
		//
		// Add summary row		
		//		                                     
		summary.total=result.numberOfBodyRows();				
		if (options.showSummaryLine) {
			HTMLTableRow footer=result.getFooterRow(0);
			col=0;
			if (options.showCheckbox) {
				// The control-all checkbox calls the configured script function with the checkbox
				// element as its argument, written as name plus "(this)".
				if (options.onClickControlAllCheckbox!=null) {
					HTMLInput cbcontrolall=HTMLInput.newCheckbox("controlall",null,false);
					cbcontrolall.setId("cbcontrolall");					
					cbcontrolall.getActions().setOnClick(options.onClickControlAllCheckbox+"(this)");
					
					footer.getCell(col).setValue(cbcontrolall);
				}
				col++;
			}
			if (options.showStatus) {
				// Only the first three status counts are shown, which matches the three status
				// columns. Slot 3 is counted but not displayed.
				footer.getCell(col++).setValue(summary.status[0]);
				footer.getCell(col++).setValue(summary.status[1]);
				footer.getCell(col++).setValue(summary.status[2]);
			}
			footer.getCell(col).setValue(summary.total);
			footer.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
			col++;
            if (options.showRecount) col++;			
			if (options.showStationRefCols) {
				footer.getCell(col).setValue(summary.count);
				footer.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
				// The count goes under the station column. Adding 4 skips region, route and
				// distance to reach the road column, and the following col++ completes the five
				// station columns.
				col+=4;
				footer.getCell(col).setValue(summary.roads);
				col++;
			}
			if (options.showSegmentID) {
				footer.getCell(col).setValue(summary.segmentIDs);
				col++;
			}			
			if (options.showSpeed) col++;
			col++;
			if (options.showStartTime) col++;
			if (options.showSequenceID) col++;
			if (options.showProjectID) col++;
			if (options.showFieldTech) col++;		
			if (options.showDeviceID) col++;
			if (options.showClientSurveyID) col++;
			if (options.showLoggerSiteID) col++;
			if (options.showDSC) col++;
			if (options.showClientLocationID) col++;
			if (options.showFieldStatus) col++;
			if (options.showFieldDistanceTo) col++;							
			if (options.showOfficeNotes) col++;
			if (options.showFieldNotes) col+=2;
			if (options.showPrice) { 
				footer.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
				footer.getCell(col).setValue(summary.totalPrice);
				col++;
			}
			if (options.showInvoiceID) {
				footer.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);			
				footer.getCell(col).setValue(summary.numberOfInvoices);
				col++;
			}
			if (options.showSurveyArea) col++;	
		}
		
		StatusIcons.applyTableStyling(result,false);

		return result;
	}
	
	/**
	 * Creates one published record per survey of a found station, keyed by station id and the year
	 * part of the scheduled start. Stations that were not found add nothing to the map.
	 */
	private void addPar(StationSurveyMatch surveyMatch,PublishedAnnualRecordSet result) {
		if (surveyMatch.station==null) return;		
		
		for (TrafficSurvey survey:surveyMatch.surveys) {
			PublishedAnnualRecord par=new PublishedAnnualRecord(surveyMatch.getStationId(),survey.getScheduledStartTime_YMDH()[0]);
			par.setSite(surveyMatch.station);
			
			AnnualPublicationStationRecord stationRecord=convertToPARs(survey);
			
			par.add(stationRecord);
			
			result.add(par);
		}
	}
	
	
	/**
	 * Stores the survey as one lane record with lane -1 and the survey status as the value. The
	 * survey id and a packed comment are attached to it. If reading the status throws, the station
	 * record is returned without any lane record.
	 */
	private AnnualPublicationStationRecord convertToPARs(TrafficSurvey survey) {
	  AnnualPublicationStationRecord stationRecord=new AnnualPublicationStationRecord(survey.getScheduledStartTime_YMDH()[0],survey.getStationId(),"surveyrecord");    
	                
	  try {
	      double value=TrafficSurveyFieldEnum.status.getValueAsDouble(survey);
	
	      AnnualPublicationLaneRecord lnRec=stationRecord.addRecord(-1,value,0);
	      
	      lnRec.id=survey.getSurveyId();
	      lnRec.comment=convertSurveyToPARComment(survey);
	  } catch (Exception e) {}
	  
	  return stationRecord;
	}
	
	/**
	 * Packs five fields separated by '|': install tech, project, survey type, first device id and
	 * actual start. Null text is written as empty text, so the field count stays at five.
	 * convertPARCommentToSurvey reads the fields back by the same positions.
	 */
	private String convertSurveyToPARComment(TrafficSurvey survey) {
		return notNull(survey.field.tech_install)	
		       +"|"+notNull(survey.getProjectId())
		       +"|"+notNull(survey.getTypeOfSurvey())
		       +"|"+notNull(survey.field.getDeviceId(0))
		       +"|"+survey.field.getActualStart();
	}
	
	/**
	 * Inverse of convertSurveyToPARComment. It expects at least five '|' separated values in that
	 * order, with the fifth parseable as a long. The actual start hour already on the survey is
	 * passed back unchanged.
	 */
	private static void convertPARCommentToSurvey(String comment,TrafficSurvey result) {
		String[] values=StringTool.split(comment,'|');
		result.field.tech_install=values[0];
		result.setProjectId(values[1]);
		result.setTypeOfSurvey(values[2]);
		result.field.setDeviceId(0,values[3]);		
		result.field.setActualStart(Long.parseLong(values[4]),result.field.actualStartHour);
	}

	/**
	 * Rebuilds a partial survey from a record made by addPar. It reads the "surveyrecord" station
	 * record's summary record for the survey id and the packed comment, and takes the station id
	 * from the record's client id.
	 */
	public static TrafficSurvey convertPARToSurvey(PublishedAnnualRecord par) throws Exception {
		TrafficSurvey result=new TrafficSurvey();
		result.setStationId(par.getClientID());
		AnnualPublicationLaneRecord p=par.getStationRecord("surveyrecord").getSummaryRecord();
		result.setSurveyId(p.id);
		convertPARCommentToSurvey(p.comment,result);
		return result;		
	}
	
	
	private String notNull(String value) {
		return value!=null?value:"";
	}
	
	
	/**
	 * Appends one row of direction, lane and value to a small HTML table. The text is added as raw
	 * markup. If the direction cannot be turned into text, "ERROR" and the raw direction-to value
	 * are written instead.
	 */
	private void appendLP_TR(LoggingPosition lp,Object value,StringBuilder result) {
		result.append("<tr>");		
			
			result.append("<td>");
				try {
				result.append(lp.getDirection().toString());
				} catch (Exception e) {
				 result.append("ERROR "+lp.getDirectionTo());	
				}
			result.append("</td>");

			result.append("<td>");				
				result.append(lp.getLaneAsInt());				
			result.append("</td>");
						
			result.append("<td>");				
				if (value!=null) result.append(value.toString());				
			result.append("</td>");			
			
		result.append("</tr>");
	}
	
	/**
	 * Writes one survey into the row, moving col in the same order as the header. Every enabled
	 * column advances col even when its cell stays empty, so later columns stay aligned.
	 */
	private void addRow(HTMLTableRow row,TrafficSurvey trafficSurvey,String projectDesc,TrafficMonitoringStation station,TrafficSurveyFieldRetrieveTimeComputer retrievalComputer,boolean highlightStation,String typeOfSurvey) {
		int col=0;

		if (options.showCheckbox) {
			HTMLInput cb=HTMLInput.newCheckbox("cb_"+trafficSurvey.getSurveyId(),null,false);
			row.getCell(col++).setValue(cb);
		}
		
		if (options.showStatus) {			
			// Three status cells are always written. The icon goes into the cell whose index
			// equals the status id, so a status id of 3 or more leaves all three cells empty.
			for (int s=0;s<3;s++) {
				if (s==trafficSurvey.getOfficeStatus().getStatusId()) {
					HTMLImage img=StatusIcons.getSurveyStatusIconHTML(options.user,trafficSurvey.getOfficeStatus());	
					row.getCell(col).setValue(img);
					row.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.center);
				}
				col++;
			}			
		}
		
		HTMLAnchor a1=ViewStationHTMLAnchor.viewSurvey(trafficSurvey.getSurveyId(),trafficSurvey.getSurveyId());		
		row.getCell(col).setValue(a1);
		row.getCell(col++).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
		if (options.showRecount) {
			if (trafficSurvey.wasRecounted()) {
				row.getCell(col).setValue(trafficSurvey.getPreviousSurveyId());
				row.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
			}
			col++;
		}
		
		if (options.showStationRefCols) {
			HTMLAnchor a2=ViewStationHTMLAnchor.viewSurveyHistory(trafficSurvey.getStationId(),trafficSurvey.getStationId());
			row.getCell(col).setValue(a2);
			row.getCell(col).getCellStyle().textStyle.noWrap();
			// A light red background marks a station that failed the project-membership check.
			if (highlightStation) row.getCell(col).getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
			col++;
			
			if (station!=null) {
				row.getCell(col++).setValue(station.getPrimaryRegionName());
				row.getCell(col++).setValue(station.getPostedRouteNumber());
				if (station.getLRSDFO()!=0) {
				 // The stored distance is multiplied by 1000 before formatting. A value of exactly
				 // 0 leaves the cell blank.
				 row.getCell(col).setValue(options.uf.formatMajorDistance(station.getLRSDFO()*1000,3));
				 row.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
				}
				col++;
				HTMLTableCell roadCell=row.getCell(col);
				roadCell.setValue(station.getRoad());			
				roadCell.setTitle(station.getDescription());
				col++;
			} else {
				// With no station record, one cell spanning the four station detail columns shows
				// an error, and col skips all four.
				row.setColSpan(col, 4, "Station not found "+trafficSurvey.getStationId());
				row.getCell(col).setStyleClass("rederror");
				col+=4;
				
			}
		}
		
		if (options.showSegmentID) {
			HTMLTableCell segIDCell=row.getCell(col++);
			if (station!=null) segIDCell.setValue(station.getLRS_ClientSegmentID());
		}
		
		if (options.showSpeed) {
			// Builds a nested table with one row per logging position. The cell is turned red if
			// any position's default limit, cast to int, is zero or less. For example, a limit of
			// 0.5 casts to 0 and is flagged.
			if (station!=null && station.getLoggingPositions().size()>0) {
				HTMLTableCell speedCell=row.getCell(col);
				StringBuilder speedTable=new StringBuilder("<table class=\"tblocs\">");
				for (LoggingPosition lp:station.getLoggingPositions()) {
					LoggingPosition.SpeedLimitData speed=lp.getSpeedData();
					int limit=(int) speed.getOverallDefaultLimit();
					appendLP_TR(lp,limit,speedTable);
					speedCell=row.getCell(col);
					if (limit <=0) speedCell.getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
				}
				speedTable.append("</table>");
				speedCell.setValue(speedTable.toString());
			}
			col++;
		}
			
		row.getCell(col++).setValue(typeOfSurvey);
		
		if (options.showStartTime) {
			row.getCell(col++).setValue(options.uf.formatDate(trafficSurvey.getScheduledStartTime()));
		}

		
		if (options.showSequenceID) {
			// A sequence id of zero or less shows as an empty cell.
			row.getCell(col++).setValue(trafficSurvey.sequenceId>0?Integer.toString(trafficSurvey.sequenceId):null);
		}		
		
		if (options.showProjectID) {
			if (trafficSurvey.hasProject()) {
				HTMLAnchor a3=ViewStationHTMLAnchor.viewSurveyProject(trafficSurvey.getProjectId(),trafficSurvey.getStationId(),projectDesc);
				row.getCell(col).setValue(a3);
			}
			col++;
		}
		
		
		if (options.showFieldTech) {
			row.getCell(col++).setValue(trafficSurvey.field.tech_install);
		}
		
		if (options.showDeviceID) {			
			row.getCell(col++).setValue(trafficSurvey.field.getDeviceId(0));			
		}
		
		if (options.showClientSurveyID) {
			row.getCell(col++).setValue(trafficSurvey.getClientSurveyId());
		}
		if (options.showLoggerSiteID) {
			HTMLTableCell loggerSiteCell=row.getCell(col++);
			if (station!=null) loggerSiteCell.setValue(station.getLoggerSiteId());
		}
		
		if (options.showDSC) {
			HTMLTableCell dscCell=row.getCell(col);
			// Only stations marked VBV get "PVR". A missing station or a non-VBV station leaves
			// the cell empty and tints it red.
			if (station!=null && station.isVBV()) dscCell.setValue("PVR");
			else dscCell.getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
			col++;
		}
		
		if (options.showClientLocationID) {
			HTMLTableCell locIDCell=row.getCell(col++);
			// Lists each logging position's client id. The cell turns red if any position has a
			// null or empty id.
			if (station!=null && station.getLoggingPositions().size()>0) {
				StringBuilder locIDsTable=new StringBuilder("<table class=\"tblocs\">");
				for (LoggingPosition lp:station.getLoggingPositions()) {
					appendLP_TR(lp,lp.getClientID(),locIDsTable);
					if (lp.getClientID()==null || lp.getClientID().length()==0) locIDCell.getCellStyle().backgroundStyle.setBackgroundColor("#FFE0E0");
				}
				locIDsTable.append("</table>");
				locIDCell.setValue(locIDsTable.toString());
			}
		}
		
		if (options.showFieldStatus) {
			SurveyFieldStatus sts=retrievalComputer.getFieldStatus(trafficSurvey);
			// Scheduled surveys leave the cell empty. Other statuses show their description, with
			// a background colour only when StatusIcons returns one.
			if (sts!=SurveyFieldStatus.SCHEDULED) {
				String color=StatusIcons.getSurveyFieldStatusColor(sts);				
				if (color!=null) row.getCell(col).getCellStyle().backgroundStyle.setBackgroundColor(color);
				row.getCell(col).setValue(sts.getDescription());
			}
			col++;
		}
		if (options.showFieldDistanceTo) {
			if (station!=null) {
				double[] stationLatLng=station.getLatLng();
				double distanceMeters=0;
				// The distance is computed only when both the station and a recorded field
				// position exist. It is the great-circle distance between the two lat/long points,
				// and StatusIcons colours the cell by that distance.
				if (trafficSurvey.field.latLongHeight.isSet()) {
					distanceMeters=Geodesy.GreatCircleDistance(stationLatLng[0],stationLatLng[1],trafficSurvey.field.latLongHeight.latitude,trafficSurvey.field.latLongHeight.longitude);
					StatusIcons.setSurveyFieldDistanceColor(row.getCell(col),distanceMeters,options.uf);
					row.getCell(col).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
				}
			}
			col++;
		}
		
		if (options.showOfficeNotes) {
			row.getCell(col++).setValue(trafficSurvey.getOfficeNotes());		
		}

		if (options.showFieldNotes) {
			row.getCell(col++).setValue(trafficSurvey.field.surveyStartComment);
			row.getCell(col++).setValue(trafficSurvey.field.surveyEndComment);
		}
		
		if (options.showPrice) {
			row.getCell(col++).setValue(trafficSurvey.pricing.client);
		}
		if (options.showInvoiceID) row.getCell(col++).setValue(trafficSurvey.getInvoiceID());		
		
		if (options.showSurveyArea) row.getCell(col++).setValue(trafficSurvey.stationInfo.area);		
		
	}
	
	public String toString() {
		return "SurveyScheduleDisplay";
	}
	
	/**
	 * Column switches and lookups for the schedule table. The field defaults here apply first, and
	 * the display's constructor then overrides some of them.
	 */
	public static class SurveyScheduleDisplayOptions extends WidgetOptions {
		private SurveyScheduleDisplayOptions(User u) {
			super(u);
		}
		public boolean showSummaryLine=true;
		public boolean showCheckbox=true;
		public boolean showStationRefCols=true;
		public boolean showSegmentID=false;
		public boolean showSpeed=false;
		
        /**
         * When true, could be speed data or client location IDs
         */
		public boolean requiresLocations() {
			return showSpeed || showClientLocationID;
		}
		
		/**
		 * Extended station properties are needed for the DSC and segment ID columns.
		 */
		public boolean requiresExtendedStationProps() {
			return showDSC || showSegmentID;			
		}

		public boolean showDeviceID=false;
		public boolean showFieldTech=false;
		public boolean showClientSurveyID=true;
		public boolean showLoggerSiteID=false;
		public boolean showDSC=false;
		public boolean showClientLocationID=false;
		public boolean showStartTime=true;
		public boolean showSequenceID=false;
		public boolean showProjectID=true;
		public boolean showFieldStatus=false;
		public boolean showFieldDistanceTo=false;		
		public boolean showStatus=true;
		public boolean showRecount=false;
		public boolean showOfficeNotes=false;
		public boolean showFieldNotes=false;
		public boolean showPrice=false;
		public boolean showInvoiceID=true;
		public boolean showSurveyArea=false;
		
		public TrafficSurveyFieldEnum sortBy=TrafficSurveyFieldEnum.stationid;
		
		public boolean addMapDownloadLinks;
		
		/**
		 * Must count the same columns that toTable and addRow write. For example, status adds 3,
		 * the station reference columns add 5 and field notes add 2. If a column is added without
		 * updating this, the table size will not match the columns written.
		 */
		public int numberOfColumns() {
			int cols=0;
			if (showCheckbox) cols++;
			if (showStatus) cols+=3;
			if (showRecount) cols++;
			cols++; //survey id
			if (showStationRefCols) cols+=5;
			if (showSegmentID) cols++;
			if (showSpeed) cols++;
			cols++; //survey type
			if (showStartTime) cols++;				
			if (showSequenceID) cols++;				
			if (showProjectID) cols++;			
			if (showFieldTech) cols++;					
			if (showDeviceID) cols++;	
			if (showClientSurveyID) cols++;
			if (showLoggerSiteID) cols++;
			if (showDSC) cols++;
			if (showClientLocationID) cols++;
			if (showFieldStatus) cols++;
			if (showFieldDistanceTo) cols++;			
			if (showOfficeNotes) cols++;
			if (showFieldNotes) cols+=2;
			if (showPrice) cols++;			
			if (showInvoiceID) cols++;
			if (showSurveyArea) cols++;
			return cols;
		}
				
        /**
         * When true, each station is checked for a relationship to its survey's project, and
         * stations with none are highlighted.
         */
        public boolean validateSurveyStationInProjectGroup=false;
        public boolean lookupProjectGroups=true;
        
        /**
         * Name of a page script function. When set and the checkbox column is on, the footer gets
         * a checkbox that calls this function.
         */
        public String onClickControlAllCheckbox=null;        
	}
}
