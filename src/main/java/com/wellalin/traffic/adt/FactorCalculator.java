/*
 * Collects per-station annual, monthly and day-of-week volumes and averages them across stations.
 * addAnnualVolumes turns the raw arrays into a FactorInputs record keyed by station ID, and a
 * repeated ID replaces the earlier record. calculateSD then folds all records into one 20-entry
 * array. Zero stands for no value throughout: the setters reject NaN and non-positive input, and
 * the has methods test for non-zero.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.WimnetWebHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FactorCalculator {

	private final Map<String, FactorInputs> factorInputs;
	private boolean usesNewSchema = false;
	public FactorCalculator(){
		this.factorInputs = new HashMap<String,FactorInputs>();
		try {
			// If the service lookup throws, the flag stays false.
			usesNewSchema = WimnetWebHelper.getWimnetService().getPs().getPsPublications().schemaVersion() > 1;
		} catch (Exception e){}
		
	}
	
	public void addAnnualVolumes(String stationId, double aadt, double[] adtm12, double[] daily7){
		FactorInputs rec = convertRecord(stationId, aadt, adtm12, daily7);
		factorInputs.put(stationId, rec);
	}

	public Collection<FactorInputs> getFactorInputs(){
		return factorInputs.values();
	}



	public class FactorInputs {
		public final String stationId;
		private double aadt;
		private FactorInputs(String stID){
			stationId = stID;
		}
		
		private double[] monthly = new double[12];	
		private double[] daily = new double[7];	
		public double getAADT(){
			return aadt;
		}
		public void setAADT(double value){
			if (canAdd(value)) aadt = value;
		}
		public boolean hasAADT(){
			return aadt!=0;
		}
		
		/**
		 * A month with no value falls back to the AADT, so a station with no monthly data reads as
		 * flat.
		 */
		public double getMonth(int m){
			if (hasMonthValue(m))
				return monthly[m];
			else
				return aadt;
		}
		
		public void setMonth(int m, double value){
			if (canAdd(value)) monthly[m] = value;
		}
		
		public double getMonthlyFactor(int m){
			return monthly[m] / aadt;
		}
		public boolean hasFullMonthlyFactors(){
			for (int m=0;m<12;m++)
				if (!hasMonthValue(m)) return false;
			return true;
		}
		public double[] getMonthlyFactors(){
			double[] result = new double[12];
			for (int m=0;m<12;m++)
				result[m] = getMonthlyFactor(m);
			return result;
		}
		
		public boolean hasMonthValue(int m){
			return monthly[m]!=0;
		}
		
		public double getDay(int d){
			if (hasDayValue(d))
				return daily[d];
			else
				return aadt;
		}
		
		public void setDay(int d, double value){
			if (canAdd(value)) daily[d] = value;
		}
		
		public boolean hasDayValue(int d){
			return daily[d]!=0;
		}
		
		public double getDailyFactor(int d){
			return daily[d] / aadt;
		}
		
		/**
		 * Rejected values leave the field unchanged, so a negative or NaN input keeps the previous
		 * value, which is 0 on a new record.
		 */
		private boolean canAdd(double value){
			return !Double.isNaN(value) && value > 0;
		}
	}
	
	private FactorInputs convertRecord(String stationID, double aadt, double[] adtm12, double[] daily7){
		FactorInputs result = new FactorInputs(stationID);
		
		result.setAADT(aadt);
		for (int i=0;i<adtm12.length;i++)
			result.setMonth(i, adtm12[i]);
		
		// Null daily values become zeros, which setDay rejects, so the record then has no day
		// values.
		if (daily7==null) 
			daily7 = new double[] {0,0,0,0,0,0,0};
		for (int i=0;i<daily7.length;i++)
			result.setDay(i, daily7[i]);
		
		return result;
	}
	
	public double[] calculateSD(boolean useWeightedAverage){
		// Average the AADT (index 0), monthly (1-12) and daily (13-19) values over all stations
		double[] sum = new double[20];
		int[] count = new int[sum.length];
		int[] missingValues = new int[sum.length];
		
		// Stations without AADT add only to missingValues[0], and their month and day values are
		// skipped. With weighting, the entries average raw volumes and entry 0 is the mean AADT;
		// without it, they average monthly and daily factors and entry 0 is 1. E.g. two stations
		// with AADT 1000 and 2000 and January values of 900 and 2100 give entries 0 and 1 of 1500
		// and 1500 when weighted, or 1 and 0.975 when not.
		for (FactorInputs data: factorInputs.values()) {
			if (data.hasAADT()) {
				sum[0] += useWeightedAverage ? data.getAADT() : 1;
				count[0]++;
				for (int m=0;m<12;m++){
					if (data.hasMonthValue(m)) {
						sum[m+1] += useWeightedAverage ? data.getMonth(m) : data.getMonthlyFactor(m);
						count[m+1]++;
					} else {
						missingValues[m+1]++;
					}
				}
				for (int d=0;d<7;d++){
					if (data.hasDayValue(d)) {
						sum[d+13] += useWeightedAverage ? data.getDay(d) : data.getDailyFactor(d);
						count[d+13]++;
					} else {
						missingValues[d+13]++;
					}
				}
				
			} else {
				missingValues[0]++;
			}
		} 
		double[] result = new double[sum.length];
		for (int m=0;m<sum.length;m++){
			// Entries that no station contributed to stay 0.
			if (count[m] > 0)
				result[m] = sum[m] / count[m];
		}
		return result;
	}
	/**
	 * Counts the same stations that calculateSD counts in count[0]: those with non-zero AADT.
	 */
	public int numberOfValuesContributing(){
		int result = 0;
		for (Iterator<FactorInputs> it=factorInputs.values().iterator();it.hasNext();){
			FactorInputs data = it.next();
			if (data.hasAADT()) result++;
		}
		return result;	
	}
	
	public double calcFactor(double aadt, double adtm, double defValue){
		// e.g. aadt 1000 and adtm 800 give 1.25; a zero, negative or NaN input returns defValue.
		if (adtm>0 && aadt>0)
			return aadt/adtm;
		else
			return defValue;
	}

}
