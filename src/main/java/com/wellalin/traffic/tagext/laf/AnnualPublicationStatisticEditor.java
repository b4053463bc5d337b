/*
 * Builds the HTML view of one station's published annual statistics for a single year, in one of
 * two modes. The read-only mode is a table of every statistic, arranged in labelled blocks, each
 * with an optional sum or average line. The edit mode is a form for changing one statistic's
 * overall, monthly and per-location values. The constructor fixes the year-dependent formatters
 * and processing rules, and toTable picks the mode. Both modes fill a 15-column table: name,
 * overall value, twelve month columns and a last column. StatGroup describes each block,
 * addPropertySet and toRow render it, and statistics claimed by no block are listed afterwards
 * under an "Others" row.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLForm;
import com.wellalin.htmlutils.HTMLInput;
import com.wellalin.htmlutils.HTMLObject;
import com.wellalin.htmlutils.HTMLObjectList;
import com.wellalin.htmlutils.HTMLSelect;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.WimnetDictionary;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.adt.AnnualStationStatisticsYearHistory;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Holds one published record and one user; every rendering method reads the data field rather than
 * recomputing anything.
 */
public class AnnualPublicationStatisticEditor 
{
	/**
	 * Shared formatters handed to StatGroup instances; df picks its decimal places from the
	 * magnitude of each value, while df0 and df3 always use 0 and 3 decimals.
	 */
	private DoubleFormat df = new DoubleFormat();
	private DecimalFormat df0 = new DecimalFormat("0");
	private DecimalFormat df3 = new DecimalFormat("0.000");
	private KFactorFormat kf = new KFactorFormat();
	private SpeedLimitFormat speedLimitFormat;
	/**
	 * Created in the constructor from the record's year so that day-of-year values turn into
	 * calendar dates of that same year.
	 */
	private DayOfYearFormat dayOfYearf;
	private final User user;
	private PublishedAnnualRecord data;
	/**
	 * Rules for the record's year; only the ending month for seasonal factors is read, to place
	 * the month border in toTable.
	 */
	private final AnnualStationStatisticsYearHistory.AnnualProcessRules processRules;

