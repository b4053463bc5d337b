/*
 * Checks that RebuildHourlyTalliesFromVehicles turns vehicle records into hourly tallies. It makes
 * one tally per channel and hour of the station's recording period, filled with class counts,
 * speed bins and average speed from the vehicles.
 */
package solvedex.traffic.formats.operators;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import solvedex.traffic.formats.RawFmtUtils;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.TallyDurationEnum;
import solvedex.traffic.formats.VehicleFieldsEnum;
import solvedex.traffic.formats.VehicleRec;
import solvedex.traffic.formats.VehicleTallyRec;
import solvedex.traffic.formats.WKClassificationSystemName;

class RebuildHourlyTalliesFromVehiclesTest {

	@Test
	void countsEveryChannelAndHourOfTheRecordingPeriod() {
		long t0 = RawFmtUtils.newGregorianCalendar(2020, 0, 1, 0).getTimeInMillis();
		RawTrafficData data = new RawTrafficData();
		data.header.S.addChannel(1, 1, 1);
		data.header.S.addChannel(2, 5, 1);
		// The three-hour recording period sets how many hourly tallies each channel gets.
		data.header.S.SR.set(t0, t0 + 3 * RawFmtUtils.MSEC_IN_HOUR);
		data.header.VV.addField(VehicleFieldsEnum.vclass);
		data.header.VV.addField(VehicleFieldsEnum.speed);
		WKClassificationSystemName._fhwaschemef.set(data.header.T);
		// 24 bins of 5 mph, the first up to 10 mph
		data.header.T.TS.setFrom("", 24, 8.0467, 16.0934);
		// Speeds are in km/h. All three vehicles are on channel 1 in the second hour, one minute
		// apart.
		double[] speeds = { 10, 60, 70 };
		for (int i = 0; i < speeds.length; i++) {
			VehicleRec v = VehicleRec.createNoTZ(1, t0 + RawFmtUtils.MSEC_IN_HOUR + 60000L * i);
			v.speedKph = speeds[i];
			// The first vehicle is class 2 and the other two are class 9.
			v.setTCValue(i == 0 ? 2 : 9);
			data.addObservation(v);
		}

		new RebuildHourlyTalliesFromVehicles().operate(data);

		assertEquals(TallyDurationEnum.hr, data.header.T.TD);
		// 3 hours of 2 channels, hours without vehicles counting 0
		assertEquals(6, data.numberOfTallies());
		VehicleTallyRec busy = null;
		for (VehicleTallyRec t : data.tallies()) {
			if (t.channelID == 1 && t.getTime() == t0 + RawFmtUtils.MSEC_IN_HOUR) {
				busy = t;
			} else {
				assertEquals(0, t.trafficmonitoring.totalMotorized);
			}
		}
		assertEquals(3, busy.trafficmonitoring.totalMotorized);
		assertEquals(1, busy.countsVehType.getInt(2));
		assertEquals(2, busy.countsVehType.getInt(9));
		// 10 km/h is below the first step; 60 and 70 km/h are in bins 6 and 7
		assertEquals(1, busy.countsSpeed[0]);
		assertEquals(1, busy.countsSpeed[6]);
		assertEquals(1, busy.countsSpeed[7]);
		// (10 + 60 + 70) / 3 gives about 46.67 km/h.
		assertEquals(140.0 / 3, busy.trafficmonitoring.speed.averageKph, 1e-9);
	}
}
