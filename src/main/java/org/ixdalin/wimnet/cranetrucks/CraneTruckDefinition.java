package org.ixdalin.wimnet.cranetrucks;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleClassification;
import com.wellalin.traffic.common.VehicleClassificationSuperType;

/**
 * Base for a crane truck that is matched by axle count, axle spacings within 0.2 m and a mass
 * close to tare.
 */
public abstract class CraneTruckDefinition extends VehicleClassification {
	private String manufacturer, model;
	private double[] spacings, masses;
	private double tareMass = 0;
	
	/** set the weight and inter-axle arrays!  Also sets total vehicle tare weight */
	protected void setAxleInfo(double[] tareMasses, double[] spacings) {
	  this.masses = tareMasses;
	  this.spacings = spacings;
	  double wbase = 0; 
	  for (double s : spacings) wbase += s;
	  for (double m : tareMasses) tareMass += m;
	  super.setMinMaxAxles(masses.length, masses.length);
	  // Wheelbase range is the spacing sum plus or minus the tolerance, e.g. 4.75 gives 4.55 to
	  // 4.95.
	  super.setMinMaxWheelbase(wbase - matchingSpacingTolerance, wbase + matchingSpacingTolerance);
	  super.setAverageAxlesPerVehicle(masses.length);
	}
	
	public CraneTruckDefinition(String man, String mod) {
	  super(man + " " + mod);
	  this.manufacturer = man;
	  this.model = mod;
	  this.superType = VehicleClassificationSuperType.single_unit_trucks;
	}
	
	/** returns a unique ID (eg 41) whose leading digits are the number of axles
	 * and whose last digit tells apart vehicles with the same axle count.
	 */
	public abstract int getCraneTruckId();
	
	public final String getManufacturer() { return manufacturer; }
	public final String getModel() { return model; }
	public final int numberOfAxles() { return masses.length; }
	public final double getTareMass() { return tareMass; }
	public abstract double getWidth();
	public abstract double getHeight();
	public abstract double getLength();
	public double getLegalMass() { return 0; }

	/** in meters */
	private double matchingSpacingTolerance = 0.2;
	
	/** fraction (from 0 to 1.0) of tare mass substracted which indicates 'yes' */
	private double matchingMassTolerance = 0.05;
	
  /**
   * Spacing i-1 is compared with axle i because the first axle has no spacing in front of it.
   */
  public final boolean matches(Vehicle vehicle) throws Exception {
  	if (vehicle.numberOfAxles() != masses.length) return false;
		for (int i=1; i<vehicle.numberOfAxles(); i++) {
    	double spacingDiff = Math.abs(vehicle.getAxle(i).getSpacing() - spacings[i-1]);
			if (spacingDiff > matchingSpacingTolerance) {
	    	return false;
	    }
    }
		// Only a lower mass bound applies, e.g. a tare of 47.7 accepts any mass above 45.315.
		double ratio = vehicle.getMass() / getTareMass();
		return ratio > (1 - matchingMassTolerance);
  }
  
  
  
  /** gets the typical vehicle with the tare weight
   * Does not set groupings, bogeys or directions. */
	public Vehicle getTypicalVehicle() {
		Vehicle result = new Vehicle(numberOfAxles());
		result.getAxle(0).setMass(masses[0]);
		for (int i=1; i<numberOfAxles(); i++) {
			result.getAxle(i).setMass(masses[i]);
			result.getAxle(i).setSpacing(spacings[i-1]);
		}
		return result;
	}
	
	@Override
	public void fromString(String value) throws Exception {
	}
	
	/** derived class can implement */
	public String getImgUrl() { return null; }
  
}
