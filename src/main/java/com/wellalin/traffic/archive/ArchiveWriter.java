/*
 * Writes an archive to disk from an ArchiveStructure. writeFromServer creates the destination
 * directory and, following the structure's flags, writes data source property files, the
 * estimation profile XML, stations, station groups, time filters and per-location traffic files.
 * The manifest is written last. All paths use ArchiveStructureBuilder's directory constants, so
 * createFromDirectory can read the result back. Each location's traffic passes through a tally
 * consumer and a vehicle consumer chosen by archive format, optionally behind a station-level time
 * filter. createZip separately packs a structure's raw and other files into a zip.
 */
package com.wellalin.traffic.archive;

import bias.security.User;

import com.wellalin.traffic.ArchiveManager;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.EstimationProfileIO;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteXMLWriter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeFilterXMLWriter;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.dao.IMDTallyConsumer;
import com.wellalin.traffic.dao.IMDVehicleConsumer;
import com.wellalin.traffic.filters.StandardInfoConsumer;
import com.wellalin.traffic.filters.VehicleConsumer;
import com.wellalin.traffic.filters.VehicleDelimitedAUSWriter;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.filters.WimnetTallyWriter;
import com.wellalin.traffic.processor.DataSourceProperties;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.ps.PsSiteSingleStationSearchKey;
import com.wellalin.traffic.ps.PsVehicle;
import com.wellalin.traffic.ps.PsVehicleTallies;
import com.ixnovia.io.Zipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Class to save a Vehicle Traffic Exchange archive to a directory 
 * on disk. 
 *
 */
public class ArchiveWriter {

	/**
	 * Set once by the constructor; every file this writer produces lies beneath it.
	 */
	private File destDir = null;

	/**
	 * Creates a writer ready to write to the given directory.
	 */
	public ArchiveWriter(File destDirectory) {
		this.destDir = destDirectory; 
	}

	/**
	 * Returns the destination directory of this writer.
	 */
	public File getDir() {
		return destDir;
	}

	/**
	 * Saves the archive data described by the ArchiveStructure object "structure" in the 
	 * destination directory "destDir".
	 */
	public void writeFromServer(ArchiveStructure structure, User user, WimnetProgressMeter meter) throws Exception {
		// Creates the directory and any missing parents before subdirectories are added.
		destDir.mkdirs();		

		// write data source details
		meter.action("writing", "data sources");
		if (structure.import_datasources) {
			for(int i = 0; i < structure.getDatasources().length; i++) {
				writeDatasource(structure.getDatasources()[i]);
			}
		}

		// write estimation profiles
		meter.action("writing", "factor groups");
		if (structure.import_factorgroups) {
			writeFactorGroups();
		}
		
		meter.action("writing", "stations");
		// Stations are written when requested or when traffic data exists, so exported traffic
		// files come with their station definitions.
		if (structure.import_stations || structure.hasTrafficData()) {
			writeStations(structure, user, meter);
		}
		
		if (structure.import_stationgroups) {
			String[] groups = structure.getStationgroups();
			for (int i = 0; i < groups.length; i++) {
				// The progress label shows the group's index, not its name.
				meter.action("writing", "station group " + i);
				writeStationGroup(groups[i]);
			}

		}
		meter.action("writing", "time filters");				
		if (structure.import_timefilters) {
			for(int i = 0; i < structure.getTimefilters().length; i++) {
				writeTimeFilter(structure.getTimefilters()[i]);
			}		
		}		
				
		// write the traffic data to Tally and Vehicle files
		if (structure.importTrafficData()) {			
			if (structure.hasTrafficData()) {
				int count = 1;				
				meter.action("writing",
						"traffic data");
				Iterator<Map.Entry<Integer,String>> it = structure.getTrafficData();					
				while ( it.hasNext() ) {
					count++;
					// loop thru every site
					Map.Entry<Integer,String> entry = it.next();						
					// The key is the location id and the value the station id. Each entry produces
					// one TLY, VEH and INF file set.
					Integer i = entry.getKey();
					String stationId = entry.getValue();						
					meter.action("writing", stationId);
					writeLocationTraffic(stationId, i, 
							structure.getEntry().getFromDate(),
							structure.getEntry().getToDate(),
							structure.getEntry().getTimeFilter(),
							structure.import_tallydata,
							structure.import_vbvdata,
							structure.format,
							"archive:" + WimnetWebHelper.getWimnetService().getConfiguration().getServername()
					);					
				}
			}			
		}		
		
		// create the manifest file
		writeManifest(destDir, structure);		
	}

