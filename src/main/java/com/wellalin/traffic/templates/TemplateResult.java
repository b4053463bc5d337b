/*
 * Models one run of a template, stored in a directory named by the result id under the template's
 * home directory. The constructor checks that the id stays inside that directory, then reads
 * result.props and info.props into one shared Properties object and parses the summary times,
 * description, combine flag, site group, error entries and item pointers from it. During a run,
 * start() records the start time and writeSummary() writes result.props. Each subdirectory is one
 * item, opened as a ReportCacheItem, and NAME_CONVENTION turns an item and a location id into a
 * file name. Static helpers write and read a three-field summary through a shared, locked date
 * format.
 */
package com.wellalin.traffic.templates;

import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.ixnovia.apputils.CopyUtils;
import com.ixnovia.apputils.TreeCopy;
import com.ixnovia.apputils.config.PropertyNavigator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The result of a Template execution
 */
public class TemplateResult {
	
	/**
	 * Each constant maps a cached report item to an output file name; getName takes the site, from
	 * time and combine flag from the item's request and hands them to doGetName. ID is the text
	 * matched by getFromName.
	 */
	public enum NAME_CONVENTION implements MessageLabel {
		/** wimnet clientid */
		WIMNET("wimnetid",156) {
			// A combined result is named after the site's own id; otherwise the position found by
			// locid supplies the id.
			protected String doGetName(TrafficMonitoringStation sp, long fromTime,
					boolean combined , int locid, int sequenceNumber)
					throws Exception {
				if (combined)
					return sp.getId() + ".txt";
				else {
					return sp.getPositionById(locid).getId() + ".txt";
				}
			}
		},
		/** client/site id */
		CLIENT("clientid",2248) {
			protected String doGetName(TrafficMonitoringStation sp, long fromTime,
					boolean combined , int locid, int sequenceNumber) throws Exception {
				if (combined)
					return sp.getClientID() + ".txt";
				else {
					return sp.getPositionById(locid).getClientID() + ".txt";
				}
			}
		},
		/** the LTPP climate identifier site id */
		FHWA_LTPP("fhwa",1692) {
			// A combined result uses the site's id, but a separate one uses the position's client
			// id; both end in "_ltpp.txt".
			protected String doGetName(TrafficMonitoringStation sp, long fromTime,
					boolean combined , int locid, int sequenceNumber) throws Exception {
				if (combined)
					return sp.getId() + "_ltpp.txt";
				else
					return sp.getPositionById(locid).getClientID() + "_ltpp.txt"; 
			}

			// Offered only when the license reports FHWA support.
			public boolean canShow(TrafficServerLicense license) {
				return license.hasFHWA();
			}
		},
		/** PRN */
		PRN("prnmonth",2247) {
			// Builds "M", the two-digit month, the year text from thunkY2K, a sequence number
			// padded to three digits and ".PRN". For a March from time and sequence 7 this is
			// "M03", then the year text, then "007.PRN".
			protected String doGetName(TrafficMonitoringStation sp, long fromTime,
					boolean combined , int locid, int sequenceNumber) throws Exception {
				StringBuilder name = new StringBuilder("M");
				//month index starts at zero...
				GregorianCalendar gc = TimeUtils.newCalendar(fromTime);
				// Calendar.MONTH counts from zero, so January gives 0; adding 1 and the padding
				// below turn it into "01".
				int month = gc.get(Calendar.MONTH) + 1;
				if (month < 10)
					name.append("0");
				name.append(month);
				String yr = TimeUtils.thunkY2K(gc.get(Calendar.YEAR));
				name.append(yr);
				// The two checks pad to three digits: 7 passes both and becomes "007", 42 passes
				// only the first and becomes "042", 100 passes neither. Numbers of 1000 or more
				// are written in full.
				if (sequenceNumber<100) {
					name.append("0");
				}
				if(sequenceNumber < 10){
					name.append("0");
				}
				name.append(sequenceNumber);
				name.append(".PRN");
				return name.toString();
			}

			public boolean canShow(TrafficServerLicense license) {
				return license.hasFHWA();
			}
		};
		
		public final String ID;
		private final int messageID;
		NAME_CONVENTION(String id,int mid){
			this.ID = id;
			this.messageID=mid;
		}
		
		public String toString(){
			return ID;
		}
		
