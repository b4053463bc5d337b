package com.wellalin.traffic.codecs.timemark;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimeMarkDecoderTest {

	/**
	 * A Gamma PVR file: the named header lines, then vehicle rows whose direction picks the
	 * station channel facing it; the date switch reads day first, and the columns line gives metres.
	 */
	@Test
	void vehicleRowsGoToTheChannelOfTheirDirection(@TempDir File dir) throws Exception {
		File f = new File(dir, "gamma.csv");
		Files.writeString(f.toPath(), "Data File: 'gamma.csv'\nSite Code: 'TM42'\nDate: 3/5/2024\nTime: 10:00:00\n"
			+ "Layout: '2'\nSpacing: 1.5\nDesc1: 'Road'\nDesc2: 'Bridge'\nDesc3: 'North'\nskip\n"
			+ "Veh,Dir,Date Time,Axles,Rule,Class,Speed (km/h),Gap (m),Headway,Accel\n"
			+ "1,N,05/03/2024 10:15:30.250,2,0,1,61,25,30,0,3.2\n"
			+ "2,S,05/03/2024 10:16:00.000,3,0,4,88,12,20,0,5.5,1.4\n");
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.addPosition(7, 1, 1, 5, 1);
		station.addPosition(8, 2, 2, 1, 5);

		DecoderHarness.Decoded out = DecoderHarness.decode("tm_gammant", f, "FDDMM", station);

		assertEquals(2, out.vehicles.size());
		Vehicle north = out.vehicles.get(0);
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 15, 30, 250).getTimeInMillis(), north.getTime());
		assertEquals(7, north.getLocId());
		assertEquals(1, north.getVehicleClass());
		assertEquals(61.0, north.getSpeed(), 1e-9);
		assertEquals(3.2, north.getAxle(1).getSpacing(), 1e-9);
		Vehicle south = out.vehicles.get(1);
		assertEquals(8, south.getLocId());
		assertEquals(3, south.numberOfAxles());
		assertEquals(1.4, south.getAxle(2).getSpacing(), 1e-9);
	}
}
