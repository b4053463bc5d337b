package com.wellalin.traffic.qa;

/**
 * Daily totals a quality check reads, plus a sink for the alerts it raises.
 */
public interface CommonDailyQualityMetrics {
	
	/**
	 * Get total volume.
	 */
	abstract public int getTotalVolume();
	
	/**
	 * Get truck volume.
	 */
	abstract public int getTruckVolume();
	
	/**
	 * Get class volume.
	 * @param classnum the vehicle class number
	 */
	abstract public int getClassVolume(final int classnum);
	
	/**
	 * Attaches a raised alert to this day's metrics.
	 */
	abstract public void addAlert(QualityAlert alert);

}
