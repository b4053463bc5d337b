/*
 * Decoders looked up by name through DecoderRun are run on files written into the JUnit temporary
 * folder: "tai_tps" on polling-system lines, "tai_prn" with option "LChannelOnly" on traffic data
 * files encoded from an in-memory RawTrafficData, "gccombine" on pairs of direction files, and
 * "tai_image" on a content path. The tallies, vehicles or output files that come out are then
 * checked against hand-worked numbers.
 */
package com.caldelin.wim.wellalin;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.processor.TrafficFileAggregator;
import com.wellalin.traffic.filters.TrafficFileContentLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvedex.formats.io.RawTrafficDataFileTXTDecoder;
import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;
import solvedex.traffic.formats.WKClassificationSystemName;

/** The polling system file, the traffic data text format (PRN), its channel combiner and the content relay loader. */
class WellalinDecodersTest {

	@TempDir
	File dir;

	/**
	 * Calendar months count from zero here: 4 is May, which matches the 2023/05/17 dates in the
	 * files.
	 */
	private static final long HOUR_8 = TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis();

	/** Records of "station date time" then "lane | count [speed]" lines, each closed by a dash line; counts add up by hour and lane. */
	@Test
	void pollingSystemCountsByLane() throws Exception {
		File folder = new File(dir, "STN1");
		folder.mkdirs();
		File f = new File(folder, "2023_05_17.txt");
		Files.write(f.toPath(), Arrays.asList(
			"STN1 2023/05/17 08:05:00", "L1 | 10 60.5", "L2 | 4", "-",
			"STN1 2023/05/17 08:10:00", "L1 | 5", "-"));
		TrafficFileDecoder decoder = DecoderRun.decoder(DecoderRun.info("tai_tps"), null, f);
		assertEquals(TimeUtils.newCalendar(2023, 4, 17).getTimeInMillis(), decoder.getDate(f));
		// Client ids L1 and L2 tie the lane labels in the records to positions, and the first
		// argument (10 or 11) is the location id that the tallies carry.
		TrafficMonitoringStation site = new TrafficMonitoringStation(0);
		site.addPosition(10, 1, 1, 5, 1).setClientID("L1");
		site.addPosition(11, 2, 2, 5, 1).setClientID("L2");

		DecoderRun run = DecoderRun.run(decoder, site);
		// Both records, at 08:05 and 08:10, fall in the 08:00 hour, so the counts merge into one
		// tally per lane rather than one per record.
		assertEquals(2, run.tallies.size());
		for (WimnetTally t : run.tallies) {
			assertEquals(HOUR_8, t.getTime());
			// L1 adds 10 and 5 to make 15 at location 10, while L2 has only its 4.
			assertEquals(t.getLocId() == 10 ? 15 : 4, t.getVehCount());
		}
	}

	/** A traffic data file of one station: channel 1 northbound, channel 2 southbound, hourly tallies. */
	private static RawTrafficData data(int dirTo, int channel) throws Exception {
		// Builds a one-hour file for ST1 with a single channel, passing dirTo as that channel's
		// direction. Its one hourly tally counts 12 motorized vehicles, split in the type bins as
		// 10 of class 2 and 2 of class 9. Callers may add fields to the header or tally before
		// writing.
		RawTrafficData data = new RawTrafficData();
		data.header.S.SI.set("ST1");
		data.header.S.SR.set(HOUR_8, HOUR_8 + RawFmtUtils.MSEC_IN_HOUR);
		data.header.S.addChannel(channel, dirTo, 1);
		data.header.T.TD = TallyDurationEnum.hr;
		WKClassificationSystemName._fhwaschemef.set(data.header.T);
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		VehicleTallyRec t = data.header.T.create(channel, 0, HOUR_8);
		TrafficMonitoringTallyFieldNamespace.motorized.set(12, null, t);
		t.addVehType(2, 10);
		t.addVehType(9, 2);
		data.addTally(t);
		return data;
	}

	/** Tallies bound by channel (switch L), and the vehicles of the file. */
	@Test
	void trafficDataTalliesAndVehicles() throws Exception {
		// The data is on channel 2, which the station from DecoderRun.station(2) binds to location
		// 11, as asserted below.
		RawTrafficData data = data(1, 2);
		data.header.VV.addField(VehicleFieldsEnum.vclass);
		data.header.VV.addField(VehicleFieldsEnum.speed);
		// One vehicle arrives 61,234 ms into the hour on channel 2, class 9 at 88.5 km/h, and the
		// header lists class and speed as its vehicle fields.
		VehicleRec v = VehicleRec.createNoTZ(2, HOUR_8 + 61234);
		v.setTCValue(9);
		v.speedKph = 88.5;
		data.addObservation(v);
		File f = new File(dir, RawTrafficDataFilename.create("ST1", TimeUtils.newCalendar(HOUR_8), 1).toString());
		RawTrafficDataFileTXTEncoder.writeData(f, data);

		DecoderRun run = DecoderRun.run("tai_prn", "LChannelOnly", f, DecoderRun.station(2));
		WimnetTally tally = run.tallies.get(0);
		assertEquals(HOUR_8, tally.getTime());
		assertEquals(11, tally.getLocId());
		// The total still comes from the tally's motorized field, 12, not from the single vehicle.
		assertEquals(12, tally.getVehCount());
		// the class bins are rebuilt from the file's vehicles
		assertEquals(1, tally.getVehClassCount(9));
		// Class 2 had 10 in the file's tally bins yet reads 0, because only the one class 9
		// vehicle fills the bins.
		assertEquals(0, tally.getVehClassCount(2));
		Vehicle veh = run.vehicles.get(0);
		assertEquals(HOUR_8 + 61234, veh.getTime());
		assertEquals(11, veh.getLocId());
		assertEquals(9, veh.getVehicleClass());
		assertEquals(88.5, veh.getSpeed(), 1e-9);
	}

