/*
 * Resolves the writer class of the "delimbasic" format through ExportQuery and passes it to a
 * vehicle download of one location for one day. The test then reads the written CSV. The service
 * adds a licence without a company id, program options built with null and zero arguments, and an
 * empty list of custom formats.
 */
package com.wellalin.traffic.actions.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bias.security.User;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.Configuration_ProgramOptions;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.Stream;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.queries.ExportQuery;
import com.wellalin.traffic.report.ReportTestService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "Delimited - Basic" vehicle export: its writer, chosen by the format key from the export
 * formats (as the monthly export job does), writes the location's vehicles as the delimited
 * writer's lines without the channel and direction columns. The service adds to the report test
 * service an unlicensed licence, the default program options and no custom export formats.
 */
class DelimitedBasicExportTest
{
	@Test
	void basicFormatWritesEachVehicleWithoutChannelAndDirection(@TempDir File dir) throws Exception
	{
		ReportTestService svc = new ReportTestService(dir)
		{
			final TrafficServerLicense unlicensed = new TrafficServerLicense(this, null)
			{
				// A null company id is what this licence reports to anything that asks the service
				// for it during the export.
				@Override
				public String getCompanyId()
				{
					return null;
				}
			};
			final Configuration conf = new Configuration()
			{
				final Configuration_ProgramOptions options = new Configuration_ProgramOptions(this, unlicensed, null,
						null, 0);

				@Override
				public Configuration_ProgramOptions getProgramOptions()
				{
					return options;
				}

				@Override
				public int getMaxExportDays()
				{
					// The export's day limit is taken from the same program options object that
					// the configuration hands out.
					return options.getMaxExportDays();
				}
			};
			final ApplicationCustomizationFactory noCustomizations = new ApplicationCustomizationFactory()
			{
				@Override
				public CustomTrafficExportFormat[] getCustomTrafficExports()
				{
					// With no custom exports, "delimbasic" can only resolve to a built-in format.
					return new CustomTrafficExportFormat[0];
				}
			};

			@Override
			public TrafficServerLicense getLicense()
			{
				return unlicensed;
			}

			@Override
			public Configuration getConfiguration()
			{
				return conf;
			}

			@Override
			public ApplicationCustomizationFactory getApplicationCustomizationFactory()
			{
				return noCustomizations;
			}
		};
		Properties props = new Properties();
		// The format's key holds the writer class in its "_writer" part, and the download reads
		// that class from the "writer" property.
		props.setProperty("writer", new ExportQuery(svc).getFormat("delimbasic", ExportQuery.CARE_ABOUT_WRITER)
				.getKey().getPart("_writer"));
		long day = TimeUtils.newCalendar(2020, 2, 2).getTimeInMillis();
		Vehicle v = new Vehicle();
		v.setId(1);
		v.setLocId(101);
		v.setTime(day + 8 * TimeUtils.MSEC_IN_HOUR);
		v.setVehicleClass(3);
		v.setSpeed(96);
		// The two axles' first values add up to 13.2, the GVM the expected line shows as 13.200.
		// Two axles give NAXLES 2 and the pattern "1-1".
		v.addAxle(5.4, 0);
		v.addAxle(7.8, 4.25);
		svc.vehicles.add(v);
		File out = new File(dir, "basic.csv");
		User user = new User("tester");
		// Location "101" is exported over one day, from midnight to the next midnight, straight to
		// the output file's path.
		new VehiclesDownload().doProcess("vehicles", user, ReportTestService.station(), "101",
				Stream.STREAM_TYPE.LOCATION, day, day + TimeUtils.MSEC_IN_DAY, props, null, 0, false, null, null, true,
				out.getAbsolutePath(), -1L, WimnetProgressMeter.createDummy(user));

		List<String> lines = Files.readAllLines(out.toPath());
		// The file holds one header line and one line for the single vehicle.
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).startsWith("LOCID,LANE,VEHID,DATE,TIME,SPEED,NAXLES,NGRPS,PATTERN,VEHCLASS,GVM,"));
		// Id 1 is printed padded to nine digits, 2 March is printed as 02/03/2020, and day + 8
		// hours is printed as 08:00:00.000.
		assertTrue(lines.get(1).startsWith("101,1,000000001,02/03/2020,08:00:00.000,96.0,2,2,\"1-1\",3,13.200,"));
		// Splitting with limit -1 keeps trailing empty fields, so the header and the vehicle line
		// must have the same number of columns.
		assertEquals(lines.get(0).split(",", -1).length, lines.get(1).split(",", -1).length);
	}
}
