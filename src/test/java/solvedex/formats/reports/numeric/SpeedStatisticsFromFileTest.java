/*
 * Builds a two-channel station file of vehicle speeds, then streams it through the asynchronous
 * decoder into a speed statistics receiver and checks the per-direction distributions, percentiles
 * and shares over the posted limit. The receiver is created from the computer with its default
 * options and handed to the decoder, which feeds it vehicle by vehicle while it reads. The
 * station's speed limit label supplies the limit that the over-limit fractions compare against.
 */
package solvedex.formats.reports.numeric;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvedex.formats.io.RawTrafficDataFileTXTAsyncDecoder;
import solvedex.formats.io.RawTrafficDataFileTXTEncoder;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.RawTrafficDataFilename;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;

/**
 * The speed statistics of a station are computed from its vehicles as the file is read (as the
 * annual speed statistics job does).
 */
class SpeedStatisticsFromFileTest {

	@TempDir
	Path dir;

	@Test
	void speedDistributionsByDirection() throws Exception {
		RawTrafficData data = new RawTrafficData();
		data.header.S.addChannel(1, 1, 1); // north
		data.header.S.addChannel(2, 5, 1); // south
		data.header.S.SL.addStationLabel(StationLabelElementField.speedlimit, "100");
		// The speed field is declared in the header before any vehicle carrying a speed is added.
		data.header.VV.addField(VehicleFieldsEnum.speed);
		double[] north = { 80, 90, 100, 110, 120 };
		for (int i = 0; i < north.length; i++) {
			VehicleRec v = VehicleRec.createNoTZ(1, 1000L * i);
			v.speedKph = north[i];
			data.addObservation(v);
		}
		VehicleRec s = VehicleRec.createNoTZ(2, 9000L);
		s.speedKph = 130;
		data.addObservation(s);
		File f = dir.resolve("x.gcf").toFile();
		RawTrafficDataFileTXTEncoder.writeData(f, data);

		statsspeed_values_dirto computer = new statsspeed_values_dirto();
		statsspeed_values_dirto.FullSpeedResults results = (statsspeed_values_dirto.FullSpeedResults) computer
				.newReceiver(new RawTrafficDataFilename(), computer.createComputationOptions());
		new RawTrafficDataFileTXTAsyncDecoder(results).load(f);

		// Six vehicles in all: five on the north channel and one on the south, split between N_E
		// and S_W.
		assertEquals(6, results.distribution.NSEW.numberOfObservations());
		assertEquals(5, results.distribution.N_E.numberOfObservations());
		assertEquals(1, results.distribution.S_W.numberOfObservations());
		// The north speeds are 80, 90, 100, 110 and 120, so both their mean and their middle value
		// are 100.
		assertEquals(100.0, results.distribution.N_E.getMean().doubleValue(), 1e-9);
		assertEquals(100.0, results.distribution.N_E.getMedian().doubleValue(), 1e-9);
		// 85th percentile interpolates between the 4th and 5th vehicle: 110 + 0.4 * 10
		assertEquals(114.0, results.distribution.N_E.getPercentile(0.85).doubleValue(), 1e-9);
		assertEquals(100.0, results.distribution.NSEW.speedLimitKph, 1e-9);
		// faster than 100 km/h: 110, 120, 130
		assertEquals(0.5, results.distribution.NSEW.overLimitsKph.getFractionOverLimit(), 1e-9);
		// More than 15 km/h over the limit means above 115: only 120 and 130 qualify, 2 of 6.
		assertEquals(2.0 / 6, results.distribution.NSEW.getFractionOverLimitKph(15), 1e-9);
		// the limit is 62 mph (99.78 km/h) and 20 mph over is 82 mph (131.97 km/h)
		assertEquals(0.0, results.distribution.NSEW.getFractionOverLimitMph(20), 1e-9);
	}
}
