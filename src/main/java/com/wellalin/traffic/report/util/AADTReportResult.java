/*
 * Holds one station report's yearly and monthly traffic statistics in three parallel extents
 * (normal, all, original) and moves them to and from a fixed-width text format.
 * setPublicResultData fills the normal and all extents from two StatisticsCalculator objects. It
 * takes only surveyed-hour counts for the original extent, from the original grids, and scales
 * per-class truck counts to daily volumes. Most public getters return three-element arrays indexed
 * by extent in the order normal, all, original. writeStream and readStream must stay mirror
 * images: each line is a name padded to LENGTH_OF_NAME columns followed by the value, read back in
 * the same order.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.adt.AnnualTallyGrid;
import com.wellalin.traffic.adt.Estimator;
import com.wellalin.traffic.adt.StatisticsCalculator;
import com.wellalin.traffic.adt.TwinProfileEstimator;
import com.wellalin.traffic.adt.TwinProfileFactors;
import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.report.ReportResult;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The three DataBinsForOneExtent fields are also reachable through extents, so getExtent(0),
 * getExtent(1) and getExtent(2) see the same objects as normal, all and original.
 */
public class AADTReportResult extends ReportResult {
	
	/**
	 * Filled from the calculator and estimator in setPublicResultData, or from the first two named
	 * lines of a stream.
	 */
	private String calculatorName, estimatorName;	
    private TwinProfileFactors factorsForEstimation;
    public boolean
        overwroteStationClassInfo = false, //Does this station contain traffic class mix from another station
        overwroteStationACF = false //Does this station use auto correlation factors from another station
            ; 
    /**
     * hoursInMonth has January at index 0. These calendar fields come from the normal calculator's
     * volume data or from a stream read.
     */
    protected int
        endYear,
        startMonth,
        daysInYear,
        hoursInYear,
        hoursInMonth[]= new int[12];
    protected double
        estimationDiff;   
    /**
     * Only setPublicResultData stores this, and its length sizes each vehicle-class table built
     * there.
     */
    protected VehicleClassificationSuperType [] classSuperTypes;
    
	/**
	 * Final, so the references stored in extents by the constructor never go stale; only their
	 * contents change.
	 */
	public final DataBinsForOneExtent
		normal = new DataBinsForOneExtent(),
		all = new DataBinsForOneExtent(),
		original = new DataBinsForOneExtent();
	    private final DataBinsForOneExtent[] extents;
	    
	/**
	 * extentID must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public DataBinsForOneExtent getExtent(int extentID)
	{
		return extents[extentID];
	}
	
    /**
     * Surveyed volume hours per extent; the same values as getActualHoursVol.
     */
    public int[] getActualHoursInYear(){
		int[] result = new int[3];
		result[0] = getExtent(0).volumes.actualHoursInYear;
		result[1] = getExtent(1).volumes.actualHoursInYear;
		result[2] = getExtent(2).volumes.actualHoursInYear;
		return result;
	}
	
    /**
     * Unlike countRaw(int), the index is used as stored: 0 is the whole year and 1 is January, so
     * 3 reads March.
     */
    public double[] getCountRawByMonth(int month_0_Eq_Year){
		double[] result = new double[3];
		result[0] = getExtent(0).volumes.countRawByMonth[month_0_Eq_Year];
		result[1] = getExtent(1).volumes.countRawByMonth[month_0_Eq_Year];
		result[2] = getExtent(2).volumes.countRawByMonth[month_0_Eq_Year];
		return result;
	}
	
    /**
     * Same index convention as getCountRawByMonth: 0 reads the annual workday figure, 1 to 12 the
     * months.
     */
    public double[] getWorkday(int month_0_Eq_Year){
		double[] result = new double[3];
		result[0] = getExtent(0).volumes.workday[month_0_Eq_Year];
		result[1] = getExtent(1).volumes.workday[month_0_Eq_Year];
		result[2] = getExtent(2).volumes.workday[month_0_Eq_Year];
		return result;
	}
	
    /**
     * dayOfWeek runs 1 to 7 and is shifted down by one, so 1 reads slot 0 and 0 would throw.
     */
    public double[] getDailyVolume(int dayOfWeek){
		double[] result = new double[3];
		result[0] = getExtent(0).volumes.dailyVolume[dayOfWeek-1];
		result[1] = getExtent(1).volumes.dailyVolume[dayOfWeek-1];
		result[2] = getExtent(2).volumes.dailyVolume[dayOfWeek-1];
		return result;
	}
	
    /**
     * The month is used directly because dailyVolumeForMonth has no annual row; the day, 1 to 7,
     * is shifted to 0 to 6.
     */
    public double[] getDailyVolumeForMonth(int monthJanEq0, int dayOfWeek){
		double[] result = new double[3];
		result[0] = getExtent(0).volumes.dailyVolumeForMonth[monthJanEq0][dayOfWeek - 1];
		result[1] = getExtent(1).volumes.dailyVolumeForMonth[monthJanEq0][dayOfWeek - 1];
		result[2] = getExtent(2).volumes.dailyVolumeForMonth[monthJanEq0][dayOfWeek - 1];
		return result;
	}
	
