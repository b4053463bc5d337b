package gov.obnera.traffic;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvedex.formats.io.RawTrafficDataFileTXTDecoder;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.VehicleTallyRec;

class ObneRaShortTermHourlyCountFormatTest {

	@TempDir
	File dir;

	/** An hourly count record: county, station type, station, road, yyMMdd, direction and lane, then 24 hours. */
	private static String countRecord(int dir, int volume) {
		// The two-digit direction starts at index 33 and the lane code sits at index 35. The date
		// 230517 is yyMMdd, and each hour is 12 spaces and a five-digit count.
		StringBuilder s = new StringBuilder("11PRS000001234M-00001000002305174" + String.format("%02d", dir) + "12" + "0100" + "0" + "M001" + "1");
		for (int h = 0; h < 24; h++)
			s.append(" ".repeat(12)).append(String.format("%05d", h == 8 ? volume : 10));
		return s.toString();
	}

	/**
	 * The customization of the state lists this multi-station format: its stations come from the
	 * counts, and each count is split into a traffic data file of its station.
	 */
	@Test
	void countsGiveStationsAndSplitFiles() throws Exception {
		File f = new File(dir, "counts.txt");
		// Directions 1 and 5 of the same station give one station with two positions.
		Files.write(f.toPath(), Arrays.asList(countRecord(1, 120), countRecord(5, 80)));
		MultiStationTrafficFileDecoder decoder = (MultiStationTrafficFileDecoder) DecoderRun
			.custom(new CustomizationDriver().getCustomDatasourceClasses(), "midotsth").createDecoder();

		StationList stations = decoder.readStations(f);
		assertEquals(1, stations.size());
		TrafficMonitoringStation station = stations.iterator().next();
		assertEquals(2, station.size());

		File out = decoder.getDestinationFolder(f);
		out.mkdirs();
		// One station gives one file, with a channel for each direction.
		assertEquals(1, decoder.split(f, out, null));
		File[] written = out.listFiles();
		assertEquals(1, written.length);
		RawTrafficData data = RawTrafficDataFileTXTDecoder.loadFromFile(written[0], true);
		assertEquals(2, data.header.S.getNumberOfChannels());
		long eight = TimeUtils.newCalendar(2023, 4, 17, 8, 0, 0, 0).getTimeInMillis();
		int atEight = 0;
		for (VehicleTallyRec t : data.tallies())
			if (t.getTime() == eight) atEight++;
		// Both channels must have a tally at 08:00.
		assertEquals(2, atEight);
	}

	/** Two lanes of one station and direction (lane codes 1 and 9): each channel keeps its lane. */
	@Test
	void channelsTakeTheLaneOfTheirRecords() throws Exception {
		File f = new File(dir, "counts.txt");
		String lane9 = countRecord(1, 80);
		// Index 35, the first digit of "12", becomes the lane code 9.
		Files.write(f.toPath(), Arrays.asList(countRecord(1, 120), lane9.substring(0, 35) + "9" + lane9.substring(36)));
		HourlyTallyRecord first = new ObneRaShortTermHourlyCountFormat().load(f).get(0).toTallies().get(0);
		// The second channel, from the lane 9 record, must report lane 2.
		assertEquals(2, first.getHourlyChannelTally(2).getLane());
	}
}
