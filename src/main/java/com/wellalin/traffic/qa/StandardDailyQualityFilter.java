/*
 * Builds daily quality metrics for one station as vehicle and tally records stream through the
 * filter, then writes them out per day. Each record is mapped to the midnight of its day. That
 * day's metrics are loaded once from an existing quality file, or created fresh, and then cached
 * in allMetrics for later records of the same day. Both doFilter methods update the lane metrics
 * for the record's location and return true. save writes every cached day, and deleteCachedDSFiles
 * removes the datasource files for the same days, so both act only on days that have received at
 * least one record.
 */
package com.wellalin.traffic.qa;

import bias.security.User;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsQuality;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;

public class StandardDailyQualityFilter extends VehicleFilter {
	private long fileId;
	private double MIN_GROUP_LENGTH = 0;
    private TrafficMonitoringStation station;
    private User user;
    private VehicleClassifier vc;
    private String dsFileName;
    private PsQuality psQuality;
    private HashMap<Long,StandardDailyQualityMetrics> allMetrics = new HashMap<Long,StandardDailyQualityMetrics>();

    public StandardDailyQualityFilter(User user, long fileId, String dsFileName, VehicleClassifier vc, TrafficMonitoringStation station) throws Exception {
    	this.user = user;
        this.fileId = fileId;
        this.dsFileName = dsFileName;
        this.vc = vc;
        this.station = station;
        this.psQuality = WimnetWebHelper.getWimnetService().getPs().getPsQuality();
        // Replaces the field's initial 0; this value is handed to every checkVehicle call.
        MIN_GROUP_LENGTH = 2.1;
   }

    @Override
    protected boolean doFilter(Vehicle v) throws Exception {
		StandardDailyQualityMetrics metrics = getMetrics(v.getLocId(), v.getTime());
		StandardDailyQualityMetrics.LocationDailyQualityMetrics lm = metrics.getLaneFromLocId(v.getLocId());
		// Records whose location has no lane in that day's metrics are not counted, but are still
		// passed on.
		if (lm!=null) lm.checkVehicle(v, MIN_GROUP_LENGTH);
        return true;
    }
    
    @Override
    protected boolean doFilter(WimnetTally t) throws Exception {
    	//sub period tallies are passed through without being counted
    	if (t.isSubPeriod()) return true;
    	StandardDailyQualityMetrics metrics = getMetrics(t.getLocId(), t.getTime());
		StandardDailyQualityMetrics.LocationDailyQualityMetrics lm = metrics.getLaneFromLocId(t.getLocId());
		if (lm!=null) lm.addTally(t, vc);
    	return true;
    }    
    
    private StandardDailyQualityMetrics getMetrics(int locid, long newTime) throws Exception {
    	GregorianCalendar newCal = TimeUtils.newCalendar(newTime);
    	TimeUtils.resetMidnight(newCal);
    	// The key is the millisecond value of midnight, so records at 14:30 and 23:59 on the same
    	// day share one metrics object.
    	StandardDailyQualityMetrics currentMetrics = allMetrics.get(newCal.getTimeInMillis());
    	if (currentMetrics==null) {
    		//try reading the metrics from the existing file
    		try {
    			currentMetrics = psQuality.readDSQCFile(station.getId(), station.getClientID(), newCal, dsFileName);    			
    			// Clears this location's stored data so the records of this run replace, rather
    			// than add to, what the file held for it.
    			currentMetrics.clearLocation(locid); //remove current data for this run
    		} catch (Exception ex) {
	    		// Any read failure, including a missing file, falls back to empty metrics stamped
	    		// with this file id.
	    		currentMetrics = new StandardDailyQualityMetrics(station, newCal.getTimeInMillis(), fileId);
	    		currentMetrics.init();
	    	}
	    	// Fresh metrics are cached too, so the file is read at most once per day for each
	    	// filter instance.
	    	allMetrics.put(newCal.getTimeInMillis(), currentMetrics);
    	}
    	return currentMetrics;
    }
    
    private boolean isDatasourceQC() { return dsFileName!=null; }
    
    public void save() throws Exception {
    	Iterator<StandardDailyQualityMetrics> it = allMetrics.values().iterator();
    	Exception firstFailure = null;
    	while (it.hasNext()) {
    		try {
	    		StandardDailyQualityMetrics data = it.next(); 
	    		// A failure on one day does not stop the remaining days from being written.
	    		psQuality.writeDSQCFile(user, dsFileName, data);
    		} catch (Exception ex) {
    			//keep the first failure and report it once all days have been attempted
    			if (firstFailure==null) firstFailure = ex;
    		}
    	}    	
    	// Only the first failure is rethrown, after every day has been attempted.
    	if (firstFailure!=null) throw firstFailure;
    }
    
    public void deleteCachedDSFiles() {
    	// Only datasource QC runs, where dsFileName is set, have per-day files to delete.
    	if (!isDatasourceQC()) return;
    	Iterator<StandardDailyQualityMetrics> it = allMetrics.values().iterator();
    	while (it.hasNext()) {
    		try {
	    		StandardDailyQualityMetrics data = it.next(); 
	    		// Each day is deleted independently and failures are ignored, so this method never
	    		// throws from here.
	    		psQuality.deleteDSFile(user, data.getStation().getId(), data.getStationId(), data.fromDate, dsFileName);    			
    		} catch (Exception ex) {
    			//fail silently...
    		}
    	}
    }
}