    /**
     * hourOfDay runs 0 to 23; the same values as getHourlyVolumeAllDays.
     */
    public double[] getHourlyVolumeAll(int hourOfDay){
		double[] result = new double[3];
		result[0] = getExtent(0).volumes.hourlyVolumeAll[hourOfDay];
		result[1] = getExtent(1).volumes.hourlyVolumeAll[hourOfDay];
		result[2] = getExtent(2).volumes.hourlyVolumeAll[hourOfDay];
		return result;
	}
	
    /**
     * The same values as getHourlyVolumeWeekdays.
     */
    public double[] hourlyVolumeWeekdays(int hourOfDay){
		double[] result = new double[3];
		result[0] = getExtent(0).volumes.hourlyVolumeWeekdays[hourOfDay];
		result[1] = getExtent(1).volumes.hourlyVolumeWeekdays[hourOfDay];
		result[2] = getExtent(2).volumes.hourlyVolumeWeekdays[hourOfDay];
		return result;
	}
	
	class DataBinsForOneExtent
	{
		/**
		 * Each extent keeps all-vehicle volumes and truck volumes in separate bins with the same
		 * layout.
		 */
		protected final DataBins volumes = new DataBins();
		protected final TruckDataBins trucks = new TruckDataBins();
    }
	
	class DataBins
	{
        protected double[] hourlyVolumeAll = new double[24];
        protected double[] hourlyVolumeWeekdays = new double[24];
		protected final double[] allTraffic = new double[13]; //Index 0 = Annual, 1 = Jan, etc.
		public double allTrafficForYear(){return allTraffic[0];}
		/**
		 * workday follows the layout of allTraffic: index 0 is annual, 1 to 12 are January to
		 * December.
		 */
		protected double[] workday = new double[13];
		protected final double[] countRawByMonth = new double[13];
		public double countRawForYear(){return countRawByMonth[0];}
		/**
		 * Hours with status code 1 in the source grid, as counted in setPublicResultData or read
		 * from a stream.
		 */
		protected int actualHoursInYear = 0;
        /**
         * January is index 0, so unlike the 13-slot arrays there is no annual entry.
         */
        protected int [] actualHoursInMonth = new int[12];
        protected double [] dailyVolume = new double[7];
        /**
         * Indexed as [month, January = 0][dayOfWeek - 1].
         */
        protected double [][] dailyVolumeForMonth = new double[12][7];
        /**
         * Divides surveyed hours by the month's hours in double arithmetic, e.g. 360 of 720 gives
         * 0.5. A zero hoursInMonth yields NaN or Infinity rather than an exception.
         */
        public double getFractionOfMonthSurveyed(int month_JanEq0, int hoursInMonth)
        {
        	return (double) actualHoursInMonth[month_JanEq0] / (double) hoursInMonth;		
        }
	}
	
	class TruckDataBins extends DataBins
	{
        /**
         * Null until resetVehClassByMonth runs. setPublicResultData resets it only for extents 0
         * and 1, so the original extent's table stays null, as does every extent after readStream
         * alone.
         */
        protected double[][] vehclassm; //vehicle class by month
        TruckDataBins(){super();}
        /**
         * Allocates a fresh zeroed [12][numClasses] table, dropping any values from an earlier
         * call.
         */
        protected void resetVehClassByMonth(int numClasses) {vehclassm = new double [12][numClasses];}
	}
	
	/**
	 * The constant order matches the extents array: ordinal 0 is normal, 1 all, 2 original.
	 */
	public enum DataExtent
	{
		normal,
		all,
		original
	}

	public AADTReportResult() { 
		super();		
		// This order fixes the extent indexes that every getter and the stream format rely on.
		extents = new DataBinsForOneExtent[3];
		extents[0] = normal;
		extents[1] = all;
		extents[2] = original;
	}

