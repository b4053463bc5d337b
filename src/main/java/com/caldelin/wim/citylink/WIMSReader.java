/*
 * Reads a CityLink WIMS comma-separated file with a heading row and builds a Vehicle from each row
 * by column name. doProduce forwards vehicles of classes 3 to 12 as it reads and closes an hourly
 * tally each time the hour field changes; all tallies, including the last partial hour, are
 * forwarded together at the end. load instead collects every row into a caller's list and counts
 * rows per lane.
 */
package com.caldelin.wim.citylink;

import com.wellalin.traffic.common.Axle;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.DelimitedRecordSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WIMSReader extends TrafficFileDecoder {

	public WIMSReader() {
		super.getInfo().setFormatAsText(true);
		super.getInfo().key = "citylink";
		super.getInfo().description = "CityLink WIMS";
		super.getInfo().dataTypes.setWIMStandardProperties(true);
		super.getInfo().setVendor(EquipmentVendor.CityLink);
		super.getInfo().device = "-";
		super.getInfo().setChannel(1, 16);
		super.getInfo().dataTypes.hasTemperature = true;
	}

	
	@Override
	public void doProduce(String rawFile) throws Exception {

		DelimitedRecordSet reader = new DelimitedRecordSet();
		reader.setColumnheadings(true);
		reader.setToken(",");
		reader.load(rawFile);
		try {
			// next moves onto the first record; -1 means there are no records, so nothing is
			// produced. The overload below expects the reader to already be on its first record.
			if (reader.next() == -1)
				return;

			this.doProduce(reader);
			
		} finally {
			reader.close();
		}
	}



	public void doProduce(DelimitedRecordSet reader) throws Exception {

		// Lanes above the site's channel count make addVehicle throw, so those rows are reported
		// as corrupt.
		final int MAX_CHANNEL = super.getSite().size();
		// 13 classes give arrays of 14 columns, covering class values 0 to 13.
		CityLinkTallyThing tallyThing = new CityLinkTallyThing(MAX_CHANNEL, 13);
		int[] yMdHms_lastVehicle = new int[6];

		// One record object is reused, but convertVehicle builds a new Vehicle each time, so
		// vehicles already forwarded are not overwritten.
		CityLinkVehicleRecord currentVehicle = new CityLinkVehicleRecord();

		// first record
		convertVehicle(reader, currentVehicle);
		System.arraycopy(currentVehicle.yMdHms, 0, yMdHms_lastVehicle, 0,
				yMdHms_lastVehicle.length);
		tallyThing.addVehicle(currentVehicle.vehicle);
		sendForth(currentVehicle.vehicle);

		ArrayList<HourlyTallyRecord> tallies = new ArrayList<HourlyTallyRecord>();

		int vehCount = 0;
		while (reader.next() != -1) {

			// Numbers the rows after the first, starting at 1, and passes that number to
			// forwardCorruptRecord.
			vehCount++;

			try {

				convertVehicle(reader, currentVehicle);

				if (currentVehicle.isNewTally(yMdHms_lastVehicle)) {

					// The finished tally takes the previous hour's time fields, and only then is
					// the stored time replaced with the new row's, which starts the next hour.
					HourlyTallyRecord tally = tallyThing
							.toTally(yMdHms_lastVehicle);
					tallies.add(tally);
					tallyThing.reset();
					System.arraycopy(currentVehicle.yMdHms, 0, yMdHms_lastVehicle, 0,
							yMdHms_lastVehicle.length);
				}

				tallyThing.addVehicle(currentVehicle.vehicle);
				// Every class is counted in the tally, but sendForth forwards only some classes.
				sendForth(currentVehicle.toVehicle());

			} catch (Exception ex) {

				super.forwardCorruptRecord(ex, vehCount);
			}
		}

		HourlyTallyRecord tally = tallyThing.toTally(yMdHms_lastVehicle);
		tallies.add(tally);
		super.goForward(tallies, LocationBindingMethod.ChannelOnly);
	}

	/**
	 * Load all records of the file.
	 * 
	 * @param rawFile
	 *            - The file to be loaded
	 * @param result
	 *            - The list in which to add the file's records
	 * @param out_countInlanes100
	 *            - Vehicle counts indexed by channel. Its length must exceed
	 *            the highest channel in the file.
	 * @throws Exception
	 */
	public void load(File rawFile, List<CityLinkVehicleRecord> result,
			int[] out_countInlanes100) throws Exception {

		DelimitedRecordSet reader = new DelimitedRecordSet();
		reader.setColumnheadings(true);
		reader.setToken(",");
		reader.load(rawFile);

		try {
			while (reader.next() != -1) {
				CityLinkVehicleRecord currentVehicle = new CityLinkVehicleRecord();
				convertVehicle(reader, currentVehicle);
				result.add(currentVehicle);
				// The lane value indexes the caller's array, so it must be less than that array's
				// length.
				out_countInlanes100[currentVehicle.vehicle.getChannel()]++;
			}
		} finally {
			reader.close();
		}
	}

	private void sendForth(Vehicle veh) throws Exception {

		// Only classes 3 to 12 are forwarded; all other classes are tallied but not sent.
		if (veh.getVehicleClass() > 2 && veh.getVehicleClass() < 13)
			super.goForward(veh);
	}

	private void convertVehicle(DelimitedRecordSet reader,
			CityLinkVehicleRecord result) throws Exception {

		// getInt and getDouble return 0 for a missing or unparsable column.
		result.station_id = getInt(reader, "station_id");

		result.vehicle = new Vehicle();
		// 2014-11-01 00:00:29
		parseDate(reader.getField("departure_timestamp").getData(),
				result.yMdHms);
		result.vehicle.setTime(result.getTime());
		result.vehicle.setChannel(getInt(reader, "lane_logical"));
		result.vehicle.setSpeed(getDouble(reader, "speed"));
		// Length is divided by 100, so 1250 becomes 12.5.
		result.vehicle.setLength(getDouble(reader, "length") / 100d);
		result.vehicle.setVehicleClass(getInt(reader, "class"));
		result.vehicle.setGrossMass(getDouble(reader, "vehicle_weight"));
		result.vehicle.setChassis(getDouble(reader, "chassis_code"));

		int numAxles = getInt(reader, "axle_count");

		// A vehicle with an axle count of 0 or 1 gets no axles.
		if (numAxles > 1) {

			double axleSpacing_cm;
			double leftWheel;
			double rightWheel;

			axleSpacing_cm = 0; // there is no spacing on the 1st axle
			leftWheel = getDouble(reader, "weight_axle1");
			rightWheel = getDouble(reader, "weight_axle1_s2");
			result.vehicle.addAxle(newAxle(leftWheel, rightWheel,
					axleSpacing_cm));

			// For 3 axles this reads axle_spacing1 with weight_axle2, then axle_spacing2 with
			// weight_axle3, each with its _s2 column.
			for (int i = 1; i < numAxles; i++) {
				axleSpacing_cm = getDouble(reader, "axle_spacing" + i);
				leftWheel = getDouble(reader, "weight_axle" + (i + 1));
				rightWheel = getDouble(reader, "weight_axle" + (i + 1)
						+ "_s2");
				result.vehicle.addAxle(newAxle(leftWheel, rightWheel,
						axleSpacing_cm));
			}
		}

		int temperature = getInt(reader, "temperature_s1");
		
		// value is in kelvins; celsius = kelvins - 273
		if (temperature != 0) {
			result.vehicle.setTemperatureSurface(temperature - 273);
		}
	}
	
	private Axle newAxle(double leftWheel, double rightWheel,
			double axleSpacing_cm) {

		// Spacing goes from centimetres to metres, so 350 gives 3.5; both sides' masses are set
		// only when the right-side weight is positive.
		Axle axle = new Axle(leftWheel, axleSpacing_cm / 100d);
		if (rightWheel>0) axle.setMass(leftWheel, rightWheel);
		return axle;
	}

	/**
	 * Reads fixed positions of a "yyyy-MM-dd HH:mm:ss" string; a shorter string makes substring
	 * throw.
	 */
	private void parseDate(String field, int[] yMdHms) {

		// 2014-11-27 23:55:07
		yMdHms[0] = Integer.parseInt(field.substring(0, 4));
		yMdHms[1] = Integer.parseInt(field.substring(5, 7));
		yMdHms[2] = Integer.parseInt(field.substring(8, 10));
		yMdHms[3] = Integer.parseInt(field.substring(11, 13));
		yMdHms[4] = Integer.parseInt(field.substring(14, 16));
		yMdHms[5] = Integer.parseInt(field.substring(17, 19));
	}

	/**
	 * Any exception from the reader becomes 0, so an empty cell and a literal 0 look the same.
	 */
	public double getDouble(DelimitedRecordSet reader,
			String name) {
		try {
			return reader.getDouble(name);

		} catch (Exception e) {
		}
		return 0d;
	}

	public int getInt(DelimitedRecordSet reader,
			String name) {
		try {
			return reader.getInt(name);
		} catch (Exception e) {
		}
		return 0;
	}

}
