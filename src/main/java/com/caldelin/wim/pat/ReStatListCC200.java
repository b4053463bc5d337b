/*
 * Reads a station list text file with fixed character columns and turns each line into a
 * TrafficMonitoringStation. read hands the file to readRecs, which drops two header lines and
 * parses every later line into a CC200Record by column position. read then converts each record
 * with toStation and collects the stations in a StationList, in file order. The other methods
 * report the reader's fixed id, message number, text mime type and file extension.
 */
package com.caldelin.wim.pat;

import com.caldelin.wim.fhwa.TMGSiteNavigator;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.SiteReader;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Reader for CC200 station list file in text format.
 */
public class ReStatListCC200 implements SiteReader {
	
	public class CC200Record {
		public char YN;
		public int ST;
		public int FC;
		public String SIT;
		public String STN_ID;
		public String ROUTE;
		public String CNTY;
		public String HPMS_INFO;
		public String YR;
		public String TYPE;
		public String AADT;
		public int NO;
		public String LANES;
		public String DIRECT;
		public String ESAL;
		public String LOCATION;
		public String PR;
		public String CNTYST;
        public String TMGLAN;
        
        /**
         * Cuts the line at fixed character columns; substring end indexes are exclusive, so 3,5
         * takes two characters. Only ST and FC are trimmed before parsing, and NO is one character
         * that must be a digit. A line shorter than 123 characters throws
         * StringIndexOutOfBoundsException, and a non-numeric ST, FC or NO throws
         * NumberFormatException.
         */
        public void parse(String line) throws Exception {
            YN=line.charAt(0);
            ST=Integer.parseInt(line.substring(3,5).trim());
            FC=Integer.parseInt(line.substring(6,8).trim());
            SIT=line.substring(9,12);
            STN_ID=line.substring(13,19);
            ROUTE=line.substring(20,26);
            CNTY=line.substring(27,30);
            HPMS_INFO=line.substring(32,45);
            YR=line.substring(46,48);
            TYPE=line.substring(49,53);
            AADT=line.substring(54,56);
            NO=Integer.parseInt(line.substring(61,62));
            LANES=line.substring(63,69);
            DIRECT=line.substring(71,79);
            ESAL=line.substring(80,83);
            LOCATION=line.substring(86,111);
            PR=line.substring(113,114);
            CNTYST=line.substring(116,122);
            TMGLAN=line.substring(123);
        }		
		
		/**
		 * Copies the parsed columns onto a new station created with NO, then fills one position
		 * per lane for indexes 0 to NO-1.
		 */
		public TrafficMonitoringStation toStation() {
			TrafficMonitoringStation result=new TrafficMonitoringStation(this.NO);
			result.setLoggerSiteId(SIT);
			result.setDescription(LOCATION);
			result.setRoadClass(FC);

			TMGSiteNavigator tmg=new TMGSiteNavigator(result);
			tmg.setStationId(STN_ID);
			result.setState(Integer.toString(ST));
			
			for(int i=0;i<NO;i++) {
				result.getPosition(i).setLane(i+1);
				// The lane's direction is the single character at i+2 of the eight-character
				// DIRECT field. For example, DIRECT "12345678" with NO 2 gives lane 1 direction 3
				// and lane 2 direction 4. A non-digit character throws NumberFormatException.
				result.getPosition(i).setDirectionTo(Integer.parseInt(DIRECT.substring(i+2,i+3)));
				result.getPosition(i).setHasClassWIM(true,true);
			}
			
			result.setVehicleClassifier("fhwaschemef");
			result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);
			result.setDefaultPrimaryRegion(CNTY);
			result.setPostedRouteNumber(ROUTE);
					
			return result;
		}		
	}
	
	public final String getId() {
		return "patcc200";
	}		
	
	/** Fixed type of reader.
	 */
	public final int getMessageID() {
		return 1055;
	}

	/** Reader identifies mime of the CC200 file as text mime. 
	 */
	public MimeInfo getMimetype() {
		return MimeInfo.MIME_TXT;
	}

	/** Gets file extension of this reader. 
	 */
	public final String getExtension() {
		return this.getMimetype().getExtension();
	}	
			
	/** Reads site from CC200 format file. 
	 */ 
	public StationList read(File file, String[] parameterValue) throws Exception {
		// All records are parsed before any station is built, so one bad line makes the whole read
		// fail with no partial list.
		List<CC200Record> recs=this.readRecs(file);
		Iterator<CC200Record> i=recs.iterator();
		StationList result=new StationList();
		while(i.hasNext())
			result.add(i.next().toStation());
		return result;
	}
	
	/** Reads records, skipping the two header lines. */
	public List<CC200Record> readRecs(File file) throws Exception {
		ArrayList<CC200Record> result=new ArrayList<CC200Record>();
		BufferedReader br=new BufferedReader(new FileReader(file));
		try {
			// The two header lines are read and discarded without checking their contents.
			br.readLine();
			br.readLine();
			while(br.ready()) {
				CC200Record rec=new CC200Record();
				// The finally block closes the reader even when parse throws part way through the
				// file.
				rec.parse(br.readLine());
				result.add(rec);				
			}
		}finally {
			br.close();
		}
		return result;
	}	
}
