/*
 * Accumulates vehicle speeds into day and night histograms, split into cars, trucks and all
 * vehicles. It keeps one set for the whole station and one for each monitored position, and
 * serialises them as plain text. setVars must run first: it builds the position index, puts a
 * summary channel at slot 0 and one channel per position after it, and copies each position's
 * speed limits. doFilter then sends each vehicle to the summary and to its own channel, where the
 * outer latitude/longitude, time-zone offset and tolerance decide day or night. readStream and
 * writeStream use the same line order.
 */
package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TruckSpeedLimit;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.report.ReportResult;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * This class characterises speeding for day, night time periods.
 * 
 */
public class SpeedingAnalysisResult extends ReportResult {

	/**
	 * Maps location ids to positions 0..size-1; position i's channel sits at allResults[i+1].
	 */
	private LocIdIndex index;
	/**
	 * Slot 0 is the station-wide summary and slots 1..n are the positions in index order.
	 */
	private DayNightPeriodSpeedsChannel[] allResults;
	private VehicleClassifier vehClass;
	
	/**
	 * Latitude and longitude, read by every inner channel's day/night test; longitude is kept in
	 * the range 0..360.
	 */
	private final double[] ll = new double[2];
	private double timeZoneOffsetHours = 0.0;
	private long daytimeTolerance;
	
	public SpeedingAnalysisResult() {
		timeZoneOffsetHours = TimeUtils.getOffset() / (TimeUtils.MSEC_IN_HOUR);
		// Default tolerance of 30 minutes, replaced by the value given to setVars.
		daytimeTolerance = TimeUtils.MSEC_IN_MINUTE * 30;
	}
	
	public void setVars(TrafficMonitoringStation station,
			long daytimeTolerance, VehicleClassifier vehClass) throws Exception {
		this.vehClass = vehClass;
		this.daytimeTolerance = daytimeTolerance;
		
		this.index = new LocIdIndex(station);

		ll[0] = station.getLatLng()[0];
		ll[1] = station.getLatLng()[1];
		// Shifts west longitudes into 0..360, e.g. -74.0 becomes 286.0.
		if (ll[1] < 0) ll[1] += 360;
		
		// One slot per position plus the summary. The summary never gets setVars, so its limitKph
		// values stay 0 and its above-limit counts include every binned vehicle.
		this.allResults = new DayNightPeriodSpeedsChannel[index.size()+1];
		// summary
		this.allResults[0] = new DayNightPeriodSpeedsChannel(timeZoneOffsetHours, daytimeTolerance, 0, 0, 0, 2);
		// channels
		for (int i=0; i<index.size(); i++) {
			this.allResults[i+1] = new DayNightPeriodSpeedsChannel(timeZoneOffsetHours, daytimeTolerance, index.getLocId(i), index.getDir(i), index.getLane(i), 2);
			// getPositionById must find each indexed location id; that position's day and night
			// car and truck limits go into the channel.
			LoggingPosition.SpeedLimitData spd = station.getPositionById(index.getLocId(i)).getSpeedData();
			this.allResults[i+1].setVars(spd);
		}
	}
	
	public DayNightPeriodSpeedsChannel getSummaryResult() {
		return this.allResults[0];
	}
	
	/** Includes the summary record at zero offset
	 * 
	 * @return The number of results, summary included.
	 */
	public int size() {
		return this.allResults.length;
	}
	
	/**
	 * 
	 * @param ch Including summary record at zero offset
	 * @return The result for the channel.
	 */
	public DayNightPeriodSpeedsChannel getChannel(int ch) {
		return this.allResults[ch];
	}

	/**
	 * Largest car or truck total over the position channels only, since the loop starts at 1 and
	 * skips the summary. true reads the day period and false the night period. The all-vehicle
	 * record is not considered.
	 */
	public int getMaxVolumeInLanes(boolean dayOrNight) {
		int maxVehsInBar = 0;
		for (int ch=1; ch<size(); ch++) {
			DayNightPeriodSpeedsChannel vector = getChannel(ch);
			CarTruckSpeeds channelResult = vector.getPeriod(
					dayOrNight ? 0 : 1);
			if (channelResult.cars.getTotalVehs() > maxVehsInBar) maxVehsInBar = channelResult.cars.getTotalVehs();
			if (channelResult.trucks.getTotalVehs() > maxVehsInBar) maxVehsInBar = channelResult.trucks.getTotalVehs();
		}
		return maxVehsInBar;
	}

