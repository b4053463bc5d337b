package com.wellalin.traffic.report.cache;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportRequestIO;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.SimpleReportResult;
import com.ixnovia.apputils.TreeCopy;

import java.io.File;
import java.util.Comparator;

/**
 * One cached report run: a directory holding query.txt for the request, result.txt for the summary
 * and one .dat file per stream.
 */
public class ReportCacheItem {
    /** used when no template is used in a file rendering report */
    public static final int NO_TEMPLATE_USED = -1;
	
	/**
	 * The cache directory.
	 * This directory holds the original request and the result files.
	 */
	private File resultDir;

	
	/**
	 * The `original' request used to produce this result.
	 * This may be null if the request has not been read yet. 
	 */
	private ReportRequest request;
	

	/**
	 * The `original' result.
	 * This may be null is the item is not complete. 
	 */
	private ReportResultInfo info;

	private ReportCacheKey key;

	
	private int actualResultsWritten = 0;

	// Used to keep a reference to the data source for reporting.
	private String source;
	
	/**
	 * Both reads are attempted eagerly and failures ignored, so a fresh or partial directory still
	 * builds an item with null fields.
	 */
	public ReportCacheItem(File resDirOffset) {
		resultDir = resDirOffset;
		try { getRequest(); } catch(Exception ex) { }
		try { info = readResultInfo(); } catch(Exception ex) { }
	}
	
	public static ReportCacheItem fromKey(String cacheDir, ReportCacheKey key) {
	    ReportCacheItem result =  new ReportCacheItem( new File(cacheDir, key.toString()) );
	    result.key = key;
	    return result;
	}
	
	/**
	 * Write the "request:" part into the item.
	 */
	public synchronized void writeRequest(ReportRequest req) throws Exception {
		// Cleared first so a failed write leaves no stale request behind; getRequest will then
		// re-read from disk.
		request = null;
		File f = pathToRequest();
		f.getParentFile().mkdirs();
		ReportRequestIO rio = new ReportRequestIO();
		rio.write(req,f.getAbsolutePath());
		request = req;
	}

	/**
	 * Get the forwarded request.
	 * @return the forwarded request
	 * @throws Exception if something went wrong reading the original request.
	 */
	public ReportRequest getRequest() throws Exception {
		if(request==null){
			request = readRequest();
		}
		return request;
	}

	/**
	 * Get the resultinfo.
	 * @return the forwarded result
	 * @throws Exception if something went wrong reading the original result.
	 */
	public ReportResultInfo getResultInfo() throws Exception {
		if(info==null){
			info = readResultInfo();
		}
		return info;
	}

	/**
	 * The size of the result.
	 * @return The number of separate streams in the result.
	 * @throws Exception 
	 */
	public int size() throws Exception {
		return getResultInfo().size();
	}
	
	/**
	 * Get the location ids of the request's site, sorted.
	 *  
	 * @param comp a comparator to sort streams with.
	 * @return the sorted location ids 
	 * @throws Exception 
	 */
	public int[] getSortedLocIds(Comparator<LoggingPosition>comp) throws Exception {
		return getRequest().getSite().getSortedLocIds(comp);
	}
	
	/**
	 * Get a reportResult given an index.
	 * @param index the index in the list.
	 * @return the reportresult at position index.
	 * @throws Exception 
	 */
	public ReportResult get(int index) throws Exception {
		// The index selects a location id from the result info, which then names the stream.
		return getResultData( getResultInfo().getLocIds()[index] );
	}

	private ReportRequest readRequest() throws Exception {
		ReportRequestIO rio = new ReportRequestIO();
		ReportRequest req = rio.readFromFile(pathToRequest());
		return req;
	}

	private ReportResultInfo readResultInfo() throws Exception {
		ReportResultInfo result = new ReportResultInfo();
		result.load(pathToResultInfo().getAbsolutePath());
		return result;
	}
	/**
	 * return a percentage to indicate the progress ..
	 */
	public int getProgress() throws Exception { 
		try {
			// A zero expected count gives infinity, and the cast then yields Integer.MAX_VALUE;
			// only an exception from reading the request gives 100.
			double frac = (double)actualResultsWritten / (double)getExpectedNumResults(); 
			return (int)(frac*100);	
		} catch(Exception ex) {
			return 100;
		}
	}
	
	// ***********************************************************
	// Below this only small helper functions.
	// ***********************************************************

	public File getReportDir() { return resultDir; }
	private File pathToRequest() { return new File(getReportDir(), "query.txt"); }
	private File pathToResultInfo() { return new File(getReportDir(), "result.txt"); }
	public String getResultDataFileName(int streamid) throws Exception { return streamid+".dat"; }
	
	/**
	 * An item counts as existing once its query file is present, even without results.
	 */
	public boolean exists() {  
		try {
			File f = pathToRequest(); 
			return f.exists();
		} catch(Exception ex) {
			return false;
		}
	}
	
	
	/**
	 * Complete means result.txt has been written, by reportComplete or reportFailed.
	 */
	public boolean isComplete() {  
		try {
			File f = pathToResultInfo(); 
			return f.exists();
		} catch(Exception ex) {
			return false;
		}
	}

	/**
	 * Delete a report, by deleting all of the streams within the report
	 * @throws Exception something went wrong
	 */
	public void delete() throws Exception {
		File f = getReportDir();
		File[] allFiles = f.listFiles();
		// Only direct children are removed, and File.delete fails on non-empty subdirectories, so
		// nested content keeps the directory in place.
		for(int i=0; i<allFiles.length; i++){
			allFiles[i].delete();
		}
		f.delete();
	}	
	
