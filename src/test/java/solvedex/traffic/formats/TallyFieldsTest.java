/*
 * Checks tally fields. Values set in a file's units are held in metric on the tally and converted
 * back on get. Fields a file does not record read as null until they are added or set. Sub-hour
 * tallies fit within their hour for sorting and for the station's recorded period.
 */
package solvedex.traffic.formats;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class TallyFieldsTest {

	@Test
	void valuesAreMetricAndConvertedToTheFileUnits() {
		RawTrafficDataHeader h = new RawTrafficDataHeader();
		UnitsUsed.SystemOfUnits.uscustomary.set(h.F.FU);
		VehicleTallyRec t = h.T.create(1, 0, 0L);

		TrafficMonitoringTallyFieldNamespace.speeda.set(50, h.F.FU, t);
		// 50 mph times 1.609344 gives the stored 80.4672 km/h. Get converts it back to 50 in the
		// file's US customary units.
		assertEquals(80.4672, t.trafficmonitoring.speed.averageKph, 1e-9);
		assertEquals(50.0, TrafficMonitoringTallyFieldNamespace.speeda.get(t, h.F.FU).doubleValue(), 1e-9);

		// A value the file does not record is absent until it is set.
		assertNull(TrafficMonitoringTallyFieldNamespace.aadt.get(t, null));
		h.T.TF.addField(TrafficMonitoringTallyFieldNamespace.aadt);
		// Adding the field to the header makes it read 0 before any value is set.
		assertEquals(0.0, TrafficMonitoringTallyFieldNamespace.aadt.get(t, null).doubleValue());
		assertNull(TrafficMonitoringTallyFieldNamespace.truckpct.get(t, null));
		// Setting a value is enough to make an unrecorded field read back.
		TrafficMonitoringTallyFieldNamespace.truckpct.set(12.5, null, t);
		assertEquals(12.5, TrafficMonitoringTallyFieldNamespace.truckpct.get(t, null).doubleValue());

		TallyCountField k30 = h.T.TF.addField("k030", 3);
		assertSame(k30, h.T.TF.getField("k030"));
		k30.set(0.1, h.F.FU, t);
		// A user-defined field keeps its value under its own ID in the tally's userdefined values.
		assertEquals(0.1, t.userdefined.getValue("k030"));

		TallyCountField esal5 = TrafficMonitoringTallyFieldNamespace.fromID("esalcls5");
		// Add accumulates, so 2.5 + 1.0 gives 3.5. Looking the field up through the array-fields
		// enum reaches the same value.
		esal5.add(2.5, t);
		esal5.add(1.0, t);
		assertEquals(3.5, TrafficMonitoringTallyFieldNamespace_ArrayFieldsEnum.fromID("esalcls5").get(t, null).doubleValue());
	}

	@Test
	void subHourTalliesBelongToTheirHour() throws Exception {
		RawTrafficData data = new RawTrafficData();
		data.header.T.TD = TallyDurationEnum.fromMinutes(15);
		WKClassificationSystemName._cartruck.set(data.header.T);
		long hour = RawFmtUtils.newGregorianCalendar(2020, Calendar.JUNE, 1, 10).getTimeInMillis();

		// With 15-minute tallies, minute 37 lies in sub-period 3: 37 / 15 = 2, and sub-periods
		// count from 1.
		assertEquals(3, data.header.T.TD.getHourlySubPeriod(37));
		VehicleTallyRec third = data.header.T.create(1, 3, hour);
		VehicleTallyRec first = data.header.T.create(1, 1, hour);
		data.addTally(third);
		data.addTally(first);
		// The classification system set above sizes countsVehType to three.
		assertEquals(3, third.countsVehType.length);
		// Sub-period 3 ends 3 x 15 = 45 minutes after the hour.
		assertEquals(hour + 45 * 60000L, third.getTimeActualEnd());

		// The tallies were added out of order, and sorting puts sub-period 1 first.
		data.sortTallies();
		assertSame(first, data.tallies().get(0));
		// The station range runs from the start of the earliest tally to the end of the latest,
		// here from the hour to 45 minutes past it.
		data.setStationStartStopFromTallies(false);
		assertEquals(hour, data.header.S.SR.getStartTime());
		assertEquals(hour + 45 * 60000L, data.header.S.SR.getEndTime());
		// A length with no matching tally duration throws.
		assertThrows(GCTrafficFormatException.class, () -> TallyDurationEnum.fromMinutes(7));
	}
}
