/*
 * Runs a three-step configuration wizard chosen by a request parameter, and keeps what it gathers
 * in one WizardConfigurationInformation that lasts across requests to the same wizard. The review
 * step scans a collection folder for station subfolders, reads headers, file counts and TMG
 * station records from each, and then merges in station records from a collect configuration file.
 * Each station entry combines these sources: its description and lane count come from the MEM
 * header first and from the statistical header only when the MEM header gives nothing.
 */
package com.caldelin.wim.ecm;

import com.caldelin.wim.fhwa.StationRecord;
import com.caldelin.wim.fhwa.TMGSiteFormatter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import solvedex.servlet.SolveDexActionComms;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ECMConfigurationWizard {
  
  /**
   * The step ids are consecutive, so the next and previous steps are found by adding or
   * subtracting one.
   */
  public static final int ACTION_BEGIN = 0;
  public static final int ACTION_REVIEWSTATIONS = 1;
  public static final int ACTION_CREATEDATASOURCE = 2;
  
  private String PARAM_ID = "ecmactionid";
  private String PARAM_PATHTOCOLLECT = "pathtocollect";
  
  private int currentAction = ACTION_BEGIN;
  private WizardConfigurationInformation data;
  
  public ECMConfigurationWizard() {
    data = new WizardConfigurationInformation();
  }
  /**
   * Does the work for the requested step and then makes it current. A missing parameter means the
   * begin step. A non-numeric value makes parseInt throw before currentAction changes. An unknown
   * id does no work but still becomes current.
   */
  public void setRequest(SolveDexActionComms request) throws Exception {
    String ecmactionid = request.getParameter(PARAM_ID);
    if(ecmactionid == null) ecmactionid = "0";
    int actionId = Integer.parseInt(ecmactionid);
    switch(actionId) {
      case ACTION_BEGIN: break;
      case ACTION_REVIEWSTATIONS:
        loadStations(request.getParameter(PARAM_PATHTOCOLLECT));
        break;
      case ACTION_CREATEDATASOURCE:
        createDatasource(request);
        break;
      default: break;
    }
    currentAction = actionId;
  }
  /**
   * Rebuilds the station list from scratch. Subfolders whose names start with "ST" become stations
   * first. Each collect config record is then attached to the station with the same id, or added
   * as a new entry when no station matches. Throws FileNotFoundException if the folder does not
   * exist, and addStation throws if two folders give the same id.
   */
  private void loadStations(String pathtoCollect) throws Exception {
    if(pathtoCollect == null) return;
    File homeFolder = new File(pathtoCollect);
    if(!homeFolder.exists()) throw new FileNotFoundException(pathtoCollect);
    data.setHomeFolder(homeFolder);
    // Clearing first lets the same folder be reviewed again; without it, addStation would reject
    // every station already in the list as a duplicate.
    data.clearStations();
    File []files = homeFolder.listFiles();
    for(int i=0; i<files.length; i++) {
      if(!files[i].isDirectory()) continue;
      if(!files[i].getName().startsWith("ST")) continue;
      WizardStationInformation info = readStationInfoFromDataFolder(files[i]);
      data.addStation(info);
    }
    
    CollectConfigFileReader ccfr = CollectConfigFileReader.createFromFolder(new File(pathtoCollect));
    if(ccfr != null) {
      for(int s=0; s<ccfr.getCollectConfigStationRecords().size(); s++) {
        CollectConfigFileReader.CollectConfigStationRecord ccsr = ccfr.getCollectConfigStationRecords().get(s);
        WizardStationInformation wsi = data.getStation(ccsr.stationId());
        // This station appears only in the config file, so the new entry takes its id from the
        // record.
        if(wsi == null) {
          wsi = new WizardStationInformation();
          wsi.setCollectConfigStationRecord(ccsr);
          data.addStation(wsi);
        } else {
          wsi.setCollectConfigStationRecord(ccsr);
        }
      }
    }
  }
  /**
   * Counts the file kinds in the DATA subfolder and keeps the first header of each kind that reads
   * without error. Names are upper-cased and checked for a MEM ending first, so "f01.mem" counts
   * as a MEM file and "F01.DAT" as a statistical file. A file that fails to read is skipped
   * without notice.
   */
  private WizardStationInformation readStationInfoFromDataFolder(File stationFolder) {
    WizardStationInformation result = new WizardStationInformation();
    result.setFolderName(stationFolder.getName());
    
    File dataFolder = new File(stationFolder, "DATA");
    
    ECMBinHeader MEM_Header = null;
    ECMStatFileHeader STAT_Header = null;
  
    
    ECMBinReader MEM_reader = new ECMBinReader();
    ECMStatisticalFile STAT_reader = new ECMStatisticalFile();
    
    File[] DATA_folder = dataFolder.listFiles();
    if(DATA_folder != null) for(int i=0; i<DATA_folder.length; i++) {
      if(!DATA_folder[i].isFile()) continue;
      String fileName = DATA_folder[i].getName().toUpperCase();
      if(fileName.endsWith("MEM")) {
        result.numberOfMemFiles++;
        // Only the first readable header is kept; later files of the same kind are only counted.
        if(MEM_Header == null) try {
          MEM_Header = ECMBinReader.readHeader(DATA_folder[i]);
        } catch(Exception e) {  }
      } else if(fileName.startsWith("F")) {
        result.numberOfStatFiles++;
        if(STAT_Header == null) try {
          STAT_Header = STAT_reader.readHeader(DATA_folder[i].getAbsolutePath());
        } catch(Exception e) {  }
      }
    }
    
    result.setHeaders(MEM_Header, STAT_Header);
    
    
    List<StationRecord> stationRecs = new ArrayList<StationRecord>();
    TMGSiteFormatter stationFileReader = new TMGSiteFormatter();
    File tmgFolder = new File(stationFolder, "TMG");
    File []TMG_folder = tmgFolder.listFiles();
    // Every file in TMG is tried as a station file. A file that fails is skipped, so the records
    // from the other files are still kept.
    if(TMG_folder != null) for(int i=0; i<TMG_folder.length; i++) {
      if(!TMG_folder[i].isFile()) continue;
      try {
        List<StationRecord> list = stationFileReader.readStationRecords(TMG_folder[i]);
        stationRecs.addAll(list);
      } catch(Exception e) {
      }
    }
    StationList stations = stationFileReader.convertStationRecToStation(stationRecs);
    // Only the first converted station is kept for this folder.
    if(stations.size() > 0) {
      result.setTMGStationRecord(stations.get(0));
    }
    return result;
  }
  @SuppressWarnings("unused")
  private void createDatasource(SolveDexActionComms request) throws Exception {
  }
  public boolean isStarting() {
    return currentAction == ACTION_BEGIN;
  }
  public boolean isReviewStations() {
    return currentAction == ACTION_REVIEWSTATIONS;
  }
  /**
   * There is no upper bound. From ACTION_CREATEDATASOURCE this returns 3, which setRequest handles
   * through its default case.
   */
  public int getNextActionId() {
    return currentAction+1;
  }
  /**
   * The result is clamped so it never goes below ACTION_BEGIN.
   */
  public int getPreviousActionId() {
    if(currentAction > 0) return currentAction-1;
    return 0;
  }
  public WizardConfigurationInformation getCurrentData() {
    return data;
  }
  
  /**
   * Entries sort by station id as strings, so "10" comes before "9".
   */
  public static class WizardStationInformation implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;
    
    private ECMBinHeader MEM_Header;
    private ECMStatFileHeader STAT_Header;
    private TrafficMonitoringStation tmg;
    private CollectConfigFileReader.CollectConfigStationRecord ccsr;
    
    private int numberOfMemFiles = 0;
    private int numberOfStatFiles = 0;

    
    private String stationId;
    
    /**
     * "ST0042" gives the id "0042"; leading zeros are kept. Any other name is used whole.
     */
    public void setFolderName(String value) {
      if(value.startsWith("ST")) {
        stationId = value.substring(2);  
      } else stationId = value;
    }
    /**
     * A null argument leaves the header already held in place rather than clearing it.
     */
    public void setHeaders(ECMBinHeader MEM_Header, ECMStatFileHeader STAT_Header) {
      if(MEM_Header != null) this.MEM_Header = MEM_Header;
      if(STAT_Header != null) this.STAT_Header = STAT_Header;
    }
    /**
     * A folder-derived id is not replaced; the record's id is used only when none was set.
     */
    public void setCollectConfigStationRecord(CollectConfigFileReader.CollectConfigStationRecord ccsr) {
      this.ccsr = ccsr;
      if(stationId == null) stationId = ccsr.stationId();
    }
    public void setTMGStationRecord(TrafficMonitoringStation stat) {
      this.tmg = stat;
    }
    public String getStationId() { return stationId; }
    /**
     * For example, a MEM description "North" with collect info "Route 1" gives "North | Route 1".
     * The statistical description is used only when the MEM header adds nothing.
     */
    public String getDescription() {
      StringBuffer result = new StringBuffer();
      if(MEM_Header != null) result.append(MEM_Header.getDescription());
      if(result.length() == 0 && STAT_Header != null) result.append(STAT_Header.description);
      if(ccsr != null) {
        if(result.length() > 0) result.append(" | ");
        result.append(ccsr.stationInfo);
      }
      if(result.length() == 0) return "";
      return result.toString();
    }
    /**
     * The statistical header is consulted only when the MEM header is missing or reports zero
     * lanes.
     */
    public int numberOfLanes() {
      int result = 0;
      if(MEM_Header != null) result = MEM_Header.countLanes();
      if(result == 0 && STAT_Header != null) result = STAT_Header.numberOfLanes();
      return result;
    }
    public int numberOfMemFiles() { return numberOfMemFiles; }
    public int numberOfStatFiles() { return numberOfStatFiles; }
    /**
     * Resets the collected data but keeps stationId, so the entry can stay in its map under the
     * same key.
     */
    public void clear() {
      tmg = null;
      MEM_Header = null;
      STAT_Header = null;
      ccsr = null;
      numberOfMemFiles = 0;
      numberOfStatFiles = 0;
    }
    @Override
    public int compareTo(Object o) {
      WizardStationInformation to = (WizardStationInformation)o;
      return getStationId().compareTo(to.getStationId());
    }
    /**
     * The id "0042" gives the numeric id 42 and the client id "0042". A non-numeric id makes
     * parseInt throw NumberFormatException.
     */
    public TrafficMonitoringStation toStation() {
      String sid = getStationId();
      TrafficMonitoringStation result = new TrafficMonitoringStation(this.numberOfLanes());
      result.setId(Integer.parseInt(sid));
      result.setClientID(sid);
      result.setDescription(this.getDescription());
      result.setQAProperty("memfiles", Integer.toString(numberOfMemFiles()));
      result.setQAProperty("statfiles", Integer.toString(numberOfStatFiles()));
      return result;
    }
  }
  /**
   * Holds the stations twice: in a list that keeps insertion order for indexed access, and in a
   * map by station id for lookup. addStation and clearStations update both.
   */
  public static class WizardConfigurationInformation implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private File homeFolder;

    private List<WizardStationInformation> stations = new ArrayList<WizardStationInformation>();
    private HashMap<String, WizardStationInformation> map = new HashMap<String, WizardStationInformation>();
    
    public WizardConfigurationInformation() {
      
    }
    public String getHomeFolder() { 
      if(homeFolder != null) return homeFolder.getAbsolutePath();
      return "";
    }
    public void setHomeFolder(File f) { this.homeFolder = f; }
    public void clearStations() { 
      stations.clear();
      map.clear();
    }
    @SuppressWarnings("unchecked")
    public void sortStations() { Collections.sort(stations); }
    public WizardStationInformation getStation(int index) { return stations.get(index); }
    public WizardStationInformation getStation(String stationId) { return map.get(stationId); }
    public int countStations() { return stations.size(); }
    public StationList toStationList() {
      StationList result = new StationList();
      TrafficMonitoringStation s;
      for(int i=0; i<stations.size(); i++) {
        s = stations.get(i).toStation();
        result.add(s);
      }
      return result;
    }
    /**
     * The duplicate check uses the map, so two entries with equal ids cannot be stored.
     */
    public void addStation(WizardStationInformation value) throws Exception {
      if(this.getStation(value.getStationId()) != null) throw new Exception("Station "+value.getStationId()+" has already been added to this list");
      stations.add(value);
      map.put(value.getStationId(), value);
    }
    /**
     * Writes the home folder, the station count and then one station id per line. A home folder
     * must be set first, because it is dereferenced without a check.
     */
    public void print(PrintStream out) {
      out.println(homeFolder.getAbsolutePath());
      out.println(this.countStations());
      for(int i=0; i<this.countStations(); i++) {
        out.println(this.getStation(i).getStationId());
      }
      out.flush();
    }
  }
}
