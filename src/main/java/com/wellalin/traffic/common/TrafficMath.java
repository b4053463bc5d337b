package com.wellalin.traffic.common;

import com.wellalin.traffic.report.util.LocIdIndex;
import com.ixnovia.math.Histogram;
import com.ixnovia.math.curves.Line;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Supporting functions for traffic volume calculations
 */
public class TrafficMath {
	
  /**
   * One shared, mutable configuration for all callers in the process; changing it affects every
   * later call.
   */
  public static final TrafficMathConfig config = new TrafficMathConfig();
  
  public static class TrafficMathConfig {
    public boolean laneSplitIsAlwaysAbove50pct = false;
    /**
     * Braking decelerations handed to each new CollisionMonitor; newCollisionMonitor reads them at
     * call time.
     */
    public double AVG_BRAKING_DECCELERATION_CARS = 6;
    public double AVG_BRAKING_DECCELERATION_TRUCKS  = 4;
  }
  
  public static CollisionMonitor newCollisionMonitor() {
    return new CollisionMonitor(config.AVG_BRAKING_DECCELERATION_CARS, config.AVG_BRAKING_DECCELERATION_TRUCKS);
  }
  
  /**
   * Fraction of the total volume that travels in the first direction.
   * @param dir1Vol volume in the first direction
   * @param dir2Vol volume in the second direction
   * @return split as a fraction
   */
  public static double laneSplit(double dir1Vol, double dir2Vol)
  {
    double total = dir1Vol + dir2Vol;
    // With no volume at all the split is taken as even.
    if (total == 0) return 0.5;
    if (dir2Vol == 0) return 1;
    double result = dir1Vol / total;
    // When set, the split reports the heavier direction. Example: 30 and 70 give 0.7 instead of
    // 0.3.
    if (config.laneSplitIsAlwaysAbove50pct)
    {
    	  if (result < 0.5) return 1 - result;
    }
    return result;
  }
  
  
  /** Get array index that a value should go in
   * @param firstBinStarts -- beginning of first bin
   * @param binWidth -- width of a bin
   * @param value -- the value to check
   * @return index of element
   */
  public static int getBin(double firstBinStarts, double binWidth, double value) 
  {
    double offset = value - firstBinStarts;
    // Floor, not truncation, so values below the first bin give negative indices. Example: start
    // 0, width 10, value -1 gives -1.
    return (int)Math.floor(offset / binWidth);
    
  }
  
  
  
  /**
   * Calculate annual growth in value. All pairs must have both date and value.
   * @param currentValue of the traffic count
   * @param currentYear time the count took place
   * @param previousValue of the traffic count
   * @param previousYear time the count took place
   * @return percent annual growth rate, expressed as a decimal factor
   */
  public static double calculateGrowth(double currentValue, int currentYear, double previousValue, int previousYear)
  {
    // Zero values or a non-increasing year give 0 rather than a log of zero or a division by zero
    // or a negative span.
    if (previousValue == 0) return 0;
    if (currentValue == 0) return 0;
    if (currentYear <= previousYear) return 0;
 
    // Compound annual rate. Example: 100 growing to 121 over two years gives sqrt(1.21) - 1 = 0.1.
    return Math.exp(Math.log(currentValue / previousValue) / (currentYear - previousYear)) - 1;
  }
  
  /**
   * Generate a range of growth rates. Invalid pairs will produce NaN values,
   * as will the first valid pair.
   * @param years
   * @param values
   * @return
   */
  public static double[] calculateGrowth(int[] years, double[] values) {
    // Arrays must be the same length; years beyond values.length give an index exception.
    double[] result = new double[years.length];
    ArrayList<ValidElementInArray> elements = new ArrayList();
   
    // only load valid elements
    for (int i = 0; i < years.length; i++) {
      if (!Double.isNaN(values[i])) {
        ValidElementInArray e = new ValidElementInArray();
        e.index = i;
        e.year = years[i];
        e.value = values[i];
        elements.add(e);
      }
      result[i] = Double.NaN;
    }
    // Each valid value is compared with the previous valid one, skipping NaN gaps, so the first
    // valid element keeps NaN growth.
    for (int i = 1; i < elements.size(); i++) {
      ValidElementInArray current = elements.get(i);
      ValidElementInArray previous = elements.get(i -1);
     current.growth = calculateGrowth(current.value, current.year, previous.value, previous.year);
    }
    
    for (ValidElementInArray e : elements) {
      result[e.index] = e.growth;
    }
    return result;
  }
  private static class ValidElementInArray {
    int index;
    int year;
    double value;
    double growth = Double.NaN;
  }
  
  
/**
 * Fits a best-fit line to the valid year and value pairs and records their sum and count for the
 * average used by getLinearRate.
 */
public static ForecastInfo calculateGrowth(YearAndValueInputs inputs, int currentYear) {
  ForecastInfo result = new ForecastInfo(currentYear);
    result.buildLine(inputs.years, inputs.values);
   
    result.setInputs(inputs.sumValues, inputs.numberOfYears());
    return result;
  }

