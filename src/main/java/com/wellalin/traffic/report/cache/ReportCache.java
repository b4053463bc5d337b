package com.wellalin.traffic.report.cache;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.tagext.laf.FileCopier;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Cache rooted at one directory; each item lives under user/reportname/requestid below it.
 */
public class ReportCache {

	/**
	 * The default cleanup age.
	 */
	public static final long CLEANUP_PERIOD_HRS = 48;
	

	private ReportCacheViewer viewer;

	
	private File cacheDir;

	/**
	 * The contructor requires a constructor parameter dor thye cache directory.
	 * @param cachedir the constructor parameter dor thye cache directory.
	 */
	public ReportCache(String cachedir) throws Exception {
		cacheDir = new File(cachedir);
		viewer = new ReportCacheViewer(this);
	}

	
	/**
	 * Create a cache directory for a new request
	 * @param req the report request
	 * @return a report cache
	 * @throws Exception
	 */
	public ReportCacheItem newCacheItem(ReportRequest req) throws Exception {

	    // The key comes from user name, report name and request id, so one request maps to one
	    // directory.
	    ReportCacheKey key = ReportCacheKey.generateKey(req.getUser().getName(),
				req.getReportname(),
				req.getId());
	    ReportCacheItem result = ReportCacheItem.fromKey(cacheDir.getAbsolutePath(), key);
	    // Writing the request only when absent keeps an existing item's query file intact on a
	    // repeat call.
	    if( !result.exists() ){
	        result.writeRequest(req);
	    }
	    return result;
	}

	/**
	 * Get a cache item for exporting user report data, so does not need a report request 
	 * @param userName
	 * @param uniqueInstanceID a unique instance identifier, which prevents two simultaneous users accessing the same data
	 * @return a report cache item
	 */
	
	public ReportCacheItem newExportUserDataCacheItem(String userName, long uniqueInstanceID  ) {		
		return newCacheItem(userName,  "exportdata", uniqueInstanceID);
	}

	/**
	 * Get the next cache item for any user, and with a report name that is not linked to an actual report.
	 * e.g. in the case of exportning user data.
	 * @param userName
	 * @param reportID
	 * @param uniqueID
	 * @return
	 */
	public ReportCacheItem newCacheItem(String userName, String reportID, long uniqueID  ) {
		// The "_0" suffix is appended to every id, so id 42 gives directory "42_0".
		ReportCacheKey key = ReportCacheKey.generateKey(userName, reportID, uniqueID+"_0");
		ReportCacheItem result = ReportCacheItem.fromKey(cacheDir.getAbsolutePath(), key);
		// Only the directory is created here; no query file is written, so exists() stays false
		// for this item.
		result.getReportDir().mkdirs(); // create directory covering results
		return result;
	}
	
	/**
	 * 
	 * @param userTxnId unique identifer for a user transaction
	 * @return true if the user txn has started
	 */
	public boolean transactionHasStarted(String userTxnId) throws Exception {
		String fileName = pathToTxnLock(userTxnId);
		File f = new File( fileName );
		return f.exists();
	}
	
	public void startTransaction(ReportCacheKey key, String userTxnId) throws Exception {
		String fileName = pathToTxnLock(userTxnId);
		File f = new File( fileName );
		// create the userTxnIds directory
		f.getParentFile().mkdirs();
		// now really create the file
		f.createNewFile();
		// The file holds the key text, read back by keyFromUserTxn.
		FileWriter writer = new FileWriter(f);		
		writer.write(key.toString());
		writer.flush();
		writer.close();
	}
	
	private String pathToTxnLock(String userTxnId) throws Exception {
		// Lock files sit in a sibling directory named after the cache directory plus
		// "_usertxnids"; separators, colons and spaces become underscores so the id stays one file
		// name.
		return cacheDir+"_usertxnids/T"+userTxnId.replace('\\', '_').replace('/', '_').replace(':', '_').replace(' ','_')+".txt";
	}
	
