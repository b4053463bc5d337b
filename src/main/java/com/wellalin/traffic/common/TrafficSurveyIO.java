/*
 * Writes traffic surveys as comma-separated lines and parses such lines back, acting as a vehicle
 * filter. init opens only one direction per instance, so filter works only after a writing init
 * and readAll only after a reading one. Surveys reaching doFilterOther are written through
 * toCSVString. readAll parses each line with fromCSVString and hands the survey to another
 * filter's consumeOther.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.filters.VehicleFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;

/**
 * A filter that writes traffic surveys to a CSV file, one survey per line,
 * and reads them back from such a file.
 */
public class TrafficSurveyIO extends VehicleFilter 
{
 private PrintWriter out;
 private FileOutputStream fos;
 private LineNumberReader lnr;
 private FileReader fis;
 private String DELIM=",";

 public void init(File f, boolean readOrWrite) throws Exception  {
   if (readOrWrite)  {
     fis = new FileReader(f);
     lnr = new LineNumberReader(fis);
   }  else {
     this.fos = new FileOutputStream(f);
     this.out = new PrintWriter(fos);    
   }
 }
 
 /*
  * Close the output and input streams.
  */
 public void doClose() throws Exception  {
   try {
     if (this.out != null)  out.close();
     if (lnr != null)  lnr.close();
   }  catch (Exception e) { }
 }
 
 public boolean doFilterOther(Object object) throws Exception  {
   if (object instanceof TrafficSurvey)  {
     this.filter( (TrafficSurvey)object);
   }
   // Other objects are not written, and true is returned in every case.
   return true;
 }
 
 public void filter(TrafficSurvey survey) throws Exception  {
   out.println(this.toCSVString(survey));
   // Flushing each line leaves the file complete up to the last survey written, even before
   // doClose.
   out.flush();
 }
 
 public String toCSVString(TrafficSurvey survey)  {
   StringBuffer result = new StringBuffer(survey.getStationId());
   result.append(DELIM);
   result.append(survey.getSurveyId());
   result.append(DELIM);
   result.append(this.notNull(survey.getTypeOfSurvey(), "unknown"));
   result.append(DELIM);
   result.append(survey.getOfficeStatus());
   result.append(DELIM);
   // Only the first three start-time entries are written, and fromCSVString restores the hour as
   // 0.
   int[] ymdh = survey.getScheduledStartTime_YMDH();
   result.append(ymdh[0]);
   result.append(DELIM);
   result.append(ymdh[1]);
   result.append(DELIM);
   result.append(ymdh[2]);
   result.append(DELIM);
   result.append(survey.getDurationHours());
   result.append(DELIM);
   String projectId = this.notNull(survey.getProjectId(), "");
   // StringTokenizer skips empty fields, so an empty id would leave the reader one token short.
   // The single space keeps the field and is trimmed on reading, so a null id reads back as an
   // empty string.
   result.append(projectId.length() == 0 ? " " : projectId);
   result.append(DELIM);
   return result.toString();
 }
 
 public TrafficSurvey fromCSVString(String value) throws Exception  {
   // Repeated commas act as one delimiter and the trailing comma adds no token, so
   // S1,42,unknown,0,1,2,3,24, , gives exactly the nine tokens read below.
   StringTokenizer tk = new StringTokenizer(value, this.DELIM);
   TrafficSurvey result = new TrafficSurvey();
   result.setStationId(tk.nextToken());
   result.setSurveyId(Integer.parseInt(tk.nextToken()));
   result.setTypeOfSurvey(tk.nextToken());
   result.setOfficeStatus(Integer.parseInt(tk.nextToken()));
   int hour = 0;
   result.setScheduledStartTime(
       Integer.parseInt(tk.nextToken()),
       Integer.parseInt(tk.nextToken()),
       Integer.parseInt(tk.nextToken()),
       hour
   );
   result.setDurationHours(Integer.parseInt(tk.nextToken()));
   result.setProjectId(tk.nextToken().trim());
   return result;
 }

 
 public void readAll(VehicleFilter out) throws Exception  {
   while (lnr.ready()) {
     String line = lnr.readLine();
     TrafficSurvey survey = this.fromCSVString(line);
     out.consumeOther(survey);
   }
 }
 
 private String notNull(String value, String def)  {
   if (value==null)  return def;
   else return value;
 }
}
