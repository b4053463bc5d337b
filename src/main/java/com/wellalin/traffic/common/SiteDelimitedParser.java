/*
 * Reads site lists and site groups from delimited text and writes them back out. parse groups rows
 * by siteid into one station each and adds one logging position per row. writeHeader and write,
 * overrides of SiteWriter, emit a 27-column layout. When addLocations is set, write emits one row
 * per logging position; otherwise it emits one row per site with placeholder position columns.
 * formatGroups and parseGroups do the same job for SiteGroup lists. String values go out either
 * through element, which swaps out the delimiter, or through printExcel, which quotes them.
 * setParameters sets addLocations from the "Add Lanes" option.
 */
package com.wellalin.traffic.common;

import bias.security.ResourceList;
import bias.security.User;

import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.actions.download.MimeInfo;
import com.ixnovia.io.DelimitedRecordSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Parses csv with fields <ul>
 * <li>id (logging position)
 * <li>channel
 * <li>siteid (client id)
 * <li>road
 * <li>latitude
 * <li>longitude
 * <li>direction
 * <li>clientid (logging position)
 * <li>desc
 * <li>speed
 * </ul>
 */
public class SiteDelimitedParser extends SiteWriter implements SiteReader {
    /**
     * The delimiter written after every field; the replacement character stands in for it inside
     * unquoted string values.
     */
    private char delim;
    private char replacementDelim;
    /**
     * Written by println at the end of each row.
     */
    private String EOL;
    
	@Override
	public final String getId() {
		return "wimnetcsv";
	}
	
	@Override
	public final int getMessageID() {
		return 726;
	}
	    
    public SiteDelimitedParser() {
    	// Defaults to a comma delimiter and the platform line ending.
    	this(',', WimnetKeys.EOL_PLATFORM);    	
    }
    
    public SiteDelimitedParser(char delimiter, String eol) {
        delim = delimiter;
        // The replacement must differ from the delimiter, so a space delimiter gets '_' and any
        // other delimiter gets a space.
        if(delim == ' ') {
	    	replacementDelim = '_';
	    } else {
	    	replacementDelim = ' ';
	    }
	    
	    EOL = eol;
    }
    
	@Override
	public MimeInfo getMimetype() {
		return MimeInfo.MIME_CSV;
	}

	@Override
	public boolean requiresLocations() {
		// Mirrors the "Add Lanes" option, so locations are required only when per-position rows
		// will be written.
		return addLocations;
	}

    public StationList parse(File f) throws Exception {
    	return read(f,null);
    }
    
    @Override
	public StationList read(File f, String [] userOptions) throws Exception {
    	// The reader is closed in finally even when parse throws.
    	FileReader fr=new FileReader(f);
    	try {
    		return parse(fr);
    	}finally {
    		fr.close();
    	}
    }
    
    public StationList parse( Reader reader ) throws Exception {
    	StationList sites=new StationList();
    	DelimitedRecordSet drs=new DelimitedRecordSet();
    	// Fields are looked up by heading name, so the first line must name the id, channel,
    	// siteid and other columns.
    	drs.setColumnheadings(true);
    	drs.load(reader);
    	while(drs.next()!=-1) {
    		try {
	    		final int locid=drs.getInt("id");
	    		final int channel=drs.getInt("channel");
	    		String siteOwnerId=drs.getString("siteid");
	    		// Rows with the same siteid share one station; only the first row's road and
	    		// coordinates are stored.
	    		TrafficMonitoringStation sit=sites.getSiteFromClientId(siteOwnerId);
	    		if(sit==null) {
	    			sit=new TrafficMonitoringStation(0);
	    			sit.setRoad(drs.getString("road"));
	    			sit.setClientID(siteOwnerId);
	    			sit.setSpeedRange(0.5,0.5);
	    			// Coordinates default to 0,0; if the latitude parses but the longitude does
	    			// not, the latitude is kept and the longitude stays 0.
	    			double [] latlng=new double[2];
	    			try {
	    				latlng[0]=Double.parseDouble(drs.getString("latitude"));
	    				latlng[1]=Double.parseDouble(drs.getString("longitude"));
	    			} catch(Exception e) {}
	    			sit.setLatLng(latlng[0],latlng[1]);
	    			sites.add(sit);
	    		} 
	    		// Each row adds one logging position, with the row's channel passed in two
	    		// argument slots.
	    		LoggingPosition pos=sit.addPosition(locid, channel, channel, null, drs.getString("direction"));
	    		pos.setClientID(drs.getString("clientid"));
	    		pos.setDescription(drs.getString("desc"));
	    		pos.setSpeed(drs.getDouble("speed"));
    		}catch(Exception e) {
    		}
    	}
    	return sites;    	
    }

