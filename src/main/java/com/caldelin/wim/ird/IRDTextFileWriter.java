/*
 * Writes each vehicle as one comma-separated text line. Raw records arrive through consume and are
 * turned into a Vehicle by IRDFileReader, while vehicles also arrive directly through doFilter.
 * convert writes a two-digit year, then month, day, hour, minute and second. Then come the fixed
 * values 0, 12 and 2, followed by speed, class, wheelbase * 100, gross mass * 1000 and ESA. The
 * first axle follows as mass and 0, each later axle as spacing, mass and 0, and a 0,0,0 triple
 * fills each remaining slot up to 12. The line ends with a tag field and 0.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleConsumer;

import java.util.GregorianCalendar;

public class IRDTextFileWriter extends VehicleConsumer implements IRDRecordReceiver {
	public IRDTextFileWriter() {
		super(1, false);
	}

	@Override
	public void consume(IRDVehicleRecord record) throws Exception {
		doFilter(IRDFileReader.convertRecordToVehicle(record));
	}

	@Override
	public boolean doFilter(Vehicle vehicle) throws Exception {
		// An exception while converting or printing is swallowed, so that vehicle produces no
		// line; true is returned either way.
		try {
			println(IRDTextFileWriter.convert(vehicle).toString());
		} catch (Exception ex) {
			// ignore it
		}

		return true;
	}

	private static String fixTo2(int value) {
		// Pads 0 to 9 with a leading zero, so 7 becomes "07".
		if (value < 10)
			return "0" + value;
		return Integer.toString(value);
	}

	public static StringBuffer convert(Vehicle v) {
		StringBuffer result = new StringBuffer();
		GregorianCalendar gc = new GregorianCalendar();
		// Uses the default time zone, so the printed fields depend on where this runs.
		gc.setTimeInMillis(v.getTime());

		// Keeps the last two digits of a four-digit year.
		result.append(Integer.toString(gc.get(GregorianCalendar.YEAR)).substring(2));
		result.append(',');
		// MONTH is zero-based, hence the + 1.
		result.append(fixTo2(gc.get(GregorianCalendar.MONTH) + 1));
		result.append(',');
		result.append(fixTo2(gc.get(GregorianCalendar.DAY_OF_MONTH)));
		result.append(',');
		result.append(fixTo2(gc.get(GregorianCalendar.HOUR_OF_DAY)));
		result.append(',');
		result.append(fixTo2(gc.get(GregorianCalendar.MINUTE)));
		result.append(',');
		result.append(fixTo2(gc.get(GregorianCalendar.SECOND)));
		result.append(',');
		result.append(0);
		result.append(',');
		result.append(12);
		result.append(',');
		result.append(2);
		result.append(',');
		result.append((int) v.getSpeed());
		result.append(',');
		result.append(v.getVehicleClass());
		result.append(',');
		// Values are scaled before truncation: 2.345 m gives 234. The factors reverse the scaling
		// in IRDP4NReader's toVehicle.
		result.append((int) (v.wheelBase() * 100));
		result.append(',');
		result.append((int) (v.grossMass() * 1000));
		result.append(',');
		result.append(v.getESA());
		result.append(',');

		if (v.numberOfAxles() > 0) {
			result.append((int) (v.getAxle(0).getMass() * 1000));
			result.append(',');
			result.append(0);
			result.append(',');
		}

		for (int i = 1; i < v.numberOfAxles(); i++) {
			result.append((int) (v.getAxle(i).getSpacing() * 100));
			result.append(',');
			result.append((int) (v.getAxle(i).getMass() * 1000));
			result.append(',');
			result.append(0);
			result.append(',');
		}

		for (int i = v.numberOfAxles(); i < 12; i++)
			result.append("0,0,0,");

		result.append("NO_AVI_TAG");
		result.append(',');
		result.append(0);

		return result;
	}
}
