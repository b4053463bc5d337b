/*
 * Abstract base for actions that build a data submittal package. A SubmittalSummaryRec collects
 * operator, product, reporting-period and per-station QC facts. updateSummaryRec fills its user
 * and service fields, and setYearMonth must run before anything reads the month, because month
 * labels are looked up by offset from it. createReadmeDoc then writes the record out as a CRLF
 * text readme with an optional CSV-style QC section. RelayDeliveryMetaData gathers numbered file
 * entries and stores them as a properties file. Subclasses supply getVersion, which is copied into
 * the summary as the submittal version.
 */
package com.wellalin.traffic.actions;

import bias.security.User;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;
import com.wellalin.traffic.common.TrafficSurveyProject;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.ixnovia.apputils.CopyUtils;

import solvedex.traffic.formats.GeoType;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.TimedFilename;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

public abstract class DataSubmittal extends WIMNetAction {

	/**
	 * Holds everything the readme prints, plus a map of QC records keyed by station ID; fields are
	 * filled partly by callers directly and partly by setUser, setYearMonth and updateSummaryRec.
	 */
	public static class SubmittalSummaryRec
	{
		public String destination;
		String language;
		String organization;
		String operatorFirstName;
		String operatorLastName;
		String operatorEmail;
		String operatorPhone;
		public long timeOfGeneration;
		public String dataFormat;
		String stationGroup;
		String wimnetVersion;
		public int wim_sites;
		public int class_sites;
		int speed_sites;
		int volume_sites;
		int wimnetBuild;
		private int year;
		private int startMonth;
		private long fromTime;
		private long toTime;
		private int daysInPeriod;
		private TimeFilterGroup volTF; // time filters for volume, class and WIM data
		private TimeFilterGroup clsTF;
		private TimeFilterGroup wimTF;
		String state;
		String submittalVersion;

		public void setUser(User user)
		{
			operatorFirstName = user.getFirstname();
			operatorLastName = user.getLastname();
			operatorPhone = user.getPhone();
			operatorEmail = user.getEmail();
			// The language comes from the "_language" profile entry and falls back to "en" when
			// that entry is absent.
			language =  (String) user.getProfile().get("_language");        		
			if(language==null)language = "en";       	
		}        

		public void setTimeFilters(TimeFilterGroup vol,TimeFilterGroup cls,TimeFilterGroup wim) 
		{
			volTF = vol;
			clsTF = cls;
			wimTF = wim;
		}

		/**
		 * A negative month selects the whole year starting at month 0; 0-11 selects that single
		 * month. For month 1, daysInPeriod is that month's length and toTime is the start of month
		 * 2. For -1, daysInPeriod is 365 or 366 and toTime is one year after fromTime.
		 */
		public void setYearMonth(int year,int month)
		{    		
			this.year = year;
			startMonth = month;
			int numberOfMonths = 0;
			//Note passed in month < 0 for full year, 0-11 for month
			if(startMonth<0)
			{
				startMonth = 0;
				numberOfMonths = 12;
			}else
			{
				numberOfMonths = 1;
			}
			GregorianCalendar gc = TimeUtils.newCalendar(year,startMonth,1);
			if(numberOfMonths == 1)
				daysInPeriod = gc.getActualMaximum(Calendar.DAY_OF_MONTH);
			else
				daysInPeriod = gc.getActualMaximum(Calendar.DAY_OF_YEAR);

			fromTime = gc.getTimeInMillis();
			// Moves the calendar forward by the period length, so toTime is the start of the first
			// month after the period.
			gc.add(Calendar.MONTH,numberOfMonths);
			toTime = gc.getTimeInMillis();    		
		}
		public int getYear()
		{
			return year;
		}
		public int getMonth()
		{
			return startMonth;
		}
		public int getDaysInPeriod()
		{
			return daysInPeriod;
		}
		public long getFromTime()
		{
			return fromTime;
		}
		public long getToTime()
		{
			return toTime;
		}
		public long minutesToRun(long endTime)
		{
			// Integer division truncates to whole minutes: 150000 ms after timeOfGeneration gives
			// 2.
			return (endTime - timeOfGeneration)/(1000*60);
		}
		public String notNull(String value)
		{
			return value == null ? "" : value;
		}
		public String getDescription(User user)
		{
			// Month labels are message IDs offset from 176, so month 0 uses 176 and month 11 uses
			// 187; setYearMonth must have run, and a null stationGroup prints as "null".
			return LanguageLabel.getMessage(176+getMonth(),user)+ ' ' + getYear() + ' ' + this.stationGroup;
		}

