/*
 * Accumulates per-vehicle statistics between tallies and writes them into the next tally that
 * passes. Each vehicle adds to a count, a speed sum, a mass sum, per-class counts and
 * per-vendor-flag counts. When a tally arrives and addFromVBVData is set, updateVBVProps copies
 * these into it and then zeroes them. The vehicles for a period must therefore pass before the
 * tally they belong to. doInit sizes the vendor flag counters from the site's vendor codes.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.common.WimnetTally;

/**
 * Performs additional processing on tallies that are created by decoders.
 * Accumulates vehicle data and adds standard properties to each tally.
 */
public class TallyingFilter_NotAutomatic extends VehicleFilter {
	
	@Override
	public String getDescription() {
		return "Adds standard properties to tallies created by decoders";
	}
	
	private long first_vehid_in_tally = -1;
	private int vehCount;
	private double speedTotal = 0;
	private double massTotal = 0;

	private int[] vehclasses;
	private boolean addFromVBVData;
	private boolean useMass;
	private boolean overwriteExisting;
	private int[] nonZeroVendorStatus = new int[0]; //like classtallies only the descriptions are known at runtime
	private int numNonZeroStatus;
	private VehicleStatusRecordEnum[] vendorCodes;
	
	
	/**
	 * 
	 * @param addFromVBVData if true then tallies are updated from the vehicle data
	 * @param usemass
	 * @param overwriteExisting
	 * @param vc
	 */
	public TallyingFilter_NotAutomatic(boolean addFromVBVData,boolean usemass,boolean overwriteExisting, VehicleClassifier vc){
		this.addFromVBVData = addFromVBVData;
		this.useMass = usemass;
		this.overwriteExisting = overwriteExisting;
		// Any exception from the classifier, including a null one, leaves an empty class array, so
		// class counting silently does nothing.
		int cs;
		try{
			cs = vc.getNumberOfClasses();
			vehclasses = new int[cs];
		}catch(Exception ex){
			vehclasses = new int[0];
		}
	}
	
	public void doInit() throws Exception{
		try{
			// If this query fails or returns null, the counters stay at length zero and
			// vendorCodes may remain null.
			vendorCodes = WimnetWebHelper.getWimnetService().getFileReaders().doQueryLoggerSiteVendorCodes(getSite().getFileFormatReader());
			if(vendorCodes != null) this.nonZeroVendorStatus = new int[vendorCodes.length];
		}catch(Exception ex){}
		if(nonZeroVendorStatus==null) nonZeroVendorStatus = new int[0];
	}
	
	public boolean doFilter(Vehicle vehicle) throws Exception{
		vehCount++;
		this.speedTotal += vehicle.getSpeed();
		if(useMass) this.massTotal += vehicle.getMass();
		if(first_vehid_in_tally<0) first_vehid_in_tally = vehicle.getId();
		try{
			// Classes are 1-based, so class 3 increments vehclasses[2]; an out-of-range class is
			// swallowed but the vehicle still counts toward vehCount and speed.
			vehclasses[vehicle.getVehicleClass()-1]++;
		}catch(Exception ex){}
		if(vehicle.getVendorstatus()>0){
			this.numNonZeroStatus++;
			try{
				// A null vendorCodes throws here and is caught, so the status count still rises
				// without per-flag counts.
				for(int i=0;i<vendorCodes.length;i++){
					if(vehicle.hasVendorstatusflag(i)) nonZeroVendorStatus[i]++;
				}
			}catch(Exception ex){}
		}
		return true;
	}
	
	public boolean doFilter(WimnetTally tly) throws Exception{
		if(addFromVBVData==true) updateVBVProps(tly);
		return true;
	}
	
	private void updateVBVProps(WimnetTally tally) {
		// With no vehicles since the last tally, the tally gets vehicle id 0.
		if(first_vehid_in_tally<0) first_vehid_in_tally = 0;
		tally.setVehId(first_vehid_in_tally);
		// Class counts are only filled in when the tally carries none of its own.
		if(tally.getNumberOfClassTallies()==0){
			if(this.vehCount>0){
				tally.setNumberOfClassTallies(vehclasses.length);
				for(int i=0;i<vehclasses.length;i++){
					if(vehclasses[i]>0){
						if(tally.getVehClassCount(i+1)>0){
							if(this.overwriteExisting) tally.setVehClassCount(i+1, this.vehclasses[i]);
						}else{
							tally.setVehClassCount(i+1, this.vehclasses[i]);
						}
					}
				}
			}else{
				tally.setNumberOfClassTallies(0);
			}
		}
		// With speedTotal 270 over 3 vehicles, avgspeed becomes 90.
		if((!tally.hasProperty("avgspeed")||this.overwriteExisting)&&this.vehCount>0) tally.setProperty("avgspeed", this.speedTotal/this.vehCount);
		tally.setProperty("numnonzerostatus", this.numNonZeroStatus);
		if(this.numNonZeroStatus > 0 && nonZeroVendorStatus!=null) tally.setVendorCodes(nonZeroVendorStatus);
		// Totals reset only on this path, so with addFromVBVData false they keep growing across
		// tallies.
		for(int i=0;i<vehclasses.length;i++) vehclasses[i] = 0;
		for(int i=0;i<nonZeroVendorStatus.length;i++) nonZeroVendorStatus[i] = 0;
		this.speedTotal = 0;
		this.massTotal = 0;
		this.first_vehid_in_tally = -1;
		this.vehCount = 0;
		this.numNonZeroStatus = 0;
	}

	
}
