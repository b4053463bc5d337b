package com.caldelin.wim.trafficvision;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrafficVisionDailyCameraFileTest {

	@TempDir
	File dir;

	/**
	 * The binned file of a day ("#" header lines, then binned counts) comes with the vehicle log
	 * of the same day (vlog_yyyy-MM-dd.csv: date, time, direction, lane, mph, class); the log's
	 * vehicles are passed on, and a "#" line in it counts as a restart.
	 */
	@Test
	void binnedFileWithVehicleLog() throws Exception {
		File binned = new File(dir, "20230517.csv");
		Files.write(binned.toPath(), Arrays.asList(
			"# Camera name: CAM1",
			"# Station ID: ST1",
			"2023-05-17,08:00:00,10,12,60,55,8,2,0,0,0,9,3,0,0,0,FALSE,PRESET00,1,1,10,60,8,2,0,0,0,12,55,9,3,0,0,0"));
		Files.write(new File(dir, "vlog_2023-05-17.csv").toPath(), Arrays.asList(
			"date,time,direction,lane,speed,class",
			"2023-05-17,08:12:34,N,2,60,TK",
			"# restart",
			"2023-05-17,08:13:00,S,1,50,CR"));

		TrafficFileDecoder decoder = DecoderRun.decoder(DecoderRun.info("tv_tmct"), null, binned);
		// The id is the text after the colon of the "Station ID" line, with its leading space
		// kept.
		assertEquals(" ST1", decoder.getStationId(binned));
		DecoderRun run = DecoderRun.run(decoder, DecoderRun.station(2));
		// Neither the log's column line nor its "#" restart line is a vehicle, so two remain.
		assertEquals(2, run.vehicles.size());
		Vehicle truck = run.vehicles.get(0);
		// Calendar months count from 0, so 4 is May.
		assertEquals(TimeUtils.newCalendar(2023, 4, 17, 8, 12, 34, 0).getTimeInMillis(), truck.getTime());
		// With station(2), the northbound lane 2 vehicle maps to location 11 and the southbound
		// lane 1 vehicle to 10.
		assertEquals(11, truck.getLocId());
		// 60 mph × 1.609344 = 96.56064 km/h.
		assertEquals(96.56064, truck.getSpeed(), 1e-9);
		assertEquals(3, truck.numberOfAxles());
		assertEquals(10, run.vehicles.get(1).getLocId());
	}
}
