/*
 * Builds the equivalency factors report. Pavement parameters from the request feed an
 * EquivalencyFilter, which computes each vehicle's flexible and rigid ESAL sums with
 * ESALCalculator, tests the vehicle against the site's default enforcement filter, and adds it to
 * the result it owns. A single stream is handled as a combined request with one location. The
 * result is returned once getVehiclesFromLocations has passed every vehicle through the filter.
 */
package org.sellerio.wimnet.report;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EnforcementFilter;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

import org.sellerio.wimnet.ESALCalculator;

public class VTRISEquivalencyFactorsReport extends Report {
	
	@Override
	public ReportInfo getInfo() {
		
		return new ReportInfo("equivalencyfactors", "1.0",null,
				false,
				false,
				true,
				false,
				false,
				true,
				true,
				true,
				false,
				false,
				false,
				false,
				true,
				787,
				788);
	}
	
	@Override
	protected ReportResult doReportSingle(ReportRequest request,
			int streamid) throws Exception {
		
		// Wrapping the stream id in a one-element array lets single and combined requests share
		// one path.
		int [] locids = {streamid};
		return doReportCombined(request, locids);
		
	}

	@Override
	protected ReportResult doReportCombined(ReportRequest request,
			int[] locids) throws Exception {

		double RigidPt =  request.assertDouble("rigidpt");
		double FlexPt = request.assertDouble("flexpt");
		double D =  request.assertDouble("d");
		double SN = request.assertDouble("sn");
		
		boolean excludeInvalidTaggVehicles = request.getParameter("excludetags", false);
		// The enforcement filter is initialised for the site before the filter uses it to split
		// legal from overloaded vehicles.
		final EnforcementFilter llc = getService().getUDVCQuery().getDefaultEnforcementFilter(request.getSite());
		llc.init(request.getSite());
		
	
		EquivalencyFilter bridge = new EquivalencyFilter(RigidPt, FlexPt, D, SN, request.getVehicleClassifier(), excludeInvalidTaggVehicles, llc);
		
		super.getVehiclesFromLocations(request, locids, bridge, Integer.MAX_VALUE, true);
		
		return bridge.getResult();
	}
	
	private static class EquivalencyFilter extends VehicleFilter
	{
		private final VTRISEquivalencyFactorsReportResult result; 
		private final VehicleClassifier vehicleClassifier;
		private final EnforcementFilter overload;
		private final boolean excludeInvalidTaggVehicles;
		
		public EquivalencyFilter( double RigidPt, double FlexPt, double D, double SN, VehicleClassifier vc, boolean excludeInvalidTaggVehicles, EnforcementFilter overload)
		{
			this.vehicleClassifier = vc;
			this.excludeInvalidTaggVehicles = excludeInvalidTaggVehicles;
			this.overload = overload;
			result = new VTRISEquivalencyFactorsReportResult(vc, RigidPt, FlexPt, D, SN);
		}
		
		@Override
		public boolean doFilter(Vehicle vehicle) {
			
			// A vehicle is skipped only when it carries the tag flag and
			// excludeInvalidTaggVehicles is true.
			if(!vehicle.hasTransmetrictagflag() || !excludeInvalidTaggVehicles) 
			{
				// Both ESAL sums iterate over axle groups, so an ungrouped vehicle would
				// contribute zero without regrouping.
				if(vehicle.numberOfGroups() == 0)
				{	// Need to group the vehicle here
					vehicleClassifier.reGroup(vehicle);
				}
				double Flex_ESAL = ESALCalculator.calculateFlexibleESAL(vehicle, result.FlexPt, result.SN);
				double Rigid_ESAL = ESALCalculator.calculateRigidESAL(vehicle, result.RigidPt, result.D);
				// If testAll throws, the vehicle stays counted as legally loaded, in storage index
				// 0.
				boolean legallyLoaded = true;
				try { legallyLoaded = overload.testAll(vehicle);} catch (Exception e) { ;}
				result.addVehicle(vehicle, legallyLoaded, Flex_ESAL,  Rigid_ESAL);
			}
			
			
			
			return true;
		}

		public VTRISEquivalencyFactorsReportResult getResult() {
			return result;
		}
		
		
		
	}
}
