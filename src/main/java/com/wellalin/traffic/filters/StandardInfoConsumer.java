/*
 * Gathers summary figures about a traffic stream into a Properties set and prints it on close.
 * Property records are copied in by id. Hourly tallies, meaning those not marked as sub-period,
 * add to the vehicle, truck, single-unit and combination counts and to the hourly volume range.
 * Every tally widens the time range. beforeClose then adds the site position, class count, the
 * superclass's database counts and the location id, and prints the set.
 */
package com.wellalin.traffic.filters;

import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.common.WimnetProperty;
import com.wellalin.traffic.common.WimnetTally;

import java.util.Properties;

public class StandardInfoConsumer extends VehicleConsumer {
	
	private Properties _props = new Properties();

	/**
	 * Both start at the opposite extreme so the first tally sets them. If no tally arrives, they
	 * are written out as Long.MAX_VALUE and Long.MIN_VALUE.
	 */
	private long firstTime = Long.MAX_VALUE;
	private long lastTime = Long.MIN_VALUE;

	private int numActualVehs = 0;
	private int numActualTrucks = 0;
    private int numberActTrucksSU = 0;
    private int numberActTrucksMU = 0;
	private int numHourlyTallies = 0;
	/**
	 * These use the same opposite-extreme start as the time range.
	 */
	private int minHourlyVol = Integer.MAX_VALUE;
	private int maxHourlyVol = Integer.MIN_VALUE;

	private double lat;
	private double lng;
	private int numclasses;
	private VehicleClassifier vehicleClassifier;

	@Override
	public String getDescription(){
		return "writes out the standard information file";
	}

	public StandardInfoConsumer() {
		super(2, true);
	}

	/**
	 * The classifier feeds the truck and class counts. With the no-argument constructor it stays
	 * null and numclasses stays 0.
	 */
	public StandardInfoConsumer(VehicleClassifier vc) {
		this();
        this.vehicleClassifier = vc;
		this.numclasses = vc.getNumberOfClasses();
	}

	/**
	 * Other objects are accepted without processing.
	 */
	@Override
	public boolean doFilterOther(Object someobject) throws Exception {
		return true;
	}


	@Override
	public boolean doFilter( WimnetProperty p) throws Exception {
		// A later record with the same id replaces an earlier one. Keys written by beforeClose
		// overwrite any property record that shares them, because they are set last.
		setProp(_props, p.getId(), p.getDescription());
		return true;
	}

	@Override
	protected boolean doFilter( WimnetTally tally) throws Exception {
		if (!tally.isSubPeriod()) {
			numHourlyTallies++;
			numActualVehs += tally.getVehCount();
			numActualTrucks += tally.getTruckCount(vehicleClassifier);
            numberActTrucksSU += tally.getClassCount(vehicleClassifier, VehicleClassificationSuperType.single_unit_trucks);
            numberActTrucksMU += tally.getClassCount(vehicleClassifier, VehicleClassificationSuperType.combination_trucks);
			if (tally.getVehCount() < minHourlyVol) minHourlyVol = tally.getVehCount();
			if (tally.getVehCount() > maxHourlyVol) maxHourlyVol = tally.getVehCount();
		}
		// Sub-period tallies still widen the time range, so the first and last tally times can
		// span more than the hourly counts cover.
		if (tally.getTime() < firstTime) firstTime = tally.getTime();
		if (tally.getTime() > lastTime) lastTime = tally.getTime();
		return true;
	}

	@Override
	public void beforeClose() throws Exception {
		// Database counts come from the superclass, actual counts from hourly tallies, the
		// position from the station.
		double[] latLng = getSite().getLatLng();
		this.lat = latLng[0];
		this.lng = latLng[1];
		setProps(_props,
			firstTime, lastTime,
			getNumberVehicles(), getNumberTallies(),
			numActualVehs, numActualTrucks,
            numberActTrucksSU, numberActTrucksMU,
			numHourlyTallies, minHourlyVol, maxHourlyVol,
			this.lat, this.lng, numclasses, this.getLocId());
		super.print(_props);
	}

	public void setProps(Properties props,
			long _firstTallyTime, long _lastTallyTime,
			int _numberDBVehs, int _numberDBTallies,
			int _numberActVehs, int _numberActTrucks,
            int _numberActTrucksSU, int _numberActTrucksMU,
			int _numberHourlyTallies,
			int _minHourlyVol,  int _maxHourlyVol,
			double _lat, double _lng,
			int _numclasses, int _locid) {
		
		this.setProp(props, "latitude", Double.toString(_lat));	
		this.setProp(props, "longitude", Double.toString(_lng));	
		this.setProp(props, "numclasses", Integer.toString(_numclasses));
	
		
		this.setProp(props, "firsttlytime", Long.toString(_firstTallyTime));	
		this.setProp(props, "lasttlytime", Long.toString(_lastTallyTime));	
		this.setProp(props, "numdbvehs", Integer.toString(_numberDBVehs));	
		this.setProp(props, "numdbtlys", Integer.toString(_numberDBTallies));	
		this.setProp(props, "numvehs", Integer.toString(_numberActVehs));	
		this.setProp(props, "numtrucks", Integer.toString(_numberActTrucks));
        this.setProp(props, "numtruckssu", Integer.toString(_numberActTrucksSU));
        this.setProp(props, "numtrucksmu", Integer.toString(_numberActTrucksMU));
		this.setProp(props, "numtlys", Integer.toString(_numberHourlyTallies));	
		// This tests the object's own hourly tally count, not the argument. When no hourly tally
		// was seen, the sentinel min and max are left out.
		if (numHourlyTallies > 0){
			this.setProp(props, "mintlyvehs", Integer.toString(_minHourlyVol));	
			this.setProp(props, "maxtlyvehs", Integer.toString(_maxHourlyVol));
		}
		this.setProp(props, "locid", Integer.toString(_locid));	
	}
	
	private final void setProp(Properties props, String name, String value){
		props.setProperty(name, value);
	}
}