  /**
   * Assign data to give values and years inputs
   * Reads data to two double arrays, rejects records where value is NaN. 
   * Tracks inputs in the object.
   *
   */
  public static class YearAndValueInputs {
    public double[] values;
    public double[] years;
    public double sumValues;
    
    public YearAndValueInputs(int[] _years, double[] _values) {
    	  
    	  double[] _valuesT = new double[_values.length];
    	  double[] _yearsT = new double[_values.length];
      int countValid = 0;
      for (int i = 0; i < _values.length; i++) {
        if (!Double.isNaN(_values[i])) {
          _valuesT[countValid] = _values[i];
          _yearsT[countValid] = _years[i];
          countValid++;
          sumValues += _values[i];
        }
      }
      // Arrays are trimmed only when some values were NaN; with none dropped the working arrays
      // are used as they are.
      if(countValid == _values.length) {
        values = _valuesT;
        years = _yearsT;
      }
      else if(countValid == 0) {
        values = new double[0];
        years = new double[0];
      }
      else {
        values = Arrays.copyOfRange(_valuesT, 0, countValid);
        years = Arrays.copyOfRange(_yearsT, 0, countValid);
      }
      
    }
    
    public int numberOfYears() {
      return years.length;
    }
  }
  
  public static class ForecastInfo
  {
    public final int currentYear;
    public boolean wasCutoff = false;
    private Line line;
    
    /**
     * Use to compute the average ADT used in the growth rate computation.
     */
    private double sumValues;
    private int yearsInLine;
    
    public ForecastInfo(int yr) {
      currentYear = yr;
    }
    
    /**
     * @return Get linear valued in the current year.
     */
    public double valueCurrent() {
      return line != null ? line.getY(currentYear) : 0;
    }
    
    public void buildLine(double[] years, double[] values) {
      line = Line.bestFit(years, values);
    }
    
    public String getLineEquation(DecimalFormat df1) {
      return (line != null) ? line.toString(df1) : "";
    }
    
    public  int getForecastYear(int numberOfForecastYears) {
      return currentYear + numberOfForecastYears;
    }
    
    public double getY(int year) {
      return line != null ? line.getY(year) : 0;
    }
    
    public double valueLinearProjected(int numberOfForecastYears) {
      return line != null ? line.getY(getForecastYear(numberOfForecastYears)) : 0;
    }
    
    public double futureYearGrowthFactor(int numberOfForecastYears) {
      // Gives infinity or NaN when the current-year value is 0, including when no line was built.
      return valueLinearProjected(numberOfForecastYears) / valueCurrent();
    }

    
    public void setInputs(double sum, int years) {
      sumValues = sum;
      yearsInLine = years;
    }
    
    /*
     * Default method for generating linear average growth: the gradient 
     * of the line divided by the average ADT in the range.
     */
    public double getLinearRate() {
    // Example: gradient 200 vehicles a year over an average of 10000 gives 0.02. With no inputs
    // the average is 0 divided by 0.
    return this.getGradient() / this.getAvgVehicles();
    }
    
    public double getRsq() {
      return line != null ? line.Rsq() : 0;
    }
    
    public double getGradient() {
      return line != null ? line.gradient() : 0;
    }
    
    public boolean isValid() {
      return (line != null && 
          (!Double.isInfinite(line.gradient())) && (!Double.isNaN(line.gradient())));
      
    }
    
    public double getAvgVehicles() {
    	  // NaN when no years were recorded.
    	  return sumValues / (double)yearsInLine;
    }
  }
  
  /**
   * Fixed growth rate that does not apply a linear regression to the growth
   */
  public static class FixedGrowthRate extends ForecastInfo {
    private double linearRate;
    private double vehsPerYear;
    public FixedGrowthRate(int yr, double linearRate, double vehsPerYear) {
      super(yr);
      this.linearRate = linearRate;
      this.vehsPerYear = vehsPerYear;
    }
    public double getLinearRate() {
      return linearRate;
    }
    public double getRsq() {
      return 0;
    }
    public double getGradient() {
      return linearRate * vehsPerYear;
    }
    public double valueCurrent() {
      return vehsPerYear;
    }
    public double valueLinearProjected(int numberOfForecastYears) {
      // Grows linearly from the current value by the gradient for each forecast year.
      return vehsPerYear + getGradient() * numberOfForecastYears;
    }
  }

  
  
