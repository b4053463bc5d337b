/*
 * Exports one day of hourly Scheme F tallies for one lane to fixed-width TMG volume (VOL) and
 * class (CLA) records and checks their columns by position. The volume record is checked both with
 * use2001 set and with it cleared.
 */
package solvedex.traffic.formats.operators.usa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleTallyRec;
import solvedex.traffic.formats.WKClassificationSystemName;

/**
 * The TMG volume and class records are written column for column.
 */
class TMG2016MotorizedTrafficExportTest {

	@TempDir
	Path dir;

	/**
	 * The data is 24 hourly tallies on 15 March 2016 (month 2 is March). Hour h has 100 + h
	 * vehicles: 90 + h of class 2 and 10 of class 9.
	 */
	private static RawTrafficData hourly() {
		RawTrafficData data = new RawTrafficData();
		data.header.S.addChannel(1, 3, 2); // east, lane 2
		data.header.T.TD = TallyDurationEnum.hr;
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		WKClassificationSystemName._fhwaschemef.set(data.header.T);
		data.header.S.SR.set(RawFmtUtils.newGregorianCalendar(2016, 2, 15).getTimeInMillis(),
				RawFmtUtils.newGregorianCalendar(2016, 2, 16).getTimeInMillis());
		for (int h = 0; h < 24; h++) {
			VehicleTallyRec t = data.header.T.create(1, 0, RawFmtUtils.newGregorianCalendar(2016, 2, 15, h).getTimeInMillis());
			TrafficMonitoringTallyFieldNamespace.motorized.set(100 + h, null, t);
			t.addVehType(2, 90 + h);
			t.addVehType(9, 10);
			data.addTally(t);
		}
		return data;
	}

	private List<String> export(RawTrafficData data, TMG2016MotorizedOutputType type, boolean use2001) throws Exception {
		TMG2016MotorizedTrafficExport export = new TMG2016MotorizedTrafficExport();
		export.options.outputType = type;
		export.options.stationID = "123";
		export.options.stateCode = 26;
		export.options.use2001 = use2001;
		export.options.includeDayInFileName = true;
		export.options.setOutputDir(dir.toFile());
		export.operate(data);
		// The file name is the station padded to six digits, then day, month and year, then the
		// type as extension.
		assertEquals("00012315032016." + type, export.getOutputFile().getName());
		return Files.readAllLines(export.getOutputFile().toPath());
	}

	@Test
	void volumeRecordsInBothLayouts() throws Exception {
		List<String> lines2001 = export(hourly(), TMG2016MotorizedOutputType.VOL, true);
		assertEquals(1, lines2001.size());
		String r = lines2001.get(0);
		// One line holds the whole day: a 20-character prefix, then 24 five-digit volumes (20 +
		// 120 = 140), then one final character.
		assertEquals(141, r.length());
		// type, state, functional class, station, direction, lane, yymmdd, day of week (Tuesday)
		assertEquals("3" + "26" + "00" + "000123" + "3" + "2" + "160315" + "3", r.substring(0, 20));
		assertEquals("00100", r.substring(20, 25));
		// The last volume, hour 23, is 100 + 23 = 123.
		assertEquals("00123", r.substring(135, 140));
		assertEquals('0', r.charAt(140));

		String r13 = export(hourly(), TMG2016MotorizedOutputType.VOL, false).get(0);
		// This layout has a four-digit year, so the prefix is 22 characters and the record is 143.
		assertEquals(143, r13.length());
		assertEquals("3" + "26" + "0R" + "000123" + "3" + "2" + "20160315" + "3", r13.substring(0, 22));
		// The twelfth volume, for hour 11, is 100 + 11 = 111.
		assertEquals("00111", r13.substring(22 + 11 * 5, 27 + 11 * 5));
	}

	@Test
	void classRecordsPerHour() throws Exception {
		List<String> lines = export(hourly(), TMG2016MotorizedOutputType.CLA, true);
		// Class records come one per hour, giving 24 lines.
		assertEquals(24, lines.size());
		String r = lines.get(5);
		// type, state, station, direction, lane, yymmddhh, volume, then classes 1 to 15 of Scheme F
		assertEquals("C" + "26" + "000123" + "3" + "2" + "16031505" + "00105", r.substring(0, 24));
		assertEquals(24 + 15 * 5, r.length());
		// Class 2 is the second five-digit field at 90 + 5 = 95, and class 9 is the ninth at 10.
		assertEquals("00095", r.substring(24 + 5, 24 + 10));
		assertEquals("00010", r.substring(24 + 8 * 5, 24 + 9 * 5));
	}
}
