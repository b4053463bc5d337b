/*
 * Estimates a station's annual grid from its previously published AADT values rather than from
 * counts. The private predict gathers the published yearly results for a location, projects an
 * AADT for endYear from them and spreads it evenly over every hour of the year. doEstimate hands
 * that prediction to the result grid through replaceWith. getPublication fetches and converts an
 * existing publication for reporting.
 */
package com.wellalin.traffic.adt;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions._PublishAnnualStatistics;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.PublicationStationRecordList;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.report.util.AADTReportResult;
import com.ixnovia.math.curves.Line;

import java.util.Properties;

public class FromPublicationsEstimator extends Estimator {
	private WimnetServiceImpl service=WimnetWebHelper.getWimnetService();
	
	@Override
	public String getDefaultDataCoverageChecker() {
		return null;
	} 
	

	protected void doEstimate(AnnualTallyGrid result, TimeFilter existing, TrafficMonitoringStation site, LoggingPosition lp, int endYear, int startMonth) throws Exception {
		// The invalid-days filter is not consulted, and the location ID comes from the logging
		// position.
		AnnualTallyGrid compare = predict(endYear,startMonth,site, lp.getId());
		result.replaceWith(compare);
	}


	@Override
	public AnnualTallyGrid predict(int endYear, int startMonth, int locid) throws Exception {
		TrafficMonitoringStation site = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID, locid, true);
		return predict(endYear, startMonth, site, locid);
	}

	private AnnualTallyGrid predict(int endYear, int startMonth, TrafficMonitoringStation site, int locid) throws Exception {
		PublicationStationRecordList prsl = service.getPs().getPsPublications().querySite(site.getClientID(), "aadt", false);
		// Yearly values and years are copied into parallel arrays for the fit below.
		AnnualPublicationLaneRecord[] data = prsl.getYearsWithResults(locid, true); 
		
		double[] results = new double[data.length];
		double[] _years = new double[data.length];
		for (int i=0;i<data.length;i++){
			results[i]=data[i].value;
			_years[i]=data[i].year;
		}

		double aadt = 0;    // Successful predicted ADT value

		if (results.length==0) {
			ThrowWimnetException.resultNotPublished("aadt");
		} else if (results.length==1) {
			// We have a single value, so grow it by the annual profile's growth rate
			String annualProfileName = site.getPositionById(locid).getQAProperty("annualprofile");
			double growth = service.getPs().getPsTrafficFactors().get(annualProfileName).getProfile()[0];
			// Growth is read as a percentage per year and compounded over the gap; e.g. 10,000
			// published 3 years before endYear with growth 2 gives 10,000 × 1.02³ ≈ 10,612.
			double N = (endYear-_years[0]);
			aadt = results[0] * Math.pow((1.0+growth/100.0),N);
		} else {
			// We have at least two data points, so we can use these to best-fit-estimate the value we must predict.
			Line line = Line.bestFit(_years,results);
			// e.g. 10,000 and 11,000 published two years apart fit a line rising 500 a year, which
			// gives 11,500 one year after the later value.
			aadt = line.getY(endYear);
		}
		
		AnnualTallyGrid result = new AnnualTallyGrid(endYear, startMonth);
		for (int day=0;day<result.getDaysInYear();day++){
			for (int hour=0;hour<24;hour++){
				// Each hour gets a 24th of the AADT, status -1 and no comment; e.g. 11,500 gives
				// about 479.17 per hour.
				result.place(day, hour, aadt/24.0, true, (short) -1, null);
			}
		}
		
		return result;
	}
	

	@Override
	public Properties getDefaultProperties() {
		Properties result = new Properties();
		return result;
	}


	@Override
	public String getVersion() {
		return "3.0";
	}
	
	public AADTReportResult getPublication(int locid, int endYear, double defaultValue) throws Exception {
		PsPublications psPubs = service.getPs().getPsPublications();
		TrafficMonitoringStation spn = service.getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID, locid, true);
		// The start month comes from the statistics rules for endYear, not from a caller argument.
		int startMonth = service.getAnnualStationStatisticsComputer().getAnnualStationStatisticsRules().getRules(endYear).startMonthForSeasonalFactors;
		
		_PublishAnnualStatistics pas = new _PublishAnnualStatistics();
		PublishedAnnualRecord recs = psPubs.getPublication(spn.getClientID(), endYear, pas.getRequiredProperties(), true);
		AADTReportResult result = pas.convertOld(recs, locid, endYear, startMonth, defaultValue);
		return result;
	}

}