	/**
	 * Keys mirror those read by createFromDirectory, with the tally flag stored as "trafficdata".
	 * The ""+ prefix turns a null field into the text "null".
	 */
	private static void writeManifest(File destDir, ArchiveStructure structure) throws Exception {
		File dsMan = new File(destDir, ArchiveStructureBuilder.FILE_MANIFEST);
		Properties props = new Properties();
		
		props.setProperty("server", structure.getEntry().getFromServer() );
		props.setProperty("clientorg", ""+structure.getEntry().getFromClientOrg());
		props.setProperty("fromdate", Long.toString(structure.getEntry().getFromDate()));
		props.setProperty("todate", Long.toString(structure.getEntry().getToDate()));
		props.setProperty("region", ""+structure.getEntry().region);
		props.setProperty("description", ""+structure.getEntry().description);
		props.setProperty("datasources", Boolean.toString(structure.import_datasources));
		props.setProperty("stationgroups", Boolean.toString(structure.import_stationgroups));
		props.setProperty("stations", Boolean.toString(structure.import_stations));
		props.setProperty("factorgroups", Boolean.toString(structure.import_factorgroups));
		props.setProperty("timefilters", Boolean.toString(structure.import_timefilters));
		props.setProperty("trafficdata", Boolean.toString(structure.import_tallydata));
		props.setProperty("vbvdata", Boolean.toString(structure.import_vbvdata));
					
		// The stream is closed in finally even if store fails.
		FileOutputStream fos = new FileOutputStream(dsMan);
		try {
			props.store(fos, "Wellalin archive");
		} finally {
			fos.close();
		}
	}

	private void writeDatasource(DataSourceProperties ds) throws Exception	{
		File dsDir = new File(destDir, ArchiveStructureBuilder.DIR_DATASOURCES);
		dsDir.mkdirs();
		// One file per data source, named after it. The reader cuts names at the first dot, so a
		// source named "a.b" would read back as "a".
		String filename = dsDir.getAbsolutePath() + File.separatorChar + ds.getName() + ".properties";
		Properties props = ds.asProperties(); 
		FileOutputStream fos = new FileOutputStream(filename);
		try {						
			props.store(fos, null);
		} finally {
			fos.close();
		}
	}	

	private void writeFactorGroups() throws Exception {
		File fgDir = new File(destDir, ArchiveStructureBuilder.DIR_ESTPROFILES);
		fgDir.mkdirs();
		// A single factorgroups.xml holds every estimation profile on the server.
		String filename = fgDir.getAbsolutePath() + File.separatorChar + "factorgroups.xml";
		// write all the estimation profiles
		EstimationProfileIO writer = new EstimationProfileIO();		
		writer.format( WimnetWebHelper.getWimnetService().getPs().getPsTrafficFactors().getAll(), filename);
	}	
	
