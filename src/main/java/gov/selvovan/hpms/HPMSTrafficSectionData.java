/*
 * Holds one road section's traffic values for HPMS reporting, joining the inherited segment
 * location with annual traffic figures. It is filled from a monitoring station by
 * updateFromStation, which sets route, region and functional class, or from a published annual
 * record by updateFromPub. That method reads AADT, truck AADT, the 20-year forecast and the K and
 * D factors, then passes per-class volumes through updateClass_ADT into setClassData. Miles, VMT,
 * truck shares and peak volumes are computed on demand from data_items and vehicle_summaries
 * rather than stored. The copy methods split traffic fields from referencing fields, so either
 * group can be carried over alone.
 */
package gov.selvovan.hpms;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.HomogeneousTrafficSegment;
import com.wellalin.traffic.common.RoadClassificationSystem;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.publish.ResultNotPublishedException;

import solvedex.traffic.formats.WKClassificationSystemName;

public class HPMSTrafficSectionData extends HomogeneousTrafficSegment {
	private static final long serialVersionUID = 1L;
	/**
	 * Hour rank used for the peak-hour class volumes; rank 30 is used for the design-hour volumes.
	 */
	public static final int PEAK_HOUR = 1;
	private String _stationId;
	protected String lrsID2;
	public int rfc;
	public String routeId;
	public String road;
	public String regionDescription;
	public int year;
	public boolean urbanRural;
	/**
	 * Set only from a positive published link length; while it stays 0, getLengthKm falls back to
	 * the parent's length.
	 */
	private double sectionLengthKm;
	public double speedAvgKph;
	public double speed85pctKph;
	public double flexK;
	public double rigidK;
	public double athwld_sin;
	public double athwld_tan;

	/**
	 * Truck AADT in vehicles per day, set from a percentage in setAADT or read directly in
	 * updateFromPub.
	 */
	public double aadtt;

	public void setStationID(String value) {
		this._stationId = value;
	}

	public String getStationID() {
		return this._stationId;
	}

	public String getLRSID2() {
		return this.lrsID2;
	}

	public void setLRSID2(String value) {
		this.lrsID2 = value;
	}

	/**
	 * Shows "?" when the client segment id is null.
	 */
	public final String getSectionID_Pretty() {
		StringBuilder result = new StringBuilder();
		result.append(this.getClientSegmentID() != null ? this.getClientSegmentID() : "?");
		return result.toString();
	}

	@Override
	public double getLengthKm() {
		return this.sectionLengthKm > 0 ? this.sectionLengthKm : super.getLengthKm();
	}

	/**
	 * Converts using 1.609344 km per mile, so a StartKm of 16.09344 gives milepoint 10.
	 */
	public double getMilepoint_start() {
		return StartKm / 1.609344;
	}

	public double getMilepoint_end() {
		return EndKm / 1.609344;
	}

	public void setSectionStartEndKm(double startKm, double endKm) {
		this.StartKm = startKm;
		this.EndKm = endKm;
	}

	public void setSectionStartEndMiles(double startMiles, double endMiles) {
		this.setSectionStartEndKm(startMiles * 1.609344, endMiles * 1.609344);
	}

	public final double getKm_Start() {
		return this.StartKm;
	}

	public final double getKm_End() {
		return this.EndKm;
	}

	public final double getSectionLengthMiles() {
		return this.getLengthKm() / 1.609344;
	}

	/**
	 * Length times AADT: a 2 km section carrying 5000 AADT gives 10000.
	 */
	public double getVKT() {
		return this.getLengthKm() * this.data_items.AADT;
	}

	public double getVMT() {
		return this.getSectionLengthMiles() * this.data_items.AADT;
	}

	/**
	 * Prefers the explicit truck AADT, so aadtt 500 on AADT 5000 gives 10 percent. When either
	 * value is zero it falls back to the class-based percentage.
	 */
	public double getPctTrucks() {
		if (this.data_items.AADT > 0 && this.aadtt > 0) {
			return 100 * this.aadtt / this.data_items.AADT;
		} else
			return this.vehicle_summaries.getPctTrucks();
	}

	/**
	 * Both tables are final and created with the section, so copyTrafficFrom fills them in place
	 * rather than replacing them.
	 */
	public final Table_4_2_Data_Items data_items = new Table_4_2_Data_Items(this);
	public final Table_3_12_Vehicle_Summaries vehicle_summaries = new Table_3_12_Vehicle_Summaries();

	public double motorcycles_peak;
	public double cars_peak;
	/**
	 * Sum of the published per-class volumes; updateClass_ADT resets it before adding.
	 */
	private double totalADT; // see getADT()
	public int actualHours;
	public double rawCount;

	public HPMSTrafficSectionData() {
	}