	/**
	 * The record must be non-null, because its year is read at once for the date formatter and the
	 * rules lookup; speed units follow the user's unit preferences.
	 */
	public AnnualPublicationStatisticEditor(PublishedAnnualRecord data, User user)
	{
		this.data = data;
		this.user = user;
		dayOfYearf = new DayOfYearFormat(data.getYear());
		processRules = WimnetWebHelper.getWimnetService().getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules(data.getYear());
		UnitFormatter uf = UnitFormatter.create(user);
		speedLimitFormat = new SpeedLimitFormat(uf);
	}
	/**
	 * Builds the editor cell for one location and month, with -1 meaning the station-wide location
	 * or the overall value. The input name encodes both, e.g. locid -1 and month 3 give
	 * "value_-1_3".
	 */
	private Object printLabel(PublishedAnnualRecord data,String property, int locid,int month, boolean addBlankDefault) throws Exception
	{
		boolean didAdd=false;
		AnnualPublicationStationRecord statRec = data.getStationRecord(property);
		
		String name="value_"+locid+"_"+month;
		HTMLInput input = HTMLInput.newEdit(name, null, 5, -1);
		input.setStyleClass("txtValue");
		try{
			// Any failure here, such as a missing station record or location, is swallowed and
			// treated like a NaN value.
			double v = statRec.getLaneRecordAtLocation(locid).getMonthValue(month);
			if(!Double.isNaN(v))
			{
				getOwner(user, data, property, month, 0);
				input.setValue(Double.toString(v));
				return input;
			}
		}catch(Exception ex){/**ignore*/}
		
		//print empty input.
		if(addBlankDefault)
		{
			return input;
		}
		return '-';
	}
	/**
	 * Offers accuracy levels 0 to 7, labelled with message ids 320 to 327, and preselects the
	 * level stored for the statistic.
	 */
	private HTMLSelect printAccuracy(User user, PublishedAnnualRecord data,String property) throws Exception
	{
		int accuracy = data.getAnnualAccuracy(property);
		HTMLSelect select = new HTMLSelect("accuracy");
		for(int i=0;i<8;i++)
		{
			select.addItem(Integer.valueOf(i), 
					LanguageLabel.getMessage(320+i,user),
					accuracy==i);
		}
		return select;
	}
	private String getOwner(User user, PublishedAnnualRecord d,String property,int month, int locid)
	{
		return "";
	}
	/**
	 * Returns an empty string whenever the record or its summary cannot be read, so the comment
	 * field simply starts empty.
	 */
	private String getComment(PublishedAnnualRecord d,String property)
	{
		try{
			return d.getStationRecord(property).getSummaryRecord().comment;
		}catch(Exception ex){ return "";}
	}
	private String getJobKey(PublishedAnnualRecord d,String property)
	{
		try{
			return d.getStationRecord(property).getSummaryRecord().jobkey;
		}catch(Exception ex){ return "";}
	}
	/**
	 * Fills one body row: the name cell, the overall value in cell 1, the months in cells 2 to 13
	 * and the job key in cell 14. It also copies the plotted numbers into result, overall at index
	 * 0 and month m at index m+1, for the caller's summary line. Months not shown leave their
	 * result entries at zero.
	 */
	private void toRow(AnnualPublicationStationRecord statRec,boolean showNameInCell,String lookup,
			boolean normalStatus, boolean allowedToEdit, Format fmt,boolean showMonths,boolean highlightZeros,
			HTMLTableRow row,double [] result)
	{
		//name column.
		HTMLObjectList list = new HTMLObjectList();
		// With an editor and a dictionary translation and no request to show the raw name, the
		// link text is the translation alone. Otherwise the raw name is shown, linked when editing
		// is allowed, and the translation follows on a new line.
		if(!showNameInCell && allowedToEdit && lookup!=null)
		{
			HTMLAnchor a = ViewStationHTMLAnchor.viewAnnualPublicationForStationEditStat(statRec.getProperty(),statRec.getYear(), normalStatus,lookup);
			list.addHTML(a);
		}else{
			if(allowedToEdit)
			{
				HTMLAnchor a = ViewStationHTMLAnchor.viewAnnualPublicationForStationEditStat(statRec.getProperty(),statRec.getYear(), normalStatus,statRec.getProperty());
				list.addHTML(a);
			}else{
				list.addText(statRec.getProperty());
			}
			if(lookup!=null)
			{
				list.addBR();
				list.addText(lookup);
			}
		}
		row.getCell(0).setValue(list);
		//value
		double value = statRec.getOverallValue();
		result[0]=value;
		row.getCell(1).setValue(fmt.format(result[0]));
		row.getCell(1).getCellStyle().fontStyle.setBold();
		// Only an exact zero is highlighted; NaN values compare unequal and keep the normal
		// background.
		if(value==0d && highlightZeros)
		{
			row.getCell(1).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
		}
		if(showMonths)
		{
			for(int m=0;m<12;m++)
			{
				value = statRec.getOverallValue(m);
				result[m+1] = value;
				row.getCell(m+2).setValue(fmt.format(value));
				if(value==0d && highlightZeros)
				{
					row.getCell(m+2).getCellStyle().backgroundStyle.setBackgroundColor("#FFFF99");
				}
			}
		}else{
			// Without months the twelve month cells are merged into one empty span starting at
			// column 2, so the job key keeps its column.
			row.setColSpan(2, 12, null);
		}
		row.getCell(14).setValue(statRec.getJobKey());
	}
	private void addLabelRow(String groupLabel,HTMLTable table)
	{
		HTMLTableRow row = table.addBodyRow();
		row.setColSpan(groupLabel);
		row.setStyleClass("tdsubtitle");
	}
	/**
	 * Renders all properties of a group in order, then an optional summary row from the
	 * element-wise totals of the rows. A property whose record or formatting throws is skipped,
	 * and it adds to neither the sums nor the count used for averages.
	 */
	private void addPropertySet(HTMLTable table, User user,StatGroup sg,boolean color, PublishedAnnualRecord data,boolean normalStatus, boolean allowedToEdit,WimnetDictionary dict)throws Exception
	{
		int rowID=0;
		double[] sum=new double[13];
		int countForSum=0;
		for(String name : sg.properties)
		{
			try
			{
				AnnualPublicationStationRecord statRec = data.getStationRecord(name);
				//print group label
				if(rowID==0 && sg.groupLabel!=null)
				{
					addLabelRow(sg.groupLabel, table);
					rowID++;
				}
				String lookup = dict.lookup(user, name);
				// A dictionary that returns the name unchanged has no translation, so no second
				// line is shown.
				if(name.equals(lookup))
				{
					lookup=null;
				}

				HTMLTableRow row = table.addBodyRow();
				row.setStyleClass(color?"tddataon":"tddataoff");
				row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
				row.getCell(0).getCellStyle().textStyle.noWrap();
				double[] total = new double[13];
				// Zero highlighting is the inverse of canBeZero, so only groups that declare zeros
				// suspicious get the yellow cells.
				toRow(statRec, sg.showNameInCell, lookup, normalStatus, allowedToEdit, sg.fmt, sg.groupHasMonths, !sg.canBeZero, row,total);
				for(int c=0;c<13;c++)
				{
					sum[c]=sum[c]+total[c];
				}
				countForSum++;
			}catch(Exception ex)
			{
				//ignore this one.
			}
		}//for each property of the group
		if(sg.canSum!=SummaryLineBehavior.none && rowID>0)
		{
			HTMLTableRow summary = table.addBodyRow();
			summary.setStyleClass(color?"tddataon":"tddataoff");
			summary.getRowStyle().fontStyle.setItalic();
			summary.getCell(0).getCellStyle().textStyle.setTextAlign("right");
			// The year variants show only the overall total and merge the remaining columns; the
			// month variants fill cells 1 to 13 from sums 0 to 12. Averages divide by the rendered
			// row count, e.g. overall values 100, 200 and 300 average to 200.
			switch (sg.canSum) {
			case sum_year:
                summary.getCell(0).setValue(LanguageLabel.getMessage(174,user));
                summary.getCell(1).setValue(sg.fmt.format(sum[0]));
                summary.setColSpan(2, summary.numberOfColumns()-2, null);
				break;
			case sum_month:
	            summary.getCell(0).setValue(LanguageLabel.getMessage(174,user));
				for(int c=0;c<13;c++)
				{
					summary.getCell(c+1).setValue(sg.fmt.format(sum[c]));
				}
				break;
			case average_year:
                summary.getCell(0).setValue(LanguageLabel.getMessage(736,user));
                summary.getCell(1).setValue(sg.fmt.format(sum[0]/countForSum));
                summary.setColSpan(2, summary.numberOfColumns()-2, null);
				break;
			case average_month:
	            summary.getCell(0).setValue(LanguageLabel.getMessage(736,user));
				for(int c=0;c<13;c++)
				{
					summary.getCell(c+1).setValue(sg.fmt.format(sum[c]/countForSum));
				}
				break;
			default:
				break;
			}
			summary.getCell(1).getCellStyle().fontStyle.setBold();
		}
	}
	/**
	 * Returns statistics present in the record but claimed by no group, in the record's sorted
	 * order; the set means a name listed in several groups is still excluded only once.
	 */
	private Iterator<String> getStatistics(ArrayList<StatGroup> statGroups, PublishedAnnualRecord data)
	{
		HashSet<String> usedStats = new HashSet<String>();
		for(StatGroup sg:statGroups)
		{
			for(String p:sg.properties)
			{
				usedStats.add(p);
			}
		}
		ArrayList<String> result = new ArrayList<String>();
		Iterator<String> sorted=data.getStatisticsSorted();
		while(sorted.hasNext())
		{
			String n = sorted.next();
			if(!usedStats.contains(n))
			{
				result.add(n);
			}
		}
		return result.iterator();
	}
	/**
	 * A null editStatistic gives the read-only grouped list and returns the bare table; otherwise
	 * the table is wrapped in an update form. The header row is filled first, so both modes share
	 * it.
	 */
	public HTMLObject toTable(TrafficMonitoringStation spn, String editStatistic, boolean allowedToEdit) throws Exception
	{
		boolean normalStatus=false;
		WimnetDictionary dict = WimnetWebHelper.getWimnetService().getDictionary();
		HTMLTable table = new HTMLTable(1, 0, 15);
		table.setStyleClass("tablelist tbannualstats");
		table.getTableStyle().textStyle.setTextAlign(CSS_Constants.right);
		table.getHeaderRow(0).setStyleClass("tdsubtitle");
		table.getHeaderRow(0).getCell(0).setValue(LanguageLabel.getMessage(394, user));//PROPERTY
		table.getHeaderRow(0).getCell(1).setValue(LanguageLabel.getMessage(1784, user));//AnnualTrafficVolumeOverall.
		for(int i=0;i<12;i++)
		{
			table.getHeaderRow(0).getCell(i+2).setValue(LanguageLabel.getMessage(176+i, user));
		}

		
		HTMLObject objectToSubmit=null;
		if(editStatistic==null)
		{
			showListOfPropertiesOnly(table, spn, allowedToEdit, dict, normalStatus);
			objectToSubmit = table;
		}else
		{
			HTMLForm form = createEditor(table, spn, allowedToEdit, editStatistic, dict);
			objectToSubmit = form;
		}//editing individual statistic
			
		// Month m sits in column m+2, so this offset marks a column relative to the ending month
		// given by the year's rules.
		table.columnOperations(processRules.getEndingMonthForSeasonalFactors()+3).setBodyStyleClass("monthborder");

		return objectToSubmit;
	}
	/**
	 * Defines the groups in display order, renders each with background colours alternating per
	 * group, and then lists the leftover statistics one row per colour change.
	 */
	private void showListOfPropertiesOnly(HTMLTable table, TrafficMonitoringStation spn, boolean allowedToEdit,
			WimnetDictionary dict, boolean normalStatus) throws Exception {
		ArrayList<StatGroup> statGroups = new ArrayList<StatGroup>();
		statGroups.add(new StatGroup(LanguageLabel.getMessage(917, user), SummaryLineBehavior.none,df, true,false, true, 
				"aadt","aawt","aadtt","actualhours","actualhourscls"));
		statGroups.add(new StatGroup(null, SummaryLineBehavior.none,df, true,true, true, 
				"axlepv","axlept", "countraw", "linklen"));
		// The range constructor yields names aadtd0 to aadtd6; no zero padding is added because
		// the upper bound is below 10.
		statGroups.add(new StatGroup(LanguageLabel.getMessage(1944, user),SummaryLineBehavior.average_month,df,true,false,"aadtd",0,7));
		statGroups.add(new StatGroup(LanguageLabel.getMessage(1945, user),SummaryLineBehavior.average_month,df,true,false, "aadttd_",0,7));
		statGroups.add(new StatGroup("Class Subtypes", SummaryLineBehavior.sum_year, df0, false, false,false,"aadtclsmc",
				"aadtclscar",
				"aadtclsst",
				"aadtclsct"
				));
		// Here the bound of 20 forces padding, giving volpctcls00 to volpctcls19.
		statGroups.add(new StatGroup("Class Volumes", SummaryLineBehavior.sum_month, df, true, false,"volpctcls",0,20));
		String[] peakHour = new String[20];
		for(int vc=0;vc<peakHour.length;vc++)
		{
			// Class numbers are padded to two digits, e.g. vc 0 gives "volnumclsk_01_01" and vc 9
			// gives "volnumclsk_10_01".
			peakHour[vc]="volnumclsk_"+(vc<9?"0":"")+(vc+1)+"_01";
		}
		statGroups.add(new StatGroup("Class Volumes - Design Hour", SummaryLineBehavior.sum_year, df0, false, false,true, peakHour));
		
		statGroups.add(new StatGroup("Vehicles By Hour - All Days", SummaryLineBehavior.sum_year, df,false, false,"aadtha",0,24));

		statGroups.add(new StatGroup("Vehicles By Hour - Weekdays", SummaryLineBehavior.sum_year, df,false, false,"aadthw",0,24));

		for(int dow=0;dow<7;dow++)
		{
			statGroups.add(new StatGroup("Vehicles By Hour - "+LanguageLabel.getMessage(205+dow,user),SummaryLineBehavior.sum_month, df,true,false, "aadtdh_"+dow+"_",0,24));
		}
		
		// Each entry adds a pair of groups: the k and d factors formatted as percentages, and the
		// phd date formatted as a day of the year. Names are zero-padded to three digits, e.g. 1
		// gives k001, 50 gives k050 and 200 gives k200.
		int [] peakHours = new int[]{1,10,20,30,40,50,60,70,80,85,90,100,200};
		for(int i=0;i<peakHours.length;i++)
		{
			// Only the first pair carries the section title, so the following pairs render as one
			// continuous block.
			String title = i==0?LanguageLabel.getMessage(1946, user):null;
			int PH = peakHours[i];
			if(PH<10)
			{
				statGroups.add(new StatGroup(title, SummaryLineBehavior.none,kf, false,false, true, new String[]{"k00"+PH,"d00"+PH}));
				statGroups.add(new StatGroup(null, SummaryLineBehavior.none,dayOfYearf, false,false, true, new String[]{"phd00"+PH}));
			}else
			{
				if(PH<100)
				{
					statGroups.add(new StatGroup(title, SummaryLineBehavior.none,kf, false,false, true, new String[]{"k0"+PH,"d0"+PH}));
					statGroups.add(new StatGroup(null, SummaryLineBehavior.none,dayOfYearf, false,false, true, new String[]{"phd0"+PH}));
				}else
				{
					statGroups.add(new StatGroup(title, SummaryLineBehavior.none,kf, false,false, true, new String[]{"k"+PH,"d"+PH}));
					statGroups.add(new StatGroup(null, SummaryLineBehavior.none,dayOfYearf, false,false, true, new String[]{"phd"+PH}));
				}
			}
		}
		
		// Monthly speed columns appear only for continuous monitoring stations; otherwise the
		// month cells are merged.
		boolean speedHasMonths = spn.isContinuousMonitoring();
		String unitsBrackets = "["+speedLimitFormat.getSpeedUnits().toUpperCase()+"]";
		statGroups.add(new StatGroup("Speed - Summaries "+unitsBrackets,SummaryLineBehavior.none,speedLimitFormat, speedHasMonths,true, true, "spdlim", "spdavg","spdmedian", "spdpct85"));
		statGroups.add(new StatGroup("Speed - Above Limit [KPH]",SummaryLineBehavior.none,df3,speedHasMonths,true, true, "spdpctlim", "spdpctlim05kph", 
				"spdpctlim10kph",
				"spdpctlim15kph",
				"spdpctlim20kph",
				"spdpctlim25kph"
				));
		statGroups.add(new StatGroup("Speed - Above Limit [MPH]",SummaryLineBehavior.none,df3,speedHasMonths,true, true, "spdpctlim", 
				"spdpctlim05mph", 
				"spdpctlim10mph",
				"spdpctlim15mph",
				"spdpctlim20mph",
				"spdpctlim25mph"
				));

		boolean color=true;
		// A group that fails is skipped, but the colour still flips so later groups keep their
		// alternation.
		for(StatGroup sg:statGroups)
		{
			try
			{
				addPropertySet(table, user, sg,color, data, normalStatus, allowedToEdit, dict);
			}catch(Exception ex){
				//if there is a problem with particular stat group, we can skip, there may be other data worth publishing
			}
			color=!color;
		}
		Iterator<String> iter = getStatistics(statGroups,data);
		if(iter.hasNext())
		{
			addLabelRow("Others", table);
		}
		// These rows are rendered without a try block, so a failure here propagates out of
		// toTable.
		while(iter.hasNext())
		{
			String name = iter.next();
				AnnualPublicationStationRecord statRec = data.getStationRecord(name);
				String lookup = dict.lookup(user, name);
				if(name.equals(lookup))
				{
					lookup=null;
				}
				HTMLTableRow row = table.addBodyRow();
				row.setStyleClass(color?"tddataon":"tddataoff");
				row.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
				row.getCell(0).getCellStyle().textStyle.noWrap();
				double [] result = new double [13];
				toRow(statRec, true, lookup, normalStatus, allowedToEdit, df, true, false, row, result);
				color=!color;
		}
		table.columnOperations(0).setBodyStyleClass("tdsubtitle");
	}
	/**
	 * Builds the update form around the table. It holds one station-wide row, one row per logging
	 * position of the station, the comment and accuracy fields and the submit button. Hidden
	 * fields carry the statistic, station id and year to the operation page.
	 */
	private HTMLForm createEditor(HTMLTable table, TrafficMonitoringStation spn, boolean allowedToEdit, String editStatistic,
			WimnetDictionary dict) throws Exception {
		HTMLForm form = new HTMLForm();
		form.setAction(WimnetKeys.OPERATION_JSP);
		form.getHiddenFields().put("actionid", "update_published_statistics");
		form.getHiddenFields().put("key_property", editStatistic);
		form.getHiddenFields().put("normalstatus", "false");
		form.getHiddenFields().put("stationid", data.getClientID());
		form.getHiddenFields().put("year", Integer.toString(data.getYear()));
		// The form renders the table as its content, so rows added to table after this point still
		// end up inside the form.
		form.innerObject=table;
		HTMLTableRow r = table.addBodyRow();
		r.setStyleClass("tdsubtitle");
		r.setColSpan(LanguageLabel.getMessage(1785, user));
		//single input for overall.
		r=table.addBodyRow();
		HTMLObjectList c0 = new HTMLObjectList();
		c0.addText(editStatistic, true, false);
		String interpret = dict.lookup(user, editStatistic);
		// The dictionary's interpretation is appended only when it differs from the raw name.
		if(!interpret.equals(editStatistic))
		{
			c0.addSpacer();
			c0.addText(interpret);
		}
		r.getCell(0).setValue(c0);
		r.getCell(0).getCellStyle().textStyle.noWrap();
		
		//overall and monthly values
		r.getCell(1).setValue(printLabel(data,editStatistic, -1,-1, true));
		for(int m=0;m<12;m++)
		{
            r.getCell(m + 2).setValue(printLabel(data,editStatistic, -1,m, false));
		}
		// The delete button runs the page's deleteStat() script rather than submitting; like
		// submit, it is disabled without edit rights but still rendered.
		HTMLInput btn = HTMLInput.newButton(LanguageLabel.getMessage(282, user), "deleteStat()");
		if(!allowedToEdit)
		{
			btn.setDisabled();
		}
		r.getCell(14).setValue(btn);
		//same for each location
		r = table.addBodyRow();
		r.setStyleClass("tdsubtitle");
        r.setColSpan(LanguageLabel.getMessage(1786, user));
        LocationContextWidget lcw = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getSiteContextWidget(user);
		for(int s=0;s<spn.size();s++)
		{
			LoggingPosition pos = spn.getPosition(s);
			int locid = pos.getId();
			r = table.addBodyRow();
			r.setStyleClass("tddataon");
			r.getCell(0).setValue(lcw.getLocationInfo(pos));
			// The location id goes into the cell's tooltip, because the visible text comes from
			// the site context widget.
			r.getCell(0).setTitle(Integer.toString(locid));
			r.getCell(1).setValue(printLabel(data,editStatistic, locid,-1, false));
			for(int m=0;m<12;m++)
			{
				r.getCell(2+m).setValue(printLabel(data,editStatistic, locid,m, false));
			}
		}
		//comment
		r = table.addBodyRow();
		r.getCell(0).setStyleClass("tdsubtitle");
		r.getCell(0).setValue(LanguageLabel.getMessage(330, user));
		r.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
		HTMLInput comment = HTMLInput.newEdit("comment", getComment(data, editStatistic), 60, -1);
		// Spans columns 1 to 14, so the wide input does not stretch the value columns.
		r.setColSpan(1, 14, comment);
		r.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
		
		//data collection accuracy
		r = table.addBodyRow();
		r.getCell(0).setStyleClass("tdsubtitle");
		r.getCell(0).setValue(LanguageLabel.getMessage(302, user));
		r.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
		r.setColSpan(1, 14, printAccuracy(user,data,editStatistic));
		r.getCell(1).getCellStyle().textStyle.setTextAlign(CSS_Constants.left);
		
		//blank line separator
		r=table.addBodyRow();
		r.setStyleClass("tdsubtitle1");
		
		//buttons
		r.getCell(0).getCellStyle().textStyle.setTextAlign(CSS_Constants.right);
		HTMLInput submit = HTMLInput.newSubmitButton(LanguageLabel.getMessage(405, user), null);
		if(!allowedToEdit)
		{
			submit.setDisabled();
		}
		r.getCell(0).setValue(submit);
		return form;
	}
	