	/**
	 * Returns the station level time filter for the given time filter name and site id,
	 * or null if it cannot be read.
	 */
	private TimeFilter getStationLevelTimeFilter(String timeFilter, int siteId) {
		try {
			// Any failure yields null, and the location is then exported without a time filter.
			return WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getByNameAndObjectId(timeFilter, Integer.toString(siteId), TimeFilterGroupLevel.STATION);
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Writes the tally, vehicle and info files for the given location to the traffic
	 * directory of the destination directory, and returns their file names.
	 */
	private String[] writeLocationTraffic(String stationId, int locid, long from, long to, 
			String timeFilter, 
			boolean exportTallies, 
			boolean exportVehicles, 
			ArchiveManager.ArchiveFormat format,
			String infoAboutSourceOfData
	) throws Exception {
		// Slot 0 holds the tally file name, slot 1 the vehicle file name and slot 2 the INF file
		// name, all relative to the traffic directory.
		String result[] = new String[3]; 
		File trafDir = new File(destDir, ArchiveStructureBuilder.DIR_TRAFFICDATA);
		trafDir.mkdirs();
		
		File file;
		VehicleFilter vf = null;	
		
		// The location id finds the station; its id is then used for the station-level time filter
		// lookup.
		TrafficMonitoringStation spn = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID, locid, true);
		
		TimeFilter tf = getStationLevelTimeFilter(timeFilter, spn.getId() );
		
		VehicleConsumer daot = null;
		// Format picks the tally consumer and extension: binary writes "TLY", while text and csv
		// both write "TLY.csv" with different writers.
		switch (format) {
			case binary: daot = new IMDTallyConsumer(); result[0] = createTrafficFilename(stationId, locid, "TLY"); break;
			case text: daot = new WimnetTallyWriter(); result[0] = createTrafficFilename(stationId, locid, "TLY.csv"); break;
			case csv: daot = new TallyDelimitedWriter(); result[0] = createTrafficFilename(stationId, locid, "TLY.csv"); break;
		}						
		file = new File(trafDir, result[0]);
		// The consumer gets its file and station before any data reaches it.
		daot.setAddress(file);
		daot.init(spn);
		
		if (tf != null) {
			// With a time filter, the filter is joined to the consumer and the producer feeds
			// the filter.
			tf.join(daot);
			vf = tf;
		} else vf = daot;
		
		if (exportTallies) {									
			try {
				PsVehicleTallies.PsExportTallies export = WimnetWebHelper.getWimnetService().getPs().getPsVehicleTallies().getProducer(locid, null);
				// Pushes tallies between from and to into vf, either the filter or the consumer
				// itself. The consumer is closed in finally.
				export.getTallies(from, to, false, null, true, vf);
			} finally {
				daot.doClose();
			}
		}
		VehicleConsumer daov = null;
		switch (format) {
			case binary: daov = new IMDVehicleConsumer(); result[1] = createTrafficFilename(stationId, locid, "VEH"); break;
			case text: daov = new VehicleDelimitedAUSWriter(); result[1] = createTrafficFilename(stationId, locid, "VEH.csv"); break;
			case csv: daov = new VehicleDelimitedAUSWriter(); result[1] = createTrafficFilename(stationId, locid, "VEH.csv"); break;
		}
		file = new File(trafDir, result[1]);
		daov.setAddress(file);
		daov.init(spn);
		
		// The same TimeFilter instance is reused: it is cleared, then joined to the vehicle
		// consumer for the second pass.
		if (tf != null) {
			tf.clear();
			tf.join(daov);		
			vf = tf;
		} else vf = daov;
		
		if (exportVehicles) {
			try {
				PsVehicle.PsExportVehicle producer  = WimnetWebHelper.getWimnetService().getPs().getPsVehicle().getProducer(locid, null);				
				try {
					// Produces vehicle records for the location between from and to into vf. daov
					// is closed in the inner finally.
					producer.produceFromLocation(from, to, -1, -1, -1, -1,
							true, -1, vf);
				} finally {
					daov.doClose();
				}
			} catch (Exception e) { throw e; }
		}
		
		Properties props = new Properties();
		StandardInfoConsumer writer = new StandardInfoConsumer();
		
		// Counts come from both consumers' summaries: vehicles out from daov and tallies out from
		// daot. The remaining figures are passed as zero. The summaries are read even when an
		// export flag was false.
		writer.setProps(props, from, to,
				daov.getSummary().numberVehiclesOut, daot.getSummary().numberTalliesOut,
				daov.getSummary().numberVehiclesOut, 0, 0, 0,				
				daot.getSummary().numberTalliesOut, 0, 0, 
				0.0, 0.0, 0,
				locid);
		
		props.setProperty("numfilevehs", ""+ daov.getSummary().numberVehiclesOut);
		
		props.setProperty("infilename", infoAboutSourceOfData);		
			
		// The INF file is written for every location, whatever the export flags.
		result[2] = createTrafficFilename(stationId, locid, "INF");	
		file = new File(trafDir, result[2]);
		FileOutputStream fos = new FileOutputStream(file);
		try {
			props.store(fos, "");
		} finally {
			fos.close();
		}
			
		return result;		
	}

	/**
	 * Returns the name of the file that stores either Vehicle or Tally traffic data. This
	 * filename is independent of the file location. The name will contain the 
	 * specified station id and location id. 
	 */
	public static String createTrafficFilename(String stationId, int locId, String fileType) {
		// For example, ("S12", 345, "TLY") gives "S12_345.TLY". createFromDirectory reads the
		// station id back as the text before the first underscore.
		return stationId + "_" + Integer.toString(locId) + "." + fileType;
	}

	private void writeStations(ArchiveStructure structure, User user, WimnetProgressMeter meter) throws Exception {
		File siteDir = new File(destDir, ArchiveStructureBuilder.DIR_STATIONS);
		siteDir.mkdirs();
		String[] stations = structure.getStations();
		
		VehicleFilterStationWriter writer = new VehicleFilterStationWriter(siteDir, user, meter);
			
		for(int s = 0; s < stations.length; s++) {
			// Each station is fetched by station id and handed to a VehicleFilterStationWriter,
			// which writes into siteDir.
			TrafficMonitoringStation spn = WimnetWebHelper.getWimnetService().getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_STATIONID, stations[s], true);			
			writer.consume(spn);
		}
	}	