	public double motorcycles_aadt() {
		// Pct_MC is a percentage, so 2 percent of an AADT of 5000 gives 100 motorcycles.
		return this.vehicle_summaries.Pct_MC * this.data_items.AADT / 100;
	}

	/**
	 * Divides peak trucks by K times AADT. It returns 0 when that product is not positive, which
	 * avoids dividing by zero when K or AADT is missing.
	 */
	public double getPctTrucksPeak() {
		double aadt_peak = this.getAADTPeak();
		if (aadt_peak <= 0) {
			return 0;
		}
		return 100.0 * this.data_items.Peak_Trucks() / aadt_peak;
	}

	public double getPctMCPeak() {
		double aadt_peak = this.getAADTPeak();
		if (aadt_peak > 0) {
			return 100.0 * this.motorcycles_peak / aadt_peak;
		}
		return 0;
	}

	/**
	 * The arrays are indexed by class number, with index 0 unused, as updateClass_ADT builds them.
	 */
	public void setClassData(double[] vehicleClass, double[] vehicleClass_peak, double[] vehicleClass_design,
			VehicleClassifier vehicleClassifier) {
		this.vehicle_summaries.setFromSchemeF(vehicleClass, vehicleClassifier);
		this.data_items.setFromSchemeF(vehicleClass_peak, vehicleClass_design, vehicleClassifier);
	}

	/**
	 * K times AADT: a K of 0.1 on an AADT of 5000 gives 500.
	 */
	public double getAADTPeak() {
		return this.data_items.K_Factor * this.data_items.AADT;
	}

	public double getADT() {
		return this.totalADT;
	}

	/**
	 * Percentages run from 0 to 100, so pctTrucks 12 on an AADT of 5000 gives aadtt 600. Bus and
	 * truck shares are always overwritten, but a negative motorcycle share keeps the previous
	 * value.
	 */
	public void setAADT(double _aadt, double pctMCycles, double pctTrucks, double pctBus, double pctSingleTrucks,
			double pctCombo) {
		this.data_items.AADT = _aadt;
		this.aadtt = pctTrucks / 100 * _aadt;
		// Only update the vehicle_summaries %MC value if a value was found; negative values are ignored
		if (pctMCycles >= 0) {
			this.vehicle_summaries.Pct_MC = pctMCycles;
		}
		this.vehicle_summaries.Pct_Buses = pctBus;
		this.vehicle_summaries.Pct_SU_Trucks = pctSingleTrucks;
		this.vehicle_summaries.Pct_CU_Trucks = pctCombo;
	}

	/**
	 * Gives the yearly linear growth: a future AADT of 6000 against 5000, forecast for 2040 from a
	 * base year of 2020, gives 50 per year. It returns 0 when no forecast year was set.
	 */
	public double getChangeFactorStraightLine() {
		if (this.data_items.forecastAADTYear == 0) {
			return 0;
		}
		return (this.data_items.Future_AADT - this.data_items.AADT)
				/ (this.data_items.forecastAADTYear - this.year/* base year */);
	}

	/**
	 * compares by segment id, then by start km
	 * 
	 * @param o HomogeneousTrafficSegment
	 * @return positive or negative int if segment identifier alphanumerically higher
	 *         or lower respectively, otherwise the comparison of the start km
	 */
	@Override
	public int compareTo(HomogeneousTrafficSegment o) {
		// Both segment ids must be non-null. Sections on the same segment sort by start km.
		int result = this.getClientSegmentID().compareTo(o.getClientSegmentID());
		if (result == 0)
			result = Double.compare(this.StartKm, o.StartKm);
		return result;
	}

	/**
	 * if two sections are equal
	 * 
	 * @param obj HPMSTrafficSectionData
	 * @return true if segment id and start km are equal
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof HPMSTrafficSectionData) {
			HPMSTrafficSectionData o = (HPMSTrafficSectionData) obj;
			return this.getClientSegmentID().equals(o.getClientSegmentID()) && this.StartKm == o.StartKm;
		}
		return false;
	}

	/**
	 * updates the attribute/fields taken from a TrafficMonitoringStation
	 * 
	 * @param station                    TrafficMonitoringStation
	 * @param useDFOWhenSectionHasNoLength
	 *            boolean true length is taken around the dfo value
	 */
	public void updateFromStation(TrafficMonitoringStation station, boolean useDFOWhenSectionHasNoLength,
			RoadClassificationSystem roadClassSystem) {
		// copyTo runs first, so the explicit assignments below override anything it writes.
		station.copyTo(this);
		this.setStationID(station.getClientID());
		// Both variants of the station's LRS id are kept, the true form in LRSID and the false
		// form in LRSID2.
		this.setLRSID(station.getLRS().getLRSId(true));
		this.setLRSID2(station.getLRS().getLRSId(false));
		// Give a section without length a small length around the station's DFO
		final double ESTIMATED_LENGTH = 0.01;
		// Applies only when the DFO exceeds 0.01, so the start never goes below zero. A DFO of 5.0
		// gives 4.99 to 5.01 km, a length of 0.02 km.
		if (this.getLengthKm() == 0 && useDFOWhenSectionHasNoLength && station.getLRSDFO() > ESTIMATED_LENGTH)
			this.setSectionStartEndKm(station.getLRSDFO() - ESTIMATED_LENGTH, station.getLRSDFO() + ESTIMATED_LENGTH);

		// This road class is overwritten by setFuncSystem_UrbanRural whenever a classification
		// system is supplied.
		this.rfc = station.getRoadClassAsInt();
		this.routeId = station.getPostedRouteNumber();
		this.road = station.getRoad();
		this.regionDescription = station.getPrimaryRegionName();
		this.setFuncSystem_UrbanRural(station.getFunctionalSystem(), roadClassSystem);
		this.setLatLng(station.getLatLng());
	}