	/**
	 * Describes one block of statistics: the property names, the formatter, whether month columns
	 * show, whether zeros are normal, and which summary line follows.
	 */
	static class StatGroup
	{
		boolean canBeZero=true;
		final boolean showNameInCell;
		final String groupLabel;
		final Format fmt;
		final String[]properties;
		final boolean groupHasMonths;
		final SummaryLineBehavior canSum;
		/**
		 * The property names are passed explicitly as varargs, and showNameInCell decides whether
		 * toRow keeps the raw name visible.
		 */
		public StatGroup(String l,SummaryLineBehavior canSum, Format fmt, boolean groupHasMonths, boolean canBeZero, boolean showNameInCell,String ... props)
		{
			this.groupLabel=l;
			this.canSum=canSum;
			this.showNameInCell=showNameInCell;
			this.properties=props;
			this.fmt = fmt;
			this.groupHasMonths=groupHasMonths;
			this.canBeZero = canBeZero;
		}

		/**
		 * Generates names from a prefix and the range from to to, always showing the raw name.
		 * Indices below 10 get a leading zero only when to exceeds 9, e.g. prefix "aadtha" with 0
		 * to 24 gives aadtha00 to aadtha23.
		 */
		public StatGroup(String l,SummaryLineBehavior canSum, Format fmt, boolean groupHasMonths, boolean canBeZero, 
                String statStart,int from, int to)
		{
			this.groupLabel=l;
			this.canSum=canSum;
			this.properties=new String[to-from];
			this.fmt= fmt;
			this.groupHasMonths=groupHasMonths;
			this.canBeZero=canBeZero;
			this.showNameInCell = true;
			
			for(int i=from;i<to;i++)
			{
				if(i<10 && to>9)
				{
					properties[i]=statStart+"0"+i;
				}else{
					properties[i]=statStart+i;
				}
			}
		}
	}
	/**
	 * Summary line shown below a group of statistics.
	 */
	enum SummaryLineBehavior
	{
		none,
		sum_year,
		sum_month,
		average_year,
		average_month
	}
	/**
	 * Shows a fraction as a percentage with one decimal, e.g. 0.12 gives "12.0 %"; the argument
	 * must be a Double.
	 */
	static class KFactorFormat extends Format
	{
		private DecimalFormat df1 = new DecimalFormat("0.0");
		private static final long serialVersionUID = 1L;
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
		{
			double v = (Double)obj;
			return toAppendTo.append(df1.format(100d*v)+" %");
		}
		public Object parseObject(String source, ParsePosition pos) 
		{
			return null;
		}
	}
	/**
	 * Treats the value as kilometres per hour and lets the user's unit formatter convert and
	 * render it, passing 3 as the second argument.
	 */
	static class SpeedLimitFormat extends Format
	{
		private static final long serialVersionUID = 1L;
		private final UnitFormatter unitFormatter;
		public SpeedLimitFormat(UnitFormatter uf)
		{
			this.unitFormatter = uf;
		}
		public String getSpeedUnits()
		{
			return unitFormatter.getSpeedUnits();
		}
		public boolean isUS()
		{
			return unitFormatter.isUS();
		}
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
		{
			double kph = (Double)obj;
			String result = unitFormatter.formatSpeed(kph, 3);
			return toAppendTo.append(result);

		}
		public Object parseObject(String source, ParsePosition pos) 
		{
			return null;
		}
	}
	/**
	 * Turns a zero-based day index into a month and day within the record's year, e.g. 0 gives
	 * "Jan 01" and 31 gives "Feb 01". The value is truncated to an int after the 1-based shift.
	 */
	class DayOfYearFormat extends Format
	{
		private static final long serialVersionUID = 1L;
		private DateFormat sdf;
		private int year;
		private DayOfYearFormat(int year)
		{
			this.year=year;
			sdf = TimeUtils.simpleDateFormat("MMM dd");
		}
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
		{
			double v = (Double)obj+1d;//day of year is 1-based
			GregorianCalendar gc = TimeUtils.newCalendar(year, Calendar.JANUARY, 1);
			gc.set(Calendar.DAY_OF_YEAR, (int)v);
			return toAppendTo.append(sdf.format(gc.getTime()));
		}
		public Object parseObject(String source, ParsePosition pos) 
		{
			return null;
		}
	}
	/**
	 * Chooses the decimal places from the magnitude: NaN gives "-", zero gives "0.0", below 1 uses
	 * three decimals (0.25 gives "0.250"), below 10 uses two (3.14159 gives "3.14"), below 100
	 * uses one (42.37 gives "42.4") and anything larger none (1234.6 gives "1235").
	 */
	static class DoubleFormat extends Format
	{
		private static final long serialVersionUID = 1L;
		private final DecimalFormat[]df = new DecimalFormat[4];
		DoubleFormat()
		{
			df[0]=new DecimalFormat("0");
			df[1]=new DecimalFormat("0.0");
			df[2]=new DecimalFormat("0.00");
			df[3]=new DecimalFormat("0.000");
		}
		private String defaultValue="-";
		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
		{
			if(obj instanceof Number)
			{
				return toAppendTo.append(formatResult(((Double)obj),defaultValue));
			}
			// Non-numeric objects are appended with their string form rather than rejected.
			return toAppendTo.append(obj);
		}
		public Object parseObject(String source, ParsePosition pos) 
		{
			return null;
		}
		private String formatResult(double value, String defValue)
		{
			if(Double.isNaN(value))
			{
				return defValue;
			}
			if(value==0d)
			{
				return df[1].format(value);
			}
			//here we know that value!=0
			if(Math.abs(value)<1)
			{
				return df[3].format(value);
			}
			//here we know that |value|>=1
			if(Math.abs(value)<10)
			{
				return df[2].format(value);
			}
			if(Math.abs(value)<100)
			{
				return df[1].format(value);
			}
			return df[0].format(value);
		}
	}
}
