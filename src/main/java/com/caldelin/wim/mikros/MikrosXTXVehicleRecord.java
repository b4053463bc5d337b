/*
 * Decodes a fixed-column vehicle line of type 10 to 14 into public fields, then converts it to a
 * Vehicle. doInterpret walks a column cursor through the common fields and sizes the axle arrays
 * from the axle count. It then reads per-axle masses, spacings and optional temperatures in the
 * layout of the given type. toVehicle reads the fields back, averaging the two mass sensors and
 * scaling length, spacings and masses. The axle count must be set before any mass or spacing
 * setter runs, because setNumberOfAxles allocates the arrays they write into.
 */
package com.caldelin.wim.mikros;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import solvedex.traffic.formats.TimedObject;

import java.text.ParseException;

import org.bralevan.wimnet.Record13;

public class MikrosXTXVehicleRecord extends MikrosXTXRecord implements TrafficFileDecoder.VehicleRecordBuilder, TimedObject { 
	
	public int LOC_ID;
	
	public int editCode;
	
	public long departureT;
	
	public String siteId;

	public int laneLogical;
	
	public int lanePhysical;
	
	public int speed;
	
	/**
	 * cm
	 */
	public int length;
	
	public byte chassisHeightCode;
	
	public int tagCode;
	
	public int failureCode;

	public int vehClassCode;
	
	public int axlePatternCode;
	
	public int iCode;

	private int[] axleMassS1;
	private int[] axleMassS2;
	
	public int[] axleSpacing;
	
	private int naxles;
	
	public int temperatureS1;

	public int temperatureS2;
	
	public boolean hasTemperature = false;
	
	
	/**
	 * Replaces the arrays on each call; with zero axles the mass arrays are empty and the spacing
	 * array keeps its earlier value.
	 */
	public void setNumberOfAxles(int naxles) {
		this.axleMassS1 = new int[naxles];
		this.axleMassS2 = new int[naxles];
		if (naxles > 0)
			this.axleSpacing = new int[naxles - 1];
		this.naxles = naxles;
	}
	
	public int getNumberOfAxles() {
		return naxles;
	}

	public void setAxleMass(int value, int index) {
		setAxleMass(value, index, 1);
	}
	
	public void setAxleMass(int value, int index, int sensor) {
		if (sensor == 1)
			axleMassS1[index] = value;
		else 
			axleMassS2[index] = value;
	}

	public void setSpacing(int value, int index) {
		axleSpacing[index] = value;
	}
	
	public int getAxles() {
		return naxles;
	}
	

	/**
	 * A zero from one sensor counts as missing, so 0 and 820 give 820, while 800 and 820 give 810;
	 * single-sensor types leave sensor 2 at zero and so return sensor 1.
	 */
	public double getAxleMass(int axle) {
		if (axleMassS1[axle] == 0) {
			return axleMassS2[axle];
		}
		else if (axleMassS2[axle] == 0) {
			return axleMassS1[axle];
		}
		return (axleMassS1[axle] + axleMassS2[axle])/2d;
	}

	@Override
	public long getTime() {
		return departureT;
	}
	
	/**
	 * Sums the parsed date, the value of the time parsed on its own, and hundredths times 10, e.g.
	 * '25' adds 250 ms. A parse failure keeps whatever was summed so far, while a non-numeric
	 * hundredths field throws.
	 */
	private void setTime(String departureDate, String departureTime, String departureDSecs, FORMATS formats) {
		departureT = 0; 
		try {
			departureT = formats.sdfDate.parse(departureDate).getTime();
			departureT += formats.sdfTime.parse(departureTime).getTime();
			departureT += Integer.parseInt(departureDSecs) * 10; 
		}
		catch (ParseException e) {
		}
	}


