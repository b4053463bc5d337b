package com.wellalin.traffic.report.cache;

import com.wellalin.traffic.PropertiesIO;
import com.wellalin.traffic.WimnetException;
import com.ixnovia.apputils.StackTrace;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * @full this class contains the results of a report, this can be serialized and deserialized
 */


public class ReportResultInfo {

	// location id, and file name
	private HashMap<Integer, String> dataFiles = new HashMap<>();
	// location id, and exception
	private HashMap<Integer, WimnetException> errors = new HashMap<>();

	public long startTime;
	public long endTime;
	private String reportVersion;
	public String resultClassname;
	// result files can contain an error
	private WimnetException missionFailure = null; 

	public ReportResultInfo(){
	}
	
	public void setReportVersion (String value) {
		this.reportVersion = value;
	}
	
	public String getReportVersion () {
		return this.reportVersion == null?"":this.reportVersion;
	}
	
	/**
	 * @full when a report fails, the information will be stored here and accessible via getException()
	 * it's possible  to use reportFailed and addResult, within that case, dataFiles might contain results of successful locations.
	 * but this is more an indicator that something went wrong with the whole report
	 */
	public void reportFailed(Exception ex){
		// A null argument is ignored, so any failure recorded earlier stays in place.
		if (ex!=null){
			if (ex instanceof WimnetException){
				this.missionFailure=(WimnetException)ex;
			}else this.missionFailure=WimnetException.unknownException(ex,null);
		}
	}

	public int size (){
		return this.dataFiles.size();
	}

	public long getRuntime (){
		return this.endTime - this.startTime;
	}

	public Iterator<Integer> iterateLocIds (){
		return this.dataFiles.keySet().iterator();
	}

	/**
	 * The order follows the HashMap's key order, not the order in which results were added.
	 */
	public int [] getLocIds (){
		int result [] = new int[this.dataFiles.size()];
		Iterator i = this.iterateLocIds();
		int c =0;
		while (i.hasNext()){
			result [c++]=((Integer)i.next()).intValue();
		}
		return result;
	}

	/***
	 * @full returns a list with all locations that were processed successfully
	 * reports might fail partially, in order to show this to the user, getException should be called 
	 * for each location, which is believed to have been successful using this method
	 */
	public int [] getSuccessfulLocIds (){
		List<Integer> r = new ArrayList<Integer>();
		Iterator i = this.iterateLocIds();
		while (i.hasNext()){
			Integer ii =(Integer)i.next();
			// addResult also stores a null error, so only a non-null entry counts as a failure.
			if (!this.hadException(ii)) r.add(ii);
		}
		int result [] = new int [r.size()];
		for (int cc=0;cc<r.size();cc++){
			Integer ii = r.get(cc);
			result [cc] = ii.intValue();
		}
		return result;
	}

	public WimnetException getException(int locid){
		try{
			return this.errors.get(locid);
		}catch (Exception ex){return null;}
	}

	public boolean hadException(int locid){
		return this.getException(locid)!=null;
	}

	public WimnetException getException(){
		return this.missionFailure;
	}
	
	public int getExceptionId(){
		if (this.missionFailure!=null) return this.missionFailure.getExceptionId();
		else return 0;
	}
	
	public String [] getExceptionParams(){
		if (this.missionFailure!=null) return this.missionFailure.getParams();
		else return new String [0];
	}

	public boolean success(){
		return this.missionFailure==null;
	}

	public String getFile(int locid){
		return this.dataFiles.get(locid);
	}

	/**
	 * Overwrites the file and error of an existing id. Passing a null error clears an earlier one.
	 */
	public void addResult(int streamId, String datafile, WimnetException error){
		this.dataFiles.put(streamId,datafile);
		this.errors.put(streamId, error);
	}

	/**
	 * @param filename the file where the location ID's and result data file names and an exception (if stored) are saved
	 */

	public void load (String filename)throws Exception{
		this.dataFiles.clear();
		this.errors.clear();
		// load and deserialize this result info objec
		Properties props = PropertiesIO.load(new File(filename));

		// A missing key gives parseLong a null, which throws NumberFormatException. datestart,
		// dateend and numresults are therefore required.
		this.startTime = Long.parseLong(props.getProperty("datestart"));
		this.endTime = Long.parseLong(props.getProperty("dateend"));
		
		this.resultClassname = props.getProperty("reportclass");
		this.reportVersion = props.getProperty("reportversion");
		
		// Boolean.valueOf(null) is false, so a file without "success" loads as failed.
		boolean success = Boolean.valueOf(props.getProperty("success"));
		if (!success){
			missionFailure = this.getError(props.getProperty("error"),props.getProperty("errorid"),props.getProperty("errorparams"));
		}
		// iterate through dat afiles
		int numResults = Integer.parseInt(props.getProperty("numresults"));

		// Entries are numbered densely from 0 to numresults-1, matching the counter i in store().
		for (int i=0;i<numResults;i++){
			int locid = Integer.parseInt(props.getProperty(i+".locid"));
			String resultfile = props.getProperty(i+".resultfile");
			// assign result values
			this.dataFiles.put(locid, resultfile);
			// assign errors
			String error = props.getProperty(i+".error");
			// Only locations stored with an ".error" key get an exception. The others keep none.
			if (error!=null){
				WimnetException wne = this.getError(error,props.getProperty(i+".errorid"),props.getProperty(i+".errorparams"));
				this.errors.put(locid, wne);
			}
		}
	}