	public boolean doFilter(Vehicle veh) throws Exception {
		// Classifies the vehicle only when its commercial flag is not yet set; a flag that is
		// already set is kept.
		if (!veh.hasSetCommercial()) {
			veh.setCommercial(vehClass.isCommercial(veh.getVehicleClass()));
		}
		this.allResults[0].addVehicle(veh);
		// Adding 1 skips the summary slot, so each vehicle is counted twice across allResults:
		// once in the summary and once in its channel.
		int ch = this.index.getIndexFromLocId(veh.getLocId());
		this.allResults[ch+1].addVehicle(veh);
		return true;
	}

	/**
	 * Expects the layout writeStream produces. First come latitude, longitude, time-zone offset,
	 * tolerance and result count. Each channel then has its location id, direction, lane and
	 * period count. Each period has a name followed by three class blocks (cars, trucks, all), and
	 * each block holds a name, a limit, a bin count and a comma-separated bin line.
	 */
	public void readStream(InputStream in) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		ll[0] = Double.parseDouble(br.readLine());
		ll[1] = Double.parseDouble(br.readLine());
		timeZoneOffsetHours = Double.parseDouble(br.readLine());
		// This local value, not the field, is handed to each rebuilt channel.
		long daytimeTolerance = Long.parseLong(br.readLine());
		int numberOfResults = Integer.parseInt(br.readLine());
		allResults = new DayNightPeriodSpeedsChannel[numberOfResults];

