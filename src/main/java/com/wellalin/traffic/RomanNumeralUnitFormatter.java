/*
 * Formats distance, speed, mass and force as Roman numerals. Each input is divided by a fixed
 * factor, truncated to an int and passed to convert, which writes one digit at a time from a
 * ten-entry numeral table. Only magnitudes from 1 to 9999 produce numerals: zero gives an empty
 * string, and 10000 or more makes findBase10 throw, which convertInt turns into #VALUE!.
 * decimalPlaces is ignored throughout, and area always formats as an empty string.
 */
package com.wellalin.traffic;

public class RomanNumeralUnitFormatter extends MetricUnitFormatter
{
	/**
	 * Kilometres per milliarium, shared by the major distance and speed conversions.
	 */
	private double KM_PER_MILLIARIUM=1.482;
	
	public RomanNumeralUnitFormatter(String lang, String dateFormat) {
		super(lang,dateFormat);
	}
	public String convertInt(double value)
	{
		try
		{
			// The cast truncates toward zero, so 9.99 becomes IX, and a value too large for an int
			// saturates and then fails in convert.
			return convert((int) value);
		}
		catch(Exception ex)
		{
			return "#VALUE!";
		}
	}
	@Override
	public String getDistanceUnits() 
	{
		return "pes";
	}
	@Override
	public String getMajorDistanceUnits() 
	{
		return "milliarium";
	}
	@Override
	public String getMajorAreaUnits() 
	{
		return "sq milliarium";
	}
	@Override
	public synchronized String formatDistance(double val, int decimalPlaces)
	{
		// Metres divided by 0.2964: 100 m is 337.38, which truncates to 337 and prints as
		// CCCXXXVII.
		return convertInt(val/0.2964);
	}
	@Override
	public synchronized String formatMajorDistance(double distanceInMeters,
			int decimalPlaces) 
	{
		if(Double.isNaN(distanceInMeters))
			return "";
		
		double b_over_a = 1.0;
		// b_over_a is 1.0, so only the kilometre ratio counts: 14820 m gives 10, printed as X.
		double miles=       b_over_a * (distanceInMeters/1000.0)/ KM_PER_MILLIARIUM;
				
		return convertInt(miles);
	}
	@Override
	public synchronized String formatMajorArea(double square_meters,
			int decimalPlaces)
	{
		return "";
	}
	@Override
	public String getMinorMassUnits() {
		return "libra";
	}
	@Override
	public String getMajorMassUnits() {
		return "libra";
	}
	@Override
	public synchronized String formatMass(double kg, int decimalPlaces) 
	{
		// 1 kg divided by 0.327 is 3.06, which prints as III.
		return convertInt(kg/0.327);
	}
	@Override
	public String getSpeedUnits() {
		return "milliarium/hr";
	}
	@Override
	public synchronized String formatSpeed(double kph, int decimalPlaces)
	{
		// 100 kph divided by 1.482 is 67.48, which prints as LXVII.
		return convertInt(kph/KM_PER_MILLIARIUM);
	}
	@Override
	public synchronized String formatForce(double val, int decimalPlaces) 
	{
		// Force is not converted, only truncated and written as numerals.
		return convertInt(val);
	}
	
	public static String convert(int value) throws Exception
	{
		final boolean isNegative=value<0;
		StringBuffer result=new StringBuffer();
		
		// The absolute value is used, so -5.7 formats as V, the same as 5.7.
		value=Math.abs(value);
		// Each append removes the highest non-zero digit: 1987 -> 987 -> 87 -> 7 -> 0 yields
		// MCMLXXXVII. Zero never enters the loop and yields an empty string.
		while(value>0)
			value=append(result, value);
		
		return result.toString();
	}

	
	public static final RomanNumeral [] numbers=new RomanNumeral[10];//order much more critical here than in the original roman algorithm
	
	static
	{
		numbers[9]=new RomanNumeral('.',10000,9);//not real numerals, could go up to 100K i.e. .V, or even to 1 million 
		numbers[8]=new RomanNumeral('.',5000,8);
		numbers[7]=new RomanNumeral('M',1000,7);		
		numbers[6]=new RomanNumeral('D',500,6);
		numbers[5]=new RomanNumeral('C',100,5);
		numbers[4]=new RomanNumeral('L',50,4);
		numbers[3]=new RomanNumeral('X',10,3);
		numbers[2]=new RomanNumeral('V',5,2);
		numbers[1]=new RomanNumeral('I',1,1);	
		numbers[0]=new RomanNumeral('o',0,0);	//to be the 'around' value 
	}

	//finds the smallest power of ten numeral greater than the value
	private static RomanNumeral findBase10(int value) throws Exception
	{
		// Only odd slots are checked, stepping through 1, 10, 100, 1000 and 10000; 47 stops at C
		// (100). Any value of 10000 or more falls through to the throw.
		for (int i=1;i<numbers.length;i+=2)
			if(value<numbers[i].value)
				return numbers[i];
		throw new Exception("out of bounds");
	}
	private static int append(StringBuffer result,int value) throws Exception
	{
		final RomanNumeral base10=findBase10(value);
		final RomanNumeral base5=numbers[base10.index-1];
		final RomanNumeral prevbase10=numbers[base10.index-2];
		
		// Each branch writes the leading digit d in units of prevbase10 and returns value minus d
		// units. For 87, base10 is C, base5 is L and prevbase10 is X, so it appends LXXX and
		// returns 7.
		if(value<2*prevbase10.value)
		{
			result.append(prevbase10.item);	
			return value-prevbase10.value;
		}		
		else if (value<3*prevbase10.value)
		{
			result.append(prevbase10.item);	
			result.append(prevbase10.item);	
			return value-2*prevbase10.value;
		}
		else if (value<4*prevbase10.value)
		{
			result.append(prevbase10.item);	
			result.append(prevbase10.item);
			result.append(prevbase10.item);
			return value-3*prevbase10.value;
		}
		else if(value<base5.value)
		{
			// Digit 4 uses the subtractive pair, so 40 appends XL and returns 0.
			result.append(prevbase10.item);		
			result.append(base5.item);	
			return value-4*prevbase10.value;
		}	
		else if(value<6*prevbase10.value)
		{
			result.append(base5.item);	
			return value-5*prevbase10.value;
		}
		else if(value<7*prevbase10.value)
		{
			result.append(base5.item);		
			result.append(prevbase10.item);	
			return value-6*prevbase10.value;
		}	
		else if(value<8*prevbase10.value)
		{
			result.append(base5.item);		
			result.append(prevbase10.item);	
			result.append(prevbase10.item);	
			return value-7*prevbase10.value;
		}	
		else if(value<9*prevbase10.value)
		{
			result.append(base5.item);		
			result.append(prevbase10.item);	
			result.append(prevbase10.item);	
			result.append(prevbase10.item);	
			return value-8*prevbase10.value;
		}	
		else
		{
			// Digit 9 is also subtractive: 987 appends CM and returns 87, and above 9000 the
			// table's '.' entry is written after M.
			result.append(prevbase10.item);		
			result.append(base10.item);	
			return value-9*prevbase10.value;
		}
	}
}
