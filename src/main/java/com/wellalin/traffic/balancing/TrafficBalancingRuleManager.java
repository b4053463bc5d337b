/*
 * Manages count-balancing rules stored per output station: it compiles each rule's script through
 * a ScriptedRuleClassWriter, persists rule lists through the PsTrafficBalancingRules store, and
 * runs the rules over a date range one calendar day at a time. init must be called after
 * construction, because writer is only created there and every compile path uses it. Hourly rules
 * are evaluated by TrafficBalancingRule_ByHour against the user's count balancing data source for
 * the year, after which the day is marked in the balancing workflow time filter; annual rules go
 * to TrafficBalancingRule_ByAnnual. The missing-day path balances only days where the first input
 * location has tallies, the balanced station has none, and no time filter rule starts.
 */
package com.wellalin.traffic.balancing;

import bias.security.User;

import com.wellalin.traffic.PerformanceTimer;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions._DeleteFile;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterDayRule;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeFilterRule;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsVehicleTallies;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrafficBalancingRuleManager {

  /**
   * Rule store, keyed by station client ID; each station maps to a list of definitions.
   */
  private final PsTrafficBalancingRules ps;
  private final WimnetServiceImpl service;
  /**
   * Null until init runs; compile calls made before that fail.
   */
  private ScriptedRuleClassWriter writer;
  
  public TrafficBalancingRuleManager(WimnetServiceImpl svc) throws Exception {
    service = svc;
    ps = new PsTrafficBalancingRulesImpl(svc);
  }

  public void init() throws Exception {
    writer = new ScriptedRuleClassWriter(service.getConfiguration());
    // Set once here, before any definition is compiled.
    writer.ignoreCompilerClassNotFound = true;
  }
  
  public void deleteRule(String stationID) throws Exception {
    ps.deleteRule(stationID);
  }

  
	/**
	 * For any rules which are already in the database, make sure Java
	 * scripts which are serialized do exist in the class files directory.
	 */
	public int recompileRules() throws Exception {
	  // Counts every definition compiled across all stations; for example, stations with 2 and 3
	  // rules return 5. A compile exception stops the loop and propagates, so some rules may
	  // already be compiled.
	  int result = 0;
		Map<String, List<TrafficBalancingRuleDefinitionStorageImpl>> rules = getRules();
		
		for(List<TrafficBalancingRuleDefinitionStorageImpl> defs : rules.values()) {
			for(TrafficBalancingRuleDefinitionStorageImpl definition : defs) {
        writer.compileRule(definition);
        result++;
			}
		}
		return result;
		
	}


  public void addRawDataRule(String userName, TrafficBalancingRuleDefinitionStorageImpl definition) throws Exception {
	
    // The left-side rule names the output location; its object ID is parsed as an int locid, so a
    // non-numeric ID throws before anything is stored.
    ScriptedRuleClassWriter.ObjectDir locId = writer.getLeftSideID(definition.leftSideRule);
		TrafficMonitoringStation station = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID, Integer.parseInt(locId.object), false);		

		List<TrafficBalancingRuleDefinitionStorageImpl> itemlist = ps.getRule(station.getClientID());
    // Compiling before appending means a failing script leaves the stored list untouched; the
    // whole list is then rewritten with the hourly flag set to true.
    writer.compileRule(definition);
    itemlist.add(definition);

		ps.storeRule(userName, station.getClientID(), true, itemlist);
  }
  
  
	public void addAnnualDataRule(String userName, String leftSideRule, String rightSideRule, String comment) throws Exception {
	  
	  /**
	   * Get station ID
	   */
    ScriptedRuleClassWriter.ObjectDir stationId = writer.getLeftSideID(leftSideRule);
    
		// The store receives a list holding only this definition, keyed directly by the left-side
		// object ID rather than by a looked-up client ID, with the hourly flag set to false.
		TrafficBalancingRuleDefinitionStorageImpl definition = new TrafficBalancingRuleDefinitionStorageImpl();
		definition.leftSideRule = leftSideRule;
		definition.rightSideOriginalScript = rightSideRule;
		definition.comment = comment;
		definition.hourlyOrAnnual = false;
		writer.compileRule(definition);
		List<TrafficBalancingRuleDefinitionStorageImpl> itemlist = new ArrayList<>();
		itemlist.add(definition);
		ps.storeRule(userName, stationId.object, false, itemlist);
	}


	private File getDatasourceDir(String userID, long from) throws Exception {
		// The year of from selects which yearly count balancing data source is used.
		int year = TimeUtils.getYear(from);

    return service.getDataloader().getCountBalancingDataSource(userID, year).getProps().getSourceFolder(); 
  }
  
  
	/**
	 * Unload any file named "fileName" from the count balancing data source
	 * of the year of "from" (when unload is set), then prepare the file info
	 * for the station.
	 */
	private DataSource.DSProcessResult removeThenLoadFileFromDS(User user, long from, String stationID, String fileName, boolean unload, WimnetProgressMeter meter) throws Exception {
		
		int year = TimeUtils.getYear(from);
		// Same yearly data source lookup as getDatasourceDir, keyed by the user's name.
		DataSource rawDS = service.getDataloader().getCountBalancingDataSource(user.getName(), year);
		
		/**
		 * Unload all matching files
		 */
		if (unload) {
		  // Every file of the data source is scanned and matched by exact name; each match has its
		  // traffic data unloaded, while the raw file on disk is kept because deleteRawFiles is
		  // false.
		  TrafficDataFileList files = service.getPs().getPsFileControl().getFilesByDatasource(rawDS.getName(), false, false, meter);
		  for (TrafficDataFile tdf : files) {
        if (tdf.getName().equals(fileName)) {
          if (tdf != null) {
            _DeleteFile df = new _DeleteFile();
            boolean unloadRawTrafficData = true;
            boolean deleteRawFiles = false;
            meter.action("Unload file", fileName);
            df.deleteFiles(new long[] { tdf.getId() }, 0, unloadRawTrafficData, deleteRawFiles, user, meter);
          }
        }
		  }
		}

    @SuppressWarnings("unused")
		PerformanceTimer t = new PerformanceTimer(this);

		// The path is the file name prefixed with the separator, under the data source folder,
		// tagged with the station ID and the current time.
		FileInfo fi = new FileInfo(rawDS.getProps().getSourceFolder(), File.separator + fileName);
		fi.setLoggerIdDateInFileName(stationID, TimeUtils.now(true), null);

		return null;
	}

  
  
  public boolean executeRule(String stationID, long dateFrom, long dateTo, TimeFilterGroup tfg, WimnetProgressMeter meter, User user) throws Exception {

	  /**
	   * Get all the balancing rules for the output (storage) station.
	   */
	  List<TrafficBalancingRuleDefinitionStorageImpl> rules = ps.getRule(stationID);
	  // A station without rules returns false and no day is processed.
	  if (rules.size() == 0) return false;

	  /**
	   * Now enter the day-by-day loop
	   */
	  GregorianCalendar gc = TimeUtils.newCalendar(dateFrom);
	  // Days start at midnight of dateFrom, and dateTo is exclusive: from Mar 3 10:00 to Mar 5
	  // 00:00 runs Mar 3 and Mar 4. After each day the meter shows the following day's date.
	  TimeUtils.resetMidnight(gc);
	  while (gc.getTimeInMillis() < dateTo) {
	    executeRuleOneDay(stationID, gc.getTimeInMillis(), rules, tfg, meter, user);
	    gc.add(Calendar.DAY_OF_MONTH, 1);
	    meter.action("Station " + stationID, TimeUtils.ISO8601().format(gc.getTime()));
	  }
	  return true;
	}

	
	
	/**
	 * Returns the days in [fromDate, toDate) on which the parent has vehicle tallies, the balance
	 * station has none, and no time filter rule starts. Days are compared as epoch millis, so
	 * fromDate must sit on the same day boundaries as the tallies' getDay values.
	 */
	private ArrayList<Long> getDaysMissing(TrafficMonitoringStation balanceStation, long fromDate, long toDate, TimeFilterGroup tfg, int[] locids, WimnetProgressMeter meter) throws Exception {
	  
	  ArrayList<Long> result = new ArrayList<Long>();
	  
	  PsVehicleTallies.PsExportTallies balanceExporter = service.getPs().getPsVehicleTallies().getProducer(balanceStation, meter);
	  MissingDayFilter balanceFilter = new MissingDayFilter();
	  // The filter only records which days appear; it accepts every tally.
	  balanceExporter.getTallies(fromDate, toDate, true, "numvehs", false, balanceFilter);

	  // The parent station is the one of the first input location
	  TrafficMonitoringStation tmsParent = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID, locids[0], true); 
	  // locids must hold at least one entry, or this lookup throws; the order from getInputLocIDs
	  // decides which location is the parent.
	  String parentStationID = tmsParent.getClientID();
    PsVehicleTallies.PsExportTallies parentExporter = service.getPs().getPsVehicleTallies().getProducer(tmsParent, meter);
	  MissingDayFilter parentFilter = new MissingDayFilter();
    parentExporter.getTallies(fromDate, toDate, true, "numvehs", false, parentFilter);
    
	  GregorianCalendar gc = TimeUtils.newCalendar(fromDate);

	  HashSet<Long> balanceDaysWithData = balanceFilter.getDaysWithData();
	  HashSet<Long> parentDaysWithData = parentFilter.getDaysWithData();
	  HashSet<Long> timeFilteredDays = getTimeFilteredDays(parentStationID, fromDate, toDate, tfg, locids);
	  
	  while (gc.getTimeInMillis() < toDate) {
	    long time = gc.getTimeInMillis();
	    // A day passes only if all three tests hold; for example, a day the parent has, the
	    // balance station lacks and no filter marks is added.
	    if (parentDaysWithData.contains(time) && !balanceDaysWithData.contains(time) && !timeFilteredDays.contains(time)) {
        result.add(gc.getTimeInMillis());
	    }
	    gc.add(Calendar.DAY_OF_MONTH, 1);
	  }
	  
	  return result;

	}
	

	
	
	/**
	 * Records the day of every tally it receives and accepts all of them, so after a getTallies
	 * call the set holds each day that has data.
	 */
	private static class MissingDayFilter extends VehicleFilter {

	  private final HashSet<Long> daysWithData = new HashSet<Long>();
	  
	  public MissingDayFilter() throws Exception {
    }
	  
    @Override
    protected boolean doFilter(WimnetTally m) throws Exception {
     daysWithData.add(m.getDay());
     return true;
    }
    
    public HashSet<Long>getDaysWithData() {
      return daysWithData;
    }

	}
	
	
	/**
	 * Collects the start time of every rule in every non-null filter; these starts are then
	 * matched against day keys in getDaysMissing.
	 */
	private HashSet<Long> getTimeFilteredDays(String stationID, long dateFrom, long dateTo, TimeFilterGroup tfg, int[] locids) throws Exception {
	  HashSet<Long> result = new HashSet<Long>();
	  
	  List<TimeFilter> timeFilters = initTimeFilters(stationID, dateFrom, dateTo, tfg, locids);
	  
	  if (timeFilters != null) {
	    for (TimeFilter tf : timeFilters) {
	      if (tf != null) {
	        for (TimeFilterRule tfr : tf) {
	          result.add(tfr.getStarting());
	        } 
	      }
	    }
	  }
	  
	 return result;
	  
	}
	
  /**
   * Resolves filters by group level: SECONDARY expands each primary input by its own level,
   * STATION fetches one filter per distinct site of the locids, and LOCATION fetches one per
   * locid. Any other level yields an empty list; entries may be null, and getTimeFilteredDays
   * skips them.
   */
  private List<TimeFilter> initTimeFilters(String stationID, long dateFrom, long dateTo, TimeFilterGroup tfg, int[] locids) throws Exception {
    List<TimeFilter> filters = new ArrayList<>();
    
    if (tfg.getLevel() == TimeFilterGroupLevel.SECONDARY) {
      for (String tfName : tfg.getPrimaryinputs()) {
        TimeFilterGroup secondaryMember = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getGroup(tfName);
        if (secondaryMember.getLevel() == TimeFilterGroupLevel.STATION) {
          
          /**
           * Get all site IDs for these output locations.
           */
          Set<Integer> siteIDs = new HashSet<Integer>();
          // The set removes duplicate sites: locids 11 and 12 on site 5 give one lookup.
          for(int loc_id : locids) {
            int site_id = WimnetWebHelper.getWimnetService().getPs().getPsSite().getLoggingPosition(loc_id).getSiteId();
            siteIDs.add(site_id);
          }
          
          /**
           * For each site ID, get the time filters.
           */
          for (int siteID : siteIDs) { 
            TimeFilter tf = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getByNameObjectIdAndDateRange(secondaryMember.getName(), Integer.toString(siteID), dateFrom, dateTo, secondaryMember.getLevel());
            filters.add(tf);
          }
          
        } else if (secondaryMember.getLevel() == TimeFilterGroupLevel.LOCATION) {
          for (int loc_id : locids) {
            TimeFilter tf = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getByNameObjectIdAndDateRange(secondaryMember.getName(), Integer.toString(loc_id), dateFrom, dateTo, secondaryMember.getLevel());
            filters.add(tf);
          }
        }
      }
    
    } else if (tfg.getLevel() == TimeFilterGroupLevel.STATION) { 
      
      /**
       * Get all site IDs for these output locations.
       */
      Set<Integer> siteIDs = new HashSet<Integer>();
      // Same site deduplication as the secondary branch, but the lookup uses this group's own name
      // and level.
      for(int loc_id : locids) {
        int site_id = WimnetWebHelper.getWimnetService().getPs().getPsSite().getLoggingPosition(loc_id).getSiteId();
        siteIDs.add(site_id);
      }
      
      /**
       * For each site ID, get the time filters.
       */
      for (int siteID : siteIDs) { 
        TimeFilter tf = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getByNameObjectIdAndDateRange(tfg.getName(), Integer.toString(siteID), dateFrom, dateTo, tfg.getLevel());
        filters.add(tf);
      }
      
      
    } else if (tfg.getLevel() == TimeFilterGroupLevel.LOCATION) {
      for (int loc_id : locids) {
        TimeFilter tf = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getByNameObjectIdAndDateRange(tfg.getName(), Integer.toString(loc_id), dateFrom, dateTo, tfg.getLevel());
        filters.add(tf);
      }
    }
    
    return filters; 
  }
  
  
	
	
	/**
	 * Flattens the input IDs of all definitions into one array in definition order, keeping
	 * duplicates; Integer IDs are kept, String IDs are parsed (non-numeric text throws), and other
	 * types are dropped.
	 */
	private int[] getInputLocIDs(ArrayList<TrafficBalancingRuleDefinition> definitionsByLocID) throws Exception  {
	  
    List<Integer> allLocIDs = new ArrayList<>();
    for (TrafficBalancingRuleDefinition rule : definitionsByLocID) {
    
      /**
       * Get input location IDs. 
       */
      ArrayList<Object> locids = new ArrayList<>();
      rule.getInputIDs(locids);
      for(Object locid : locids) {
        if (locid instanceof Integer) {
          allLocIDs.add((Integer)locid);
        } else if (locid instanceof String) { 
          allLocIDs.add(Integer.parseInt(locid.toString()));
        }
      }
      
    }

    int[] result = new int[allLocIDs.size()];
    for (int i = 0; i < allLocIDs.size(); i++) {
      result[i] = allLocIDs.get(i);
    }

    return result;
    
	}
	
	
	public boolean canExecute() {
	  return true;
	}
	
  
  
  
  // -------------- Missing day processing ------------------------------------------------
  
  

  public boolean executeRuleMissingDays(TrafficMonitoringStation balanceStation, long dateFrom, long dateTo, TimeFilterGroup tfg, WimnetProgressMeter meter, User user) throws Exception {

	  /**
	   * Get all the balancing rules for the output (storage) station.
	   */
	  List<TrafficBalancingRuleDefinitionStorageImpl> rules = ps.getRule(balanceStation.getClientID());
	  // A station without rules returns false and nothing is computed.
	  if (rules.size() == 0) return false;

	  /**
	   * First need to test if the output station has this data or not. 
	   */
    ArrayList<TrafficBalancingRuleDefinition> definitionsByLocID = new ArrayList<>();
    // Definitions are created once and shared by the one hourly rule used for every missing day.
    for(TrafficBalancingRuleDefinitionStorageImpl impl : rules) {
      definitionsByLocID.add(impl.create());
    }
	  int[] locids = getInputLocIDs(definitionsByLocID);
	  ArrayList<Long> daysMissingData = getDaysMissing(balanceStation, dateFrom, dateTo, tfg, locids, meter);
	  
	  /**
	   * Now enter the day-by-day loop
	   */
	  File dsDir = getDatasourceDir(meter.getUser().getName(), dateFrom);
	  // The data source folder comes from the year of dateFrom, so a range that crosses a year
	  // boundary still writes to the first year's source.
	  TrafficBalancingRule_ByHour rulebh = new TrafficBalancingRule_ByHour(dsDir, definitionsByLocID, service);
	  for (Long date : daysMissingData ) {
	    GregorianCalendar gc = TimeUtils.newCalendar(date);
	    long from = gc.getTimeInMillis(); 
	    // Each missing day is balanced over a one-day window from its midnight key to the next.
	    gc.add(Calendar.DAY_OF_MONTH, 1);
	    long to = gc.getTimeInMillis(); 
	    rulebh.selectAndComputeData(balanceStation.getClientID(), from, to, tfg, meter);
	    try {
	      // With unload false no file is unloaded, and unlike the daily path no time filter is
	      // updated; a failure here does not stop the remaining days.
	      removeThenLoadFileFromDS(meter.getUser(), dateFrom, balanceStation.getClientID(), rulebh.lastGCFile.getName(), false, meter);
	    } catch (Exception e) {
	      // prevent failure
	    }
    }
	  
	  return true;
	  
	}

  
  /**
   * Runs the same preparation as executeRuleMissingDays but only reports the days. It returns null
   * when the station has no rules, as distinct from an empty list, which means nothing is missing.
   */
  public ArrayList<Long> executeRuleGetMissingDays(TrafficMonitoringStation balanceStation, long dateFrom, long dateTo, TimeFilterGroup tfg, WimnetProgressMeter meter, User user) throws Exception {

    /**
     * Get all the balancing rules for the output (storage) station.
     */
    List<TrafficBalancingRuleDefinitionStorageImpl> rules = ps.getRule(balanceStation.getClientID());
    if (rules.size() == 0) return null;

    /**
     * First need to test if the output station has this data or not. 
     */
    ArrayList<TrafficBalancingRuleDefinition> definitionsByLocID = new ArrayList<>();
    for(TrafficBalancingRuleDefinitionStorageImpl impl : rules) {
      definitionsByLocID.add(impl.create());
    }
    int[] locids = getInputLocIDs(definitionsByLocID);
    ArrayList<Long> result = getDaysMissing(balanceStation, dateFrom, dateTo, tfg, locids, meter);
    return result;
  }

  
  
  
  private TrafficBalancingRule executeRuleOneDay(String stationID, long day, List<TrafficBalancingRuleDefinitionStorageImpl> rules, TimeFilterGroup tfg, WimnetProgressMeter meter, User user) throws Exception {

	  TimeUtils.PreviousCurrentNext today = new TimeUtils.YesterdayTodayTomorrow(day);
    long dateFrom = today.current.getTimeInMillis();
    long dateTo = today.next.getTimeInMillis();

    TrafficBalancingRule rule = null;
    // Only the first definition's flag decides the path for the whole list; the annual branch also
    // uses only that first definition.
    if (rules.get(0).hourlyOrAnnual) {
		
      ArrayList<TrafficBalancingRuleDefinition> definitionsByLocID = new ArrayList<>();
      for(TrafficBalancingRuleDefinitionStorageImpl impl : rules) {
        definitionsByLocID.add(impl.create());
      }

      File dsDir = getDatasourceDir(meter.getUser().getName(), dateFrom);
      TrafficBalancingRule_ByHour rulebh = new TrafficBalancingRule_ByHour(dsDir, definitionsByLocID, service);
      rulebh.selectAndComputeData(stationID, dateFrom, dateTo, tfg, meter);

      // The day is marked as balanced before the file is unloaded, so a failure during unloading
      // still leaves the mark.
      updateTimeFilter(stationID, dateFrom, user);

      try {
        // Unload is true here, so any earlier loaded copy of the generated file is removed from
        // the data source.
        removeThenLoadFileFromDS(meter.getUser(), dateFrom, stationID, rulebh.lastGCFile.getName(), true, meter);
      } catch (Exception e) {
        // prevent failure, as the rest of the code is important.
      }
      
      rule = rulebh;
      
    } else {
      TrafficBalancingRuleDefinitionStorageImpl impl = rules.get(0);
   
      rule = new TrafficBalancingRule_ByAnnual(impl, service);
      rule.selectAndComputeData(stationID, dateFrom, dateTo, tfg, meter);

    }

    return rule;

	}

  


  /**
   * Writes a one-day "Balanced" rule into the configured balancing workflow time filter group for
   * the station's numeric ID, over [day, day + 1 day). Nothing happens when no filter name is
   * configured.
   */
  private void updateTimeFilter(String stationid, long day, User user) throws Exception {
    
    TrafficMonitoringStation tms = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stationid, false);
    
    String tfName = service.getConfiguration().getProgramOptions().getDefaultReportData().getTimeFilter_BalancingWorkflow();
    if (tfName != null) {
      TimeFilterGroup tfg = service.getPs().getPsTimeFilters().getGroup(tfName);
      TimeFilter tf = new TimeFilter(tfg);
      TimeFilterDayRule rule = new TimeFilterDayRule();
      rule.setDay(day, 1);
      rule.setDescription("Balanced");
      tf.add(rule);
      
      GregorianCalendar gc = TimeUtils.newCalendar(day);
      GregorianCalendar gcTo = TimeUtils.newCalendar(day);
      gcTo.add(Calendar.DAY_OF_MONTH, 1);
      service.getPs().getPsTimeFilters().update(user, tfName, tf, gc.getTime(), gcTo.getTime(), Integer.toString(tms.getId()));
      
    }
    
  }
	

  
  /**
   * One store lookup per station ID; the HashMap gives no ordering of stations.
   */
  public Map<String, List<TrafficBalancingRuleDefinitionStorageImpl>> getRules() throws Exception {
    HashMap<String, List<TrafficBalancingRuleDefinitionStorageImpl>> result = new HashMap<String, List<TrafficBalancingRuleDefinitionStorageImpl>>();
    for(String stationID : ps.getStationIDs()) {
      List<TrafficBalancingRuleDefinitionStorageImpl> rules = ps.getRule(stationID);
      result.put(stationID, rules);
    }
    return result;
  }


  
  public boolean isBalanced(String stationID) throws Exception {
    return ps.isBalanced(stationID);
  }


  public boolean isPartOfRule(int locid) throws Exception {
    return ps.isPartOfRule(locid);
  }

	  
}