  /**
   * Future value based on annual growth.
   * @param currentADT
   * @param numberOfYears into the future
   * @param changeFactor is an annual growth rate, 0.02 = 2% growth
   * @return projected ADT. If numberOfYears is 0 or negative, result is 0.
   * Otherwise the result matches this equation.
   * <br> F = A * (1 + I)^n
   * <br> F = future value of ADT
   * <br> A = present value of ADT
   * <br> I  = change value per year
   * <br> N  = number of years
   */
  public static double calculateFutureValue(double currentADT, int numberOfYears, double changeFactor) {
	// Zero or negative years give 0, not the current value.
	if (numberOfYears <= 0) return 0;
    // Example: 1000 at 0.02 for 2 years gives 1040.4.
    return currentADT * Math.pow((1 + changeFactor), numberOfYears);   
  }
  
  /**
   * Generate the peak hour factor based on fifteen-minute passenger cars. Retains a double-precision number.
   * @param Min15Bins
   * @return
   */
  public static double getPeakHourFactor(int[] Min15Bins)
  {
  	double total = 0;
  	double max = 0;
  	for (int i = 0; i < Min15Bins.length; i++)
  	{
  		if (Min15Bins[i] > max) {
        max = Min15Bins[i];
      }
  		total += Min15Bins[i];
  	}
  	// With all-zero bins the factor is 1 instead of dividing by zero.
  	if (max == 0) {
      return 1;
    }
  	// Example: four bins 100, 120, 90, 90 give 400 / (4 * 120) = 0.833.
  	return total / (Min15Bins.length * max);
  	
  }
  
  /**
   * Peak hour analysis from hourly volumes
   * @param hourlyVolumes
   * @return
   */
  public static PeakHour analyzePeaks(double[] hourlyVolumes)
  {
  
    PeakHour result = new PeakHour();
  
    result.setFromHours(hourlyVolumes);
    return result;
 }
  
  /**
   * Peak hour analysis from fifteen-minute volumes
   * @param fifteenMinuteVols
   * @return
   */
  public static PeakHour analyzePeaks(int[][] fifteenMinuteVols)
  {
  
    PeakHour result = new PeakHour();
    // Expects 24 rows of at least four quarter-hours; shorter input throws an index exception.
    double[] hourlyVolumes = new double[24];
  	for (int hr = 0; hr < 24; hr++) {
  		for (int qh = 0; qh < 4; qh++)  {
        hourlyVolumes [hr] += fifteenMinuteVols[hr][qh];
      }
    }
  
		result.setFromHours(hourlyVolumes);
    return result;
 }
  
  /**
   * @param countStartedTime
   * @param inspectedTime
   * @return true if the two times are less than 15 days apart.
   */
  public static boolean isSameCount(final long countStartedTime, final long inspectedTime)
  {
    return TimeUtils.daysDifference(countStartedTime, inspectedTime) < 15;
  }
  
  /**
   * @param vehfront_datetime
   * @param vehfront_speedKph
   * @param vehfront_wbaseM
   * @param vehrear_datetime
   * @return gap in meters
   *

  Time between the vehicles in milliseconds is divided by 1000 to get seconds,
  then multiplied by the front vehicle speed divided by 3.6 to convert from km/h to m/s.
  The front vehicle's wheelbase is subtracted.
  */
 final public static double gapTo (long vehfront_datetime, double vehfront_speedKph, double vehfront_wbaseM, long vehrear_datetime)
  {
    // Example: 2000 ms behind a vehicle at 72 km/h with a 5 m wheelbase gives 2 * 20 - 5 = 35 m.
    return (vehrear_datetime - vehfront_datetime) / 1000F * vehfront_speedKph / 3.6F - vehfront_wbaseM;
  }
  
  /**
   * Generate a speed profile, filtered by a minimum gap time
   * @return
   */
  public static PercentileAnalysis newSpeedPercentile(long minGapTimeMSec)
  {
    // Histogram of 200 one-km/h bins starting at 0.
    return new PercentileAnalysis(200, minGapTimeMSec);
  }
  
  
  /**
   * Speed histograms for all vehicles and for vehicles following a long enough gap
   */
  static public class PercentileAnalysis
  {
    private final Histogram countsUnfiltered;
    private final Histogram countsFiltered;
    
    private long previousTime = 0;
    
    private final long minGapMSec;
    
    private PercentileAnalysis(final int elements, final long minGapTime)
    {
      countsUnfiltered = new Histogram(0, elements, 1.0);
      countsFiltered   = new Histogram(0, elements, 1.0);
      
      minGapMSec = minGapTime;
    }
    
