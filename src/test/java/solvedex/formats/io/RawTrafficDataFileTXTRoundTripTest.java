/*
 * Writes a traffic data set holding every header and body record type to the text format, reads it
 * back and checks that nothing is lost. The sample fills the header before any tally, vehicle or
 * event is added, and those records are built against the fields and channels it declares.
 * Round-trip equality is judged by encoding both the source and the decoded data to strings.
 * Single values are then checked where escaping or unit conversion could alter them. A second test
 * drives the streaming encoder callback by callback, and a third feeds text that is not a valid
 * file.
 */
package solvedex.formats.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvedex.traffic.formats.AxleFieldsEnum;
import solvedex.traffic.formats.ChannelData;
import solvedex.traffic.formats.LatLongCoordinate;
import solvedex.traffic.formats.MonitoringEventRec;
import solvedex.traffic.formats.MonitoringEventType;
import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.StationLabelElementField;
import solvedex.traffic.formats.TallyCountField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.UnitsUsed;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;
import solvedex.traffic.formats.WKClassificationSystemName;

class RawTrafficDataFileTXTRoundTripTest {

	@TempDir
	Path dir;

	/**
	 * Reference instant for the sample: the station range spans one hour from it, and vehicle and
	 * event times are offsets from it, so decoded times can be checked by the same offsets.
	 */
	private static final long T0 = RawFmtUtils.newGregorianCalendar(2020, 2, 1, 10).getTimeInMillis();

	/** Data with every kind of header record and body record, in US customary units. */
	static RawTrafficData sample() {
		RawTrafficData data = new RawTrafficData();
		// US customary units make the encoder write converted values, which is why the speed and
		// mass checks after decoding use tolerances.
		UnitsUsed.SystemOfUnits.uscustomary.set(data.header.F.FU);
		data.header.F.FV.producerVersion = "test 1.0";
		// The source name holds a comma, and the free text holds a line break and a percent sign;
		// all must come back unchanged through the text encoding.
		data.header.F.FV.addSource("a,b.txt");
		data.header.F.FE = "line1\nline2 100%";
		data.header.F.FX.addChange(T0, "qcfilter", "bob", "3");
		data.header.S.SI.set("ST-1");
		data.header.S.SR.set(T0, T0 + RawFmtUtils.MSEC_IN_HOUR);
		data.header.S.SZ = "-05:00";
		data.header.S.SG.point.setLatLng(40.5, -75.25);
		data.header.S.SP.setFrom(true, new LatLongCoordinate[] { new LatLongCoordinate(1, 2), new LatLongCoordinate(3, 4) });
		data.header.S.SN.add("SN1");
		// An empty address is kept apart from an unset one: the decoded value is expected to be an
		// empty string, not null.
		data.header.S.SA = "";
		data.header.S.ST = "Ann";
		data.header.S.SE.addStationRecXX("firmware", "2.1");
		data.header.S.SL.addStationLabel(StationLabelElementField.description, "Main St, north of 5th");
		data.header.S.SL.addStationLabel(StationLabelElementField.speedlimit, "55");
		ChannelData ch1 = data.header.S.addChannel(1, 1, 1);
		ch1.getGeometry().addPoint(new LatLongCoordinate(40.5, -75.25));
		data.header.S.addChannel(2, 5, 1);
		data.header.S.SL.addOtherSystemChannelLabel("tslocid", 2, "77");
		data.header.S.SE.addChannelRecXX("loop", 2, "L2");
		data.header.T.TD = TallyDurationEnum.m15;
		WKClassificationSystemName._fhwaschemef.set(data.header.T);
		data.header.T.TS.setFrom("TMG", 3, 8.04672, 64.37376);
		data.header.T.TL.setFrom("len", new double[] { 5.5, 12.0 });
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
		// A user-defined tally field with its own name; the returned field object is used to set
		// its value on the tally, and after decoding it is looked up again by that name.
		TallyCountField own = data.header.T.TF.addField("myvalue", 2);
		data.header.VV.addField(VehicleFieldsEnum.vclass);
		data.header.VV.addField(VehicleFieldsEnum.speed);
		data.header.VV.addField(VehicleFieldsEnum.length);
		data.header.VV.addField(VehicleFieldsEnum.idtag);
		data.header.VA.addField(AxleFieldsEnum.aspace);
		data.header.VA.addField(AxleFieldsEnum.amass);

		// The tally is created only after the tally duration, class system, bins and fields have
		// been declared in the header.
		VehicleTallyRec t = data.header.T.create(1, 2, T0);
		TrafficMonitoringTallyFieldNamespace.motorized.set(12, null, t);
		TrafficMonitoringTallyFieldNamespace.speeda.set(50.0, data.header.F.FU, t);
		own.set(1.25, null, t);
		t.addVehType(2, 10);
		t.addVehType(9, 2);
		// Twelve vehicles go into speed bin 1, so the decoded speed counts read {0, 12, 0}.
		t.addVehSpeed(1, 12);
		t.addVehLength(1, 12);
		data.addTally(t);

		VehicleRec v = VehicleRec.createNoTZ(2, T0 + 61234);
		v.setTCValue(9);
		v.speedKph = 88.5;
		v.lengthMeters = 20.1;
		// The plate value contains a comma, which the comma-separated body line must keep inside
		// the field.
		v.setLicensePlate(null, "AB,12");
		v.addAxle().amassKg = 5000;
		v.addAxle().aspaceMeters = 4.5;
		// Two axles are added, the first with a mass and the second with a spacing; the second
		// axle's mass is then set through the list, so one axle carries both fields.
		v.axles.get(1).amassKg = 7000;
		data.addObservation(v);

		MonitoringEventRec e = MonitoringEventRec.createNoTZ(T0);
		e.setEventType(MonitoringEventType.qcflag);
		// Event text with a comma, checked word for word after decoding.
		e.text = "flag,a";
		data.addMonitoringEvent(e);
		MonitoringEventRec own2 = MonitoringEventRec.createNoTZ(T0 + 1000);
		own2.channelID = 1;
		// A user-defined event type is given by its id string instead of an enumerated type, and
		// it reads back by that id.
		own2.setEventTypeUserDefined("alarm7");
		data.addMonitoringEvent(own2);
		return data;
	}

