package com.caldelin.wim.culway.report;

import com.caldelin.wim.culway.CulwayLegalLoadCalculator;
import com.wellalin.traffic.common.SpeedLimiter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.report.ReportResult;
import com.wellalin.traffic.report.util.AustralianStandardWIMReportResult;
import com.ixnovia.math.Histogram;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Report result that reads its figures from the vehicle report, group report, tally counter and
 * rejection filter.
 */
public class StandardCulwayReportResult extends ReportResult {

	public void initByCreating() throws Exception
	{
		// This is a default single-site setup with a 100 speed limit, used when no stream data is
		// read.
		TrafficMonitoringStation site = new TrafficMonitoringStation(1);
		site.setSpeedLimit(100.0);
		CulwayLegalLoadCalculator llc = new CulwayLegalLoadCalculator(site.getLoadFactors());

		StandardVehicleReport vr = new StandardVehicleReport(llc, site.getPosition(0).getSpeedLimit());
		StandardGroupReport gr = new StandardGroupReport(llc, StandardGroupClassReport.MASS_UNITS.KILONEWTONS);
		TallyReportCounter trc = new TallyReportCounter();
		StandardCulwayReportRejectionFilter rf = new StandardCulwayReportRejectionFilter();
		init(vr, gr, trc, rf);
	}

	public void init(VehicleFilter filter, TallyReportCounter tallyRC, TrafficMonitoringStation site) {
		// The filter chain must contain all three reports; a missing one gives null and fails in
		// init.
		StandardVehicleReport vr = (StandardVehicleReport)filter.find(StandardVehicleReport.class.getName());
		StandardGroupReport gr = (StandardGroupReport)filter.find(StandardGroupReport.class.getName());
		StandardCulwayReportRejectionFilter rf = (StandardCulwayReportRejectionFilter)filter.find(StandardCulwayReportRejectionFilter.class.getName());
		init( vr, gr, tallyRC, rf);
	}

	protected final void init(StandardVehicleReport vr, StandardGroupReport gr, TallyReportCounter trc, StandardCulwayReportRejectionFilter rf) {
		// The group report must follow the rejection filter's short-vehicle setting, so it is
		// copied before the fields are stored.
		gr.setUseShortVehiclesInGroupReport(rf.useShortVehiclesInGroupReport());
		this.vr = vr;
		this.gr = gr;
		this.trc = trc;
		this.rf = rf;
	}

	/**
	 * @return time of first vehicle
	 */
	public long getFirstTime()
	{
		return vr.getFirstTime();
	}

	/**
	 * @return time of last vehicle
	 */
	public long getLastTime()
	{
		return vr.getLastTime();
	}

	public void setFirstTime( long value )
	{
		vr.setFirstTime( value );
	}

	public void setLastTime( long value )
	{
		vr.setLastTime( value );
	}

	public StandardVehicleReport getVehicleReport() {
		return vr;
	}

	public StandardGroupReport getGroupReport() {
		return gr;
	}

	public RejectionParameters getRejectionParameters() {
		return rf.m_RejParams;
	}

	public int getNumberOfDays() {
		// Tallies are hourly, so days are tallies / 24, truncated; for example 47 tallies gives 1
		// day.
		return (int)(trc.NumberOfTallies/24.0);
	}

	public int setNumberOfDays(int value){
		// This sets the tally count as well as returning it; for example 3 days stores 72.
		return trc.NumberOfTallies=value*24;
	}

	/**
	 * @return speed limiter value
	 */
	public SpeedLimiter getSpeedLimiter() {
		return vr.getSpeedLimiter();
	}

	/**
	 * Return the number of weighed vehicles over all classes.
	 */
	public int vehiclesWeighed() {
		int result = 0;
		// Vehicle classes are numbered from 1 up to numberOfClasses inclusive.
		for( int i=1 ; i<getVehicleReport().numberOfClasses()+1 ; i++ ) {
			result += vehiclesWeighed(i);
		}
		return result;
	}

	/**
	 * Return the number of weighed and rejected vehicles.
	 */
	public int vehiclesLogged() {
		return vehiclesWeighed() + rejectedVehicles();
	}

	/**
	 * @return total vehicles tallied
	 */
	public int totalVehicles() {
		return trc.VehCount;
	}

	/**
	 * Return the number of weighed vehicles in a class
	 */
	public int vehiclesWeighed( int i )
	{
		return getVehicleReport().getClassReport( i ).getNumber();
	}

	public int rejectedVehicles(int vehClass, int rejection) {
		return rf.getRejectedVehicles(vehClass, rejection);
	}

	public int rejectedVehicles(int vehClass) {
		return rf.getRejectedVehiclesSumForClass(vehClass);
	}

	public int vendorRejects(int vehClass, int rcindex) {
		return rf.getVendorCodeVehicles( vehClass, rcindex);
	}

