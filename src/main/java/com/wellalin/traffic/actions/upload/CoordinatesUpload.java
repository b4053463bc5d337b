/*
 * Updates station coordinates from an uploaded file. receive reads coordinates from the first
 * upload with the reader chosen by the _format parameter, and keys them by logger ID or station ID
 * as param0 selects. The station query is given the file's IDs and the StationCoordinateData
 * object as a filter, whose doFilterOther records each matched station with its current position.
 * Each record then gets its own coordinate-change transaction, and the number of matched stations
 * is returned as text.
 */
package com.wellalin.traffic.actions.upload;

import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.CoordinateReader;
import com.wellalin.traffic.common.StationCoordinates;
import com.wellalin.traffic.common.StationFieldEnum;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.ps.PsCoordinateChangeTransaction;
import com.wellalin.traffic.ps.PsSiteSearchKey;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class CoordinatesUpload extends UploadableItem {

	static class CoordinatesUploadParams {
		String readerFormat;
		StationFieldEnum ID_is=StationFieldEnum.stationId;
		
		public StationCoordinateData newStationCoordinateData() {
			// loggerId matches on logger IDs; every other field value falls back to client station
			// IDs.
			switch( ID_is ) {
			case loggerId:	return new StationCoordinateByLoggerID();
			default: return new StationCoordinateByStationID();
			}
		}
	}
		
	static abstract class StationCoordinateData extends VehicleFilter
	{		
		/**
		 * Keyed by coordinate ID, so a repeated ID in the file keeps the later entry.
		 */
		private final HashMap<String,StationCoordinates> coordinatesFromFile =new HashMap<String,StationCoordinates>();
		private final ArrayList<StationCoordinatesWithPreviousData> coordinatesFromSiteIDs =new ArrayList<StationCoordinatesWithPreviousData>();
		
		public void setCoordinatesFromFile(Collection<StationCoordinates> data) {
			// Clearing first makes each call replace the file data rather than merge with it.
			coordinatesFromFile.clear();
			for( StationCoordinates coord : data )
				coordinatesFromFile.put(coord.ID,coord);
		}
		
		public int sizeInFile() { return coordinatesFromFile.size(); }
		public int sizeInStationRecs() { return coordinatesFromSiteIDs.size(); }
		
		public String[] toIDs() {
			String[] result=new String[coordinatesFromFile.size()];
			int i=0;
			for( StationCoordinates c : coordinatesFromFile.values() )
				result[i++] = c.ID;
			return result;
		}

		/**
		 * Returns true for every station; the work is the side effect of recording stations whose
		 * ID appears in the file, with their site ID and previous lat/long.
		 */
		@Override
		public final boolean doFilterOther(
				Object obj) {
			TrafficMonitoringStation station = (TrafficMonitoringStation) obj;
			String ID = getID(station);
			StationCoordinates coord = coordinatesFromFile.get(ID);
			if( coord != null ) {
				// The file's coordinates are copied and tagged with the station's site ID and its
				// current position, which becomes the previous value in the change request.
				StationCoordinatesWithPreviousData coord_x = new StationCoordinatesWithPreviousData( coord );
				coord_x.siteID = station.getId();
				coord_x.previousLatLong = station.getLatLng();
				coordinatesFromSiteIDs.add(coord_x);
			}
			return true;
		}

		public abstract PsSiteSearchKey getStationSearchKey();

		protected abstract String getID(TrafficMonitoringStation station);
	}

	static class StationCoordinateByStationID extends StationCoordinateData {	
		public StationCoordinateByStationID( ) {}
		public PsSiteSearchKey getStationSearchKey() {
			return PsSiteSearchKey.BY_STATIONIDLIST;
		}
		
		@Override
		protected String getID(TrafficMonitoringStation station) {
			return station.getClientID();
		}
	}
		
	static class StationCoordinateByLoggerID extends StationCoordinateData {
		public StationCoordinateByLoggerID( ) {}
		public PsSiteSearchKey getStationSearchKey() {
			return PsSiteSearchKey.BY_LOGGERIDLIST;
		}
		
		@Override
		protected String getID(TrafficMonitoringStation station) {
			return station.getLoggerSiteId();
		}
	}
		
	static class StationCoordinatesWithPreviousData extends StationCoordinates {
		public int siteID;
		public double[] previousLatLong;
		private StationCoordinatesWithPreviousData(StationCoordinates parent) {
			copyFrom(parent);
		}
	}
	
	public CoordinatesUpload() {}

	@Override
	public String receive(ArrayList<File> files, BIASServletRequestWrapper request, WimnetProgressMeter progressMeter) throws Exception {
		CoordinatesUploadParams inputParams = new CoordinatesUploadParams();
		inputParams.readerFormat = request.assertString("_format");
		// valueOf throws IllegalArgumentException for a param0 that is not a StationFieldEnum
		// constant name.
		inputParams.ID_is = StationFieldEnum.valueOf(request.assertString("param0"));
		
		CoordinateReader reader = getService().getStationFormatQuery().getCoordinateReader( inputParams.readerFormat );
		CoordinateReader.CoordinateReaderParams paramsForReader = new CoordinateReader.CoordinateReaderParams();
		paramsForReader.addIfZero = false;
		
		StationCoordinateData coordinateInfo= inputParams.newStationCoordinateData();
		coordinateInfo.setCoordinatesFromFile(  reader.getCoordinates( files.get(0), paramsForReader ) );
		// A file with no coordinates returns "0" before any station query.
		if( coordinateInfo.sizeInFile()==0 )
			return "0";
		// load matching site records
		super.getService().getPs().getPsSite().getStations( coordinateInfo.getStationSearchKey(), coordinateInfo.toIDs(), false, false, -1, coordinateInfo);

		if( coordinateInfo.sizeInStationRecs() == 0 )
			return "0";
				
		for( StationCoordinatesWithPreviousData c : coordinateInfo.coordinatesFromSiteIDs )
		{
			// do station coordinate changes on each record
			PsCoordinateChangeTransaction txn = super.getService().getPs().startStationCoordinatesTxn(request.getUser(), true, c.siteID);
			// commit runs in finally, so each transaction is committed even if request throws.
			try
			{
				txn.request(c.previousLatLong, c.latLong());
			}
			finally
			{
				txn.commit();
			}			
		}
		
		// Counts matched station records, which can be fewer than the file's entries when some IDs
		// match no station.
		return Integer.toString( coordinateInfo.sizeInStationRecs() );
	}

}