		/**
		 * The match ignores case, and any name that matches no ID, null included, falls back to
		 * WIMNET rather than failing.
		 */
		public static NAME_CONVENTION getFromName(String name){
			NAME_CONVENTION [] all = values();
			for(NAME_CONVENTION nc : all){
				if(nc.ID.equalsIgnoreCase(name)){
					return nc;
				}
			}
			return WIMNET;
		}
		
		public int getMessageID() {
			return messageID;
		}
		
		/**
		 * Is the Naming Convention usable at the current license level.
		 * @return a value of <code>true</code> if it is; otherwise, <code>false</code>
		 */
		public boolean canShow(TrafficServerLicense license) {
			// Default for most conventions; FHWA_LTPP and PRN override it to require FHWA support.
			return true;
		}
		
		/** get filename of cache item */
		protected abstract String doGetName(TrafficMonitoringStation sp, long fromTime, 
				boolean combined, int locid, int sequenceNumber ) throws Exception;
		
		/** get filename of cache item */
		public final String getName(ReportCacheItem item,int locid, int sequenceNumber) throws Exception {
			// Any exception from reading the request or from the convention itself reaches the
			// caller, so a zip loop must catch it.
			return doGetName(item.getRequest().getSite(),item.getRequest().getFromTime(),
				item.getRequest().shouldCombineResults(), locid, sequenceNumber);
		}
	};
	
	/**
	 * Created by the instance initializer before the constructor body runs, so loading and
	 * setDescription can write into it straight away.
	 */
	private TemplateSimpleSummary summary;
	
	{
		this.summary = new TemplateSimpleSummary();
	}

	
	/**
	 * Filled only from the "start" and "period" properties during load; they stay null when those
	 * keys are absent.
	 */
	public String dateDesc, period;

	/**
	 * Parsed from the "year" property; stays 0 when the key is absent or not a number.
	 */
	public int year;
	private String m_Id;
	private File homeDir;
	private boolean combineResults;
	/**
	 * Keyed by item id, the text after the "error." prefix.
	 */
	private Map<String,String> errors = new HashMap<String,String>();
	/**
	 * Keyed by item id, the text after "item."; items with a logged error are never added.
	 */
	private Map<String,File> resultFiles = new HashMap<String,File>();
	/**
	 * Collects every key read from both files, so writeSummary stores those keys again along with
	 * the summary fields.
	 */
	private final Properties _props = new Properties();
	private SiteGroup sitegroup;
	private static SimpleDateFormat sdf;
	
	static {
		// SimpleDateFormat is not thread-safe, so this one shared instance is only used through
		// formatDate and parseDate, which lock it.
		sdf=TimeUtils.simpleDateFormat("yyyy/MM/dd HH:mm");
	}
	
	private static String formatDate(Date d) {
		synchronized (sdf) {
			return sdf.format(d);
		}
	}
	
	private static Date parseDate(String s) throws ParseException {
		synchronized (sdf) {
			return sdf.parse(s);
		}
	}
	
	/**
	 * Loads the stored result and info files if they exist
	 */
	public TemplateResult(String id,String homeDirectory, boolean combineResults) throws Exception {
		// Rejects an id that would resolve outside homeDirectory, such as one containing "..",
		// before any path is built from it.
		checkChild(new File(homeDirectory), id);
		homeDir = new File(homeDirectory,id);
		this.m_Id = id;
		this.combineResults=combineResults;
		// result.props is read first; if it is missing, the exception also skips info.props, and
		// the result keeps its default empty summary.
		try{
			load(new File(homeDir,Template.FILE_RESULT));
			load(new File(homeDir,Template.FILE_INFO));
		}catch(Exception e){
			//file not found...
		}
	}	
	
	
	public String getId(){
		return m_Id;
	}
	
	public String getDescription(){
		return summary.description;
	}
	
	public void setDescription(String value){
		summary.description=value;
	}


	/** the number of stream errors */
	public int numberOfErrors() {
		return errors.size();
	}

	/**
	 * writeSummary formats startTime, so start() must run before it.
	 */
	protected void start() {
		summary.startTime = new Date();
	}

