/*
 * Holds the manifest of an archive: data sources, station IDs, station groups, time filters,
 * factor groups, raw file names per station, other file names and a map from logging position to
 * station. Alongside these it carries import_ flags that choose which parts ArchiveImporter
 * restores. The string list getters return new arrays, while the iterator getters walk the live
 * collections. Failures met during import pile up in the public errors list.
 */
package com.wellalin.traffic.archive;

import com.wellalin.traffic.ArchiveManager;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.processor.DataSourceProperties;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Describes the contents of an archive and which parts of it are to be imported
 *
 */
public class ArchiveStructure {
    private List<DataSourceProperties> datasources = new ArrayList<DataSourceProperties>();
    /**
     * Keyed by station ID; each entry gathers that station's vbv, tally and event file names
     * across calls to addRawFile.
     */
    private HashMap<String, ArchiveStructure.VTE_File> vteFiles = new HashMap<String, VTE_File>();
    private String rawFilesIndex;
    /**
     * Public and final: the importer appends failures here and callers read them after the run.
     */
    public final List<Exception> errors = new ArrayList<Exception>();
    private List<String> otherFiles = new ArrayList<String>();
    
    private List<String> stations = new ArrayList<String>();
    private List<String> stationGroups = new ArrayList<String>();
    private List<String> timefilters = new ArrayList<String>();
    private List<String> estprofiles = new ArrayList<String>();
    
    /**
     * Maps a logging position ID to the client ID of the station that owns it; a position added
     * twice keeps the later station.
     */
    private Map<Integer, String> trafficData = new HashMap<Integer, String>();
    
    /**
     * The array is new on each call, but its elements are the stored objects, so setters called on
     * them, as ArchiveImporter does, change the data sources held here.
     */
    public DataSourceProperties[] getDatasources(){
        DataSourceProperties[] result = new DataSourceProperties[datasources.size()];
        for(int i = 0; i < datasources.size();i++){
            result[i] = datasources.get(i);
        }
        return result;
    }
    
    public void addDatasource(DataSourceProperties value){
        datasources.add(value);
    }
    
    /**
     * Copies the list into a new array in insertion order.
     */
    private String[] toStringArray(List<String> values){
        String[] result = new String[values.size()];
        for(int i = 0; i < values.size();i++){
            result[i] = values.get(i);
        }
        return result;
    }
  
    public String[] getStations(){
        return toStringArray(stations);
    }
    /**
     * Only addTrafficData adds stations, one ID per station passed, so passing the same station
     * twice lists its ID twice.
     */
    private void addStation(String value){
        stations.add(value);
    }
    
    public String getStationgroup(){
        // Returns the first group when any group is listed, otherwise null.
        if (stationGroups.size() > 0){
            return stationGroups.get(0).toString();
        }else{
            return null;
        }
    }
    public String[] getStationgroups(){
        return toStringArray(stationGroups);
    }
    public void addStationgroup(String value){
        stationGroups.add(value);
    }
    
    public String[] getTimefilters(){
        return toStringArray(timefilters);
    }
    public void addTimefilter(String value){
        timefilters.add(value);
    }
    
    /**
     * Factor groups are kept in the estprofiles list.
     */
    public String[] getFactorgroups(){
        return toStringArray(estprofiles);
    }
    public void addFactorgroup(String value){
        estprofiles.add(value);
    }

    /**
     * Null arguments leave the stored name alone, so one station's files can be registered across
     * calls; a call with only vbv followed by one with only tly leaves both set.
     */
    public void addRawFile(String stationId, String vbv, String tly, String evt){
        VTE_File vti = vteFiles.get(stationId);
        if (vti == null){
            vti = new VTE_File(stationId);
            vteFiles.put(stationId, vti);
        }
        if (vbv != null){
            vti.vbv = vbv;
        }
        if (tly != null){
            vti.tly = tly;
        }
        if (evt != null){
            vti.evt = evt;
        }
    }
    
    /**
     * Follows HashMap order, not the order in which stations were added.
     */
    public Iterator<VTE_File> getRawFiles(){
        return vteFiles.values().iterator();
    }
    
    public String getRawFilesIndex(){
        return rawFilesIndex;
    }
    public void setRawFilesIndex(String value){
        rawFilesIndex = value;
    }
    /**
     * Inner class, so each instance belongs to an enclosing ArchiveStructure; stationID is fixed,
     * and addRawFile fills in the file names.
     */
    public class VTE_File{
        public final String stationID;
        public String vbv;
        public String tly;
        public String evt;
        public VTE_File(String sid){
            stationID = sid;
        }
    }
    

