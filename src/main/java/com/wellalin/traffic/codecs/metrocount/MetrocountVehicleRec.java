/*
 * Holds one MetroCount vehicle record, either filled by parsing (direction string, axle pattern,
 * status) or taken from a Vehicle with fromVehicle for export, and turned back into a Vehicle with
 * toVehicle. The same record type also carries signal phase events, which recordIsVehicle marks as
 * not being vehicles. Axle spacings parsed by setAxles are relative units that toVehicle scales to
 * the wheelbase.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.wellalin.traffic.common.TrafficSignalPhase;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleSummary;

public class MetrocountVehicleRec {

	//raw data for reference later
	public int ds;
	
	public int ht;
	public long time;

	public String directionString;
	public DirLane directionLane;
	public CHANNEL_DIR direction;
	/** headway data (compared to the preceding vehicle) */
	public double headway;
	public double gap;
	
	
	public String nm;
	public TrafficSignalPhase lightPhase;

	/**
	 * A value that CHANNEL_DIR.fromDir accepts sets direction; otherwise the first character is
	 * taken as an MCCompass constant name and the second as a lane digit. Parse errors are
	 * ignored: a bad compass leaves directionLane and lane unchanged, a bad digit leaves only lane
	 * unchanged.
	 */
	public void setDirection(String value) {
		this.directionString = value;

		direction = CHANNEL_DIR.fromDir(value);
		if (direction == null) {
			try {
				directionLane = new DirLane(MCCompass.valueOf( value.substring(0, 1) ) );
				lane = Integer.parseInt(value.substring(1, 2));
			} catch (Exception e) { }
		}
	}
	
	public void setAsSignalPhase(TrafficSignalPhase p) {
		this.lightPhase = p;
		recordIsVehicle = false;
	}
	
	/** just a flag to remember if this was a "real" vehicle (because all record types come through the same code!) */
	public boolean recordIsVehicle = true;

	public String axleNum;

	public int numberOfGroups;	
	public int numberOfAxles;
	public int lane;

	public double speed;
	public double wheelbase;
	public double spanM;
	public int[] axlesingroup;
	public double[] axleSpacings;
	
	public int vehClass;

	public boolean hasAxleSpacings() {
		return axleSpacings != null;
	}

	public MetrocountStatusRecord status = new MetrocountStatusRecord();

	public String vehicleString;

	/**
	 * Reads the text after the first space (from the start when there is none): each 'o' is an
	 * axle whose spacing is the number of other characters since the previous axle, and any other
	 * character adds one unit and ends the current group. For "x oo--o" with 3 axles and 2 groups:
	 * spacings {0, 0, 2}, groups {2, 1}; reading stops at the last axle.
	 */
	public void setAxles(int numAxles, int numGroups, String axleString) {
		axleSpacings = new double[numAxles];
		axlesingroup = new int[numGroups];
		this.vehicleString = axleString;

		int axlesInGroup = 0;
		int groupid = 0;
		int axleid = 0;
		int currentSpacing = 0;

		int startOfString = axleString.indexOf(' ');
		for (int i = startOfString + 1; i < axleString.length(); i++)
		{
			if (axleString.charAt(i) == 'o')
			{
				axleSpacings[axleid] = currentSpacing;
				currentSpacing = 0;
				++axlesInGroup;
				++axleid;
				if (axleid == numAxles) break;
			}
			else //if '-'
			{
				++currentSpacing;
				if (axlesInGroup > 0) {
					axlesingroup[groupid] = axlesInGroup;
					axlesInGroup = 0;
					groupid += 1;
				}
			}
		}
		// The final group has no separator after it, so it is stored after the loop.
		axlesingroup[groupid] = axlesInGroup; //last group
	}

	public int getNumgroups() {
		return axlesingroup.length;
	}

	public int getNumaxles() {
		return axleSpacings.length;
	}

	public static class MetrocountStatusRecord {

		/** recording quality; 1.0 means perfectly recorded */
		private double rho;
		public boolean isReverse = false;
		
		public boolean wasPerfectlyRecorded() {
			return rho == 1;
		}
		
		public void setRho(double value) {
			this.rho = value;
		}

		/**
		 * Rho as a rounded percentage, e.g. 0.87 gives 87.
		 */
		public int getCode() {
			return (int) Math.rint(rho * 100);
		}
	}
	
	/**
	 * Inverse of getCode: QA status 0 counts as perfect (1.0), otherwise e.g. 87 gives 0.87.
	 */
	public static double convertStatusCodeToRho(Vehicle veh) {
		if (veh.getQAStatus() == 0)
			return 1;
		return veh.getQAStatus() / 100.0;
	}
	

	private static double WHEEL_WIDTH = 1.3d;

	/**
	 * Headway is only set when a preceding vehicle is given; otherwise it keeps its current value,
	 * 0 for a new record.
	 */
	public void fromVehicle(Vehicle vehicle, boolean dir, Vehicle precedingVehicle) {
		this.numberOfAxles = vehicle.numberOfAxles();
		this.numberOfGroups = vehicle.numberOfGroups();
		
		this.time = vehicle.getTime();
		this.speed = vehicle.getSpeed();
		this.wheelbase = vehicle.wheelBase();
		this.vehClass = vehicle.getVehicleClass();
		
		setDirection( dir ? "AB" : "BA" );
		
		
		
		if (precedingVehicle != null) {
			headway = vehicle.headway(precedingVehicle);
		}
		this.lightPhase = TrafficSignalPhase.getPhaseFromVendorStatus( vehicle.getVendorstatus() );
		
		precedingVehicle = vehicle;
	}
	
	public Vehicle toVehicle(LocationBindingEnum binding, boolean convertARXToIxdalin94M, MetrocountHeader header) {
		// Used only when there are no axle spacings, to size the summary vehicle.
		int naxles = hasAxleSpacings() ? getNumaxles() : this.numberOfAxles;

		Vehicle v = null; 

		if (this.hasAxleSpacings()) { 
			// scale the relative spacings to fit the wheelbase; zero spacings become a wheel width
			v = new Vehicle();
			// Zero spacings take WHEEL_WIDTH from the wheelbase and the rest share what remains in
			// proportion; spacing 0 is skipped. E.g. wheelbase 10 and spacings {0, 0, 2, 3}:
			// available 8.7, required 5, scale 1.74, giving {0, 1.3, 3.48, 5.22}, which add up to
			// 10.
			double actualAvailableLength = this.wheelbase;
			double requiredLengthUnits = 0;
			for (int i=1; i < getNumaxles(); i++) {
				if (axleSpacings[i] == 0.0) actualAvailableLength -= WHEEL_WIDTH;
				else requiredLengthUnits += axleSpacings[i];
			}
			double scale = actualAvailableLength / requiredLengthUnits;
			for (int i=1; i < getNumaxles(); i++) {
				if (axleSpacings[i] == 0.0) axleSpacings[i] = WHEEL_WIDTH;
				else axleSpacings[i] *= scale;
			}
			for (int i=0; i < getNumaxles(); i++) {
				v.addAxle(0, axleSpacings[i]);
			}
		} else {
			VehicleSummary vs = new VehicleSummary();
			vs.setNumberOfAxles(naxles);
			v = vs;
		}
		
		// Stays -1 unless a header is given and the binding sets location info below.
		v.setLocId(-1);
		v.setTime(time);
		v.setSpeed(speed);
		
		if (convertARXToIxdalin94M)
			v.setVehicleClass( Profile.SchemeEnum.arx.ToIxdalin94M(vehClass));
		else v.setVehicleClass( vehClass );
		
		v.setLength(spanM);
		// A status code is stored only for records that were not recorded perfectly.
		if (!status.wasPerfectlyRecorded())
			v.setVendorstatus(status.getCode());
		
		// Set after the status code, so a signal phase ID replaces it.
		if (lightPhase != null)
			v.setVendorstatus( this.lightPhase.ID );
		
		if (header != null)
			binding.setLocInfo(header, this, v);
		
		return v;
	}

	/**
	 * Private constructor: only this class creates these, in setDirection.
	 */
	public static class DirLane {
		public final MCCompass dir;
		private DirLane (MCCompass c) {
			this.dir = c;
		}
	}

}