	/** Two quarters of an hour: the hour's speed averages theirs by their counts. */
	@Test
	void trafficDataAverageSpeedOfQuarters() throws Exception {
		RawTrafficData data = new RawTrafficData();
		data.header.S.SI.set("ST1");
		data.header.S.SR.set(HOUR_8, HOUR_8 + RawFmtUtils.MSEC_IN_HOUR);
		data.header.S.addChannel(1, 1, 1);
		data.header.T.TD = TallyDurationEnum.m15;
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
		for (int q = 1; q <= 2; q++) {
			// The second argument of create is 1 and then 2, giving one 15-minute tally per
			// quarter: 10 vehicles at 50 and 30 at 60.
			VehicleTallyRec t = data.header.T.create(1, q, HOUR_8);
			TrafficMonitoringTallyFieldNamespace.motorized.set(q == 1 ? 10 : 30, null, t);
			TrafficMonitoringTallyFieldNamespace.speeda.set(q == 1 ? 50 : 60, null, t);
			data.addTally(t);
		}
		File f = new File(dir, RawTrafficDataFilename.create("ST1", TimeUtils.newCalendar(HOUR_8), 1).toString());
		RawTrafficDataFileTXTEncoder.writeData(f, data);

		WimnetTally hour = DecoderRun.run("tai_prn", "LChannelOnly", f, DecoderRun.station(1)).tallies.get(0);
		// The count is 10 + 30 = 40, and the speed is (10 × 50 + 30 × 60) / 40 = 2300 / 40 = 57.5,
		// not the plain mean of 55.
		assertEquals(40, hour.getVehCount());
		assertEquals(57.5, hour.getProperty("avgspeed", 0.0), 1e-6);
	}

	/** Occupancy is kept in the file as a fraction of the period and read as a percent. */
	@Test
	void trafficDataOccupancy() throws Exception {
		RawTrafficData data = data(1, 1);
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.occupancy);
		// The file holds one tally, so the first one from tallies() is the one data added, and its
		// 0.25 of the hour reads back as 25 percent.
		TrafficMonitoringTallyFieldNamespace.occupancy.set(0.25, null, data.tallies().iterator().next());
		File f = new File(dir, RawTrafficDataFilename.create("ST1", TimeUtils.newCalendar(HOUR_8), 1).toString());
		RawTrafficDataFileTXTEncoder.writeData(f, data);

		WimnetTally hour = DecoderRun.run("tai_prn", "LChannelOnly", f, DecoderRun.station(1)).tallies.get(0);
		assertEquals(25, hour.getAvgOccupancyPct(), 1e-6);
	}

	/** The two direction files of a station and hour are written as one file with both channels. */
	@Test
	void combinerJoinsTheTwoDirectionFiles() throws Exception {
		File north = new File(dir, RawTrafficDataFilename.create("ST1", TimeUtils.newCalendar(HOUR_8), 1).toString());
		File south = new File(dir, RawTrafficDataFilename.create("ST1", TimeUtils.newCalendar(HOUR_8), 2).toString());
		RawTrafficDataFileTXTEncoder.writeData(north, data(1, 1));
		RawTrafficDataFileTXTEncoder.writeData(south, data(5, 2));
		TrafficFileAggregator combiner = (TrafficFileAggregator) DecoderRun.info("gccombine").createDecoder();
		File out = new File(dir, "aggregated");
		out.mkdirs();

		// Both files already exist, yet aggregating the south file returns 0. The join happens
		// when the north file is aggregated: that call returns 2 and writes the file named with 0,
		// holding both channels.
		assertEquals(0, combiner.aggregate(null, south, out, null));
		assertEquals(2, combiner.aggregate(null, north, out, null));
		File combined = new File(out, RawTrafficDataFilename.create("ST1", TimeUtils.newCalendar(HOUR_8), 0).toString());
		RawTrafficData both = RawTrafficDataFileTXTDecoder.loadFromFile(combined, true);
		assertEquals(2, both.header.S.getNumberOfChannels());
	}

	/** A northbound file whose southbound partner is missing is written on its own. */
	@Test
	void combinerWritesALoneFile() throws Exception {
		File north = new File(dir, RawTrafficDataFilename.create("ST1", TimeUtils.newCalendar(HOUR_8), 1).toString());
		RawTrafficDataFileTXTEncoder.writeData(north, data(1, 1));
		TrafficFileAggregator combiner = (TrafficFileAggregator) DecoderRun.info("gccombine").createDecoder();
		File out = new File(dir, "aggregated");
		out.mkdirs();

		// With no southbound file in the folder, the north file is aggregated alone and returns 1.
		// It is written under its own name rather than the 0 name and keeps one channel.
		assertEquals(1, combiner.aggregate(null, north, out, null));
		RawTrafficData alone = RawTrafficDataFileTXTDecoder.loadFromFile(new File(out, north.getName()), true);
		assertEquals(1, alone.header.S.getNumberOfChannels());
	}

	/** Relayed content is filed by the folders it sits in: station/yyyyMMdd/any/file. */
	@Test
	void contentRelayStationAndDateFromFolders() throws Exception {
		// The file is never created, so the station and date come from the path alone, and the
		// yyyyMMdd folder gives that day at midnight.
		File f = new File(dir, "STN9/20230517/cam/img.jpg");
		TrafficFileContentLoader loader = (TrafficFileContentLoader) DecoderRun.info("tai_image").createDecoder();
		assertEquals("STN9", loader.getStationId(f));
		assertEquals(TimeUtils.newCalendar(2023, 4, 17).getTimeInMillis(), loader.getDate(f));
	}
}