	private void writeStationGroup(String sitegroup) throws Exception {
		File sgDir = new File(destDir, ArchiveStructureBuilder.DIR_STATIONGROUPS);
		sgDir.mkdirs();
		
		SiteGroup group = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getSiteGroup(sitegroup);
		
		File file = new File(sgDir, sitegroup + ".xml");
		
		StationList sites = new StationList();
		WimnetWebHelper.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, sitegroup, true, false, -1, sites);
		SiteXMLWriter writer = new SiteXMLWriter();
		
		FileOutputStream fos = new FileOutputStream(file);
		PrintWriter pw = new PrintWriter(fos);		
		try {
			// The group's site list is replaced with the client ids of the stations found for it
			// before formatting.
			group.setSites(sites.getClientIds());
			writer.formatSitegroup(group, pw);
		} finally {
			// Closing the PrintWriter flushes it and closes the underlying FileOutputStream.
			pw.close();
		}
	}	
	
	private void writeTimeFilter(String name) throws Exception {		
		TimeFilterGroup timeFilterGroup = TimeFilterGroup.fromContentName(name);
		// One subdirectory per time filter group; each filter in it is written as <objectId>.xml.
		File tfDir = new File(destDir, ArchiveStructureBuilder.DIR_TIMEFILTERS + File.separatorChar + timeFilterGroup.getName());
		tfDir.mkdirs();
		
		TimeFilter[] list = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getByName(timeFilterGroup.getName());
		for (int i = 0; i < list.length; i++) {
			File filename = new File(tfDir, list[i].getObjectId() + ".xml");
			TimeFilterXMLWriter writer = new TimeFilterXMLWriter(filename);
			writer.write(list[i]);
		}		
	}

	/**
	 * Saves the given archive object to a zip file.
	 */
	public void createZip(ArchiveStructure archive, String zipFile) throws Exception {
		// Maps each source file path to its directory inside the zip. Raw files go under
		// "traffic\<stationID>\" with backslash separators, and other files go at the root (""). A
		// path added twice keeps its last prefix.
		Map<String,String> map = new HashMap<String,String>();
		Iterator<ArchiveStructure.VTE_File> it = archive.getRawFiles();
		while ( it.hasNext() ) {
			ArchiveStructure.VTE_File vte_file = it.next();
			if (vte_file.vbv != null) {
				map.put(vte_file.vbv,  "traffic\\" + vte_file.stationID + "\\");
			}
			if (vte_file.tly != null) {
				map.put(vte_file.tly,  "traffic\\" + vte_file.stationID + "\\");
			}			
		}
		Iterator<String> otherFiles = archive.getOtherFiles();
		while ( otherFiles.hasNext() ) {
			String fileName = otherFiles.next().toString();
			File file = new File(fileName);
			map.put( file.getAbsolutePath(), "" );
		}
		Zipper.zipList(map, zipFile); 
	}

	
}