    /**
     * Every vehicle is added to the unfiltered histogram; only vehicles
     * following a gap longer than the minimum are added to the filtered one.
     *  
     * @param vehTime
     * @param speedKph
     * @return is this a good gap to use in the final calculation? 
     * Use this to track the number that are filtered out
     */
    public boolean add(long vehTime, double speedKph)
    {
      // The first vehicle is measured against time 0, so it normally counts as free flowing.
      long gapMSec = vehTime-previousTime;
      previousTime = vehTime;
      boolean isFreeFlowing = gapMSec > minGapMSec;
      
      try
      {
        // Speeds outside the histogram range are dropped silently by the catch below, from both
        // histograms.
        int kph = (int) Math.rint(speedKph);
        countsUnfiltered.add(kph);
        
        if (isFreeFlowing) {
          countsFiltered.add(kph);
        }
      }
      catch (ArrayIndexOutOfBoundsException e) {
        // out of range? ignore.
      }
      return isFreeFlowing;
    }
    
    public int getNumber(boolean filtered, int fromCat_Incl, int toCat_Excl)
    {
    	Histogram f = getHistogram(filtered);
    	long result = 0;
    	for (int sp = fromCat_Incl; sp < toCat_Excl; sp++) {
    		result += f.getCategory(sp).getNumber();
    	}
      // The long sum is cut to int on return.
      return (int)result;
    }
    
    public int getTotal(boolean filtered) {
      return (int)getHistogram(filtered).getTotal();
    }
    
    /**
     * @param targetFraction like 0.85
     * @return speed for the 85-percentile, for example
     */
    public double getPercentile(boolean filtered, double targetFraction)
    {
      return getHistogram(filtered).getPercentile(targetFraction);
    }
    
    public double getMin(boolean filtered)
    {
    	return getHistogram(filtered).getMin();
    }
    
    
    public double getMax(boolean filtered)
    {
    	return getHistogram(filtered).getMax();
    }
    
    public double getStandardDeviation(boolean filtered)
    {
    	return getHistogram(filtered).standardDeviation();
    }
    
    public double getAverage(boolean filtered)
    {
    	return getHistogram(filtered).getAverage();
    }
    
    private Histogram getHistogram(boolean filtered)
    {
      return filtered ? countsFiltered : countsUnfiltered;
    }
    
    public void add(PercentileAnalysis other)
    {
      countsFiltered.merge(other.countsFiltered);
      countsUnfiltered.merge(other.countsUnfiltered);
    }
  }
  
  static public enum VSFRatioEnum
  {
    light(0.6), medium(0.8), heavy(0.99), dead(999.0);
    public final double peakRatio;
    VSFRatioEnum(double peakRatio)
    {
      this.peakRatio = peakRatio;
    }
    
    /**
     * Returns the first level whose ratio is at or above the given one, in declaration order.
     * Example: 0.7 gives medium; anything over 999 gives dead.
     */
    public VSFRatioEnum getValue(double ratio)
    {
      for (VSFRatioEnum result : values())
      {
        if (ratio <= result.peakRatio) return result;
      }
      return dead;
    }
  }
  
  /**
   * Aggregate volume at individual station or region levels based on direction. 
   * See locIndex for index IDs. 
   */
  static public class SplitComputer
  {
    /**
     * Nine slots indexed by direction code; codes outside 0 to 8 are ignored by addVol.
     */
    public int volsInDir[] = new int[9];
    public int lanesInDir[] = new int[9];
    public final LocIdIndex locIndex;
    
    public SplitComputer (LocIdIndex locIndex) {
      this.locIndex = locIndex;
}
    
    public SplitComputer(TrafficMonitoringStation station) {
      this(new LocIdIndex(station));
    }
    
    /**
     * The lane is counted once per call, so calling twice for one lane counts it twice.
     */
    public int addVol(int locId, long vol) {
      final int dirCode = locIndex.getDirFromLocId(locId);
      int index = locIndex.getIndexFromLocId(locId);
      try {
        // The long volume is narrowed to int by the compound assignment.
        volsInDir[dirCode] += vol;
        lanesInDir[dirCode]++;
        
      }
      catch (ArrayIndexOutOfBoundsException e) {
        // invalid code
      }
      
      return index;
    }
    
    public double dirSplit() {
      long N_E = 0;
      long S_W = 0;
      for (int i = 0; i < lanesInDir.length; i++) {
        if (lanesInDir[i] > 0) {
        	  // direction codes up to 4 count as northbound/eastbound
        	  if (i <= 4){
        		  N_E += volsInDir[i];
        	  }
        	  else {
        		  S_W += volsInDir[i];
        	  }
        	  
          
        }
      }
      
      return TrafficMath.laneSplit(N_E, S_W);
    }
  }
  
}
