/*
 * Holds one station's data for the report: its files, and an array of daily quality metrics
 * indexed by the day number the caller passes. Metrics for a day already filled are overlaid onto
 * the existing entry, and every add is counted.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.qa.StandardDailyQualityMetrics;

import java.util.ArrayList;
import java.util.List;

class DatasourceMonthlyStationQCRecord
{
		public TrafficMonitoringStation station;
		/* assume a max of 366 days per calendar year per station */
		public StandardDailyQualityMetrics [] blockOfMetrics = new StandardDailyQualityMetrics[367]; // element 0 not used
		private int metricsAdded;
		
		public void add(StandardDailyQualityMetrics metrics, int dayOfMonth)
		{
				// Each add replaces the station with the one taken from the metrics.
				this.station = metrics.getStation();
				this.metricsAdded++;
				
				if (blockOfMetrics[dayOfMonth] == null) 
				{
						blockOfMetrics[dayOfMonth] = metrics;
				}
				else
				{
						blockOfMetrics[dayOfMonth].overlay(metrics);
				}// endif
		}
		
		public int numberOfMetricsAdded()
		{
				return metricsAdded;
		}
		
		public List<TrafficDataFile> files = new ArrayList();
		
}// endclass
