/*
 * Reads and writes Metrocount site (.sit) text files. Reading parses each line into a SITRecord
 * with readln3 and turns it into a TrafficMonitoringStation with convert, merging consecutive
 * lines that share a Site id into one station. Writing uses one FormatSubtypeEnum (DEFAULTV4
 * unless setParameters names another), builds one SITRecord per station or one per logging
 * position, and formats each as a comma-separated line. writeHeader sets the project that toSIT
 * hands to the converters; before it runs the project is null, which DEFAULTV4 treats as having no
 * group.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.common.Compass;
import com.wellalin.traffic.common.CoordinateReader;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationCoordinates;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurveyProject;

import solvedex.traffic.formats.RawTrafficDataHeader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.function.Function;

/**
 * Tools for reading or writing Metrocount SITE file (*.sit)
 */
public class SiteFileWriter implements Function<List<RawTrafficDataHeader>, List<String>> {
	
	public final String getId(){
		return "mcsetup";
	}
	public List<StationCoordinates> getCoordinates(File file, CoordinateReader.CoordinateReaderParams params) throws Exception {
		// The file is read with no user parameters and params.addIfZero is passed on to the
		// coordinate conversion.
		return read(file, null)
				.toCoordinates(params.addIfZero);
	}

	public StationList read(File file, String[] userParams) throws Exception {
		
		StationList result = new StationList();
				
		BufferedReader br = new BufferedReader(new FileReader(file));
		try {
			TrafficMonitoringStation current = null;
			
			while (br.ready()) {
				String newline = br.readLine();
				
				try{
					// Any line that fails to parse or convert, including a header line, is dropped
					// by the empty catch below, so bad lines reduce the station count instead of
					// aborting the read.
					SITRecord site = readln3(newline);
					// group all records with same site
					
					TrafficMonitoringStation spn = convert(site, current);
					// convert hands back current when the Site id matches, so only new stations
					// are added; grouping covers only consecutive lines, and a Site id that
					// reappears after another becomes a second station.
					if (spn != current){
						result.add(spn);
					}
					current = spn;
					
				}catch(Exception ex){
				}
			}
		} finally {
			br.close();
		}
		return result;
	}

	
	private FormatSubtypeEnum writerFormat = FormatSubtypeEnum.DEFAULTV4;
	
	public enum FormatSubtypeEnum implements NameDescriptionInterface {
		DEFAULT("Default V3"){
			@Override
			public String getHeader(){
				// The header starts with DOC while records start with SITE; this column order must
				// stay in step with toString below.
				return "DOC,Site,Attrib,Init,Desc,Ln,DirA,DirB,Mode,State,Spac,StrtTm,DebA,DebB,Lat,Long";
			}

			@Override
			public String toString(SITRecord r) throws Exception {
		
				StringBuilder result = new StringBuilder();
				// StrtTm is written as stored here, unlike DEFAULTV4, which divides it by 1000.
				result.append("SITE"); result.append(',');
				result.append(niceDelim(r.Site)); result.append(',');
				result.append(niceDelim(r.Attrib)); result.append(',');
				result.append(r.Init); result.append(',');
				result.append(niceDelim(r.Desc)); result.append(',');
				result.append(r.Ln); result.append(',');
				result.append(r.DirA()); result.append(',');
				result.append(r.DirB()); result.append(',');
				result.append(r.Mode); result.append(',');
				result.append(r.State); result.append(',');
				result.append(r.Spac); result.append(',');
				result.append(r.StrtTm); result.append(',');
				result.append(r.DebA); result.append(',');
				result.append(r.DebB); result.append(',');
				result.append(r.Lat); result.append(',');
				result.append(r.Lng);

				return result.toString();
			}	

			@Override
			public SITRecord convertStation(TrafficSurveyProject group, TrafficMonitoringStation site) throws Exception {
				return null;
			}

			@Override
			public SITRecord convertLocation(TrafficSurveyProject group, TrafficMonitoringStation site, LoggingPosition lp) throws Exception {
		    	
				// One record per logging position; dirB is null, so the DirB column is written as
				// 0. The logger property fallbacks equal the values getSiteDefaultProps stores.
				SITRecord result = new SITRecord();
				
				result.RECTYPE = "SITE";
				result.Site = Site(site);
				result.Attrib = site.getPrimaryRegionName();
				result.Init = "TPL";
				result.Desc = getStationDesc(site, 0);
				result.Ln = lp.getLaneAsInt();
				result.dirA = convertDir(lp);
				
				result.dirB = null;
				
				result.Mode = site.getLoggerProperty("mode", 0);
				result.State = site.getLoggerProperty("state", 1);
				
				// Spac comes from the "det" property, the same key convert uses to store Spac when
				// reading.
				result.Spac = site.getLoggerProperty("det", 1000);
				result.StrtTm = site.getCreatedDate();
				
				result.DebA = site.getLoggerProperty("deba", 30);
				result.DebB = site.getLoggerProperty("debb", 30);
				
				double[] latlng = site.getLatLng();
				result.Lat = latlng[0];
				result.Lng = latlng[1];
				
				return result;
			}
		},
		
