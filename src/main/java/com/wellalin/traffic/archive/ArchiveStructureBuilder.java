/*
 * Builds ArchiveStructure descriptions from three sources: a zip file (only its size), an unpacked
 * archive directory, or the live server. For a directory, it reads manifest flags and entry
 * fields, data source property files, station group names, station XML and raw TLY/VEH files. For
 * the server, it reads data sources, time filter groups and estimation profiles, and can add
 * station groups and traffic data for a date range. The directory constants name the
 * subdirectories that ArchiveWriter writes into, so a directory it produces can be read back here.
 * The parameterised server form holds a lock for the whole build.
 */
package com.wellalin.traffic.archive;

import bias.security.ResourceList;
import bias.security.User;

import com.wellalin.traffic.ArchiveManager;
import com.wellalin.traffic.LockableOperation;
import com.wellalin.traffic.PrivateStationGroupManager;
import com.wellalin.traffic.PropertiesIO;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions.pau.TidyStationData;
import com.wellalin.traffic.common.EstimationProfileList;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteXMLParser;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.VirtualStationGroup_AllStations;
import com.wellalin.traffic.processor.DataSourceProperties;
import com.wellalin.traffic.ps.PsSiteSearchKey;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ArchiveStructureBuilder {
	
	/**
	 * Sits at the top level of an archive directory; ArchiveWriter.writeManifest writes the same
	 * keys that are read here.
	 */
	public static final String FILE_MANIFEST = "manifest.properties";
	public static final String DIR_DATASOURCES = "dataloader";			// directory containing data source details
	public static final String DIR_STATIONGROUPS = "stationgroups";		// directory containing station groups
	public static final String DIR_STATIONS = "stations";				// directory containing stations
	public static final String DIR_TIMEFILTERS = "timefilters";			// directory containing time filters for each time filter group
	public static final String DIR_ESTPROFILES = "factorgroups";		// directory containing the single estimation profile file
	public static final String DIR_TRAFFICDATA = "traffic";				// directory containing Tally and Vehicle data
	
	
	/**
	 * Creates an ArchiveStructure recording the size of the given zip file.
	 */
	public ArchiveStructure createFromZip(String filename) throws Exception {
		ArchiveStructure result = new ArchiveStructure();
		// File.length() returns 0 for a missing file, so a bad path gives a zero size rather than
		// an error.
		result.getEntry().size = new File(filename).length();
		return result; 
	}
	
	/**
	 * Reads the given directory and creates an ArchiveStructure describing the contents of the directory.
	 */
	public ArchiveStructure createFromDirectory(String dirname) throws Exception {
		ArchiveStructure result = new ArchiveStructure();
		
		// read the manifest file (which should be in the top-level directory)		
		File manifestFile = new File(dirname, FILE_MANIFEST);
		Properties manifestProps = PropertiesIO.load(manifestFile);			
		
		// Boolean.valueOf is true only for "true" (any case), so an absent or misspelt key turns
		// that section off. The manifest key "trafficdata" feeds the tally flag.
		result.import_datasources = Boolean.valueOf(manifestProps.getProperty("datasources", "false"));
		result.import_stationgroups = Boolean.valueOf(manifestProps.getProperty("stationgroups", "false"));
		result.import_stations = Boolean.valueOf(manifestProps.getProperty("stations", "false"));
		result.import_factorgroups= Boolean.valueOf(manifestProps.getProperty("factorgroups", "false"));		
		result.import_timefilters = Boolean.valueOf(manifestProps.getProperty("timefilters", "false"));
		result.import_tallydata = Boolean.valueOf(manifestProps.getProperty("trafficdata", "false"));
		result.import_vbvdata = Boolean.valueOf(manifestProps.getProperty("vbvdata", "false"));
		
		// The name of the directory holding the manifest, i.e. the last part of dirname:
		// "/data/arc1" gives "arc1".
		result.getEntry().address = manifestFile.getParentFile().getName();
		result.getEntry().size = getSize(new File(dirname));		
		result.getEntry().region = manifestProps.getProperty("region", "unknown");
		result.getEntry().description = manifestProps.getProperty("description", "");		
		// Missing dates default to 0; a non-numeric value makes Long.parseLong throw, and the
		// exception leaves the method.
		result.getEntry().setFromDate( Long.parseLong( manifestProps.getProperty("fromdate", "0") ) );
		result.getEntry().setToDate( Long.parseLong( manifestProps.getProperty("todate", "0") ) );
		result.getEntry().setFromClientOrg( manifestProps.getProperty("clientorg", "unknown") );
		result.getEntry().setFromServer( manifestProps.getProperty("server", "unknown") );
						
		// read the data sources
		File subDir = new File(dirname, DIR_DATASOURCES);
		if (subDir.exists() ) {			
			File[] files = subDir.listFiles();
			if (files != null) {
				int count = 0;
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) count ++; 
				}
				count = 0;
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						String name = files[i].getName(); 
						// Text before the first dot becomes the data source name, so
						// "main.properties" gives "main". A name with no dot makes indexOf return
						// -1, and substring then throws.
						name = name.substring(0, name.indexOf('.'));
						Properties dsProps = PropertiesIO.load( files[i] );
						DataSourceProperties dsprops = new DataSourceProperties(name, dsProps);
						result.addDatasource(dsprops);
						count++;
					}
				}
			}
		}
			
		// read the station group names
		subDir = new File(dirname, DIR_STATIONGROUPS);
		// listFiles returns null when the subdirectory is absent, so that section is skipped.
		// Every entry name is cut at its first dot, e.g. "north.xml" gives "north".
		File groups[] = subDir.listFiles();
		if (groups != null) {
			for(int i = 0; i < groups.length; i++) {
				String name = groups[i].getName();
				name = name.substring(0, name.indexOf('.'));
				result.addStationgroup(name);
			}		
		}

		// read the stations
		subDir = new File(dirname, DIR_STATIONS);
		File[] stationFiles = subDir.listFiles();
		if (stationFiles != null) {
			// Every station file is parsed into one shared StationList; subdirectories are
			// skipped.
			StationList stations = new StationList();
			SiteXMLParser parser = new SiteXMLParser();
			for(int i = 0; i < stationFiles.length; i++) {				
				if (stationFiles[i].isDirectory() ) continue;
				parser.parse(stationFiles[i].getAbsolutePath(), stations);
			}	
		
			// add objects for any traffic data
			WimnetProgressMeter meter = WimnetWebHelper.getWimnetService().newProgressMeter(this, null);
			try {
				// Registers traffic data for all parsed stations, using the manifest's from/to
				// dates and the entry's time filter.
				result.addTrafficData(stations,
						result.getEntry().getFromDate(),
						result.getEntry().getToDate(),
						result.getEntry().getTimeFilter(),
						meter);
			} finally {
				meter.completed();
			}		
		}			
		
		// read the raw traffic data files
		subDir = new File(dirname, DIR_TRAFFICDATA);
		File[] rawFiles = subDir.listFiles();
		if (rawFiles != null) {									
			for(int i = 0; i < rawFiles.length; i++) {				
				if (rawFiles[i].isDirectory() ) continue;
				
				// The station id is the file name up to the first underscore, matching
				// createTrafficFilename's stationId_locid.type form: "S12_345.TLY" gives "S12".
				String stationId = getStationId(rawFiles[i]);		
				// Only names ending exactly in TLY or VEH are registered. "TLY.csv", "VEH.csv" and
				// INF files end otherwise and are passed over.
				if (rawFiles[i].getName().endsWith("TLY")) {
					// binary format Tally file					
					result.addRawFile(stationId, null, rawFiles[i].getAbsolutePath(), null);					
				} else if (rawFiles[i].getName().endsWith("VEH")) {
					// binary format Vehicle file					
					result.addRawFile(stationId, rawFiles[i].getAbsolutePath(), null, null);
				}
			}						
		}				
						
		return result;
	}
		
	private String getStationId(File rawFile) {
		int pos = rawFile.getName().indexOf('_');
		return rawFile.getName().substring(0, pos);
	}
	
	/**
	 * Recursively adds the lengths of all files below dir. An unreadable or missing directory
	 * counts as 0.
	 */
	private long getSize(File dir) {
		long result = 0;
		File children[] = dir.listFiles();
		if (children == null) return 0;
		for(int i = 0; i < children.length; i++) {
			if (children[i].isDirectory()) {
				result += getSize(children[i]);
			} else {
				result += children[i].length();
			}
		}
		return result;
	}	
	
	/**
	 * Creates a structure listing the data sources, time filter groups and estimation profiles, which exist on the server. 
	 */
	public ArchiveStructure createFromServer() throws Exception {
		ArchiveStructure result = new ArchiveStructure();
		// Origin fields come from the service's license company and configured server name.
		result.getEntry().setFromClientOrg( WimnetWebHelper.getWimnetService().getLicense().getCompany() );
		result.getEntry().setFromServer( WimnetWebHelper.getWimnetService().getConfiguration().getServername() );

		
		// get details of all the data sources
		Iterator<String> it = WimnetWebHelper.getWimnetService().getDataloader().getDataSourceNames();
		int count = 0;		
		while ( it.hasNext() ) {
			String name = it.next();
			// Each data source is looked up by name and its properties are stored in the
			// structure.
			result.addDatasource( WimnetWebHelper.getWimnetService().getDataloader().getDataSource(name).getProps() );
			count++;			
		}
		
		// get details of all the time filter groups
		List<TimeFilterGroup> timefts = WimnetWebHelper.getWimnetService().getPs().getPsTimeFilters().getAllGroups();
		for (int i = 0; i < timefts.size(); i++) {
			// Groups are stored by content name; ArchiveWriter.writeTimeFilter turns that back
			// into a group with TimeFilterGroup.fromContentName.
			result.addTimefilter(timefts.get(i).getContentName() );
		}
		
		// get the list of estimation profiles
		EstimationProfileList pf = WimnetWebHelper.getWimnetService().getPs().getPsTrafficFactors().getAll();
		// count is reused here as the list index.
		for (count = 0; count < pf.size(); count++) {
			result.addFactorgroup(pf.get(count).getName());
		}
		
		return result; 
	}
	
	
	/**
	 * Starts from the server-wide structure above. With a station group, it sets the traffic flags
	 * and format, sets region to the group and adds traffic data for the group's stations between
	 * the two dates. Without one, it records every site group name and adds no traffic data.
	 */
	public ArchiveStructure createFromServer(boolean groupIDIsNameOrDesc, String trafficDataStationGroup, int fromYear, int fromMonth, int fromDay, int toYear, int toMonth, int toDay,
			String timeFilter,
			boolean tallyData, boolean vbvData,
			ArchiveManager.ArchiveFormat format,
			User user, WimnetProgressMeter meter) throws Exception {
		
		// The lock stays held for the whole build and is released in the finally block, so a
		// failure does not leave it set.
		WimnetWebHelper.getWimnetService().getLockManager().lock(LockableOperation.annualstats_all, "archives", meter);
		try{
			ArchiveStructure result  = createFromServer();
			if (trafficDataStationGroup != null) {
				result.import_tallydata = tallyData;
				result.import_vbvdata = vbvData;
				result.format = format;
				result.getEntry().region = trafficDataStationGroup;
				GregorianCalendar gcFrom = TimeUtils.newCalendar(fromYear, fromMonth, fromDay);
				// Both dates become calendars so their millisecond values can be passed to
				// addTrafficData.
				GregorianCalendar gcTo = TimeUtils.newCalendar(toYear, toMonth, toDay);		
							
				// Special case for AllStations
				StationList trafficDataStations = new StationList();
				// For the all-stations virtual group, the user's station-finder group is emptied
				// and refilled with every station. Its description then replaces the group
				// identifier, so getGroupAndStation resolves it like an ordinary group.
				if (VirtualStationGroup_AllStations.matches(trafficDataStationGroup)) {
					PrivateStationGroupManager psgm = WimnetWebHelper.getWimnetService().newPrivateStationGroupManager(user);
					SiteGroup grp = psgm.getForStationFinder(true);
					WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().removeAllStationsFromGroup(user, grp.getName());
					StationList allSites = new StationList();
					WimnetWebHelper.getWimnetService().getPs().getPsSite().getStations(PsSiteSearchKey.ALL, null, false, false, -1, allSites);
					WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().addStationsToGroup(user, allSites.getIdsAsArray(), grp.getName(), null, null);
					trafficDataStationGroup = grp.getDescription();
				}				
				// Fills trafficDataStations with the group's stations and returns the group, or
				// null.
				SiteGroup group = TidyStationData.getGroupAndStation(groupIDIsNameOrDesc, trafficDataStationGroup, true, true, user, trafficDataStations);	
							
				// The group name is added only when found, but traffic data is still added for
				// whatever stations were collected.
				if (group != null) result.addStationgroup(group.getName());			
				// add details of which traffic data we must export  
				result.addTrafficData(trafficDataStations, gcFrom.getTimeInMillis(), gcTo.getTimeInMillis(), timeFilter, meter);	
				
			} else {
				// User has not selected any station group and therefore wants to export ALL the data 
				ResourceList sitegrps = WimnetWebHelper.getWimnetService().getPs().getPsSitegroup().getSiteGroups(true, false, null);
				for (int i = 0; i < sitegrps.size(); i++) {					
					result.addStationgroup(sitegrps.get(i).getName() );
				}			
			}
			
			return result;
		} finally {
			WimnetWebHelper.getWimnetService().getLockManager().unlock(LockableOperation.annualstats_all, "archives");
		}
	}
}
