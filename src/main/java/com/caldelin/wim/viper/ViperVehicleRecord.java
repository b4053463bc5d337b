/*
 * Holds one decoded vehicle record as public fields and converts it into a Vehicle. toVehicle caps
 * the axle count at the 20 weight slots, converts centimetres to metres and divides kilograms by
 * 1000. It gives the first axle the headway as its spacing and each later axle an entry from
 * axleSpaceCm. speedMph and getDirection derive a speed in miles per hour and a compass heading
 * from the stored values.
 */
package com.caldelin.wim.viper;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.traffic.formats.TimedObject;

public class ViperVehicleRecord extends ViperBinaryRecord implements TrafficFileDecoder.VehicleRecordBuilder, TimedObject {
    public long time;

    @Override
    public long getTime() {
        return time;
    }

    public int speedMph(){
        // The division truncates, so 100 kph gives 62.14, which is returned as 62.
        return (int)((double)speedKph/1.609344);
    }

    public Compass getDirection(){
        // A null direction yields null instead of calling Compass.fromString.
        if(direction!=null){
            return Compass.fromString(direction);
        }
        return null;
    }
    //region Vehicle records
	public int siteNumber;
	public String siteId;
	public long serialNumber;
	public int lane;
	public int speedKph;
	public String direction;
	public String vehClassDescription;
	public int vehclass;
	public int vehclasssub;
	public int lengthCM;
	public  int wheelbaseCM;
    public  long timegap;
    public  int headwayCM;
	public String validityCodeStr;
	public int validityCode;
	public long loopOnTime;
	public int temperature;
	public int [] loop = new int[5];
	//endregion



	//region Weight and axle record
	public int chassisHeightCode;
	public  int loopMinHeight;
	public int overhangPercent;
	public int frontOverhangPercent;
	public int grossWeightKg;
	public int [] axleWeightKg = new int[20];	
	/**
	 * Entry i becomes the spacing of axle i+1, so these 19 entries cover axles 1 to 19.
	 */
	public int [] axleSpaceCm = new int[19];
	public int numAxles;

	public int getAxles() {
		return numAxles;
	}
	//endregion
	
	@Override
	public Vehicle toVehicle() {
		int axles = getAxles();
		// The clamp keeps every index within axleWeightKg and axleSpaceCm: 25 axles become 20, and
		// the last spacing read is axleSpaceCm[18].
		if (axles >= axleWeightKg.length) {
			axles = axleWeightKg.length;
		}
		Vehicle v = new Vehicle(axles);
		v.setTime(this.time);
		v.setId(this.serialNumber);
		v.setChannel(lane);
		v.setVehicleClass(this.vehclass);
		v.setTemperatureSurface(this.temperature);
		v.setSpeed(this.speedKph);
		v.setLength(this.lengthCM/100d);
		v.setChassis(getChassisHeightCM(this.chassisHeightCode)/100d);
		v.setVendorstatus(this.validityCode);
		v.setVehicleClass2(this.vehclasssub);
		if (axles > 0) {
			v.getAxle(0).setMass(this.axleWeightKg[0]/1000d);
			// The first axle has no earlier axle, so it takes the headway as its spacing.
			v.getAxle(0).setSpacing(this.headwayCM/100d);
			for (int ii = 1; ii < axles; ii++) {
				// Masses are divided by 1000 and spacings are converted from cm to m, so 4500 kg
				// becomes 4.5 and 130 cm becomes 1.3.
				v.getAxle(ii).setMass(this.axleWeightKg[ii]/1000d);
				v.getAxle(ii).setSpacing(this.axleSpaceCm[ii - 1]/100d);
			}
		}
		return v;
	}
	

	// Every chassis code currently maps to a height of 0 cm
	private int getChassisHeightCM(int code) {
		switch (code) {
			case 0x0 : return 0;
			case 0x1 : return 0;
			case 0x2 : return 0;
			case 0x3 : return 0;
			case 0x4 : return 0;
			case 0x5 : return 0;
			case 0x6 : return 0;
			case 0x7 : return 0;
			case 0x8 : return 0;
			case 0x9 : return 0;
			case 0xA : return 0;
			case 0xB : return 0;
			case 0xC : return 0;
			case 0xD : return 0;
			case 0xE : return 0;
			case 0xF : return 0;
			case 0x10 : return 0;
			case 0x11 : return 0;
			case 0x12 : return 0;
			case 0x13 : return 0;
			case 0x14 : return 0;
			case 0x18 : return 0;
			case 0x1A : return 0;
			case 0x1F : return 0;
			case 0x21 : return 0;
			case 0x25 : return 0;
			case 0x26 : return 0;
			case 0x29 : return 0;
			case 0x39 : return 0;
			case 0x48 : return 0;
			case 0xEF : return 0;
			default : return 0;
		}
	}

}
