package com.wellalin.traffic.processor;

import static org.junit.jupiter.api.Assertions.*;

import bias.app.BIAS;
import bias.app.BIASConfiguration;
import bias.security.User;

import com.wellalin.traffic.PerformanceTimer;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.TrafficFileContentLoader;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.queries.FileReadersQuery;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A data source as the data loader builds it from its saved settings: the naming convention picks
 * the identifier that tells each raw file's station and date, and the source stops working while
 * its shutdown error file is there.
 */
class DataSourceTest
{
	@TempDir
	File dir;

	DataSourceTestService service;
	File src;

	@BeforeEach
	void service() throws Exception
	{
		File ini = new File(dir, "bias.ini");
		Files.writeString(ini.toPath(), "bias.clock.timezone = UTC\n");
		BIAS.init(new BIASConfiguration(ini));
		service = new DataSourceTestService(dir);
		src = new File(dir, "incoming");
		src.mkdirs();
	}

	private DataSource dataSource(String namingConvention) throws Exception
	{
		DataSourceProperties props = new DataSourceProperties("ds1");
		props.setInputDirectory(src.getAbsolutePath());
		props.setDecoder("pc_picotxt2");
		props.setStationFileIdentifier(namingConvention);
		DataSource ds = new DataSource(new File(dir, "dltemp"), new File(dir, "content"));
		ds.init(props, new UserTreatmentFileSystem(), service);
		return ds;
	}

