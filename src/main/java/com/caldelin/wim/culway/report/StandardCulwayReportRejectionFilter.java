package com.caldelin.wim.culway.report;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;

/**
 * Counts rejections by vehicle class and rule, and rejects every vehicle that any active rule
 * flags.
 */
public class StandardCulwayReportRejectionFilter extends StandardCulwayReportRejectionClassifier {

	/**
	 * Fixed number of vehicle class rows; classes at or beyond this index count in the total but
	 * not in the table.
	 */
	public static int CLASSES = 14;

	private int[][] rejVeh;
	private int sumRejectedVehs;

	private VendorCodeAnalysis vendorCode;

	public StandardCulwayReportRejectionFilter() {
		this(null);
	}

	/**
	 * Vendor code counting is only enabled when a non-empty code list is given; otherwise every
	 * vendor query returns 0.
	 */
	public StandardCulwayReportRejectionFilter(VehicleStatusRecordEnum[] codes) {
		rejVeh = new int[CLASSES][RULES];
		sumRejectedVehs = 0;
		if (codes != null && codes.length > 0) {
			vendorCode = new VendorCodeAnalysis(codes);
		}
	}

	/**
	 * @return sum of logged rejections
	 */
	public int getRejectedVehicles() {
		return sumRejectedVehs;
	}

	/**
	 * @param vehClass vehicle class
	 * @return the sum of rejections over all rules for the class
	 */
	public int getRejectedVehiclesSumForClass(int vehClass) {
		int result = 0;
		for( int rule=0 ; rule<RULES ; rule++ ) {
			result += getRejectedVehicles(vehClass,rule);
		}
		return result;
	}

	/**
	 * @param rule rejection rule index
	 * @return the sum of rejections over all classes for the rule
	 */
	public int getRejectedVehiclesSumForReason(int rule) {
		int result = 0;
		for( int vehClass=0 ; vehClass<CLASSES ; vehClass++ ) {
			result += getRejectedVehicles(vehClass, rule);
		}
		return result;
	}

	/**
	 * Return the number of rejected vehicles of a class for a rule index
	 * of the RejectionClass enum.
	 */
	public int getRejectedVehicles(int vehClass, int rule) {
		// Out-of-range class or rule indices read as zero rather than throwing.
		try {
			return rejVeh[vehClass][rule];
		} catch(Exception ex) {
			return 0;
		}
	}

	private void addRejectedVehicle(int vehClass, int rule) {
		// The total is raised before the table, so it also counts vehicles whose class or rule
		// falls outside the table.
		sumRejectedVehs++;
		try {
			rejVeh[vehClass][rule]++;
		} catch(Exception ex) {
		}
	}

	// now for vendor codes
	public int getVendorCodeVehiclesSumForClass(int vehClass) {
		// Vendor code lookups are null-safe and return 0 for out-of-range indices.
		try {
			return ( vendorCode!=null )? vendorCode.Rejects_ClassTotals[vehClass]:0;
		} catch(Exception ex) {
		}
		return 0;
	}

	public int getVendorCodeVehiclesSumForReason(int rcindex) {
		try {
			return ( vendorCode!=null )? vendorCode.Rejects_CodeTotals[rcindex]:0;
		} catch(Exception ex) {
		}
		return 0;
	}

	public int getVendorCodeVehicles(int vehClass, int rcindex) {
		try {
			return ( vendorCode!=null )? vendorCode.Rejects[vehClass][rcindex]:0;
		} catch(Exception ex) {
		}
		return 0;
	}

	public int getNumberOfVendorCodes() {
		return (vendorCode!=null )? vendorCode.codes.length:0; 
	}

	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception {
		// count rejections
		int reason = getVehicleClass(vehicle);
		if( reason != getUnclassified() ) {
			// The code is ordinal + 1, so subtracting 1 gives the rule index; for example code 3
			// is stored at rule index 2.
			addRejectedVehicle( vehicle.getVehicleClass(), reason-1 );
			// count the vendor codes of vehicles rejected for vendor code or tag
			if( reason == RULE_VENDOR_CODE || reason == RULE_TRAFFIC_TAG ) {
				if( vendorCode!=null ) {
					vendorCode.countVendorCodes(vehicle);
				}
			}
			// reject it
			return false;
		}
		// pass it
		return true;
	}
}
