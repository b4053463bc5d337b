/*
 * Builds a downloadable file describing traffic monitoring stations, chosen either from a site
 * group or from a named datasource. getInfo picks the MIME type, file name and extension from the
 * request's "format" parameter, and getFile then writes the matching content into a temp file. Two
 * formats bypass the registered SiteWriters: "tirtl148" goes to an ExportAnything class loaded by
 * name, and "stationrels" writes a CSV of parent/child relationships. In the other paths the
 * station list is loaded first and then streamed one station at a time through a VehicleFilter
 * that the writer opens.
 */
package com.wellalin.traffic.actions.download;

import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.actions.pau.ReadStationsFromDatasource;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.SiteWriter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficMonitoringStationRelationship;
import com.wellalin.traffic.common.VirtualStationGroup_AllStations;
import com.wellalin.traffic.filters.VehicleConsumer;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsSite;
import com.wellalin.traffic.ps.PsSiteSearchKey;
import com.wellalin.traffic.queries.SiteFormatQuery;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SitesDownload extends DownloadableItem
{
	/**
	 * Request parameter names and format keys; param0..param2 are passed to writers as optional
	 * user input.
	 */
	private String KEY_FORMAT = "format";
	private String KEY_PARAM0 = "param0";
	private String KEY_PARAM1 = "param1";
	private String KEY_PARAM2 = "param2";
	private String KEY_STATIONGROUP = "sitegroup";
	private String FMT_STATION_RELS = "stationrels";
	/**
	 * Loaded by reflection, so the class must implement ExportAnything and have a public
	 * no-argument constructor.
	 */
	private String TIRTL_EXPORT_CLASSNAME = "com.caldelin.wim.tirtl.ExportTirtlSoftStations";

	@Override
	protected DownloadableItemInfo getInfo() throws Exception
	{
		String dataType = getRequest().assertString(KEY_FORMAT);
		boolean useGroupOrDatasource = true;
		String sitegroup = null;
		String datasource = null;
		// A site group takes precedence; without one, the datasource name is used instead, and if
		// that is also absent the first exception about the group is rethrown.
		try{ sitegroup = getRequest().assertString(KEY_STATIONGROUP); } catch(Exception ex) { 
			useGroupOrDatasource = false; 
			try { datasource = getRequest().assertString("datasource_name"); }
			catch(Exception ex2) {  throw ex; }
		}
		
		String description = null;
		if(useGroupOrDatasource)
		{
			SiteGroup stationGroup = getStationGroup(sitegroup);			
			description = stationGroup.getDescription();
		}else{
			description = datasource;
		}
		
		//no (registered) SiteWriter - special case, bundled association file
		if(dataType.equals(FMT_STATION_RELS))
			return new DownloadableItemInfo(MimeInfo.MIME_CSV, description.replace(' ', '_') + "_rels", MimeInfo.MIME_CSV.getExtension(), true, false, true);
		
		//hard-coded - special case, TIRTL
		if(dataType.equalsIgnoreCase("tirtl148")) {
			// The exporter is instantiated here only to read its MIME type; getFile creates a
			// fresh instance for the actual export.
			ExportAnything ea = (ExportAnything)Class.forName(this.TIRTL_EXPORT_CLASSNAME).newInstance();
			MimeInfo mi = ea.getMimetype();
			return new DownloadableItemInfo(mi, description.replace(' ', '_'), mi.getExtension(), true, false, true);
		}
		
		//usual case, handled by SiteWriters
		SiteFormatQuery query = super.getService().getStationFormatQuery();
		String[] userInputParams = getUserInputParams();
		SiteWriter writer = query.getWriterObject(dataType, userInputParams);
		MimeInfo mime = writer.getMimetype();
		EnumCharset charset = writer.getCharset();
		// Unlike the two special cases, the writer's charset is passed along and the description
		// is used without replacing spaces.
		return new DownloadableItemInfo(mime, charset, description, writer.getExtension(), true, false, true);
	}
	
	private String[] getUserInputParams() {
		// Always three slots; blank parameters become null so writers only have to test for null.
		String[] params = new String[3]; //up to 3
		params[0] = getRequest().getParameter(KEY_PARAM0);
		params[1] = getRequest().getParameter(KEY_PARAM1);
		params[2] = getRequest().getParameter(KEY_PARAM2);
		if(params[0] != null && params[0].length() == 0) params[0] = null;
		if(params[1] != null && params[1].length() == 0) params[1] = null;
		if(params[2] != null && params[2].length() == 0) params[2] = null;
		return params;
	}

	@Override
	protected File getFile(DownloadableItemInfo downloadInfo, WimnetProgressMeter meter) throws Exception
	{
		String dataFormat = getRequest().assertString(KEY_FORMAT);
		User user = getRequest().getUser();
		String[] params = this.getUserInputParams();
		
		File file = createTempFile(downloadInfo);
		
		// The TIRTL export requires a site group; it has no datasource fallback.
		if(dataFormat.equalsIgnoreCase("tirtl148")) {
			exportAnything(TIRTL_EXPORT_CLASSNAME, getRequest().assertString(KEY_STATIONGROUP), file);
		}
		
		else if(dataFormat.equalsIgnoreCase(FMT_STATION_RELS))
		{
			String sitegroup = getRequest().assertString(KEY_STATIONGROUP);
			// Only a case-insensitive "true" in param0 enables it, so "TRUE" gives true while
			// "yes" or a missing value gives false.
			boolean includeStationsWithNoRelations = params[0] != null ? Boolean.parseBoolean(params[0].toLowerCase()) : false;
			exportStationRels(sitegroup, includeStationsWithNoRelations, file, meter);
		}
		else
		{	
			SiteFormatQuery query = super.getService().getStationFormatQuery();
			SiteWriter writer = query.getWriterObject(dataFormat, params);
			
			boolean useGroupOrDatasource = true;
			String sitegroup = null;
			String datasource = null;
			// Same group-or-datasource resolution as in getInfo, repeated because each request
			// goes through both methods.
			try {sitegroup = getRequest().assertString(KEY_STATIONGROUP); } catch(Exception ex) { 
				useGroupOrDatasource = false; 
				try { datasource = getRequest().assertString("datasource_name"); }
				catch(Exception ex2) {  throw ex; }
			}
			
			if(useGroupOrDatasource) {
				boolean includeStationsWithNoGPS = getRequest().getParameter("addstationswithnogps", true);
				_extractFromStationGroup(writer, sitegroup, includeStationsWithNoGPS, file, user, meter);
			}
			else
				_extractFromDatasource(writer, datasource, file, true, user, meter);
		}

		return file;
	}
	
	/**
	 * Loads the exporter class by name and uses its require flags to decide which station data to
	 * fetch before handing the list and the temp directory to it.
	 */
	private void exportAnything(String className, String sitegroup, File file /*output*/) throws Exception {
		String tempdir = super.getService().getConfiguration().getTempDir();
		final SitesDownload.ExportAnything writer = (SitesDownload.ExportAnything)Class.forName(className).newInstance();
		StationList stations = new StationList();
		// The first flag is passed as is, so a writer that needs summaries or extended
		// properties gets true here.
		getStationsInGroup(sitegroup, writer.requiresSummariesOrExtendedProperties(), writer.requiresLocations(), writer.requiresPrimaryRegion(), stations);
		writer.export(stations, new File(tempdir), file);
	}
	
	private int exportStationRels(String sitegroup, boolean includeStationsWithNoRelations, File result, WimnetProgressMeter meter) throws Exception
	{
		StationList stations = new StationList();
		// No extended properties, locations or regions are needed, because the relationships are
		// looked up per station by the writer.
		int count = getStationsInGroup(sitegroup, false, false, false, stations);
		WriteStationRelationships relationshipWriter = new WriteStationRelationships(includeStationsWithNoRelations, super.getService().getPs().getPsSite(), meter.createCounter(100)); 
		try {
			// The progress target comes from the group's station count, while the meter itself
			// advances once per station seen in doFilter.
			int total = super.getService().getPs().getPsSitegroup().getNumberOfStationsInGroup(sitegroup);
			meter.setProgressTarget(total);
			meter.setAddProgressUpdatesToHistory(false);
			relationshipWriter.init(result);
			sendToFilter(stations, relationshipWriter);
		}	
		finally {
			// Closed in finally so the output is released even if a relationship lookup fails.
			relationshipWriter.close();
		}
		return count;
	}
	
	/**
	 * Fills result with the stations of the group, using the all-stations search when the name
	 * matches the virtual group; it returns the count reported by getStations.
	 */
	private int getStationsInGroup(	String stationGroupName,
							boolean extendedProperties,
							boolean attachLocations,
							boolean addPrimaryRegions,
							StationList result) throws Exception {
		
		int count = 0;

		if (VirtualStationGroup_AllStations.matches(stationGroupName))
		{
			count = getService().getPs().getPsSite().getStations(PsSiteSearchKey.ALL, null, extendedProperties, attachLocations, -1, result);
		}
		else
		{
			count = getService().getPs().getPsSite().getStations(PsSiteSearchKey.BY_STATIONGROUP, stationGroupName, extendedProperties, attachLocations, -1, result);
		}
		if (addPrimaryRegions)
		{
			getService().getPs().getPsSitegroup().attachPrimaryRegions(result);
		}
		
		return count;
	}

	/**
	 * The virtual all-stations group is built locally; any other name is looked up in the site
	 * group store.
	 */
	private SiteGroup getStationGroup(String stationGroupName) throws Exception
	{
		if(VirtualStationGroup_AllStations.matches(stationGroupName))
			return new VirtualStationGroup_AllStations();
		
		return super.getService().getPs().getPsSitegroup().getSiteGroup(stationGroupName);
	}
	
	private void _extractFromStationGroup(SiteWriter writer, String sitegroup, boolean includeStationsWithNoGPS, File file, User user, WimnetProgressMeter meter) throws Exception
	{
		// Sets the progress target before loading, then opens the writer's filter and pushes each
		// station into it, closing the filter even when sending fails.
		SiteGroup sg = getStationGroup(sitegroup);
		int target = super.getService().getPs().getPsSitegroup().getNumberOfStationsInGroup(sitegroup);
		meter.setProgressTarget(target);
		meter.setAddProgressUpdatesToHistory(false);
		StationList stations = new StationList();
		getStationsInGroup(sitegroup, writer.requiresSummariesOrExtendedProperties(), writer.requiresLocations(), writer.requiresPrimaryRegion(), stations);
		VehicleFilter glue = writer.open(file, sg, includeStationsWithNoGPS, user, meter); 
		try { sendToFilter(stations, glue); } 
		finally {
			glue.close();
		}
	}
	
	/**
	 * Stations go through consumeOther, which is where WriteStationRelationships picks them up in
	 * doFilterOther.
	 */
	private void sendToFilter(StationList source, VehicleFilter destination) throws Exception {
		for(TrafficMonitoringStation stn : source)
			destination.consumeOther(stn);
	}
	
	/**
	 * Reads stations straight from the datasource and writes them in one call; lookup errors are
	 * turned into extra rows instead of stopping the export.
	 */
	private void _extractFromDatasource(SiteWriter writer, String dsName, File file, boolean errorIfNoStationsFound, User user, WimnetProgressMeter meter) throws Exception
	{
		ReadStationsFromDatasource action = new ReadStationsFromDatasource();
		StationList stationsInDatasource = new StationList();
		SiteGroup stationGroup = new SiteGroup();
		HashMap<String, Exception> errors = new HashMap<String, Exception>();
		
		action.extractStations(user, dsName, true, stationsInDatasource, stationGroup, errors, meter);
		
		StationList allStations = new StationList();
		allStations.add(stationsInDatasource);
		
		if(errors.size() > 0)
			allStations.add(convertErrorsToStations(errors));
		
		// Nothing is written when both lists are empty; getFile passes true, so that case throws a
		// stations-not-found error.
		if(allStations.size() > 0)
			writer.write(file, allStations, stationGroup, user);
		else if(errorIfNoStationsFound)
			ThrowWimnetException.stationsNotFoundInDatasource(dsName);
	}
	
	/**
	 * Each error becomes a placeholder station numbered 0 whose client ID is the error's key and
	 * whose description is the exception text.
	 */
	private StationList convertErrorsToStations(HashMap<String, Exception> errors)
	{
		StationList result = new StationList();
		Iterator<Map.Entry<String, Exception>> it = errors.entrySet().iterator();
		
		while(it.hasNext())
		{
			Map.Entry<String, Exception> entry = it.next();
			TrafficMonitoringStation station = new TrafficMonitoringStation(0);
			station.setClientID(entry.getKey());
			station.setDescription(entry.getValue().toString());
			result.add(station);
		}
		
		return result;
	}
	
	/**
	 * Contract for exporters loaded by class name; the three require flags control what station
	 * data is loaded before export is called.
	 */
	public interface ExportAnything {
		MimeInfo getMimetype();
		boolean requiresLocations();
		boolean requiresSummariesOrExtendedProperties();
		boolean requiresPrimaryRegion();
		void export(StationList stations, File tempDirectory, File outputPath) throws Exception;
	}
	
	/**
	 * CSV writer with one line per station: the client ID followed by four fields (child id,
	 * relationship id, type, key) for each relationship that has ownerIsParentOrChild set.
	 */
	class WriteStationRelationships extends VehicleConsumer {
		private PsSite ps;
		private boolean includeStationsWithNoRelations;
		private WimnetProgressMeter.MeterCounter meter; //record each station processed

		public WriteStationRelationships(boolean includeStationsWithNoRelations, PsSite ps, WimnetProgressMeter.MeterCounter meter) {
			super(0, false);
			this.ps = ps;
			this.includeStationsWithNoRelations = includeStationsWithNoRelations;
			this.meter = meter;
		}
		
		public void init(File f) throws Exception {
			super.setAddress(f);
			// Must be called before any station is sent; the address has to be set before the base
			// init.
			super.init((TrafficMonitoringStation)null);
		}
		
		@Override
		protected void beforeOpen() throws Exception {
			super.println("parentid,childid1,relid1,reltype1,relkey1,childid2,relid2,reltype2,relkey2,childid3,relid3,reltype3,relkey3,childid4,relid4,reltype4,relkey4");
		}

		@Override
		protected boolean doFilterOther(Object object) throws Exception {
			// Objects that are not stations are ignored and reported as not passed.
			if(object instanceof TrafficMonitoringStation)
				return doFilter((TrafficMonitoringStation)object);
			else
				return false;
		}
		
		protected boolean doFilter(TrafficMonitoringStation station) throws Exception {
			meter.add();
			List<TrafficMonitoringStationRelationship> rels = this.ps.getRelationships(station.getClientID());

			// A station with no relationships that is included gets a line of its id alone.
			if(this.includeStationsWithNoRelations == false && rels.size() == 0)
				return false;
			
			// A null result, meaning none of the station's relationships are flagged as parent
			// ones, writes nothing yet still counts as passed.
			String line = convertLineParentsOnly(station, rels);
			if(line != null)
				super.println(line);
			return true;
		}
		
		private String convertLineParentsOnly(TrafficMonitoringStation station, List<TrafficMonitoringStationRelationship> rels)
		{
			int parentRels = 0;
			StringBuilder result = new StringBuilder(station.getClientID());
			Iterator<TrafficMonitoringStationRelationship> it = rels.iterator();
			
			while(it.hasNext())
			{
				TrafficMonitoringStationRelationship r = it.next();
				
				if(r.ownerIsParentOrChild)
				{
					result.append(',');
					result.append(r.getChildId());
					result.append(',');
					result.append(r.id);
					result.append(',');
					result.append(r.getRelType());
					result.append(',');
					// A null key leaves the field empty, e.g. child B, id 7, type T gives
					// "A,B,7,T," for station A.
					if(r.getKey() != null)
						result.append(r.getKey());
					
					parentRels++;
				}
			}
			
			// A station with no relationships still gets a line; one with only unflagged
			// relationships gets none.
			if(parentRels > 0 || rels.isEmpty())
				return result.toString();
			else
				return null;
		}
	}
}
