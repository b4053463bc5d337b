/*
 * Supplies simulated data to a file-processing pipeline. When a scan of its folder finds no files
 * and the interval from DatasourceSimulator has passed, it generates one random .RSA tally file
 * per station in the simulator's station group and then scans again. Station ids come from the
 * file names, and every file reports date 0. lastTimeCreated is the only state kept between scans.
 */
package com.wellalin.traffic.hurricane;

import com.wellalin.traffic.common.RandomVehicleFactory;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.processor.FileInfo;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.processor.StationIdCannotBeFoundException;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSearchKey;

import java.io.File;

import org.bralevan.wimnet.BRALEVANWriter;

public class SimulatedSiteFromFileIdentifier extends SiteFromFileIdentifier {

	private DatasourceSimulator _dssimulator;

	private final PsSite psSite;

	public SimulatedSiteFromFileIdentifier(DatasourceSimulator dssim,
			File fakeDir, PsSite psSite) throws Exception {
		_dssimulator = dssim;
		this.psSite = psSite;
		// The base is initialised with the simulator's name and with the folder as its root, and
		// every later scan uses that root.
		super.init(_dssimulator.toString(), fakeDir, 50, null,
				0, 0, null, null, null, 0,
				null, null);
	}

	public void setRootDir(String value) {
		// no op as we don't make use of exposed setting
	}

	@Override
	public String getReadyExtension() {
		return "rsa";
	}

	@Override
	public void getFiles(FileInfoReceiver receiver, boolean returnNotReadyToLoad) {
		// The folder is rescanned only after new files were generated, so a scan that finds
		// existing files never triggers generation.
		int filesFound = super.getFiles(super.getRootFolder(), receiver, false,
				returnNotReadyToLoad);
		if ((filesFound == 0) && (shouldCreateNewFiles())) {
			makeNewFiles();
			super.getFiles(super.getRootFolder(), receiver, false,
					returnNotReadyToLoad);
		}
	}

	@Override
	protected void countFiles(long[] result) {
		super.countFiles(super.getRootFolder(), result);
	}

	private long lastTimeCreated = 0;

	/**
	 * With 60 minutes, files made at 10:20 store 10:00, so the next batch is allowed only after
	 * 11:00.
	 */
	public boolean shouldCreateNewFiles() {
		return TimeUtils.now(true) > lastTimeCreated
				+ (_dssimulator.getMinutesBetweenFiles() * 60000);
	}

	private Exception makeNewFiles() {
		Exception result = null;
		StationList stations = new StationList();
		long currentHour = TimeUtils.resetHour(TimeUtils.newCalendar(TimeUtils
				.now(true)));
		try {
			psSite.getStations(PsSiteSearchKey.BY_STATIONGROUP,
					_dssimulator.getStationgroup(), true, true, -1, stations);
		} catch (Exception ex) {
			// If the station lookup fails, the exception is kept and an empty list is used, so no
			// files are made and lastTimeCreated stays unchanged, which lets the next scan try
			// again.
			result = ex;
			stations = new StationList();
		}

		if (stations.size() > 0) {
			this.lastTimeCreated = currentHour;
		}

		for (int i = 0; i < stations.size(); i++) {
			TrafficMonitoringStation spn = stations.get(i);
			File rsaFile = new File(getRootFolder(), spn.getClientID() + ".RSA");
			writeTallyRec(currentHour, spn, rsaFile);
		}

		return result;
	}

	private void writeTallyRec(long currentHour, TrafficMonitoringStation spn,
			File rsaFile) {
		RandomVehicleFactory simulator = new RandomVehicleFactory();

		BRALEVANWriter bralevanWriter = new BRALEVANWriter();
		bralevanWriter.setOptions(true, true, false);
		bralevanWriter.updateHeaderFromSite(spn);
		bralevanWriter.getHeader().removeRecord(21);
		bralevanWriter.getHeader().removeRecord(51);
		bralevanWriter.getHeader().removeRecord(70);
		bralevanWriter.getHeader().getRecord30().setNumberOfClasses(13);
		bralevanWriter.setAddress(rsaFile);
		try {
			bralevanWriter.init(spn);
			// The average volume is split evenly and truncated per lane, so 3 lanes get 333 each;
			// each lane then gets one tally stamped with the current hour and its position id.
			final double TOTAL_AVG_VOLUME = 1000;
			int[] volumes = new int[spn.size()];
			for (int lp = 0; lp < spn.size(); lp++) {
				volumes[lp] = (int) (TOTAL_AVG_VOLUME / spn.size());
			}

			for (int lp = 0; lp < spn.size(); lp++) {
				WimnetTally tally = simulator.simulateTallyByVolume_FHWA(
						volumes[lp], 0.2);
				tally.setTime(currentHour);
				tally.setLocId(spn.getPosition(lp).getId());
				bralevanWriter.consume(tally);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Runs after any exception has been printed, so the writer is closed even when writing
		// fails.
		bralevanWriter.close();
	}

	@Override
	public String getStationIdFromFile(FileInfo readyFile)
			throws StationIdCannotBeFoundException {
		// For example, "ABC.RSA" gives the station id "ABC".
		int dot = readyFile.getName().lastIndexOf('.');
		return readyFile.getName().substring(0, dot);
	}

	@Override
	public long getDateFromFile(FileInfo readyFile)
			throws Exception {
		return 0;
	}
}
