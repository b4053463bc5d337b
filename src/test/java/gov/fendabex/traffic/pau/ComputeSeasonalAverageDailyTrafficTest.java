/*
 * Runs the "computesadt" console command through ConsoleFixture with a PsFactory whose stores are
 * Proxy objects or small anonymous classes. Each store handles only the calls the command makes:
 * getStation returns the prepared station, startJob returns a job that records each inserted
 * AnnualPublicationStationRecord, and getYear returns empty raw data. The test checks that exactly
 * one record is inserted, for the station's client ID.
 */
package gov.fendabex.traffic.pau;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wellalin.traffic.actions.pau.ConsoleFixture;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.ps.PsFactory;
import com.wellalin.traffic.ps.PsGCExport;
import com.wellalin.traffic.ps.PsPublications;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsTimeFilters;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvedex.traffic.formats.ChannelAggregationEnum;
import solvedex.traffic.formats.RawTrafficData;
import solvedex.traffic.formats.TallyDurationEnum;

/**
 * "computesadt": the seasonal average daily traffic of a station, from its monthly data.
 */
class ComputeSeasonalAverageDailyTrafficTest {

	@TempDir
	File dir;

	@Test
	void theDocumentedParametersStoreTheStationsSADT() throws Exception {
		ConsoleFixture fx = new ConsoleFixture(dir);
		// The annualstatshistory directory is created before the command runs.
		new File(dir, "annualstatshistory").mkdirs();
		// The commands of NPSPAUCommandFactory are registered so that "computesadt" can be found
		// by name.
		fx.pau.initFeatureCommands(new NPSPAUCommandFactory(), null, null, new ArrayList<>());
		TrafficMonitoringStation station = new TrafficMonitoringStation(0);
		station.setClientID("n1905e");
		List<AnnualPublicationStationRecord> stored = new ArrayList<>();
		// Only insert is recorded; every other method returns null, which fails for any method
		// that returns a primitive.
		PsPublications.PsPublicationsConsumer job = (PsPublications.PsPublicationsConsumer) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { PsPublications.PsPublicationsConsumer.class }, (p, m, args) -> {
					if (m.getName().equals("insert")) stored.add((AnnualPublicationStationRecord) args[0]);
					return null;
				});
		fx.ps = new PsFactory() {
			@Override
			public PsPublications getPsPublications() {
				return (PsPublications) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsPublications.class },
						(p, m, args) -> m.getName().equals("startJob") ? job : null);
			}

			@Override
			public PsSite getPsSite() {
				// The same station is returned for every argument.
				return (PsSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsSite.class },
						(p, m, args) -> m.getName().equals("getStation") ? station : null);
			}

			@Override
			public PsTimeFilters getPsTimeFilters() {
				// as the shipped time filter store, a description it does not have is an error
				return (PsTimeFilters) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PsTimeFilters.class }, (p, m, args) -> {
					// Every method throws. A checked exception that the proxied method does not
					// declare reaches the caller wrapped in UndeclaredThrowableException.
					throw new Exception("Time filter " + args[0] + " does not exist");
				});
			}

			@Override
			public PsGCExport getGCExport() {
				return new PsGCExport() {
					@Override
					public RawTrafficData getYear(TrafficMonitoringStation tms, int year, TallyDurationEnum TD, ChannelAggregationEnum CA) {
						return new RawTrafficData();
					}
				};
			}
		};

		// The comma-separated arguments include the station's client ID and the year; the console
		// output becomes the assertion message.
		String out = fx.run("computesadt", "true,n1905e,2021,0.8,true");

		assertEquals(1, stored.size(), out);
		assertEquals("n1905e", stored.get(0).getClientID());
	}
}
