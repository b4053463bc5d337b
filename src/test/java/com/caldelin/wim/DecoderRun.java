package com.caldelin.wim;

import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.BasicTrafficFileDecoder;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.queries.FileReadersQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Test fixture: takes a decoder the way the program does. FileReadersQuery.afterInit registers
 * the built-in decoders by key (a customization driver lists the agency ones), DataSource creates
 * the decoder from its registry entry and config, VehicleProcessTreeBuilder gives it the file, and
 * the tree is initialised with the station and produced. This filter, joined below the decoder,
 * keeps what the decoder forwarded.
 */
public final class DecoderRun extends VehicleFilter {

	/**
	 * Built once on first use and shared by every test; info is synchronized so parallel tests do
	 * not build it twice.
	 */
	private static FileReadersQuery registry;

	public final List<Vehicle> vehicles = new ArrayList<Vehicle>();
	public final List<WimnetTally> tallies = new ArrayList<WimnetTally>();
	public final List<Throwable> errors = new ArrayList<Throwable>();
	public TrafficFileDecoder.ProducedDataResult result;

	/** The registry entry of a built-in decoder, as FileReadersQuery.afterInit fills it. */
	public static synchronized TrafficFileDecoderInfo info(String key) throws Exception {
		if (registry == null) {
			registry = new FileReadersQuery();
			try {
				registry.afterInit();
			}
			catch (Exception ex) {
				// reports the decoders that need a running service or are absent; the rest stay registered
			}
		}
		TrafficFileDecoderInfo info = registry.doQuery(key);
		// A key whose decoder failed to load is absent, so the test stops here with the key named.
		if (info == null) {
			throw new AssertionError("no decoder registered under " + key);
		}
		return info;
	}

	/** The entry a customization lists (FileReadersQuery adds each class of the list by its info). */
	public static TrafficFileDecoderInfo custom(List<String> classes, String key) throws Exception {
		for (String c : classes) {
			// Each class is built by its no-argument constructor only to read its info; the first
			// class with the key wins.
			TrafficFileDecoderInfo info = ((BasicTrafficFileDecoder) Class.forName(c).getDeclaredConstructor().newInstance()).getInfo();
			if (key.equals(info.key)) {
				return info;
			}
		}
		throw new AssertionError("customization lists no decoder " + key);
	}

	/** DataSource.createDecoder and VehicleProcessTreeBuilder.newReader: a new decoder with its config and file. */
	public static TrafficFileDecoder decoder(TrafficFileDecoderInfo info, String config, File file) throws Exception {
		BasicTrafficFileDecoder d = info.createDecoder();
		d.setConfig(config);
		// Every registered decoder must also be a TrafficFileDecoder, or this cast throws.
		TrafficFileDecoder result = (TrafficFileDecoder) d;
		result.setAddress(file.getAbsolutePath());
		return result;
	}

	/** Runs the decoder over its file for the station, as VehicleProcessTree.process does. */
	public static DecoderRun run(TrafficFileDecoder decoder, TrafficMonitoringStation site) throws Exception {
		DecoderRun sink = new DecoderRun();
		// The sink joins before init and produce, so it receives everything the decoder forwards.
		decoder.join(sink);
		decoder.init(site, new Properties());
		try {
			sink.result = decoder.produce();
		}
		finally {
			// Closed even when produce throws; that exception still reaches the caller and no sink
			// is returned.
			decoder.close();
		}
		return sink;
	}

	public static DecoderRun run(String key, String config, File file, TrafficMonitoringStation site) throws Exception {
		return run(decoder(info(key), config, file), site);
	}

	/** A station of n positions: position i has the id 10+i, channel i+1 and lane i+1. */
	public static TrafficMonitoringStation station(int n) {
		TrafficMonitoringStation site = new TrafficMonitoringStation(0);
		for (int i = 0; i < n; i++) {
			// For example, station(2) gives ids 10 and 11 on lanes 1 and 2, which is why a lane 2
			// vehicle is expected with id 11.
			site.addPosition(10 + i, i + 1, i + 1, null, null);
		}
		return site;
	}

	/**
	 * Writes a one-sheet workbook: rows[i] is spreadsheet row i+1, its cells separated by '|' and
	 * written as text; an empty cell is left out.
	 */
	public static File workbook(File f, String sheetName, String... rows) throws Exception {
		try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
			Sheet sheet = wb.createSheet(sheetName);
			for (int r = 0; r < rows.length; r++) {
				// Zero-based row index: rows[0] lands in spreadsheet row 1.
				Row row = sheet.createRow(r);
				// Limit -1 keeps trailing empty cells, so "a||b" has three cells and the middle
				// one is skipped below.
				String[] cells = rows[r].split("\\|", -1);
				for (int c = 0; c < cells.length; c++) {
					if (cells[c].length() > 0) {
						row.createCell(c).setCellValue(cells[c]);
					}
				}
			}
			wb.write(out);
		}
		return f;
	}

	@Override
	protected boolean doFilter(Vehicle vehicle) {
		// Kept in arrival order; tests pick items by index.
		vehicles.add(vehicle);
		return true;
	}

	@Override
	protected boolean doFilter(WimnetTally tally) {
		tallies.add(tally);
		return true;
	}

	@Override
	protected boolean doFilter(Throwable exception) {
		errors.add(exception);
		return true;
	}
}