    @Override    
    public void writeHeader( PrintStream out, SiteGroup group, User user ) throws Exception {
		printElement("siteclientid", out);
		printElement("state", out);
    	printElement("region", out);
    	printElement("road", out);
    	printElement("description", out);
    	printElement("format", out);
    	printElement("datatype", out);
    	printElement("classifier", out);
    	
    	printElement("latitude", out);
    	printElement("longitude", out);
    	
    	printElement("locid", out);
    	printElement("siteid", out);
    	printElement("locclientid", out);
		printElement("channel", out);    	
    	printElement("locdescription", out);
		printElement("speed", out);    	    	
		printElement("direction", out);    	
		printElement("lanenum", out);
		printElement("purpose", out);    	    	
		printElement("lanespan", out);    	
		printElement("peakperiod", out);
		
		printElement("roadfc", out);
		printElement("loggerstationid", out);    	
		printElement("route", out);
		
		printElement("lrsid", out);
		printElement("dfo_km", out);
		printElement("dfo_mile", out);    			
		
		println( out );
    }
    
    @Override    
    public void write( PrintStream out, TrafficMonitoringStation site, User user ) throws Exception {
    	// With addLocations set, a site with no logging positions writes no row at all.
    	if(addLocations) {
	        for(int l=0;l<site.size();l++) {
	        	LoggingPosition lp=site.getPosition(l);
	        	printRecord(out,site,lp);
	        }
    	} else {
    		printRecord(out,site,null);
    	}
    }
    
    private void printRecord( PrintStream out, TrafficMonitoringStation site,  LoggingPosition lp ) throws Exception {    	
        printExcel(site.getClientID(),out);    	
        printExcel(site.getState(),out);
        printExcel(site.getPrimaryRegionName(),out);
        printExcel(site.getRoad(),out);
        printExcel(site.getDescription(),out);
        printExcel(site.getFileFormatReader(),out);
    	printExcel(site.getDataStorageType().toString(),out);
    	printExcel(site.getVehicleClassifier(),out);
    	final double [] ll=site.getLatLng();
    	printElement(ll[0],out);
    	printElement(ll[1],out);
    	if(lp!=null) {
	    	printElement(lp.getId(),out);
	    	printElement(site.getId(),out);	    			    		
	    	printExcel(lp.getClientID(),out);
			printElement(lp.getChannel(),out);    	
	    	printExcel(lp.getDescription(),out);			    	    	
			printElement(lp.getSpeed(),out);    	    	
			printExcel(lp.getDirectionTo(),out);    	
			printElement(lp.getLane(),out);
			printElement(lp.getMFR().getShortId(),out);    	    	
			printElement(lp.getLaneSpan(),out);    	
			final PeakPeriod pp=lp.getPeakperiod();
			printExcel(pp!=null ? pp.name() : "",out);
			
    	} else {
    		printElement(0,out);
			printElement(site.getId(),out);
			printExcel(null,out);
			printElement(0,out);
			printExcel(null,out);    	    	
			printElement(0,out);
			printExcel(null,out);    	
			printElement(0,out);
			// A null argument resolves to the String overload, which writes a single space.
			printElement(null,out);
			printElement(0,out);    
			printExcel(null, out);
    	}    	
    	printElement(site.getRoadClass(),out);
		printExcel(site.getLoggerSiteId(),out);
		printExcel(site.getPostedRouteNumber(),out);
    	printExcel(site.getLRSId(),out);
    	// The same distance is written in kilometres and then in miles, dividing by 1.609344 km
    	// per mile; for example 16.09344 becomes 10.0.
    	printElement(site.getLRS().getLRSDFO(0),out);
    	printElement(site.getLRS().getLRSDFO(0) / 1.609344,out);    	
    	
    	println( out );
    	out.flush();
    }

    
	/**
	 * The stream is flushed and closed in finally even if writing fails.
	 */
	public void formatGroups(ResourceList sitegroups, boolean printSites, String fileName) throws Exception {
    	FileOutputStream fos=new FileOutputStream(fileName);
    	PrintStream pw=new PrintStream(fos);
    	try {
    		formatGroups(sitegroups,printSites,pw);
    	} finally {
    		pw.flush();
    		pw.close();
    	}
    }
    
