package com.caldelin.wim.culway;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * Represents one record as read from a CULWAY raw format file. Updated
 * extensively to allow use with different Culway formats Culway have made
 * changes to the tally format - this now uses a properties class which is
 * accessable via the obvious procedures.<br>
 * <br>
 * Util class used to convert raw strings in the form: + 2;90070166;00;3762;3801;3797;3784
 * 00 00 52 020002 11 000000 0000 0000 1300<br>
 * to a more usable form.<br>
 * <br>
 * ++ (Double + precedes s1)<br>
 * -- (Double - precedes s2)<br>
 */

public class CulwayRawTallyRec extends WimnetTally
{

	public static final String PROP_SL ="sl"; // signal level
	public static final String PROP_A2D ="a2d"; //  A2D over range
	public static final String PROP_S1S2 ="s1s2"; // s1 before s2
	public static final String PROP_S2S1 ="s2s1"; // s2 before s1
	public static final String PROP_G40AC ="g40ac"; // more then 40 axles
	public static final String PROP_L2AC ="l2ac"; // less then 2 axle count
	public static final String PROP_ST ="st"; //  strain threshold
	public static final String PROP_PS ="ps"; //  Power Supply
	public static final String PROP_QZ ="qz"; //  quiscent Zero
	public static final String PROP_CT ="ct"; //  car tally
	public static final String PROP_AS ="as"; //  axle speed
	public static final String PROP_SF ="sf"; //  steer foult
	public static final String PROP_LV ="lv"; //  logged vehicle
	public static final String PROP_DDLS ="ddls"; //  dcd  lock status
	public static final String PROP_CVWF ="cvwf"; //  cv wheight faultes - counted directly by dcd
	public static final String PROP_CVCF ="cvcf"; //  cv class faultes - counted directly by dcd
	public static final String PROP_CARF ="carf"; //  car faultes - counted directly by dcd
	public static final String PROP_STOR ="stor"; //  storage Errors - counted directly by dcd
	public static final String PROP_TALLY ="taly"; //  tally parsing Errors


	public static final int MAX_SIGNALS =40;
	public static final int MAX_SENSORS =4;

	protected String str;

	/**
	 *  indicates that there was a problem reading the tally line
	 */
	protected boolean hasError = false;

	public int rawFileOrderID =0;

	public CulwayRawTallyRec()
	{
	}

	/**
	 * Load the class with the raw string in constructor call
	 * @param line
	 * @throws BadTallyRecordException
	 */
	public CulwayRawTallyRec(String line) throws BadTallyRecordException
	{
		setTallyLine(line);
	}