	/**
	 * Copy all files to a directory
	 * @param directory
	 * @throws Exception
	 */
	public void copyTo(String directory) throws Exception {
		TreeCopy tc = new TreeCopy();
		// The request id is appended straight to the given path, so the caller must supply a
		// trailing separator.
		tc.copy(this.getReportDir().getAbsolutePath(), directory+getKey().getRequestid() );
	}
	
	public ReportCacheKey getKey() throws Exception {
	    if(key==null){
	        File f = getReportDir();
	        // Without a stored key, the directory name serves as the request id.
	        key = ReportCacheKey.generateKey(getRequest().getUser().getName(), 
	                getRequest().getReportname(), 
	                f.getName());
	    }
	    return key;
	}

	public String getOwner() throws Exception {
	    return getRequest().getOwner();
	}

	public String getReportName() throws Exception {
	    return getRequest().getReportname();
	}

	public long getRuntime() throws Exception {
	    return TimeUtils.now(true)-getRequest().getCreated();
	}

	private int getExpectedNumResults() throws Exception {
	    if( getRequest().shouldCombineResults() ){
	        return 1;
	    }
	    return getRequest().getLocIds().length;
	}


	public void reportComplete() throws Exception {
		// Success is recorded as a failure with no exception, sharing the store path.
		reportFailed(null);
	}

	public void reportFailed(Exception ex) throws Exception {
		if(info==null){
			info = new ReportResultInfo();
		}
		// Uses the field directly, so the request must already be loaded or written.
		info.startTime = request.getCreated();
		info.endTime = TimeUtils.now(true);
		if(ex!=null){
			info.reportFailed(ex);
		}
		info.store(pathToResultInfo().getAbsolutePath());
	}

	/**
	 * Cache the result of running a report.
	 * If there is no resultinfo available we create one
	 * @param res the result to cache
	 * @throws Exception if caching fails.
	 */
	public void writeResultData(ReportResult res) throws Exception {
		// ok, write it now
		String filename = getResultDataFileName(res.getStreamId());
		String EOL = getRequest().getEOL();
		if( EOL == null ){
			EOL = WimnetKeys.EOL_PLATFORM;
		}
		// The stream file is written before the info entry, and the info is kept only in memory
		// until reportComplete stores it.
		res.writeFile(new File(getReportDir(),filename),EOL);
		// in case anything went wrong while running, there must be an error
		// it is possible a previous part of result has been read and rendering
		// without the following lines will fail.
		if(info == null) {
			// create basic shell of ReportResultInfo object, if the resultclassname
			// (the only parameter used when rendering not written the first time ...)
			info = new ReportResultInfo();
			// The result class name is what getResultData later uses to instantiate the result
			// reflectively.
			info.resultClassname = res.getClass().getName();
			String version = WimnetWebHelper.getWimnetService().getReporter()
				.getReportInfo(res.getReportName()).getVersion();
			info.setReportVersion(version);
		}
		info.addResult(res.getStreamId(), filename, res.getException() );
		actualResultsWritten++;
	}
	
	/**
	 * Get the result data file.
	 * @return the result from the last time this was run
	 */
	public ReportResult getResultData(int streamId) throws Exception {
		ReportRequest req = getRequest();
		ReportResultInfo _info = getResultInfo();
		
		ReportResult result = null;
		// not all renderers have a resultclass in the info field ...
		if( _info.resultClassname != null ) {
			// The stored class needs a public no-argument constructor.
			result = (ReportResult)Class.forName(_info.resultClassname).getConstructor().newInstance();
		} else {
			// not sure if this will always work .. will try
			result = new SimpleReportResult();
		}
		result.setCache(this);  // set a reference back to the cache
		result.setReportName(req.getReportname());
		result.setArgs(req.getArgs());
		result.setFromTime(req.getFromTime());
		result.setToTime(req.getToTime());
		result.setStreamId(req.getStreamType(), streamId);
		if(_info.hadException(streamId)){
			result.setException( _info.getException(streamId) );
		} else {
			String fileName = _info.getFile(streamId);
			if( fileName == null ){
				// A stream with no recorded file and no recorded exception is treated as missing
				// from the cache.
				throw new Exception("Cached report not found for "+streamId);
			} else {
				File f = new File(getReportDir(), fileName);
				result.readFile( f.getAbsolutePath() );
			}
		}
		
		return result;
	}

	public ReportResult getFirstResultData() throws Exception {

		try {
			// An array index out of bounds exception could occur if the first result has no streamid
			//i.e. {siteid}-0
			return get(0);
		} catch(ArrayIndexOutOfBoundsException ex){
			
			ReportRequest req = null;
			
			try {
				req = getRequest();
			}
			catch( Exception ex2 ) {
				// if we cant find the cache item with the given key then throw this exception
				ThrowWimnetException.cannotFindResultInCache(this.getKey().toString(), null);
			}
			
			ReportResultInfo info = null;
			try {
				info = readResultInfo();
			} catch(Exception ex2) { }

			// A stored failure is rethrown in preference to the generic not-found error.
			if( info != null && !info.success() ) {
				throw info.getException();
			}
			ThrowWimnetException.cannotFindResultInCache(req);
		}

		// Reached only if the not-found calls above return rather than throw.
		return null;
	}

	public void writeError(int streamId, WimnetException ex) throws Exception {
        if(info==null){
            info = new ReportResultInfo();
        }
        // Recorded in memory only; it is persisted by the next reportComplete or reportFailed.
        info.addResult(streamId, this.getResultDataFileName(streamId), ex);
    }

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() { 
		return source;
	}

}
