package com.caldelin.wim.culway;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Culway files: the single lane CRD (base 64 strain records, tallies and comment lines), the
 * single lane DCD text records, and the multi-lane MLC records.
 */
class CulwayDecodersTest {

	@TempDir
	File dir;

	private static long time(int y, int m, int d, int h, int mi, int s, int ms) {
		return TimeUtils.newCalendar(y, m - 1, d, h, mi, s, ms).getTimeInMillis();
	}

	/**
	 * Hour tally of 09:00 with 5 cars, then a two axle vehicle 12:34.567 into the hour: average
	 * axle time 500 ms over the 10 m detector spacing, 150 ms between the axles, strains 500 and
	 * 800 with a sensitivity of 0.01.
	 */
	@Test
	void crdStationFromCommentsAndStrainVehicle() throws Exception {
		File f = new File(dir, "ABC0517.crd");
		Files.write(f.toPath(), Arrays.asList(
			"\"230517 0800 Bridge st, SC=ABC,LD=1N,IL=2.0,SE=0.01,PW=1,ST=1",
			"\"230517 0800 CULWAY V4.19 #FFFF",
			"{23051709  " + "00000000" + "00" + "000000000000" + "05" + "00" + "00" + "00" + "01" + "00",
			"$<R8g027d" + "7d2F<P"));

		TrafficFileDecoder decoder = DecoderRun.decoder(DecoderRun.info("crd"), null, f);
		TrafficMonitoringStation site = decoder.createStation(f);
		assertEquals("abc", site.getClientID());
		site.getPosition(0).setId(7);

		DecoderRun run = DecoderRun.run(decoder, site);
		assertEquals(0, run.errors.size(), "" + run.errors);
		WimnetTally tally = run.tallies.get(0);
		assertEquals(time(2023, 5, 17, 8, 0, 0, 0), tally.getTime());
		assertEquals(5, tally.getVehClassCount(1));
		assertEquals(7, tally.getLocId());

		Vehicle veh = run.vehicles.get(0);
		assertEquals(time(2023, 5, 17, 9, 12, 34, 567), veh.getTime());
		assertEquals(72.0, veh.getSpeed(), 1e-9);
		assertEquals(2, veh.numberOfAxles());
		assertEquals(3.0, veh.getAxle(1).getSpacing(), 1e-9);
		assertEquals(5.0, veh.getAxle(0).getMass(), 1e-9);
		assertEquals(8.0, veh.getAxle(1).getMass(), 1e-9);
		assertEquals(7, veh.getLocId());
	}

	/** The vehicle line that follows a strain dump ('!' lines) of the previous vehicle is decoded too. */
	@Test
	void crdVehicleAfterStrainDump() throws Exception {
		File f = new File(dir, "ABC0517.crd");
		Files.write(f.toPath(), Arrays.asList(
			"\"230517 0800 Bridge st, SC=ABC,LD=1N,IL=2.0,SE=0.01,PW=1,ST=1",
			"\"230517 0800 CULWAY V4.19 #FFFF",
			"{23051709  " + "00000000" + "00" + "000000000000" + "05" + "00" + "00" + "00" + "01" + "00",
			"$<R8g027d" + "7d2F<P",
			"!0000",
			"$<R8g027d" + "7d2F<P"));
		TrafficFileDecoder decoder = DecoderRun.decoder(DecoderRun.info("crd"), null, f);
		TrafficMonitoringStation site = decoder.createStation(f);

		DecoderRun run = DecoderRun.run(decoder, site);
		assertEquals(2, run.vehicles.size());
	}