    /**
     * Must run before the getters return meaningful data, since a new instance holds only zeros.
     * vehClassByMonth needs 12 rows with January first. Any exception from the calculators or
     * grids propagates to the caller, and fields assigned before it stay changed.
     */
    public void setPublicResultData(
            double estimationDiff,
            Estimator estimator,
            StatisticsCalculator normalCalculator,
            StatisticsCalculator allCalculator,
            AnnualTallyGrid volumegridOrig,
            AnnualTallyGrid truckgridOrig,
            int[/*12*/][] vehClassByMonth, //vehicle class by month
            VehicleClassificationSuperType [] classSuperTypes
            )
            throws Exception
    {
        //NOTE: all monthly arrays starting with January have zero index for January.
        calculatorName = normalCalculator.getName();
        estimatorName = estimator.getName();
        // Calendar fields come from the normal calculator only; the all calculator's calendar is
        // not read.
        endYear = normalCalculator.getVolumeData().getEndYear();
        startMonth = normalCalculator.getVolumeData().getStartMonth();
        daysInYear = normalCalculator.getVolumeData().getDaysInYear();
        hoursInYear = normalCalculator.getVolumeData().getHoursInYear();
        for (int m=0;m<12; m++) hoursInMonth[m] = normalCalculator.getVolumeData().getHoursInMonth(m);		
        // Only a TwinProfileEstimator supplies factors; its lastFactors() result is stored as the
        // report's factors.
        if (estimator instanceof TwinProfileEstimator)
        {
            TwinProfileEstimator tpe = (TwinProfileEstimator) estimator;
            factorsForEstimation = tpe.lastFactors();
        }
        else
            factorsForEstimation = new TwinProfileFactors(); //blank factors when the estimator is not twin-profile
        //-------------------------------------------------------------------
        this.estimationDiff = estimationDiff;
        this.classSuperTypes = classSuperTypes;
        //-----------------------------------------------------------------------------------

        for (int normalVSallExtent = 0; normalVSallExtent < 2; normalVSallExtent++) //0 means normal,  1 means all
        {
            DataBinsForOneExtent extent = getExtent(normalVSallExtent);
            // Clearing the class table on each call keeps counts from an earlier
            // setPublicResultData call from lingering.
            extent.trucks.resetVehClassByMonth(classSuperTypes.length);
            //-----------------------------------------------------------------------------------
            StatisticsCalculator sc = normalVSallExtent == 0 ? normalCalculator : allCalculator;
            //-----------------------------------------------------------------------------------
            extent.volumes.allTraffic[0] = sc.AADT();
            extent.trucks.allTraffic[0] = sc.AADTT();
            extent.volumes.workday[0] = sc.AAWT();
            extent.volumes.countRawByMonth[0] = sc.RawCount();
            // Every hour count in this method uses status code 1, for both the calculator grids
            // and the original grids.
            extent.volumes.actualHoursInYear = sc.getVolumeData().countStatusHoursInYear(1);
            original.volumes.actualHoursInYear = volumegridOrig.countStatusHoursInYear(1);
            extent.trucks.actualHoursInYear = sc.getTruckData().countStatusHoursInYear(1);
            original.trucks.actualHoursInYear = truckgridOrig.countStatusHoursInYear(1);
            //------------------------------------------------------
            int[] ahim_VOL = sc.getVolumeData().countStatusHoursInMonth(1);
            int[] ahim_orig_VOL = volumegridOrig.countStatusHoursInMonth(1);
            int[] ahim_CLASS = sc.getTruckData().countStatusHoursInMonth(1);
            int[] ahim_orig_CLASS = truckgridOrig.countStatusHoursInMonth(1);
            for (int m=0; m < 12; m++)
            {
            //-------------------------------------------------------------------------------------------
                extent.volumes.allTraffic[m+1] = sc.ADTM(m);
                extent.trucks.allTraffic[m+1] = sc.AADTTM(m);
                extent.volumes.workday[m+1] = sc.AWTM(m);
                extent.volumes.countRawByMonth[m+1] = sc.RawCount(m);
                //-------------------------------------------------------------------------------------------
                extent.volumes.actualHoursInMonth[m] = ahim_VOL[m];
                extent.trucks.actualHoursInMonth[m] = ahim_CLASS[m];
                original.volumes.actualHoursInMonth[m] = ahim_orig_VOL[m];
                original.trucks.actualHoursInMonth[m] = ahim_orig_CLASS[m];
                //-------------------------------------------------------
                double fractionOfTruckMonthSurveyed = original.trucks.getFractionOfMonthSurveyed(m, hoursInMonth[m]);
                if (fractionOfTruckMonthSurveyed > 0.0)
                {
                    // Example: 720 hours gives 30 days. With 360 surveyed hours the fraction is
                    // 0.5, so a class count of 1500 becomes 1500 / 0.5 / 30 = 100 vehicles per
                    // day.
                    double daysInMonth = (double) hoursInMonth[m] / 24d;
                    // If a row has more classes than classSuperTypes.length, the first write past
                    // the table throws. The catch then ends that row, and classes already stored
                    // keep their values.
                    try { //stop at the first class count that does not fit the bins
                        for (int vc = 0; vc < vehClassByMonth[m].length; vc++){
                            // factor is fixed at 1.0, so value is the plain scaled count.
                            double factor = 1.0;
                            double value = factor * vehClassByMonth[m][vc] / fractionOfTruckMonthSurveyed / daysInMonth;
                            extent.trucks.vehclassm[m][vc] = value;
                        }
                    }
                    catch (Exception ex){}
                }
                //-------------------------------------------------------
            }
            //-------------------------------------------------------------------------------------------
            for (int dayOfWeek = 1; dayOfWeek < 8; dayOfWeek++)
            {
                extent.volumes.dailyVolume[dayOfWeek - 1] = sc.AAWT(dayOfWeek);
                extent.trucks.dailyVolume[dayOfWeek - 1] = sc.AAWTT(dayOfWeek);
                for (int m=0; m < 12; m++)
                {
                    extent.volumes.dailyVolumeForMonth[m][dayOfWeek - 1] = sc.AWTM(m, dayOfWeek);
                    extent.trucks.dailyVolumeForMonth[m][dayOfWeek - 1] = sc.AWTTM(m, dayOfWeek);
                }
            }
            //------------------------------------------------------
            for (int h = 0; h < 24; h++)
            {
                extent.volumes.hourlyVolumeAll[h] = sc.HourlyTrafficAlldays(h);
                extent.volumes.hourlyVolumeWeekdays[h] = sc.HourlyTrafficWeekdays(h);
            }
            //------------------------------------------------------
        } //All for loop
        //-----------------------------------------------------------------------------------
        KFactorInfo_PleaseRefactorMe = normalCalculator;
    }

    /**
     * Uses the original extent, i.e. hours counted in the unmodified volume grid.
     */
    public int getActualDataHours() {return original.volumes.actualHoursInYear;}
	