	private String [] stringToParams (String props){
		try{
			// A null input makes StringTokenizer throw, and the catch turns that into an empty
			// array. Empty tokens are skipped, so the trailing comma written by paramsToString
			// does not add an element.
			StringTokenizer tok = new StringTokenizer(props,",");
			String [] result = new String [tok.countTokens()];

			int i=0;
			while (tok.hasMoreTokens()){
				result[i] = tok.nextToken();
				i++;
			}
			return result;
		}catch (Exception ex){
			return new String[0];
		}
	}

	/**
	 * Each element is followed by a comma. For example, {"a","b"} gives "a,b,", and an empty array
	 * gives "".
	 */
	private String paramsToString (String [] props){
		if (props == null) return "";
		
		StringBuffer result = new StringBuffer("");

		for (int i=0;i<props.length;i++){
			result.append(props[i]);
			result.append(",");
		}

		return result.toString();
	}

	/**
	 * @param filename the filename where the location ID's and result data file names are stored
	 */
	public void store (String filename) throws Exception{
		Properties props = new Properties();

		props.setProperty("datestart",Long.toString(this.startTime));
		props.setProperty("dateend",Long.toString(this.endTime));
		props.setProperty("numresults",Integer.toString(this.dataFiles.size()));
		
		props.setProperty("success",Boolean.toString(this.success()));
		
		// Properties rejects null values. For that reason reportclass is written only when it is
		// set, and reportversion goes through getReportVersion(), which never returns null.
		if (this.resultClassname!=null) props.setProperty("reportclass",this.resultClassname);
		props.setProperty("reportversion",this.getReportVersion());

		if (!this.success()){
			props.setProperty("error",this.getErrorMessage(missionFailure));

			props.setProperty("errorid", Integer.toString(this.missionFailure.getExceptionId()));
			props.setProperty("errorparams", this.paramsToString(this.missionFailure.getParams()));
		}

		// The counter restarts at 0 so that the written indexes match what load() expects.
		int i=0;

		Iterator iter = this.iterateLocIds();

		while (iter.hasNext()){
			Integer locid = (Integer)iter.next();
			props.setProperty(i+".locid",locid.toString());
			props.setProperty(i+".resultfile",this.dataFiles.get (locid).toString());
			// check if there's a stacktrace
			WimnetException st = this.getException(locid.intValue());

			if(st!=null) {
				props.setProperty(i+".error",this.getErrorMessage(st));
				props.setProperty(i+".errorid", Integer.toString(st.getExceptionId()));
				props.setProperty(i+".errorparams", this.paramsToString(st.getParams()));
			}
			i++;
		}
		PropertiesIO.store(props,new File (filename));
	}

	private WimnetException getError (String stacktrace, String errorid, String params){
		WimnetException result = null;
		try{
			// If a ClassCastException is thrown, the exception is rebuilt from the stored id. In
			// that case errorid must parse as an int.
			result = WimnetException.fromStackTrace(new StackTrace(stacktrace),this.stringToParams(params));
		}catch (ClassCastException cce){
			result = new WimnetException(Integer.parseInt(errorid));
			result.setStackTrace(new StackTrace(stacktrace));			
			result.setParams(this.stringToParams(params));
		}
		return result; 
	}

	private String DEFAULT_ERROR = "error information unavailable";

	private String getErrorMessage (WimnetException wne){

		if (wne==null) return this.DEFAULT_ERROR;
		
		return getErrorMessage(new StackTrace(wne));
	}

	/**
	 * Falls back from toString() to getMessage() and then to DEFAULT_ERROR, so the "error" key is
	 * never written as null.
	 */
	private String getErrorMessage (StackTrace st){
		if (st==null) return this.DEFAULT_ERROR;

		String result = null;

		try{
			result = st.toString();
		}catch (Exception ex) { // the above may throw
		}
		if (result==null) result=st.getMessage();
		if (result==null) return this.DEFAULT_ERROR;

		return result;
	}
	
}