	/** A DCD vehicle record: time, speed, axles and groups, group masses, spacings, groups, codes, ESA, class. */
	@Test
	void dcdVehicleRecord() throws Exception {
		File f = new File(dir, "site.dcd");
		Files.write(f.toPath(), Arrays.asList(
			"$20230517 0812:34.567     97 0503 36.6 5.4 16.2 15.0 | 4.3 1.3 9.1 1.3 122 SLSL 2.10   09"));
		TrafficMonitoringStation site = new TrafficMonitoringStation(1);
		site.getPosition(0).setId(4);

		DecoderRun run = DecoderRun.run("dcd", null, f, site);
		Vehicle veh = run.vehicles.get(0);
		assertEquals(time(2023, 5, 17, 8, 12, 34, 567), veh.getTime());
		assertEquals(97.0, veh.getSpeed(), 1e-9);
		assertEquals(9, veh.getVehicleClass());
		assertEquals(5, veh.numberOfAxles());
		assertEquals(9.1, veh.getAxle(3).getSpacing(), 1e-9);
		assertEquals(16.2, veh.getGroup(1).getMass(), 1e-9);
		assertEquals(2, veh.getGroup(2).numberOfAxles());
		assertEquals(4, veh.getLocId());
	}

	/** A two-digit year from 2010 on, as the formatter's two-digit-year option writes it, is read as 20yy. */
	@Test
	void dcdTwoDigitYear() throws Exception {
		File f = new File(dir, "site.dcd");
		Files.write(f.toPath(), Arrays.asList(
			"$230517 0812:34.567     97 0503 36.6 5.4 16.2 15.0 | 4.3 1.3 9.1 1.3 122 SLSL 2.10   09"));
		DecoderRun run = DecoderRun.run("dcd", null, f, new TrafficMonitoringStation(1));
		assertEquals(time(2023, 5, 17, 8, 12, 34, 567), run.vehicles.get(0).getTime());
	}

	/** The DCD decoder without tallies lists its files by the station code and date of the name. */
	@Test
	void dcdNoTalliesMetaDataFromFileName() throws Exception {
		File f = new File(dir, "XYZ0517.dcd");
		Files.write(f.toPath(), Arrays.asList("\"230517 0800 CULWAY V4.19 #FFFF"));
		TrafficFileDecoder decoder = DecoderRun.decoder(DecoderRun.info("dcdnotallies"), null, f);
		MetaDataFieldList meta = decoder.getTabularMetaData(f);
		assertEquals("XYZ", meta.getStationId());
		assertEquals(time(TimeUtils.currentYear(), 5, 17, 0, 0, 0, 0), meta.getCollectionDate());
	}

	/**
	 * MLC: the logger banner sets the hour, a vehicle of lane 2 follows, then a tally block of a
	 * channel line and four lane lines (car tally and logged vehicles per lane).
	 */
	@Test
	void mlcVehicleAndLaneTallies() throws Exception {
		File f = new File(dir, "site.mlc");
		String lane = "  " + "00".repeat(15) + "03" + "00" + "04" + "00" + "00";
		Files.write(f.toPath(), Arrays.asList(
			"\"2023/05/17 09:00:02 Multilane CULWAY V4.28 #FFFF",
			"A<R8g@27d" + "7d2F<P",
			"C 2305171000",
			lane, lane, lane, lane));
		TrafficMonitoringStation site = new TrafficMonitoringStation(0);
		for (int i = 0; i < 4; i++) {
			LoggingPosition lp = site.addPosition(10 + i, i + 1, i + 1, null, null);
			lp.setLoggerProperty("det", "10");
			lp.setLoggerProperty("sens", "0.01");
			lp.setLoggerProperty("inf", "2");
		}

		DecoderRun run = DecoderRun.run("mlc", null, f, site);
		Vehicle veh = run.vehicles.get(0);
		assertEquals(11, veh.getLocId());
		assertEquals(time(2023, 5, 17, 9, 12, 34, 567), veh.getTime());
		assertEquals(8.0, veh.getAxle(1).getMass(), 1e-9);
		assertEquals(4, run.tallies.size());
		assertEquals(13, run.tallies.get(3).getLocId());
		assertEquals(time(2023, 5, 17, 9, 0, 0, 0), run.tallies.get(0).getTime());
		assertEquals(4, run.tallies.get(0).getVehCount());
	}
}