		DEFAULTV4("SOLVEDEX Standard (MESC)"){
			@Override
			public String getHeader(){
				// This column order must stay in step with toString below.
				return "FIELDS,Site,Attribute,Init,Description,LnA,LnB,LnAX,LnBX,DirA,DirB,DirAX,DirBX,Mode,StateBits,Spacing,Length,StartTime,Lockout,Latitude,Longitude,RemoteURL,Offset,ZoneName,ChannelMode,RsuName";
			}

			@Override
			public String toString(SITRecord r) throws Exception {
		
				StringBuilder result = new StringBuilder();
				
				result.append("SITE"); result.append(',');
				result.append(niceDelim(r.Site)); result.append(',');
				result.append(niceDelim(r.Attrib)); result.append(',');
				result.append(r.Init); result.append(',');
				result.append(niceDelim(r.Desc)); result.append(',');
				result.append(r.LnA); result.append(',');
				result.append(r.LnB); result.append(',');
				result.append(r.LnAX); result.append(',');
				result.append(r.LnBX); result.append(',');
				result.append(r.DirA()); result.append(',');
				result.append(r.DirB()); result.append(',');
				result.append(r.DirAX); result.append(',');
				result.append(r.DirBX); result.append(',');
				result.append(r.Mode); result.append(',');
				result.append(r.StateBits); result.append(',');
				result.append(r.Spac); result.append(',');
				result.append(r.Length); result.append(',');
				// Integer division, e.g. 1234567 is written as 1234.
				result.append(r.StrtTm / 1000); result.append(',');
				result.append(r.Lockout); result.append(',');
				result.append(r.Lat); result.append(',');
				result.append(r.Lng); result.append(',');
				// notNull writes an empty field for null, whereas niceDelim writes a single space.
				result.append(notNull(r.RemoteURL)); result.append(',');
				result.append(r.Offset); result.append(',');
				result.append(notNull(r.ZoneName)); result.append(',');
				result.append(r.ChannelMode); result.append(',');
				result.append(notNull(r.RsuName));
				return result.toString();
			}			
			@Override
			public SITRecord convertLocation(TrafficSurveyProject group, TrafficMonitoringStation station, LoggingPosition lp) throws Exception {
				SITRecord record = new SITRecord();
				
				record.RECTYPE = "SITE";
				record.Site = Site(station);
				
				String groupID = null;
				// The project's id at index 0 is used as Attrib with Init "TPS" when one exists;
				// otherwise the station's survey id is used with Init "MSC".
				if (group != null) groupID = group.getSurveyProjectId(0);
				if (groupID != null){
					record.Attrib = groupID;
					record.Init = "TPS";
				}else{
					record.Attrib = station.getSurveyId();
					record.Init = "MSC";
				}
				
				// Desc is prefixed by the position's direction text and ": ".
				record.Desc = lp.getDirection().toString() + ": " + getStationDesc(station, 0);
				record.LnA = lp.getLaneAsInt();
				
				// The direction is rectified to north or east; false keeps it as a single
				// direction.
				record.setDirAandB(convertToN_or_E(lp), false);
				
				record.Lat = station.getLatLng()[0];
				record.Lng = station.getLatLng()[1];
				
				return record;
			}
			@Override
			public SITRecord convertStation(TrafficSurveyProject group, TrafficMonitoringStation station) throws Exception {
				SITRecord record = new SITRecord();
				
				record.RECTYPE = "SITE";
				record.Site = Site(station);
				
				String groupID = null;
				if (group != null) groupID = group.getSurveyProjectId(0);
				if (groupID != null){
					record.Attrib = groupID;
					record.Init = "TPS";
				}else{
					record.Attrib = station.getSurveyId();
					record.Init = "MSC";
				}
				record.Desc = getStationDesc(station, 0);
				
				// With two or more positions, the first position's N or E becomes NS or EW and LnB
				// takes the second lane; further positions are not written. With no positions,
				// lanes stay 0 and dirA stays null, so DirA is written as 0.
				if (station.size() > 0){
					record.LnA = station.getPosition(0).getLaneAsInt();
					record.setDirAandB(convertToN_or_E(station.getPosition(0)), station.size() > 1);
					if (station.size() > 1){
						record.LnB = station.getPosition(1).getLaneAsInt();
					}
				}
				record.Lat = station.getLatLng()[0];
				record.Lng = station.getLatLng()[1];
				
				return record;
			}
		},
		
