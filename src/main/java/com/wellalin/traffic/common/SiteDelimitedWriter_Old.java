/*
 * Writes logging positions as comma-delimited rows, one row per position, carrying the position's
 * own road, site id and coordinates. write passes each station's positions to format without a
 * header. format writes the 12 headings from writeHeader first when asked, in the same order as
 * the values. The delimiter, the replacement character and the CRLF line ending are fixed fields.
 */
package com.wellalin.traffic.common;

import bias.security.User;

import com.wellalin.traffic.actions.download.MimeInfo;

import java.io.PrintStream;

/**
 * Writes sites to the old delimited format, denormalized by lane (one row per logging position).
 * @see SiteCSVParser for a more fully featured CSV site reader format
 * 
 */
public class SiteDelimitedWriter_Old extends SiteWriter {
	
	@Override
	public final String getId() {
		return "wimnetcsvold";
	}
	    
	@Override
	public final int getMessageID() {
		return 1070;
	}
    
    /**
     * Delimiters inside string values are replaced with a space so each row keeps 12 fields.
     */
    private char delim = ',';
    private char replacementDelim = ' ';
    private String EOL = "\r\n";

    @Override
	public MimeInfo getMimetype()
    {
        return MimeInfo.MIME_CSV;
    }
    
	@Override
	public final String getExtension() {
		// Returns "props" instead of the CSV mime type's extension.
		return "props";
	}
	
	@Override
	public boolean requiresLocations() {
		// Always true, because every output row comes from a logging position.
		return true;
	}
    
    @Override    
    protected void writeHeader( PrintStream out, SiteGroup group, User user ) throws Exception
    {
    	printElement("id", out);
    	printElement("clientid", out);
    	printElement("desc", out);
    	printElement("road", out);
    	printElement("direction", out);
    	printElement("channel", out);
    	printElement("lanetotal", out);
    	printElement("speed", out);
    	printElement("roadclass", out);
    	printElement("siteid", out);
    	printElement("latitude", out);
    	printElement("longitude", out);
    	
    	println( out );
    	out.flush();
    }

    @Override
    public void write( PrintStream writer, TrafficMonitoringStation station, User user ) throws Exception
    {
    	// The header is not written here; only a direct format call with writeHeader true prints
    	// one.
    	format(writer, station.getLoggingPositions(),false);
    }
    
    public void format(PrintStream out, LoggingPositionList lps, boolean writeHeader) throws Exception {
    	if(writeHeader) {
    		writeHeader(out, null, null);
    	}
        for ( int i = 0; i < lps.size(); i++ )
        {
        	LoggingPosition lp = lps.getPosition( i );
        	printElement(lp.getId(),out);
        	printElement(lp.getClientID(),out);
        	printElement(lp.getDescription(),out);
        	printElement(lp.getRoad(),out);
        	printElement(lp.getDirectionTo(),out);
        	printElement(lp.getChannel(),out);
        	printElement(lp.getLane(),out);
        	printElement(lp.getSpeed(),out);
        	printElement(lp.getRoadClass(),out);
        	printElement(lp.getClientSiteId(),out);
        	// Latitude is written before longitude, matching the heading order.
        	final double [] ll=lp.getLatLng();
        	printElement(ll[0],out);
        	printElement(ll[1],out);
        	
        	println( out );        	
        	out.flush();
        }
        
        out.flush();
    }
    
    /**
     * Replaces any delimiter in the value with the replacement character;
     * null becomes a single space.
     * @param value
     * @return
     */
    private String element(String value) {
    	//	special case
        if ( value == null )
        {
            return " ";
        }
        	
        // regular case
        return value.replace(delim, replacementDelim);
    }

    private void printElement( String value, PrintStream theout )
    {
        try {
	        theout.print( element( value ) );
	        theout.print( delim );
        }catch(Exception e) {}
        theout.flush();
    }

    private void printElement( double value, PrintStream theout )
    {
        try {
            theout.print( value );
            theout.print( delim );
        }catch(Exception e) {}
        theout.flush();
    }

    /**
     * Unlike the other overloads this does not flush, so its output reaches the stream when
     * println flushes at the end of the row.
     */
    private void printElement( int value, PrintStream theout )
    {
        try {
            theout.print( value );
            theout.print( delim );
        }catch(Exception e) {}
    }

    
    private void println( PrintStream theout ) throws Exception
    {
        // Rows end with CRLF regardless of platform.
        theout.print( EOL );
        theout.flush();
    }
}
