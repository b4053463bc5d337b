/*
 * Reads a delimited site file into a StationList. readCSV loads the file into a DelimitedRecordSet
 * and, when hasHeaderRow is set, builds a SiteCSVParserFieldSchema from the column headings. It
 * then has the schema turn each row into a TrafficMonitoringStation and keeps only the first
 * station for each client id. The schema maps each column either to a StationFieldEnum setter or
 * to null. Lane-count and direction columns instead decide how many logging positions a station
 * gets and which way they face. getCoordinates reuses read and converts the result.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.ixnovia.io.DelimitedRecordSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses an input CSV file to sites and their loggingpositions. 
 * 
 * Whether the first row is a header is controlled by hasHeaderRow; the header is used to locate fields. 
 * 
 * <br><br>Examples of header:<br> 
 * id,clientid,channel,roadclass,direction,road,desc,latitude,longitude,siteid<br>
 * id;road;description;region;rfc;latitude;longitude;dir1;dir2;name1;name2;dir1lane1;dir1lane2;dir2lane1;dir2lane2;siteid<br>
 *
 */
public class SiteCSVParser implements SiteReader, CoordinateReader {
    /**
     * Sentinel meaning no column index has been assigned.
     */
    public static final int NOT_ASSIGNED = -1;
    
    /**
     * Public and read once per readCSV call, so it must be set before read is called; false leaves
     * the schema with no mapped columns.
     */
    public boolean hasHeaderRow = true;

    @Override
    public final String getId() {
    	return "wimnetcsv"; 
    }
    
	@Override
	public final int getMessageID() {
		return 726;
	}

	@Override
	public final MimeInfo getMimetype() {
    	return MimeInfo.MIME_CSV;
    }
    
	@Override
	public final String getExtension() {
		return getMimetype().getExtension(); 
	}
	
	@Override
	public StationList read(File file, String[] userParams ) throws Exception {
		StationList result=new StationList();
		ArrayList<Exception> exceptions=new ArrayList<Exception>();
		// Rows that fail to parse are collected into this local list rather than thrown, so read
		// returns whatever rows did parse.
		readCSV(file.getAbsolutePath(),result,exceptions);
		return result;
	}
	
	@Override
	public List<StationCoordinates> getCoordinates(File file, CoordinateReaderParams params) throws Exception {
		return read(file, null).toCoordinates(params.addIfZero);
	}
	
	private void readCSV(String fileName, StationList result,ArrayList<Exception> exceptions ) throws Exception {
		DelimitedRecordSet dr=new DelimitedRecordSet();
		// Must be set before load so the record set treats the first line as headings that
		// setupFromHeader can read.
		dr.setColumnheadings(hasHeaderRow);
		dr.load(fileName);
		try {
			SiteCSVParserFieldSchema fields=null;
			if(hasHeaderRow) {
				fields=new SiteCSVParserFieldSchema();
				fields.setupFromHeader(dr);
			}
			if(fields==null) {
				fields=new SiteCSVParserFieldSchema();
			}
			while(dr.next()>-1) {
				try {
					TrafficMonitoringStation station=fields.parse(dr);
					// Duplicate client ids are dropped, so when several rows share an id the first
					// row wins.
					if(!result.hasSite(station.getClientID())) {
						result.add(station);
					}	
				}catch(Exception ex) {
					exceptions.add(ex);
				}				
			}
		}finally { dr.close(); }
	}
	
	/**
	 * Holds one entry per column, in column order, so parse can pair column index fid with
	 * fields.get(fid); lane and direction columns are tracked by index instead.
	 */
	static class SiteCSVParserFieldSchema {
		private final ArrayList<StationFieldEnum> fields=new ArrayList<StationFieldEnum>();
		/**
		 * Column indexes of the lane-count and direction columns, or -1 when the header has none.
		 */
		private int dir1LanesFieldId=-1;
		private int dir2LanesFieldId=-1;
	
		private int dir1FieldId=-1;
		private int dir2FieldId=-1;
		
		public int fieldNumLanesDir1=NOT_ASSIGNED;
		public int fieldNumLanesDir2=NOT_ASSIGNED;
		
