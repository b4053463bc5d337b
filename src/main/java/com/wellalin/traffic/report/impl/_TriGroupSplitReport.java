/*
 * Produces a mass histogram of three-axle groups across one or more locations. A single-location
 * request is wrapped into a one-element ID array and sent down the combined path. That path reads
 * the bin count and the bin width, parsed in the user's mass units, and streams the locations'
 * vehicles through _TriGroupMassResultBridge. The bridge adds one mass sample per qualifying group
 * to a MassSpeedReportResult.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.AxleGroupClassifier;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.MassSpeedReportResult;
import com.wellalin.traffic.report.util.ThreeDimArrayReportResult;

/**
 * Mass distribution of tri-axle groups on vehicles with 5 or more axles.
 */
public class _TriGroupSplitReport extends Report
{
	@Override
	public ReportInfo getInfo()
	{
		ReportInfo result= new ReportInfo(
				"trigroupmasssplit",
				"1",	// version
				null,	// consolidating
				false,	// single
				false,	// combined
				true,	// import vehicles
				false,	// import additional
				false,	// import BCM
				true,	// import tallies
				true,	// import survey data
				true,
				false,
				true,
				true,
				true,
				true,
				2315,
				2316
				);
		return result;
	}

	@Override
	public ReportResult doReportSingle(ReportRequest request, int locid) throws Exception
	{
		int[] locids= new int[1];
		locids[0]= locid;
		return doReportCombined(request, locids);
	}

	@Override
	public ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception
	{
		UnitFormatter uf= UnitFormatter.create(request.getUser());

		int bins= request.assertInt("bins");
		double binwidthTn= uf.parseMass(request.assertString("binwidth"));

		return reportFromVehicleRecords(request, locids, bins, binwidthTn);
	}

	private ThreeDimArrayReportResult reportFromVehicleRecords(
			ReportRequest request,
			int[] locids, int bins, double binwidthTn) throws Exception
	{
		AxleGroupClassifier grouper= AxleGroupClassifier.getDefault();
		_TriGroupMassResultBridge result= new _TriGroupMassResultBridge(
				bins,
				binwidthTn,
				grouper
		);
		super.getVehiclesFromLocations(request, locids, result, Integer.MAX_VALUE, true);
		return result.getResult();
	}

	static class _TriGroupMassResultBridge extends VehicleFilter
	{
		private MassSpeedReportResult result;
		private final AxleGroupClassifier grouper;

		public _TriGroupMassResultBridge(int bins, double binwidthTn, AxleGroupClassifier grouper) throws Exception
		{
			result= new MassSpeedReportResult(
					0, //any
					0, //any
					0,
					binwidthTn,
					bins,
					0 //average
			);
			this.grouper= grouper;
		}

		@Override
		protected boolean doFilter(Vehicle vehicle) throws Exception
		{
			// Vehicles with fewer than 5 axles pass through uncounted. Axle groups are computed
			// only when the vehicle has none yet, and vehicles left with fewer than 3 groups are
			// skipped.
			if (vehicle.numberOfAxles() < 5) return true;
			if (vehicle.numberOfGroups() == 0)
				grouper.reGroup(vehicle);
			if (vehicle.numberOfGroups() < 3) return true;
			// The loop starts at group 1, so the first group is never counted. Each later
			// three-axle group adds its own sample: groups of 1, 3 and 3 axles add two masses,
			// while groups of 3, 2 and 2 add none.
			for (int g= 1; g < vehicle.numberOfGroups(); g++) {
				if (vehicle.getGroup(g).size() == 3)
					result.addVehicle(
							vehicle.getId(),
							0,
							vehicle.getGroup(g).getMass()
					);
			}
			return true;
		}

		/**
		 * @return the result
		 */
		public MassSpeedReportResult getResult()
		{
			return result;
		}

	}

}
