/*
 * Builds a class mix report by day of week from tally records. A bridge filter receives every
 * tally, sizes its result from the site's vehicle classifier, and counts distinct hours for the
 * primary location.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.ClassMixDOWResult;

public class _ClassMixDOWReport extends Report {

	@Override
	public ReportInfo getInfo() {
		ReportInfo result = new ReportInfo("classmixdow", 
				"1",
					 false,
					 true,
					 false
					 ,true
					 ,true
					 , true
					 , true, false
					 ,1011
					 ,1012
				);
		return result;
	}

	@Override
	public ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		// A single location becomes a one-element array so both entry points share the combined
		// path.
		int[] locids = new int[1];
		locids[0] = locid;
		return doReportCombined(request, locids);
	}

	@Override
	public ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
		// The classifier of the request's site sets the first class and the number of classes in
		// the result.
		VehicleClassifier vc = super.getService().getUDVCQuery().getClassifier(
				request.getSite().getVehicleClassifier());
		_ClassMixDOWTallyResultBridge result = new _ClassMixDOWTallyResultBridge(
				vc.getMinimum(), 
				vc.getNumberOfClasses());
		// Only the first location counts toward the overall count and the hour total. Tallies from
		// the other locations are still added, but with the overall flag false.
		result.setLocId(locids[0]);
		super.getTalliesFromLocations(request, locids, result, true, true);
		return result.getResult();
	}
	
	
	private static class _ClassMixDOWTallyResultBridge extends VehicleFilter {
		private ClassMixDOWResult result;
		private int numClasses;
		private int numHours = 0;
		private long _lastTime;
		
		public _ClassMixDOWTallyResultBridge(int startClass, int numClasses) throws Exception {
			this.numClasses = numClasses;
			this.result = new ClassMixDOWResult(startClass, numClasses);
		}
		
		@Override
		protected boolean doFilter(WimnetTally tally) throws Exception {
			boolean addToOverallCount = this.getLocId() == tally.getLocId();
			
			if (addToOverallCount) {
				// An hour is counted when the tally time differs from the previous one. This
				// assumes tallies for the same time arrive one after another, since a time that
				// repeats later is counted again.
				if (tally.getTime() != _lastTime) {
					numHours++;
					_lastTime = tally.getTime();
				}
			}
			result.addTally(tally, addToOverallCount);
			return false;
		}

		public ClassMixDOWResult getResult() {
			// The hour total is written into the result each time it is fetched, so the result
			// should be fetched after all tallies are processed.
			this.result.setActualDataHours(numHours);
			return result;
		}


	} 

}
