/*
 * Writes each vehicle as one line of Phoenix-style text: lane number, time of day to hundredths,
 * right-aligned speed and wheelbase length in centimetres. Before the output is opened, a header
 * with the position's road and speed is printed, followed by fixed descriptive lines.
 */
package com.caldelin.wim.phoenix;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleConsumer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class PhoenixTextWriter extends VehicleConsumer {

	public PhoenixTextWriter() {
		super(1, false);
	}

	private boolean printHeader = true;
	/**
	 * The position is looked up by this consumer's location id, so the site must list that id.
	 */
	private void printHeader() {
		LoggingPosition lp = getSite().getLoggingPositions().getPositionById(getLocId());
		print("Data For Site: ");
		println(lp.getRoad());
		println("       Info 1: STATS 1150.");
		println("       Info 2: SPEED ZONE."+lp.getSpeed()+"K.");
		println("Storage Mode : Raw");
		println("Start Time   : ??-??-?? at ??:??");
		println("Stop Time    : ??-??-?? at ??:??");
		println("Data collected by a Phoenix (ver 2.36)");
		println();
		println("Time= 00:00:00.00  Date= 15-07-97  (Jul 15, 1997 Tue)");
		println("1:  Info: NB Lane 1                      Mode: Enhanced         Sensors: Pres-Pres       Sensor Spacing:  499cm  Loop Length:  201cm  Extra Info:");
		println("2:  Info: NB Lane 2                      Mode: Enhanced         Sensors: Pres-Pres       Sensor Spacing:  499cm  Loop Length:  201cm  Extra Info:");
		println("3:  Info: SB Lane 1                      Mode: Enhanced         Sensors: Pres-Pres       Sensor Spacing:  499cm  Loop Length:  201cm  Extra Info:");
		println("4:  Info: SB Lane 2                      Mode: Enhanced         Sensors: Pres-Pres       Sensor Spacing:  499cm  Loop Length:  201cm  Extra Info:");
	}
	
	/**
	 * Reset to 1 in beforeOpen and not changed anywhere else, so every line starts with 1.
	 */
	private int lane=1;

	@Override
	public void beforeOpen() throws Exception {
		lane = 1;
		if(printHeader) {
			printHeader();
		}
	}
	private SimpleDateFormat timesdf = TimeUtils.simpleDateFormat("HH:mm:ss.SSS");
	private DecimalFormat speedFormat = new DecimalFormat("0.0");
	private DecimalFormat lengthFormat = new DecimalFormat("0");
	
	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception {
		try {
			print(lane);
			print(":  ");
			// The pattern gives twelve characters, and keeping eleven drops the last millisecond
			// digit, so 12:34:56.789 prints as 12:34:56.78.
			print(timesdf.format(vehicle.getDate()).substring(0,11));
			print("  ");
			// Speeds are padded to width five: 7.5 prints as "  7.5", 85.2 as " 85.2", and 120.0
			// gets no padding.
			if (vehicle.getSpeed() < 100) {
				print(' ');
			}
			if (vehicle.getSpeed() < 10) {
				print(' ');
			}
			print(speedFormat.format(vehicle.getSpeed()));
			print("kph, Length=");
			// The wheelbase is scaled by 100 and truncated, then padded to four characters, so 2.5
			// prints as " 250".
			int wheelBase = (int) (vehicle.wheelBase()*100);
			if (wheelBase < 1000) {
				print(' ');
			}
			if (wheelBase < 100) {
				print(' ');
			}
			if (wheelBase < 10) {
				print(' ');
			}
			print(lengthFormat.format(wheelBase));
			print("cm,");
		} catch (Exception e) {
		}
		// The line still ends if formatting threw partway through, because the catch above takes
		// no action.
		println();
		return true;
	}
	
}
