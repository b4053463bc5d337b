package com.wellalin.traffic.report.cache;

/**
 * Three-part key whose string form "user/reportname/requestid" is also the item's relative
 * directory.
 */
public class ReportCacheKey {
 
    
    private String user;
    private String reportname;
    private String requestid;
    
    
    private ReportCacheKey(){ }
    
    /**
     * Generate a key from user and report names and requestid
     * @param user the user
     * @param reportname the reportname
     * @param requestid the requestid
     * @return a manufactured cache key.
     */
    public static ReportCacheKey generateKey(String user, String reportname, String requestid){
	ReportCacheKey result = new ReportCacheKey();
	result.user = user;
	result.reportname = reportname;
	result.requestid = requestid;
	return result;
    }
    
    /**
     * get the key from the string value
     * @param key the newly created key
     * @return The key
     */
    public static ReportCacheKey fromKey(String key) {
	ReportCacheKey result = new ReportCacheKey();
	// Splits on the first two slashes; a later slash stays in the request id, and a key with fewer
	// than two slashes throws.
	int dirPos = key.indexOf('/');
	int idPos = key.indexOf('/', dirPos+1);
	result.user = key.substring(0, dirPos);
	result.reportname = key.substring(dirPos+1,idPos);
	result.requestid = key.substring(idPos+1);
	return result;
    }
    
    /**
     * Get the user
     * @return the user
     */
    public String getUser() {
        return user;
    }
    /**
     * get the reportname
     * @return the reportname
     */
    public String getReportname() {
        return reportname;
    }
    /**
     * get the requestid
     * @return the requestid
     */
    public String getRequestid() {
        return requestid;
    }
    
    /**
     * toString method
     * @return the full path
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(user);
        sb.append('/');
        sb.append(reportname);
        sb.append('/');
        sb.append(requestid);
        return sb.toString();
    }
}
