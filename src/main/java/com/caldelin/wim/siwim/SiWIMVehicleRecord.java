/*
 * Carries the fields of one SiWIM vehicle line and turns them into a Vehicle. setAxles must come
 * before axleMass or axleSpacing are filled, since it allocates both arrays at the axle count.
 * toVehicle multiplies speed by 3.6 (25 m/s becomes 90 km/h), divides each axle mass by 9.81,
 * rounds temperature to the nearest whole degree, and copies spacings from index 1 on.
 */
package com.caldelin.wim.siwim;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

public class SiWIMVehicleRecord implements TrafficFileDecoder.VehicleRecordBuilder {

	public long time;
	public long offset;
	public String siteId;
	public String sessionId;
	public int warnings;
	public int lane; // one based
	public double speedMS;
	
	private int naxles;
	public int subclassId;
	public String groupConfig;
	public double gvm;
	public double[] axleMass;
	public double[] axleSpacing;
	public double wheelbase;
	public double temperatureC;
	public double impactFactor;
	public double qualityFactor;
	

	/**
	 * A value of zero or less sets the count but keeps the earlier arrays, which are null on a
	 * fresh record.
	 */
	public void setAxles(int value) {
		naxles = value;
		if (value > 0) {
			axleMass = new double[value];
			axleSpacing = new double[value];
		}
	}
	
	public int getAxles() { return naxles; }
	
	
	@Override
	public Vehicle toVehicle() {
		Vehicle result = new Vehicle(naxles);
		result.setChannel(lane);
		result.setSpeed(speedMS * 3.6); // m/s to km/h
		result.setTime(time);
		result.setVendorstatus(warnings);
		result.setVehicleClass(subclassId);
		result.setTemperatureSurface((int)Math.rint(temperatureC));
		
		if (naxles > 0) {
			result.getAxle(0).setMass(axleMass[0] / 9.81);

			for (int i = 1; i < naxles; i++) {
				result.getAxle(i).setMass(axleMass[i] / 9.81);
				result.getAxle(i).setSpacing(axleSpacing[i]);
			}
		}
		return result;
	}

}