	/**
	 * Parse the raw tally string.<br>
	 * <br>
	 * A typical tally line looks like this:<br>
	 * ++ 2;90070166;00;3762;3801;3797;3784 00 00 52 020002
	 * 11 000000 0000 0000 1300 <br>
	 * An alternative possible format looks like this:<br>
	 * ++ 19990703 0400:03.400 <br>
	 * 00 00 02 000008 29 000000 0000 0000 2725 <br>
	 * <br>
	 *
	 * @param line
	 *            raw string
	 * @throws BadTallyRecordException
	 */
	public void setTallyLine(String line) throws BadTallyRecordException
	{
		str = line;
		try
		{
			int decade =-1;
			try {
			   // The second character of the line is the last digit of the decade, used to pick
			   // the century before any date field is read; a non-digit there rejects the line.
			   decade = Integer.parseInt(line.substring(1,2));
			}
			catch (Exception e)
			{throw new BadTallyRecordException(line);}

			// Decade digits 7 to 9 are taken as the 1900s and 0 to 6 as the 2000s, so "+98..."
			// becomes "+1998..." and "+05..." becomes "+2005...".
			if (decade >6)
			{//first time = 19960112081609
			  line =  line.charAt(0) + "19" + line.substring(1);
			}
			else
			{// first time = 98112922235000
			    line =  line.charAt(0) + "20" + line.substring(1);
			}
			// Checked only after the century is inserted, so the raw line needs at least 12
			// characters to reach the hour field.
			if (line.length() < 14)
			   throw new BadTallyRecordException(line);
			// The offsets apply to the widened line: character 0 is the record marker, then
			// yyyyMMddHH occupies positions 1 to 10.
			int	Year = Integer.parseInt(line.substring(1,5));
			int	Month = Integer.parseInt(line.substring(5,7));
			int	Day = Integer.parseInt(line.substring(7,9));
			int	Hour = Integer.parseInt(line.substring(9,11));
			GregorianCalendar gc = TimeUtils.newCalendar(Year, (Month-1), Day, Hour, 0, 0, 0);
			// Shifting back one hour means a tally stamped 01 on a given day is stored as 00 of
			// that day, and one stamped 00 moves to 23 of the previous day.
			gc.add(Calendar.HOUR_OF_DAY, -1); // zero hour is in fact the previous hour
			super.setTime(gc.getTimeInMillis());
		}
		catch (Exception ex)
		{
			// A BadTallyRecordException from the century check is rethrown as is; any other parse
			// or calendar failure is reported with the unmodified input line.
			if (ex instanceof BadTallyRecordException)
			   throw (BadTallyRecordException) ex;
			throw new BadTallyRecordException(str);

		}
		// Field parse failures here do not reject the record: the time is already set, hasError is
		// raised and the tally error property is set to 1, so setters reached before the failure
		// keep their values.
		try {
			for(int a=0;a<MAX_SENSORS;a++)
				this.setQuiescentZero(a,CRDVehicleRec.Decode64(line.substring(13+(a*2),13+(a*2)+2), 2));
			this.setSignalLevel(CRDVehicleRec.Decode64(line.substring(21,23), 2));
			this.setS1_S2(CRDVehicleRec.Decode64(line.substring(23,25), 2));
			this.setS2_S1(CRDVehicleRec.Decode64(line.substring(25,27), 2));
			this.setExceeded40Axles(CRDVehicleRec.Decode64(line.substring(27,29), 2));
			this.setLess_2_AxleCount(CRDVehicleRec.Decode64(line.substring(29,31), 2));
			this.setAxle_Speed(CRDVehicleRec.Decode64(line.substring(31,33), 2));
			this.setReverseVehicles(CRDVehicleRec.Decode64(line.substring(33,35), 2));
			this.setCarTally(CRDVehicleRec.Decode64(line.substring(35,37), 2));
			this.setPowerSupply(CRDVehicleRec.Decode64(line.substring(37,39), 2));
			this.setA2DOverrange(CRDVehicleRec.Decode64(line.substring(39,41), 2));
			this.setStrainThreshold(CRDVehicleRec.Decode64(line.substring(41,43), 2));
			this.setLoggedVehCount(CRDVehicleRec.Decode64(line.substring(43,45), 2));
			this.setSteerFaults(CRDVehicleRec.Decode64(line.substring(45,47), 2));
		} catch (Exception ex) {
			hasError = true;
			this.setProperty(PROP_TALLY, 1);
		}

	}

	/**
	 * Class 1 is the car tally, and class 13 is the sum of all tallied faults.
	 */
	public int getClass1()
	{
		return getCarTally();
	}



	public int getClass13()
	{
		return getTalliedVehicleFaults();
	}

	/**
	 * Power supply counts are added to the class and weight fault totals here, so they are part of
	 * the class 13 count but of neither subtotal.
	 */
	public int getTalliedVehicleFaults()
	{
		return getTalliedClassFaults() + getTalliedWeightFaults() +
					  getPowerSupply();
	}


	public int getTalliedClassFaults()
	{
		int result = 0;
		result += getS1_S2();
		result += getS2_S1();
		result += getExceeded40Axles();
		result += getLess_2_AxleCount();
		result += getAxle_Speed();
		result += getReverseVehicles();
		return result;
	}

	public int getTalliedWeightFaults()
	{
		int result = 0;
		result += getA2DOverrange();
		result += getStrainThreshold();
		result += getSteerFaults();
		return result;
	}

	public String toString()
	{
		return str;
	}

	public boolean hasError()
	{
		return hasError;
	}