	public int[] getActualHoursVol(){
		int[] result = new int[3];
		result[0] = getExtent(0).volumes.actualHoursInYear;
		result[1] = getExtent(1).volumes.actualHoursInYear;
		result[2] = getExtent(2).volumes.actualHoursInYear;
		return result;
	}
	
    public int[] getActualHoursTrucks(){
		int[] result = new int[3];
		result[0] = getExtent(0).trucks.actualHoursInYear;
		result[1] = getExtent(1).trucks.actualHoursInYear;
		result[2] = getExtent(2).trucks.actualHoursInYear;
		return result;
	}
	
    /**
     * Returns [month][extent], so result[0][2] is January for the original extent.
     */
    public int[][]getActualHoursInMonthVol(){
		int[][] result = new int[12][3]; //hours surveyed by month, Jan = 0.
		for (int month=0;month<12;month++)
		{
			for(int e=0; e<3; e++){
				result[month][e] = getExtent(e).volumes.actualHoursInMonth[month];
			}
		}
		return result;
	}
	

    public int[][]getActualHoursInMonthTrucks(){
		int[][] result = new int[12][3]; //hours surveyed by month, Jan = 0.
		for (int month=0;month<12;month++)
		{
			for(int e=0; e<3; e++){
				result[month][e] = getExtent(e).trucks.actualHoursInMonth[month];
			}
		}
		return result;
	}

    public int getEndYear() {return endYear;}
    public int getStartMonth() {return startMonth;}
    public int getDaysInYear() {return daysInYear;}
    public int getHoursInYear() {return hoursInYear;}
    /**
     * Returns the internal array itself, so a caller writing into it changes this object's month
     * lengths.
     */
    public int[] getHoursInMonth() {return hoursInMonth;}
    /**
     * Hours present in the all extent but not in the normal one, e.g. 8000 minus 7500 gives 500.
     */
    public int getActualHoursReplacedVol() {return getActualHoursVol()[1] - getActualHoursVol()[0];}
    public int getActualHoursReplacedTruck() {return getActualHoursTrucks()[1] - getActualHoursTrucks()[0];}
    /**
     * Annual totals per extent. The original entry stays 0 because only hour counts are ever
     * stored for that extent.
     */
    public double[] AADT(){
		double[] result = new double[3];
		result[0] = getExtent(0).volumes.allTrafficForYear();
		result[1] = getExtent(1).volumes.allTrafficForYear();
		result[2] = getExtent(2).volumes.allTrafficForYear();
		return result;
	}
    public double[] countRaw(){
		double[] result = new double[3];
		result[0] = getExtent(0).volumes.countRawForYear();
		result[1] = getExtent(1).volumes.countRawForYear();
		result[2] = getExtent(2).volumes.countRawForYear();
		return result;
	}
    /**
     * Adds one to skip the annual slot, so January (0) reads index 1.
     */
    public double[] countRaw(int month_JanEq0){
		double[] result = new double[3];
		result[0] = getExtent(0).volumes.countRawByMonth[month_JanEq0+1];
		result[1] = getExtent(1).volumes.countRawByMonth[month_JanEq0+1];
		result[2] = getExtent(2).volumes.countRawByMonth[month_JanEq0+1];
		return result;
	}
    public double[] AADTT(){
		double[] result = new double[3];
		result[0] = getExtent(0).trucks.allTrafficForYear();
		result[1] = getExtent(1).trucks.allTrafficForYear();
		result[2] = getExtent(2).trucks.allTrafficForYear();
		return result;
	}
    public double[] AAWT(){
		double[] result = new double[3];
		result[0] = getExtent(0).volumes.workday[0];
		result[1] = getExtent(1).volumes.workday[0];
		result[2] = getExtent(2).volumes.workday[0];
		return result;
	}
	
	//monthly truck volume
    public final double[] AADTTM(int month_JanEq0){
		double[] result = new double[3];
		result[0] = getExtent(0).trucks.allTraffic[month_JanEq0+1];
		result[1] = getExtent(1).trucks.allTraffic[month_JanEq0+1];
		result[2] = getExtent(2).trucks.allTraffic[month_JanEq0+1];
		return result;
	}
	
	//monthly volume
    public double[] ADTM(int month_JanEq0){
		double[] result = new double[3];
		result[0] = getExtent(0).volumes.allTraffic[month_JanEq0+1];
		result[1] = getExtent(1).volumes.allTraffic[month_JanEq0+1];
		result[2] = getExtent(2).volumes.allTraffic[month_JanEq0+1];
		return result;
	}
	
 	//monthly workday volume
	 
    public double[] AWTM(int month_JanEq0){
         double[] result = new double[3];
		 result[0] = getExtent(0).volumes.workday[month_JanEq0+1];
		 result[1] = getExtent(1).volumes.workday[month_JanEq0+1];
		result[2] = getExtent(2).volumes.workday[month_JanEq0+1];
		return result;
	}
	
	
    /**
     * Two entries, normal and all: the truck share of total traffic as a percentage, e.g. 500 /
     * 10000 gives 5.0. A zero AADT gives NaN or Infinity, which fix turns into 0.
     */
    public double[] getPercentCV(){
		double[] result = new double[2]; 
		double[] aadtt = AADTT();
		double[] aadt = AADT();
		for (int i = 0; i < 2; i++)
		try{
			result[i] = fix(100 * aadtt[i] / aadt[i]);
		}
		catch (Exception ex){result[i]=0;}
		return result;
	}
	
