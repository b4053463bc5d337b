/*
 * Tests the rules nested in NPSQCRule through reflection. rule looks up a nested filter class by
 * name, builds it with a station, a day count, START, a time filter group named "qc" and a null
 * user, and feeds it one tally per hour at location 11. getResult then calls the filter's result
 * method in one of two modes. In view mode it prints rows to a PlainDisplay; otherwise it writes
 * time filters through a PsTimeFilters proxy. Each test sets the QC properties a rule reads before
 * building it.
 */
package gov.fendabex.traffic.pau;

import static org.junit.jupiter.api.Assertions.*;

import bias.security.User;

import com.wellalin.traffic.actions.pau.MonitorDisplay;
import com.wellalin.traffic.actions.pau.ui.PlainDisplay;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsTimeFilters;
import com.wellalin.traffic.qa.atr.QCBenchmarkParamEnum;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The "npsrule" command's rules, each fed a station's hourly counts as the command's export does.
 */
class NPSQCRuleTest {

	/**
	 * START is the time of hour 0 for every rule; each tally is placed at START plus a whole
	 * number of hours.
	 */
	private static final long START = TimeUtils.newCalendar(2016, 8, 1).getTimeInMillis();

	/** a station with one east bound main lane, location 11 */
	private static TrafficMonitoringStation station() {
		TrafficMonitoringStation tms = new TrafficMonitoringStation(0);
		tms.setClientID("n1");
		tms.addPosition(11, 1, 1, "W", "E");
		return tms;
	}

	/** the rule's filter over the given days, with count vehicles at location 11 in each given hour */
	private static VehicleFilter rule(String name, TrafficMonitoringStation tms, int days, int count, int fromHour, int toHour) throws Exception {
		// A nested class has the binary name Outer$Inner, so the class is found by joining the two
		// names with "$".
		Constructor<?> c = Class.forName(NPSQCRule.class.getName() + "$" + name)
				.getDeclaredConstructor(TrafficMonitoringStation.class, int.class, long.class, TimeFilterGroup.class, User.class);
		// setAccessible lets the test reach the constructor even if it is not public.
		c.setAccessible(true);
		TimeFilterGroup group = new TimeFilterGroup();
		group.setName("qc");
		VehicleFilter f = (VehicleFilter) c.newInstance(tms, days, START, group, null);
		// fromHour is inclusive and toHour exclusive; hours outside that range get no tally.
		for (int hour = fromHour; hour < toHour; hour++) {
			WimnetTally t = new WimnetTally();
			t.setLocId(11);
			t.setTime(START + hour * 3600000L);
			t.setVehCount(count);
			f.consume(t);
		}
		return f;
	}

	private static void getResult(VehicleFilter f, boolean view, PsTimeFilters psTF, MonitorDisplay out) throws Exception {
		// getMethod only finds a public method, and setAccessible is still needed to invoke it,
		// because the declaring class itself may not be public.
		Method m = f.getClass().getMethod("getResult", boolean.class, PsTimeFilters.class, MonitorDisplay.class);
		m.setAccessible(true);
		m.invoke(f, view, psTF, out);
	}

	/** the rows the rule prints when it only views */
	private static String view(VehicleFilter f) throws Exception {
		StringWriter sw = new StringWriter();
		// The PrintWriter is created with autoflush on.
		getResult(f, true, null, new PlainDisplay(new PrintWriter(sw, true)));
		return sw.toString();
	}

	@Test
	void rule4ReportsAZeroRunThatReachesTheEndOfTheRange() throws Exception {
		TrafficMonitoringStation tms = station();
		// A run of zero hours counts once it reaches 3 hours on a lane.
		tms.setQAProperty(QCBenchmarkParamEnum.conseczha_lane.getId(), "3");
		// traffic until 21:00, then zero for the last three hours
		String rows = view(rule("NPSRule4Filter", tms, 1, 5, 0, 21));
		// With one day and traffic in hours 0 to 20, hours 21, 22 and 23 have no tally. That run
		// of 3 reaches the threshold and is reported as ", 3, ".
		assertTrue(rows.startsWith("n1, 11, ") && rows.contains(", 3, "), rows);
	}

	@Test
	void rule4FiltersOnlyTheDayOfAZeroRunThatFillsIt() throws Exception {
		TrafficMonitoringStation tms = station();
		tms.setQAProperty(QCBenchmarkParamEnum.conseczha_lane.getId(), "3");
		List<TimeFilter> written = new ArrayList<>();
		// The proxy records the third argument of every update call and returns null for every
		// other method.
		PsTimeFilters psTF = (PsTimeFilters) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsTimeFilters.class }, (p, m, args) -> {
			if (m.getName().equals("update")) {
				written.add((TimeFilter) args[2]);
			}
			return null;
		});
		// zero from midnight to midnight, then traffic all the next day
		getResult(rule("NPSRule4Filter", tms, 2, 5, 24, 48), false, psTF, null);
		// Two days with traffic only in hours 24 to 47 leave day one empty. One filter is
		// expected, holding one entry for that day.
		assertEquals(1, written.size());
		assertEquals(1, written.get(0).size());
	}

	@Test
	void rule8PassesADirectionWithASingleMainLane() throws Exception {
		TrafficMonitoringStation tms = station();
		// Both ratio settings are 150, yet the single main lane gives no second lane to compare,
		// so no rows are expected.
		tms.setQAProperty(QCBenchmarkParamEnum.ratiolane2to1NE.getId(), "150");
		tms.setQAProperty(QCBenchmarkParamEnum.ratiolane2to1SW.getId(), "150");
		assertEquals("", view(rule("NPSRule8Filter", tms, 1, 5, 0, 24)));
	}

	@Test
	void rule8RunsOnAStationWithoutItsRatioSettings() throws Exception {
		// With no ratio properties set at all, the rule must still run and print nothing.
		assertEquals("", view(rule("NPSRule8Filter", station(), 1, 5, 0, 24)));
	}
}