		/**
		 * Matching is case-sensitive and the first matching branch wins; for example "description"
		 * matches startsWith("desc") and "station" matches startsWith("stat"), both before any dir
		 * or lane test.
		 */
		public void setupFromHeader(DelimitedRecordSet dr) {
			final String[] names=dr.getColHeadingNames();
			for(int currentIndex=0;currentIndex<names.length;currentIndex++) {
				final String token=names[currentIndex];
				if(token.equals("siteid") || token.equals("id") || token.startsWith("stat")) {
					fields.add(StationFieldEnum.stationId);
				}else if(token.equals("road")) {
					fields.add(StationFieldEnum.road);
				}else if(token.startsWith("desc")) {
					fields.add(StationFieldEnum.description);
				}else if(token.equals("region")) {
					fields.add(StationFieldEnum.city);
				}else if(token.equals("rfc")) {
					fields.add(StationFieldEnum.RFC);
				}else if(token.startsWith("lat")) {
					fields.add(StationFieldEnum.latitude);
				}else if(token.startsWith("lon") || token.startsWith("lng")) {
					fields.add(StationFieldEnum.longitude);
				}else if(token.indexOf("dir")>-1 && token.indexOf("lan")<0 && token.indexOf("1")>-1) {
					dir1FieldId=currentIndex;
					fields.add(null);
				}else if(token.indexOf("dir")>-1 && token.indexOf("lan")<0 && token.indexOf("2")>-1) {
					dir2FieldId=currentIndex;
					fields.add(null);
				}else if(token.indexOf("lan")>-1 && token.indexOf("1")>-1) {
					dir1LanesFieldId=currentIndex;
					fields.add(null);
				}else if(token.indexOf("lan")>-1 && token.indexOf("2")>-1) {
					dir2LanesFieldId=currentIndex;
					fields.add(null);
				}else {
					// keep field positions aligned with the columns
					fields.add(null);
				}
			}
		}
		
		/**
		 * The station is built first so it already has its logging positions; each mapped column
		 * is then applied in column order.
		 */
		public TrafficMonitoringStation parse(DelimitedRecordSet dr) throws Exception {
			final TrafficMonitoringStation result=createStation(dr);
			for(int fid=0;fid<fields.size();fid++) {
				final String token=dr.getString(fid);
				try {
					// Null entries throw here and the empty catch skips them, as it does any value
					// a setter rejects, so one bad cell never drops the row.
					fields.get(fid).setValue(result, token);
				}catch(Exception e) {
				}
			}
			return result;
		}
		
		/**
		 * Only when both lane-count columns are known is the station sized; for example 2 and 3
		 * lanes give 5 positions, with positions 0 to 1 facing d1 and 2 to 4 facing d2.
		 */
		private TrafficMonitoringStation createStation(DelimitedRecordSet dr) throws Exception {
			TrafficMonitoringStation result=null;
			if(dir1LanesFieldId>-1 && dir2LanesFieldId>-1) {
				String token=dr.getString(dir1LanesFieldId);
			
				// A non-numeric lane count throws out of parse, and readCSV then records the
				// exception and skips the row.
				final int dir1Lanes=Integer.parseInt(token);
				token=dr.getString(dir2LanesFieldId);
				final int dir2Lanes=Integer.parseInt(token);
				
				result=new TrafficMonitoringStation(dir1Lanes+dir2Lanes);
				if(dir1FieldId>-1 && dir2FieldId>-1) {
					final String dir1=dr.getString(dir1FieldId);
					final String dir2=dr.getString(dir2FieldId);
					
					// Both directions are parsed before any position is set, so if either fails to
					// parse, no position gets a direction.
					try {
						final Compass d1=Compass.fromString(dir1);
						final Compass d2=Compass.fromString(dir2);
						for(int i=0;i<dir1Lanes;i++) {
							result.getPosition(i).setDirection(d1);					
						} 
						for(int i=0;i<dir2Lanes;i++) {
							result.getPosition(dir1Lanes+i).setDirection(d2);
						}
					}catch(Exception e) {
						
					}
				}				
			}else {
				// Without both lane-count columns the station starts with no logging positions.
				result=new TrafficMonitoringStation(0);
			}
			
			return result;
		}
	}
}