		COGG("City of Greater Geelong"){
			@Override
			public String getHeader(){
				// Every operation delegates to DEFAULTV4, so the output is the same as
				// DEFAULTV4's.
				return DEFAULTV4.getHeader();
			}

			@Override
			public String toString(SITRecord r) throws Exception {
				return DEFAULTV4.toString(r);
			}
			
			@Override
			public SITRecord convertStation(TrafficSurveyProject group, TrafficMonitoringStation site) throws Exception {
				SITRecord result = DEFAULTV4.convertStation(group, site);
				
				return result;
			}

			@Override
			public SITRecord convertLocation(TrafficSurveyProject group, TrafficMonitoringStation site, LoggingPosition lp) throws Exception {
				SITRecord result = DEFAULTV4.convertLocation(group, site, lp);
				
				return result;
			}
		},
		
		RMS("Roads and Maritime Services NSW"){
			@Override
			public String getHeader(){
				// Uses the V3 column layout and formatting.
				return DEFAULT.getHeader();
			}

			@Override
			public String toString(SITRecord r) throws Exception {
				return DEFAULT.toString(r);
			}
			
			@Override
			public SITRecord convertLocation(TrafficSurveyProject group, TrafficMonitoringStation site, LoggingPosition lp) throws Exception {
		    	// Attrib becomes "?" followed by a space and the station's city.
		    	String region = "?";

		    	String clientID = site.getSurveyId();
		    	// The client id is used when there is no survey id; Site is that id followed by
		    	// the position's direction text.
		    	if (clientID == null)
		    		clientID = site.getClientID();
		    	
				SITRecord result = new SITRecord();
				
				result.RECTYPE = "SITE";
				result.Site = clientID + lp.getDirection().toString();
				result.Attrib = region + " " + site.getCity();
				result.Init = "TPL";
				result.Desc = getStationDesc(site, 0);
				result.Ln = lp.getLaneAsInt();
				result.dirA = convertDir(lp);
				
				result.dirB = null;
				
				result.Mode = site.getLoggerProperty("mode", 0);
				result.State = site.getLoggerProperty("state", 1);
				
				result.Spac = site.getLoggerProperty("det", 1000);
				result.StrtTm = site.getCreatedDate();
				
				result.DebA = site.getLoggerProperty("deba", 30);
				result.DebB = site.getLoggerProperty("debb", 30);
				
				double[] latlng = site.getLatLng();
				result.Lat = latlng[0];
				result.Lng = latlng[1];
				
				return result;
			}
			@Override
			public SITRecord convertStation(TrafficSurveyProject group, TrafficMonitoringStation site) throws Exception {
				return null;
			}
		};
		

		private final String desc;
		
		private FormatSubtypeEnum(String d){
			desc = d;
		}
				
		public abstract String getHeader();
		public abstract String toString(SITRecord formatted) throws Exception;
		public abstract SITRecord convertStation(TrafficSurveyProject group, TrafficMonitoringStation site) throws Exception;
		public abstract SITRecord convertLocation(TrafficSurveyProject group, TrafficMonitoringStation site, LoggingPosition lp) throws Exception;
		
	    @Override
		public final String getId(){
			// The constant name is what setParameters matches after upper-casing.
			return this.name();
		}
		@Override
		public final String getDescription(){
			return this.desc;
		}
		
		protected MCCompass convertToN_or_E(LoggingPosition lp){
	    	// Any exception, including one from a missing direction, gives null, which DirA()
	    	// writes as 0.
	    	try{
		    	Compass c = lp.getDirection().rectifyN_or_E();
				return MCCompass.getFromCompass(c.code());
	    	}catch(Exception ex){
	    		return null;
	    	}
		}
		
