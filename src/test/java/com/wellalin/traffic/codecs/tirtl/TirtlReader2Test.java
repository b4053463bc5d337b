package com.wellalin.traffic.codecs.tirtl;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TirtlReader2Test {

	/**
	 * A TIRTL CSV file: the header names the columns (the axle block once), each row is a vehicle
	 * with its axle spacings in brackets, and the lane is the channel.
	 */
	@Test
	void rowsBecomeVehiclesWithAxleSpacings(@TempDir File dir) throws Exception {
		File f = new File(dir, "tirtl.csv");
		// Commas inside the brackets separate spacings, not fields, so (5.5,4.0) gives the second
		// and third axles' spacings.
		Files.writeString(f.toPath(), "DATE(ymd),TIME,LANE,VEL(kph),DIRECTION,AXLES,WB(m),CLASS,ASPACE(m)\n"
			+ "2024-03-05,10:15:30.250,1,61.5,>,2,3.2,1,(3.2)\n"
			+ "2024-03-05,10:16:00,2,88,<,3,9.5,3,(5.5,4.0)\n");

		DecoderHarness.Decoded out = DecoderHarness.decode("tirtl2", f, null, new TrafficMonitoringStation(2));

		assertEquals(2, out.vehicles.size());
		Vehicle car = out.vehicles.get(0);
		// The time keeps its .250 fraction as 250 ms.
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 15, 30, 250).getTimeInMillis(), car.getTime());
		// Lane 1 becomes loc id 0, and lane 2 becomes loc id 1.
		assertEquals(0, car.getLocId());
		assertEquals(61.5, car.getSpeed(), 1e-9);
		assertEquals(1, car.getVehicleClass());
		assertEquals(3.2, car.getAxle(1).getSpacing(), 1e-9);
		Vehicle truck = out.vehicles.get(1);
		assertEquals(1, truck.getLocId());
		assertEquals(88.0, truck.getSpeed(), 1e-9);
		assertEquals(3, truck.numberOfAxles());
		assertEquals(4.0, truck.getAxle(2).getSpacing(), 1e-9);
	}
}
