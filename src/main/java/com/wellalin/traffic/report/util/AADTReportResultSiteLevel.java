/*
 * Combines the per-stream AADT results of one monitoring station into site totals and derives K
 * and D factors for ranked design hours. setFromCache(ReportCacheItem) gathers the cached results
 * and hands them to the array overload. That overload sums each stream's AADT per extent and
 * builds an annual hour-by-hour grid by adding every stream's tallies. It then ranks the grid
 * hours by volume and fills the FactorCell slot for each rank listed by
 * _PublishAnnualStatistics.kAndDFactorHours. getLaneSplit and hour read the stored results and
 * factors, so they give meaningful values only after setFromCache has run.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.actions._PublishAnnualStatistics;
import com.wellalin.traffic.adt.AnnualTallyGrid;
import com.wellalin.traffic.adt.AnnualTallyGridRecord;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.report.cache.ReportCacheItem;

import java.util.List;

public class AADTReportResultSiteLevel extends AADTReportResult {
	
	/**
	 * Factors is indexed by design-hour rank; the loops below use ranks 1 to 200 and leave slot 0
	 * unfilled.
	 */
	private final int MAX_HOURS = 201;
	
	public static class FactorCell {
		public double K_Factor;
		public AnnualTallyGridRecord Design_Hour;
		public double D_Factor;
	}
	
	private final FactorCell []Factors = new FactorCell[MAX_HOURS];
	
	public int [][] higestHourClass;
	
	/**
	 * Holds the array last given to setFromCache; getResult searches it by location id.
	 */
	private AADTReportResult [] results;
	
	private AnnualTallyGrid grid;
	
	@SuppressWarnings("unused")
	public AADTReportResultSiteLevel(boolean usePeakHourFactoring) {
		for (int h = 0; h < Factors.length; h++)
			Factors[h] = new FactorCell();
	}
	
	public void setFromCache(ReportCacheItem cache) throws Exception {
		// Returns without changing state when the cache is empty or any entry is not an
		// AADTReportResult.
		if (cache.size() == 0) return;
		for (int i = 0; i < cache.size(); i++)
			if (!(cache.get(i) instanceof AADTReportResult))
				return;
		AADTReportResult[] results = new AADTReportResult[cache.size()];
		for (int i = 0; i < cache.size(); i++) {
			AADTReportResult res = (AADTReportResult) cache.get(i);
			results[i] = res;
		}
		setFromCache(cache.getRequest().getSite(), results);
	}
	
	public void setFromCache(TrafficMonitoringStation station, AADTReportResult[] newResults) throws Exception {
		this.results = newResults;
		// Index 0 of allTraffic holds the annual figure and is reset here because the loop below
		// accumulates into it.
		normal.volumes.allTraffic[0] = 0; all.volumes.allTraffic[0] = 0;
		AADTReportResult first = null;
		for (int i = 0; i < results.length; i++) {
			if (results[i] == null) continue;
			// The first non-null result supplies the end year and start month for the grid.
			if (first == null) first = results[i];
			double[] aadt = results[i].AADT();
			for (int norm = 0; norm < 2; norm++) {
				getExtent(norm).volumes.allTraffic[0] += aadt[norm];
			}
		}
		// Now calc K Factor and D Factor.. First, create an annual tally...
		grid = new AnnualTallyGrid(first.getEndYear(), first.getStartMonth());
		for (int day = 0; day < grid.getDaysInYear(); day++) {
			for (int hour = 0; hour < 24; hour++) {
				double volume = 0;
				// For each hour, volume is the sum across streams; status ends up as that of the
				// last stream read without an exception, and a stream that throws adds nothing for
				// that hour.
				short currentStatus = 0;
				for (int i = 0; i < results.length; i++) {
					if (results[i] == null) continue;
					if (results[i].KFactorInfo_PleaseRefactorMe == null) continue;
					try {
						currentStatus = results[i].KFactorInfo_PleaseRefactorMe.getVolumeData().getTallyStatus(day, hour);
						volume += results[i].KFactorInfo_PleaseRefactorMe.getVolumeData().getTally(day, hour);
					} catch (Exception finalTally) { }
				}
				grid.place(day, hour, volume, true, currentStatus, null);
			}
		}
		// The n-th highest hour is taken from the end of the ascending sort
		List<AnnualTallyGridRecord> records = grid.sortByValue();
		// Ranks count down from the end of the ascending list: rank 1 takes the last record, rank
		// 30 the 30th from the end.
		for (int i : _PublishAnnualStatistics.kAndDFactorHours(station.isShortTermMonitoring())) {
			Factors[i].Design_Hour = records.get(records.size() - i);
		}
		// The check keeps K factors at 0 instead of dividing by a zero annual total; for example a
		// design hour of 900 vehicles over a total of 10000 gives K = 0.09.
		if (all.volumes.allTrafficForYear() > 0)
			for (int hour = 1; hour < MAX_HOURS; hour++) {
				AnnualTallyGridRecord designHour = Factors[hour].Design_Hour;
				if (designHour == null) continue;
				Factors[hour].K_Factor = designHour.volume / all.volumes.allTrafficForYear();
			}
		double [][] dirVols = new double[MAX_HOURS][2];
		int[] dirNames = station.getLoggingPositions().destinationDirections();
		// If the result count does not match the station's size, or there are more than two
		// directions, the method returns with K factors set and D factors left at 0.
		if (station.size() != newResults.length) return; // sanity check
		if (dirNames.length > 2) return; // sanity check
		for (int hour = 1; hour < MAX_HOURS; hour++) {
			if (Factors[hour].Design_Hour == null) continue;
			for (int i = 0; i < results.length; i++) {
				if (results[i] == null || results[i].KFactorInfo_PleaseRefactorMe == null) continue;
				LoggingPosition position = station.getPositionById(results[i].getStreamId());
				AnnualTallyGridRecord designHour = Factors[hour].Design_Hour;
				// Each stream's tally at the design hour's day and hour is added to the bucket of
				// its position's direction; streams in neither listed direction are not counted.
				if (position.getDirection(true) == dirNames[0])
					dirVols[hour][0] += results[i].KFactorInfo_PleaseRefactorMe.getVolumeData().getTally(designHour.dayOfYear, designHour.hour);
				else if (position.getDirection(true) == dirNames[1])
					dirVols[hour][1] += results[i].KFactorInfo_PleaseRefactorMe.getVolumeData().getTally(designHour.dayOfYear, designHour.hour);
			}
			// Calculate the D Factor from the dirVols...
			double total = dirVols[hour][1] + dirVols[hour][0];
			// D is the larger direction's share of the combined volume, for example 600 against
			// 400 gives 0.6; with a zero total D stays 0.
			if (total > 0) {
				double volToUse = (dirVols[hour][1] > dirVols[hour][0]) ? dirVols[hour][1] : dirVols[hour][0];
				Factors[hour].D_Factor = volToUse / total;
			}
		}
	}
	
	/**
	 * Linear search by location id; when nothing matches it calls
	 * ThrowWimnetException.locationNotFound.
	 */
	private AADTReportResult getResult(int locid) throws Exception {
		for (int i = 0; i < results.length; i++) {
			if (results[i].getLocId() == locid) return results[i];
		}
		ThrowWimnetException.locationNotFound(locid);
		return null;
	}
	
	/**
	 * Divides the lane's AADT by the site's yearly total for each extent; 3000 over 10000 gives
	 * 0.3. A zero site total yields NaN or Infinity under double division.
	 */
	public double[] getLaneSplit(int locid) throws Exception {
		double[] result = new double[2];
		double[] laneAADT = getResult(locid).AADT();
		for (int norm = 0; norm < 2; norm++) {
			result[norm] = laneAADT[norm] / getExtent(norm).volumes.allTrafficForYear();
		}
		return result;
	}
	
	
	/**
	 * Takes a design-hour rank; slot 0 is never filled by setFromCache.
	 */
	public FactorCell hour(int hour) {
		return Factors[hour];
	}

}
