/*
 * Holds an AADT and an AADTT with their years, plus three adjustment factors: ACF, day of week and
 * seasonal. Their defaults of 0.5, 1.0 and 1.0 make the combined factor 1.
 */
package com.wellalin.traffic.processor;

public class AADT_Info  {

	public int AADTYear;
	
	public double AADT;

	public int AADTTYear;

	public double AADTT;

	public double fractionTrucks() {
		// Returns 0 rather than dividing when AADT is zero or negative; AADTT 300 over AADT 2000
		// gives 0.15.
		if( this.AADT>0 )
			return this.AADTT/this.AADT;
		else
			return 0;
	}
	
	/**
	 * Gets the total factor DayOfWeek * Seasonal, also multiplied by
	 * ACF/0.5 when ACF is between 0 and 0.5 (exclusive)
	 */
	public double getFactorAll() {		
		// An ACF of 0.25 with factors 1.2 and 0.9 gives 0.5*1.2*0.9 = 0.54; an ACF of 0 or less,
		// or 0.5 or more, leaves the product unscaled.
		if( acf> 0 && acf<0.5f )
			return (acf/0.5f)*dayofweek*seasonal;
		else
			return dayofweek*seasonal;
	}

	private double acf = 0.5;
	
	private double dayofweek = 1.0;
	
	private double seasonal = 1.0;

	public double getACF() {
		return acf;
	}

	public void setACF(double value) {
		this.acf = value;
	}

	public double getDayOfWeekFactor() {
		return dayofweek;
	}
	
	public void setDayOfWeekFactor(double value) {
		this.dayofweek = value;
	}
	
	public double getSeasonalFactor() {
		return seasonal;
	}
	
	public void setSeasonalFactor(double value) {
		this.seasonal = value;
	}

	public void assignFactors( double acf, double dayofweek, double seasonal) {
		setACF(acf);
		setDayOfWeekFactor(dayofweek);
		setSeasonalFactor(seasonal);
	}

	public void assignFactors(AADT_Info value) {
		assignFactors( value.acf, value.dayofweek, value.seasonal );
	}	
	
	/**
	 * Copies years, values and factors.
	 */
	public void assign(AADT_Info value ) {
		this.AADTYear = value.AADTYear;
		this.AADT = value.AADT;
		this.AADTTYear = value.AADTTYear;
		this.AADTT = value.AADTT;
		assignFactors(value);
	}
	

	/**
	 * True if an AADT year is set
	 */
	public boolean hasData() {
		return this.AADTYear > 0;
	}
	

}