		/**
		 * A TreeMap, so keys() and the values copied in getQCInformation come out in stationId
		 * order.
		 */
		private TreeMap<String,SubmittalQCRec> qcInfo = new TreeMap<String,SubmittalQCRec>();
		/**
		 * Only the first call for a station creates its record; later calls return that same
		 * record and ignore the otherID and dataTypeInfo passed.
		 */
		public SubmittalQCRec createOrAddReadmeInformation(String stationId,String otherID,String dataTypeInfo)
		{
			SubmittalQCRec rec = qcInfo.get(stationId);
			if(rec == null)
			{
				rec = new SubmittalQCRec(stationId,otherID);
				rec.dataTypeInfo = dataTypeInfo;
				qcInfo.put(rec.stationID, rec);
			}
			return rec;
		}
		/**
		 * Returns a fresh empty list, so createReadmeDoc prints no extra detail lines unless a
		 * subclass overrides this.
		 */
		public List<String[]> getOtherDataDetails()
		{
			// so that we can use this to put stuff into the details section of the readme document.
			return new ArrayList<String[]>();
		}

		public boolean hasQCInformation()
		{
			return numberOfStationsWithQC() > 0;
		}

		public int numberOfStationsWithQC()
		{
			return qcInfo.size();
		}

		public Iterator<String> keys()
		{
			return qcInfo.keySet().iterator();
		}

		public SubmittalQCRec get(String stationId)
		{
			return qcInfo.get(stationId);
		}

		/**
		 * true sorts by stationID through compareTo; false sorts by trimmed otherID with null
		 * treated as empty. Collections.sort is stable, so records with equal otherID keep their
		 * stationID order from the TreeMap.
		 */
		public Collection<SubmittalQCRec> getQCInformation(boolean sortByStationID_or_OtherID)
		{
			ArrayList<SubmittalQCRec> result = new ArrayList<SubmittalQCRec>();
			for(SubmittalQCRec qcRec:qcInfo.values()) result.add(qcRec);
			if(sortByStationID_or_OtherID) Collections.sort(result);
			else
			{
				Collections.sort(result,new Comparator<SubmittalQCRec>()
				{
					@Override
					public int compare(SubmittalQCRec o1,SubmittalQCRec o2)
					{
						String o1otherID = o1.otherID==null ? "" : o1.otherID.trim();
						String o2otherID = o2.otherID==null ? "" : o2.otherID.trim();
						return o1otherID.compareTo(o2otherID);
					}
				});
			}
			return result;
		}
	}

	/**
	 * QC facts for one station, split into five lists by data type; printQCInfo emits one readme
	 * row per list entry.
	 */
	public static class SubmittalQCRec implements Comparable<SubmittalQCRec>
	{
		public final String stationID;
		public final String otherID;
		public String dataTypeInfo;
		public abstract class SubmittalQCRecReadmeInfo
		{
		}
		public class SubmittalQCRecReadmeInfo_Error extends SubmittalQCRecReadmeInfo
		{
			private String err;
			public SubmittalQCRecReadmeInfo_Error(String message)
			{
				super();
				this.err = message;
			}

			public String toString()
			{
				// The leading ", ," leaves the GoodDays and FilteredDays columns blank, so the
				// message falls into the Messages column.
				return ", ," + err;
			}
		}