	/**
	 * Writes one group table with its own header row; when printSites is set, description and site
	 * id pairs follow under that same header with no second header row.
	 */
	public void formatGroups(ResourceList sitegroups, boolean printSites, PrintStream out) throws Exception { 
		printElement("groupid", out);
    	printElement("description", out);
    	printElement("category", out);
		printElement("ispolygon", out);
		printElement("year", out);		
		println( out );
    	for(int s=0;s<sitegroups.size();s++) {
    		SiteGroup group=(SiteGroup) sitegroups.get(s);
        	printExcel(group.getName(), out);
        	printExcel(group.getDescription(), out);   
        	printExcel(group.getCategoryAsString(), out); 
        	printElement(group.isPolygon(), out);
        	printElement(group.getYear(), out);
        	println( out );
        	out.flush();
    	}    	
    	if(printSites) {
	    	for(int s=0;s<sitegroups.size();s++) {
	    		SiteGroup group=(SiteGroup) sitegroups.get(s);
	    		// Indexes getSiteIds by position up to group.size(), so each row pairs the group
	    		// description with one site id.
	    		for(int i=0;i<group.size();i++) {
	            	printExcel(group.getDescription(),out);
	            	printExcel(group.getSiteIds().get(i).toString(),out);
	            	println(out);
	    		}
	    	}
    	}
    	out.flush();
	}

    public ResourceList parseGroups( String fileName ) throws Exception
    {
    	FileReader fr=new FileReader(fileName);
    	try {
    		return parseGroups(fr);
    	}finally {
    		fr.close();
    	}
    }

    /**
     * Each row becomes one public, non-polygon group; name, category and sites are optional, but a
     * failure reading description makes the outer catch print the stack trace and skip the row.
     */
    public ResourceList parseGroups( Reader rdr ) throws Exception
    {
    	DelimitedRecordSet drs=new DelimitedRecordSet();
    	drs.setColumnheadings(true);
    	drs.load(rdr);
    	ResourceList result=new ResourceList(); 
    	while(drs.next()!=-1) {
    		try {
	    		SiteGroup sg=new SiteGroup();
	    		try {
		    		sg.setName(drs.getString("name"));
	    		}catch(Exception ex) {}
	    		sg.setDescription(drs.getString("description"));
	    		try {
	    			// valueOf needs the exact enum constant name; any other text leaves the
	    			// category unset.
	    			sg.setCategory(StationGroupCategory.valueOf(drs.getString("category")));
	    		}catch(Exception e) {}
	    		try {
	    			sg.setSites(parseSitesInGroup(drs.getString("sites")));	    			
	    		}catch(Exception e2) {}
	    		sg.setIspublic(true);
	    		sg.setIsPolygon(false);
	    		result.add(sg);
	    	}catch(Exception ex1) {
	    		ex1.printStackTrace();
	    	}
    	}
    	
        return result;
    }

	/**
	 * Splits on '|' and StringTokenizer drops empty tokens, so "a||b" gives [a, b]; null input
	 * returns null.
	 */
	private List<String> parseSitesInGroup(String value) {
		if(value==null) { return null; }
		StringTokenizer st=new StringTokenizer(value,"|");
		ArrayList<String> result=new ArrayList<String>();
		while(st.hasMoreTokens()) { result.add(st.nextToken()); }
		return result;
	}
    
    /**
     * For example, with a comma delimiter "Main St, North" becomes "Main St  North"; null becomes
     * a single space so the column is not empty.
     */
    private String element(String value) {
        if(value==null) return " ";
        return value.replace(delim, replacementDelim);
    }

    private void printElement(String value, PrintStream theout) {
        try {
	        theout.print(element(value));
	        theout.print(delim);
        }catch(Exception e) {}
        theout.flush();
    }

    private void printElement(int value, PrintStream theout) {
        try {
            theout.print(value);
            theout.print(delim);
        }catch(Exception e) {}
    }

    private void printElement(double value, PrintStream theout) {
        try {
            theout.print(value);
            theout.print(delim);
        }catch(Exception e) {}
    }

    private void printElement(boolean value, PrintStream theout) {
        try {
            theout.print(value);
            theout.print(delim);
        }catch(Exception e) {}
    }

    /**
     * The value is written as is between double quotes, so delimiters inside it are kept; null
     * gives an empty quoted field.
     */
    private void printExcel(String value, PrintStream theout) {
        try {
	        theout.print('"');
	        if(value!=null) { theout.print(value); }
	        theout.print('"');
	        theout.print(delim);
        }catch(Exception e) {}
        theout.flush();
    }

    private void println(PrintStream theout) throws Exception {
        theout.print(EOL);
        theout.flush();
    }
    
    @Override 
    public StationWriterParameters getParameters( User user ) {
        // Index 0, "Add Lanes", is the value setParameters reads and defaults to true.
        StationWriterParameters result = new StationWriterParameters(1);
    	result.addBoolean(0, "Add Lanes", true);
    	return result;
    }
    
    /**
     * Defaults to true, so one row per logging position is written unless setParameters turns it
     * off.
     */
    private boolean addLocations=true;
    
    @Override 
    public void setParameters(String [] values) throws Exception {
    	try {
    		// parseBoolean gives true only for "true" in any case, so any other text turns lanes
    		// off; only a null or empty array reaches the catch and keeps the current value.
    		addLocations=Boolean.parseBoolean(values[0]);
    	}catch(Exception ex) {
    		// leave as default
    	}
    }
}