		protected MCCompass convertDir(LoggingPosition lp){
	    	try{
		    	Compass c = lp.getDirection();
				return MCCompass.getFromCompass(c.code());
	    	}catch(Exception ex){
	    		return null;
	    	}
		}
		
		protected String getStationDesc(TrafficMonitoringStation site, int locindex_not_id){
	    	// Road, " - ", then the description, which is empty when null.
	    	return site.getRoad() + " - " + notNull(site.getDescription());
		}
		
		protected String notNull(String v){
			return v!=null?v:"";
		}
		
		protected String niceDelim(String val){
			// Null becomes a single space.
			if (val == null)
				return " ";
			
			// Double quotes become single quotes so the quotes added below are the only ones; a
			// value with a comma is wrapped, e.g. a,b becomes "a,b", which nextQuoted rejoins when
			// reading.
			val = val.replace('"', '\'');
			if (val.indexOf(',') >= 0)
				return '"' + val + '"';
				
			return val;
		}
		protected String Site(TrafficMonitoringStation station){
			return station.getClientID();
		}
	}
	
	public interface SiteEditableData{
		String Site(TrafficSurveyProject group, TrafficMonitoringStation site);
		String Attribute(TrafficSurveyProject group, TrafficMonitoringStation site);
		String Operator(TrafficSurveyProject group, TrafficMonitoringStation site);
		String Description(TrafficSurveyProject group, TrafficMonitoringStation site);
	}
	
	public void setParameters(String params[]) throws Exception {
		// params[0] names a constant in any case, e.g. "rms" selects RMS; an unknown name makes
		// valueOf throw IllegalArgumentException. An empty array or empty first parameter keeps
		// the current format.
		if (params.length == 0)
			return;
		if (params[0] != null && params[0].length() > 0){
			this.writerFormat = FormatSubtypeEnum.valueOf(params[0].toUpperCase());
		}
	}
	
	public void write(PrintStream writer, TrafficMonitoringStation spn) throws Exception {
		
		ArrayList<SITRecord> SIT = new ArrayList<SITRecord>();
		toSIT(spn, SIT);
		
		for(SITRecord s : SIT){
			writer.print(this.writerFormat.toString(s));
			writer.print("\r\n");
			writer.flush();
		}
	}

	
	@Override
	public List<String> apply(List<RawTrafficDataHeader> data) {
		try{
			ArrayList<SITRecord> SIT = new ArrayList<SITRecord>();
			for(RawTrafficDataHeader h : data){
				TrafficMonitoringStation station = WellalinPRNData.toStation(h);
				toSIT(station, SIT);
			}
			
			ArrayList<String> result = new ArrayList<String>();
			// The first element is always the header, followed by every record from every station.
			result.add(this.writerFormat.getHeader());
			for(SITRecord s : SIT){
				result.add(this.writerFormat.toString(s));
			}
			
			return result;
			
		}catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}
	
	private void toSIT(TrafficMonitoringStation station, List<SITRecord> result) throws Exception{
		
		// if multiple sensors
		if (!station.usesMultipleCounters()){
			result.add(this.writerFormat.convertStation(project, station));
			
		}else{
			
			for(LoggingPosition lp : station.getMonitoredPositions()){
				SITRecord result2 = this.writerFormat.convertLocation(project, station, lp);
				result.add(result2);
			}
		}
		
	}
	
	
	private TrafficSurveyProject project;
	/**
	 * Write Project Information - the header
	 */
	public void writeHeader(PrintStream out, SiteGroup group) throws Exception {
		// A null group is replaced by an empty SiteGroup; the project is kept for later write and
		// apply calls.
		this.project = new TrafficSurveyProject(group != null ? group : new SiteGroup());
		out.print(writerFormat.getHeader());
		out.print("\r\n");
		out.flush();
	}

	public static void getSiteDefaultProps(Properties result) {
		// These match the fallback values DEFAULT and RMS pass to getLoggerProperty; "rhofail" is
		// not read anywhere in this class.
		result.setProperty("mode", "0");
		
		result.setProperty("state", "1");
		result.setProperty("det", "1000");
		result.setProperty("deba", "30");
		result.setProperty("debb", "30");
		
		result.setProperty("rhofail", "0.00");
	}
	
	public static void getLocationDefaultProps(Properties result) {
	}	
    