	public ReportCacheKey keyFromUserTxn(String userTxnId) throws Exception {
		String fileName = pathToTxnLock(userTxnId);
		File f = new File( fileName );
		FileReader reader = new FileReader(f);
		// Only the first 100 characters are read, so a longer key is cut off before parsing.
		char [] result = new char[100];
		int count  = 0;
		try {
			// A single read may return fewer characters than the file holds; an empty file yields
			// -1, which makes the String constructor throw.
			count = reader.read(result);
		}
		finally {
			reader.close();
		}
		return ReportCacheKey.fromKey(new String(result,0,count));
	}
	
	/**
	 * Delete all cache elements older that CLEANUP_PERIOD_HRS
	 * @param user the user to cleanup
	 * @throws Exception
	 */
	public void cleanup(String user) throws Exception {
		// 48 hours times the milliseconds per hour gives the age threshold.
		delete(user, CLEANUP_PERIOD_HRS*TimeUtils.MSEC_IN_HOUR);
	}
	
	/**
	 * Delete all caches for a user that are older than a certain number of mSec.
	 * @param user 
	 * @param age the age in mSecs
	 * @throws Exception
	 */
	public void delete(String user, long age) throws Exception {
		File userDir = new File (cacheDir, user);
		FileCopier.deleteTree(userDir, age);		
	}

	/**
	 * Delete the menu item caches - called when a request is issued, or when a sitegroup changes
	 * @param user the name of the user
	 * @throws Exception
	 */
	public void deleteMenu(String user) throws Exception {
		File menuDir = getUserReportDir(user, "menu" );
		// An age of 1 ms makes nearly every menu entry old enough to delete.
		FileCopier.deleteTree(menuDir, 1);		
	}
	
	/**
	 * Delete all user menus.
	 * @throws Exception
	 */
	public void deleteAllMenus() throws Exception {
	  // listFiles returns null when the cache directory is missing, and the loop then throws.
	  File [] userDirs = cacheDir.listFiles();
	  for(int i=0; i<userDirs.length; i++){
	    if( userDirs[i].isDirectory() ){
	      deleteMenu( userDirs[i].getName() );
	    }
	  }
	}
	
	/**
	 * Get the cache for one report.  In this case we have the key already.
	 * @param key the item key 
	 * @return a cache item.
	 * @throws Exception is the function fails.
	 */
	public synchronized ReportCacheItem retrieve(ReportCacheKey key) throws Exception {
		
		ReportCacheItem result = ReportCacheItem.fromKey(cacheDir.getAbsolutePath(), key);
		if( !result.exists()){
			// The call is expected to throw when the item has no query file; otherwise the item is
			// returned.
			ThrowWimnetException.cannotFindResultInCache(key.toString(), this);
		}

		return result;
	}
	

	
	
	/**
	 * Get all of the report results for a specific report.
	 * @param userName the user
	 * @param reportId the reportcode
	 * @return the items found in this report.  If no items are found, an empty iterator is returned.
	 */
	public Iterator<String> getCacheKeysInReport(String userName, String reportId  )   {
		List<String> result = new ArrayList<String>();
		File f = getUserReportDir(userName,reportId);
		// listFiles gives null when the directory does not exist, handled as no reports.
		File ff[] = f.listFiles();
		if( ff == null ){
			return result.iterator(); // no reports for this key
		}
		for( int i = 0; i< ff.length; i++ ){
			if( ff[i].isDirectory() ){
				result.add(ff[i].getName() );
			}
		}
		return result.iterator();  // Iterate on the cache keynames in this report directory
	}
	

	
	public ReportCacheViewer getViewer() {
	    return viewer;
	}

	public File getDir() {
		return cacheDir;
	}
	/**
	 * Find the directory for a specific user report.
	 * @param  user the user name
	 * @param reportID the mainreport id  
	 * @return the directory, regardless of whether it exists or not.
	 */
	private File getUserReportDir(String user, String reportID) {
		return new File(new File(cacheDir, user), reportID);
	}
	
	public File getOutputFile(String reportKey, String fileName) {
		// The key string contains slashes, so this resolves to a nested path under the cache
		// directory.
		return new File(new File(cacheDir, reportKey), fileName);
	}
	
}