	/**
	 * Writes the start time, end time, description, combine flag and site group
	 * to 'result.props'
	 */
	public void writeSummary(String EOL) throws Exception {
		// The end time is taken as the moment the summary is written.
		_props.setProperty("datestart", formatDate(summary.startTime));
		//will read back in as the completion time...
		_props.setProperty("dateend", formatDate(new Date()));
		_props.setProperty("description", summary.description);
		_props.setProperty("combineresults",Boolean.toString(combineResults));
		// The site group must already be set, by setSiteGroup or by loading, because its name is
		// read directly.
		_props.setProperty("_sitegroup", sitegroup.getName());
		// Replaces any existing result.props; the result directory must already exist for the
		// stream to open.
		File filename = new File(homeDir,Template.FILE_RESULT);
		FileOutputStream fos = new FileOutputStream(filename);
		try{
			_props.store(fos,null);			
		}finally{
			fos.close();
		}
	}
	
	/**
	 * write a simple summary
	 * @param dir
	 * @param description
	 * @param startTime
	 * @return the written file
	 * @throws Exception
	 */
	public static File writeSimpleSummary(File dir,String description,long startTime) throws Exception{
		// Writes only description and the two times, with no combine flag or site group.
		Properties props = new Properties();
		props.setProperty("description", description);
		props.setProperty("datestart", formatDate(new Date(startTime)));
		props.setProperty("dateend",formatDate(new Date(TimeUtils.now(true))));
		File result=new File(dir,Template.FILE_RESULT);
		CopyUtils.storeProperties(props, result, null);
		return result;
	}
	
	/**
	 * read a simple summary into a TemplateSimpleSummary object...
	 * @param dir
	 * @return the summary read
	 * @throws Exception
	 */
	public static TemplateSimpleSummary readSimpleSummary(File dir) throws Exception{
		Properties props = new Properties();
		TemplateSimpleSummary result = new TemplateSimpleSummary();
		// A missing file or an unparsable date is passed to the caller, unlike the instance load,
		// which ignores bad dates.
		load(new File(dir,Template.FILE_RESULT), props);
		result.description = props.getProperty("description","");
		result.startTime = parseDate(props.getProperty("datestart"));
		result.endTime = parseDate(props.getProperty("dateend"));
		return result;
	}
	
	public static boolean resultExists(File dir){
		return new File(dir,Template.FILE_RESULT).exists();
	}
	
	/**
	 * simple class used to return 3 fields...
	 */
	public static class TemplateSimpleSummary{
		public String description="";
		public Date startTime;
		public Date endTime;
	}
	
	/**
	 * static method to load from File into Properties...
	 */
	private static void load(File f,Properties result) throws IOException {
		FileInputStream fis = new FileInputStream(f);
		try {
			result.load(fis);
		}
		finally {
			fis.close();
		}		
	}

	/**
	 * Adds the file's keys to _props, then re-parses everything gathered so far, so keys from the
	 * later file replace earlier ones.
	 */
	private void load(File file) throws Exception {
		load(file,_props);
		load(_props);
	}

	/**
	 * Each field is parsed on its own so that a missing or malformed key leaves only that field
	 * unchanged.
	 */
	private void load(Properties props) throws Exception {
		try {
			summary.startTime = parseDate(props.getProperty("datestart"));
		}
		catch (Exception ex) {
		}
		try {
			summary.endTime = parseDate(props.getProperty("dateend"));
		}
		catch (Exception ex) {
		}
		summary.description = props.getProperty("description", "");
		// Any value other than "true", ignoring case, and a missing key both give false.
		this.combineResults = (Boolean.valueOf(props.getProperty("combineresults","false"))).booleanValue();
		try{
			// Looks up the site group by its stored name; any failure gives a fresh SiteGroup
			// whose description is the current time in milliseconds.
			this.sitegroup = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getSiteGroup(props.getProperty("_sitegroup"));
		}catch(Exception ex){
			this.sitegroup = new SiteGroup();
			this.sitegroup.setDescription(""+System.currentTimeMillis());
		}
		try {
			period = props.getProperty("period");
		}
		catch (RuntimeException ex) {
		}
		try {
			dateDesc = props.getProperty("start");
		}
		catch (RuntimeException ex) {
		}
		try {
			year = Integer.parseInt(props.getProperty("year"));
		}
		catch (RuntimeException ex) {
		}
		PropertyNavigator pn = new PropertyNavigator(props);
		// load the error log
		Properties errorProps = pn.startingWith("error.");
		Enumeration<?> errorNames = errorProps.propertyNames();
		while (errorNames.hasMoreElements()) {
			String name = errorNames.nextElement().toString();
			errors.put(name.substring(6), errorProps.getProperty(name));
		}
		// load the item pointers
		Properties itemProps = pn.startingWith("item.");
		Enumeration<?> itemNames = itemProps.propertyNames();
		while (itemNames.hasMoreElements()) {
			try {
				String name = itemNames.nextElement().toString();
				// Strips the five-character "item." prefix; the value is a path relative to the
				// result directory.
				String id = name.substring(5);
				String resFile = props.getProperty(name);
				// Errors are read before items, so an item with a logged error gets no result
				// file.
				if (errors.get(id)==null) {
					resultFiles.put(id, new File(homeDir.getAbsolutePath(), resFile));
				}
			}
			catch (Exception ex) {
				
			}
		}		
	}