		public class SubmittalQCRecReadmeInfo_OK extends SubmittalQCRecReadmeInfo
		{
			private String msg;
			private SubmittalQCRecReadmeInfo_OK(int good,int filtered)
			{
				super();
				// Fills GoodDays and FilteredDays; for example 28 good and 3 filtered days print
				// as "28, 3".
				msg = good + ", " + filtered;
			}
			public String toString()
			{
				return msg;
			}
		}

		/**
		 * Adds the class count, which printQCInfo writes into the NumClass column of CLS rows.
		 */
		public class SubmittalQCClassRecReadmeInfo extends SubmittalQCRecReadmeInfo_OK
		{
			public final int numberOfClasses;
			private SubmittalQCClassRecReadmeInfo(int good,int filtered,int numClasses)
			{
				super(good,filtered);
				this.numberOfClasses = numClasses;
			}
		}

		public SubmittalQCRec(String sid,String oID)
		{
			stationID = sid;
			otherID = oID;
		}
		public ArrayList<SubmittalQCRecReadmeInfo> gen_Info = new ArrayList<SubmittalQCRecReadmeInfo>();
		public ArrayList<SubmittalQCRecReadmeInfo> vol_Info = new ArrayList<SubmittalQCRecReadmeInfo>();
		public ArrayList<SubmittalQCClassRecReadmeInfo> cls_Info = new ArrayList<SubmittalQCClassRecReadmeInfo>();
		public ArrayList<SubmittalQCRecReadmeInfo> spd_Info = new ArrayList<SubmittalQCRecReadmeInfo>();
		public ArrayList<SubmittalQCRecReadmeInfo> wim_Info = new ArrayList<SubmittalQCRecReadmeInfo>();

		public void addSubmittalQCRecReadmeInfo(String message)
		{
			// Free-text messages always go into the GEN list.
			putInfo(0,new SubmittalQCRecReadmeInfo_Error(message));
		}
		public void addSubmittalQCClassRecReadmeInfo(int goodDays,int filteredDays,int numberOfClasses)
		{
			putInfo(4,new SubmittalQCClassRecReadmeInfo(goodDays,filteredDays,numberOfClasses));
		}
		
		/**
		 * 
		 * @param GenVolClassSpeedWIM 0 = GEN, 3 = VOL, 4 = CLS, 8 = SPD, 7 = WIM
		 */
		public void addSubmittalQCRecReadmeInfo(int GenVolClassSpeedWIM, int goodDays, int filteredDays)
		{
			// Code 4 must go through addSubmittalQCClassRecReadmeInfo instead, because putInfo
			// casts CLS entries to the class variant; codes not listed in putInfo are silently
			// dropped.
			putInfo(GenVolClassSpeedWIM, new SubmittalQCRecReadmeInfo_OK(goodDays, filteredDays));
		}
		
		private void putInfo(int GenVolClassSpeedWIM, SubmittalQCRecReadmeInfo info)
		{
			switch(GenVolClassSpeedWIM)
			{
			case 0:gen_Info.add(info);break;
			case 3:vol_Info.add(info);break;
			case 4:cls_Info.add((SubmittalQCClassRecReadmeInfo)info);break;
			case 8:spd_Info.add(info);break;
			case 7:wim_Info.add(info);break;
			}
		}

		@Override
		public int compareTo(SubmittalQCRec o)
		{
			// Natural order is by stationID only; otherID plays no part.
			return this.stationID.compareTo(o.stationID);
		}
	}

	/**
	 * Returns true for "true" or "on" in any case and defaultValue for null.
	 */
	protected static boolean isChecked(String value,boolean defaultValue)
	{
		IsChecked isC = new IsChecked(defaultValue);
		return isC.test(value);
	}
	protected String formatDebugError(Exception ex,TrafficMonitoringStation spn,SubmittalSummaryRec summaryRec)
	{
		// Joins the exception message, station client ID, year and 0-based month with spaces.
		return ex.getMessage() + ' '  + spn.getClientID() + ' ' + summaryRec.getYear() + ' ' + summaryRec.getMonth(); 
	}   
	/**
	 * Any parse failure, including a null or non-numeric value, yields defaultValue.
	 */
	protected int getInt(String value,int defaultValue)
	{
		try
		{
			return Integer.parseInt(value);
		}catch(Exception ex)
		{
			return defaultValue;
		}        	
	}
	public abstract String getVersion();

