package com.wellalin.traffic.codecs.miovision;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.codecs.DecoderHarness;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MiovisionCSVDecoderTest {

	/**
	 * A study CSV: the header, then a block per class naming the approaches (an empty cell keeps
	 * the approach of the column before), their turns and the quarter hour counts, ended by a total
	 * row; each position takes the movement from its leg to its exit.
	 */
	@Test
	void turningMovementCountsGoToThePositionsOfTheirMovement(@TempDir File dir) throws Exception {
		File f = new File(dir, "study.csv");
		// Eight header lines and a blank precede the first class block; the empty Approach and Leg
		// cells give the Right and Left columns the approach and leg before them.
		Files.writeString(f.toPath(), "Study Name,Main and First\nStart Date,03/05/2024\nStart Time,07:00\nSite Code,MF1\n"
			+ "Comment 1,a\nComment 2,b\nComment 3,c\nComment 4,d\n\n"
			+ "Car\nApproach,Southbound,,Northbound,\nLeg,North,,South,\nTime,Thru,Right,Thru,Left\n"
			+ "07:00,5,2,7,1\n07:15,3,0,4,0\nTotal,8,2,11,1\n\n"
			+ "Truck\nApproach,Southbound,,Northbound,\nLeg,North,,South,\nTime,Thru,Right,Thru,Left\n"
			+ "07:00,1,0,2,0\n07:15,0,0,0,0\nTotal,1,0,2,0\n");
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.addPosition(31, 1, 1, 1, 5);
		station.addPosition(32, 2, 2, 5, 1);

		DecoderHarness.Decoded out = DecoderHarness.decode("mio_csv", f, null, station);

		WimnetTally southbound = null, northbound = null;
		for (WimnetTally t : out.tallies) {
			// Subperiod tallies are skipped so that only the hourly ones are compared.
			if (!t.isSubPeriod() && t.getLocId() == 31) southbound = t;
			if (!t.isSubPeriod() && t.getLocId() == 32) northbound = t;
		}
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 7, 0, 0, 0).getTimeInMillis(), southbound.getTime());
		// Only Thru counts reach the position: southbound cars 5 + 3 and one truck make 9, without
		// the 2 right turns; northbound 7 + 4 + 2 make 13, without the left turn.
		assertEquals(9, southbound.getVehCount());
		// Class slots are the ordinals of MiovisionCSVClassificationEnum.
		assertEquals(8, southbound.getVehClassCount(MiovisionCSVClassificationEnum.Car.ordinal()));
		assertEquals(1, southbound.getVehClassCount(MiovisionCSVClassificationEnum.Truck.ordinal()));
		assertEquals(13, northbound.getVehCount());
	}
}
