/*
 * Holds the statistics for one vehicle class in a WIM report: counts, rejection tallies, weight,
 * load, speed and ESA figures, and hourly speed distributions. Outside code fills the public
 * fields. The two total methods only add up the rejection arrays.
 */
package com.wellalin.traffic.report.util;

import com.caldelin.wim.culway.report.StandardCulwayReportRejectionClassifier;

public class AustralianStandardWIMReportOneClass {

	public final int vclass;
	private final AustralianStandardWIMReportResult parent;

	public AustralianStandardWIMReportOneClass(int vehicleClass, AustralianStandardWIMReportResult parentResult) {
		super();
		vclass = vehicleClass; parent = parentResult;
		
	}
	
	/**
	 * Empty until replaced, so its total is 0 by default.
	 */
	public int [] vendorCodeRejects = new int[0];
	
	
	/**
	 * Sums every entry, so the total covers whatever length the array has been given.
	 */
	public int getVendorCodeRejectsByClass() {
		int result = 0;
		for (int reason = 0; reason < vendorCodeRejects.length; reason++)
			result += vendorCodeRejects[reason];
		return result;
	}
	
	/**
	 * One counter per rejection rule of StandardCulwayReportRejectionClassifier.
	 */
	public int [] rejections = new int[StandardCulwayReportRejectionClassifier.RULES];
	public double VehicleSpeed85Percentile;
	public double VehicleMeanWeight;
	public double VehicleWeight95Percentile;

	public int AxlesWeighed;
	public int GroupsWeighed;
	public int RejectedVehicles;
	public int Vehicles;
	public double WeighedVehicleCountPerDay;
	public double WeighedVehicleCountPercentOfTotal;
	public double PercentVehiclesUnloaded;
	public double PercentVehiclesLegallyLoaded;
	public double PercentVehiclesAxleGroupOverloaded;
	public double PercentVehiclesGrossMassOverloaded;
	public double MeanNetLoadPerDay;
	public double MeanNetLoadPerESA;

	public double VehicleMeanTare;
	public double VehicleMeanNetLoad;
	
	public double VehicleMeanSpeed;
	public double VehicleOverSpeed;
	
	/**
	 * Adds the counters for all RULES entries.
	 */
	public int getRejectionsForClassTotal() {
		int result = 0;
		for (int rej = 0; rej < StandardCulwayReportRejectionClassifier.RULES; rej++)
			result += rejections[rej];
		return result;
	}

	/**
	 * Both arrays have 8 slots indexed by group position.
	 */
	public int [] GroupsOverloadedByPosition = new int[8];
	public int [] GroupsByPosition = new int[8];
	
	public double ESA_AvgPerVehicle;
	public double SA_Cemented_AvgPerVehicle;
	public double SA_Asphalt_AvgPerVehicle;
	public double SA_Subgrade_AvgPerVehicle;

	public double ESAVehicleUnloadedPerDay;
	public double ESAVehicleLegalPerDay;
	public double ESAVehicleOverloadedPerDay;
	public double ESAVehicleTotalPerDay;
	public int WeighedVehicleCountTotal;
	
	public double [] _85PctSpeedForHour = new double[24];
	public double [] VehicleMeanSpeedForHour = new double[24];
	/**
	 * 24 hours, each with 150 counters indexed by speed value.
	 */
	public int [][] CountWithGivenSpeedForHour = new int[24][150];
	public int [] CountForHour = new int[24];
}
