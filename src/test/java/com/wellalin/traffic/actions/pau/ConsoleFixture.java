package com.wellalin.traffic.actions.pau;

import bias.security.User;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.adt.AnnualStationStatisticsComputer;
import com.wellalin.traffic.ps.PsFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The console as the service makes it, behind the licence: a service that is never started (its
 * init stops at the licence) hands the console and its commands their configuration, with the
 * variable data directory in a folder of the test.
 */
public class ConsoleFixture {

	public final File varDir;
	public final User user = new User("admin");
	public final PlatformAdministrationUtility pau = new PlatformAdministrationUtility();
	public final Service service;
	/** the stores the commands reach, where a test gives them */
	public PsFactory ps;
	/** the program's options, where a test gives them */
	public Configuration_ProgramOptions options;

	public ConsoleFixture(File varDir) throws Exception {
		this.varDir = varDir;
		this.service = new Service();
		WimnetWebHelper.setWimnetService(service);
		pau.init(service);
		pau.start();
	}

	/**
	 * Runs one console line as the pages do, and returns what it printed.
	 */
	public String run(String command, String params) throws Exception {
		StringWriter out = new StringWriter();
		pau.doProcess(command, params, "plain", false, user, new PrintWriter(out));
		return out.toString();
	}

	public WimnetProgressMeter meter() {
		return WimnetProgressMeter.createDummy(user);
	}

	/**
	 * The service, with the parts the console reaches before any database.
	 */
	public class Service extends WimnetServiceImpl {
		private final Configuration conf = new Configuration() {
			@Override
			public File getPAUDir() {
				return new File(varDir, "pau");
			}

			@Override
			public File getAnnualStatsHistoryDir() {
				return new File(varDir, "annualstatshistory");
			}

			@Override
			public String WEB_INF() {
				return new File(varDir, "WEB-INF").getAbsolutePath();
			}

			@Override
			public String getVariableDataDir() {
				return varDir.getAbsolutePath();
			}

			@Override
			public Configuration_ProgramOptions getProgramOptions() {
				return options;
			}
		};
		private final AnnualStationStatisticsComputer annualStats = new AnnualStationStatisticsComputer(this);

		@Override
		public Configuration getConfiguration() {
			return conf;
		}

		@Override
		public PlatformAdministrationUtility getPAU() {
			return pau;
		}

		@Override
		public PsFactory getPs() {
			return ps;
		}

		@Override
		public AnnualStationStatisticsComputer getAnnualStationStatisticsComputer() {
			return annualStats;
		}

		@Override
		public WimnetProgressMeter newProgressMeter(Object owner, User user) {
			return WimnetProgressMeter.createDummy(user);
		}
	}
}
