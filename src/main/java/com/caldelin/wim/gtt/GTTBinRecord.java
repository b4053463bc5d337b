package com.caldelin.wim.gtt;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Shared date, vehicle count and channel pair id for one speed or length bin count.
 */
public abstract class GTTBinRecord {

	protected Date date = new Date();
	protected int vehicleCount = 0;
	protected int channelPair = 0;

	/**
	 * Expects "M/D/YYYY h:mm:ss AM|PM"; a missing part throws ArrayIndexOutOfBoundsException and a
	 * non-numeric part NumberFormatException. Any suffix other than "AM" is read as PM.
	 */
	public void toDate(String value) {
		String[] values = value.split("/");
		int month = Integer.parseInt(values[0]) - 1;
		int day = Integer.parseInt(values[1]);

		values = values[2].split(" ");
		int year = Integer.parseInt(values[0]);
		boolean amOrPm = values[2].equalsIgnoreCase("AM");

		values = values[1].split(":");
		// 12 AM is hour 0, 12 PM is hour 12
		int hour = amOrPm ? Integer.parseInt(values[0]) % 12 : Integer
				.parseInt(values[0]) % 12 + 12;
		int min = Integer.parseInt(values[1]);
		int sec = Integer.parseInt(values[2]);

		GregorianCalendar gc = TimeUtils.newCalendar(year, month, day, hour,
				min, sec, 0);

		date = gc.getTime();
	}

	public abstract WimnetTally toTally();

	/**
	 * @return the date
	 */
	protected Date getDate() {
		return date;
	}

	/**
	 * @param date
	 *            the date to set
	 */
	protected void setDate(Date date) {
		this.date = date;
	}

	/**
	 * @return the vehicleCount
	 */
	protected int getVehicleCount() {
		return vehicleCount;
	}

	/**
	 * @param vehicleCount
	 *            the vehicleCount to set
	 */
	protected void setVehicleCount(int vehicleCount) {
		this.vehicleCount = vehicleCount;
	}

	/**
	 * @return the channelPair
	 */
	protected int getChannelPair() {
		return channelPair;
	}

	/**
	 * @param channelPair
	 *            the channelPair to set
	 */
	protected void setChannelPair(int channelPair) {
		this.channelPair = channelPair;
	}
}
