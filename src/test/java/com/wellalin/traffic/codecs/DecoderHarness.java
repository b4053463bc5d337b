package com.wellalin.traffic.codecs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.filters.VehicleProcessTree;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;
import com.wellalin.traffic.queries.FileReadersQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Test support: looks a decoder up in the registry that FileReadersQuery.afterInit fills, and feeds
 * a file through it the way DataSource.process does for its decoder type.
 */
public final class DecoderHarness {

	/**
	 * Built once and shared by every test. Loading all decoders is done only on first use.
	 */
	private static FileReadersQuery registry;

	private DecoderHarness() {
	}

	/** The registry entry for a key, built once as the service builds it (behind the licence). */
	public static synchronized TrafficFileDecoderInfo info(String key) {
		// The synchronized check keeps concurrent tests from building two registries.
		if (registry == null) {
			FileReadersQuery q = new FileReadersQuery();
			try {
				q.afterInit();
			}
			catch (Exception ex) {
				// only lists decoders that did not load; every other one stays registered
			}
			// Kept even when afterInit threw, since the exception only lists decoders that failed.
			registry = q;
		}
		// A key that is not registered fails the test, naming the key.
		TrafficFileDecoderInfo info = registry.doQuery(key);
		assertNotNull(info, "decoder not registered: " + key);
		return info;
	}

	/** What a decoder sent down the tree. */
	public static class Decoded {
		/**
		 * Items are kept in arrival order, which the tests assert on by index.
		 */
		public final List<Vehicle> vehicles = new ArrayList<Vehicle>();
		public final List<WimnetTally> tallies = new ArrayList<WimnetTally>();
		/**
		 * Errors sent down the tree land here. A failure that stops the file is thrown from
		 * process() instead, as DecoderErrorPathsTest expects.
		 */
		public final List<Throwable> errors = new ArrayList<Throwable>();
		public TrafficFileDecoder.ProducedDataResult result;
	}

	/**
	 * A single-station decoder, as DataSource.process runs it: created from its registry entry,
	 * given the address and the data source's config, and produced through a VehicleProcessTree.
	 */
	public static Decoded decode(String key, File file, String config, TrafficMonitoringStation station)
		throws Exception
	{
		TrafficFileDecoderInfo info = info(key);
		// Only single-station decoders go through a VehicleProcessTree. Multi-station ones go
		// through split().
		assertEquals(TrafficFileDecoderInfo.DecoderType.SINGLE, info.getDecoderType());
		TrafficFileDecoder decoder = (TrafficFileDecoder) info.createDecoder();
		decoder.setAddress(file.getAbsolutePath());
		// Config may be null, as most tests pass.
		decoder.setConfig(config);
		final Decoded out = new Decoded();
		decoder.join(new VehicleFilter() {
			@Override
			protected boolean doFilter(Vehicle vehicle) {
				out.vehicles.add(vehicle);
				return true;
			}

			@Override
			protected boolean doFilter(WimnetTally tally) {
				out.tallies.add(tally);
				return true;
			}

			@Override
			protected boolean doFilter(Throwable exception) {
				out.errors.add(exception);
				return true;
			}
		});
		// The tree gets empty properties, so no data-source settings apply.
		out.result = new VehicleProcessTree(decoder, station, new Properties()).process();
		return out;
	}

	/** A multi-station decoder, as DataSource.splitFile runs it; returns what split reports. */
	public static int split(String key, File file, String config) throws Exception {
		TrafficFileDecoderInfo info = info(key);
		// Only multi-station decoders can split.
		assertEquals(TrafficFileDecoderInfo.DecoderType.MULTI, info.getDecoderType());
		MultiStationTrafficFileDecoder splitter = (MultiStationTrafficFileDecoder) info.createDecoder();
		splitter.setConfig(config);
		File dest = splitter.getDestinationFolder(file);
		// The destination folder is created before splitting. ISSDecodersTest reads the files from
		// dir/split.
		dest.mkdirs();
		return splitter.split(file, dest, WimnetProgressMeter.createDummy(null).createCounter(5000));
	}
}
