/*
 * Builds the time filtering that the station export uses for a location-level time filter group,
 * and checks that it rejects only the locations that hold a filter. Stub stores supply the
 * filters. The per-location lookup returns the filter only for location 101, and the lookup by
 * name and object id finds nothing. The export's filtering then reads those stubs through the
 * service's PsFactory.
 */
package com.wellalin.traffic;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsTimeFilters;
import com.wellalin.traffic.ps.StandardPsTimeFilters;
import com.wellalin.traffic.report.ReportTestService;

import org.junit.jupiter.api.Test;

/**
 * The time filtering of the station export (PsGCExport) for a chosen time filter group.
 */
class TimeFilterBrokerTest
{
	@Test
	void locationGroupFiltersOnlyTheLocationsItHolds() throws Exception
	{
		final long day = TimeUtils.newCalendar(2020, 2, 2).getTimeInMillis();
		// The filter carries the same name and level as the group built below, and holds one rule
		// for the day, tagged "reject".
		final TimeFilter lane1 = new TimeFilter("calfaults", TimeFilterGroupLevel.LOCATION);
		lane1.add(day, "reject");
		final PsTimeFilters filters = new StandardPsTimeFilters()
		{
			@Override
			public TimeFilter getHierarchyForLocation(String name, int locid)
			{
				// Only location 101 gets a filter. Every other location gets null, which the test
				// expects to let everything through.
				return locid == 101 ? lane1 : null;
			}

			@Override
			public TimeFilter getByNameAndObjectId(String name, String objectId, TimeFilterGroupLevel level)
			{
				// Lookups by name and object id find nothing, so the per-location hierarchy is the
				// only source of filtering.
				return null;
			}
		};
		final PsFactory ps = new PsFactory()
		{
			@Override
			public PsTimeFilters getPsTimeFilters()
			{
				return filters;
			}
		};
		WimnetServiceImpl svc = new WimnetServiceImpl()
		{
			@Override
			public PsFactory getPs()
			{
				return ps;
			}
		};
		TimeFilterGroup group = new TimeFilterGroup();
		group.setName("calfaults");
		group.setLevel(TimeFilterGroupLevel.LOCATION);

		// station S1: location 101 has a filter for the day, location 102 none
		TimeFilterBroker.TimeFiltering tf = TimeFilterBroker.createForPsGCExport(svc, ReportTestService.station(), group);

		// At 8:00 on the filtered day, location 101 is rejected. The same hour a day later falls
		// outside the rule and passes, and location 102 has no filter at all.
		assertFalse(tf.test(101, day + 8 * TimeUtils.MSEC_IN_HOUR));
		assertTrue(tf.test(101, day + TimeUtils.MSEC_IN_DAY + 8 * TimeUtils.MSEC_IN_HOUR));
		assertTrue(tf.test(102, day + 8 * TimeUtils.MSEC_IN_HOUR));
	}
}
