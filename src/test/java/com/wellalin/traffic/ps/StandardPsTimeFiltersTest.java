/*
 * Checks that deleting the time filters of one station by object id leaves those of other
 * stations. A service subclass points the variable data directory at the temporary folder and
 * supplies an admin user. An empty prototypes file is written there before the filters are
 * initialised. A station-level group named faults is created, and one filter of that group is
 * added for each of stations 1 and 2.
 */
package com.wellalin.traffic.ps;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeFilterXMLWriter;
import com.wellalin.traffic.common.TimeUtils;

import bias.app.Application;
import bias.app.TestFramework;
import bias.security.ResourceList;
import bias.security.User;

class StandardPsTimeFiltersTest {

	@Test
	void deletingTheFiltersOfOneStationKeepsThoseOfOthers(@TempDir File dir) throws Exception {
		Application app = TestFramework.start(dir);
		WimnetServiceImpl svc = new WimnetServiceImpl() {
			final Configuration conf = new Configuration() {
				@Override
				public String getVariableDataDir() {
					return dir.getAbsolutePath();
				}
			};

			@Override
			public Configuration getConfiguration() {
				return conf;
			}

			@Override
			public User getAdminUser() {
				return new User("admin");
			}
		};
		TestFramework.join(svc, app);
		// The prototypes file is written with an empty resource list before init runs.
		new TimeFilterXMLWriter(StandardPsTimeFilters.getPrototypesFile(svc)).write(new ResourceList());
		StandardPsTimeFilters filters = new StandardPsTimeFilters();
		filters.init(svc);
		User user = new User("jane");
		TimeFilterGroup group = new TimeFilterGroup();
		group.setName("faults");
		group.setLevel(TimeFilterGroupLevel.STATION);
		filters.newGroup(user, group);
		for (String station : new String[] { "1", "2" }) {
			TimeFilter tf = new TimeFilter("faults", TimeFilterGroupLevel.STATION);
			tf.setObjectId(station);
			// Months count from 0, so each filter holds a single entry marking 2 March 2020 as
			// reject.
			tf.add(TimeUtils.newCalendar(2020, 2, 2).getTimeInMillis(), "reject");
			filters.add(user, tf);
		}

		filters.deleteByObjectId(user, TimeFilterGroupLevel.STATION, "1");

		assertNull(filters.getByNameAndObjectId("faults", "1", TimeFilterGroupLevel.STATION));
		assertNotNull(filters.getByNameAndObjectId("faults", "2", TimeFilterGroupLevel.STATION));
	}
}
