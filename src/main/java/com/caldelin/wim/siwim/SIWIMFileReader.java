/*
 * Decodes a tab-separated SiWIM text file into SiWIMVehicleRecord objects and hands them to the
 * TrafficFileDecoder base class. The constructor registers the format key, vendor, channel range
 * and the warning enum class used for vendor status. doProduce reads every line, sends any parse
 * exception to forward and carries on. After closing the reader, it passes all records at once
 * with channel-only location binding.
 */
package com.caldelin.wim.siwim;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public class SIWIMFileReader extends TrafficFileDecoder {

	public SIWIMFileReader() {
		super.getInfo().dataTypes.setWIMStandardProperties(false);

		super.getInfo().key = "siwim";
		super.getInfo().description = "SiWIM Bridge";
		super.getInfo().setVendor(EquipmentVendor.Cestel);
		super.getInfo().device = "SiWIM";
		super.getInfo().setFormatAsText(true);

		super.getInfo().setChannel(1, 8);
		super.getInfo().vendorCodeClassname = SiWIMVehicleWarningEnum.class.getName();
	}
	/**
	 * StringTokenizer treats each tab as a separator and skips empty fields, so two tabs in a row
	 * yield no blank token.
	 */
	private String DELIM = "\t";
	@Override
	public void doProduce(String address) throws Exception {

		ArrayList<SiWIMVehicleRecord> recs = new ArrayList<SiWIMVehicleRecord>();

		LineNumberReader reader = new LineNumberReader(new FileReader(address));

		try {
			String next = reader.readLine();

			while (next != null) {
				try {
					// A line that throws is reported through forward and left out of recs.
					SiWIMVehicleRecord rec = interpret(next);
					recs.add(rec);
				} catch (Exception ex) {
					forward(ex);
				}

				next = reader.readLine();

			}
		} finally {
			reader.close();
		}
		goForwardVehicleRecordBuilder(recs, LocationBindingMethod.ChannelOnly);

	}



	/**
	 * The timestamp needs milliseconds at positions 20-23, so a line without ".NNN" throws.
	 */
	private SiWIMVehicleRecord interpret(String record) throws Exception {
		SiWIMVehicleRecord result = new SiWIMVehicleRecord();

		// After the timestamp come offset, site, session, warnings, lane, speed in m/s, axle count
		// and subclass. Vehicles with axles then add group config, gvm, one mass per axle,
		// wheelbase, spacings, temperature and optional impact and quality factors.
		StringTokenizer st = new StringTokenizer(record, DELIM);
		String time = st.nextToken();
		
		// YYYY-MM-DD HH:MI:SS.NNN
		GregorianCalendar gc = TimeUtils.newCalendar(
				Integer.parseInt(time.substring(0,4)),
				Integer.parseInt(time.substring(5,7)) - 1,
				Integer.parseInt(time.substring(8,10)),
				Integer.parseInt(time.substring(11,13)),
				Integer.parseInt(time.substring(14,16)),
				Integer.parseInt(time.substring(17,19)),
				Integer.parseInt(time.substring(20,23))
				);

		result.time = gc.getTimeInMillis();
		result.offset = Integer.parseInt(st.nextToken());
		result.siteId = st.nextToken();
		result.sessionId = st.nextToken();
		result.warnings = Integer.parseInt(st.nextToken());
		result.lane = Integer.parseInt(st.nextToken());
		result.speedMS = Double.parseDouble(st.nextToken());
		result.setAxles(Integer.parseInt(st.nextToken()));
		result.subclassId = Integer.parseInt(st.nextToken());
		
		if (result.getAxles() > 0) {
			result.groupConfig = st.nextToken();
			result.gvm = Double.parseDouble(st.nextToken());
			
			for (int i = 0; i < result.getAxles(); i++)
				result.axleMass[i] = Double.parseDouble(st.nextToken());
			
			result.wheelbase = Double.parseDouble(st.nextToken());
			
			// Spacings start at index 1, so N axles read N masses and N - 1 spacings (3 axles read
			// 3 and 2), and axleSpacing[0] stays 0.
			for (int i = 1; i < result.getAxles(); i++)
				result.axleSpacing[i] = Double.parseDouble(st.nextToken());
			
			result.temperatureC = Double.parseDouble(st.nextToken());
			// A missing trailing token throws and is caught here; if only the quality token is
			// absent, impactFactor is still set.
			try {
				result.impactFactor = Double.parseDouble(st.nextToken());
				result.qualityFactor = Double.parseDouble(st.nextToken());
			} catch (Exception ex) {
				// no impact or quality
			}
		} else {
			// zero axles, weird
			result.setAxles(2);
			// A zero-axle line becomes a two-axle record with zero masses; toVehicle reads
			// spacings only from index 1, so this 3.0 does not reach the Vehicle.
			result.axleSpacing[0] = 3.0;
		}

		return result;

	}

}
