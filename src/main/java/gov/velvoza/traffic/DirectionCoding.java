/*
 * Holds a four-digit direction and lane code used in PRN files. The code is set from four integers
 * or from a four-character string. Subclasses decide how the digits map to directions, lanes and
 * channels. matchFirst finds a station position for the first carriageway, and toString writes the
 * digits back out.
 */
package gov.velvoza.traffic;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;

/**
 * Standardized codes for use in the .prn files:
 */
public abstract class DirectionCoding
{
    /**
     * Carriageway1 Direction 
     * Carriageway1 LaneID 
     * Carriageway2 Direction 
     * Carriageway2 LaneID  
     */
    protected final int code[] = new int[4];
    
    public abstract int getDir( boolean carriageway );
    
    public abstract int getLaneID( boolean carriageway, int channel  );
    
    public abstract int getNumberOfChannels( boolean carriageway );
    
    public abstract int[] getDirAndLane( int channel  );
    
    public void setCode( int dir1, int laneID1, int dir2, int laneID2 )
    {
        code[0] = dir1;
        code[1] = laneID1;
        code[2] = dir2;
        code[3] = laneID2;
    }
    
    public void setCode( String chars4 )
    {
        // Each character is parsed on its own, so "1221" gives {1, 2, 2, 1}; characters after the
        // fourth are ignored, and fewer than four throw StringIndexOutOfBoundsException.
        setCode( Integer.parseInt(chars4.substring(0,1)), 
                 Integer.parseInt(chars4.substring(1,2)),
                 Integer.parseInt(chars4.substring(2,3)),
                 Integer.parseInt(chars4.substring(3,4)) );
    }
   
    /**
     * Matches the first LoggingPosition in the list with the first 
     * carriageway's direction and lane
     */
    public LoggingPosition matchFirst( LoggingPositionList locs )
    {
        // Lane must equal code[1] and first-carriageway direction code[0]; list order decides
        // which match wins, and null means none matched.
        for( LoggingPosition lp : locs )
            if( lp.getLaneAsInt() == code[1] 
            &&  lp.getDirection(true) == code[0] )
                return lp;
        return null;
    }
    
    public abstract int numberOfChannels();
    
    @Override
    public final String toString() 
    {
        StringBuilder result = new StringBuilder();
        // Digits are joined without separators, so a value of 10 or more set through the int
        // setCode prints more than one character.
        for( int i = 0; i < code.length; i++ )
            result.append(code[i]);
        return result.toString(); 
    }
    
    public abstract String getID();
}
