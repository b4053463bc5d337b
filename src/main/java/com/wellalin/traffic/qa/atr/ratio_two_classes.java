/*
 * Abstract per-location alert that flags when the volume in one inclusive class range is too large
 * compared with another. Each subclass picks the two ranges, their descriptions and the benchmark
 * parameter through a constructor. maxBenchmark reads the limit from the inherited benchmarks on
 * every call, since afterSetBenchmarks caches nothing. isClassTriggered first defers to
 * shouldPerformClassTest, then needs a station total above MIN_VOL, and only then compares the
 * location's ratio with the limit. interpret and isOn swallow exceptions, so a failure gives
 * partial details or an off state instead of an error.
 */
package com.wellalin.traffic.qa.atr;

import com.wellalin.traffic.tagext.laf.LocationLabeling;

public abstract class ratio_two_classes extends StationDailyQualityAlertForClass
{
	/**
	 * Station totals at or below this value skip the test. getAlgorithm prints it, so changing it
	 * also changes the published algorithm text.
	 */
	private int MIN_VOL=5;
	/**
	 * Both ranges include each end. If a lower bound is above its upper bound, that sum is zero.
	 */
	private int NumeratorLowerClass,NumeratorUpperClass,DenominatorLowerClass,DenominatorUpperClass;
	private String leftDescriptionOfRange,rightDescriptionOfRange;
	private QCBenchmarkParamEnum benchmark;
	
	/** Compares the summed volume of the left class range against the summed volume of the right class range */
    public ratio_two_classes(int LLowerClass,int LUpperClass,int RLowerClass,int RUpperClass
                             ,String leftDescriptionOfRange, String rightDescriptionOfRange
                             ,QCBenchmarkParamEnum benchmark
                             )
    {
    	this.NumeratorLowerClass=LLowerClass;this.NumeratorUpperClass=LUpperClass;
        this.DenominatorLowerClass=RLowerClass;this.DenominatorUpperClass=RUpperClass;
    	this.leftDescriptionOfRange=leftDescriptionOfRange;this.rightDescriptionOfRange=rightDescriptionOfRange;
    	this.benchmark=benchmark;
    }
    
    /** Compares the volume of a single left class against a single right class */
    public ratio_two_classes(int LeftClass,int RightClass
                             ,String leftDescriptionOfRange, String rightDescriptionOfRange
                             ,QCBenchmarkParamEnum benchmark
                             )
	{
		// Each single class becomes a one-element range: (10,2) compares class 10 alone with class
		// 2 alone.
		this(LeftClass,LeftClass,RightClass,RightClass,leftDescriptionOfRange,rightDescriptionOfRange,benchmark);
	}
    
    /** does nothing, can be overriden to have an extra per-alert initialisation if required */
    @Override protected void afterSetBenchmarks() throws Exception {}
    
    public final String getDescription()
    {
        return "Check the ratio of " + leftDescriptionOfRange + " versus " + rightDescriptionOfRange;
    }
    
    public final QAInterpretation interpret() throws Exception
	{
		StringBuilder details = new StringBuilder();
		// An exception while formatting stops the appending and keeps whatever was already
		// written, and the interpretation is still returned.
		try
		{
			details.append(formatPercent(this.ratio()));
		    details.append(" >= ");
			details.append(formatPercent(this.maxBenchmark()));
		    details.append(": ");
			String lds = LocationLabeling.toLaneDirString(this.getLocationChecks().getLaneAsInt()
				                                         ,this.getLocationChecks().getDirection());
			details.append(lds);
		} catch (Exception e)
		{
		}
		return new QAInterpretation("The ratio of " + leftDescriptionOfRange + " to "
			+ rightDescriptionOfRange + " is too high"
			,details.toString());	
	}

    @Override public boolean checksStation()
    {
        return false;
    }
    
    @Override public final boolean isClassTriggered() throws Exception
    {
        if (!shouldPerformClassTest()) 
            return false;
        // The volume guard reads the station checks, while ratio() sums the location checks.
        if (getStationChecks().getTotalVolume()<=MIN_VOL)
			return false;
    	return (ratio()>this.maxBenchmark());
    }
    
    public boolean isOn()
    {
        try
        {
            // A zero or negative limit turns the alert off before the benchmark's own isOn test
            // runs. A failed lookup also reports off.
            if (maxBenchmark()<=0.0)
                return false;
            return benchmark.isOn(maxBenchmark());
		} catch (Exception e)
		{
			return false;
		}
    }
    
    private final double ratio()
    {
        double numer=0.0;
        for (int vehClass = NumeratorLowerClass;vehClass<NumeratorUpperClass+1;vehClass++)
        {
            numer+=(double)getLocationChecks().getClassVolume(vehClass);
        }
        double denom=0.0;
        for (int vehClass = DenominatorLowerClass;vehClass<DenominatorUpperClass+1;vehClass++)
        {
            denom+=(double)getLocationChecks().getClassVolume(vehClass);
        }
        // With no denominator volume the ratio is fixed to avoid dividing by zero: 0.0 when the
        // numerator is also empty, otherwise 1.0. For example, numerator 30 with denominator 0
        // gives 1.0, and numerator 30 with denominator 300 gives 0.1.
        if (denom==0.0)
        {
            if (numer==0.0)
                return 0.0;
        	return 1.0;
        }
        return numer/denom;
    }
    
    public final double maxBenchmark() throws Exception
	{
		return benchmarks.getBenchmarkDouble(benchmark);
	}
    
    @Override public void getAlgorithm(AlgorithmInfo result)
	{
		result.addSingleQCRef(benchmark);
		result.lines.add("Only performed if traffic volumes is greater than " + MIN_VOL);
	}
}
