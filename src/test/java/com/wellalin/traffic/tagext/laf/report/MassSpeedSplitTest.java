/*
 * Runs the "massbyspeedsplit" report over one station holding one vehicle, then renders the
 * per-location results with MassSpeedSplit and checks the Total row. The anonymous service
 * supplies a license whose company id is null and a customization factory whose location sorter is
 * the RHD comparator. The test fetches the results with that same comparator, so results[i],
 * locids[i] and table column i + 1 all refer to the same location.
 */
package com.wellalin.traffic.tagext.laf.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bias.security.User;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.common.CustomLocationSorter;
import com.wellalin.traffic.common.LoggingPositionComparators;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.report.ReportTestService;
import com.wellalin.traffic.report.cache.ReportCacheItem;
import com.wellalin.traffic.report.util.ThreeDimArrayReportResult;
import com.wellalin.traffic.tagext.laf.StandardReportTableFactory;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MassSpeedSplitTest {

	@Test
	void theGenericEntryPointRendersEachLocationOfTheCache(@TempDir File dir) throws Exception {
		// the location order a started service sorts by, driving on the right
		final ApplicationCustomizationFactory factory = new ApplicationCustomizationFactory() {
			@Override
			public CustomLocationSorter getCustomLocationSorter() {
				return LoggingPositionComparators.getSortByRHD();
			}
		};
		// The license field is initialised while the anonymous service is being constructed, with
		// this service passed as its owner, and getLicense hands back that one instance every
		// time.
		ReportTestService svc = new ReportTestService(dir) {
			final TrafficServerLicense unlicensed = new TrafficServerLicense(this, null) {
				@Override
				public String getCompanyId() {
					return null;
				}
			};

			@Override
			public TrafficServerLicense getLicense() {
				return unlicensed;
			}

			@Override
			public ApplicationCustomizationFactory getApplicationCustomizationFactory() {
				return factory;
			}
		};
		// The station must be in svc.stations before run is called, because run is given this same
		// station as its subject.
		TrafficMonitoringStation stn = ReportTestService.station();
		svc.stations.add(stn);
		// Eight hours past the start of the day keeps the vehicle inside the one-day window, from
		// day to day + MSEC_IN_DAY, that is passed to run.
		long day = TimeUtils.newCalendar(2020, 2, 2).getTimeInMillis();
		Vehicle v = new Vehicle();
		v.setId(1);
		v.setLocId(101);
		v.setTime(day + 8 * TimeUtils.MSEC_IN_HOUR);
		v.setVehicleClass(9);
		v.setSpeed(90);
		v.addAxle(0, 5);
		v.addAxle(4, 10);
		svc.vehicles.add(v);
		// The bin settings ask for four bins of width 10 starting at 0, which gives the four mass
		// rows of the table. Vehicle class 9 lies inside the 1 to 13 class range, so the vehicle
		// is counted.
		Properties args = new Properties();
		args.setProperty("binstart", "0");
		args.setProperty("bins", "4");
		args.setProperty("binwidth", "10");
		args.setProperty("vehclasslow", "1");
		args.setProperty("vehclasshigh", "13");
		args.setProperty("speedstart", "0");
		ReportCacheItem item = svc.run("massbyspeedsplit", stn, false, day,
				day + TimeUtils.MSEC_IN_DAY, args);
		// The comparator must match the service's sorter so that the order of results matches the
		// column order toTable writes.
		int[] locids = item.getSortedLocIds(LoggingPositionComparators.getSortByRHD());
		ThreeDimArrayReportResult[] results = new ThreeDimArrayReportResult[locids.length];
		for (int i = 0; i < locids.length; i++)
			results[i] = (ThreeDimArrayReportResult) item.getResultData(locids[i]);
		MassSpeedSplit display = new MassSpeedSplit();
		display.init(StandardReportTableFactory.createOptions(new User("tester")));

		HTMLTable table = display.toTable(item, results);

		// four mass bins and the Total row, one column per location: the vehicle on 101 alone
		int col101 = locids[0] == 101 ? 1 : 2;
		assertEquals(5, table.numberOfBodyRows());
		// Body rows 0 to 3 are the mass bins, so index 4 is the Total row.
		assertEquals("1", table.getBodyRow(4).getCell(col101).getValueAsString());
		// With two location columns numbered 1 and 2, 3 - col101 picks the other location: 1 gives
		// 2 and 2 gives 1.
		assertEquals("0", table.getBodyRow(4).getCell(3 - col101).getValueAsString());
	}
}