	/**
	 * Deletes each listed file; a failed delete or any exception is ignored, so cleanup never
	 * stops part way or reports an error.
	 */
	protected void cleanUp(List<File> resultFiles)
	{
		for(int i=0;i<resultFiles.size();i++)
		{
			try
			{
				File f;
				if(resultFiles.get(i) instanceof File) f = resultFiles.get(i);
				else f = new File(resultFiles.get(i).toString());
				if(!f.delete())
				{
					//error cleaning up;
					;
				}
			}catch(Exception ex)
			{
				;
			}
		}
	}

	/**
	 * Shared predicate whose null value maps to false.
	 */
	protected final IsChecked isChecked = new IsChecked();

	/**
	 * Fills operator, organization, product version and build, generation time and submittal
	 * version; the period and site counts must be set separately.
	 */
	protected final void updateSummaryRec(SubmittalSummaryRec result,SiteGroup group,User user) throws Exception
	{
		result.setUser(user);       	
		result.organization = WimnetWebHelper.getWimnetService().getLicense().getCompany();
		result.wimnetVersion = WimnetWebHelper.getWimnetService().getVersion();
		result.wimnetBuild = WimnetWebHelper.getWimnetService().getBuild();
		// Becomes the base for the readme's "Build time", which minutesToRun measures against the
		// time of writing.
		result.timeOfGeneration = TimeUtils.now(true);
		result.submittalVersion = this.getVersion();
		try
		{
			// If the group description cannot be read, stationGroup stays null and the readme
			// prints it as empty.
			result.stationGroup = group.getDescription();
		}catch(Exception ex)
		{
			;
		}
	}       

