/*
 * Turns tally records and vehicles into single text lines in a DCD-style layout. formatTallyRec
 * writes a '{' line with the tally time and every count, space-separated; format writes a '$' or
 * '?' vehicle line of padded fields, group masses, axle spacings, group axle counts, length bins
 * and class codes from the supplied calculator; formatComment builds quote-led lines. The date
 * formats are shared state that set2DigitYear replaces, so it changes only lines formatted after
 * it is called.
 */
package com.caldelin.wim.culway;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DCDFormatter
{

	/**
	 * Used for both tally and vehicle timestamps.
	 */
	private SimpleDateFormat time = TimeUtils.simpleDateFormat("yyyyMMdd HHmm:ss.SSS");
	private SimpleDateFormat commenttime = TimeUtils.simpleDateFormat("yyyyMMdd HHmm:ss");
	private DecimalFormat speed_fm = null;
	private DecimalFormat groupmass_fm = null;
	private DecimalFormat axlespace_fm = null;
	private DecimalFormat esa_fm = null;
	/**
	 * Called in format for the legal load class and its code.
	 */
	private CulwayLegalLoadCalculator  llc = null;

	public DCDFormatter(CulwayLegalLoadCalculator  llc)
	{
		this.llc = llc;
		speed_fm = new DecimalFormat("0");
		groupmass_fm = new DecimalFormat("0.0");
		axlespace_fm = new DecimalFormat("0.00");
		esa_fm = new DecimalFormat("0.0");
	}

public String formatTallyRec(CulwayRawTallyRec rec)
{//{ 19981129 3367 3305 3302 3331 00 36 02 00 01 00 ...

		StringBuffer res= new StringBuffer();

		res.append('{');
		// Adds back the hour that setTallyLine subtracts when parsing, so the written hour matches
		// the raw line.
		res.append(time.format(new Date(rec.getTime() + TimeUtils.MSEC_IN_HOUR)));
		for (int i = 0; i < rec.MAX_SENSORS; i++)
		{
			res.append(' ');
			res.append(rec.getQuiescentZero(i));
		}
		res.append(' ');
		res.append(rec.getSignalLevel());
		res.append(' ');
		res.append(rec.getS1_S2());
		res.append(' ');
		res.append(rec.getS2_S1());
		res.append(' ');
		res.append(rec.getExceeded40Axles());
		res.append(' ');
		res.append(rec.getLess_2_AxleCount());
		res.append(' ');
		res.append(rec.getAxle_Speed());
		res.append(' ');
		res.append(rec.getReverseVehicles());
		res.append(' ');
		res.append(rec.getCarTally());
		res.append(' ');
		res.append(rec.getPowerSupply());
		res.append(' ');
		res.append(rec.getA2DOverrange());
		res.append(' ');
		res.append(rec.getStrainThreshold());
		res.append(' ');
		res.append(rec.getLoggedVehCount());
		res.append(' ');
		res.append(rec.getSteerFaults());
return res.toString();
	}

	/**
	 * use the 2 digit year
	 * @param value
	 */
	public void set2DigitYear(boolean value)
	{
		// Swaps both formats together, so tally, vehicle and comment lines keep the same year
		// width.
		if(value)
		{
			time = TimeUtils.simpleDateFormat("yyMMdd HHmm:ss.SSS");
			commenttime = TimeUtils.simpleDateFormat("yyMMdd HHmm:ss");
		}
		else
		{
			time = TimeUtils.simpleDateFormat("yyyyMMdd HHmm:ss.SSS");
			commenttime = TimeUtils.simpleDateFormat("yyyyMMdd HHmm:ss");
		}
	}

	/**
	 * Create a timestamped comment string for DCD output
	 * @param datetime
	 * @param comment
	 * @return formatted comment string
	 */
public String formatComment(long datetime, String comment)
	{
	// Timestamped form has no space after the quote, while the untimed form below has one.
	return "\"" + commenttime.format(new Date(datetime)) + " " + comment;
	}

/**
	 * Create a comment string for DCD output
	 * @param comment
	 * @return formatted comment string
	 */
public String formatComment(String comment)
	{
	return "\" " + comment;
	}

public String format(Vehicle vehicle) throws Exception
{

		if (vehicle == null)
			return null;
		StringBuffer res = new StringBuffer();
		// Vendor status 0 gives '$'; any other value gives '?'.
		if (vehicle.getVendorstatus() == 0)
			res.append('$');
		else
			res.append('?');

		res.append(time.format(vehicle.getDate()));
		res.append(' ');
		// Keeps this field two characters wide: 7 gives " 7", 42 gives "42", and 150 is capped to
		// "99".
		if (vehicle.getVehiclesAhead() < 10)
		{
			res.append(' ');
			res.append(vehicle.getVehiclesAhead());

		}
		else if (vehicle.getVehiclesAhead() < 100)
		{
			res.append(vehicle.getVehiclesAhead());

		}
		else
			res.append("99");
		// Speed is unsigned, rounded to a whole number and right-aligned to four characters: 85.6
		// gives "86", written as "  86".
		String speed = speed_fm.format(Math.abs(vehicle.getSpeed()));
		for (int i = 0; i < 4 - speed.length(); i++)
		{
			res.append(' ');
		}
		res.append(speed);

		res.append(' ');
		if (vehicle.numberOfAxles() < 10)
			res.append('0');
		res.append(vehicle.numberOfAxles());
		// Groups are derived when none exist, before their count and the group loops below use
		// them.
		if(vehicle.numberOfGroups() == 0)
			vehicle.reclassifyGroups();
		if (vehicle.numberOfGroups() < 10)
			res.append('0');
		res.append(vehicle.numberOfGroups());
		res.append(' ');
		// Right-aligns gross mass to five characters: 12.3 stays "12.3" plus one space, 5.0 gets
		// two spaces.
		String mass = this.groupmass_fm.format(vehicle.grossMass());
		if (mass.length() < 5)
			res.append(' ');
		if (mass.length() < 4)
			res.append(' ');
		res.append(mass);
		for (int i = 0; i < vehicle.numberOfGroups(); i++)
		{
			res.append(' ');
			mass = this.groupmass_fm.format(vehicle.getGroup(i).getMass());
			if (mass.length() < 4)
				res.append(' ');
			res.append(mass);
		}
		res.append(" :");
		// Starts at index 1, so a three-axle vehicle writes two spacings.
		for (int i = 1; i < vehicle.numberOfAxles(); i++)
		{ // axle spacing
			res.append(' ');
			res.append(axlespace_fm.format(vehicle.getAxle(i).getSpacing()));
		}

		res.append(' ');
		// Axle counts per group are joined with no separator, e.g. groups of 1 and 2 give "12".
		for (int i = 0; i < vehicle.numberOfGroups(); i++)
		{
			res.append(vehicle.getGroup(i).numberOfAxles());
		}

		res.append(' ');
		for (int i = 1; i < vehicle.numberOfAxles(); i++)
		{ // length bins
			res.append(getLengthBin( vehicle.getAxle(i).getSpacing()));
		}

		res.append(' ');
		res.append(esa_fm.format(vehicle.getESA()));

		res.append(' ');
		// Writes the legal load class code, then the vehicle class padded to two digits.
		int loadclass = this.llc.getVehicleClass(vehicle);
		res.append(this.llc.getVehicleCode(loadclass)); //DCD Legal Load Class Code

    int vehclass = vehicle.getVehicleClass();
		if (vehclass < 10)
		res.append('0');
    res.append(vehclass);//DCD Classification

        return res.toString();
	}

/**
 * Bounds are exclusive: 4.2 gives 'M', while exactly 8.5 gives 'X'.
 */
private char getLengthBin(double space)
{
	if(space < 3)
		return 'S';
	if(space < 5)
		return 'M';
	if(space < 7.5)
		return 'L';
	if(space < 8.5)
		return 'V';
	return 'X';
}

}