	public boolean hasStarted() {
		return summary.startTime != null;
	}

	public boolean hasCompleted() {
		return summary.endTime != null;
	}

	public Date timeStarted() {
		return summary.startTime;
	}

	public Date timeCompleted() {
		return summary.endTime;
	}
	
	
	/**
	 * Number milliseconds this report took to execute the request for this
	 * complete result (all streams)
	 */
	public long timeToExecute(){
		// Returns -1 when either time is missing, because the null date throws inside the try.
		try{
			return timeCompleted().getTime() - timeStarted().getTime();
		}catch(Exception ex){
			return -1;
		}
	}
	
	
	/**
	 * The names of the directories in this result's home dir
	 */
	private List<String> getResults(){
		// Every subdirectory counts as an item, whatever its name, in the order listFiles returns;
		// a missing directory gives an empty list.
		List<String> result = new ArrayList<String>();
		File [] files = this.homeDir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if(files[i].isDirectory()){
					result.add(files[i].getName());
				}
			}
		}
		return result;	
	}
	
	/** iterate on item IDs **/
	public Iterator<String> getItemIds() {
		return getResults().iterator();
	}
	
	/**
	 * Number of Items in this Result
	 */
	public int size() {
		return getResults().size();
	}
	
	/**
	 * the size of all stored files in this result
	 */
	public long fileSize(){
		// Falls back to 0 when the size cannot be measured.
		TreeCopy tc = new TreeCopy();
		try{
			return tc.getSize(this.homeDir.getAbsolutePath());
		}catch(Exception ex){
			return 0;
		}
	}

	/**
	 * The ReportCacheItem stored in the sub directory with the given id
	 */ 
	public ReportCacheItem getItem(String id) throws Exception {
		// Keeps the item lookup inside this result's directory.
		checkChild(homeDir, id);
		return new ReportCacheItem(new File(homeDir,id));
	}
	
	/**
	 * Ensures that the named entry lies directly in the given directory
	 */
	private static void checkChild(File dir, String name) throws IOException {
		File base = dir.getCanonicalFile();
		File child = new File(base, name).getCanonicalFile();
		// Compares canonical paths: a name of "../other" resolves beside the base and "a/b"
		// resolves one level too deep, so both are rejected.
		if (!base.equals(child.getParentFile()))
			throw new IOException("Invalid id: " + name);
	}
	
	public File getHomeDir(){
		return this.homeDir;
	}
	
	/**
	 * get  the filename of a Request
	 */
	public String getFilename(ReportCacheItem item,int locid,int sequenceNumber,String namingConvention) throws Exception{
		// An unknown convention name gives WIMNET naming.
		NAME_CONVENTION nc = NAME_CONVENTION.getFromName(namingConvention);
		return nc.getName(item,locid,sequenceNumber);
	}
	
	public void setSiteGroup(SiteGroup sitegroup){
		this.sitegroup = sitegroup;
	}
	public SiteGroup getSiteGroup(){
		return this.sitegroup;
	}


	public static enum ReportRepeatPeriod{
		ONCE,MONTHLY,QUARTERLY,SEMESTERLY,ANNUALLY;
		
		/**
		 * Only "month", "quarter" and "annual" are recognised, ignoring case; null and every other
		 * value give ONCE.
		 */
		public static ReportRepeatPeriod fromName(String s_period){
			
			if(s_period==null){
				return ONCE;
			}
			
			if(s_period.equalsIgnoreCase("month")){
				return MONTHLY;
			}
			if(s_period.equalsIgnoreCase("quarter")){
				return QUARTERLY;
			}
			
			if(s_period.equalsIgnoreCase("annual")){
				return ANNUALLY;
			}
			
			return ONCE;
		}
	}
	

}