	/**
	 * Overwrites the file and writes header, data details, operator details, an optional QC table
	 * and a footer; the finally block closes the writer even when a step throws.
	 */
	protected void createReadmeDoc(SubmittalSummaryRec rec,boolean sortByStationID_or_OtherID,File file) throws Exception
	{
		BufferedWriter out = new BufferedWriter(new FileWriter(file));
		try
		{
			writeln("========================================================",out);
			writeln(null,out);
			writeln(rec.destination + " MONTHLY DATA SUBMITTAL",out);			
			writeln("Version " + rec.submittalVersion,out);
			writeln(null,out);

			writeln("========================================================",out);
			writeln(null,out);
			
			writeln("Data Details",out);
			writeln("---------------------",out);
			writeln("State              : " + rec.notNull(rec.state),out);
			writeln("Year               : " + rec.year,out);
			// Uses the same 176-plus-month offset as getDescription, but resolved in the record's
			// own language.
			writeln("Month              : " + LanguageLabel.getMessage(176+rec.getMonth(),rec.language, null),out);
			writeln("# VOL sites        : " + rec.volume_sites,out);
			writeln("# CLS sites        : " + rec.class_sites,out);
			writeln("# SPD sites        : " + rec.speed_sites,out);
			writeln("# WIM sites        : " + rec.wim_sites,out);
			writeln("Volume Time Filter : " + (rec.volTF != null ? rec.volTF.getDescription() : "None"),out);
			writeln("Class Time Filter  : " + (rec.clsTF != null ? rec.clsTF.getDescription() : "None"),out);
			writeln("WIM Time Filter    :" + (rec.wimTF != null ? rec.wimTF.getDescription() : "None"),out);
			writeln("Format             : " + rec.notNull(rec.dataFormat),out);   
			writeln("Group              : " + rec.notNull(rec.stationGroup),out);
			List<String[]> subclassDefined = rec.getOtherDataDetails();
			for(String[] s:subclassDefined)
			{
				writeln(s[0] + " : " + s[1],out);
			}

			writeln(null,out);
			writeln(null,out);
			writeln("Operator Details",out);
			writeln("---------------------", out);
			writeln("Firstname          : " + rec.notNull(rec.operatorFirstName),out);
			writeln("Lastname           : " + rec.notNull(rec.operatorLastName),out);
			writeln("Organization       : " + rec.notNull(rec.organization),out);
			writeln("Phone              : " + rec.notNull(rec.operatorPhone),out);
			writeln("Email              : " + rec.notNull(rec.operatorEmail),out);
			writeln("Created on         : " + TimeUtils.formatDateTime(new Date(rec.timeOfGeneration)),out);
			// Computed at the moment of writing, so it covers time from generation up to this
			// point.
			writeln("Build time         : " + rec.minutesToRun(TimeUtils.now(true)) + " minutes",out);
			// The QC table appears only when at least one station was added through
			// createOrAddReadmeInformation.
			if(rec.hasQCInformation())
			{
				writeln(null,out);
				writeln(null,out);
				writeln("QC Information",out);
				writeln("---------------------", out);
				writeln("StationID,OtherID,StorageType,DataType,NumClass,GoodDays,FilteredDays,Messages",out);
				for(SubmittalQCRec qcRec:rec.getQCInformation(sortByStationID_or_OtherID))
				{
					printQCInfo(qcRec,out);
				}
			}
			writeln(null,out);
			writeln(null,out);
			writeln(null,out);
			writeln(null,out);
			writeln("========================================================",out);
			writeln(null,out);
			writeln(LanguageLabel.getMessage(156,rec.language, null)+ ' ' + LanguageLabel.getMessage(10,rec.language, null)+ ' ' + rec.wimnetVersion + ' ' + LanguageLabel.getMessage(11,rec.language, null)+ " #" + rec.wimnetBuild,out);
			writeln("www.wellalin.com",out);

		}finally
		{
			out.flush();
			out.close();
		}  
	}
	/**
	 * Writes one row per info entry, in GEN, VOL, CLS, SPD, WIM order; rows other than CLS put a
	 * blank in the NumClass column.
	 */
	private void printQCInfo(SubmittalQCRec qcRec, BufferedWriter out) throws Exception
	{
		for(int i=0;i<qcRec.gen_Info.size();i++)
		{
			writeln(qcRec.stationID+','+notNull(qcRec.otherID)+','+notNull(qcRec.dataTypeInfo)+",GEN,  ,"+String.valueOf(qcRec.gen_Info.get(i)),out);
		}
		for(int i=0;i<qcRec.vol_Info.size();i++)
		{
			writeln(qcRec.stationID+','+notNull(qcRec.otherID)+','+notNull(qcRec.dataTypeInfo)+",VOL,  ,"+String.valueOf(qcRec.vol_Info.get(i)),out);
		}
		for(int i=0;i<qcRec.cls_Info.size();i++)
		{
			writeln(qcRec.stationID+','+notNull(qcRec.otherID)+','+notNull(qcRec.dataTypeInfo)+",CLS,"+qcRec.cls_Info.get(i).numberOfClasses+","+String.valueOf(qcRec.cls_Info.get(i)),out);
		}
		for(int i=0;i<qcRec.spd_Info.size();i++)
		{
			writeln(qcRec.stationID+','+notNull(qcRec.otherID)+','+notNull(qcRec.dataTypeInfo)+",SPD,  ,"+String.valueOf(qcRec.spd_Info.get(i)),out);
		}
		for(int i=0;i<qcRec.wim_Info.size();i++)
		{
			writeln(qcRec.stationID+','+notNull(qcRec.otherID)+','+notNull(qcRec.dataTypeInfo)+",WIM,  ,"+String.valueOf(qcRec.wim_Info.get(i)),out);
		}
	}