	protected void setFuncSystem_UrbanRural(int funcSys_RFC, RoadClassificationSystem roadClassSystem) {
		// With no system, both urbanRural and rfc keep their earlier values.
		if (roadClassSystem == null) {
			return;
		}
		this.urbanRural = HPMSRoadFunctionalClass.isUrban(roadClassSystem, funcSys_RFC);

		boolean isHPMSfsystem = roadClassSystem instanceof HPMSRoadFunctionalClass;
		// Only for the HPMS system, codes above 7 are shifted down by 7, so 11 becomes 4 while
		// urbanRural keeps the urban flag.
		if (isHPMSfsystem && funcSys_RFC > 7) {
			funcSys_RFC -= 7; // urban functional classify crosswalk to hpms
		}
		this.rfc = funcSys_RFC;
	}

	public static HPMSTrafficSectionData createFromPub(PublishedAnnualRecord annualPub) throws Exception {
		HPMSTrafficSectionData result = new HPMSTrafficSectionData();
		result.updateFromPub(annualPub);
		return result;
	}

	public void updateFromPub(PublishedAnnualRecord annualPub) throws Exception {
		// AADT is required, and a missing value throws out of the method. Truck AADT and the
		// future AADT below are optional and keep their previous values when absent.
		this.data_items.AADT = annualPub.getOverallValue("aadt");

		try {
			this.aadtt = annualPub.getOverallValue("aadtt");
		} catch (ResultNotPublishedException e) {
		}

		int futureYears = 20;
		try {
			this.data_items.Future_AADT = annualPub
					.getOverallValue(PublishedValueKeys.PUB_AADT_FUTURE(futureYears));
			// The forecast year is set only when the future value was published, which keeps the
			// two fields consistent for getChangeFactorStraightLine.
			this.data_items.forecastAADTYear = annualPub.getYear() + futureYears;
		} catch (ResultNotPublishedException e) {
		}

		final boolean newOrOld = true;

		if (!newOrOld) {
			this.year = annualPub.getYear();
			this.sectionLengthKm = annualPub.getAnnualResult("linklen");
			this.data_items.K_Factor = annualPub.getAnnualResult(PublishedValueKeys.PUB_K(30));
			this.data_items.D_Factor = annualPub.getAnnualResult(PublishedValueKeys.PUB_D(30));
			this.rawCount = annualPub.getAnnualResult("countraw");
			try {
				this.actualHours = (int) annualPub.getAnnualResult("actualhours");
			} catch (Exception e) {
			}
		} else {
			// Each station record carries one property and is matched by name. Null entries are
			// skipped, and year is set from every record, so the last one wins.
			AnnualPublicationStationRecord[] pubs = annualPub.toStationRecords();
			for (int i = 0; i < pubs.length; i++) {
				if (pubs[i] == null)
					continue;
				this.year = pubs[i].getYear();
				if (pubs[i].equalsProperty("linklen")) {
					double valueKm = pubs[i].getOverallValue();
					// A non-positive link length is ignored, which keeps the fallback to the
					// parent length.
					if (valueKm > 0) {
						this.sectionLengthKm = valueKm;
					}
				} else if (pubs[i].equalsProperty(PublishedValueKeys.PUB_K(30))) {
					this.data_items.K_Factor = pubs[i].getSummaryRecord().value;
				} else if (pubs[i].equalsProperty(PublishedValueKeys.PUB_D(30))) {
					this.data_items.D_Factor = pubs[i].getSummaryRecord().value;
				} else if (pubs[i].equalsProperty("countraw")) {
					this.rawCount = pubs[i].getSummaryRecord().value;
				} else if (pubs[i].equalsProperty("actualhours")) {
					try {
						this.actualHours = (int) pubs[i].getSummaryRecord().value;
					} catch (Exception e) {
					}
				}
			}
		}

		String vehicleClassifierName = "";

		// The classifier comes from the published id. When that is not published, the station is
		// looked up by the record's client id and its classifier name is used.
		try {
			vehicleClassifierName = WKClassificationSystemName
					.fromID((long) annualPub.getAnnualResult("vehclassifier")).getName();
		} catch (ResultNotPublishedException rnpe1) {
			TrafficMonitoringStation tms = WimnetWebHelper.getWimnetService().getPs().getPsSite()
					.getStation(PsSiteSingleStationSearchKey.BY_STATIONID, annualPub.getClientID(), false);
			vehicleClassifierName = tms.getVehicleClassifier();
		}
		VehicleClassifier vc = WimnetWebHelper.getWimnetService().getUDVCQuery().getClassifier(vehicleClassifierName);
		this.updateClass_ADT(annualPub, vc);
	}

