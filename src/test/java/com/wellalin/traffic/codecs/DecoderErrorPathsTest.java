package com.wellalin.traffic.codecs;

import static org.junit.jupiter.api.Assertions.*;

import com.wellalin.traffic.WimnetException;
import com.wellalin.traffic.codecs.houstonradar.ArmadilloDecoder;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.FileDecoderException;
import com.wellalin.traffic.queries.FileReadersQuery;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The paths every decoder shares: the registry that names them, and how a file that cannot be
 * decoded stops its load.
 */
class DecoderErrorPathsTest {

	/** Every vendor decoder the registry names loads, under the key the data sources refer to. */
	@Test
	void everyCodecDecoderTheRegistryNamesLoadsUnderItsKey() {
		// afterInit may throw, listing decoders that did not load. That is tolerated only while
		// none of them is a codecs or processor class.
		FileReadersQuery registry = new FileReadersQuery();
		try {
			registry.afterInit();
		}
		catch (Exception ex) {
			assertFalse(ex.getMessage().contains("com.wellalin.traffic.codecs."), ex.getMessage());
			assertFalse(ex.getMessage().contains("com.wellalin.traffic.processor."), ex.getMessage());
		}
		// Each key must be registered and must come back as the info's own key, because data
		// sources look decoders up by it.
		String[] keys = { "rtms_stat", "iss_auto_split", "etg_lvd", "etg_scf", "etg_txtlog", "metro_text", "metro_eco",
			"metro_text_cls", "tm_gammant", "tirtl2", "ssimport", "ssimporti", "wxss125", "wxss125xml", "mio_csv", "hr_arm",
			"pc_picotxt", "pc_picotxt2", "kistler_wim", "kistlerjson", "logiroad_txt", "hdm_sequential",
			"cross_class_armitage", "navturkcsvsplit", "afemas_tdl", "hera_statxml", "dat_bin", "hr_tetryonrdcsv",
			"placemeter_csv1", "quactreport_txt", "insync_csv", "tm_gammantvcs", "tm_gammantvol", "pc_picotxt3", "wxsscmddata" };
		for (String key : keys) {
			TrafficFileDecoderInfo info = registry.doQuery(key);
			assertNotNull(info, key);
			assertEquals(key, info.key);
		}
	}

	/** A record that does not parse stops the file with the reader's parse error, carrying the cause. */
	@Test
	void aRecordThatDoesNotParseStopsTheFile(@TempDir File dir) throws Exception {
		File f = new File(dir, "cross.csv");
		// "yesterday" cannot be read as a timestamp, so the row fails to parse and the parse error
		// keeps it as the cause.
		Files.writeString(f.toPath(), "Id,Timestamp,Lane\n1,yesterday,1\n");

		WimnetException ex = assertThrows(WimnetException.class,
			() -> DecoderHarness.decode("cross_class_armitage", f, null, new TrafficMonitoringStation(2)));
		assertEquals(WimnetException.TrafficServerExceptionType.fileReaderParseException.getId(), ex.getExceptionId());
		assertNotNull(ex.getCause());
	}

	/** A vehicle on a channel the station does not have stops the file with that channel's error. */
	@Test
	void aChannelTheStationLacksStopsTheFile(@TempDir File dir) throws Exception {
		File f = new File(dir, "log.csv");
		// Lanes 1 and 2 of a TrafficMonitoringStation(2) give loc ids 0 and 1 elsewhere. Lane 3
		// has no channel.
		Files.writeString(f.toPath(), "YEAR,MONTH,DAY,HOUR,MINUTE,SECOND,MS,LANE,SPEED,LENGTH\n2024,3,5,10,15,30,0,3,64,52\n");

		WimnetException ex = assertThrows(WimnetException.class,
			() -> DecoderHarness.decode("etg_txtlog", f, null, new TrafficMonitoringStation(2)));
		assertEquals(WimnetException.TrafficServerExceptionType.channelNotFound.getId(), ex.getExceptionId());
	}

	/** A direction no position of the station faces stops the file, naming it, as a location error. */
	@Test
	void aDirectionTheStationLacksStopsTheFile(@TempDir File dir) throws Exception {
		File f = new File(dir, "arm.csv");
		Files.writeString(f.toPath(), ArmadilloDecoder.HEADER_V2 + "\n5/3/2024 1:15:30 PM,54,Small,East\n");
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		// Only position 7 is added, which in the Armadillo test takes North-bound vehicles. An
		// East row finds no position.
		station.addPosition(7, 1, 1, 5, 1);

		WimnetException ex = assertThrows(WimnetException.class, () -> DecoderHarness.decode("hr_arm", f, null, station));
		FileDecoderException cause = assertInstanceOf(FileDecoderException.class, ex.getCause());
		// The cause carries the file, so the error can name it.
		assertEquals(f, cause.file);
		assertTrue(cause.getMessage().contains("Cannot find location"), cause.getMessage());
	}
}