	/**
	 * Unlike SubmittalSummaryRec.notNull, this one also trims the value.
	 */
	private String notNull(String value)
	{
		return value == null ? "" : value.trim();
	}
	/**
	 * Turns null, empty or all-whitespace input into null and returns anything else unchanged,
	 * untrimmed.
	 */
	protected String ifNullMakeNull(String value)
	{
		if(value == null) return null;
		if(value.trim().equals("")) return null;
		return value;
	}
	/**
	 * A null value writes only the CRLF line break; each line is flushed as soon as it is written.
	 */
	protected static void writeln(String value,BufferedWriter writer) throws Exception
	{
		if(value != null) writer.write(value);
		writer.write("\r\n");
		writer.flush();
	}	
	/**
	 * The delivery reference is survey project ID 1 when present, otherwise the numeric GC survey
	 * project ID as a decimal string.
	 */
	public RelayDeliveryMetaData createRelayMetaData(TrafficSurveyProject project)
	{
		return createRelayMetaData(project.getDescription(),
				(project.getSurveyProjectId(1)!=null ? project.getSurveyProjectId(1) : Long.toString(project.getGCSurveyProjectID())));
	}
	
	/**
	 * Service ID and sender org come from the service configuration; a null value simply leaves
	 * that property out.
	 */
	public RelayDeliveryMetaData createRelayMetaData(String title,String deliveryRef)
	{
		RelayDeliveryMetaData result = new RelayDeliveryMetaData();
		result.setProperty("serviceid",this.getWimnetService().getConfiguration().getGCServiceID());
		result.setProperty("senderorgname",this.getWimnetService().getConfiguration().getProgramOptions().getOrgID());
		result.setProperty("title",title);	
		result.setProperty("deliveryref",deliveryRef);		
		return result;
	}
	/**
	 * Inner class, so it is tied to its enclosing action; file entries are numbered 1..size
	 * through key suffixes.
	 */
	public class RelayDeliveryMetaData
	{
		private int size = 0;
		private final Properties props = new Properties();

		private void setProperty(String name,String value)
		{
			if(value != null) props.setProperty(name, value);
		}
		public void store(File metaFile,String comment) throws IOException
		{
			// The file count is written only at store time, so store or storeDir must follow all
			// add calls.
			setProperty("files",Integer.toString(size));
			CopyUtils.storeProperties(props,metaFile,comment);
		}
		public File storeDir(File dir,String comment) throws IOException
		{
			// Always named META.PROPERTIES inside dir, replacing any earlier one there.
			File metaFile = new File(dir,"META.PROPERTIES");
			store(metaFile,comment);
			return metaFile;
		}
		public void addGroupContentFile(String filename, TrafficSurveyProject project, double[] latlng)
		{
			// size is bumped before use, so the first entry gets suffix 1; latlng must hold
			// latitude at index 0 and longitude at index 1.
			size++;
			setProperty("file."+size,filename);
			setProperty("geoid."+size,project.getSurveyProjectId(1));
			setProperty("geotype."+size,GeoType.group.name());
			// geoid uses getSurveyProjectId(1), while the URI path uses the no-argument
			// getSurveyProjectId().
			setProperty("gcuri."+size,"/"+GeoType.group.name()+'/'+project.getSurveyProjectId());		
			setProperty("lat."+size,Double.toString(latlng[0]));
			setProperty("lng."+size,Double.toString(latlng[1]));    	
			setProperty("date."+size,RawFmtUtils.ISO8601_DATEONLY_format(project.getStationGroup().getSurveyResultsDueBy()));
		}

		public void addSurveyFile(String filename,TrafficMonitoringStation station,TrafficSurvey survey,TimedFilename fn)
		{
			size++;
			// Coordinates come from the station here rather than from the caller, with the same
			// latitude-then-longitude order.
			double[] latlng = station.getLatLng();
			setProperty("file."+size,filename);
			setProperty("geoid."+size,station.getClientID());
			setProperty("geotype."+size,GeoType.station.name());
			setProperty("gcuri."+size,"/"+GeoType.station.name()+"/survey/"+survey.getSurveyId());		
			setProperty("lat."+size,Double.toString(latlng[0]));
			setProperty("lng."+size,Double.toString(latlng[1]));    	
			setProperty("date."+size,fn.toISODate());
		}        
	}   
}