    /**
     * A month counts only when the original truck grid has surveyed hours in it, the same test
     * setPublicResultData uses when filling the table. Example: 100, 120 and 140 in three surveyed
     * months average to 120. With no surveyed month both entries stay 0. Index 0 is normal and 1
     * is all.
     */
    public double[] getVehClass(int vc)
    //average daily volume of a vehicle class over the surveyed months
    {
        double result[] = new double[2];
		double countMonths = 0;
        for (int m = 0; m < 12; m++)
        {
			double fractionOfMonthSurveyed = original.trucks.getFractionOfMonthSurveyed(m, hoursInMonth[m]);
			if (fractionOfMonthSurveyed > 0)
			{
				countMonths++;
				result[0] += normal.trucks.vehclassm[m][vc];
				result[1] += all.trucks.vehclassm[m][vc];
			}
        }
		if (countMonths > 0)
		{
			result[0] = result[0] / countMonths;
			result[1] = result[1] / countMonths;
		}
		return result;
    }
	

    /**
     * vehclassm rows start at January, so 0 reads January. A failed read, such as the null table
     * of the original extent or an index out of range, is caught and leaves that entry at 0.
     */
    public double[] getVehClassForMonth(int month_0_Eq_Year, int vc)
        //daily volume of a vehicle class in one month
    {
        double result[] = new double[3];
        for (int e = 0; e < 3; e++)
        {
            try{
                result[e] = getExtent(e).trucks.vehclassm[month_0_Eq_Year][vc];}
            catch (Exception ex){}
        }
        return result;
    }
	
	

    /**
     * dayOfWeek runs 1 to 7.
     */
    public double[] getDailyTrucks(int dayOfWeek){
		double[] result = new double[3];
		result[0] = getExtent(0).trucks.dailyVolume[dayOfWeek - 1];
		result[1] = getExtent(1).trucks.dailyVolume[dayOfWeek - 1];
		result[2] = getExtent(2).trucks.dailyVolume[dayOfWeek - 1];
		return result;
	}
	
    public double[] getDailyTruckVolumeForMonth(int monthJanEq0, int dayOfWeek){
		double[] result = new double[3];
		result[0] = getExtent(0).trucks.dailyVolumeForMonth[monthJanEq0][dayOfWeek - 1];
		result[1] = getExtent(1).trucks.dailyVolumeForMonth[monthJanEq0][dayOfWeek - 1];
		result[2] = getExtent(2).trucks.dailyVolumeForMonth[monthJanEq0][dayOfWeek - 1];
		return result;
	}

    public double[] getHourlyVolumeAllDays(int hourOfDay){
		double[] result = new double[3];
		result[0] = getExtent(0).volumes.hourlyVolumeAll[hourOfDay];
		result[1] = getExtent(1).volumes.hourlyVolumeAll[hourOfDay];
		result[2] = getExtent(2).volumes.hourlyVolumeAll[hourOfDay];
		return result;
	}
	
    public double[] getHourlyVolumeWeekdays(int hourOfDay){
		double[] result = new double[3];
		result[0] = getExtent(0).volumes.hourlyVolumeWeekdays[hourOfDay];
		result[1] = getExtent(1).volumes.hourlyVolumeWeekdays[hourOfDay];
		result[2] = getExtent(2).volumes.hourlyVolumeWeekdays[hourOfDay];
		return result;
	}

    /**
     * The share of the year covered by the all extent's volume hours, e.g. 4380 of 8760 gives 0.5.
     * A zero hoursInYear yields 0 through fix.
     */
    public double getCoverage() 
	{
		try{
			double result = getActualHoursVol()[1];
			result=result/getHoursInYear();
			return fix(result);}
		catch (Exception ex){return 0;}
	}

    /**
     * The same ratio for one month, January = 0; an index outside 0 to 11 is caught and returns 0.
     */
    public double getCoverage(int month)
	{
		try{
			double result = getActualHoursInMonthVol()[month][1];
			result=result/getHoursInMonth()[month];
			return fix(result);}
		catch (Exception ex){return 0;}
	}
	
    public TwinProfileFactors getFactorsForEstimation()
    {
        return factorsForEstimation;
    }

	public String getCalculatorName(){
		return calculatorName;
	}
	
	/**
	 * In this class there is no extended information, and the two calculator getters below return
	 * null.
	 */
	public boolean hasExtendedInformation(){ return false;}
	
	public StatisticsCalculator getAllCalculator(){return null;}
	
	public StatisticsCalculator getNormalCalculator(){return null;}

    public double getEstimationDiff(){return estimationDiff;}

    //----------------------------------------------------------------------------------------------------

    private String FORMAT_VERSION = "13";
    /**
     * Separates list values. Lists are written with a trailing delimiter, which StringTokenizer
     * skips because it yields no empty tokens.
     */
    private String DELIMITER = ",";

    /**
     * Decodes with the platform default charset, the same one the PrintWriter in writeStream
     * encodes with.
     */
    public final void readStream(InputStream in )    
	throws Exception
	{
		InputStreamReader  r= new InputStreamReader (in);
		BufferedReader lnr = new BufferedReader(r);
		readStream(lnr);
	}

