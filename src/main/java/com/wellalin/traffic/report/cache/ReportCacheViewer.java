package com.wellalin.traffic.report.cache;

import bias.app.contman.ContentManagementService;
import bias.app.contman.WebContentList;
import bias.security.Resource;
import bias.security.ResourceList;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;

import jakarta.servlet.http.HttpServletRequest;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class can be given to JSP pages etc. to provide
 * the user with more details not provided in the cache.
 */
public class ReportCacheViewer {
 
    private ReportCache cache;
    private boolean DEBUG = true;

    public ReportCacheViewer(ReportCache cache) {
        this.cache = cache;
    }

    /**
     * Get report cache items by groupID - not sure if ti goes here?
     * @param groupid the id of the sitegroup.
     * @return always null.
     * @throws Exception
     */
    public synchronized ReportCacheItemList getByGroupID(String groupid) throws Exception {
	return null;
    }
    
    /**
     * Get report cache items by location id
     * @param locid the location id.
     * @return always null.
     */
    public synchronized ReportCacheItemList getByLocID(int locid) {
	return null;
    }
    
    /**
     * Get report cache items by location id and reportid
     * @param reportid the reportid
     * @param locid the locationid
     * @return always null.
     */
    public synchronized ReportCacheItemList getByReportIDLocID(String reportid,int locid) {
	return null;
    }

    public synchronized ReportCacheItemList getExportUserDataCache(String userName) {
    	return getByOwnerAndReport(userName, "exportdata");
    }

    /**
     * Every subdirectory under user/report becomes an item, newest first; names that fail are
     * skipped.
     */
    public synchronized ReportCacheItemList getByOwnerAndReport(String userName, String reportId) {
    	ReportCacheItemList result = new ReportCacheItemList();
        Iterator<String> it = cache.getCacheKeysInReport(userName, reportId);
        while(it.hasNext()){
            try {
                String name = it.next().toString();
                ReportCacheKey key =  ReportCacheKey.generateKey(userName, reportId, name);      
                result.add( ReportCacheItem.fromKey(cache.getDir().getAbsolutePath(), key) );
            } catch(Exception ex) { }
        }
    	return result.sort(ReportCacheItemList.ReportCacheSortBy.ORDERBY_EXECUTED);
    }

    
    /**
     * Get report cache items by owner
     * @param username the user owniung these reports
     * @return the list of reports found.
     */
    public synchronized ReportCacheItemList getByOwner(String username) {
		ReportCacheItemList result = new ReportCacheItemList();
		// The list is always empty here.
		return result.sort(ReportCacheItemList.ReportCacheSortBy.ORDERBY_EXECUTED);
	
    }
    
    /**
     * Get cache items belonging to a specific report type.
     * @param reportid the report template id
     * @return a list of reports found
     */
    public synchronized ReportCacheItemList getByReportID(String reportid) {
        ReportCacheItemList result = new ReportCacheItemList();
		return result.sort(ReportCacheItemList.ReportCacheSortBy.ORDERBY_EXECUTED);

    }

    /**
     * Get all the caches. 
     * @return a list of reports found
     */
    public synchronized ReportCacheItemList getAll() {
        ReportCacheItemList result = new ReportCacheItemList();

		return result.sort(ReportCacheItemList.ReportCacheSortBy.ORDERBY_EXECUTED);
    }
    
    /**
    * Get cache items belonging to a specific report template.  This version of
	* the function is only valid if a report is a template report.
    * @param id the report template id
    * @return a list of reports found
     * @throws Exception 
    */
    public synchronized ReportCacheItemList getByTemplateId(int id) throws Exception {
        ReportCacheItemList result = new ReportCacheItemList();
		return result.sort(ReportCacheItemList.ReportCacheSortBy.ORDERBY_EXECUTED);
    }
    
    
    /**
     * Get a list of all report caches by reportname.
     * @return an iterator on all main reportnames
     * @throws Exception 
     */
    public synchronized Iterator<String> getReportIDs() throws Exception {
	return filter(getReportContent()).iterator();
    }

    /**
     * Get the menu name of the given report id.
     * @param id the id of the report
     * @return the name of the report.
     * @throws Exception 
     */
    public synchronized String getReportName(String id) throws Exception {
	WebContentList items = getReportContent(); 
	for(int i=0; i<items.size(); i++){
	    if( items.getContent(i).getName().equalsIgnoreCase(id) ){
		return items.getContent(i).getKey().getPart("info");
	    }		
	}
	return null;
    }
    
