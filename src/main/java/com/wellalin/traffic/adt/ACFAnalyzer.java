/*
 * Accumulates class-mix report records into per-road-class totals of lanes, distinct stations,
 * vehicles, axles, and motorcycle and truck counts, then answers queries by road class index.
 * addResult must be fed first. The getters read arrays sized by the constructor, so an index
 * outside 0 to ROAD_CLASSES-1 throws ArrayIndexOutOfBoundsException. The nested
 * ClassCorrectionFactors presents an estimation profile as a factor set that carries class factors
 * only.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.TrafficFactor;
import com.wellalin.traffic.common.TrafficFactorSet;
import com.wellalin.traffic.common.TrafficFactorsVehClass;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.ClassMixCSVResult;
import com.wellalin.traffic.templates.TemplateResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ACFAnalyzer {

	/**
	 * Used as a set that maps each station id to itself, so its size counts distinct stations per
	 * road class.
	 */
	private Map<String,String>[] stationsByRFC;
	private int[] lanes, totalAxlesByRoadFC, totalVehiclesByRoadFC;
	private double[] totalMCyclesByRoadFC;
	private double[] totalTrucksByRoadFC;
	private double[] totalShortTrucksByRoadFC;
	private double[] totalComboTrucksByRoadFC;
	private int year;
	
	@SuppressWarnings("unchecked")
	public ACFAnalyzer(int ROAD_CLASSES) {
		stationsByRFC = new Map[ROAD_CLASSES];
		for (int i=0;i<ROAD_CLASSES;i++) {
			stationsByRFC[i] = new HashMap<String,String>();			
		}
		lanes = new int[ROAD_CLASSES];
		totalAxlesByRoadFC =  new int[ROAD_CLASSES];
		totalVehiclesByRoadFC = new int[ROAD_CLASSES];
		totalMCyclesByRoadFC = new double[ROAD_CLASSES];
		totalTrucksByRoadFC = new double[ROAD_CLASSES];
		totalShortTrucksByRoadFC = new double[ROAD_CLASSES];		
		totalComboTrucksByRoadFC = new double[ROAD_CLASSES];			
	}

	public void addResult(TemplateResult templateResult) throws Exception {
		Iterator<String> itemIds = templateResult.getItemIds();
		while (itemIds.hasNext()) {
			String itemId  = itemIds.next();
			ReportCacheItem reportItem = templateResult.getItem(itemId);			
			for (int i=0;i<reportItem.size();i++) {
				// Every element of every item is cast to ClassMixCSVResult; any other type throws
				// ClassCastException.
				ClassMixCSVResult repres = (ClassMixCSVResult) reportItem.get(i);
				ClassMixCSVResult.ClassMixCSVResultRecord rec = repres.getData();
				addLane(rec);
				// The year comes from the first record of each item, so after several items the
				// last item's first record wins.
				if (i==0) {
					year=rec.year;
				}
			}
		}
	}

	private void addLane(ClassMixCSVResult.ClassMixCSVResultRecord rec) {
		// A road class outside the array range falls into bucket 0; e.g. with 20 classes, both -1
		// and 25 count as 0.
		int rfc = (rec.roadFC>-1 && rec.roadFC<stationsByRFC.length)?rec.roadFC:0;
		stationsByRFC[rfc].put(rec.stationId,rec.stationId);
		// Each record counts as one lane.
		lanes[rfc]++;
		totalVehiclesByRoadFC[rfc] += rec.vehicles;
		totalAxlesByRoadFC[rfc] += rec.axles;
		totalMCyclesByRoadFC[rfc] += rec.numberOfMotorcycles();
		totalTrucksByRoadFC[rfc] += rec.numberOfTrucks();
		totalShortTrucksByRoadFC[rfc] += rec.numberOfShortVehicles();		
		totalComboTrucksByRoadFC[rfc] += rec.numberOfComboVehicles();		
	}
	
	public double getACFByRFC(int roadFC) {
		// Vehicles per axle, e.g. 1000 vehicles over 2500 axles gives 0.4; zero axles gives 0
		// instead of dividing.
		if (totalAxlesByRoadFC[roadFC]>0) {
			return (double)totalVehiclesByRoadFC[roadFC]/(double)totalAxlesByRoadFC[roadFC];
		} else {
			return 0;
		}
	}

	public double getMCyclesByRoadFC(int roadFC) {		
		return totalMCyclesByRoadFC[roadFC];
	}

	public double getTrucksByRoadFC(int roadFC) {		
		return totalTrucksByRoadFC[roadFC];
	}

	public double getShortTrucksyRoadFC(int roadFC) {		
		return totalShortTrucksByRoadFC[roadFC];
	}

	public double getComboTrucksByRoadFC(int roadFC) {		
		return totalComboTrucksByRoadFC[roadFC];
	}
	
	
	public int numberOfStations(int roadFC) {
		return stationsByRFC[roadFC].size();
	}
	
	public int numberOfLanes(int roadFC) {
		return lanes[roadFC];
	}

	
	public int vehicles(int roadFC) {
		return totalVehiclesByRoadFC[roadFC];
	}

	public int axles(int roadFC) {
		return totalAxlesByRoadFC[roadFC];
	}
	

	public int getYear() {
		return this.year;
	}
	
	
	public static class ClassCorrectionFactors implements TrafficFactorSet {

		/**
		 * Fixed at 20 road classes, whatever ROAD_CLASSES an analyzer was built with.
		 */
		private TrafficFactorsVehClass factors[] = new TrafficFactorsVehClass[20];
		private EstimationProfile profile;
		
		public ClassCorrectionFactors(EstimationProfile profile) {
			this.profile=profile;
			for (int rfc=0;rfc<factors.length;rfc++) {
				factors[rfc]= new TrafficFactorsVehClass(rfc,null);
				try {
					// If filling from the profile fails, the slot keeps the factors built with a
					// null second argument.
					factors[rfc].setFrom(profile, rfc, TrafficFactor.TrafficFactorOrigin.otables);
				} catch (Exception ex) {
					// tant pis
				}
			}			
		}

		/**
		 * Time, seasonal and growth factors are absent: their getters give null or zeros, and the
		 * matching has-flags report false.
		 */
		public TrafficFactor getSeasonalFactors() {
			return null;
		}
		
		public TrafficFactor getDailyFactors() {
			return null;
		}
		
		public double[] getSeasonalDaily(long date) {
			return new double[] {0,0};
		}
		
		public boolean hasTimeFactors() {
			return false;
		}
		
		
		/**
		 * Month is ignored, so the same object serves every month of a road class.
		 */
		public TrafficFactorsVehClass getClassFactors(int rfc, int month) {
			return factors[rfc];
		}
		
		public boolean hasClassFactors() {
			return true;
		}
		
		public TrafficFactor getAnnualGrowthFactors() {
			return null;
		}
		
		public boolean hasAnnualGrowthFactor() {
			return false;
		}				
		
	}

}