    /**
     * Reads lines in exactly the order writeStream prints them, so any change to one side must be
     * made to the other. At end of stream readLine returns null, and the following substring call
     * throws. For the original extent only hour counts are read; its traffic arrays keep their
     * previous values.
     */
    protected void readStream(BufferedReader lnr)
    
	throws Exception
	{
		// The version line has no padded name, so it is tokenized from column 0.
		StringTokenizer line1 = new StringTokenizer(lnr.readLine(),DELIMITER);
		String version = line1.nextToken();
		if (!version.equalsIgnoreCase(FORMAT_VERSION))
		{
			// Reported when the first token differs from FORMAT_VERSION, ignoring case.
			ThrowWimnetException.versionNotSupported(this.getReportName(), version, FORMAT_VERSION);
		}			
		estimatorName =           			     readString(lnr); 		
		calculatorName=	           				 readString(lnr); 
        // daysInYear is neither written nor read, so it keeps its earlier value.
        endYear =				 	        	 readInt ( lnr);
        startMonth =				             readInt ( lnr);
        hoursInYear	=		 					 readInt ( lnr);		     
		for (int normalStatus=0;  normalStatus<3; normalStatus++){ 
          getExtent(normalStatus).volumes.actualHoursInYear	=  readInt(lnr);}
		for (int normalStatus=0;  normalStatus<3; normalStatus++){ 
          getExtent(normalStatus).trucks.actualHoursInYear	=  readInt(lnr);}		
		
		// List lines drop the padded name column before splitting on DELIMITER.
		line1 = new StringTokenizer(lnr.readLine().substring(LENGTH_OF_NAME),DELIMITER);
		for (int i = 0; i < 12; i++)
			hoursInMonth[i] = Integer.parseInt(line1.nextToken());				

		for (int normalStatus=0;  normalStatus<3; normalStatus++)
		{ 
		    line1 = new StringTokenizer(lnr.readLine().substring(LENGTH_OF_NAME),DELIMITER);
			for (int i = 0; i < 12; i++)
				getExtent(normalStatus).volumes.actualHoursInMonth[i] = Integer.parseInt(line1.nextToken());				
		}
		for (int normalStatus=0;  normalStatus<3; normalStatus++)
		{ 
		    line1 = new StringTokenizer(lnr.readLine().substring(LENGTH_OF_NAME),DELIMITER);
			for (int i = 0; i < 12; i++)
				getExtent(normalStatus).trucks.actualHoursInMonth[i] = Integer.parseInt(line1.nextToken());				
		}
        estimationDiff = readDouble(lnr);

        // Reads an aadt line and then an aawt line per extent, normal first.
        for (int normalStatus=0;  normalStatus<2; normalStatus++){ 			
			getExtent(normalStatus).volumes.allTraffic[0] 		 		= readDouble( lnr); 			
			getExtent(normalStatus).volumes.workday[0] 			 		= readDouble( lnr); 			
		}
        for(int normalStatus=0;  normalStatus<2; normalStatus++){ 			
			line1 = new StringTokenizer(lnr.readLine().substring(LENGTH_OF_NAME),DELIMITER);
			for(int i = 0; i < 12; i++)
			getExtent(normalStatus).volumes.allTraffic[i+1] = Double.parseDouble(line1.nextToken());			
			line1 = new StringTokenizer(lnr.readLine().substring(LENGTH_OF_NAME),DELIMITER);
			for(int m = 0; m < 12; m++)
			getExtent(normalStatus).volumes.workday[m+1] = Double.parseDouble(line1.nextToken());
			line1 = new StringTokenizer(lnr.readLine().substring(LENGTH_OF_NAME),DELIMITER);
			// 13 values: the annual raw count, then January to December.
			for(int m = 0; m < 13; m++)
			getExtent(normalStatus).volumes.countRawByMonth[m] = Double.parseDouble(line1.nextToken());
		}
		for(int normalStatus=0;  normalStatus < 2; normalStatus++){ 		
			line1 = new StringTokenizer(lnr.readLine().substring(LENGTH_OF_NAME),DELIMITER);
			// Each day's token is followed by that day's 12 monthly values, 91 tokens in all.
			for(int d = 0; d < 7; d++)
			{
			 getExtent(normalStatus).volumes.dailyVolume[d] = Double.parseDouble(line1.nextToken());
			 for(int m = 0; m < 12; m++)
			     getExtent(normalStatus).volumes.dailyVolumeForMonth[m][d] = Double.parseDouble(line1.nextToken());
			}			
		}		
        for(int normalStatus=0;  normalStatus < 2; normalStatus++){ 			
			line1 = new StringTokenizer(lnr.readLine().substring(LENGTH_OF_NAME),DELIMITER);
			for(int i = 0; i < 24; i++)
			getExtent(normalStatus).volumes.hourlyVolumeAll[i] = Double.parseDouble(line1.nextToken());					
			line1 = new StringTokenizer(lnr.readLine().substring(LENGTH_OF_NAME),DELIMITER);
			for(int i = 0; i < 24; i++)
			getExtent(normalStatus).volumes.hourlyVolumeWeekdays[i] = Double.parseDouble(line1.nextToken());					
		}
		// Replaces the factors with a blank set before reading; only the monthly-daily values
		// below are restored.
		this.factorsForEstimation = new TwinProfileFactors();
        // The weekday and weekend factor lines each hold 25 tokens, which are read past and
        // discarded. A short line does not fail, because each nextToken call is caught.
        line1 = new StringTokenizer(lnr.readLine().substring(LENGTH_OF_NAME),DELIMITER);
		for(int i=0;i<24;i++)
		{
			try{line1.nextToken();}
			catch(Exception ex){}
		}
		try{line1.nextToken();}
		catch(Exception ex){}

		line1 = new StringTokenizer(lnr.readLine().substring(LENGTH_OF_NAME),DELIMITER);
		for(int i=0;i<24;i++)
		{
			try{line1.nextToken();}
			catch(Exception ex){}
		}
		try{line1.nextToken();}
		catch(Exception ex){}

		// Up to 19 monthly-daily factors. A missing or unparsable token leaves that slot as the
		// blank TwinProfileFactors set it.
		line1 = new StringTokenizer(lnr.readLine().substring(LENGTH_OF_NAME),DELIMITER);
		for(int i=0;i<19;i++)
		{
			try{factorsForEstimation.getMonthlyDaily().setValue(i,Double.parseDouble(line1.nextToken()));}                            
			catch (Exception ex){}
		}

    }

