package com.wellalin.traffic.report.util;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.report.ReportResult;
import com.ixnovia.math.Histogram;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.GregorianCalendar;

/**
 * Speed statistics by hour of the day for the two directions of a site: the number of vehicles,
 * the mean speed and the 85th percentile speed (km/h). The vehicles of one direction are fed in
 * after filterMode_init (true for the first direction, false for the second), and
 * filterMode_reCalculateFromHistograms then turns them into the statistics.
 * <p>
 * Stream format: a header line, then one comma separated line per hour: hour, then count, mean
 * and 85th percentile of the first and of the second direction.
 */
public class SpeedHourlyPerMonthReportResult extends ReportResult {

	private static final String DELIM = ",";
	private static final int MAX_SPEED_KPH = 250;

	/**
	 * Hours of the day are taken in this calendar's time zone.
	 */
	private final GregorianCalendar gc = TimeUtils.newCalendar();

	/** [direction][hour] */
	private final long[][] count = new long[2][24];
	private final double[][] meanSpeed = new double[2][24];
	private final double[][] speed85th = new double[2][24];

	private int direction = 0;
	/**
	 * Null until filterMode_init, so doFilter and filterMode_reCalculateFromHistograms throw
	 * NullPointerException before it is called.
	 */
	private Histogram[] hours;

	/**
	 * Starts gathering the vehicles of the first (true) or second (false) direction.
	 */
	public void filterMode_init(boolean firstOrSecondDirection) {
		direction = firstOrSecondDirection ? 0 : 1;
		// Fresh histograms for each direction, so the second direction does not include the
		// vehicles of the first.
		hours = new Histogram[24];
		for (int h = 0; h < 24; h++)
			hours[h] = new Histogram(0, MAX_SPEED_KPH, 1);
	}

	@Override
	protected boolean doFilter(Vehicle vehicle) throws Exception {
		gc.setTimeInMillis(vehicle.getTime());
		hours[gc.get(GregorianCalendar.HOUR_OF_DAY)].add(vehicle.getSpeed());
		return true;
	}

	/**
	 * Sets the statistics of the current direction from the vehicles gathered since
	 * filterMode_init; hours without vehicles get NaN speeds.
	 */
	public void filterMode_reCalculateFromHistograms() {
		for (int h = 0; h < 24; h++) {
			// Only the current direction is set. Call this once per direction, after feeding its
			// vehicles and before the next filterMode_init.
			count[direction][h] = hours[h].getTotal();
			meanSpeed[direction][h] = hours[h].getAverage();
			speed85th[direction][h] = hours[h].getPercentile(0.85);
		}
	}

	@Override
	public void writeStream(OutputStream os, String EOL) throws Exception {
		PrintWriter out = new PrintWriter(os);
		out.print("hour,count1,mean1,p85_1,count2,mean2,p85_2" + EOL);
		for (int h = 0; h < 24; h++) {
			out.print(h);
			for (int d = 0; d < 2; d++)
				out.print(DELIM + count[d][h] + DELIM + meanSpeed[d][h] + DELIM + speed85th[d][h]);
			out.print(EOL);
		}
		out.flush();
	}

	@Override
	public void readStream(InputStream in) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		// The header is skipped unchecked, and exactly 24 hour lines must follow; a missing line
		// throws NullPointerException.
		reader.readLine();
		for (int h = 0; h < 24; h++) {
			String[] f = reader.readLine().split(DELIM);
			for (int d = 0; d < 2; d++) {
				// Field 0, the hour, is not read. Direction d's fields start at 1 + 3 * d, so the
				// second direction's count is field 4.
				count[d][h] = Long.parseLong(f[1 + d * 3]);
				meanSpeed[d][h] = Double.parseDouble(f[2 + d * 3]);
				speed85th[d][h] = Double.parseDouble(f[3 + d * 3]);
			}
		}
	}
}
