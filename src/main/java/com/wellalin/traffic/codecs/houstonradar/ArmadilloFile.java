/*
 * Holds the records parsed from one Armadillo text file together with per-channel bookkeeping.
 * ArmadilloRecord carries one line's fields and becomes a VehicleSummary; its direction text is
 * parsed as a Compass both for the location lookup and for the output channel. addVeh keeps the
 * highest channel id seen and the direction text per channel as records arrive.
 */
package com.wellalin.traffic.codecs.houstonradar;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.VehicleSummary;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ArmadilloFile {

	public static class ArmadilloRecord implements TrafficFileDecoder.VehicleRecordBuilder, ArmadilloDecoder.VehicleDirectionConverter {
		public TimeUtils.DateTimeElements dateTime = new TimeUtils.DateTimeElements();
		public TimeUtils.AM_PM AM_PM;
		public double speedKPH;
		public String direction;
		public int channelID;
		public ArmadilloVehicleClassifier.ArmadilloClasses vehClass;

		private int _locid;

		/**
		 * Direction text that Compass cannot parse yields null instead of an exception; setLocIDs
		 * and toVehicle both depend on that.
		 */
		@Override
		public Compass toCompass() {
			try {
				return Compass.fromString(direction);
			} catch (Exception ex) {
				return null;
			}
		}

		@Override
		public void setLocId(int value) {
			_locid = value;
		}

		@Override
		public Vehicle toVehicle() throws Exception {
			VehicleSummary result = new VehicleSummary();
			result.setLocId(_locid);
			result.setTime(dateTime.getTimeInMillis());
			result.setSpeed(this.speedKPH);
			// The class number is the enum ordinal (ERROR 0, VEH_SM 1, VEH_MED 2, VEH_LG 3), which
			// matches the slots of ArmadilloVehicleClassifier.
			result.setVehicleClass(vehClass.ordinal());
			Compass c = this.toCompass();
			// The output channel is the compass code, not channelID; a record with no compass
			// leaves the channel unset.
			if(c != null)
				result.setChannel(c.code());
			return result;
		}

	}

	public final ArrayList<ArmadilloFile.ArmadilloRecord> vehs = new ArrayList<>();

	public int size() {
		return this.vehs.size();
	}

	/**
	 * Gives the hour of the first record in file order, or 0 when there are none.
	 */
	public long getStartHour() {
		if (vehs.size() == 0)
			return 0l;
		else
			return vehs.get(0).dateTime.getHour();
	}

	public boolean V1_or_V2 = true;

	public File rawFile;

	public void addVeh(ArmadilloFile.ArmadilloRecord rec) {
		// A later record on the same channel overwrites the stored direction, so the last one
		// wins.
		channelDescriptions.put(rec.channelID, rec.direction);
		if (rec.channelID > maxChannelID)
			maxChannelID = rec.channelID;
		vehs.add(rec);
	}

	private int maxChannelID = 0;
	private HashMap<Integer, String> channelDescriptions = new HashMap<Integer, String>();

	/**
	 * This is the highest channel id seen, not the number of distinct ids: a file with only
	 * channel 2 records returns 2, and an empty file returns 0.
	 */
	public int numberOfChannels() {
		return maxChannelID;
	}

	public String getChannelDescription(int channelID) {
		return channelDescriptions.get(channelID);
	}

}
