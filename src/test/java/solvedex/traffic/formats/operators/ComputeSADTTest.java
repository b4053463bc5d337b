/*
 * Checks ComputeSADT. It picks months of a station's monthly average daily traffic until their
 * share of the total reaches the given threshold, averages the chosen months, and splits the
 * result over lanes when lane data is given. It also checks that hourly data is reduced to monthly
 * averages of complete days only.
 */
package solvedex.traffic.formats.operators;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.StationLabels;
import solvedex.traffic.formats.TallyCountField;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;
import solvedex.traffic.formats.VehicleTallyRec;

class ComputeSADTTest {

	/**
	 * These lane records carry no labels, and apply leaves each record unchanged, so only the
	 * computed values are tested.
	 */
	private static final ComputeSADT.SADTReportLocalization LANES = new ComputeSADT.SADTReportLocalization() {
		@Override
		public ComputeSADT.SADTLaneRecord newLaneRecord() {
			return new ComputeSADT.SADTLaneRecord();
		}

		@Override
		public void apply(StationLabels.LabelSetForElement labels, ComputeSADT.SADTLaneRecord lr) {
		}
	};

	@Test
	void seasonFromMonthlyAverages() {
		// station data by month: six busy months at 2000 a day, six quiet ones at 1000
		RawTrafficData station = new RawTrafficData();
		station.header.T.TD = TallyDurationEnum.month;
		TallyCountField aadt = station.header.T.TF.addField("aadt");
		// lane data: channel 1 carries 60% of the traffic
		RawTrafficData lanes = new RawTrafficData();
		lanes.header.T.TD = TallyDurationEnum.month;
		TallyCountField laneAADT = lanes.header.T.TF.addField("aadt");
		for (int m = 0; m < 12; m++) {
			long time = RawFmtUtils.newGregorianCalendar(2021, m, 1).getTimeInMillis();
			// Months 4 to 9 in Calendar numbering are May to October, the busy ones.
			double madt = (m >= 4 && m < 10) ? 2000 : 1000;
			VehicleTallyRec t = station.header.T.create(0, 0, time);
			aadt.set(madt, null, t);
			station.addTally(t);
			VehicleTallyRec l = lanes.header.T.create(1, 0, time);
			// Channel 1 gets 60% of each month, so its SADT should come out at 60% of the
			// station's.
			laneAADT.set(madt * 0.6, null, l);
			lanes.addTally(l);
		}
		// 0.8 is the share of the year's traffic that the chosen months must reach. The lane data
		// is passed in for the per-lane split.
		ComputeSADT operator = new ComputeSADT(0.8, LANES, lanes);
		operator.operate(station);
		ComputeSADT.SADTResult result = operator.getResult();

		// the busy months carry 12000 of 18000 (67%); three quiet months bring that to 15000 (83%)
		int used = 0;
		for (ComputeSADT.SADTMonth m : result.summary.months) {
			used += m.used ? 1 : 0;
		}
		assertEquals(9, used);
		// 15000 over the 9 chosen months is about 1666.7 a day.
		assertEquals(15000.0 / 9, result.summary.sadt, 1e-9);
		// The lane takes 0.6 of that, which is 1000.
		assertEquals(0.6 * 15000.0 / 9, result.lanes.get(1).sadt, 1e-9);
	}

	@Test
	void monthlyAveragesOfCompleteDays() {
		RawTrafficData data = new RawTrafficData();
		data.header.T.TD = TallyDurationEnum.hr;
		data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
		// two complete days in June (24 x 10 and 24 x 20) and a day with one hour in July
		for (int d = 1; d <= 2; d++) {
			for (int h = 0; h < 24; h++) {
				VehicleTallyRec t = data.header.T.create(0, 0, RawFmtUtils.newGregorianCalendar(2021, 5, d, h).getTimeInMillis());
				// Day 1 counts 10 an hour and day 2 counts 20, giving daily totals of 240 and 480.
				TrafficMonitoringTallyFieldNamespace.motorized.set(10 * d, null, t);
				data.addTally(t);
			}
		}
		// A single hour on 1 July is an incomplete day, so July gets no monthly average at all.
		VehicleTallyRec partial = data.header.T.create(0, 0, RawFmtUtils.newGregorianCalendar(2021, 6, 1, 8).getTimeInMillis());
		TrafficMonitoringTallyFieldNamespace.motorized.set(500, null, partial);
		data.addTally(partial);

		ComputeSADT operator = new ComputeSADT(0.8, LANES);
		operator.operate(data);
		ComputeSADT.SADTLaneRecord summary = operator.getResult().summary;
		// Only June remains. Its MADT is (240 + 480) / 2 = 360, and with one month the SADT equals
		// it.
		assertEquals(1, summary.months.length);
		assertEquals(5, summary.months[0].monthidx);
		assertEquals(360.0, summary.months[0].madt, 1e-9);
		assertEquals(360.0, summary.sadt, 1e-9);
	}
}