	private void updateClass_ADT(PublishedAnnualRecord pub, VehicleClassifier c)
			throws ResultNotPublishedException {
		// Sized to the class count plus one so that class numbers 1 to n index directly and slot 0
		// stays 0.
		double[] vehicleClass = new double[c.getNumberOfClasses() + 1];
		double[] vehicleClass_peak = new double[c.getNumberOfClasses() + 1];
		double[] vehicleClass_design = new double[c.getNumberOfClasses() + 1];
		this.totalADT = 0;

		for (int vc = 1; vc < c.getNumberOfClasses() + 1; vc++) {
			try {
				// A missing value skips the rest of that class only. A volume that was published
				// is still counted in totalADT even if its peak or design value is absent.
				vehicleClass[vc] = pub.getOverallValue(PublishedValueKeys.PUB_VOLCLASS(vc));
				this.totalADT += vehicleClass[vc];
				vehicleClass_peak[vc] = pub.getOverallValue(PublishedValueKeys.PUB_VOLCLASS_NHOUR(vc, PEAK_HOUR));
				vehicleClass_design[vc] = pub.getOverallValue(PublishedValueKeys.PUB_VOLCLASS_NHOUR(vc, 30));
			} catch (ResultNotPublishedException e) {
			}
		}

		this.setClassData(vehicleClass, vehicleClass_peak, vehicleClass_design, c);
	}

	public boolean isATR() {
		// More than 1440 counted hours means a continuous counter. From 1 to 1440 hours is
		// short-term, and 0 means not surveyed.
		return this.actualHours > 1440;
	}

	public boolean isShortTerm() {
		return !this.isATR() && this.wasSurveyed();
	}

	public boolean wasSurveyed() {
		return this.actualHours > 0;
	}

	public boolean hasResult() {
		return this.wasSurveyed() && this.data_items.AADT > 0;
	}

	public boolean hasTrucks() {
		return this.getPctTrucks() > 0;
	}

	/**
	 * Runs the parent copy first, then traffic, then referencing, then the station, LRS2 and year
	 * fields.
	 */
	public void copyFrom(HPMSTrafficSectionData source) {
		super.copyFrom(source);
		this.copyTrafficFrom(source);
		this.copyReferencingFrom(source);
		this.setStationID(source.getStationID());
		this.lrsID2 = source.lrsID2;
		this.year = source.year;
	}

	public void copyTrafficFrom(HPMSTrafficSectionData source) {
		this.actualHours = source.actualHours;
		this.rawCount = source.rawCount;
		this.motorcycles_peak = source.motorcycles_peak;
		this.cars_peak = source.cars_peak;
		this.speedAvgKph = source.speedAvgKph;
		this.speed85pctKph = source.speed85pctKph;
		this.aadtt = source.aadtt;
		this.flexK = source.flexK;
		this.rigidK = source.rigidK;
		this.athwld_sin = source.athwld_sin;
		this.athwld_tan = source.athwld_tan;
		this.data_items.copyFrom(source.data_items);
		this.vehicle_summaries.copyFrom(source.vehicle_summaries);
	}

	/**
	 * Copies location and classification fields only, with no traffic values.
	 */
	public void copyReferencingFrom(HPMSTrafficSectionData source) {
		this.rfc = source.rfc;
		this.road = source.road;
		this.routeId = source.routeId;
		this.regionDescription = source.regionDescription;
		this.roadSystemID = source.getRoadSystemID();
		this.description = source.getDescription();
		this.urbanRural = source.urbanRural;
		this.s_dir = source.s_dir;
	}

	@Override
	public String toString() {
		// Prints station, year and AADT, for example "ST01 2020=5000.0".
		return this.getStationID() + " " + this.year + "=" + this.data_items.AADT;
	}
}
