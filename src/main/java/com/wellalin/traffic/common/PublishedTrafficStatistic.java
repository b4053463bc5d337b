/*
 * Defines the published traffic statistics, each with a name prefix, a message id, an optional
 * one-dimensional parameter array, optional value and binning units, and a value type. getName
 * builds a full statistic name from the prefix and a zero-padded numeric suffix, and fromString
 * maps such a name back to its constant by matching prefixes. formatData turns a stored value into
 * display text. It first converts speeds through a UnitFormatter, then lets each constant's
 * doFormat override choose plain, integer or percent output.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.UnitFormatter;

import java.text.DecimalFormat;

public enum PublishedTrafficStatistic implements MessageLabel {
    
    /**
     * Constants with a class body override doFormat; those without one, such as axlepv, fall back
     * to Double.toString, so 2.5 shows as "2.5".
     */
    aadt("aadt", 700,StatisticValueType.count) {  
		@Override
		protected String doFormat(double value) { return doFormatAsInt(value); } 
	},
	aadtt("aadtt", 701, StatisticValueType.count) {  
		@Override
		protected String doFormat(double value) { return doFormatAsInt(value); }		
	},	
	/**
	 * pctcv values are on a 0–100 scale and are divided by 100 before percent formatting, whereas
	 * k and d pass their value through unchanged; e.g. 12.5 becomes 0.125 here.
	 */
	pctcv("pctcv", 304, StatisticValueType.count) {
		@Override
		protected String doFormat(double value) { return doFormatAsPct(value/100.0); } 
	},
	actualhours("actualhours", 656, StatisticValueType.count) {
		@Override
		protected String doFormat(double value) { return doFormatAsInt(value); } 
	},
	aawt("aawt", 1841, StatisticValueType.count) {
		@Override
		protected String doFormat(double value) { return doFormatAsInt(value); } 
	},
	countraw("countraw", 1875, StatisticValueType.count) {
		@Override
		protected String doFormat(double value) { return doFormatAsInt(value); } 
	},
	axlepv("axlepv", 312, StatisticValueType.average),
	/**
	 * Long-form arguments in order: name prefix, parameter count, suffix digit count, message id,
	 * whether parameter descriptions are sequential, first parameter description id, offset added
	 * to the index in names, value units, binning units, value type.
	 */
	spdlim("spdlim",0,0, 202, false, -1, 0, MeasurementUnits.DerivedUnitType.kph, null, StatisticValueType.none),
	spdavg("spdavg",0,0, 702, false, -1, 0, MeasurementUnits.DerivedUnitType.kph, null, StatisticValueType.average),
	spdpctlim("spdpctlim", 1847, StatisticValueType.average),
	wgtfrt("wgtfrt",0,0, 703, false, -1, 0, MeasurementUnits.DerivedUnitType.tn, null, StatisticValueType.count),
	linklen("linklen",0,0, 1846, false, -1, 0, MeasurementUnits.DerivedUnitType.km, null, StatisticValueType.none),
	aadtd("aadtd", 7, 1, 701, true, 205, 0, null, MeasurementUnits.DerivedUnitType.days, StatisticValueType.count),
	/**
	 * One parameter, padded to three digits and offset by 30, so getName(5) yields "k035".
	 */
	k("k", 1, 3, 1876, false, -1,30, null, null, StatisticValueType.count) { 
		@Override
		protected String doFormat(double value) { return doFormatAsPct(value); } 
	},
	d("d", 1, 3, 1877, false, -1, 30, null, null, StatisticValueType.average){ 
		@Override
		protected String doFormat(double value) { return doFormatAsPct(value); } 
	},
	phd("phd",1, 3, 0, false, -1, 30, null, null, StatisticValueType.average),
	/**
	 * The prefix ends in an underscore, so a name such as "aadttd_3" matches aadt, aadtt and this
	 * prefix, and fromString picks this one as the longest at seven characters.
	 */
	aadttd("aadttd_", 7, 0, 1878, true, 205, 0, null, MeasurementUnits.DerivedUnitType.days, StatisticValueType.count),
	aadtha("aadtha", 24, 2, 1879, false, -1, 0, null, MeasurementUnits.DerivedUnitType.hours, StatisticValueType.count),
	aadthw("aadthw", 24, 2, 1880, false, -1, 0, null, MeasurementUnits.DerivedUnitType.hours, StatisticValueType.count),
	/**
	 * Eighteen parameters offset by 1 and padded to two digits give names "volpctcls01" through
	 * "volpctcls18" for indices 0 to 17.
	 */
	volpctcls("volpctcls", 18, 2, 1881, false, -1, 1, null, null, StatisticValueType.count);
   
	private String namePrefix;
	private int descId;
	private int param1DescId;
	private boolean param1IsSequential;
	private int paramNonSequentialStartsAt;
	/**
	 * Neither constructor sets these, so they hold 0.0 until assigned.
	 */
	public double minValue;
	public double maxValue;
	
	public final StatisticValueType valueType;
	private PublishedTrafficStatisticArrayParam[] arrayParametersDim1;
    private MeasurementUnits.DerivedUnitType valueUnits;
    private MeasurementUnits.DerivedUnitType binningUnits;
    
    public enum StatisticValueType {
		none,
    	count, 
    	average,   // (e.g. speed, weight)
    	min,
    	max
    }
    
    /**
     * Shorthand for a scalar statistic: no parameters, no units, and a name equal to the prefix.
     */
    PublishedTrafficStatistic(String name, int descId, StatisticValueType vt) {
    	this(name, 0, 0, descId, false, -1, 0, null, null, vt);
    }
    
    PublishedTrafficStatistic(String namePrefix, int numArrayParamsDim1, int numDigits, int descId, 
    		                   boolean param1IsSequential, int param1DescId, int paramNonSequentialStartsAt, 
    		                   MeasurementUnits.DerivedUnitType valueUnits, MeasurementUnits.DerivedUnitType binningUnits, StatisticValueType vt) {
    	this.namePrefix = namePrefix;
    	this.descId = descId;
    	this.param1IsSequential = param1IsSequential;
    	this.paramNonSequentialStartsAt = paramNonSequentialStartsAt;
    	this.param1DescId = param1DescId;
       	this.valueUnits = valueUnits;
    	this.binningUnits = binningUnits;
    	// The array length is the count numberOfArrayParameters reports; its elements are null
    	// until assigned.
    	arrayParametersDim1 = new PublishedTrafficStatisticArrayParam[ numArrayParamsDim1 ];
    	this.numDigits = numDigits;
    	valueType = vt;
    	// This holds because the field initializer arraydims = 0, though written below, runs
    	// before the constructor body.
    	if(numArrayParamsDim1 >0) {arraydims=1;}
    }

    /**
     * dim is not consulted; the first-dimension count is returned for any value.
     */
    public int numberOfArrayParameters( int dim ) {
	   	return arrayParametersDim1.length;
    }
    
    public PublishedTrafficStatisticArrayParam getParameter( int arrayIndex ) {
  	return arrayParametersDim1[ arrayIndex ];
    }
    
    private int arraydims = 0;
    private int numDigits;
    
    public String getNamePrefix() {return namePrefix;}
    
    /**
     * Padding only adds leading zeros up to numDigits and never truncates. aadtd with one digit
     * gives getName(3) = "aadtd3", and aadtha with two gives getName(9) = "aadtha09". Scalar
     * statistics ignore dim1Value.
     */
    public String getName( int dim1Value ) { 
    	if(arraydims>0) {
    		StringBuilder result = new StringBuilder (namePrefix);
	    	
	    	String dim1 = Integer.toString(paramNonSequentialStartsAt+dim1Value);
	    	
	    	if(numDigits >0) {
	    		for(int i = dim1.length(); i < numDigits; i++) {
	    			result.append('0');
	    		}
	    	}
	    	
	    	result.append(dim1);
    		return result.toString(); 
    	}
    	else {
    		return namePrefix;
    	}
    }

    @Override
    public int getMessageID() {return descId;}
    
    public int getParam1DescriptionIDStartSequence() { return param1DescId; }
    public boolean getParam1IsSequential() { return param1IsSequential; }   
    public int getParamNonSequentialStartsAt() { return paramNonSequentialStartsAt; }
    
    public MeasurementUnits.DerivedUnitType getUnits() { return valueUnits; }
    public MeasurementUnits.DerivedUnitType getBinningUnits() { return binningUnits; }
    
    public int numberOfDimensions() { return arraydims; }
    
    public String formatData(double value, UnitFormatter uf) {
    	// NaN marks a missing value and is shown as a dash without reaching doFormat.
    	if ( Double.isNaN(value)) {
    		return "-";
    	}
    	
    	// TODO -- generalize to support non-speed units (e.g. distance)?
		if( valueUnits != null && valueUnits.fundamentalType == MeasurementUnits.FundamentalUnitType.spd && uf != null) {
			value = uf.convertSpeed(value);
		}
		
		return doFormat(value);
    }
    
    
    protected String doFormat(double value) { return Double.toString(value); }
    
    /**
     * DecimalFormat rounds half-even by default, so 2.5 formats as "2" and 3.5 as "4".
     */
    protected String doFormatAsInt(double value) {
		DecimalFormat df = new DecimalFormat("0");
		return df.format(value);
    }
    
    protected String doFormatAsPct(double value) {
    	Rounding rd = new Rounding();
    	return rd.convertToPercent(value);
    }
    
    /**
     * A non-static inner class, so each instance needs an enclosing enum constant.
     */
    public class PublishedTrafficStatisticArrayParam {
    	public int lowerBound, upperBound;
    	public String name;
    }

	// the statistic with the longest matching name prefix wins
	public static PublishedTrafficStatistic fromString(String fullName) {
		// Only a strictly longer prefix replaces the current pick, so on equal lengths the earlier
		// constant wins. With no match the result is null, and a null fullName throws
		// NullPointerException.
		PublishedTrafficStatistic bestGuess=null;
		for(PublishedTrafficStatistic s : values() ) {
			if( fullName.startsWith(s.getNamePrefix())) {
				if(bestGuess == null) {
					bestGuess = s;
				}
				else{ 
					if (s.getNamePrefix().length()>bestGuess.getNamePrefix().length()) bestGuess = s;
				}
			}									
		}			
		return bestGuess;		
	}
    
}
