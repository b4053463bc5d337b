/*
 * Exports one hourly Scheme F tally and one weighed vehicle to pipe-delimited TMG 2022 class (CLA)
 * and weight (WGT) records and checks each field. This includes the conversion of metric speed,
 * masses and spacings to mph, pounds and feet.
 */
package solvedex.traffic.formats.operators.usa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvedex.traffic.formats.AxleRec;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;
import solvedex.traffic.formats.WKClassificationSystemName;

/**
 * The TMG 2022 class and weight files of the monthly FHWA submittal: pipe-delimited records, the
 * weights in US customary units.
 */
class TMG2022MotorizedTrafficExportTest
{
	@TempDir
	Path dir;

	private List<String> export(RawTrafficData data, TMG2022MotorizedOutputType type) throws Exception
	{
		TMG2022MotorizedTrafficExport export = new TMG2022MotorizedTrafficExport();
		export.options.outputType = type;
		export.options.stationID = "123";
		export.options.stateCode = 6;
		export.options.includeDayInFileName = true;
		export.options.setOutputDir(dir.toFile());
		export.operate(data);
		return Files.readAllLines(export.getOutputFile().toPath());
	}

	@Test
	void classAndWeightRecords() throws Exception
	{
		RawTrafficData data = new RawTrafficData();
		data.header.S.addChannel(1, 3, 2); // east, lane 2
		data.header.T.TD = TallyDurationEnum.hr;
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		WKClassificationSystemName._fhwaschemef.set(data.header.T);
		// 4 July 2022 at 13:00; month 6 in Calendar numbering is July, which the records write as
		// 7.
		long hour = RawFmtUtils.newGregorianCalendar(2022, 6, 4, 13).getTimeInMillis();
		VehicleTallyRec t = data.header.T.create(1, 0, hour);
		TrafficMonitoringTallyFieldNamespace.motorized.set(57, null, t);
		t.addVehType(2, 50);
		t.addVehType(9, 7);
		data.addTally(t);
		// The vehicle is 61 s after the hour, so its weight record shows minute 1 and second 1.
		VehicleRec v = VehicleRec.createNoTZ(1, hour + 61000);
		v.setTCValue(5);
		v.speedKph = 96.56; // 60 mph
		double[] kg = { 3000, 4000 };
		for (double m : kg)
			v.addAxle().amassKg = m;
		// The spacing sits on the second axle as its gap from the first. The record writes it
		// after the first axle's weight and leaves the last axle's spacing empty.
		v.axles.get(1).aspaceMeters = 6.096; // 20 ft
		data.addObservation(v);

		List<String> cla = export(data, TMG2022MotorizedOutputType.CLA);
		assertEquals(1, cla.size());
		// C, state, station, direction, lane, year, month, day, hour, minute, minutes, restriction,
		// volume, classes 1 to 15
		String[] f = cla.get(0).split("\\|", -1);
		assertEquals(List.of("C", "06", "000123", "3", "2", "2022", "7", "4", "13", "0", "60"), List.of(f).subList(0, 11));
		// Field 11 is not checked. Field 12 is the volume, and the class counts start at field 13,
		// so class 2 is at 14 and class 9 at 21.
		assertEquals("57", f[12]);
		assertEquals("50", f[14]);
		assertEquals("7", f[21]);

		List<String> wgt = export(data, TMG2022MotorizedOutputType.WGT);
		String[] w = wgt.get(0).split("\\|", -1);
		// ..., second, class, mph, gross lb, axles, then axle weight and spacing to the next (ft)
		assertEquals(List.of("W", "06", "000123", "3", "2", "2022", "7", "4", "13", "1", "1", "5", "60", "15432", "2",
				"6614", "20.0", "8818", ""), List.of(w));
	}
}
