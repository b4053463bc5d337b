/*
 * Computes annual traffic factors for each station group and writes them into stored factor
 * profiles. The group methods walk the sites of each group in a category. They pass each station
 * to a VehicleFilter subclass that reads either the station's published annual results or its
 * hourly tallies for one year, then pack the averaged factors into a BlanketCountReportResult
 * keyed by group name. The assign methods take such a result, either directly or from a report
 * cache key, turn each group's values into an EstimationProfile and overwrite the one matching
 * stored profile. Growth factors go through a cached growth-factor report written under the
 * template directory, and future AADT runs under a per-year lock.
 */
package com.wellalin.traffic.adt;

import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions._VolumeProfileAdd;
import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.EstimationProfileList;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficFactorManager;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsTrafficFactorsAndBands;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.wellalin.traffic.publish.ResultNotPublishedException;
import com.wellalin.traffic.report.ReportRequest;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.cache.ReportCacheKey;
import com.wellalin.traffic.report.impl._GrowthFactorReport;
import com.wellalin.traffic.report.util.BlanketCountReportResult;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.templates.TemplateResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * This class allows calculation of various annual statistics for stations
 */
public class AnnualStationStatisticsComputer {

	/**
	 * Per-year rules, built once from the service configuration; calculateFutureAADT reads
	 * canEditStationTrafficData from it before doing any work.
	 */
	private final AnnualStationStatisticsYearHistory annualStationStatisticsRules;
	
	private final WimnetServiceImpl service;
	/**
	 * The service supplies every store, cache and lock used below, and it must already hold a
	 * configuration because the rules object is built from it here.
	 */
	public AnnualStationStatisticsComputer(WimnetServiceImpl svc) {
		this.service = svc;
		this.annualStationStatisticsRules = new AnnualStationStatisticsYearHistory(service.getConfiguration());
	}
	
	private WimnetServiceImpl getWimnetService() {
		return service;
	}
	
	public AnnualStationStatisticsYearHistory getAnnualStationStatisticsRules() {
		return annualStationStatisticsRules;
	}
	
	/**
	 * Picks the station source. True scans the stations of device type id 3 in each group and
	 * records how many contributed; false scans every station of each group by station group. Both
	 * return one value row per group, taken from FactorCalculator.calculateSD.
	 */
	public BlanketCountReportResult getSeasonalGroupYearResults(StationGroupCategory groupCategory,
			int yearFrom, int yearTo, 
			boolean ATRorAll, 
			boolean useWeightedAverage, 
			boolean normalStatus, 
			String primaryPub, 
			WimnetProgressMeter meter) throws Exception {
		
		if(ATRorAll) return getSeasonalGroupYearResults_ATR(groupCategory, yearFrom, yearTo, useWeightedAverage, normalStatus, primaryPub, meter);
		return getSeasonalGroupYearResults_All(groupCategory, yearFrom, yearTo, useWeightedAverage, normalStatus, primaryPub, meter);
	}
	

	/**
	 * Returns the seasonal and daily factor inputs of all permanent count
	 * stations for the given year.
	 * @param year The year of the publications
	 * @param primaryPub The primary publication
	 * @param meter Progress meter
	 * @return A collection of monthly and daily factor inputs
	 * @throws Exception an error occurs reading the databases
	 */
	public Collection<FactorCalculator.FactorInputs> getSeasonalGroupYearResults_ATR(
			int year, String primaryPub, WimnetProgressMeter meter) throws Exception {
		
		// normalStatus is passed as false here, and one filter serves every station, so the inputs
		// of all groups end up mixed in one FactorCalculator.
		SeasonalFactorGroupFilter filter = new SeasonalFactorGroupFilter(year, false,
				getWimnetService().getPs().getPsPublications(), primaryPub, meter);

		// A null group name is passed instead of a group, unlike the per-group variant. The filter
		// is called once per matching station and accumulates as it goes, so the factor inputs are
		// complete once this call returns.
		getWimnetService().getPs().getPsSite().getStationsWithDeviceTypeId(null,
				3,
				false, false, -1, filter);
		
		return filter.factorCalculator.getFactorInputs();
	}
 
	private BlanketCountReportResult getSeasonalGroupYearResults_ATR(StationGroupCategory groupCategory,
			int yearFrom, int yearTo, 
			boolean useWeightedAverage, 
			boolean normalStatus, 
			String primaryPub, 
			WimnetProgressMeter meter) 
					throws Exception {

		BlanketCountReportResult result = new BlanketCountReportResult();
		result.putSummary(yearTo, 20);

		// Only the category's site groups visible to the meter's user are used; each group gets a
		// fresh filter so its averages never include another group's stations.
		SiteGroupList stationGroups = getWimnetService().getPs().getPsSitegroup().getSiteGroups(true, false, meter.getUser()).getCategory(groupCategory);
		for (int grp=0; grp<stationGroups.size(); grp++) {
			SiteGroup sitegroup = stationGroups.getGroup(grp);
			meter.action("retrieving permanent stations", sitegroup.getDescription());
			SeasonalFactorGroupFilter filter= new SeasonalFactorGroupFilter(yearTo, normalStatus,
					getWimnetService().getPs().getPsPublications(), primaryPub, meter);
			
			getWimnetService().getPs().getPsSite().getStationsWithDeviceTypeId(sitegroup.getName(),
			3, false, false, -1, filter);
			
			
			// convertToSeasonalFactors reads this row as AADT at index 0, then 12 monthly values
			// and 7 daily values.
			double[] factorValues = filter.factorCalculator.calculateSD(useWeightedAverage);
			
			// Only index 0 of the count row holds a number, the stations that contributed; the
			// previous counts stay all zero and no previous values are passed.
			int[] currentNumberOfResults = new int[factorValues.length];
			currentNumberOfResults[0] = filter.factorCalculator.numberOfValuesContributing();
			
			int[] previousNumberOfResults = new int[factorValues.length];			
			result.putRegion(sitegroup.getName(), currentNumberOfResults,
					previousNumberOfResults,
					factorValues, null, 0, 0);
		}

		return result;
	}
	
	
	
