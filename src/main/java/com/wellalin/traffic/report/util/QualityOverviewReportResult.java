/*
 * Holds a list of per-station daily quality metric records, runs the licensed permanent QC rules
 * over them to attach alerts, and reads and writes the list as a text stream. Records come in
 * through addResult, readStream, readFilesForStation or getLocationDayChecks, which creates a
 * missing station-day on demand. analyzeAlerts then calls analyseStation on each record, and
 * analyseStation picks its rules through selectListOfChecksPerformed. The VOL, CLASS and WIM time
 * filters are shared state set by setTimeFilters and written as the stream header, so readStream
 * restores them before it reads the records.
 */
package com.wellalin.traffic.report.util;

import bias.security.User;

import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.qa.PermanentQCChecklist;
import com.wellalin.traffic.qa.QualityAlert;
import com.wellalin.traffic.qa.QualityAlertList;
import com.wellalin.traffic.qa.StandardDailyQualityMetrics;
import com.wellalin.traffic.qa.atr.PermanentQCBenchmarks;
import com.wellalin.traffic.qa.atr.PermanentQCRule;
import com.wellalin.traffic.qa.atr.class9bcspacing;
import com.wellalin.traffic.report.ReportResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class QualityOverviewReportResult extends ReportResult {

   /**
    * Kept in insertion order unless sortByStationId reorders it; readStream clears it before
    * loading.
    */
   private final StandardDailyQualityMetricsList stationDayResults = new StandardDailyQualityMetricsList();
   /**
    * Caches the lane last returned by getLocationDayChecks, so a repeated lookup for the same time
    * and location skips the scan over all records.
    */
   private StandardDailyQualityMetrics.LocationDailyQualityMetrics lastLocDayWIMChecked;
   private String VOLTimeFilter;
   private String CLASSTimeFilter;
   /**
    * Null means WIM is not used; setTimeFilters turns a blank value into null, and writeHeader
    * writes null as an empty token.
    */
   private String WIMTimeFilter;
   public String getSationGroupname() throws Exception {
	   return super.getRequest().getSitegroup();
   }
   /**
    * Creates a fresh alert for each rule that the license allows and the checklist holds. A
    * station rule goes to stationLevel, otherwise a location rule goes to locationLevel. Passing
    * null for a list drops those rules, and passing the same list twice, as getListOfChecks does,
    * collects both kinds in it.
    */
   public static void selectListOfChecksPerformed(
		   QualityAlertList stationLevel,
		   QualityAlertList locationLevel,
		   PermanentQCChecklist selectFromChecklist,
		   TrafficServerLicense lic)throws Exception{
	   for (PermanentQCRule rule : PermanentQCRule.values()){
		   if (rule.isValid(lic) && selectFromChecklist.has(rule)){
			   QualityAlert alert = rule.newAlertInstance();
			   if (rule.checksStation() && stationLevel != null)
				   stationLevel.add(alert);
			   else if (rule.checksLocation() && locationLevel != null)
				   locationLevel.add(alert);
		   }
	   }
   }
   /**
    * Clears the record's alerts, then runs the station-level rules, followed by one pass of
    * location-level rules for each lane. Triggered alerts that affect the station go on the
    * station record; other lane alerts go on the lane.
    */
   public void analyseStation (User user, StandardDailyQualityMetrics sdqc)throws Exception {
	   TrafficServerLicense lic = null;
	   // When the service call fails, a null license is passed on to rule selection.
	   try{
	   	lic=WimnetWebHelper.getWimnetService().getLicense();
	   }catch(Exception ex){
		   //the license stays null when it cannot be obtained
	   }
	   sdqc.clearAlerts();
	   QualityAlertList stationAlerts = new QualityAlertList();
	   PermanentQCBenchmarks benchmarks = new PermanentQCBenchmarks(sdqc.getStation());
	   PermanentQCChecklist checklist = new PermanentQCChecklist();
	   // The same checklist is reused for the lanes, because setLocationLevel reconfigures it for
	   // each lane.
	   checklist.setStationLevel(true, sdqc.getStation().isClassStation(), sdqc.getStation().isWIMStation());
	   selectListOfChecksPerformed(stationAlerts, null, checklist,lic);
	   for (QualityAlert alert : stationAlerts){
		   // The station pass passes -1 as the lane index; the lane passes below pass the lane
		   // index i.
		   alert.init(user, benchmarks, sdqc, -1, sdqc.getVC());
		   if (!alert.triggered()){
			   continue;
		   }
		   // A triggered station-level alert that does not affect the station is stored nowhere.
		   if (alert.affectsStation())
			   sdqc.addAlert(alert);
		   // A triggered fatal alert stops the remaining station rules, but the lane checks below
		   // still run.
		   if (alert.fatalIfTriggered)
			   break;
	   }
	   for (int i = 0; i < sdqc.numberOfLanes(); i++){
		   StandardDailyQualityMetrics.LocationDailyQualityMetrics ldc = sdqc.getLaneCheck(i);
		   QualityAlertList locationAlerts = new QualityAlertList();
		   // The first flag is false when the lane's purpose is bidirectional; the class and WIM
		   // flags come from the lane itself.
		   checklist.setLocationLevel(!ldc.getPurpose().isBiDirectional(), ldc.hasClassChecks(), ldc.hasWIMChecks());
		   selectListOfChecksPerformed( null, locationAlerts, checklist,lic);
		   for (QualityAlert alert : locationAlerts){
			   alert.init(user, benchmarks, sdqc, i, sdqc.getVC());
			   if (alert.triggered()){
				   if (alert.affectsStation())
					   sdqc.addAlert(alert);
				   else
					   ldc.addAlert(alert);
			   }
		   }
	   }

   }
   public StationList getWIMStations(){
	   StationList result = new StationList();
	   Iterator<StandardDailyQualityMetrics> it = stationDayResults.iterator();
	   while (it.hasNext()){
		   StandardDailyQualityMetrics m = it.next();
		   if (m.getStation().isWIMStation())
			   result.add(m.getStation());
	   }
	   return result;
   }

   /**
    * Returns one alert instance per rule, with every checklist entry set and a null license, so
    * station and location rules are mixed in one list.
    */
   public QualityAlertList getListOfChecks()throws Exception {
	   QualityAlertList result = new QualityAlertList();
	   PermanentQCChecklist checklist = new PermanentQCChecklist();
	   checklist.setAll(true);
	   selectListOfChecksPerformed(result, result, checklist,null);
	   return result;
   }
   /**
    * When a station's analysis throws, the exception is attached to the station and the station is
    * added to the optional list; the loop then goes on to the next record.
    */
   public void analyzeAlerts(User user, StationList stationsThatCouldNotBeAnalyzed)throws Exception {
	   Iterator<StandardDailyQualityMetrics> it = stationDayResults.iterator();
	   while(it.hasNext()){
		   StandardDailyQualityMetrics sdqc = it.next();
		   try{
			   analyseStation(user,sdqc);
		   }catch (Exception ex){
			   sdqc.getStation().setAssociatedError(ex);
			   if (stationsThatCouldNotBeAnalyzed != null)
				   stationsThatCouldNotBeAnalyzed.add(sdqc.getStation());
		   }
	   }
   }
   public String interpretAlert(User user, String alert){
	   if (alert == null)
		   return "";
	   return alert;
   }
   public void addResult(StandardDailyQualityMetrics s){
	   stationDayResults.add(s);
   }
   /**
    * Unboxes each element in order; a null element throws NullPointerException.
    */
   protected static int[] IntegerToArray(List<Integer> r){
   	int[] result = new int[r.size()];
  		for(int i = 0; i < r.size(); i++){
  			Integer ii = r.get(i);
  			result[i] = ii.intValue();
  		}
  		return result;
   }
   public int[] getSiteIdsWithVolFilters(){
	   return searchSiteIds(true, true);
   }
   public int[] getSiteIdsWithClassFilters(){
	   return searchSiteIds(false, true);
   }

   private int[] searchSiteIds(boolean volOrClassFilter, boolean withOrWithout){
   	// True selects index 0 and false selects index 1 of the flag array returned by
   	// affectsVolClass.
   	int volClassIndex = volOrClassFilter ? 0 : 1;
   	List<Integer> r = new ArrayList<Integer>();
  		Iterator<StandardDailyQualityMetrics> it = stationDayResults.iterator();
  		while(it.hasNext()){
  			StandardDailyQualityMetrics m = it.next();
  			boolean[] affectsVolClassAlerts = m.affectsVolClass();
  			if (withOrWithout){
  				if (affectsVolClassAlerts[volClassIndex]){}
  			}
  			else {
  				if (!affectsVolClassAlerts[volClassIndex]){}
  			}
  			r.add(m.getStation().getId());
  		}
  		return IntegerToArray(r);
   }
   public int[] getAllStationIds(){
 	  	List<Integer> r = new ArrayList<Integer>();
 	  	Iterator<StandardDailyQualityMetrics> it = stationDayResults.iterator();
 	  	while(it.hasNext()){
 	  		StandardDailyQualityMetrics m = it.next();
 	  		r.add(m.getStation().getId());
 	  	}
 	  	return IntegerToArray(r);
    }
   /**
    * Each id is followed by a comma, so ids 12 and 40 give "12,40," and an empty list gives an
    * empty string.
    */
   public String getAllStationIdsAsString(){
 	  	StringBuilder result = new StringBuilder();
 	  	Iterator<StandardDailyQualityMetrics> it = stationDayResults.iterator();
 	  	while(it.hasNext()){
 	  		StandardDailyQualityMetrics m = it.next();
 	  		result.append(m.getStation().getId());
 	  		result.append(',');
 	  	}
 	  	return result.toString();
   }
   /**
    * Appends the logging-position ids of each record's station in record order, so a station with
    * several day records contributes its ids once per record.
    */
   public int[] getAllLocationIds(){
	  List<Integer> r = new ArrayList<Integer>();
	  Iterator<StandardDailyQualityMetrics> it = stationDayResults.iterator();
	  while(it.hasNext()){
		  StandardDailyQualityMetrics m = it.next();
		  int[] locs = m.getStation().getLoggingPositions().toArray();
		  for(int lc = 0; lc < locs.length; lc++){
			  r.add(locs[lc]);
		  }
	  }
	  return IntegerToArray(r);
   }
   /**
    * Keeps the lanes that carry a location-affecting alert; getLocationIdsWithoutFilters keeps the
    * rest, so together the two cover every lane of every record.
    */
   public int[] getLocationIdsWithFilters(){
 	  	List<Integer> r = new ArrayList<Integer>();
 	  	Iterator<StandardDailyQualityMetrics> it = stationDayResults.iterator();
 	  	while(it.hasNext()){
 	  		StandardDailyQualityMetrics m = it.next();
 	  		for(int lc = 0; lc < m.numberOfLanes(); lc++){
 	  			StandardDailyQualityMetrics.LocationDailyQualityMetrics ldqm = m.getLaneCheck(lc);
 	  			if (ldqm.hasAffectsLocationAlert())
 	  				r.add(ldqm.getId());
 	  		}
 	  	}
 	  	return IntegerToArray(r);
    }
   public int[] getLocationIdsWithoutFilters(){
	  	List<Integer> r = new ArrayList<Integer>();
	  	Iterator<StandardDailyQualityMetrics> it = stationDayResults.iterator();
	  	while(it.hasNext()){
	  		StandardDailyQualityMetrics m = it.next();
	  		for(int lc = 0; lc < m.numberOfLanes(); lc++){
	  			StandardDailyQualityMetrics.LocationDailyQualityMetrics ldqm = m.getLaneCheck(lc);
	  			if (!ldqm.hasAffectsLocationAlert())
	  				r.add(ldqm.getId());
	  		}
	  	}
	  	return IntegerToArray(r);
   }
   /**
    * The header is at least three comma-separated tokens: VOL, CLASS, WIM. An empty token is
    * kept in its place, and a missing token throws ArrayIndexOutOfBoundsException.
    */
   private void readHeader(BufferedReader reader) throws Exception {
	   	// On an empty stream, readLine returns null and the split below throws
	   	// NullPointerException.
	   	String headerLine = reader.readLine();
	   	String[] st = headerLine.split(",", -1);
	   	//If the reader data was wrong this will generate exceptions:
	   	setTimeFilters(st[0],st[1],st[2]);
   }

   @Override
   public void readStream(InputStream in) throws Exception {
	  	// Replaces any earlier records, and the header overwrites the time filters.
	  	stationDayResults.clear();
	  	BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	  	readHeader(reader);
	   	Properties sdqm = new Properties();
	   	// Reads until the end of the stream is reached.
	   	String nextProperty;
	   	while ((nextProperty = reader.readLine()) != null){
	   		// A line starting with --- ends a record: the collected properties are loaded, a null
	   		// result is skipped, and a new set is started. Lines after the last separator are
	   		// never loaded.
	   		if (nextProperty.startsWith("---")){
	   			StandardDailyQualityMetrics metrics = StandardDailyQualityMetrics.load(sdqm);
	   			if (metrics != null)
	   				stationDayResults.add(metrics);
	   			sdqm = new Properties();
	   		} else {
	   			// Splits at the first '=', so "a=b=c" stores key a with value "b=c"; lines without
	   			// '=' are ignored.
	   			int pos = nextProperty.indexOf((int)'=');
	   			if (pos > -1)
	   				sdqm.setProperty(nextProperty.substring(0,pos), nextProperty.substring(pos+1));
	   		}
	   	}
	   	reader = null;
   }
   /**
    * Writes the header as VOL,CLASS,WIM,count followed by a trailing comma; readHeader reads only
    * the first three tokens.
    */
   private void writeHeader(final PrintWriter pw, final String EOL) throws Exception {
	   	pw.print(VOLTimeFilter);
	   	pw.print(",");
	   	pw.print(CLASSTimeFilter);
	   	pw.print(",");
	   	pw.print((WIMTimeFilter != null) ? WIMTimeFilter : "");
	   	pw.print(",");
	   	pw.print(stationDayResults.size());
	   	pw.print(",");
	   	pw.print(EOL);
	   	pw.flush();
   }
   @Override
   public void writeStream (final OutputStream os, final String EOL) throws Exception {
	    PrintWriter pw = new PrintWriter(os);
	   	writeHeader(pw,EOL);
	   	pw.print("---------");
	   	pw.print(EOL);
	   	pw.flush();
	   	for (int i = 0; i < stationDayResults.size(); i++){
	   		StandardDailyQualityMetrics todaysProps = getStationDayQualityChecks(i);
	   		// Each record writes itself through its own file storage object.
	   		todaysProps.getFileStorage().writeStandardDailyQualityMetrics(pw, todaysProps ,EOL);
	   		pw.print("---------");
	   		pw.print(EOL);
	   		pw.flush();
	   	}
	   	pw = null;

   }
   /**
    * Reads only the header of the summary file, which sets the time filters, then loads each
    * station file and overlays later files onto the first one loaded. An empty array returns null,
    * and if a load yields null the next file is loaded as the first.
    */
   public StandardDailyQualityMetrics readFilesForStation(File[] stationFiles, File summaryFile) throws Exception {
	   if (summaryFile != null && summaryFile.exists()){
		   BufferedReader reader = new BufferedReader(new FileReader(summaryFile));
		   try{
			   readHeader(reader);
		   } finally {
			   reader.close();
		   }
	   }
	   StandardDailyQualityMetrics result = null;
	   for(int i = 0; i < stationFiles.length; i++){
		   if (result == null){
			   result = StandardDailyQualityMetrics.load(stationFiles[i]);
		   } else {
			   StandardDailyQualityMetrics x = StandardDailyQualityMetrics.load(stationFiles[i]);
			   result.overlay(x);
		   }
	   }
	   return result;
   }
   /**
    * Returns 1 above the maximum from the station's benchmarks, -1 below the minimum, and 0 in
    * between; the maximum is tested first.
    */
   public static int checkBCTolerance(TrafficMonitoringStation station, double value) throws Exception{
	   PermanentQCBenchmarks benchmarks = new PermanentQCBenchmarks(station);
	   class9bcspacing bcSpacing = new class9bcspacing();
	   // Only the benchmarks are given; the user, metrics and VC arguments stay null and the lane
	   // index is -1.
	   bcSpacing.init(null, benchmarks, null, -1, null);
	   if (bcSpacing.isAboveBCMaximum(value))
		   return 1;
	   if (bcSpacing.isBelowBCMinimum(value))
		   return -1;
	   return 0;
   }
   /**
    * Returns the lane for locid on the station-day that matches the station's client id and the
    * time. If no record matches, a new station-day record is created, appended and cached.
    */
   public StandardDailyQualityMetrics.LocationDailyQualityMetrics getLocationDayChecks(TrafficMonitoringStation station, long time, int locid, final boolean initIfCreated) throws Exception{
	   if (lastLocDayWIMChecked != null && lastLocDayWIMChecked.matches(time,locid))
		   return  lastLocDayWIMChecked;
	   for(int i=0; i < stationDayResults.size(); i++){
		   StandardDailyQualityMetrics stationQACheck = getStationDayQualityChecks(i);
		   if (stationQACheck.matchesClientId(station.getClientID()) && stationQACheck.matchesTime(time)){

			   lastLocDayWIMChecked = stationQACheck.getLaneFromLocId(locid);
			   // If a matching day has no lane for that location, it throws with the location id
			   // as the message.
			   if (lastLocDayWIMChecked == null)
				   throw new NullPointerException(""+locid);
			   return lastLocDayWIMChecked;
		   }
	   }//all existing records have been searched.
		  //create a new record.
		  GregorianCalendar gc = TimeUtils.newCalendar(time);
		  TimeUtils.resetMidnight(gc);
		  time = gc.getTimeInMillis();
		  // The service init time is passed to the new record as its serverKey.
		  long serverKey = WimnetWebHelper.getWimnetService().getInitTime();
		  StandardDailyQualityMetrics stationDayQA = new StandardDailyQualityMetrics(station, time, serverKey);
		  if (initIfCreated)
			  stationDayQA.init();
		  stationDayResults.add(stationDayQA);
		  lastLocDayWIMChecked = stationDayQA.getLaneFromLocId(locid);
		  return lastLocDayWIMChecked;
	   }
   public StandardDailyQualityMetrics getStationDayQualityChecks(int index){
	   return stationDayResults.get(index);
   }
   public StandardDailyQualityMetrics getRecord(String clientId){
	   return stationDayResults.getRecord(clientId);
   }
   public int[] getSiteIds(){
	   int[] siteIds = new int[size()];
	   for (int i = 0; i < size(); i++){
		   StandardDailyQualityMetrics item = getStationDayQualityChecks(i);
		   siteIds[i] = item.getStation().getId();
	   }
	   return siteIds;
   }
   public String getVOLTimeFilter(){
	   return VOLTimeFilter;
   }
   public String getCLASSTimeFilter(){
	   return CLASSTimeFilter;
   }
   public String getWIMTimeFilter(){
	   return WIMTimeFilter;
   }
   public boolean isWIMUsed(){
	   return WIMTimeFilter != null;
   }
   /**
    * Takes fromDate from the first record, so the result depends on the current order; returns 0
    * when the list is empty.
    */
   public long getFromDate(){
	   if (stationDayResults.size() > 0){
		   StandardDailyQualityMetrics c = getStationDayQualityChecks(0);
		   return c.fromDate;
	   } else {
		   return 0;
	   }
   }
   public void sortByStationId(boolean byStringOrByInt){
	   stationDayResults.sortByStationId(byStringOrByInt);
   }
   public void sortByStationId(){
	   sortByStationId(true);
   }
   public void setPublishedValues(final PublishedAnnualRecord par) throws Exception{
	   if (par == null)
		   return;
	   StandardDailyQualityMetrics c = getRecord(par.getClientID());
	   c.setLastValues(par);
   }
   public void setTimeFilters(String VOL, String CLASS, String WIM){
	   this.VOLTimeFilter = VOL;
	   this.CLASSTimeFilter = CLASS;
	   this.WIMTimeFilter = WIM;
	   // A blank WIM filter, such as "  ", becomes null, which isWIMUsed reads as WIM off; VOL and
	   // CLASS are stored as given.
	   if (WIMTimeFilter != null && WIMTimeFilter.trim().length() == 0)
		   WIMTimeFilter = null;
   }
public int size() {
	return stationDayResults.size();
}

}
