package org.solrinix.wimnet;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleConsumer;
import com.wellalin.traffic.queries.ExportQuery;

import solvedex.traffic.formats.VehicleRec;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "Queensland Main Roads QTDF" vehicle export: its writer, created by the class name the export
 * format gives (as the export report does), writes a WM record for each vehicle.
 */
class QTDFWriterTest {

	@Test
	void eachVehicleIsAWeighInMotionRecord(@TempDir File dir) throws Exception {
		// The writer is built from the class name the format gives, so that class must be a
		// VehicleConsumer (or asSubclass throws) and needs an accessible no-argument constructor.
		VehicleConsumer writer = Class.forName(ExportQuery.VehicleExportFormat.QMRQTDF_KEY.writer)
				.asSubclass(VehicleConsumer.class).getDeclaredConstructor().newInstance();
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.setClientID("17");
		station.addPosition(11, 2, 2, null, null);
		File out = new File(dir, "qtdf.txt");
		writer.setAddress(out.getAbsolutePath());
		writer.setLocId(11);
		writer.init(station, new Properties());

		Vehicle v = new Vehicle();
		v.setLocId(11);
		v.setChannel(2);
		// Months count from 0, so 4 is May. The record shows this time as 20230517 and 081234560,
		// with the milliseconds.
		v.setTime(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 560).getTimeInMillis());
		v.setSpeed(96);
		v.setVehicleClass(6);
		v.addAxle(5.4, 0);
		// The expected record's 013.20 is the sum of both axle weights, 5.4 + 7.8.
		v.addAxle(7.8, 4.25);
		v.addGroup(0, 0);
		v.addGroup(1, 1);
		writer.consume(v);
		writer.close();

		List<String> lines = Files.readAllLines(out.toPath());
		// close writes an [END] line last, so the vehicle's record is the line before it.
		assertEquals("[END]", lines.get(lines.size() - 1));
		String wm = lines.get(lines.size() - 2);
		// two axle groups whose weights were not measured, then the spacing of the second axle
		assertTrue(wm.startsWith("WM,20230517,081234560,02,06,,096,013.20,00000,00000,"), wm);
		assertTrue(wm.contains(",04.25,"), wm);
	}

	/** a two-axle vehicle gets as many spacing columns as one with the most axles, in WM and CV records */
	@Test
	void shortVehicleHasAsManyColumnsAsAFullOne() {
		QTDFEncoder enc = new QTDFEncoder();
		VehicleRec two = VehicleRec.createNoTZ(2, 0), full = VehicleRec.createNoTZ(2, 0);
		two.addAxles(2);
		full.addAxles(enc.options.WM_MAX_AXLES);
		for (QTDF_DATA record : new QTDF_DATA[] {QTDF_DATA.WM, QTDF_DATA.CV}) {
			// The -1 limit keeps trailing empty fields, so unused spacing columns are counted too.
			assertEquals(record.toString(full, enc).split(",", -1).length, record.toString(two, enc).split(",", -1).length, record.name());
		}
	}
}