	/**
	 * Parses the space-separated decimal form; unlike setTallyLine the time is not shifted back an
	 * hour, and any failure only sets hasError without recording a tally error.
	 */
	public void setDCDString(String str)
	{//+ 19981129 0423:14.035 00 00 50 020101 09 000000 0000 0000 8000 :::
		//0000 0008 0000 0:::0000 0000 0000 0000:::::::::
		try
		{
			this.str= str;
			SimpleDateFormat m_DateFormat = TimeUtils.simpleDateFormat("yyyyMMdd HHmm:ss.SSS");

			// A leading 9 is taken as 19xx and a leading 0 as 20xx; any other digit leaves the
			// year as written, which then needs four digits to parse.
			if (str.charAt(1) == '9')
			{
				str =  str.charAt(0) + "19" + str.substring(1);
			}
			if (str.charAt(1) == '0')
			{
				str =  str.charAt(0) + "20" + str.substring(1);
			}

			// Characters 1 to 19 hold "yyyyMMdd HHmm:ss.SSS"; setTime then drops the minutes,
			// seconds and milliseconds.
			setTime(m_DateFormat.parse(str.substring(1,20)));
			// Skips the timestamp and the separator after it so the tokenizer starts at the first
			// sensor field.
			str = str.substring(22);
			StringTokenizer st = new StringTokenizer(str," ");
			for (int i=0; i <MAX_SENSORS; i++)
			{
				int tempInt = Integer.parseInt(st.nextToken());
				setQuiescentZero(i, tempInt);
			}
			int tempInt = Integer.parseInt(st.nextToken());
			this.setSignalLevel(tempInt);
			tempInt = Integer.parseInt(st.nextToken());
			this.setS1_S2(tempInt);
			tempInt = Integer.parseInt(st.nextToken());
			this.setS2_S1(tempInt);
			tempInt = Integer.parseInt(st.nextToken());
			this.setExceeded40Axles(tempInt);
			tempInt = Integer.parseInt(st.nextToken());
			this.setLess_2_AxleCount(tempInt);
			tempInt = Integer.parseInt(st.nextToken());
			this.setAxle_Speed(tempInt);
			tempInt = Integer.parseInt(st.nextToken());
			this.setReverseVehicles(tempInt);
			tempInt = Integer.parseInt(st.nextToken());
			this.setCarTally(tempInt);
			tempInt = Integer.parseInt(st.nextToken());
			this.setPowerSupply(tempInt);
			tempInt = Integer.parseInt(st.nextToken());
			this.setA2DOverrange(tempInt);
			tempInt = Integer.parseInt(st.nextToken());
			this.setStrainThreshold(tempInt);
			tempInt = Integer.parseInt(st.nextToken());
			this.setLoggedVehCount(tempInt);
			tempInt = Integer.parseInt(st.nextToken());
			this.setSteerFaults(tempInt);

		} catch (Exception ex) {
			hasError = true;
		}
	}

	/**
	 * Get the quiescent zero for the given sensor.
	 * @param sensor - sensor index
	 * @return quiescent zero value
	 */
	public int getQuiescentZero(int sensor)
	{
		// The sensor index is appended to the key, so sensor 2 is stored under "qz2".
		return getProperty(PROP_QZ + sensor);
	}

	public void setQuiescentZero(int sensor,  int value)
	{
		this.setProperty(PROP_QZ + sensor, value);
	}

	public int getSignalLevel()
	{
		return getProperty(PROP_SL);
	}

	public void setSignalLevel(int value)
	{
		this.setProperty(PROP_SL, value);
	}

	public int getS1_S2()
	{
		return getProperty(PROP_S1S2);
	}

	public void setS1_S2(int value)
	{
		this.setProperty(PROP_S1S2, value);
	}

	public int getS2_S1()
	{
		return getProperty(PROP_S2S1);
	}

	public void setS2_S1(int value)
	{
		this.setProperty(PROP_S2S1, value);
	}

	public int getExceeded40Axles()
	{
		return getProperty(PROP_G40AC);
	}