	private File write(String offset) throws Exception
	{
		File f = new File(src, offset);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), "Date/Time,Total\n");
		return f;
	}

	private Map<String, FileInfo> listed(DataSource ds, List<SiteFromFileIdentifier.UnknownFileReceiveError> unknown) throws Exception
	{
		Map<String, FileInfo> result = new HashMap<String, FileInfo>();
		for (FileInfo fi : ds.getAllRawFiles(unknown))
			result.put(fi.getName(), fi);
		return result;
	}

	private String stationOf(String namingConvention, String fileOffset) throws Exception
	{
		write(fileOffset);
		FileInfo fi = listed(dataSource(namingConvention), new ArrayList<>()).get(new File(fileOffset).getName());
		assertNotNull(fi, fileOffset + " not listed by " + namingConvention);
		return fi.getLoggerId();
	}

	/** The naming conventions as the data source screens store them: '_' and the convention's code. */
	@Test
	void theNamingConventionTellsTheStationOfEachFile() throws Exception
	{
		assertEquals("S01", stationOf("_S3", "S01_0315.txt"));
		assertEquals("north-7", stationOf("_B_", "north-7_2024.csv"));
		assertEquals("ST55", stationOf("_N", "ST55.csv"));
		assertEquals("LIN", stationOf("_P1_4", "xLINE.dat"));
		// the folder is the station, and a file in the source folder itself belongs to none
		assertEquals("A12", stationOf("_D", "A12/day1.csv"));
		assertFalse(listed(dataSource("_D"), new ArrayList<>()).containsKey("ST55.csv"));

		write("20240315_ABC.csv");
		FileInfo ymd = listed(dataSource("_XMDS"), new ArrayList<>()).get("20240315_ABC.csv");
		assertEquals("ABC", ymd.getLoggerId());
		assertEquals(TimeUtils.newCalendar(2024, 2, 15, 0, 0, 0, 0).getTimeInMillis(), ymd.getDateInFileName());

		// a code no convention has keeps the data source from starting
		assertThrows(Exception.class, () -> dataSource("_Q"));
	}

	/**
	 * Only files that start and end as set are listed, each station gets the prefix set, and a
	 * file whose station cannot be read goes to the unknown files.
	 */
	@Test
	void filesAreFilteredPrefixedAndUnknownStationsReported() throws Exception
	{
		write("cnt_A1.txt");
		write("cnt_B2.txt");
		write("cnt_C3.log");
		write("other.txt");
		write("c.txt");
		DataSourceProperties props = new DataSourceProperties("ds2");
		props.setInputDirectory(src.getAbsolutePath());
		props.setDecoder("pc_picotxt2");
		props.setStationFileIdentifier("_P4_6");
		props.setStartswith("c");
		props.setExtension(".txt");
		props.setAppendToFront("NZ");
		DataSource ds = new DataSource(new File(dir, "dltemp"), new File(dir, "content"));
		ds.init(props, new UserTreatmentFileSystem(), service);

		List<SiteFromFileIdentifier.UnknownFileReceiveError> unknown = new ArrayList<>();
		Map<String, FileInfo> files = listed(ds, unknown);
		assertEquals(2, files.size());
		assertEquals("NZA1", files.get("cnt_A1.txt").getLoggerId());
		assertEquals("NZB2", files.get("cnt_B2.txt").getLoggerId());
		assertEquals(TrafficDataFile.EnumLoadStatus.WAITING, files.get("cnt_A1.txt").getStatus());
		assertEquals(1, unknown.size());
		assertEquals("c.txt", unknown.get(0).getFileName());
	}

	/** Each waiting file is handed out once, even when no isReady call comes before. */
	@Test
	void eachWaitingFileIsHandedOutOnce() throws Exception
	{
		write("S01_0315.txt");
		write("S02_0315.txt");
		DataSource ds = dataSource("_S3");

		FileInfo first = ds.getNextFile();
		FileInfo second = ds.getNextFile();
		assertNotNull(second);
		assertNotEquals(first.getName(), second.getName());
	}

	/**
	 * The error file written when a data source is shut down keeps it from working until it is
	 * deleted; a data source whose decoder is not registered cannot work either.
	 */
	@Test
	void aShutdownErrorFileStopsTheDataSourceUntilItIsDeleted() throws Exception
	{
		write("S01_0315.txt");
		DataSource ds = dataSource("_S3");
		assertTrue(ds.isReady());

		ds.writeShutdownErrorFile(null, new Exception("disk full"));
		File shutdown = ds.getShutdownErrorFile();
		assertEquals(new File(src, "ds1-shutdown.html"), shutdown);
		assertFalse(ds.isReady());
		assertNotNull(ds.checkCanWork(false));
		assertTrue(ds.getWorkState(null).contains("ds1-shutdown.html"));

		assertTrue(shutdown.delete());
		assertTrue(ds.isReady());
		assertNull(ds.getWorkState(null));

		ds.getProps().setDecoder("no_such_format");
		assertThrows(FileReaderNotFoundException.class, () -> ds.isReady());
	}

	/** A content loader that notes the switch it was given by the time it loads. */
	public static class SwitchLoader extends TrafficFileContentLoader
	{
		static String switchAtLoad;
		private String speedSwitch;

		@Override
		protected void configSet(DecoderConfigurationData data)
		{
			speedSwitch = data.getEnumeratedSwitch('S', null);
		}

		@Override
		public int load(File file, WimnetProgressMeter.MeterCounter pm)
		{
			switchAtLoad = speedSwitch;
			return 0;
		}

		@Override
		public long getDate(File file)
		{
			return 0;
		}

		@Override
		public String getStationId(File file)
		{
			return "S01";
		}

		@Override
		public int isRecognized(File file)
		{
			return 0;
		}

		@Override
		public TrafficFileDecoderInfo getInfo()
		{
			return new TrafficFileDecoderInfo(this);
		}
	}

	/** A content loader has the data source's switches when it loads the file. */
	@Test
	void aContentLoaderLoadsWithTheDataSourceSwitches() throws Exception
	{
		service = new DataSourceTestService(dir)
		{
			@Override
			public FileReadersQuery getFileReaders()
			{
				return new FileReadersQuery()
				{
					@Override
					public TrafficFileDecoderInfo getLicensed(String decoderId)
					{
						return new SwitchLoader().getInfo();
					}
				};
			}
		};
		write("S01_0315.txt");
		DataSource ds = dataSource("_S3");
		ds.getProps().setDecoderConfig("S80");
		User user = new User("loader");
		FileInfo info = ds.getNextFile();
		ds.process(user, info, ds.getTempDirectory(), new PerformanceTimer(ds), WimnetProgressMeter.createDummy(user));
		assertEquals("80", SwitchLoader.switchAtLoad);
	}
}
