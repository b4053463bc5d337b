/*
 * Supplies a speed limit per vehicle, with separate day and night limits for commercial vehicles
 * and for other vehicles. isDayOrNight decides whether it is day from sunrise and sunset at the
 * stored coordinates, widened by the tolerance on both sides. Limits are filled from properties or
 * from logging-position speed-limit data, and getData writes them back out as properties.
 */
package com.wellalin.traffic.common;

import bias.security.User;

import com.ixnovia.apputils.TProperties;
import com.ixnovia.apputils.TProperty;
import com.ixnovia.apputils.TPropertyType;
import com.ixnovia.math.time.SunriseSunset;

import java.util.Date;

public class TruckSpeedLimit  extends SpeedLimiter {
    private static final long serialVersionUID = 1L;

    private long tolerance;
    private double carLimitNight = 0;
    private double truckLimitDay = 100.0;
    private double truckLimitNight = 0;
    private double[] ll = new double[2];
    private double tz;

	/**
	 * Returns true when the time lies between sunrise minus the tolerance and sunset plus the
	 * tolerance, inclusive at both ends. For example, a tolerance of 600000 ms moves each edge by
	 * ten minutes.
	 */
	public static boolean isDayOrNight(double[] ll, double timeZone, long tolerance, java.util.Date time) {
		SunriseSunset _ssCalc = new SunriseSunset(ll[0], ll[1], time, timeZone);
		Date sr = _ssCalc.getSunrise();
		if(sr == null) return false;  // error: never daylight
		long _sr = sr.getTime() - tolerance;
		Date ss = _ssCalc.getSunset();
		if(ss == null) return true;  // error: never dark
		long _ss = ss.getTime() + tolerance;		
		long vehTime = time.getTime();
		if(vehTime >= _sr && vehTime <= _ss) return true;
		return false;
	}

    public double getLimit(Vehicle vehicle) {
      double result = 0;
    	if(vehicle.isCommercial() ) {
         // A night limit of 0, or one equal to the day limit, skips the sunrise calculation. For
         // example, trucks limited to 80 by day and 60 by night get 60 after the widened sunset.
         if(truckLimitNight == 0 || truckLimitDay == truckLimitNight) result = truckLimitDay;
            else result = isDayOrNight(ll, tz, tolerance, vehicle.getDate()) ? truckLimitDay : truckLimitNight;
    	} else {
         // Other vehicles use the inherited default limit as their day limit.
         if(carLimitNight == 0 || getDefaultLimit() == carLimitNight) result = getDefaultLimit();
		    else result = isDayOrNight(ll, tz, tolerance, vehicle.getDate()) ?  getDefaultLimit() : carLimitNight;
    	}
    	// A limit of 0 or below falls back to the default limit.
    	return result > 0 ? result : getDefaultLimit();
    }

    public double getTolerance(Vehicle vehicle) {
      return tolerance;
    }
    
	@Override
	public String getName(User user) {
		return "All trucks have reduced limits and an optional limit for night time";
	}

    public TProperties getData()  {
        TProperties result = new TProperties();
        // Each limit is written as a string with kilometres-per-hour units, under the same
        // property names that setData reads.
        TProperty p = new TProperty("limit_default", "Speed limit default (day)", Double.toString(super.getDefaultLimit()));
        p.setUnits(TPropertyType.kph);
        result.put(p);
        p = new TProperty("limit_default_night", "Speed limit default (night)", Double.toString(carLimitNight));
        p.setUnits(TPropertyType.kph);
        result.put(p);
        p = new TProperty("limit_trucks", "Speed limit default for trucks (day)", Double.toString(truckLimitDay));
        p.setUnits(TPropertyType.kph);
        result.put(p);
        p = new TProperty("limit_trucks_night", "Speed limit for trucks (night)", Double.toString(truckLimitNight));
        p.setUnits(TPropertyType.kph);
        result.put(p);
        p = new TProperty("limit_tolerance", "Speed limit tolerance", Double.toString(tolerance));
        p.setUnits(TPropertyType.kph);
        result.put(p);
        return result;
    }

    public void setData(TProperties value) throws Exception {
        double defLim = value.getProperty("limit_default").asDouble();
        setDefaultLimit(defLim);
        carLimitNight = value.getProperty("limit_default_night", defLim);
        truckLimitDay = value.getProperty("limit_trucks", defLim);
        truckLimitNight = value.getProperty("limit_trucks_night", defLim);
        // The tolerance is written as a decimal by getData, read back as a whole number, and
        // compared as milliseconds against times in isDayOrNight.
        tolerance = (long) value.getProperty("limit_tolerance").asDouble();
    }
    
    // Override this if you wish to apply special settings
    public void setData(LoggingPosition.SpeedLimitData sld)  {
    	// Unlike the property form, this also sets the coordinates and time zone used for sunrise
    	// and sunset.
    	setDefaultLimit(sld.getOverallDefaultLimit());
        carLimitNight = sld.getCarNight();
        truckLimitDay = sld.getTruckDay();
        truckLimitNight = sld.getTruckNight();
        // Sunrise and sunset are taken at the station, in the program's time zone.
        ll = sld.getLatLng();
        tz = TimeUtils.getOffset() / (double) TimeUtils.MSEC_IN_HOUR;
    }

}