	public void setExceeded40Axles(int value)
	{
		this.setProperty(PROP_G40AC, value);
	}

	public int getLess_2_AxleCount()
	{
		return getProperty(PROP_L2AC);
	}

	public void setLess_2_AxleCount(int value)
	{
		this.setProperty(PROP_L2AC, value);
	}

	public int getAxle_Speed()
	{
		return getProperty(PROP_AS);
	}

	public void setAxle_Speed(int value)
	{
		this.setProperty(PROP_AS, value);
	}

	public int getReverseVehicles()
	{
		return getProperty("rv");
	}

	public void setReverseVehicles(int value)
	{
		this.setProperty("rv", value);
	}

	public int getCarTally()
	{
		return getProperty(PROP_CT);
	}

	public void setCarTally(int value)
	{
		this.setProperty(PROP_CT, value);
	}

	public int getPowerSupply()
	{
		return getProperty(PROP_PS);
	}

	public void setPowerSupply(int value)
	{
		this.setProperty(PROP_PS, value);
	}

	public int getA2DOverrange()
	{
		return getProperty(PROP_A2D);
	}

	public void setA2DOverrange(int value)
	{
		this.setProperty(PROP_A2D, value);
	}

	public int getStrainThreshold()
	{
		return getProperty(PROP_ST);
	}

	public void setStrainThreshold(int value)
	{
		this.setProperty(PROP_ST, value);
	}

	public int getSteerFaults()
	{
		return getProperty(PROP_SF);
	}

	public void setSteerFaults(int value)
	{
		this.setProperty(PROP_SF, value);
	}

	public int getLoggedVehCount()
	{
		return getProperty(PROP_LV);
	}

	public void setLoggedVehCount(int value)
	{
		this.setProperty(PROP_LV, value);
	}

	public int getStorageErrors()
	{
		return getProperty(PROP_STOR);
	}


	public int getTallyErrors()
	{
		return getProperty(PROP_TALLY);
	}

	/**
	 * When a logged vehicle count is present, the total is the logged
	 * vehicles plus the car tally plus the tallied faults.
	 */
	public int getVehCount()
	{

		// The -1 default tells an unset logged count apart from a logged count of zero; only when
		// it was set is the total built from logged vehicles, car tally and tallied faults.
		int lvc = super.getProperty(PROP_LV,-1);
		if(lvc== -1)
		{
			return super.getVehCount();
		}
		else
		{
			return this.getLoggedVehCount() + getCarTally() + getTalliedVehicleFaults();

		}
	}

	/**
	 * We add one hour because the DCD starts with
	 * hour 1 (we use 0)
	 */
	public void addOneHour()
	{
		this.setTime(this.getTime() + TimeUtils.MSEC_IN_HOUR );
	}

	/**
	 * We take an our off because the DCD starts with
	 * hour 1 (we use 0)
	 */
	public void removeOneHour()
	{
		this.setTime(this.getTime() - TimeUtils.MSEC_IN_HOUR );
	}

	/**
	 * so we can set the minute information to zero.
	 */
	public void setTime(Date d)
	{
		// Every time set through a Date is truncated to the start of its hour, so tally records
		// always fall on hour boundaries.
		GregorianCalendar gc = TimeUtils.newCalendar(d.getTime());
		gc.set(Calendar.MINUTE,0);
		gc.set(Calendar.SECOND,0);
		gc.set(Calendar.MILLISECOND,0);
		super.setTime(gc.getTimeInMillis());
	}

	/**
	 * Unset properties read as 0, so absent counters add nothing to the fault totals.
	 */
	private int getProperty(String prop)
	{
		return super.getProperty(prop, 0);
	}


	public void setDDLInfo(int ddls,
							        int cvClassErrors,
									  int cvWeightErrors,
									  int carErrors,
									  int storeErrors)
	{
		this.setProperty(PROP_DDLS, ddls);
		this.setProperty(PROP_CVCF, cvClassErrors);
		this.setProperty(PROP_CVWF, cvWeightErrors);
		this.setProperty(PROP_CARF, carErrors);
		this.setProperty(PROP_STOR, storeErrors);
	}






}