    /**
     * Writes the bare version line first, then one padded name-value line per entry; the suffix
     * from subscript marks the extent. EOL must be a line ending that BufferedReader recognises,
     * or readStream cannot split the lines.
     */
    public void writeStream(OutputStream out, String EOL)
	throws Exception
	{
		PrintWriter pw = new PrintWriter(out);
		pw.print(FORMAT_VERSION);
		pw.print(EOL);		
	
		printValue(pw,"estimator"         ,estimatorName						  				,EOL);	    
		printValue(pw,"calculator"        ,calculatorName											,EOL);
		printValue(pw,"year"              ,endYear																	,EOL);
		printValue(pw,"month"             ,startMonth															,EOL);
		printValue(pw,"hrsyear"           ,hoursInYear															,EOL);
        // Hour counts are written for all three extents; the traffic figures below cover only
        // normal and all.
        for (int normalStatus=0; normalStatus<3; normalStatus++){ printValue(pw,"hrsyearvol"+subscript(normalStatus)   ,getExtent(normalStatus).volumes.actualHoursInYear,EOL);}
        for (int normalStatus=0; normalStatus<3; normalStatus++){ printValue(pw,"hrsyeartruck"+subscript(normalStatus),getExtent(normalStatus).trucks.actualHoursInYear ,EOL);}
		StringBuilder line0 = new StringBuilder();
		for (int i=0;i<12;i++)
		{	
			line0.append(hoursInMonth[i]);
			line0.append(DELIMITER);
		}
		printValue(pw,"hrsmonth"				, line0.toString()							,EOL);

        for (int normalStatus=0; normalStatus<3; normalStatus++)
		{ 
			line0 = new StringBuilder();
			for (int i=0;i<12;i++)
			{	
				line0.append(getExtent(normalStatus).volumes.actualHoursInMonth[i]);
				line0.append(DELIMITER);
			}
			printValue(pw,"hrsmonthact_vol"+subscript(normalStatus)		   ,line0.toString(),EOL);            
        }
        for (int normalStatus=0; normalStatus<3; normalStatus++)
		{ 
			line0 = new StringBuilder();
			for (int i=0;i<12;i++)
			{	
				line0.append(getExtent(normalStatus).trucks.actualHoursInMonth[i]);
				line0.append(DELIMITER);
			}
			printValue(pw,"hrsmonthact_cls"+subscript(normalStatus)	   ,line0.toString(),EOL);            
        }
        printValue(pw,"estdiff", estimationDiff,EOL);

        for (int normalStatus=0;  normalStatus<2 ; normalStatus++){       
            // Values pass through fix and df, so NaN or Infinity is written as 0.0000.
            printValue(pw,"aadt"+subscript(normalStatus) ,df.format(fix(getExtent(normalStatus).volumes.allTrafficForYear())),EOL);
			StringBuilder line1 = new StringBuilder();
            for (int m=0; m < 12; m++){
                line1.append(df.format(fix(getExtent(normalStatus).volumes.workday[m+1])));
                line1.append(DELIMITER);}
            printValue(pw,"aawt"+subscript(normalStatus) ,df.format(fix(getExtent(normalStatus).volumes.workday[0])),EOL);}
		for (int normalStatus=0;  normalStatus<2 ; normalStatus++)
		{ 
			StringBuilder line1 = new StringBuilder();
			for (int i=0;i<12;i++)
			{	
				line1.append(df.format(fix(getExtent(normalStatus).volumes.allTraffic[i+1])));
				line1.append(DELIMITER);
			}
			printValue(pw,"adtm"+subscript(normalStatus)				   ,line1.toString(),EOL);            
			line1 = new StringBuilder();
			for (int i=0;i<12;i++)
			{	
				line1.append(df.format(fix(getExtent(normalStatus).volumes.workday[i+1])));
				line1.append(DELIMITER);
			}
			printValue(pw,"awtm"+subscript(normalStatus)				   ,line1.toString(),EOL);            
			line1 = new StringBuilder();
			// The annual raw count comes first, then the months, matching the 13-slot read.
			line1.append(df.format(fix(countRaw()[normalStatus])));
			line1.append(DELIMITER);
			for (int m=0;m<12;m++)
			{	
				line1.append(df.format(fix(countRaw(m)[normalStatus])));
				line1.append(DELIMITER);
			}
			printValue(pw,"countraw"+subscript(normalStatus)			   ,line1.toString(),EOL);
		}		
        StringBuilder line2 = new StringBuilder();
		for (int normalStatus=0;normalStatus<2;normalStatus++)
		{ 
			line2 = new StringBuilder();
			for (int d=0;d<7;d++)
			{
				line2.append(df.format(fix(getExtent(normalStatus).volumes.dailyVolume[d])));
				line2.append(DELIMITER);
				for (int m=0;m<12;m++)
				{
					line2.append(df.format(fix(getExtent(normalStatus).volumes.dailyVolumeForMonth[m][d])));
					line2.append(DELIMITER);
				}
			}
			printValue(pw,"dayfac"+subscript(normalStatus) ,line2.toString(),EOL);
		}		
		for (int normalStatus=0; normalStatus<2; normalStatus++)
		{ 
			line2 = new StringBuilder();
			for (int i=0;i<24;i++)
			{	
				line2.append(df.format(fix(getExtent(normalStatus).volumes.hourlyVolumeAll[i])));
				line2.append(DELIMITER);
			}           
            printValue(pw,"hrfacall"+subscript(normalStatus),line2.toString(),EOL);
			line2 = new StringBuilder();
			for (int i=0;i<24;i++)
			{	
				line2.append(df.format(fix(getExtent(normalStatus).volumes.hourlyVolumeWeekdays[i])));
				line2.append(DELIMITER);
			}           
            printValue(pw,"hrfacwkd"+subscript(normalStatus),line2.toString(),EOL);
        }
		// These two lines always carry 24 zeros and then 1.0000; readStream skips them.
		line2 = new StringBuilder();
		for (int i=0;i<24;i++)
		{	
			line2.append(df.format(0L));
			line2.append(DELIMITER);
		}           
		line2.append(df.format(fix(1.0)));
		printValue(pw,"wkdayfactor",line2.toString(),EOL);
        line2 = new StringBuilder();
		for (int i=0;i<24;i++)
		{	
			line2.append(df.format(0L));
			line2.append(DELIMITER);
		}           
		line2.append(df.format(fix(1.0)));
		printValue(pw,"wkendfactor",line2.toString(),EOL);
		line2 = new StringBuilder();
		// The 19 monthly-daily factors, read back into a fresh TwinProfileFactors by readStream.
		for (int i=0;i<19;i++)
		{	
			line2.append(df.format(fix(getFactorsForEstimation().getMonthlyDaily().getValue(i))));
			line2.append(DELIMITER);
		}           
		printValue(pw,"monthlydailyfactor",line2.toString(),EOL);
    	
	}

