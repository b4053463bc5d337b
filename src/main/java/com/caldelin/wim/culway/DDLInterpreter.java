package com.caldelin.wim.culway;

import com.wellalin.traffic.common.Vehicle;

/**
 * Derives axle counts, masses, lengths and speed from a CulwayDDLRec; set must be called before
 * any other query.
 */
public class DDLInterpreter {

	private CulwayDDLRec ddl;
	private CulwayCalibrationFactors cal;
	private double BASE_MASS;
	private double rescueSpeed;
	
	public DDLInterpreter(double baseMass, double rescueSpeed, CulwayCalibrationFactors cal) {
		this.cal = cal;
		this.BASE_MASS = baseMass;
		this.rescueSpeed = rescueSpeed;
	}
	
	public void set(CulwayDDLRec rec) {
		this.ddl = rec;
	}
	
	/**
	 * More than three axles or a weight error is commercial. With equal sensor counts, a two-axle
	 * vehicle counts only when its spacing exceeds 3.2; otherwise the first axle mass is checked
	 * against BASE_MASS.
	 */
	public boolean isCommercial() {
        if (this.numAxles() > 3) {
            return true;
        }
        // if we have a weight error on the rec, then its comm anyway
        if (ddl.weightError()) {
            return true;
        }
        // check each axle to see if its commercial
        // same axle count on both sensors
        if (ddl.S2 == ddl.S1) {
            if (numAxles() == 2) {
                return (axleLength(1) / 1000 > 3.2);
            } else {
                return (axleMass(0) >= BASE_MASS);
            }
        } else if (ddl.S2 > 0) {
            for (int i=0; i < ddl.S2; i++) {
                if (axleMass(i) >= BASE_MASS) {
                    return true;
                }
            }
        }
        return false;
	}

    /**
     * This method will determine if a vehicle is "unknown" and "not commercial".
     * @return true if this vehicle is "unknown" and "not commercial"
     */
	public boolean isUnknownAndNotCommercial()
	{
        if (numAxles() > 3)
            return false;
        else if (ddl.S2 == 0)
            return true;
        else
            return false;
	}

	/**
	 * The larger of the two sensor axle counts.
	 */
	public int numAxles() {
		return ddl.S2 > ddl.S1 ? ddl.S2 : ddl.S1;	
	}

	/*
	 * time taken by the given axle to pass from the first to the second sensor
	 */
	public int axleTimeToCross(int axle) {
		return ddl.S2_times[axle] - ddl.S1_times[axle];
	}
	public int interAxleTime(int axle) {
		return ddl.S2_times[axle] - ddl.S2_times[axle-1];
	}

	/**
	 * Calculate axle mass.
	 * @param axle
	 * @return The mass of this axle
	 */
	
	public double axleMass(int axle) {
        // Averages four strain channels less their zero offsets. A channel that fails still counts
        // in the divisor of 4.
        double sum = 0;
        for (int i = 0; i < 4; i++) {
        	try {
				int inc = (ddl.strains[i][axle]) - ddl.qzeros[i];
	            sum += inc;
			} catch (Exception e) {
			}
        }
        return sum / 4 * cal.getSensitivity(); // TODO check 4 must be implemented by site property
        
        /*
         * sum all strains for this axle on all channels
         * take mean value
         * convert to mass using calibration factor
         */
	}

	
    public double axleLength(int axle)
    {
        try
        {
            return Math.abs(getSpeed() * interAxleTime(axle));
        }
        catch (Exception ex)
        {
            return 0;
        }
    }
	/**
	 * Return speed in m/s
	 */
    public double getSpeed()
    {
        try
        {
            // Detector spacing over crossing time in ms, times 1000. Zero is returned only if the
            // calibration or record is null; integer division by a zero crossing time throws
            // instead.
            return cal.getDetectorSpacing() / this.axleTimeToCross(0) * 1000;
        }
        catch (NullPointerException ex)
        {
            return 0;
        }
    }

    /**
     * Builds a vehicle from the record, using the defaults for missing or implausible spacings and masses.
     * @param defaultAxleSpacing
     * @param defaultAxleMass
     * @throws Exception
     */
	public Vehicle rescueVehicle(double defaultAxleSpacing, double defaultAxleMass) throws Exception {
		// A single-axle record is widened to two axles, and a zero speed falls back to
		// rescueSpeed.
		int naxles = numAxles();
    	double speed = this.getSpeed() * 3.6;
    	if (speed == 0) speed = this.rescueSpeed;
		if (naxles == 1) naxles = 2;
    	Vehicle result = new Vehicle(naxles);
    	result.setSpeed(speed);
		result.getAxle(0).setMass(this.axleMass(0));
		for (int i = 1; i < naxles; i++) { // axlespacing is relative to preceding axle...
			// Spacings that are not positive or exceed 50 after dividing by 1000 are replaced by
			// the default, as are non-positive masses.
			double spacing = (this.axleLength(i) / 1000);
			if (spacing <= 0) spacing = defaultAxleSpacing;
			if (spacing > 50) spacing = defaultAxleSpacing;
			double mass = this.axleMass(i);
			if (mass <= 0) mass = defaultAxleMass;
			result.getAxle(i).setSpacing(spacing);
			result.getAxle(i).setMass(mass);
		}
		result.setTime(ddl.time);
		return result;
	}
	
}
