package com.wellalin.traffic.common;

/**
 * Interface for specifying file naming conventions (e.g. TTM)
 * 
 */

public abstract class FileNamingConvention {
    
    
    
    private TrafficMonitoringStation spn;
    private LoggingPosition lp;
    private long fromDate;
    private long toDate;
    private long fileIndex;
    private String projectId;
    
    
    
    /**
     * @param spn Site
     * @param lp Logging position
     * @param fromDate The logging start date
     * @param toDate The logging end date
     * @param fileIndex Index of the file
     * @param projectId Unique project reference (could be unique among user or group of users)
     */
    public final void set( TrafficMonitoringStation spn, LoggingPosition lp,long fromDate, long toDate,
                           long fileIndex, String projectId ){
        this.spn = spn;
        this.lp = lp;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.fileIndex = fileIndex;
        this.projectId = projectId;
    }
    
    
    

    public TrafficMonitoringStation getSite(){
        return spn;
    }
    

    public LoggingPosition getPosition(){
        return lp;
    }
    

    public long getFromDate(){
        return fromDate;
    }
    
    public long getToDate(){
        return toDate;
    }
    

    public long getFileIndex(){
        return fileIndex;
    }
    

    public String getProjectId(){
        return projectId;
    }
    
    
    
    
    /***
     * If implemented, this method will parse the file name
     * and update the meta data object.
     * 
     * @param fileName
     */

    public void fromString(String fileName) throws Exception{
        // Subclasses that can parse names override this; by default parsing throws.
        throw new NoSuchMethodException("fromString");
    }
        
        
        
        
    /**
     * If implemented, this method will create the valid file name.
     * 
     * @return Valid name according to this convention
     */

    public abstract String getFilename() throws Exception;
    
    
    
    @Override
    public String toString(){
        // toString never throws; a failed name build shows the exception message instead.
        try{
            return getFilename();
        }catch(Exception ex){
            return ex.getMessage();
        }
    }    
    
    
    
    
    
}
