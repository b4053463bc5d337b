/*
 * Builds a speed-by-mass report, choosing its data source by site type. When the site's isVBV is
 * true, vehicle records stream through _SpeedMassResultBridge into a MassSpeedReportResult,
 * counting vehicles at or above a mass threshold by class and speed. Otherwise, tallies stream
 * through _SpeedTalliesResultBridge into a SpeedHistogramResult, a speed histogram with one sheet
 * and one column. Speeds and masses are parsed from the user's units through UnitFormatter, and
 * bin widths are kept in kph. Each bridge is a VehicleFilter handed to a base Report fetch method
 * and read back with getResult once fetching ends.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.UnitFormatter;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.MassSpeedReportResult;
import com.wellalin.traffic.report.util.ThreeDimArrayReportResult;

public class _SpeedMassReport extends Report {
	public _SpeedMassReport() {
	}

	@Override
	public ReportInfo getInfo() {
		ReportInfo result =
			new ReportInfo(
				"speedbymass",
				/*version*/ "2",
				ReportInfo.ReportParam.createArray(
						"speedstart",
						"bins",
						"binwidth",
						"vehclasslow",
						"vehclasshigh",
						"vehgvm",
						"maxlistsize"),
				/*grouplevel*/false,
				/*monthly*/false,
				true,
				/*canresume*/false,
				/*simplesort*/true,
				/*report*/true,
				/*comments*/true,
				/*outputerrors*/true,
				/*canfilter*/true,
				/*advancedFilters*/true,
				/*turningfriendly*/true,
				/*metricfield*/true,
				/*downloadable*/true,
				68,
				69);
		return result;
	}

	
	@Override
	public ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		// Wrapping the single location lets the combined path run unchanged, and the one-element
		// array is what enables the maxlistsize option below.
		int[] locids = new int[1];
		locids[0] = locid;
		return doReportCombined(request, locids);
	}
	
	@Override
	public ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
		UnitFormatter uf = UnitFormatter.create(request.getUser());
		double binstartKph = uf.parseSpeed(request.assertString("speedstart"));
		int bins = request.assertInt("bins");
		double binwidthKph = uf.parseSpeed(request.assertString("binwidth"));

		boolean useVBV = request.getSite().isVBV();
		
		if(useVBV) {
			int vehclass_min = request.assertInt("vehclasslow");
			int vehclass_max = request.assertInt("vehclasshigh");
			double vehgvm = uf.parseMass(request.assertString("vehgvm"));
			// With more than one location the capture limit stays 0, passed on as vehCaptureLimit.
			int maxListSize = 0;
			if(locids.length == 1) {
				maxListSize = request.getParameter("maxlistsize", 0);//if user requested a single-vehicle list, give this to them
			}
			return reportFromVehicleRecords(request, locids, binstartKph, bins, binwidthKph, vehclass_min, vehclass_max, vehgvm, maxListSize);
		}
		else
		{
			// The tally path uses only binwidth and bins; speedstart and the class and mass
			// parameters are not read here.
			return reportFromTallies(request, uf, binwidthKph, bins, locids);
		}
	}
	
	private ThreeDimArrayReportResult reportFromTallies(ReportRequest request, UnitFormatter uf, double binwidthKph, int numberOfBins, int[] locids) throws Exception {
		_SpeedTalliesResultBridge result = new _SpeedTalliesResultBridge(uf, binwidthKph, numberOfBins);
		
		super.getTalliesFromLocations(
				request,
				locids,
				result,
				/*easyModeCapture*/true,
				/*requireDirectional*/true);

		return result.getResult();	
	}
	
	private ThreeDimArrayReportResult reportFromVehicleRecords(ReportRequest request, int[] locids, double binstart, int bins, double binwidthKph, int vehclass_min, int vehclass_max, double vehgvm, int maxListSize) throws Exception {
		_SpeedMassResultBridge result = new _SpeedMassResultBridge(binstart, bins, binwidthKph, vehgvm, vehclass_min, vehclass_max, maxListSize);
		
		super.getVehiclesFromLocations(
				request,
				locids,
				result,
				Integer.MAX_VALUE,
				false);
		
		return result.getResult();		
	}
	
	/**
	 * Adds each tally's hourly speed record to a SpeedHistogramResult. A tally whose speeds cannot
	 * be read or added is skipped without failing the report.
	 */
	static class _SpeedTalliesResultBridge extends VehicleFilter {
		private SpeedHistogramResult result;
		
		public _SpeedTalliesResultBridge(
				UnitFormatter uf,
				double binwidthKph,
				int numberOfBins) throws Exception {
			result = new SpeedHistogramResult(uf, binwidthKph, numberOfBins);
		}
		
		@Override
		protected boolean doFilter(WimnetTally tally) throws Exception {
			try {
				HourlyTallyRecord.HourlySpeedTallyRecord hstr = tally.getSpeeds();
				result.add(hstr);
				
			} catch(Exception ex) {
			}
			return false;//no need to keep vehicles records - handled them here.
		}
		
		public ThreeDimArrayReportResult getResult() {
			return result;
		}

	};
	
	/**
	 * Counts a vehicle only if its mass reaches vehmass, recording its id, class and speed into
	 * MassSpeedReportResult.
	 */
	static class _SpeedMassResultBridge extends VehicleFilter {
		private MassSpeedReportResult result;
		private double vehmass = 0.0;
		public _SpeedMassResultBridge(
				double binstartKph,
				int bins,
				double binwidthKph,
				double vehmass,
				int vehclass_min,
				int vehclass_max,
				int vehCaptureLimit) throws Exception {
			this.vehmass = vehmass;
			result = new MassSpeedReportResult(vehclass_min, vehclass_max, binstartKph, binwidthKph, bins, vehCaptureLimit);
		}
		
		@Override
		protected boolean doFilter(Vehicle vehicle) throws Exception {
			// The threshold is inclusive: with vehmass 3500, a vehicle of mass 3500 is counted and
			// one of 3499.9 is not.
			if(vehicle.getMass() >= vehmass) {
				result.addVehicle(vehicle.getId(), vehicle.getVehicleClass(), vehicle.getSpeed()); 
			}
			// Returns true for every vehicle, counted or not, unlike the tally bridge's false.
			return true;
		}
		
		public MassSpeedReportResult getResult() {
			return result;
		}
	};
	
	/**
	 * Histogram whose rows are speed bins incKph wide, with a single sheet and a single column.
	 * add maps each tally speed bin onto the nearest row measured in the user's units.
	 */
	public static class SpeedHistogramResult extends ThreeDimArrayReportResult {
		private UnitFormatter uf = null;
		private double incUsersUnits = 0.0;
		private double incKph;
		private int numberOfBins;
		public SpeedHistogramResult(UnitFormatter uf, double binwidthKph, int numberOfBins) throws Exception {
			this.uf = uf;
			this.numberOfBins = numberOfBins;
			this.incKph = binwidthKph;
			// incUsersUnits is the same bin width expressed in the user's speed units; add divides
			// by it.
			this.incUsersUnits = uf.convertSpeed(binwidthKph, 5);
			init();//this will call checkDimensionsFromResult
		}
		/**for output only*/
		public SpeedHistogramResult() {
		}
		
		/** @return number of rows (speed bins) in the result */
		@Override
		public final int getRows() {
			return numberOfBins;
		}
		/** @return width of each row (speed bin); in kph */
		@Override
		public double getRowWidth() {
			return incKph;
		}
		
		public void add(HourlyTallyRecord.HourlySpeedTallyRecord hstr) {
			for(int speedBin = 0; speedBin < hstr.numberOfBins(); speedBin++) {
				try {
					int vehCount = hstr.getCount(speedBin);
					// Empty tally bins are skipped, so only bins with vehicles are converted and
					// added.
					if(vehCount > 0) {
						//Convert from kph to users units
						double speedBinValue = uf.convertSpeed(hstr.getSpeedBinStart(speedBin), 2);
						// With a 5-wide bin in the user's units, a bin start of 62 gives 12.4,
						// which maps to row 12, and 63 gives 12.6, which maps to row 13. Math.rint
						// rounds halves to even, so 12.5 goes to row 12.
						int transformedSpeedBin = (int)Math.rint(speedBinValue / incUsersUnits);//speed, to nearest bin
						super.add(
								0,//always a single vehicle class sheet
								transformedSpeedBin,//row = speed
								0,//always a single direction
								vehCount);//quantity
					}
					
				} catch(Exception ex) {
				}
			}
		}

		@Override
		protected void checkDimensionsFromResult(int sheets, int rows, int cols,
				double sheetstart, double rowstart, double colstart,
				double sheetwidth, double rowwidth, double colwidth)
				throws Exception {
			// Row count and width are taken from the dimensions passed here, so getRows and
			// getRowWidth reflect them rather than constructor arguments.
			this.incKph = rowwidth;
			this.numberOfBins = rows;
		}	
		
	}
}