	private BlanketCountReportResult getSeasonalGroupYearResults_All(StationGroupCategory groupCategory,
			int yearFrom, int yearTo, 
			boolean useWeightedAverage, 
			boolean normalStatus, 
			String primaryPub, 
			WimnetProgressMeter meter) 
					throws Exception {

		BlanketCountReportResult result = new BlanketCountReportResult();
		result.putSummary(yearTo, 20);

		SiteGroupList stationGroups = getWimnetService().getPs().getPsSitegroup().getSiteGroups(true, false, meter.getUser()).getCategory(groupCategory);
		for (int grp=0; grp<stationGroups.size(); grp++) {
			SiteGroup sitegroup = stationGroups.getGroup(grp);
			// The station total becomes the progress target, and the filter's meter.add call for
			// each station advances toward it.
			int totalStations = getWimnetService().getPs().getPsSitegroup().getNumberOfStationsInGroup(sitegroup.getName());
			meter.action("retrieving "+totalStations+" publications", sitegroup.getDescription());
			meter.setProgressTarget(totalStations);
			SeasonalFactorGroupFilter filter= new SeasonalFactorGroupFilter(yearTo, normalStatus,
					getWimnetService().getPs().getPsPublications(), primaryPub, meter);
			
			// Unlike the ATR path, stations are looked up by station group membership rather than
			// by device type.
			getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP,
			sitegroup.getName(),
			true, false, -1, filter);
			
			
			double[] monthlyDailyValues = filter.factorCalculator.calculateSD(useWeightedAverage);
			
			int[] currentNumberOfResults = new int[monthlyDailyValues.length];
			// Index 0 of the count row is fixed at 1 on this path, and previous counts are zero.
			currentNumberOfResults[0] = 1;
			
			int[] previousNumberOfResults = new int[monthlyDailyValues.length];
			previousNumberOfResults[0] = 0;			
			result.putRegion(sitegroup.getName(), currentNumberOfResults,
					previousNumberOfResults,
					monthlyDailyValues, null, 0, 0);

		}

				
		return result;
	}
	
	

	/**
	 * One filter per group and year. For each station it reads the publication, and when the
	 * primary annual result is a number it feeds AADT, 12 monthly values and, if all are present,
	 * 7 daily values into factorCalculator.
	 */
	private class SeasonalFactorGroupFilter extends VehicleFilter {
		public final FactorCalculator factorCalculator = new FactorCalculator();
		private WimnetProgressMeter.MeterCounter meter;	
		private PsPublications psPubs;
		private int year;
		private boolean normalStatus;
		
		//Stations without an annual result
		private int countOfStationsThatDidntMakeIt;

		private final String pub;
		private final String[] props;
		public SeasonalFactorGroupFilter(int year, boolean normalStatus,
				PsPublications ps, String primaryPub, WimnetProgressMeter meter) {
			pub = primaryPub;
			// Properties requested from the publication store are the primary publication, "aadtt"
			// and the seven daily profile keys 0 to 6 that doFilterOther reads back.
			props = new String[]{primaryPub,
					"aadtt",
					PublishedValueKeys.PUB_AADAILYPROFILE(0),
					PublishedValueKeys.PUB_AADAILYPROFILE(1),
					PublishedValueKeys.PUB_AADAILYPROFILE(2),
					PublishedValueKeys.PUB_AADAILYPROFILE(3),
					PublishedValueKeys.PUB_AADAILYPROFILE(4),
					PublishedValueKeys.PUB_AADAILYPROFILE(5),
					PublishedValueKeys.PUB_AADAILYPROFILE(6)};
			this.year = year;
			this.normalStatus = normalStatus;
			this.meter = meter.createCounter(1000);
			psPubs = ps;
		}
		
		@Override
		public boolean doFilterOther(Object obj) throws Exception {
			
			TrafficMonitoringStation station = (TrafficMonitoringStation)obj;
			// Publication of this station's client ID for the filter's year, limited to props.
			PublishedAnnualRecord value = psPubs.getPublication(station.
					getClientID(), year, props, true);
			try {
				// Any exception from here on, including one thrown by this read, is logged against
				// the station by the outer catch, so one bad station does not stop the scan.
				double aadt = value.getAnnualResult(pub);
				if(!Double.isNaN(aadt)) {
					double[] adtm12 = new double[12];
					// Month indices 0 to 11 of the primary publication fill the monthly array in
					// calendar order.
					for (int month=0; month<12; month++) adtm12[month] = value.getMonthlyResult(month, pub);

					//Get daily values for primary publication
					double[] daily7 = new double[7];
					try {
						// One missing day discards all seven: daily7 becomes null, and the station
						// still contributes its annual and monthly values.
						for (int dow=0; dow<7; dow++) daily7[dow] = value.getAnnualResult(PublishedValueKeys.PUB_AADAILYPROFILE(dow));
					} catch(Exception ex) {
						//Not a full set of daily values
						daily7 = null;
					}
					factorCalculator.addAnnualVolumes(station.getClientID(), aadt, adtm12, daily7);
				} else countOfStationsThatDidntMakeIt++;
			} catch(Exception ex) {
				meter.getMeter().error(station.getClientID(), ex);
			}
			// Every station advances the counter, whether it contributed, had a NaN annual result
			// or failed.
			meter.add();
			// True is returned for every station, whatever its outcome.
			return true;
		}
	}
	

	public void assignAllSeasonalFactors(User user, String reportKey, WimnetProgressMeter meter) throws Exception {
		// The first element of the cached item must be the BlanketCountReportResult produced by a
		// group method, or the cast fails.
		ReportCacheKey cacheKey = ReportCacheKey.fromKey(reportKey);
		ReportCacheItem cacheItem = getWimnetService().getReporter().getCache().retrieve(cacheKey);
		BlanketCountReportResult reportResult = (BlanketCountReportResult)cacheItem.get(0);
		
		assignAllSeasonalFactors(user, reportResult, meter);
	}

	/**
	 * Converts the report rows into new profiles, matches each one to the single stored
	 * SeasonalAndDaily profile of its group for the report year, then writes the matches back.
	 */
	public void assignAllSeasonalFactors(User user, BlanketCountReportResult reportResult,
			WimnetProgressMeter meter) throws Exception {
		int year = reportResult.getYear();
				
		EstimationProfileList seasonalDailyResults = new EstimationProfileList();
		convertToSeasonalFactors(reportResult, seasonalDailyResults, user);
		
		//Check that there is only 1 factor set for this year for each station group
		meter.action("storeprofiles", "Finding matching data for "+year);
		EstimationProfileList finalList = new EstimationProfileList();
		// Every group is matched and filled before any profile is written. A group without exactly
		// one SeasonalAndDaily profile for the year therefore throws, and nothing at all is
		// stored.
		for (int g=0; g<seasonalDailyResults.size(); g++) {
			EstimationProfile profile = seasonalDailyResults.get(g);

			EstimationProfileList allForThisStationGroup = getWimnetService().
			getPs().getPsTrafficFactors().getByStationGroup(profile.getStationGroupName());
			
			//Check there is only 1 set for the given year
			EstimationProfileList allForThisYear = allForThisStationGroup.getForYearAndFactorType(year, EstimationProfile.FactorType.SeasonalAndDaily);
			if(allForThisYear.size() != 1) throw new Exception("Station group must have exactly 1 set of factors for the year "+year+": "+profile.getDescription()+". This has "+allForThisYear.size());
			
			//Retain the original profile ID, but set the newly computed values
			allForThisYear.get(0).setValues(profile);
			finalList.add(allForThisYear.get(0));
		}

		meter.action("storeprofiles", "Storing data for "+year);
		// Writing happens only after every group has passed the single-profile check above.
		for (int g=0; g<finalList.size(); g++) {
			EstimationProfile profile = finalList.get(g);
			getWimnetService().getPs().getPsTrafficFactors().update(user, profile);
		}
	}


	/**
	 * Builds one SeasonalAndDaily profile per report key that has current values; the profile year
	 * comes from the report.
	 */
	private void convertToSeasonalFactors(BlanketCountReportResult reportResult, EstimationProfileList seasonalDailyProfiles,
					User user) throws Exception {
		int year = reportResult.getYear();
		String desc=null;
		FactorCalculator fc = new FactorCalculator();

		//For each factor set (key), store separately
		List keys = reportResult.getSortedKeys();		
		for (int i = 0; i<keys.size(); i++) {

			boolean stationGroupExists = true;
			String groupName = keys.get(i).toString();

			// A group that can't be looked up still gets a profile, with localized message 1044 as
			// its description.
			try {
				desc = getWimnetService().getPs().getPsSitegroup().getSiteGroup(groupName).getDescription();
			} catch(Exception ex) {
				stationGroupExists = false;
				desc = LanguageLabel.getMessage(1044, user);
			}


			//AADT at 0, then 12 monthly and 7 daily values
			double[] adtmAndadtw = reportResult.getValues(groupName).currentValues;
			// Groups without current values get no profile, so assignAllSeasonalFactors leaves
			// their stored factors untouched.
			if(adtmAndadtw != null) {
				//Set the factors
				double aadt = adtmAndadtw[0];
				EstimationProfile seasonalDailyProfile =
					TrafficFactorManager.makeSeasonalDailyProfile(year, groupName, desc);
				// Months go to profile slots 0 to 11 and days to slots 12 to 18, each computed by
				// calcFactor from AADT and the matching row value with 1.0 as the third argument.
				// Month 1 fills slot 0 from row[1]; day 1 fills slot 12 from row[13]; day 7 fills
				// slot 18 from row[19].
				for (int month = 1; month<13; month++) seasonalDailyProfile.setValue(month-1, fc.calcFactor(aadt, adtmAndadtw[month], 1.0));
				for (int dow = 1; dow<8; dow++) seasonalDailyProfile.setValue(12+dow-1, fc.calcFactor(aadt, adtmAndadtw[12+dow], 1.0));
				
				seasonalDailyProfiles.add(seasonalDailyProfile);
			}
		}
	}	
	
	
	/**
	 * Reads form fields numsamples_N, acf_N, aadt_N, truck_N, mcycle_N and truckshort_N for N from
	 * 0 to 19, defaulting each to 0 when absent. It builds one record per RFC and writes them all
	 * into the named factor table.
	 */
	public void assignTruckFactorsToTable(int year, String factorTable, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {

		VehClassFactorsByRFCAnalyzer.StationTruckFactorStatRec[] factorsPerRFC = new VehClassFactorsByRFCAnalyzer.StationTruckFactorStatRec[20];
		
		for (int rfc=0; rfc<20; rfc++) {
			factorsPerRFC[rfc] = new VehClassFactorsByRFCAnalyzer.StationTruckFactorStatRec(rfc);
			factorsPerRFC[rfc].year = year;
			factorsPerRFC[rfc].numberOfSamples = request.getParameter("numsamples_"+rfc, 0);
			double acf = request.getParameter("acf_"+rfc, 0.0);
			double avgAxles = 0;
			// The average axle value is the inverse of acf, so acf 0.4 gives 2.5. A zero or
			// negative acf leaves 0.
			if(acf > 0) avgAxles = 1 / acf;
			double aadtAvg = request.getParameter("aadt_"+rfc, 0.0);
			double FractionTrucksAvg = request.getParameter("truck_"+rfc, 0.0);
			double FractionMCyclesAvg = request.getParameter("mcycle_"+rfc, 0.0);
			double FractionShortTrucksAvg = request.getParameter("truckshort_"+rfc, 0.0);
			double FractionComboTrucksAvg = request.getParameter("truckcombo_"+rfc, 0.0);
			// Fractions become counts by multiplying by the AADT: a motorcycle fraction of 0.02
			// with AADT 5000 gives 100.
			factorsPerRFC[rfc].setDataFromCounts(aadtAvg, //AADTT
					avgAxles, //ACF
					FractionMCyclesAvg * aadtAvg, //MCycles
					FractionTrucksAvg * aadtAvg, //Trucks
					FractionShortTrucksAvg * aadtAvg); //ShortTrucks
		}

		assignToFactorTable(meter.getUser(),
				factorsPerRFC,
				factorTable);
	}


	/**
	 * The named table is loaded, has all 100 RFC slots overwritten and is updated in place, so the
	 * table must already exist in the factors store.
	 */
	private void assignToFactorTable(User user,
			VehClassFactorsByRFCAnalyzer.StationTruckFactorStatRec[] factorsPerRFC,
			String factorTableName) throws Exception {
		PsTrafficFactorsAndBands ps = getWimnetService().getPs().getPsTrafficFactors();
		
		EstimationProfile profile = ps.get(factorTableName);
		convertToACF_And_Truck(profile, factorsPerRFC);
		ps.update(user, profile);
	}


	//5 values per RFC: ACF, trucks, motorcycles, short trucks, combo trucks
	private void convertToACF_And_Truck(EstimationProfile result,
			VehClassFactorsByRFCAnalyzer.StationTruckFactorStatRec[] factorsPerRFC) throws Exception {
		// Each RFC owns five consecutive slots starting at rfc*5, so RFC 3 uses slots 15 to 19. An
		// RFC with zero samples gets all five set to 0, and the combo-truck slot is always 0.
		for (int rfc=0; rfc<20; rfc++) {
			if(factorsPerRFC[rfc].numberOfSamples != 0) {
				result.setValue(rfc*5+0, factorsPerRFC[rfc].ccf.getACF().getValue());
				result.setValue(rfc*5+1, factorsPerRFC[rfc].ccf.getFractionTrucks());
				result.setValue(rfc*5+2, factorsPerRFC[rfc].ccf.getMCycles());
				result.setValue(rfc*5+3, factorsPerRFC[rfc].ccf.getShortTrucks());
				result.setValue(rfc*5+4, 0.0);//ComboTrucks
			} else {
				result.setValue(rfc*5+0, 0.0);
				result.setValue(rfc*5+1, 0.0);
				result.setValue(rfc*5+2, 0.0);
				result.setValue(rfc*5+3, 0.0);
				result.setValue(rfc*5+4, 0.0);//ComboTrucks
			}
		}
	}
	
	
	/**
	 * Locates the output of one growth-factor report run: a result name of the form rep_<id>_0,
	 * its folder under the template directory, and its log file.
	 */
	public static class GFOutputFiles {
		public static final String TEMPLATE_ID = "growthfactorreport";
		private final WimnetServiceImpl service;
		public final String resultToDisplay;
		public GFOutputFiles(WimnetServiceImpl svc, String resultToDisplay) {
			this.resultToDisplay = resultToDisplay;
			this.service = svc;
		}
		/**
		 * The id becomes "rep_<id>_0", so id 42 gives rep_42_0.
		 */
		protected GFOutputFiles(WimnetServiceImpl svc, long id) {
			this(svc, "rep_"+id+"_0");
		}
		/**
		 * The result name is used twice, as folder and subfolder:
		 * templateDir/growthfactorreport/rep_42_0/rep_42_0.
		 */
		public File getReportDir() {
			return new File(
					new File(
							new File(service.getConfiguration().getTemplateDir(),TEMPLATE_ID),
							resultToDisplay), resultToDisplay);
		}
		public File getLogFile() { return new File(getReportDir(),"log.csv");}
	}
	
	/**
	 * Runs the growth-factor report over the year range ending at yearTo and caches its request
	 * and result. It also writes a summary for the template listing and returns the cache key that
	 * the assign methods take.
	 */
	public ReportCacheKey calculateGrowthFactors(int yearTo, int years, String statistic, boolean adjacentCountsOrYearRange, boolean actualOrAll,
			double maxGrowthRate,
			String stationGroupName, StationGroupCategory cat, String description,
			Properties allParams,
			WimnetProgressMeter meter) throws Exception {
		
		// With years = 5, yearFrom is five years before yearTo; the request spans January 1 of
		// each.
		int yearFrom = yearTo - years;
		
		// An empty group name is turned into null, so a blank form field and an absent one reach
		// doReport the same way.
		if ((stationGroupName != null) && (stationGroupName.length() == 0)) stationGroupName = null;
		
		// startTime is both the id in the output folder name and the time written into the
		// summary.
		long startTime = TimeUtils.now(true);
		GFOutputFiles outputFiles = new GFOutputFiles(WimnetWebHelper.getWimnetService(), startTime);
		ReportRequest req = ReportRequest.createNonSite(GFOutputFiles.TEMPLATE_ID, meter.getUser(),
				TimeUtils.newCalendar(yearFrom, 0, 1).getTimeInMillis(),
				TimeUtils.newCalendar(yearTo, 0, 1).getTimeInMillis(), allParams, WimnetKeys.EOL_PLATFORM);
		ReportCacheItem cacheItem = new ReportCacheItem(outputFiles.getReportDir());
		// The request is written before the report runs, then the result data, then reportComplete
		// marks the item finished.
		cacheItem.writeRequest(req);
		_GrowthFactorReport report = new _GrowthFactorReport();
		BlanketCountReportResult result = report.doReport(cat, yearFrom, yearTo, stationGroupName, statistic, adjacentCountsOrYearRange, actualOrAll, maxGrowthRate, outputFiles.getLogFile(), meter.getUser(), meter);
		result.setReportName(report.getInfo().getId());
		cacheItem.writeResultData(result);
		cacheItem.reportComplete();
		
		// The summary goes to the parent of the report folder,
		// templateDir/growthfactorreport/rep_<id>_0.
		TemplateResult.writeSimpleSummary(outputFiles.getReportDir().getParentFile(), description, startTime);
		
		return cacheItem.getKey();
	}
	
	public void assignGrowthFactorsToStatewide(String reportCacheKey, String currentFactorTable, WimnetProgressMeter meter) throws Exception {
		// Progress updates during this call are not added to the meter history.
		meter.setAddProgressUpdatesToHistory(false);

		ReportCacheKey cacheKey = ReportCacheKey.fromKey(reportCacheKey);
		// Unlike the other assign methods, this one loads the cached item through the template
		// manager and passes the request id for both id arguments.
		ReportCacheItem cacheItem = getWimnetService().getTemplateManager().getCacheItem(
				cacheKey.getReportname(), cacheKey.getRequestid(), cacheKey.getRequestid());
		BlanketCountReportResult reportResult = (BlanketCountReportResult)cacheItem.get(0);

		//Create a default annual profile if no factor table is given
		EstimationProfile annualProfile = null;
		// With no table name, a new Annual profile named STATEWIDE is made for the report year;
		// otherwise the stored table is loaded and its values changed in place.
		if(currentFactorTable == null) {
			annualProfile = TrafficFactorManager.makeFactorProfile(EstimationProfile.FactorType.Annual, reportResult.getYear(), "STATEWIDE", "STATEWIDE");
		} else {
			annualProfile = getWimnetService().getPs().getPsTrafficFactors().get(currentFactorTable);
		}
		
		//1 profile for statewide only
		getStatewideProfileOnly(reportResult, annualProfile);
		
		meter.action("storeprofiles", "Storing growth factor table for "+reportResult.getYear());
		_VolumeProfileAdd vpa = new _VolumeProfileAdd();
		// The profile is saved with false as the last flag, where assignGrowthFactorsToRegions
		// passes true.
		vpa.doProcess(meter.getUser(), annualProfile, null, false);
	}
	public void assignGrowthFactorsToRegions(String reportCacheKey, WimnetProgressMeter meter) throws Exception {

		ReportCacheKey cacheKey = ReportCacheKey.fromKey(reportCacheKey);
		ReportCacheItem cacheItem = getWimnetService().getReporter().getCache().retrieve(cacheKey);

		BlanketCountReportResult reportResult = (BlanketCountReportResult)cacheItem.get(0);
		
		EstimationProfileList annualProfiles = new EstimationProfileList();
		// Each group row becomes its own Annual profile; groups that can't be looked up are
		// dropped unless named STATEWIDE.
		convertToProfiles(reportResult, annualProfiles, meter.getUser());

		meter.action("storeprofiles", "Storing "+annualProfiles.size()+" profiles for "+reportResult.getYear());
		_VolumeProfileAdd vpa = new _VolumeProfileAdd();
		for (int g=0; g<annualProfiles.size(); g++) {
			// Each profile is saved on its own, so a failure part way leaves the earlier ones
			// stored.
			vpa.doProcess(meter.getUser(), annualProfiles.get(g), null, true);
		}
	}
	
	
	/**
	 * Copies the STATEWIDE row into the profile from index 0 onward. Zero entries are skipped, so
	 * those slots keep whatever the profile already held, and the report must contain a STATEWIDE
	 * row.
	 */
	private void getStatewideProfileOnly(BlanketCountReportResult template, EstimationProfile result) throws Exception {
		//STATEWIDE only
		String groupName = "STATEWIDE";
		double[] currentGrowth = template.getValues(groupName).currentValues;
		for (int rfc=0; rfc<currentGrowth.length; rfc++) {
			if(currentGrowth[rfc] == 0) continue;
			result.setValue(rfc, currentGrowth[rfc]);
		}
	}
	
	
	private void convertToProfiles(BlanketCountReportResult reportResult, EstimationProfileList annualProfiles, User user) throws Exception {
		int year = reportResult.getYear();

		List keys = reportResult.getSortedKeys();
		for (int sgindex=0; sgindex<keys.size(); sgindex++) {

			String groupName = keys.get(sgindex).toString();

			String groupDesc = null;
			try {
				groupDesc = getWimnetService().getPs().getPsSitegroup().getSiteGroup(groupName).getDescription();
			} catch(Exception ex) {
				// If a group cannot be found, it is skipped unless the group is STATEWIDE, and
				// profiles are still built for the remaining groups.
				if(!groupName.equals("STATEWIDE")) continue;
				groupDesc = "STATEWIDE";
			}

			// A new Annual profile is made for each group and year; it is not matched to an
			// existing stored profile here.
			EstimationProfile annualProfile =
				TrafficFactorManager.makeFactorProfile(EstimationProfile.FactorType.Annual, year, groupName, groupDesc);
	
			double[] currentGrowth = reportResult.getValues(groupName).currentValues;
	
			// Copying starts at index 1, so index 0 of each regional row never reaches the
			// profile, unlike getStatewideProfileOnly, which starts at 0. Zero growth values are
			// skipped and leave the new profile's default.
			for (int rfc=1; rfc<currentGrowth.length; rfc++) {
				if(currentGrowth[rfc] == 0) continue;
				annualProfile.setValue(rfc, currentGrowth[rfc]);
			}

			annualProfiles.add(annualProfile);
		}
	}	
	
	
	public void calculateFutureAADT(FutureAADTComputer.FutureAADTParameters params, WimnetProgressMeter meter) throws Exception {
		// The year must be editable under the year rules; otherwise a localized message with the
		// year is thrown before any lock is taken.
		if(!annualStationStatisticsRules.getRules(params.getComputationYear()).canEditStationTrafficData) throw new Exception(LanguageLabel.getMessage(2236,meter.getUser())+": "+params.getComputationYear());
		FutureAADTComputer computer = new FutureAADTComputer(service, meter);
		// The lock is taken before the try, so unlock runs only once it is held, and the finally
		// block releases it even when compute throws.
		service.getLockManager().lock(LockableOperation.annualstats_oneyear, params.getComputationYear(), meter);
		try {
			computer.compute(params);
		} finally {
			service.getLockManager().unlock(LockableOperation.annualstats_oneyear, params.getComputationYear());
		}
	}
	

	/**
	 * Builds one row of 84 PHV-to-DHV factors, 12 months by 7 weekdays, for each group in the
	 * category, averaged over the group's stations of device type id 3 for the given year.
	 */
	public BlanketCountReportResult getPHVDHVGroupYearResults(StationGroupCategory groupCategory, int yearFrom, TimeFilterGroup volTFG, WimnetProgressMeter meter) throws Exception {
		BlanketCountReportResult result = new BlanketCountReportResult();
		result.putSummary(yearFrom, 85);

		SiteGroupList stationGroups = getWimnetService().getPs().getPsSitegroup().getSiteGroups(true, false, meter.getUser()).getCategory(groupCategory);
		for (int grp=0; grp<stationGroups.size(); grp++) {
			SiteGroup sitegroup = stationGroups.getGroup(grp);
			meter.action("retrieving permanent stations", sitegroup.getDescription());
		
			PHVDHVFactorGroupFilter filter = new PHVDHVFactorGroupFilter(yearFrom,
					getWimnetService().getPs().getPsPublications(),
					getWimnetService().getPs().getPsVehicleTallies(),
					volTFG,
					meter);
			
			getWimnetService().getPs().getPsSite().getStationsWithDeviceTypeId(sitegroup.getName(),
				3, true, true, -1, filter);
			
			//12 months by 7 days of week, written out month by month
			double[][] factors = filter.getGroupFactors();
			// The table is flattened month by month with index month*7+dow: month 2 with weekday 4
			// lands at 18.
			double[] factorValues = new double[factors.length*factors[0].length];
			for (int month=0; month<factors.length; month++) {
				for (int dow=0; dow<factors[0].length;dow++) {
					int index = month*7+dow;
					factorValues[index] = factors[month][dow];
				}
			}

			int[] currentNumberOfResults = new int[factorValues.length];
			// Index 0 of the count row holds the number of stations whose publication was read.
			currentNumberOfResults[0] = filter.numberOfValuesContributing();
			
			int[] previousNumberOfResults = new int[factorValues.length];			
			result.putRegion(sitegroup.getName(), currentNumberOfResults,
					previousNumberOfResults,
					factorValues, null, 0, 0);
		}

		return result;
	}
	
	
	
	public void assignAllPhvDhvFactors(User user, String reportKey, WimnetProgressMeter meter) throws Exception {
		ReportCacheKey cacheKey = ReportCacheKey.fromKey(reportKey);
		ReportCacheItem cacheItem = getWimnetService().getReporter().getCache().retrieve(cacheKey);
		BlanketCountReportResult reportResult = (BlanketCountReportResult)cacheItem.get(0);
		
		assignAllPhvDhvFactors(user, reportResult, meter);
	}
	/**
	 * Assign PHV to DHV factors to the existing factor set of each station group
	 * for the year of the report.
	 *    
	 * @param user
	 * @param reportResult
	 * @param meter
	 * @throws Exception
	 */
	public void assignAllPhvDhvFactors(User user, BlanketCountReportResult reportResult, WimnetProgressMeter meter) throws Exception {
		int year = reportResult.getYear();

		EstimationProfileList phvdhvResults = new EstimationProfileList();
		convertToPhvDhvFactors(reportResult, phvdhvResults, user);

		//Check that there is only 1 factor set for this year for each station group
		EstimationProfileList finalList = new EstimationProfileList();
		// As with seasonal factors, all groups are matched to their single stored Phvdhv profile
		// for the year before any update, so one mismatch stores nothing.
		for (int g=0; g<phvdhvResults.size(); g++) {
			EstimationProfile profile = phvdhvResults.get(g);

			EstimationProfileList allForThisStationGroup = getWimnetService().
			getPs().getPsTrafficFactors().getByStationGroup(profile.getStationGroupName());

			//Check there is but 1 set for the given year
			EstimationProfileList allForThisYear = allForThisStationGroup.getForYearAndFactorType(year, EstimationProfile.FactorType.Phvdhv);
			if(allForThisYear.size() != 1) throw new Exception("Station group must have exactly 1 set of factors for the year "+year+": "+profile.getDescription()+". This has "+allForThisYear.size());
			
			//Retain the original profile ID, but set the newly computed values
			allForThisYear.get(0).setValues(profile);
			finalList.add(allForThisYear.get(0));
		}

		meter.action("storeprofiles", "Storing data for "+year);
		for (int g=0; g<finalList.size(); g++) {
			EstimationProfile profile = finalList.get(g);
			getWimnetService().getPs().getPsTrafficFactors().update(user, profile);
		}
	}
	
	/**
	 * Set PHV to DHV factors for the given report result
	 * @param reportResult Report which has the DHV and PHV factors
	 * @param phvdhvResults PHV and DHV factors
	 * @param user User for message generation
	 * @throws Exception an error occurs
	 */
	private void convertToPhvDhvFactors(BlanketCountReportResult reportResult, EstimationProfileList phvdhvResults,
					User user) throws Exception {

		double[][] factors = new double[12][7];

		int year = reportResult.getYear();
		String desc = null;
		
		// Every sorted key gets a profile, and the row is copied index for index, keeping the
		// month*7+dow order built by getPHVDHVGroupYearResults.
		List keys = reportResult.getSortedKeys();
		for (int i = 0; i<keys.size(); i++) {
			boolean stationGroupExists = true;
			String groupName = keys.get(i).toString();
			try {
				desc = getWimnetService().getPs().getPsSitegroup().getSiteGroup(groupName).getDescription();
			} catch(Exception ex) {
				stationGroupExists = false;
				desc = LanguageLabel.getMessage(1044, user);
			}
			EstimationProfile phbDhvProfile = TrafficFactorManager.makePhvToDHVProfile(year, groupName, desc);
			double[] phvDhvFactors = reportResult.getValues(groupName).currentValues;
			for (int idx = 0; idx<phvDhvFactors.length; idx++) phbDhvProfile.setValue(idx, phvDhvFactors[idx]);
			phvdhvResults.add(phbDhvProfile);
		}
	}
	

	/**
	 * Builds one row of 168 hour-of-day percentages, 7 weekdays by 24 hours, for each group in the
	 * category, averaged over the group's stations of device type id 3 for the given year.
	 */
	public BlanketCountReportResult getHourlyGroupYearResults(StationGroupCategory groupCategory, int yearFrom, TimeFilterGroup volTFG, WimnetProgressMeter meter) throws Exception {
		BlanketCountReportResult result = new BlanketCountReportResult();
		result.putSummary(yearFrom, 169);

		SiteGroupList stationGroups = getWimnetService().getPs().getPsSitegroup().getSiteGroups(true, false, meter.getUser()).getCategory(groupCategory);
		for (int grp=0; grp<stationGroups.size(); grp++) {
			SiteGroup sitegroup = stationGroups.getGroup(grp);
			meter.action("retrieving permanent stations", sitegroup.getDescription());
		
			HourlyFactorGroupFilter filter = new HourlyFactorGroupFilter(yearFrom,
					getWimnetService().getPs().getPsVehicleTallies(),
					volTFG, meter);
			
			getWimnetService().getPs().getPsSite().getStationsWithDeviceTypeId(sitegroup.getName(),
				3, true, true, -1, filter);
			
			//7 days of week by 24 hours, written out hour by hour
			double[][] factors = filter.getGroupFactors();
			// The table is flattened hour by hour with index hour*7+dow, so the weekday varies
			// fastest: hour 5 with weekday 2 lands at 37.
			double[] factorValues = new double[factors.length*factors[0].length];
			for (int dow=0; dow<factors.length; dow++) {
				for (int hour=0; hour<factors[0].length;hour++) {
					int index = hour*7+dow;
					factorValues[index] = factors[dow][hour];
				}
			}

			int[] currentNumberOfResults = new int[factorValues.length];
			currentNumberOfResults[0] = filter.numberOfValuesContributing();
			
			int[] previousNumberOfResults = new int[factorValues.length];			
			result.putRegion(sitegroup.getName(), currentNumberOfResults,
					previousNumberOfResults,
					factorValues, null, 0, 0);
		}

		return result;
	}
	
	
	
	public void assignAllHourOfDayFactors(User user, String reportKey, WimnetProgressMeter meter) throws Exception {
		ReportCacheKey cacheKey = ReportCacheKey.fromKey(reportKey);
		ReportCacheItem cacheItem = getWimnetService().getReporter().getCache().retrieve(cacheKey);
		BlanketCountReportResult reportResult = (BlanketCountReportResult)cacheItem.get(0);
		
		assignAllHourOfDayFactors(user, reportResult, meter);
	}
	/**
	 * Assign hour of day factors to the existing factor set of each station group
	 * for the year of the report.
	 *    
	 * @param user
	 * @param reportResult
	 * @param meter
	 * @throws Exception
	 */
	public void assignAllHourOfDayFactors(User user, BlanketCountReportResult reportResult, WimnetProgressMeter meter) throws Exception {
		int year = reportResult.getYear();

		EstimationProfileList hourlyProfiles = new EstimationProfileList();
		convertToHourlyFactors(reportResult, hourlyProfiles, user);

		//Check that there is only 1 factor set for this year for each station group
		EstimationProfileList finalList = new EstimationProfileList();
		// Same flow as the other assign methods, matching each group to its single stored
		// HourByDow profile for the year.
		for (int g=0; g<hourlyProfiles.size(); g++) {
			EstimationProfile profile = hourlyProfiles.get(g);

			EstimationProfileList allForThisStationGroup = getWimnetService().
			getPs().getPsTrafficFactors().getByStationGroup(profile.getStationGroupName());

			//Check there is but 1 set for the given year
			EstimationProfileList allForThisYear = allForThisStationGroup.getForYearAndFactorType(year, EstimationProfile.FactorType.HourByDow);
			if(allForThisYear.size() != 1) throw new Exception("Station group must have exactly 1 set of factors for the year "+year+": "+profile.getDescription()+". This has "+allForThisYear.size());
			
			//Retain the original profile ID, but set the newly computed values
			allForThisYear.get(0).setValues(profile);
			finalList.add(allForThisYear.get(0));
		}

		meter.action("storeprofiles", "Storing data for "+year);
		for (int g=0; g<finalList.size(); g++) {
			EstimationProfile profile = finalList.get(g);
			getWimnetService().getPs().getPsTrafficFactors().update(user, profile);
		}
	}
	
	/**
	 * Set hour of day by day of week factors for the given report result
	 * @param reportResult Report which has the hour-of-day factors
	 * @param hourlyResults Hourly factors
	 * @param user User for message generation
	 * @throws Exception an error occurs
	 */
	private void convertToHourlyFactors(BlanketCountReportResult reportResult, EstimationProfileList hourlyResults,
					User user) throws Exception {

		double[][] factors = new double[7][24];

		int year = reportResult.getYear();
		String desc = null;
		
		List keys = reportResult.getSortedKeys();
		// Every sorted key gets a HourByDOW profile, and the row is copied index for index in the
		// hour*7+dow order of getHourlyGroupYearResults.
		for (int i = 0; i<keys.size(); i++) {
			boolean stationGroupExists = true;
			String groupName = keys.get(i).toString();
			try {
				desc = getWimnetService().getPs().getPsSitegroup().getSiteGroup(groupName).getDescription();
			} catch(Exception ex) {
				stationGroupExists = false;
				desc = LanguageLabel.getMessage(1044, user);
			}
			
			EstimationProfile hourlyProfile = TrafficFactorManager.makeHourByDOWProfile(year, groupName, desc);
			double[] phvDhvFactors = reportResult.getValues(groupName).currentValues;
			for (int idx = 0; idx<phvDhvFactors.length; idx++) hourlyProfile.setValue(idx, phvDhvFactors[idx]);
			hourlyResults.add(hourlyProfile);
		}
	}
	
	
	/**
	 * Averages hour of day factors by day of week over the stations of a group
	 */
	private static class HourlyFactorGroupFilter extends VehicleFilter {

		private final int year;
		private final PsVehicleTallies psTallies;
		private final TimeFilterGroup volTFG;
		private final WimnetProgressMeter meter;
		/**
		 * One 7 by 24 table of hourly shares for each station that passed hasData.
		 */
		private final ArrayList<double[][]> factors;

		public HourlyFactorGroupFilter(int year,
				PsVehicleTallies psTallies, TimeFilterGroup volTFG,
				WimnetProgressMeter meter)
		{
			this.year = year;
			this.psTallies = psTallies;
			this.volTFG = volTFG;
			this.meter = meter;
			this.factors = new ArrayList<double[][]>();
		}

		@Override
		public boolean doFilterOther(Object obj) throws Exception {
			TrafficMonitoringStation station = (TrafficMonitoringStation)obj;

			//From 1st to 1st
			long fromDate = TimeUtils.newCalendar(year, 0, 1).getTimeInMillis();
			long toDate = TimeUtils.newCalendar(year+1, 0, 1).getTimeInMillis();
			TimeFilter volumeTF = WimnetWebHelper.getWimnetService().
					getPs().getPsTimeFilters().getByNameObjectIdAndDateRange(
							volTFG.getName(), Integer.toString(station.getId()),
						fromDate, toDate, TimeFilterGroupLevel.STATION);			
			
			PsVehicleTallies.PsExportTallies tallyExporter = psTallies.getProducer(station, meter);
			HourlyFactorFilter hourlyFilter = new HourlyFactorFilter(station, volumeTF, year);
			// All tallies from January 1 of the year to January 1 of the next are passed through
			// hourlyFilter.
			tallyExporter.getTallies(fromDate, toDate, true, "numvehs", false, hourlyFilter);
			// A station contributes only if every one of its 168 weekday-hour cells received at
			// least one tally.
			if(hourlyFilter.hasData()) factors.add(hourlyFilter.getHourOfDayFactors());
			return true;
		}


		/**
		 * Sums the stations' shares per cell, divides by the station count and scales to percent:
		 * shares 0.05 and 0.07 give 6.0. With no contributing station, every cell becomes NaN,
		 * because 0.0/0.0 is NaN.
		 */
		public double[][] getGroupFactors() {
			double[][] result = new double[7][24];
			for (double[][] oneStation : factors) {
				for (int dow=0; dow<result.length; dow++) {
					for (int hour=0; hour<result[dow].length; hour++) {
						result[dow][hour] += oneStation[dow][hour];
					}
				}
			}

			//Average as a percentage
			int numberOfStation = numberOfValuesContributing();
			for (int dow=0; dow<result.length; dow++) {
				for (int hour=0; hour<result[dow].length; hour++) {
					result[dow][hour] /= (double)numberOfStation;
					result[dow][hour] *= 100;					
				}
			}
			return result;
		}
		
		public int numberOfValuesContributing() {
			return factors.size();
		}
	}
		
	/**
	 * Sums the hourly volumes by day of week of one station
	 */
	private static class HourlyFactorFilter extends VehicleFilter {
		private final TrafficMonitoringStation station;
		private final TimeFilter volumeTF;
		private final int year;
		/**
		 * Per weekday and hour: vehicle sums, number of tallies seen, and each weekday's total
		 * volume, which serves as the divisor in getHourOfDayFactors.
		 */
		private final int[][] dowByHour, dowByHourCount;
		private final int[]   dowTotal;

		public HourlyFactorFilter(TrafficMonitoringStation station,
				TimeFilter volumeTF, int year) {
			this.station = station;
			this.volumeTF = volumeTF;
			this.year = year;
			dowByHour = new int[7][24];
			dowTotal = new int[7];
			dowByHourCount = new int[7][24];
		}
		
		@Override
		protected boolean doFilter(WimnetTally tally) throws Exception {
			//Day of week
			int dow = TimeUtils.getDayOfWeek(tally.getTime())-1;
			
			//hour
			int hour = tally.getHour();
			
			// A tally counts when there is no time filter or when the filter accepts its day;
			// tallies on rejected days are ignored.
			if(volumeTF != null && volumeTF.doFilter(tally.getDay())) {
				dowByHour[dow][hour] += tally.getVehCount();
				dowTotal[dow] += tally.getVehCount();
				dowByHourCount[dow][hour]++;
			} else if(volumeTF == null) {
				dowByHour[dow][hour] += tally.getVehCount();
				dowTotal[dow] += tally.getVehCount();
				dowByHourCount[dow][hour]++;
			}
			return true;
		}

		public double[][] getHourOfDayFactors() {
			double[][] result = new double[7][24];
			for (int dow=0; dow<result.length; dow++) {
				for (int hour=0; hour<result[dow].length; hour++) {
					// Each hour's share of its weekday's total volume: 300 vehicles out of a
					// weekday total of 6000 gives 0.05.
					result[dow][hour] = (double)dowByHour[dow][hour] / dowTotal[dow];
				}
			}
			return result;
		}
		
		public boolean hasData() {
			// Only whether each cell saw a tally is checked, not its volume, so a cell with zero
			// vehicles still passes.
			for (int dow=0; dow<dowByHourCount.length; dow++) {
				for (int hour=0; hour<dowByHourCount[dow].length; hour++) {
					if(dowByHourCount[dow][hour] == 0) return false;
				}
			}
			return true;
		}
	}
	
	
	
	/**
	 * Averages PHV to DHV factors by month and day of week over the stations of a group
	 */
	private static class PHVDHVFactorGroupFilter extends VehicleFilter {

		/**
		 * The annual "aadt" result and the PUB_K(30) result are read, and their product is the
		 * station's DHV.
		 */
		private final String[] props = {"aadt", PublishedValueKeys.PUB_K(30)};

		/**
		 * One 12 by 7 factor table per station whose publication could be read.
		 */
		private final HashMap<TrafficMonitoringStation,double[][]> factors;
		private final int year;
		private final PsPublications psPubs;
		private final PsVehicleTallies psTallies;
		private final TimeFilterGroup volTFG;
		private final WimnetProgressMeter meter;
		/**
		 * Computed once from January 1 of the year; sizes each station's day-by-hour grid.
		 */
		private final int daysInYear;

		public PHVDHVFactorGroupFilter(int year,
				PsPublications psPubs, PsVehicleTallies psTallies,
				TimeFilterGroup volTFG,
				WimnetProgressMeter meter)
		{
			this.factors = new HashMap<TrafficMonitoringStation,double[][]>();
			this.year = year;
			this.psPubs = psPubs;
			this.psTallies = psTallies;
			this.volTFG = volTFG;
			this.meter = meter;
			
			
			daysInYear = TimeUtils.daysInYear(TimeUtils.newCalendar(year, 0, 1).getTimeInMillis());
		}

		@Override
		public boolean doFilterOther(Object obj) throws Exception {
			try {
				TrafficMonitoringStation station = (TrafficMonitoringStation)obj;

				//From 1st to 1st
				long fromDate = TimeUtils.newCalendar(year, 0, 1).getTimeInMillis();
				long toDate = TimeUtils.newCalendar(year+1, 0, 1).getTimeInMillis();
				TimeFilter volumeTF = WimnetWebHelper.getWimnetService().
						getPs().getPsTimeFilters().getByNameObjectIdAndDateRange(
								volTFG.getName(), Integer.toString(station.getId()),
							fromDate, toDate, TimeFilterGroupLevel.STATION);
				
				PsVehicleTallies.PsExportTallies tallyExporter = psTallies.getProducer(station, meter);
				PublishedAnnualRecord pubs = psPubs.getPublication(station.getClientID(), year, props, true);

				// DHV is the product of the two annual results: AADT 10000 times 0.09 gives 900.
				double dhv = pubs.getAnnualResult("aadt") * pubs.getAnnualResult(PublishedValueKeys.PUB_K(30));

				PHVDHVTallyFilter phvDHVfilter = new PHVDHVTallyFilter(station, volumeTF, dhv, daysInYear, year);
				tallyExporter.getTallies(fromDate, toDate, true, "numvehs", false, phvDHVfilter);
				double[][] peakHours = phvDHVfilter.get84FactorTable();
				
				// The table is stored even if none of its cells became positive; getGroupFactors
				// then drops those cells.
				factors.put(station, peakHours);
			} catch(ResultNotPublishedException e) {
				//Stations without publications are skipped
			}
			return true;
		}
		
		
		public int numberOfValuesContributing() {
			return factors.size();
		}

		private boolean canUse(double[][] peakHours) {
			for (int month=0; month<peakHours.length; month++) {
				for (int dow=0; dow<peakHours[month].length;dow++) {
					if(peakHours[month][dow] < 0) return false;
				}
			}
			return true;
		}


		/**
		 * Averages each month and weekday over the positive station values only. A cell with no
		 * positive value from any station stays 0.
		 */
		public double[][] getGroupFactors() {
			double[][] result = new double[12][7];
			
			int[][] numberOfValues = new int[12][7];
			for (TrafficMonitoringStation tms : factors.keySet()) {
				double[][] stationFactors = factors.get(tms);
				for (int month=0; month<stationFactors.length; month++) {
					for (int dow=0; dow<stationFactors[month].length;dow++) {
						double dailyFactor = stationFactors[month][dow];
						if(dailyFactor > 0) {
							result[month][dow] += dailyFactor;
							numberOfValues[month][dow]++;
						}
					}
				}
			}

			for (int month=0; month<result.length; month++) {
				for (int dow=0; dow<result[month].length; dow++) {
					if(numberOfValues[month][dow] > 0) result[month][dow] = result[month][dow] / numberOfValues[month][dow];
				}
			}
			
			return result;
		}
		
		
		/**
		 * Collects one station's hourly volumes for each day of the year, then turns each day's
		 * peak hour into a DHV-to-peak ratio averaged by month and weekday.
		 */
		private static class PHVDHVTallyFilter extends VehicleFilter {
			private final TrafficMonitoringStation tms;
			private final int year;
			private final TimeFilter volumeTF;
			private final int[][] hours;
			private final double dhv;
			public PHVDHVTallyFilter(TrafficMonitoringStation tms, TimeFilter volumeTF, double dhv, int daysInYear, int year) throws Exception {
				this.tms = tms;
				this.year = year;
				this.volumeTF = volumeTF;
				//Day of year by hour, Integer.MIN_VALUE until data arrives
				hours = new int[daysInYear][24];
				for (int doy=0; doy<hours.length; doy++)
					for (int hour=0; hour<hours[doy].length;hour++) hours[doy][hour] = Integer.MIN_VALUE;
				this.dhv = dhv;
			}
			@Override
			protected boolean doFilter(WimnetTally tally) throws Exception {
				// The row is the day of year minus one. The first accepted tally of an hour
				// replaces the Integer.MIN_VALUE marker with 0 before adding, so several tallies
				// in the same hour add up.
				if(volumeTF != null && volumeTF.doFilter(tally.getDay())) {
					//First value for this hour
					if(hours[TimeUtils.getDayOfYear(tally.getDay())-1][tally.getHour()] < 0) hours[TimeUtils.getDayOfYear(tally.getDay())-1][tally.getHour()] = 0;
					hours[TimeUtils.getDayOfYear(tally.getDay())-1][tally.getHour()] += tally.getVehCount();
				} else if(volumeTF == null) {
					if(hours[TimeUtils.getDayOfYear(tally.getDay())-1][tally.getHour()] < 0) hours[TimeUtils.getDayOfYear(tally.getDay())-1][tally.getHour()] = 0;
					hours[TimeUtils.getDayOfYear(tally.getDay())-1][tally.getHour()] += tally.getVehCount();
				}
				return true;
			}

			private int[] getPeakHours() {
				// Highest hourly volume of each day; the loop variable walks days despite its
				// name. A day with no data keeps Integer.MIN_VALUE.
				int[] result = new int[hours.length];
				for (int hour=0; hour<result.length; hour++) result[hour] = Integer.MIN_VALUE;
				for (int day=0; day<hours.length; day++) {
					for (int hour=0; hour<hours[day].length; hour++) {
						if(hours[day][hour] > result[day]) result[day] = hours[day][hour];
					}
				}
				return result;
			}
			private double[][] get84FactorTable() {
				double[][] result = new double[12][7];
				int[][] numValues = new int[12][7];
				for (int month=0; month<result.length; month++) {
					for (int dow=0; dow<result[month].length; dow++) result[month][dow] = Integer.MIN_VALUE;
				}
				// The calendar starts on January 1 and moves one day per daily factor, so each
				// factor is matched to its own month and weekday.
				GregorianCalendar gc = TimeUtils.newCalendar(year, 0, 1);
				
				//Average the daily factors by month and day of week
				double[] dailyFactors = getDailyPHVtoDHVFactor();
				for (double d : dailyFactors) {
					if(d > 0) {
						int month = gc.get(Calendar.MONTH);
						// Calendar DAY_OF_WEEK runs from 1 for Sunday, so Sunday lands in column
						// 0.
						int dow = gc.get(Calendar.DAY_OF_WEEK) - 1;
						
						if(result[month][dow] < 0) result[month][dow] = 0;
						result[month][dow] += d;
						numValues[month][dow]++;
					}
					// The calendar advances on every day, used or not, so it stays aligned with
					// the day-of-year index.
					gc.add(Calendar.DAY_OF_YEAR, 1);
				}
				
				for (int month=0; month<result.length; month++) {
					for (int dow=0; dow<result[month].length; dow++) {
						// Cells without a positive daily factor keep Integer.MIN_VALUE, and
						// getGroupFactors drops them because it averages only values above 0.
						if(numValues[month][dow] > 0) result[month][dow] = result[month][dow] / numValues[month][dow];
					}
				}
				return result;
			}

			
			/**
			 * Returns the ratio of DHV to the peak hour volume for each day of the year.
			 * Days without a positive peak hour keep Integer.MIN_VALUE.
			 * @return
			 */
			private double[] getDailyPHVtoDHVFactor() {
				int[] peakHours = getPeakHours();
				
				double[] result = new double[peakHours.length];
				for (int idx=0; idx<result.length; idx++) result[idx] = Integer.MIN_VALUE;
				for (int idx=0; idx<result.length; idx++) {
					// DHV over the day's peak: DHV 900 with a peak hour of 750 gives 1.2. Days
					// whose peak is 0 or missing keep the marker.
					if(peakHours[idx] > 0) result[idx] = dhv/(double)peakHours[idx];
				}
				return result;
			}
		}
	}
}