    /**
     * Get the ids of the user's locations that have cached reports.
     * @return an iterator on all locIds
     * @throws Exception 
     */
    public synchronized Iterator<Integer> getLocationIDs(HttpServletRequest request) throws Exception {
	ResourceList sitegroups = WimnetWebHelper.getWimnetService().getSecurityBroker()
	.getUserStationGroups(WimnetWebHelper.getUser(request), true, true);
	HashSet<Integer> ids = new HashSet<Integer>();
	for( int i = 0; i <sitegroups.size(); i++ ){
	    Resource sg = sitegroups.get(i);
	    LoggingPositionList _lp = WimnetWebHelper.getWimnetService().getPs().getPsSite().getLoggingPositionList(sg.getName());
	    ids.addAll(filter(_lp));
	}
	return ids.iterator();
    }
    
    /**
     * Get the name of the site from the locid.
     * @param locid
     * @return the name or description of the site
     * @throws Exception
     */
    public synchronized String getLocationName(int locid) throws Exception {
	return WimnetWebHelper.getWimnetService().getPs().getPsSite().getLoggingPosition(locid).getDescription();
    }
    
    public synchronized String getLocationClientID(int locid) throws Exception {
	return WimnetWebHelper.getWimnetService().getPs().getPsSite().getLoggingPosition(locid).getClientID();
    }
    
    /**
     * Get the names of any work group that has been run for this platform.
     * @return a list of workgroup codes / names.  That are not null
     * @throws Exception 
     */
    public synchronized Iterator<String> getGroupIDs(HttpServletRequest request) throws Exception {
	ResourceList sitegroups = WimnetWebHelper.getWimnetService().getSecurityBroker()
		.getUserStationGroups(WimnetWebHelper.getUser(request), true, true);
	return filter(sitegroups).iterator();
    }
    
    /**
     * Get the description of a site group.
     * @return the group description
     * @throws Exception 
     */
    public synchronized String getGroupName(String id) throws Exception {
	return WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getSiteGroup(id).getDescription();
    }
    
    public void print(PrintStream out) throws Exception {

    }
    
    /**
     * Get the report content list
     * @return the report content list
     * @throws Exception
     */
    private WebContentList getReportContent() throws Exception {
	ContentManagementService cms = WimnetWebHelper.getWimnetService().getApplication().getServices()
		.getContentManagementService();
	int topicid = cms.getTopic("reportindex").getId();
	return cms.search( topicid  );
    }	

    /**
     * filter cache information, and return a sublist of reportnames that appear
     * within the reportlist
     * @param reportnames the names of the reports
     */
    private Set<String> filter(WebContentList reportnames) {
	HashSet<String> subList = new HashSet<String>();
	for(int i=0; i<reportnames.size(); i++){
	    // getByReportID returns an empty list here, so no heading is ever added.
	    if(getByReportID( reportnames.getContent(i).getHeading() ).size()>0 ){
		subList.add(reportnames.getContent(i).getHeading());
	    }
	}
	return subList;
    }
    
    
    /**
     * filter cache information, and return the ids of the locations
     * that have cached reports
     * @param lps the locations
     */
    private Set<Integer> filter(LoggingPositionList lps) {
	HashSet<Integer> subList = new HashSet<Integer>();
	for(int i=0; i<lps.size(); i++){
	    LoggingPosition lp = lps.getPosition(i);
	    // getByLocID may return null, which counts as no cached reports.
	    ReportCacheItemList items = getByLocID( lp.getId() );
	    if(items != null && items.size()>0 ){
		subList.add( lp.getId());
	    }
	}
	return subList;
    }

    /**
     * filter cache information, and return the names of the groups
     * that have cached reports
     * @param groups the site groups
     */
    private Set<String> filter(ResourceList groups)  throws Exception {
	HashSet<String> subList = new HashSet<String>();
	for(int i=0; i<groups.size(); i++){
	    // getByGroupID may return null, which counts as no cached reports.
	    ReportCacheItemList items = getByGroupID(groups.get(i).getName());
	    if(items != null && items.size()>0 ){
		subList.add( groups.get(i).getName());
	    }
	}
	return subList;
    }

}
