package com.wellalin.traffic.templates;

import bias.security.User;

import com.wellalin.traffic.PropertiesIO;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.SiteDelimitedWriter_Old;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.cache.ReportCacheItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The basic fields of a Template.
 */
public class Template {
	public static final String REPORT_KEY = "macroreport";
	public static final String KEY_NAME = "name";
	public static final String KEY_DEFINITION = "definition";
	public static final String KEY_OWNER = "owner";
	public static final String KEY_VERSION = "version";
	public static final String FILE_INFO = "info.props";
	public static final String FILE_LOCS = "locs.props";
	public static final String FILE_DEF = "def.txt";
	public static final String FILE_RESULT = "result.props";
	public static final String FILE_RESULTZIP = "result.zip";
	
	private Map<String, String> m_Props = new HashMap<String, String>();
	private long m_ReportTime;
	private Report m_Definition = null;
	/** The directory */
	public final File homeDirFile;
	private String key;

	/**
	 * Constructor
	 * @param templateHomeDir the directory that contains this template def
	 */
	public Template(File templateHomeDir) {
		// The directory name is the template key that TemplateManager.get matches
		// case-insensitively.
		this.key = templateHomeDir.getName();
		this.homeDirFile = templateHomeDir;
	}
	
	/** The id of the report definition class, or "" */
	public String getReportId(){
		try{
			// Instantiates the report class on first use; any failure, including a missing or
			// unloadable class, yields "".
			return getDefinitionClass().getInfo().getId();
		}catch(Exception ex){
			return "";
		}
	}
		
	/** The directory name */
	public String getKey() {
		return key;
	}

	/** "NAME" */
	public String getHeading() {
		return getProperty(KEY_NAME);
	}

	/** "NAME" */
	public void setHeading(String value) {
		m_Props.put(KEY_NAME,value);
	}

	/** The version of the report definition class, or "" */
	public String getVersion() {
		try{
			String result=getDefinitionClass().getInfo().getVersion();
			if(result!=null){
				return result;
			}else{
				return "";
			}
		}catch(Exception ex){
			return "";
		}
	}

	/** The "definition" property */
	public String getDefinition() {
		return getProperty(KEY_DEFINITION);
	}

	/** The report class name */
	public String getReportClass() {
		return getProperty(REPORT_KEY);
	}

	/** The owner */
	public String getOwner() {
		return getProperty(KEY_OWNER);
	}