		for (int ch=0; ch<allResults.length; ch++) {
			int locid = Integer.parseInt(br.readLine());
			int dir = Integer.parseInt(br.readLine());
			int lane = Integer.parseInt(br.readLine());
			// getPeriod only serves indexes 0 and 1, so the stored count has to be 2.
			int numTimePeriods = Integer.parseInt(br.readLine());
			allResults[ch] = new DayNightPeriodSpeedsChannel(timeZoneOffsetHours, daytimeTolerance, locid, dir, lane, numTimePeriods);
			for (int i=0; i<numTimePeriods; i++) {
				CarTruckSpeeds rec = allResults[ch].getPeriod(i);
				rec.name = br.readLine();
				for (int c=0; c<rec.getNumberOfClassResults(); c++) {
					SpeedingAnalysisResultTableRecord sartr = rec.getClassResult(c);
					sartr.name = br.readLine();
					sartr.limitKph = Double.parseDouble(br.readLine());
					// speed count line; the values line is used instead
					Integer.parseInt(br.readLine());
					// Replays each bin through addVehicle(s, count), which rebuilds the totals and
					// sums from the histogram: bin 60 holding 3 adds 180 to the sum and 3 to the
					// total.
					int[] vals = StringTool.splitInt(br.readLine(), ",");
					for (int s=0; s<vals.length; s++) {
						sartr.addVehicle(s, vals[s]);
					}
				}
			}
		}
		br = null;
	}

	/**
	 * Lines end with the platform separator from println. Each class block ends with the bin count
	 * (200) and a line of every bin, each followed by a comma. Vehicles at 200 km/h or more have
	 * no bin, so they are not written and are missing from totals after a read.
	 */
	public void writeStream(OutputStream os, String EOL) throws Exception {
		PrintStream out = new PrintStream(os);
		out.println(ll[0]);
		out.println(ll[1]);
		out.println(timeZoneOffsetHours);
		out.println(daytimeTolerance);
		out.println(allResults.length);
		for (int ch=0; ch<allResults.length; ch++) {
			out.println(allResults[ch].getLocID());
			out.println(allResults[ch].getDir());
			out.println(allResults[ch].getLane());
			out.println(allResults[ch].getNumberOfTimePeriods());
			for (int i=0; i<allResults[ch].getNumberOfTimePeriods(); i++) {
				CarTruckSpeeds rec = allResults[ch].getPeriod(i);
				out.println(rec.name);
				for (int c=0; c<rec.getNumberOfClassResults(); c++) {
					SpeedingAnalysisResultTableRecord sartr = rec.getClassResult(c);
					out.println(sartr.name);
					out.println(sartr.limitKph);
					out.println(sartr.speeds.length);
					for (int s=0; s<sartr.speeds.length; s++) {
						out.print(sartr.speeds[s]);
						out.print(',');
					}
					out.println();
					out.flush();
				}
			}
			out.flush();
		}
		out = null;
	}

	/**
	 * Holds information for a specific channel and direction.  Also holds Day
	 * / Night information for [0]=Day, [1]=Night.
	 * 
	 */
	public class DayNightPeriodSpeedsChannel {
		private int locid;
		private int dir;
		private int lane;

		private CarTruckSpeeds day;
		private CarTruckSpeeds night;
		
		/**
		 * Time-zone offset used together with the outer ll in every day/night decision made by
		 * addVehicle.
		 */
		private double tz;
		private long DAYTIME_TOLERANCE;

		public DayNightPeriodSpeedsChannel(double tzOff, long dtTolerance, int locid, int dir, int lane, int numberOfPeriods) {
			tz = tzOff;
			this.locid = locid;
			this.dir = dir;
			this.lane = lane;

			this.day = new CarTruckSpeeds();
			this.night = new CarTruckSpeeds();
			
			this.DAYTIME_TOLERANCE = dtTolerance;
		}
		
		/**
		 * The all-vehicle records get limit 0, so their above-limit count is every binned vehicle.
		 */
		public void setVars(LoggingPosition.SpeedLimitData spd) {
			this.day.cars.limitKph = spd.getCarDay();
			this.day.trucks.limitKph = spd.getTruckDay();
			this.day.all.limitKph = 0;
			
			this.night.cars.limitKph = spd.getCarNight();
			this.night.trucks.limitKph = spd.getTruckNight();
			this.night.all.limitKph = 0;
		}

		public String getNameOfThisResult() {
			return Compass.toString(dir) + ", Ln " + lane;
		}

		public int getLocID() {
			return this.locid;
		}

		public int getDir() {
			return this.dir;
		}

		public int getLane() {
			return this.lane;
		}

		public int getNumberOfTimePeriods() {
			return 2;
		}

		public CarTruckSpeeds getPeriod(int index) {
			switch (index) {
				case 0: return this.day;
				case 1: return this.night;
				default: return null; 
			}
		}

		/**
		 * A true result from isDayOrNight files the vehicle under day. The test reads the outer
		 * ll, so latitude and longitude must be set by setVars or readStream before vehicles
		 * arrive.
		 */
		public void addVehicle(Vehicle veh) {
			if (TruckSpeedLimit.isDayOrNight(
					ll, tz, DAYTIME_TOLERANCE, veh.getDate())) {
				this.day.addVehicle(veh);
			} else {
				this.night.addVehicle(veh);
			}
		}
	}

	public class CarTruckSpeeds {
		public String name;

		public final SpeedingAnalysisResultTableRecord cars;

		public final SpeedingAnalysisResultTableRecord trucks;

		public final SpeedingAnalysisResultTableRecord all;

		public CarTruckSpeeds() {
			this.cars = new SpeedingAnalysisResultTableRecord();
			this.trucks = new SpeedingAnalysisResultTableRecord();
			this.all = new SpeedingAnalysisResultTableRecord();
		}

		public int getNumberOfClassResults() {
			return 3;
		}

		/**
		 * 0 gives cars and 1 gives trucks; any other index, negative ones included, falls through
		 * to all.
		 */
		public SpeedingAnalysisResultTableRecord getClassResult(int index) {
			switch (index) {
				case 0: return this.cars;
				case 1: return this.trucks;
				default: return this.all;
			}
		}

		/**
		 * Each vehicle lands in exactly one of cars or trucks and always in all, so the total for
		 * all equals cars plus trucks.
		 */
		public void addVehicle(Vehicle veh) {
			if (veh.isCommercial()) this.trucks.addVehicle(veh.getSpeed());
			else this.cars.addVehicle(veh.getSpeed());
			this.all.addVehicle(veh.getSpeed());
		}
	}

	public class SpeedingAnalysisResultTableRecord {
		/** Omit low speeds.  Currently taken at 0, i.e. no thresholding.
		 */
		public int THRESHOLD = 0;

		public String name;
		/**
		 * speeds[k] counts vehicles whose truncated speed is k km/h, for k from 0 to 199.
		 */
		private int[] speeds;
		private int sumSpeeds;
		private int totalVehs;

		public double limitKph;
		
		public SpeedingAnalysisResultTableRecord() {
			this.speeds = new int[200];
		}
		
		/// <summary> Total number of vehicles </summary>
		public int getTotalVehs() {
			return this.totalVehs; 
		}

		/// <summary> Average speed </summary>
		public double getAverageSpeedKph() {
			if (totalVehs == 0) return 0;
			return (double) sumSpeeds / (double) totalVehs; 
		}
		
		/**
		 * Speeds at or above THRESHOLD feed the sum and the total, but only speeds below 200 get a
		 * bin. Faster vehicles therefore raise the average and the total but never appear in
		 * getNumberAbove or getPercentile.
		 */
		public void addVehicle(int speedKph, int numberOfVehs) { 
			if (speedKph >= THRESHOLD) {
				this.sumSpeeds += numberOfVehs * speedKph;
				this.totalVehs += numberOfVehs;
			}
			if (speedKph < this.speeds.length) {
				this.speeds[speedKph] += numberOfVehs;
			}
		}

		public void addVehicle(double speedKph) {
			// Truncates toward zero, so 59.9 km/h goes into bin 59.
			addVehicle((int) speedKph, 1);
		}
		
		/**
		 * Uses the speed limit defined in this class.
		 * 
		 * @return The number of vehicles above the speed limit
		 */
		public int getNumberAboveLimit() {
			return getNumberAbove(limitKph);
		}

		/** Uses the speed limit defined in this class as the defined threshold */
		public double getFractionAboveLimit() {
			return getFractionAbove(limitKph);
		}
		
		public int getNumberAbove(double limitKph) {
			int result = 0;
			// Rounds the limit up and counts from that bin, so a vehicle at exactly the limit
			// counts as above it. Limit 60 counts bins 60..199 and limit 60.2 counts bins 61..199.
			// The limit must be non-negative.
			int startingKph = (int) Math.ceil(limitKph);
			for (int speedKph=startingKph; speedKph < speeds.length; speedKph++) {
				result += this.speeds[speedKph];
			}
			return result;
		}
		
		public double getFractionAbove(double limitKph) {
			if (totalVehs == 0) return 0.0;
			return ((double) getNumberAbove(limitKph)) / (double) totalVehs;
		}

		/**
		 * threshold is a fraction: with 100 vehicles and 0.85 it returns the first speed whose
		 * cumulative count reaches 85. With no vehicles the target is 0, so THRESHOLD is returned.
		 * If the bins never reach the target, because vehicles of 200 or more are in the total, it
		 * returns 200.
		 */
		public double getPercentile(double threshold) {
			double thresholdNumber = this.totalVehs * threshold;
			int count = 0;
			for (int speedKph=THRESHOLD; speedKph<speeds.length; speedKph++) {
				count += this.speeds[speedKph];
				if (count >= thresholdNumber) return speedKph;
			}
			return speeds.length;
		}

		/**
		 * With THRESHOLD at 0 the loop never runs and the result is 0.
		 */
		public int numberBelowThreshold() {
			  int result = 0;
			  for (int i = 0; i < THRESHOLD; i++) {
			   result += this.speeds[i];
			  }
			  return result;
		}
	}
}
