/*
 * Runs consecutive-value QA checks over a site's vehicle-count tallies and records failures in a
 * station-level time filter. execute looks up or creates the named time filter for the site, then
 * hands this filter to the tally export for the date range. It saves the time filter only when at
 * least one check failed. doFilter feeds each tally to a day check, a night check and a
 * constant-value check. A check exception counts as an error and may add an entry at the failure's
 * start time. setTimefilter must be called first, because doInit rejects a missing name.
 */
package gov.zaltato.wimnet;

import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.qa.ConsecutiveBelowValueFilter;
import com.wellalin.traffic.qa.ConsecutiveCheckException;
import com.wellalin.traffic.qa.ConsecutiveCheckFilter;
import com.wellalin.traffic.qa.ConsecutiveConstantValueFilter;

import java.util.Date;

public class UpdateQATimeFilter extends VehicleFilter {

	/**
	 * Name used both to find or create the time filter and to save it back in execute.
	 */
	private String timeFilterName;
	/**
	 * Resolved in execute before tallies are requested; doFilter dereferences it when a check
	 * fails.
	 */
	private TimeFilter timeFilter;
		
	/**
	 * Counts check exceptions in the current pass and is the value execute returns.
	 */
	private int numberOfErrors = 0;
	private int checkedTallies = 0;
	private ConsecutiveBelowValueFilter checkFilterDay;
	private ConsecutiveBelowValueFilter checkFilterNight;
	private ConsecutiveConstantValueFilter constantValueFilter;

	
	public UpdateQATimeFilter() {
	}

	public int execute(User user,long fromDate, long toDate, WimnetProgressMeter meter) throws Exception {
		int siteId = super.getSite().getId();
		// Resolved before the export so that failures reported through doFilter have a time filter
		// to go into.
		timeFilter = findStationLevelTimeFilter(user, timeFilterName, siteId);
		
        PsVehicleTallies.PsExportTallies export = WimnetWebHelper.getWimnetService().
        		getPs().getPsVehicleTallies().getProducer(super.getSite(), meter);
		// Requests numvehs tallies for the range, passing this object as the filter.
		export.getTallies(fromDate, toDate, true, "numvehs", true, this);
		
		// With zero errors nothing is saved, and execute returns 0.
		if (( numberOfErrors > 0 )) {
			WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().update(user, timeFilterName,
					timeFilter, new Date(fromDate), new Date(toDate), String.valueOf(siteId));
		}
		return numberOfErrors;
	}
	
    /**
     * If lookup finds nothing, creates a station-level filter keyed by the site id and adds it.
     * Any exception from lookup or creation is printed and treated as a failure, which leads to
     * timeFilterDoesNotExist.
     */
    private TimeFilter findStationLevelTimeFilter(User user, String tfName, int siteid) throws Exception {
    	TimeFilter result = null;
    	try {
    		result = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().
    				getByNameAndObjectId(tfName, String.valueOf(siteid), TimeFilterGroupLevel.STATION);

    		if (result == null) {
    			result = new TimeFilter(tfName, TimeFilterGroupLevel.STATION);
    			result.setObjectId( String.valueOf(siteid));
    			WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().add(user, result);
    		}
    	} catch(Exception ex) {
    		ex.printStackTrace();
    		result = null;
    	}
    	if (result != null)
    		return result;
    	
    	// Reached only when both lookup and creation produced no time filter.
    	ThrowWimnetException.timeFilterDoesNotExist(siteid, tfName);
    	return null;
    }
    
	
	@Override
	public void doInit() throws Exception {
		numberOfErrors = 0;
		checkedTallies = 0;
		
		// consecutive-value checks applied to every tally
		checkFilterDay = new ConsecutiveBelowValueFilter("zero_hrs_66_d", 2, 0.0d, 7,18);
		checkFilterNight = new ConsecutiveBelowValueFilter("zero_hrs_66_n", 4, 0.0d, 19,6);
		constantValueFilter = new ConsecutiveConstantValueFilter(4);
		
        // A null name aborts init through timeFilterDoesNotExist with site id 0.
        if(timeFilterName == null)ThrowWimnetException.timeFilterDoesNotExist(0,"Filter not set");        

	}

	public void setTimefilter(String name)
	{
		timeFilterName = name;
	}
	
	@Override
	public boolean doFilter(WimnetTally tally) throws Exception {

		checkedTallies++;
		
		try {
			// The checks run in order, so an exception from the day check skips the night and
			// constant checks for this tally.
			checkFilterDay.consume(tally);
			checkFilterNight.consume(tally);
			constantValueFilter.consume(tally);
		} catch(ConsecutiveCheckException ex) {
			numberOfErrors ++;
			
			ConsecutiveCheckFilter cf = ex.getCheckFilter();
			// Message format is description:locId [exception message].
			String message = cf.getDescription()+":"+ tally.getLocId()+" [" + ex.getMessage()+"]";
			// An entry is added only when the time filter's own doFilter accepts the failure's
			// first time.
			if(timeFilter.doFilter(cf.getFirstTime()))
				timeFilter.add(cf.getFirstTime(), message); 
		}
		
		// Always returns true, so every tally passes through whatever the checks report.
		return true;
	}
}
