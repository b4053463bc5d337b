/*
 * Splits a site ID into an eight-character station ID and a four-digit direction code. The code is
 * decoded with either the tube or the permanent-site coding. The decoded code then tells whether
 * the reference names a single lane and which channel numbers it covers.
 */
package gov.velvoza.traffic;

public class AKFieldStationReference
{
    public final String stationID;
    public final DirectionCoding dirCode;
 
    public AKFieldStationReference( String value, boolean tubeOrPerm, boolean useFirstOrLast8Chars )
    {
        dirCode = tubeOrPerm ? new DirectionCoding_Tubes() : new DirectionCoding_Perms();
        if( useFirstOrLast8Chars )
        {
            // Needs at least 12 characters, e.g. "ABCDEFGH1221" gives station "ABCDEFGH" and code
            // digits 1, 2, 2, 1; any non-digit in the code part makes setCode throw
            // NumberFormatException.
            stationID = value.substring(0, 8);
            dirCode.setCode(value.substring(8, 12));
        }
        else
        {
            //use the last 8 chars
            stationID = value.substring(value.length() - 8); 
            // In this layout the code is the first four characters and the station the last eight,
            // so a value shorter than 12 characters makes them share characters.
            dirCode.setCode(value.substring(0, 4));
        }
    }
    
    public boolean isLaneSpecific()
    {
        // Only a first-carriageway direction from 1 to 8 counts as lane-specific; 0 or 9 means the
        // reference covers more than one lane.
        return dirCode.getDir(true) > 0 && dirCode.getDir(true) < 9;
    }
    
    public int[] getChannelIDs()
    {
        // Channels are numbered 1..N straight through both carriageways; with permanent coding
        // 1221 the counts are 2 and 1, giving {1, 2, 3}.
        int[] result = new int[dirCode.getNumberOfChannels(true) + dirCode.getNumberOfChannels(false)];
        for( int ch = 0; ch < dirCode.getNumberOfChannels(true); ch++ )
            if( ch < dirCode.getNumberOfChannels(true) ) 
                result[ch] = ch+1;
        for( int ch = dirCode.getNumberOfChannels(true); ch < result.length; ch++ )
            if( ch - dirCode.getNumberOfChannels(true) < dirCode.getNumberOfChannels(false) ) 
                result[ch] = ch+1;
        return result;
    }
}