    // SITE TO SPN
    private TrafficMonitoringStation convert(SITRecord sit, TrafficMonitoringStation currentSite) throws Exception{
    	boolean sameSite = false;
    	// Lines are grouped by exact, case-sensitive equality of the client id and Site.
    	if (currentSite != null)
    		sameSite = currentSite.getClientID().equals(sit.Site);
    	
		// For the same site, station-level fields are overwritten with the latest line's values
		// and one more position is added.
		TrafficMonitoringStation result = sameSite ? currentSite : new TrafficMonitoringStation(0);
		
		result.setDataStorageType(TrafficMonitoringStation.DataStorageType.vbv);
		result.setCheckMass(false);
		
		result.setFileFormatReader("metro_text");
		result.setClientID(sit.Site);
		
		result.setDefaultPrimaryRegion(sit.Attrib);
		result.setDescription(sit.Desc);
		
		result.setLoggerProperty("mode", sit.Mode);
		result.setLoggerProperty("state", sit.State);
		result.setLoggerProperty("det", sit.Spac);
		
		result.setCreatedDate(sit.StrtTm);
		result.setLoggerProperty("deba", sit.DebA);

		result.setLoggerProperty("debb", sit.DebB);
		
		try{
			// Coordinates that the station rejects are ignored, so the station keeps whatever
			// position it had.
			result.setLatLng(sit.Lat, sit.Lng);
		}catch(Exception swallow){
		}
		
		// The first line of a site gets channel 2 and each later line of the same site gets
		// channel 1.
		int channelId = sameSite ? 1 : 2;
		Compass dirTo = MCCompass.compassFromMCDirCode(sit.DirA()).AB_Compass;
		// The position's direction is stored as the opposite of DirA, while DirA's own code is
		// passed as the last argument.
		result.addPosition(0, channelId, sit.Ln,
				dirTo.getOppositeDirection(), // Use Metrocount Direction convenction, which is reverse to trafficViewer
				dirTo.code());
    	
		return result;
    }
    
    // READ LINE FOR SITE
    private SITRecord readln3(String rec) throws Exception{
		// StringTokenizer merges adjacent commas, so empty fields shift every later field. Quoted
		// fields that contain commas are rejoined by nextQuoted.
		StringTokenizer t = new StringTokenizer(rec, ",");
		
		SITRecord result = new SITRecord();
		// Fields are read in the V3 column order, so a V4 line maps its columns to the wrong
		// fields or fails.
		result.RECTYPE = t.nextToken();
		result.Site = removeQuotes(nextQuoted(t));
		result.Attrib = removeQuotes(nextQuoted(t));
		result.Init = t.nextToken();
		result.Desc = removeQuotes(nextQuoted(t));
		
		result.Ln = Integer.parseInt(t.nextToken());
		
		result.setDirs(Integer.parseInt(t.nextToken()), Integer.parseInt(t.nextToken()));

		result.Mode = Integer.parseInt(t.nextToken());
		result.State = Integer.parseInt(t.nextToken());
		result.Spac = Integer.parseInt(t.nextToken());
		result.StrtTm = Long.parseLong(t.nextToken());
		result.DebA = Integer.parseInt(t.nextToken());
		result.DebB = Integer.parseInt(t.nextToken());
		// Latitude and longitude are optional; when missing or unparsable they stay 0.0.
		try{
			result.Lat = Double.parseDouble(t.nextToken());
			result.Lng = Double.parseDouble(t.nextToken());
		}catch(Exception swallow){
		}
		
		return result;
    }

    /**
     * Reads the next field, rejoining tokens split at commas inside a quoted value.
     */
    private String nextQuoted(StringTokenizer t){
    	String v = t.nextToken();
    	// For example, the tokens "\"a" and "b\"" are rejoined to "\"a,b\"". The length check
    	// keeps a lone quote token, which both starts and ends with a quote, from ending the
    	// field. Running out of tokens throws, and read then skips the line.
    	if (v.startsWith("\"")){
    		while (v.length() < 2 || !v.endsWith("\""))
    			v = v + "," + t.nextToken();
    	}
    	return v;
    }

    private String removeQuotes(String v){
    	if (v == null)
    		return null;
    	try{
	    	// A leading quote and a trailing quote are each removed on their own, so a value with
	    	// only one of them still loses it.
	    	if (v.startsWith("\""))		v = v.substring(1);
	    	if (v.endsWith("\""))		v = v.substring(0, v.length() - 1);
    	}catch(Exception ex){
    	}
    	return v;
    }
}