	/** The value of a key in def.txt, or null */
	private String getProperty(String name) {
		try {
			// A missing key makes get return null, and the resulting exception is turned into a
			// null return.
			return m_Props.get(name).toString();
		}
		catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Is this a "system" template? An unset flag counts as system.
	 * @return a value of <code>true</code> if it is; otherwise, <code>false</code> 
	 */
	public boolean isSystem() {
		String value = getProperty("system");
		// A template with no "system" entry is treated as a system template.
		if (value == null)
			return true;
		try {
			return Boolean.valueOf(value).booleanValue();
		}
		catch (Exception ex) {
			return false;
		}
	}

	/**
	 * The license key needed to access a protected report class.
	 * @return null if the report class is not protected; otherwise
	 * the license key to access the report.
	 */
	public String getLicenseKey() {
		return getProperty("license");
	}

	/**
	 * Flag if the macro is currently in "use".
	 * @return <em>true</em> if the macro has permission to run; otherwise, <em>false</em>
	 */
	public boolean isActive() {
		String is = getProperty("active");
		// A missing or non-"true" value reads as inactive, because Boolean.valueOf(null) is false.
		return Boolean.valueOf(is).booleanValue(); 
	}
	
	/**
	 * Sets the "active" flag of the macro.
	 */
	public void setIsActive(boolean isActive) {
		setProperty("active", ""+isActive);
	}

	/** A copy of all properties */
	public Properties getOtherProperties() {
		// A fresh copy, so callers can change it without touching this template's map.
		Properties result = new Properties();
		result.putAll(m_Props);
		return result;
	}

	private List<String> getResults() {
		List<String> result = new ArrayList<String>();
		File f = new File(getHomeDir());
		// Only "rep_" directories count as results; a missing home directory gives an empty list.
		File[] files = f.listFiles(new TemplateResultFileFilter());
		if (files != null) {
			for (int i = 0; i < files.length; i++)
				result.add(files[i].getName());
		}
		// Sorted by name, so "rep_" ids with equal-length timestamps come out oldest first.
		Collections.sort(result);
		return result;
	}


	/** the number of results */
	public int size() {
		return getResults().size();
	}

	/** iterate on result IDs */
	public Iterator<String> getResultIds() {
		return getResults().iterator();
	}

	/** returns a report's result */
	public TemplateResult getResult(String id) throws Exception {
		return new TemplateResult(id, getHomeDir(),false);
	}

	private Report getDefinitionClass() throws Exception {
		if (m_Definition == null) {
			// Cached after the first success; a failed load leaves it null so the next call tries
			// again.
			m_Definition = (Report)(Class.forName(getReportClass()).newInstance());
		}
		return m_Definition;
	}

	/** 0L if unknown */
	public long getLastReportTime() {
		return m_ReportTime;
	}
	
	public String getHomeDir(){
		// Ends with a separator so callers can append a result id directly.
		return homeDirFile.getAbsolutePath() + File.separatorChar;
	}

	/**
	 * run the Macro
	 * @return number of sites reported
	 */
	public final int execute(StationList sites, SiteGroup sg, boolean combineSiteResult,
			final long from, final long to, String timeFilter,int timfilttype, String qafilter,
			User u, String namingConvention, String description, String EOL, final WimnetProgressMeter meter ) throws Exception {
		// The id is time-based, so two runs in the same millisecond share one directory.
		String resId = "rep_" + System.currentTimeMillis();
		final TemplateResult templateResult = new TemplateResult(resId,getHomeDir(),combineSiteResult);
		templateResult.setDescription(description);
		templateResult.start();
		templateResult.setSiteGroup(sg);
		final String resdir = getHomeDir() + resId + File.separatorChar;
		File f = new File(resdir);
		// The directory must exist before info.props and the cache copies are written into it.
		f.mkdir();
		
		FileOutputStream fos = new FileOutputStream(resdir + FILE_INFO);
		try{
			// The current definition version is saved with the template properties, so each result
			// records the version it was produced with.
			this.setProperty(KEY_VERSION, this.getVersion());
			getOtherProperties().store(fos, null);
		}finally{
			fos.close();
		}
		int successes = 0;
		final long start = System.currentTimeMillis();
		// The target is the site count and progress(i) reports the index before each site, so the
		// meter never reaches the target inside the loop.
		meter.setProgressTarget(sites.size()); // one step per site
		meter.setAddProgressUpdatesToHistory(false);
		for (int i=0; i<sites.size(); i++) {
			TrafficMonitoringStation spn = sites.get(i);
			meter.progress(i);
			meter.action(key, spn.getClientID());
			
			ReportRequest req = ReportRequest.createSiteStream(
					getReportId(),u, spn, null, Stream.STREAM_TYPE.DIRECTION_TO, combineSiteResult, from, to, spn.getVehicleClassifier(),
					timeFilter,timfilttype,qafilter,true,this.getOtherProperties(),EOL);
			
			// Any exception from the reporter ends the whole run; successes counts only sites
			// reached before it.
			ReportCacheItem result = WimnetWebHelper.getWimnetService().getReporter().report(req);			
			//copy the cache item to the template result...
			result.copyTo(resdir);
			//delete the cache item...
			result.delete();
			successes++;
		}
		
		// writeSummary needs the site group set above, or it fails on a null group.
		templateResult.writeSummary(EOL);
		SiteWriter sdp = new SiteDelimitedWriter_Old();
		sdp.write(new File(resdir,FILE_LOCS), sites, null, u);

		//combine...
		zip(templateResult, namingConvention);

		return successes;
	}
	
	public void zip(TemplateResult templateResult, String namingConvention) throws Exception{
		String resdir = getHomeDir() + templateResult.getId() + File.separatorChar;
		FileOutputStream fos = new FileOutputStream(resdir + "/" + FILE_RESULTZIP);
		
		ZipOutputStream zos = new ZipOutputStream(fos);
		try{
			// One counter runs across all items and locations, so PRN names stay unique inside a
			// zip.
			int sequenceNumber = 1;
			//result info
			addEntryToZip(resdir,FILE_RESULT,FILE_RESULT,zos);			
			//report summary
			addEntryToZip(resdir,FILE_INFO,FILE_INFO,zos);
			//location list
			addEntryToZip(resdir,FILE_LOCS,FILE_LOCS,zos);
			//each cache item...
			Iterator<String> itemIds = templateResult.getItemIds();
			// A broken or missing item is skipped with all its locations, and the sequence numbers
			// it would have taken are not used.
			while(itemIds.hasNext()){
				try{
					String cacheItemId = itemIds.next();
					ReportCacheItem cacheItem = templateResult.getItem(cacheItemId);
					int [] locids = cacheItem.getResultInfo().getSuccessfulLocIds();
					for(int i=0;i<locids.length;i++){
						String filename=templateResult.getFilename(cacheItem,locids[i],sequenceNumber,namingConvention);
						sequenceNumber++; //increment for next time
						addEntryToZip(resdir+cacheItemId,cacheItem.getResultDataFileName(locids[i]),filename,zos);
					}
				}catch(Exception ex){					
					//just forget about the ones that aren't there...
				}
			}
		}finally{
			zos.close();			
		}
	}
	
	
	private void addEntryToZip(String dir,String inputFilename,String outputFilename,ZipOutputStream zos) throws Exception{
		FileInputStream fis = new FileInputStream(dir+File.separatorChar+inputFilename);
		try{
			ZipEntry ze = new ZipEntry(outputFilename);
			zos.putNextEntry(ze);
			byte [] buff = new byte [1024];
			// Reads until available() reports zero.
			while(fis.available()>0){
				int length = fis.read(buff);
				zos.write(buff,0,length);
			}
			zos.flush();
		}finally{
			fis.close();
		}
	}

	
	/**
	 * remove a result whose id is passed in
	 */
	public void deleteResult(String resultid){
		File f;
		try{
			f = resultDir(resultid);
		}catch(IOException ex){
			// An invalid id makes the delete do nothing, with no error.
			return;
		}
		deleteFile(f);
	}
	
	/**
	 * The directory of a result, which must lie directly in the home dir
	 */
	private File resultDir(String resultid) throws IOException {
		// Canonical paths resolve ".." and links, so an id such as "../x" fails the parent check.
		File base = homeDirFile.getCanonicalFile();
		File dir = new File(base, resultid).getCanonicalFile();
		if (!base.equals(dir.getParentFile()))
			throw new IOException("Invalid result id: " + resultid);
		return dir;
	}
	
	/**
	 * delete the macro and all of its results
	 */
	public void delete(){
		File f = new File(getHomeDir());
		deleteFile(f);
	}
	
	/**
	 * delete any dir or file
	 * @param file
	 */
	private void deleteFile(File file){
		try{
			if(file.isDirectory()){
				File [] f = file.listFiles();
				// listFiles returns null on an I/O error; the NullPointerException is swallowed,
				// and this directory is then not deleted.
				for(int i=0;i<f.length;i++){
					deleteFile(f[i]);
				}
			}
			// Children go first, because File.delete cannot remove a non-empty directory.
			file.delete();
		}catch(Exception ex){
		}
	}

	/** Writes just "def.txt" */
	public void store() throws Exception {
		File f = new File(homeDirFile, FILE_DEF);
		FileOutputStream fos = new FileOutputStream(f);
		try {
			getOtherProperties().store(fos, null);
			fos.flush();
		}
		finally {
			fos.close();
		}
	}


	protected void load() throws Exception {
		File f = new File(homeDirFile, FILE_DEF);
		Properties props = PropertiesIO.load(f);
		load(props);
	}

	@SuppressWarnings("unchecked")
	protected void load(Map props) throws Exception {
		// The map passed in is kept, not copied, so later changes by the caller show through.
		m_Props = props;
	}

	public void setProperty(String name, String value) {
		// Null becomes "", because Properties cannot hold null values.
		if (value==null)
			value = "";
		m_Props.put(name, value);
	}
}
