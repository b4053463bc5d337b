/*
 * Builds the Culway report for one or several locations. It assembles a chain of vehicle filters,
 * feeds the location's vehicles through it and collects tallies into a TallyReportCounter.
 * createStructure uses site data and the request's rule properties to configure a legal load
 * calculator, a tare calculator named by class, the rejection filter and the group and vehicle
 * reports, then links them behind an IxdalinClassifier. The single and combined paths differ in
 * how many locations they read and in the flags passed to the tally reader. Both hand the filter
 * chain and counter to a StandardCulwayReportResult.
 */
package com.caldelin.wim.culway.report;

import com.caldelin.wim.culway.CulwayLegalLoadCalculator;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.FreightCalculator;
import com.wellalin.traffic.common.SpeedLimiter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.filters.StandardAxle;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.Report;
import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.ReportResult;

import java.util.Properties;

import org.ixdalin.wimnet.IxdalinClassifier;
import org.solrinix.cal44.CRPCALUtils;

public class StandardCulwayReport extends Report {

	public static final String TAG_TONNESKN="tonneskn";    // request key for the unit of mass

@Override
    public ReportInfo getInfo() {
        ReportInfo result = new ReportInfo("culwayreport",
                "3.3",
                null,
                false,
                false,
                true,
                false,
                true,
                true,
                true,
                true,
                false,
                true,
                false,
                true,
                true,
                100, 101
        );
        return result;
    }



	// static util to parse request parameters
	public static StandardGroupClassReport.MASS_UNITS getMassUnits(ReportRequest request)	{
	    try{
			// The parameter is an ordinal index; an index outside the MASS_UNITS range throws and
			// is caught below, so it also yields kilonewtons.
			int index=request.getParameter(TAG_TONNESKN,StandardGroupClassReport.MASS_UNITS.KILONEWTONS.ordinal());
			return StandardGroupClassReport.MASS_UNITS.values()[index];
		}
		catch(Exception e) {
			// static util: a default value is returned
		}
		return StandardGroupClassReport.MASS_UNITS.KILONEWTONS;
	}



	@Override
	protected ReportResult doReportSingle(ReportRequest request, int locid) throws Exception {
		debug("doReportSingle: 53");
		VehicleFilter vf = createStructure(
				super.getService().getConfiguration().getProgramOptions().getTareCalculatorClass(),
				request.getSite(),
				getMassUnits(request),
				request.getArgs());
		debug("gettingVehicles");
		// Vehicles are read through the filter chain before the tallies are read for the same
		// location.
		getVehiclesFromLocation(request, locid, vf, Integer.MAX_VALUE, true);
		debug("gettingVehicles: Done");
		TallyReportCounter trc = new TallyReportCounter();
		debug("gettingTallies");
		getTalliesFromLocation(request, locid, trc, true, false);
		debug("gettingTallies:done");
		StandardCulwayReportResult result = new StandardCulwayReportResult();
		// init receives the filled filter chain and counter together with the site.
		result.init(vf, trc, request.getSite());
		return result;
	}

	@Override
	protected ReportResult doReportCombined(ReportRequest request, int[] locids) throws Exception {
		VehicleFilter vf = createStructure(
				super.getService().getConfiguration().getProgramOptions().getTareCalculatorClass(),
				request.getSite(),
				getMassUnits(request),
				request.getArgs());
		getVehiclesFromLocations(request, locids, vf, Integer.MAX_VALUE, true);
		TallyReportCounter trc = new TallyReportCounter();
		getTalliesFromLocations(request, locids, trc, true, true);
		StandardCulwayReportResult result = new StandardCulwayReportResult();
		result.init(vf, trc, request.getSite());
		return result;
	}

	public static VehicleFilter createStructure(
			String tccName,
			TrafficMonitoringStation spn,
			StandardGroupClassReport.MASS_UNITS tonneskn,
			Properties rules) throws Exception {
		debug("starting site " + spn.getClientID());
		VehicleStatusRecordEnum[] vendorCodes = WimnetWebHelper.getWimnetService().getFileReaders().doQueryLoggerSiteVendorCodes(spn.getFileFormatReader());
		debug("got vendorcodes");
		CulwayLegalLoadCalculator llc = CRPCALUtils.getCalculator(spn);
		debug("got culwayLeagalLoadCal");
		boolean usePermitVehicles = false;
		try {
			// Boolean.valueOf accepts only "true", ignoring case, so any other value, or a failure
			// reading rules, leaves permit vehicles off.
			usePermitVehicles = Boolean.valueOf(rules.getProperty("usepermitvehicles", "false"));
		} catch (Exception e) {
		}
		debug("usePermitVehicles = " + usePermitVehicles);
		llc.setUsePermitVehicles(usePermitVehicles);
		// The speed limiter always comes from position 0 of the site, whichever location is being
		// reported.
		SpeedLimiter slm = spn.getPosition(0).getSpeedLimit();
		VehicleFilter tcc =
				(VehicleFilter) Class.forName(tccName).newInstance();
		// This is an exact name match, so a subclass of that class is not given the legal load
		// calculator.
		if (tcc.getClass().getName().equals("org.elnorel.wimnet.TareWeightCalculator")) {
			FreightCalculator twc = (FreightCalculator) tcc;
			twc.setLegalLoadCalculator(llc);
		}
		StandardGroupReport gr = new StandardGroupReport(llc, tonneskn);
		StandardVehicleReport vr = new StandardVehicleReport(llc, slm);
		StandardCulwayReportRejectionFilter rf = new StandardCulwayReportRejectionFilter(vendorCodes);
		// Rules must be set before the two flags below are read back from the filter.
		setRejectionRules(rf, rules);
		debug("got setRejectionRules");

		gr.setUseShortVehiclesInGroupReport(rf.useShortVehiclesInGroupReport());	// Occurs ONLY if #117

		StandardAxle sa = new StandardAxle();
		IxdalinClassifier ac = new IxdalinClassifier();
		ac.setOverrideClassification(true);        // We want culway
		ac.assignRigidQuadDogstoClass9(rf.forceClass10QuadDogsToClass9());

		// Links the filters in this order and returns the classifier at the head of the chain.
		ac.join(sa).join(tcc).join(rf).join(vr).join(gr);
		debug("got joined");
		return ac;
	}

	public static void setRejectionRules(StandardCulwayReportRejectionFilter rf, Properties rules) {
		// Each rule index reads the key culwayrule_ followed by that index. An absent key keeps
		// the rule active, while any value other than "true", ignoring case, turns it off:
		// culwayrule_3=no makes rule 3 inactive.
		for (int rule = 0; rule < StandardCulwayReportRejectionClassifier.RULES; rule++) {
			try {
				rf.setRuleIsActive(rule, Boolean.valueOf(rules.getProperty("culwayrule_" + rule, "true")));
			} catch (Exception e) {
				// Default to active rule unless explicitly denoted false
			}
		}
	}

	// Debug output is disabled
	private static void debug(String out) {
	}

}
