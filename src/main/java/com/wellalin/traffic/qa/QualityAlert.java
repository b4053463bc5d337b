package com.wellalin.traffic.qa;

import bias.security.User;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.qa.atr.AlgorithmInfo;
import com.ixnovia.io.StringTool;

import java.text.DecimalFormat;

/**
 * Specific criteria for generating alerts.
 */
public abstract class QualityAlert implements NameDescriptionInterface
{
	protected QCBenchmarks benchmarks;
	
    private StandardDailyQualityMetrics stationChecks;
    private StandardDailyQualityMetrics.LocationDailyQualityMetrics locationChecks;
    
	private static long counter = 0;
	/**
	 * Each instance takes the next value of a shared static counter, so IDs follow creation order;
	 * the increment is not synchronised.
	 */
	public long UNIQUEID = counter++;
	
	protected User user;
	private UnitFormatter format;
    
    protected VehicleClassifier vc;
    
    private DecimalFormat df1 = new DecimalFormat("0.0");
    
    /**
     *
     * @return the user information.
     */
    protected User getUser() { return user; }
    
    /**
     * Formats a distance in the user's units.
     * @param distanceInMetres
     * @param decimalPlaces
     * @return
     */
    protected String formatDistance(double distanceInMetres, int decimalPlaces)
    {
        // Only usable after init, which creates the formatter from the user.
        return format.formatDistance(distanceInMetres, decimalPlaces);
    }
    
    /**
     * Formats a weight in the user's units.
     * @param kg
     * @param decimalPlaces
     * @return
     */
    protected String formatWeight(double kg, int decimalPlaces)
    {
        return format.formatMass(kg, decimalPlaces);
    }
    
    /**
     * Formats a fraction as a percentage to 1 decimal place.
     * @param number
     * @return
     */
    protected String formatPercent(double number) { return df1.format(100 * number) + "%"; }
    
	/**
     *
     * @return the ID associated with this unit. Typically this is the name of the class, less any inner class reference.
     */
	@Override
	public final String getId() {
        // Example: a class "a.b.Outer$Inner" gives "outer$inner" after the package is cut, then
        // "inner" after the '$' cut.
        String className = this.getClass().getName();
		int index = className.lastIndexOf('.');
		className = className.substring(index + 1).toLowerCase();

        index = className.lastIndexOf('$');
        if (index > -1) return className.substring(index + 1).toLowerCase();

        return className;
	}

    /**
     *
     * @return the ID of this alert.
     */
    @Override public final String toString() { return getId(); }
	
    /**
     *
     * @return true if this alert is on and triggered.
     */
    public final boolean triggered() throws Exception
    {
		// isTriggered is never called for an alert that is off, so subclasses may assume isOn
		// held.
		if (! isOn()) return false;

		boolean result = isTriggered();
		return result;
	}

    /**
     *
     * @return true if the alert checks station-wide data.
     */
    public abstract boolean checksStation();
    public boolean fatalIfTriggered = false;
    
    /**
     *
     * @return true if the alert checks per-location data.
     */
    public final boolean checksLocation() { return ! checksStation(); }

    /**
     *
     * @return true if the alert affects the whole station.
     */
    public abstract boolean affectsStation();

    /**
     *
     * @return true if the alert affects per-location data (only).
     */
    public final boolean affectsLocation() { return ! affectsStation(); }
    
    /**
     *
     * @return true if the rule is triggered (assuming that this rule is "on").
     */
    public abstract boolean isTriggered() throws Exception;
    
    /**
     * Rules that set up basic data structures may be set to always be on.
     * @return true if the QC alert is active for any given station ... the alert will not however be triggered unless it fails.
     */
    public boolean isOn() { return true; }
    
    /**
     * Non-static inner class, so each interpretation is bound to the alert that created it.
     */
    public class QAInterpretation {
        public final String summary;
        public final String details;
        
        /**
         * 
         * @param summary shown under the summary column in QA reports
         * @param details shown under the description column in QA reports
         */
        public QAInterpretation(String summary, String details) {
            this.summary = summary;
            this.details = details;
        }
        
        public QAInterpretation(String summary) {
            this(summary, null);
        }
        
        @Override
        public String toString() {
            // Only the details are escaped, and '>' is replaced before '<'; the summary is
            // returned unchanged.
            if (details != null) {
                // escape angle brackets in the details
                return summary + ". " + StringTool.replaceAll(StringTool.replaceAll(details, ">", "&gt;"),"<", "&lt;");
            }
            return summary;
        }
    }
    
    /**
     * Interprets the alert once it has been triggered.
     * @return the interpretation of the alert
     * @throws java.lang.Exception
     */
    public abstract QAInterpretation interpret() throws Exception;
    
	/**
	 * Fills in the description of the algorithm behind this alert.
	 * @param info
	 */
	public abstract void getAlgorithm(AlgorithmInfo info);
	public final AlgorithmInfo getAlgorithm() {
		AlgorithmInfo result = new AlgorithmInfo();
		// Each call builds a fresh AlgorithmInfo and lets the subclass fill it.
		getAlgorithm(result);
		return result;
	}

	public abstract AlertAffectedData getAffectedData();

    /**
     * Called once all benchmarks have been set - use for setting derived values
     * @throws Exception
     */
    protected void afterSetBenchmarks() throws Exception {}
    
    /**
     * Initialises the alert with the user, benchmarks and checks.
     * @param _user
     * @param _benchmarks
     * @param qcChecks
     * @param laneId
     * @throws Exception
     */
    public final void init(User _user, QCBenchmarks _benchmarks,
            StandardDailyQualityMetrics qcChecks, int laneId, VehicleClassifier _vc) throws Exception
    {
        // The formatter is set first so that afterSetBenchmarks and later formatting calls can use
        // it.
        format = UnitFormatter.create(_user);
        
        user = _user;
		benchmarks = _benchmarks;
        stationChecks = qcChecks;
        // A negative laneId or missing station checks leaves locationChecks null, and
        // locationAffected then reports -1.
        if ((laneId > -1) && (stationChecks != null))
            locationChecks = stationChecks.getLaneCheck(laneId);
        
        vc = _vc;
        
        // Runs last, once user, benchmarks, checks and classifier are all assigned.
        afterSetBenchmarks();
    }

    public final StandardDailyQualityMetrics getStationChecks() { return stationChecks; }
        
    /**
     *
     * @return the checks of the location affected by the data test.
     */
    public final StandardDailyQualityMetrics.LocationDailyQualityMetrics getLocationChecks() { return locationChecks; }

    /**
     *
     * @return the ID of the location affected by the data test.
     */
    public final int locationAffected() { return (locationChecks != null) ? locationChecks.getId() : -1; }

    protected final double fractionChange(double currentValue, double lastValue, double defaultValue)
    {
        // A zero baseline would divide by zero, so the caller's default is returned. Example:
        // current 110 and last 100 give 0.1.
        if (lastValue == 0) return defaultValue;
        return currentValue / lastValue - 1;
    }
    
    /**
     *
     * @return the station ID associated with this data.
     */
    public final String getStationId() { return stationChecks.getStationId(); }
    
}
