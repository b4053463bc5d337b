package com.wellalin.traffic.codecs.tirtl;

import com.wellalin.traffic.common.Axle;
import com.wellalin.traffic.common.AxleGroup;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleSummary;
import com.wellalin.traffic.filters.TrafficFileDecoder;

public class  TirtlRecord implements TrafficFileDecoder.VehicleRecordBuilder {
	
	public String numberPlate1;
	public String numberPlate2;
	public String getNumberPlate() {
		if (numberPlate1!=null && numberPlate1.length()>0) {
			return numberPlate1;
		}
		if (numberPlate2!=null && numberPlate2.length()>0) {
			return numberPlate2;
		}
		return null;
	}
	
	/** IRTL files reading license plates append a status flag to the end
	 * of the sourceInfo field; the flag is read from the second last character.
	 * @param info sourceInfo field in data
	 * @return status code
	 */
	public int getStatusNew(String info) {
		// This reads the second last character, which must be a single digit. Info shorter than
		// two characters throws.
		String result = info.substring(info.length()-2, info.length()-1);
		return Integer.parseInt(result);
	}
	
	
	public String stationDescription;
	public String extrainfo;
	
	/** field VendorStatus in sql database */
	public int VendorStatus = AXLE_STATUS.GOOD.getBit();
	
	public int Tag;
	public int Sequence;
	
	/** timestamp */
	public long Time;
	
	/** minutes added to Time when a timezone corrected timestamp is requested */
	public int TimeZone_AddMinutes;
	
	public int NumberOfAxles;
	
	public double SpeedKph;
	public double LengthM;
	public double Presence;
	public double WheelBaseM;
	public int VehicleClass;
	public String VehicleClassName;
	public int Lane_ShouldBeChannel;
	public String Lane_ShouldBeChannelErr;
	public double DistPct;
	public double WidthPct;
	/** speed in kph, negative when the vehicle travels in the reverse direction
	 * @return signed speed
	 */
	public double getSignedSpeedKph() {
		// in java we use the sign of the velocity to indicate reverse direction
		if (directionPositive) { 
			return SpeedKph;
		}
		else {
			return -SpeedKph;
		}
	}
	
	/** return vehicle speed with no direction information. measured in kph. */
	public double getAbsoluteSpeedKph() {
		return Math.abs(SpeedKph);
	}

	
	/** true if vehicle is going in positive direction, false if direction is reversed */
	public boolean directionPositive=true;
	
	/** true if any axle has a non-zero spacing */
	public boolean hasAxleInfo() {
		if (axles==null) {
			return false;
		}
		
		for (Axle a : axles) {
			if (a.getSpacing()!=0) {
				return true;
			}
		}
		return false;				
	}
	
	/** ensure there are extra fields, one for each axle */
	public void setupExtraAxleInfo() {
		axles=new AxleGroup();
		for (int i=0;i<this.NumberOfAxles;i++) {
			axles.addAxle(new Axle(0.0));
		}
	}

	private AxleGroup axles;
	
	/** get the axle information (if any)
	 */
	public AxleGroup getAxles() {
		return axles;
	}	
		
	/** index of this record in the database */
	public long databaseID;

	
	@Override
	public Vehicle toVehicle() throws Exception {
		return toVehicle(true,false);		
	}
	
	public long getTime(boolean addTimezoneToTime) {
		if (addTimezoneToTime) {
			// For example, TimeZone_AddMinutes 600 adds 36,000,000 ms. The product is an int, so
			// this stays exact only within about ±35,791 minutes.
			return Time+TimeZone_AddMinutes*60000;
		}
		else {
			return Time;
		}
	}
	
	
	public Vehicle toVehicle(boolean speedIsAbsoluteOrDirectional,boolean addTimezoneToTime) throws Exception {
		Vehicle result=null;
		// A full Vehicle is built only when some axle spacing is non-zero. Otherwise a summary
		// carries just the axle count and the wheelbase.
		if (hasAxleInfo()) {
			result=new Vehicle(NumberOfAxles);
			// This loop assumes the axle group has no more entries than NumberOfAxles.
			for (int i=0;i<this.getAxles().size();i++) {
				result.getAxle(i).setSpacing(this.getAxles().getAxle(i).getSpacing());
				result.getAxle(i).setWheelDiameter(this.getAxles().getAxle(i).getWheelDiameter());
			}
		}
		else {
			VehicleSummary result2=new VehicleSummary();
			result2.setNumberOfAxles(NumberOfAxles);
			result2.setWheelbase(this.WheelBaseM);
			result=result2;
		}
		
		result.setVendorstatus(VendorStatus);	
		result.setId(databaseID);

		
		result.setLicensePlate(getNumberPlate());
		
		result.setChannel(Lane_ShouldBeChannel);
		
		result.setTime(getTime(addTimezoneToTime));
		
		// When true, the speed is always positive and the direction is dropped.
		result.setSpeed(speedIsAbsoluteOrDirectional?getAbsoluteSpeedKph():getSignedSpeedKph());
		
		// A length of zero or less falls back to the wheelbase.
		result.setLength(LengthM>0?LengthM:WheelBaseM);

		result.setVehicleClass(VehicleClass);			
		
		return result;		
	}
	
	

	@Override
	public String toString() {
		return "LN "+Lane_ShouldBeChannel+", CL "+VehicleClass+", SP "+SpeedKph+", AX "+NumberOfAxles;
	}	
			
}
