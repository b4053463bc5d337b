package com.caldelin.wim.culway;

import com.wellalin.traffic.ThrowWimnetException;

import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Container for the various calibration factors used by the Culway algorithm and its configuration.
 */

public class CulwayCalibrationFactors
{
	/**
	 * Field defaults hold until a file or map supplies a value; a key missing from the input
	 * leaves the default in place.
	 */
	private double detectorSpacing = 10.0;
	/**
	 * The float literals widen to double, so sensitivity holds the float nearest 0.002 rather than
	 * exactly 0.002.
	 */
	private double sensitivity = 0.002f;
	private double nonLinearPower = 1.0f;
	private double steerFactor = 1.0f;
	private double influenceLength = 2.0;
	private double groupSeperationDistance = 2.1;
	private boolean useComplexLongitudinalUIL = false;
	private double carThresh = 3200.0;
	/**
	 * Fixed at 2000 entries; the map loader also caps parsed values at 2000 and leaves unfilled
	 * slots at zero.
	 */
	private int[] complexUIL = new int[2000];

	public CulwayCalibrationFactors()
	{
	}

	/**
	 * Loads a properties file and applies it through putAll(Map); the stream is closed even if
	 * loading or parsing throws.
	 */
	public CulwayCalibrationFactors(String paramfile) throws Exception
	{
		FileInputStream in = new FileInputStream(paramfile);
		Properties props = new Properties();

		try
		{
			props.load(in);
			putAll(props);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Despite the name, this rejects values equal to the minimum as well as below it, since the
	 * test is "<=".
	 */
	private void assertValueTooLow(String name, double value, double min)
			throws Exception
	{
		if (value <= min)
			throw new IllegalArgumentException(name
					+ " must be great than " + min);
	}

	/**
	 * Checks only five factors; group separation, car threshold and the complex UIL are never
	 * range checked.
	 */
	public void assertReasonable() throws Exception
	{
		// Each factor must be strictly above its floor, e.g. a detector spacing of exactly 1.0
		// fails.
		assertValueTooLow(CulwayConst.CAL_DETECTOR, detectorSpacing, 1.0);
		assertValueTooLow(CulwayConst.CAL_SENSITIVITY, sensitivity, 1.0e-6);
		assertValueTooLow(CulwayConst.CAL_NLP, nonLinearPower, 0.1);
		assertValueTooLow(CulwayConst.CAL_STEER, steerFactor, 0.01);
		assertValueTooLow(CulwayConst.CAL_INFLUENCE, influenceLength, 0.02);
	}

	/**
	 * Copies every field, but the complex UIL array is shared by reference, so later edits to it
	 * show in both objects.
	 */
	public void putAll(CulwayCalibrationFactors other)
	{
		setDetectorSpacing(other.getDetectorSpacing());
		setInfluenceLength(other.getInfluenceLength());
		setNonLinearPower(other.getNonLinearPower());
		setSensitivity(other.getSensitivity());
		setSteerFactor(other.getSteerFactor());
		setCarThresh(other.getCarThresh());
		setUseComplexLongitudinalUIL(other.getUseComplexLongitudinalUIL());
		setComplexUIL(other.getComplexUIL());
		setGroupSeperationDistance(other.getGroupSeperationDistance());
	}

	/**
	 * On bad text this reports the property by name through ThrowWimnetException; the 0.0 return
	 * is reached only if that call returns normally.
	 */
	private double parseDouble(String name, String value) throws Exception
	{
		try
		{
			return Double.parseDouble(value);
		}
		catch (Exception ex)
		{
			ThrowWimnetException.propertyNotFound(name);
			return 0.0;
		}
	}
	
	/**
	 * addInto. Add to the Map file values.
	 * @param map
	 */
	public void addInto(Map map)
	{
		map.put(CulwayConst.CAL_SENSITIVITY, Double.toString(getSensitivity()));
		map.put(CulwayConst.CAL_INFLUENCE, Double.toString(getInfluenceLength()));
		map.put(CulwayConst.CAL_NLP, Double.toString(getNonLinearPower()));
		map.put(CulwayConst.CAL_STEER, Double.toString(getSteerFactor()));
		map.put(CulwayConst.CAL_DETECTOR, Double.toString(getDetectorSpacing()));
	}

	/**
	 * Keys absent from the map keep their current values; each present key is parsed and applied
	 * in turn, so a failure partway leaves earlier fields already changed.
	 */
	public void putAll(Map map) throws Exception
	{
		// Retrieve the various values from the Map if they exist. Use the String of the constant.
		String text = null;
		text = (String) map.get(CulwayConst.CAL_SENSITIVITY);
		if (text != null) {setSensitivity(parseDouble(CulwayConst.CAL_SENSITIVITY, text));}
		
		text = (String) map.get(CulwayConst.CAL_INFLUENCE);
		if (text != null) {setInfluenceLength(parseDouble(CulwayConst.CAL_INFLUENCE, text));}
		
		text = (String) map.get(CulwayConst.CAL_NLP);
		if (text != null) {setNonLinearPower(parseDouble(CulwayConst.CAL_NLP, text));}
		
		text = (String) map.get(CulwayConst.CAL_STEER);
		if (text != null) {setSteerFactor(parseDouble(CulwayConst.CAL_STEER, text));}
		
		text = (String) map.get(CulwayConst.CAL_DETECTOR);
		if (text != null) {setDetectorSpacing(parseDouble(CulwayConst.CAL_DETECTOR, text));}
		
		text = (String) map.get(CulwayConst.GRP_SEP_DIST);
		if (text != null) {setGroupSeperationDistance(parseDouble(CulwayConst.GRP_SEP_DIST, text));}
		
		text = (String) map.get(CulwayConst.CAL_CAR_THRESH);
		if (text != null) {setCarThresh(parseDouble(CulwayConst.CAL_CAR_THRESH, text));}
		
		text = (String) map.get(CulwayConst.CAL_USECOMPLEXUIL);
		// Boolean.valueOf gives true only for "true" in any case; any other text gives false.
		if (text != null) {setUseComplexLongitudinalUIL(Boolean.valueOf(text));}
		
		text = (String) map.get(CulwayConst.CAL_COMPLEXUILVALUES);
		if (text != null) 
		{
			// Comma separated integers fill the array from index 0; tokens beyond 2000 are
			// ignored, and a non-integer token throws NumberFormatException, not the property
			// error.
			int index = 0;
			int[] theUIL = new int[2000];
			StringTokenizer tokenizer = new StringTokenizer(text, ",");
			
			while (tokenizer.hasMoreTokens() && index < theUIL.length) 
			{
				theUIL[index++] = Integer.parseInt(tokenizer.nextToken());
			}
			setComplexUIL(theUIL);
		}
	}

	public double getDetectorSpacing()
	{
		return detectorSpacing;
	}

	/* Sets the detectorSpacing value. */
	public void setDetectorSpacing(double value)
	{
		detectorSpacing = value;
	}

	/* Returns the value of the non dim steering factor for the site. */
	public double getSteerFactor()
	{
		return steerFactor;
	}

	/* Sets the non dim steering factor for the site. */
	public void setSteerFactor(double value)
	{
		steerFactor = value;
	}

	public double getInfluenceLength()
	{
		return influenceLength;
	}

	/* Sets the influenceLength value. */

	public void setInfluenceLength(double value)
	{
		influenceLength = value;
	}

	/**
	 * Returns the value of the group seperation distance.
	 * 
	 * @return Returns the groupSeperationDistance.
	 */
	public double getGroupSeperationDistance()
	{
		return groupSeperationDistance;
	}

	/**
	 * Sets the value of the group seperation distance.
	 * 
	 * @param value The groupSeperationDistance to set.
	 */
	public void setGroupSeperationDistance(double value)
	{
		groupSeperationDistance = value;
	}

	public double getSensitivity()
	{
		return sensitivity;
	}

	/* Sets the sensitivity value. */
	public void setSensitivity(double value)
	{
		sensitivity = value;
	}

	public double getNonLinearPower()
	{
		return nonLinearPower;
	}

	/* Sets the exponential power (non linear) factor for the site. */
	public void setNonLinearPower(double value)
	{
		nonLinearPower = value;
	}

	/**
	 * @return Returns the useComplexLongitudinalUIL.
	 */
	public boolean getUseComplexLongitudinalUIL()
	{
		return useComplexLongitudinalUIL;
	}

	/**
	 * @param value The useComplexLongitudinalUIL to set.
	 */
	public void setUseComplexLongitudinalUIL(boolean value)
	{
		useComplexLongitudinalUIL = value;
	}

	/**
	 * @return Returns the complexUIL.
	 */
	public int[] getComplexUIL()
	{
		return complexUIL;
	}

	/**
	 * @param value The complexUIL to set.
	 */
	public void setComplexUIL(int[] value)
	{
		complexUIL = value;
	}

	/**
	 * @return Returns the carThresh.
	 */
	public double getCarThresh()
	{
		return carThresh;
	}

	/**
	 * @param value The carThresh to set.
	 */
	public void setCarThresh(double value)
	{
		carThresh = value;
	}

	/**
	 * Lists only four factors; spacing, group separation, car threshold and UIL are left out.
	 */
	public String toString()
	{
		String result = "Sensitivity    = " + getSensitivity()
				+ "\n";
		result += "Power Factor   = " + getNonLinearPower()
				+ "\n";
		result += "Unit Influence = " + getInfluenceLength()
				+ "\n";
		result += "Steer Constant = " + getSteerFactor() + "\n";
		return result;
	}
}