    /**
     * Maps 0, 1 and any other value to the three extent suffixes.
     */
    private String subscript(int normalStatus)
    {
        return normalStatus == 0 ? "-nrm" : normalStatus == 1 ? "-all" : "-act";
    }


    /**
     * Names are padded to this width, and readers cut exactly this many columns. Every entry name
     * must therefore be at most 20 characters, or part of it would be read as the value.
     */
    private int LENGTH_OF_NAME = 20; //number of columns that can be used for the name of the entry

    /**
     * Runs the value through fix and then Double.toString, so readDouble can parse it back.
     */
    private void printValue(PrintWriter pw, String name, double value, String EOL)
    throws Exception
    {
        printValue(pw,name, Double.toString(fix(value)),EOL);
    }

    private void printValue(PrintWriter pw, String name,int value,String EOL)
    throws Exception
    {
        printValue(pw,name, Integer.toString(value),EOL);
    }
    /**
     * Pads with one space per missing column, e.g. "year" gets 16 spaces. Flushing each line means
     * all output has reached the stream when writeStream returns.
     */
    private void printValue(PrintWriter pw, String name,String value,String EOL)
	throws Exception
	{
		pw.print(name);
		for(int i=0;i<LENGTH_OF_NAME-name.length();i++)
			pw.print(' ');
		pw.print(value);
		pw.print(EOL);
		pw.flush();
	}

    /**
     * Strips the fixed name column; a line shorter than 20 characters throws
     * StringIndexOutOfBoundsException.
     */
    private String readString(BufferedReader lnr)
	throws Exception
	{
		return lnr.readLine().substring(LENGTH_OF_NAME);
	}

    private double readDouble(BufferedReader lnr)
	throws Exception
	{
		return Double.parseDouble(readString(lnr));
	}

    private int readInt(BufferedReader lnr)
	throws Exception
	{
		return Integer.parseInt(readString(lnr));
	}

    /**
     * Replaces NaN and either infinity with 0, so divisions by zero print and read back as
     * ordinary numbers.
     */
    private static double fix (double value)
    {
        return Double.isInfinite(value) ? 0 : Double.isNaN(value) ? 0 : value;
    }

    /**
     * Locale.ROOT keeps '.' as the decimal separator, so Double.parseDouble reads the value back
     * under any default locale. Four decimals, e.g. 1234.56789 prints as 1234.5679.
     */
    private DecimalFormat
        df = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * Set to the normal calculator at the end of setPublicResultData; null on a new instance
     * filled only by readStream.
     */
    public  StatisticsCalculator KFactorInfo_PleaseRefactorMe;
}