    public void addOtherFile(String fileName){
        otherFiles.add(fileName);
    }
    
    public Iterator<String> getOtherFiles(){
        return otherFiles.iterator();
    }
    
    public void addTrafficData(
            StationList stations, 
            long dateFrom,
            long dateTo, 
            String timeFilter,
            WimnetProgressMeter meter) throws Exception{
        
        // The single entry's dates and time filter are overwritten, so repeated calls keep only
        // the last range while stations and positions accumulate.
        entry.setDates(dateFrom, dateTo, timeFilter);
        
        // The meter is optional; passing null skips progress reporting.
        if (meter != null){
            meter.setProgressTarget(stations.size());
        }
        
        for(int s = 0; s < stations.size(); s++){
            
            if (meter != null){
                meter.progress(s);
            }
            
            TrafficMonitoringStation spn = stations.get(s);
            addStation(spn.getClientID());
            // Every logging position of the station becomes a key that points back to the
            // station's client ID.
            int[] locs = spn.getLoggingPositions().toArray();
            for(int l = 0; l < locs.length;l++){
                trafficData.put(locs[l], spn.getClientID());
            }
        }
    }
    
    public boolean hasTrafficData(){
        // True when any traffic data has been recorded.
        return !trafficData.isEmpty();
    }
    
    public Iterator<Map.Entry<Integer, String>> getTrafficData(){
        return trafficData.entrySet().iterator();
    }
    
    /**
     * Created together with the structure and returned directly by getEntry, so changes made
     * through the getter are seen here.
     */
    private UTCArchiveEntry entry = new UTCArchiveEntry();
    
    public UTCArchiveEntry getEntry(){
        return entry;
    }
    
    /**
     * Every import_ flag starts false; setAll switches all seven together.
     */
    public boolean import_stations = false;
    public boolean import_stationgroups = false;
    public boolean import_timefilters = false;
    public boolean import_vbvdata = false;
    public boolean import_tallydata = false;
    public boolean import_datasources = false;
    public boolean import_factorgroups = false;
    
    public ArchiveManager.ArchiveFormat format = ArchiveManager.ArchiveFormat.binary;
    
    /**
     * Either flag is enough to start the traffic import step in ArchiveImporter.
     */
    public boolean importTrafficData(){
        return import_vbvdata || import_tallydata;
    }
    
    public void setAll(boolean value){
        import_stations = value;
        import_stationgroups = value;
        import_timefilters = value;
        import_vbvdata = value;
        import_tallydata = value;
        import_datasources = value;
        import_factorgroups = value;
    }
    
    /**
     * Writes a readable manifest: each section gives its count and then one name per line with a
     * one-space indent, so two stations S1 and S2 print as "stations: 2", " S1", " S2".
     */
    public void print(PrintStream out){
        out.println("manifest");
        out.println("company: " + this.getEntry().getFromClientOrg());
        out.println("server: " + this.getEntry().getFromServer());
        out.println();
        out.flush();
        
        String[] data = null;
        
        DataSourceProperties[] ds = getDatasources();
        out.println("datasources: " + ds.length);
        for(int i = 0; i < ds.length;i++){
            out.println(" " + ds[i].getName());
        }
        out.println();
        out.flush();
        
        data = getStationgroups();
        out.println("stationgroups: " + data.length);
        for(int i = 0; i < data.length;i++){
            out.println(" " + data[i]);
        }
        out.println();
        out.flush();
        
        data = getStations();
        out.println("stations: " + data.length);
        for(int i = 0; i < data.length;i++){
            out.println(" " + data[i]);
        }
        out.println();
        out.flush();
        
        data = getTimefilters();
        out.println("time filters: " + data.length);
        for(int i = 0; i < data.length;i++){
            out.println(" " + data[i]);
        }
        out.println();
        out.flush();
        
        data = getFactorgroups();
        out.println("factor groups: " + data.length);
        for(int i = 0; i < data.length;i++){
            out.println(" " + data[i]);
        }
        out.println();
        out.flush();
        

        // For traffic data only the entry's date range is printed, not the position map or the raw
        // file names.
        out.println("traffic data");
        out.println("from: " + getEntry().getFromDate());
        out.println("to: " + getEntry().getToDate());
        out.flush();
    }
}