	public int vendorRejectsSize() {
		return rf.getNumberOfVendorCodes();
	}

	public int talliedVehicles( int vehClass )
	{
		// Tally classes are 1-based, while ClassCount is 0-based.
		return trc.ClassCount[vehClass-1];
	}

	public int rejectedVehiclesForReason(int rejClass) {
		return rf.getRejectedVehiclesSumForReason(rejClass);
	}

	public int rejectedVehicles() {
		return rf.getRejectedVehicles();
	}

	public int missedVehicles() {
		return trc.MissedCount;
	}

	public int groupsWeighed( int i )
	{
		return getVehicleReport().getClassReport( i ).numberOfGroups();
	}

	public int[] groupsByPosition( int i )
	{
		return getVehicleReport().getClassReport( i ).countGroupsByPosition();
	}

	public int[] groupsOverloadedByPosition( int i )
	{
		return getVehicleReport().getClassReport( i ).countGroupsOverloadedByPosition();
	}

	public int totalGroups() {
		int result = getGroupReport().getNumber();
		// If not all vehicles are classified -> add up all non-classified which were rejected
		result += totalVehicles() - vehiclesWeighed();
		return result;
	}

	public int totalAxles() {
		int result =  getGroupReport().getNumberAxles();
		// If not all vehicles are classified -> add up all non-classified which were rejected
		result += (totalVehicles() - vehiclesWeighed())*2;
		return result;
	}

	public int axlesWeighed( int i )
	{
		return getVehicleReport().getClassReport( i ).numberOfAxles();
	}

	/**
	 * @return the number of vehicles weighed in that hour of the day
	 */
	public int countVehiclesInHour( int vehClass, int hour )
	{
		return getVehicleReport().getClassReport( vehClass ).getNumberInHour( hour );
	}

	public Histogram getSpeedsInHour( int vehClass, int hour )
	{
		return getVehicleReport().getClassReport( vehClass ).getSpeedHourly( hour );
	}

	/*
	 * @param firstClass first class to sum
	 * @param secondClass last class to sum, inclusive
	 * @param hour the one (0 to 23) hour bin 
	 */
	public Histogram getSpeedsInHourForSpecifiedClasses( int firstClass, int secondClass, int hour ) {
		Histogram startBin = getVehicleReport().getClassReport(firstClass).getSpeedHourly(hour);
		// Start from an empty histogram with the same bin count as the first class, then merge
		// each class from firstClass to secondClass, including both ends.
		Histogram result = new Histogram(0.0, startBin.size(), 1.0);
		for( int vehClass=firstClass ; vehClass< secondClass+1 ; vehClass++) {
			// take copy and merge with what follows
			result.merge( getVehicleReport().getClassReport(vehClass).getSpeedHourly(hour) );
		}
		// return result
		return result;
	}

	/**
	 * @return number of vehicles per day
	 */
	public double countVehiclesPerDay( int vehClass )
	{
		// SafeDiv makes zero days give 0 instead of infinity or NaN.
		return safeDiv.apply( vehiclesWeighed(vehClass), getNumberOfDays() );
	}

	/**
	 * @return effective standard axles (ESA) per vehicle, including over and underloaded
	 */
	public double ESAPerVeh( int vehClass )
	{
		return safeDiv.apply( getVehicleReport().getClassReport( vehClass ).getESA(), vehiclesWeighed(vehClass) );
	}

	public double SA_Cemented_PerVeh( int vehClass )
	{
		return safeDiv.apply( getVehicleReport().getClassReport( vehClass ).getSA_Cemented(), vehiclesWeighed(vehClass) );
	}

	public double SA_Asphalt_PerVeh( int vehClass )
	{
		return safeDiv.apply( getVehicleReport().getClassReport( vehClass ).getSA_Asphalt(), vehiclesWeighed(vehClass) );
	}

	public double SA_Subgrade_PerVeh( int vehClass )
	{
		return safeDiv.apply( getVehicleReport().getClassReport( vehClass ).getSA_Subgrade(), vehiclesWeighed(vehClass) );
	}

	/**
	 * @return total effective standard axles (ESA) per day, including over and underloaded
	 */
	public double ESAPerDay( int vehClass )
	{
		return safeDiv.apply( getVehicleReport().getClassReport( vehClass ).getESA(),
				getNumberOfDays() );
	}

	/**
	 * @param vehClass vehicle class
	 * @param overunder loading class
	 * @return total effective standard axles (ESA) per day
	 */
	public double ESAPerDay( int vehClass, int overunder )
	{
		return safeDiv.apply( getVehicleReport().getClassReport( vehClass ).getESA( overunder ), getNumberOfDays() );
	}