	static String encode(RawTrafficData data) throws Exception {
		StringWriter sw = new StringWriter();
		// Encodes to a string so two data sets can be compared as text.
		RawTrafficDataFileTXTEncoder.writeData(new PrintWriter(sw), null, data);
		return sw.toString();
	}

	@Test
	void decodeOfEncodeGivesTheSameData() throws Exception {
		RawTrafficData original = sample();
		// The name carries the same station id, ST-1, that the header sets.
		File f = dir.resolve("ST-1_20200301-1000_1.gcf").toFile();
		RawTrafficDataFileTXTEncoder.writeData(f, original);
		// True reads the records as well as the header; with false only the header is read, as the
		// header-only test shows.
		RawTrafficData decoded = RawTrafficDataFileTXTDecoder.loadFromFile(f, true);

		// everything the file holds is read back: encoding the decoded data gives the same file
		assertEquals(encode(original), encode(decoded));

		assertEquals("line1\nline2 100%", decoded.header.F.FE);
		assertEquals("", decoded.header.S.SA);
		assertEquals("-05:00", decoded.header.S.SZ);
		assertEquals("Main St, north of 5th", decoded.header.S.SL.getStationLabel(StationLabelElementField.description));
		assertEquals("77", decoded.header.S.SL.getChannelLabel(2).getOtherSystemID("tslocid").getSystemValueID());
		assertEquals(WKClassificationSystemName._fhwaschemef, decoded.header.T.TC.WKID);
		// Comparing against a fresh US customary default shows that the units record was read
		// back.
		assertEquals(UnitsUsed.SystemOfUnits.uscustomary.createDefault().getMass(), decoded.header.F.FU.getMass());

		VehicleTallyRec t = decoded.tallies().get(0);
		assertEquals(2, t.getHourlySubPeriod());
		assertEquals(12L, t.trafficmonitoring.totalMotorized);
		assertEquals(50.0, TrafficMonitoringTallyFieldNamespace.speeda.get(t, decoded.header.F.FU).doubleValue(), 1e-9);
		assertEquals(1.25, decoded.header.T.TF.getField("myvalue").get(t, null).doubleValue(), 1e-9);
		assertEquals(10, t.countsVehType.getInt(2));
		assertArrayEquals(new int[] { 0, 12, 0 }, t.countsSpeed);

		VehicleRec v = decoded.observations().get(0);
		assertEquals(T0 + 61234, v.getTime());
		assertEquals("AB,12", v.getLicensePlateValue());
		// the speed is written in mph with one decimal
		assertEquals(88.5, v.speedKph, 0.1);
		assertEquals(2, v.axles.size());
		assertEquals(7000, v.axles.get(1).amassKg, 0.5);

		assertEquals(MonitoringEventType.qcflag, decoded.monitoringevents().get(0).getEventType());
		assertEquals("flag,a", decoded.monitoringevents().get(0).text);
		assertEquals("alarm7", decoded.monitoringevents().get(1).getEventTypeID());
		assertEquals(1, decoded.monitoringevents().get(1).channelID);
	}

	@Test
	void headerOnlyAndStreamedEncoding() throws Exception {
		File f = dir.resolve("streamed.gcf").toFile();
		RawTrafficData original = sample();
		RawTrafficDataFileDecoderCallback encoder = RawTrafficDataFileTXTEncoder.newEncoder(f);
		// The header goes in first and tallies follow one by one; the header is then changed
		// through the encoder and the test expects that change in the output, so the header is
		// written no earlier than close.
		encoder.onHeader(original.header);
		for (VehicleTallyRec t : original.tallies()) {
			encoder.addTally(t);
		}
		// the header may still change after records were received
		encoder.getHeader().F.FE = null;
		encoder.close();
		// The expected data is trimmed to what was streamed: the free text is removed the same
		// way, and vehicles and events are dropped because only tallies were passed.
		original.header.F.FE = null;
		original.observations().clear();
		original.monitoringevents().clear();
		assertEquals(encode(original), encode(RawTrafficDataFileTXTDecoder.loadFromFile(f, true)));

		// With false only the header is read: no tallies, but both channels.
		RawTrafficData header = RawTrafficDataFileTXTDecoder.loadFromFile(f, false);
		assertEquals(0, header.numberOfTallies());
		assertEquals(2, header.header.getNumberOfChannels());
	}

	@Test
	void rejectsOtherFiles() {
		// Text without the expected first line is refused, and so is a file whose first line is
		// valid but which holds an unknown record type.
		assertThrows(Exception.class, () -> RawTrafficDataFileTXTDecoder.loadFromString("hello\n", true, false));
		assertThrows(Exception.class, () -> RawTrafficDataFileTXTDecoder.loadFromString("GCF,1\nXX,1\n", true, true));
	}
}