	/**
	 * Converts this record to a vehicle without channel and vehicle class.
	 * @see com.wellalin.traffic.filters.TrafficFileDecoder.VehicleRecordBuilder#toVehicle()
	 */
	@Override
	public Vehicle toVehicle() {
		return toVehicle(false, false);
	}
	
	
	/**
	 * Length in centimetres and spacings are divided by 100 and masses by 10, so a spacing of 350
	 * becomes 3.5. The first axle gets only a mass, and axle i takes spacing i-1, the gap in front
	 * of it.
	 */
	public Vehicle toVehicle(boolean addChannelAsLogicalLane, boolean addVehicleClassCode) {
		Vehicle result = new Vehicle(getAxles());
		result.setLocId(LOC_ID);
		if (addChannelAsLogicalLane)
			result.setChannel(laneLogical);
		result.setLane(laneLogical);
		result.setSpeed(speed);
		if (hasTemperature) {
			result.setTemperatureAir(temperatureS1);
		}
		result.setLength(length / 100d);
		result.setChassis(Record13.getChassisHeight(chassisHeightCode));
		result.setVendorstatus(failureCode);
		if (addVehicleClassCode)
			result.setVehicleClass(vehClassCode);
		result.setTime(getTime());
		
		if (getAxles() > 0) {
			result.getAxle(0).setMass(this.getAxleMass(0) / 10d);
			for (int i = 1 ; i< getAxles() ; i++) {
				result.getAxle(i).setMass(this.getAxleMass(i) / 10d);
				result.getAxle(i).setSpacing(axleSpacing[i-1] / 100d);
			}
		}

		return result;
	}
	
	
	/**
	 * The cursor starts at column 3 and skips each field's width plus one separator: edit code 3,
	 * date 5-10, time 12-17, hundredths 18-19, lanes 21 and 24, speed 29-31, length 33-36, chassis
	 * 38, tag 40, failure 42, class 44-46, shared code 48-49, axle count 51-52, per-axle data from
	 * 54. A non-numeric fixed field throws out of this method.
	 */
	@Override
	protected void doInterpret(String line, String DLI, FORMATS formats) throws Exception {
		int curr = 3;
		editCode = Integer.parseInt(line.substring(0 + curr, 1 + curr));
		curr += 2;
		setTime(
				line.substring(0 + curr, 6 + curr), 
				line.substring(7 + curr, 13 + curr), 
				line.substring(13 + curr, 15 + curr), 
				formats);
		
		curr += 16;
		laneLogical = Integer.parseInt(line.substring(0 + curr, 2 + curr));
		curr += 3;
		lanePhysical = Integer.parseInt(line.substring(0 + curr, 2 + curr));
		curr += 5;
		speed = Integer.parseInt(line.substring(0 + curr, 3 + curr));
		curr += 4;
		length = Integer.parseInt(line.substring(0 + curr, 4 + curr));
		curr += 5;
		chassisHeightCode = Byte.parseByte(line.substring(0 + curr, 1 + curr));
		curr += 2;
		tagCode = Integer.parseInt(line.substring(0 + curr, 1 + curr));
		curr += 2;
		failureCode = Integer.parseInt(line.substring(0 + curr, 1 + curr));
		curr += 2;

		// A blank or non-numeric class keeps the earlier value, 0 for a new record.
		String vehClassStr = line.substring(0 + curr, 3 + curr).trim();
		try {
			vehClassCode = Integer.parseInt(vehClassStr);
		}
		catch (NumberFormatException ex) {
		}
		curr += 3;
		curr++;

		// Holds columns 48-49, later read as iCode for type 10 and as the axle pattern code for
		// the other types.
		String _48_50 = line.substring(0 + curr, 2 + curr).trim();
		curr += 3;
		
		// number of axles
		setNumberOfAxles(Integer.parseInt(line.substring(0 + curr, 2 + curr)));
		curr += 3;
		int recordType = MikrosXTXRecord.numericRecordType(DLI);
		switch (recordType) {
			// Vehicle Data
			case DLI_VEHICLE_DATA : {
				iCode = Integer.parseInt(_48_50);
				break;
			}
			// Axle Pattern, Spacing
			case DLI_VEHICLE_AXLE_SPACING : {
				axlePatternCode = Integer.parseInt(_48_50);
				for (int i = 0 ; i< getAxles() - 1 ; i++) {
					// Spacings are four digits every five columns, e.g. 54-57 then 59-62.
					setSpacing(Integer.parseInt(line.substring(0 + curr + i * 5, 4 + curr + i * 5)), i);
				}
				break;
			}
			// Axle Pattern, Mass, optional Temperature at the end of the line
			case DLI_VEHICLE_WEIGH : {
				axlePatternCode = Integer.parseInt(_48_50);
				for (int i = 0 ; i< getAxles() ; i++) {
					int val = Integer.parseInt(line.substring(0 + curr + i * 4, 3 + curr + i * 4));
					setAxleMass(val, i);
				}
				try {
					temperatureS1 = Integer.parseInt(line.substring(line.length() - 3));
					hasTemperature = true;
				}
				catch (Exception ex) {
				}
				break;
			}
			// Axle Pattern, Mass, Spacing, optional Temperature at the end of the line
			case DLI_VEHICLE_MASS_AXLE : {
				axlePatternCode = Integer.parseInt(_48_50);
				for (int i = 0 ; i< getAxles() - 1 ; i++) {
					setAxleMass(Integer.parseInt(line.substring(0 + curr + i * 9, 3 + curr + i * 9)), i);
					setSpacing(Integer.parseInt(line.substring(0 + curr + 4 + i * 9, 4 + curr + 4 + i * 9)), i);
				}
				// The last axle has a mass but no spacing; if it cannot be read, the temperature
				// is skipped too.
				int i = getAxles() - 1;
				try {
					setAxleMass(Integer.parseInt(line.substring(0 +  curr + i * 9, 3 + curr + i * 9)), i);
					temperatureS1 = Integer.parseInt(line.substring(line.length() - 3));
					hasTemperature = true;
				}
				catch (Exception ex) {
				}
				break;
			}
			// Axle Pattern, Mass (sensor 1 and 2), Spacing, optional Temperatures
			case DLI_VEHICLE_2_SENSOR_MASS_AXLE : {
				axlePatternCode = Integer.parseInt(_48_50);
				for (int i = 0 ; i< getAxles() - 1 ; i++) {
					setAxleMass(Integer.parseInt(line.substring(0 + curr + i * 13, 3 + curr + i * 13)), i, 1);
					// Each axle takes 13 columns: sensor 1 mass, sensor 2 mass four columns later,
					// then the spacing four columns after that.
					setAxleMass(Integer.parseInt(line.substring(0 + curr + 4 + i * 13, 3 + curr + 4 + i * 13)), i, 2);
					setSpacing(Integer.parseInt(line.substring(0 + curr + 8 + i * 13, 4 + curr + 8 + i * 13)), i);
				}
				try {
					int i = getAxles() - 1;
					setAxleMass(Integer.parseInt(line.substring(0 + curr + i * 13, 3 + curr + i * 13)), i, 1);
					setAxleMass(Integer.parseInt(line.substring(0 + curr + 4 + i * 13, 3 + curr + 4 + i * 13)), i, 2);
					i++;
					// After i++ the offsets point past the last axle group; with two axles the
					// temperatures sit at columns 88-90 and 92-93. hasTemperature is set before
					// the second read, so a missing sensor 2 value still keeps sensor 1.
					temperatureS1 = Integer.parseInt(line.substring(0 + curr + 8 + i * 13, 3 + curr + 8 + i * 13));
					hasTemperature = true;
					temperatureS2 = Integer.parseInt(line.substring(0 + curr + 12 + i * 13, 2 + curr + 12 + i * 13));
				}
				catch (Exception ex) {
				}				break;
			}
			default : {
			}
		}
	}
}