	/**
	 * @return number of overloaded axle vehicles
	 */
	public int axleGroupOverload( int vehClass )
	{
		// Loading bin 3 counts axle-group overloads; bin 2 counts gross mass overloads.
		return getVehicleReport().getClassReport( vehClass ).getNumberInBin( 3 );
	}

	/**
	 * @return number of gross mass overloaded vehicles
	 */
	public int grossMassOverload( int vehClass )
	{
		return getVehicleReport().getClassReport( vehClass ).getNumberInBin( 2 );
	}

	/**
	 * @return number unloaded
	 */
	public int unloaded( int vehClass )
	{
		return getVehicleReport().getClassReport( vehClass ).getNumberInBin( 0 );
	}

	/**
	 * @return number legally loaded
	 */
	public int legallyLoaded( int vehClass )
	{
		return getVehicleReport().getClassReport( vehClass ).getNumberInBin( 1 );
	}	

	public double getPCOfTotalCount( int vehClass )
	{
		// This divides by the total weighed over all classes, not the class total, and gives a
		// fraction, not a percent.
		return safeDiv.apply( grossMassOverload(vehClass), vehiclesWeighed() );
	}

	/**
	 * @return freight per day.
	 * @see  StandardVehicleReport.getFreight
	 */
	public double freightPerDay( int vehClass )
	{
		return safeDiv.apply(
				getVehicleReport().getClassReport( vehClass ).getFreight()
				, getNumberOfDays() );
	}

	public double freightPerESA( int vehClass )
	{
		return safeDiv.apply(
				getVehicleReport().getClassReport( vehClass ).getFreight()
				, getVehicleReport().getClassReport( vehClass ).getESA() );
	}

	public double freightPerVehicle( int vehClass )
	{
		return safeDiv.apply(
				getVehicleReport().getClassReport( vehClass ).getFreight()
				, getVehicleReport().getClassReport( vehClass ).getNumber() );
	}

	/**
	 * @return tare mass per un-loaded vehicle per class
	 */
	public double tarePerVehicle( int vehClass )
	{
		// Tare is averaged over unloaded vehicles only, which are bin 0.
		return safeDiv.apply(
				getVehicleReport().getClassReport( vehClass ).getTare(), 
				getVehicleReport().getClassReport( vehClass ).getNumberInBin( 0 ) );
	}

	/**
	 * @return mean speed
	 */
	public double meanSpeed( int vehClass )
	{
		// Dividing by 1 passes the average through SafeDiv, turning NaN from an empty histogram
		// into 0.
		return safeDiv.apply( vr.getClassReport( vehClass ).getSpeedDaily().getAverage(), 1.0 );
	}

	public double overSpeed( int vehClass )
	{
		return (vr.getClassReport( vehClass ).getAboveSpeedLimit());
	}

	/**
	 * @return percentile speed
	 */
	public double percentileSpeed( int vehClass, int percentage )
	{
		// The percentage is whole-number input; for example 85 becomes 0.85.
		return vr.getClassReport( vehClass ).getSpeedDaily().getPercentile( percentage/100.0 );
	}

	/**
	 * @return mean gvm
	 */
	public double meanMass( int vehClass )
	{
		return safeDiv.apply( vr.getClassReport( vehClass ).getGVM().getAverage(), 1.0 );
	}

	/**
	 * @return gross mass for percentile
	 */
	public double percentileMass( int vehClass, int percentage )
	{
		return vr.getClassReport( vehClass ).getGVM().getPercentile( percentage/100.0 );
	}

	public static class SafeDiv {
		/**
		 * Divide numerator by denominator, return 0 when the result
		 * is infinite or not a number.
		 */
		public double apply( double numerator, double denominator )
		{
			try
			{
				// Floating-point division does not throw, so the result is checked for infinity
				// and NaN instead; for example 5/0 returns 0.
				double result = numerator / denominator;
				if( Double.isInfinite(result) || Double.isNaN(result) )
				{
					return 0;
				}
				return result;
			}
			catch(Exception ex)
			{}
			return 0;
		}
	}
	private final SafeDiv safeDiv = new SafeDiv();

	@Override
	public void readStream(InputStream is) throws Exception {
		// No stream content is read; the result is simply rebuilt with default settings.
		initByCreating();
	}
	
	@Override
	public void writeStream(OutputStream os, String EOL) throws Exception {
		AustralianStandardWIMReportResult io = new AustralianStandardWIMReportResult(this);
		// The PrintWriter is not flushed here.
		io.writeFormatForSpreadsheet( new PrintWriter(os), EOL );
	}

	@Override
	public int getLocId() {
		// The location id is the stream id.
		return super.getStreamId();
	}

	private StandardVehicleReport vr;
	private StandardGroupReport gr;
	private TallyReportCounter trc;
	private StandardCulwayReportRejectionFilter rf;

}
