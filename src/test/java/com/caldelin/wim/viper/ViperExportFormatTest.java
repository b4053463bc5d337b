/*
 * Round-trips one vehicle: a writer is created by reflection from the class name held by the
 * VIPER1_TEXT export format, set up with a two-channel station, given the vehicle and closed, and
 * the "viper" decoder then reads the file back, where each written field must match. The test
 * calls setAddress and setLocId before init and closes the writer before decoding the file.
 */
package com.caldelin.wim.viper;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleConsumer;
import com.wellalin.traffic.queries.ExportQuery;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "Viper 1 Individual Vehicles" export: its writer, created by the class name the export
 * format gives (as the export report does), writes a Viper text file that the Viper text decoder
 * reads back.
 */
class ViperExportFormatTest {

	@Test
	void exportedVehiclesReadBackWithTheViperTextDecoder(@TempDir File dir) throws Exception {
		// The named class must extend VehicleConsumer and have a no-argument constructor;
		// otherwise these reflection calls throw.
		VehicleConsumer writer = Class.forName(ExportQuery.VehicleExportFormat.VIPER1_TEXT.writer)
				.asSubclass(VehicleConsumer.class).getDeclaredConstructor().newInstance();
		TrafficMonitoringStation station = DecoderRun.station(2);
		station.setClientID("17");
		station.setDescription("S1");
		File out = new File(dir, "viper1.txt");
		writer.setAddress(out.getAbsolutePath());
		writer.setLocId(11);
		writer.init(station, new Properties());

		long time = TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 560).getTimeInMillis();
		Vehicle v = new Vehicle();
		v.setLocId(11);
		v.setChannel(2);
		v.setLane(2);
		v.setTime(time);
		v.setSpeed(96);
		v.setVehicleClass(6);
		v.setLength(12.5);
		// The first axle has no spacing before it; the second sits 4.25 behind it, with masses of
		// 5.4 and 7.8.
		v.addAxle(5.4, 0);
		v.addAxle(7.8, 4.25);
		writer.consume(v);
		writer.close();

		Vehicle back = DecoderRun.run("viper", null, out, DecoderRun.station(2)).vehicles.get(0);
		assertEquals(time, back.getTime());
		assertEquals(11, back.getLocId());
		assertEquals(96.0, back.getSpeed(), 1e-9);
		assertEquals(6, back.getVehicleClass());
		assertEquals(12.5, back.getLength(), 1e-9);
		assertEquals(7.8, back.getAxle(1).getMass(), 1e-9);
		assertEquals(4.25, back.getAxle(1).getSpacing(), 1e-9);
	}
}
