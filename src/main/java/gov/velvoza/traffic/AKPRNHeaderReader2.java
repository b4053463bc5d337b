/*
 * Maps PRN header channels to station channels using the permanent-site direction code. Because
 * tubesOrPerms returns false, each AKFieldStationReference decodes the site ID with
 * DirectionCoding_Perms. For a negative channel id, getChannelIds returns the whole mapping for
 * the file. Otherwise it looks up the station's logging position whose direction and lane match
 * that one channel, and returns that position's channel.
 */
package gov.velvoza.traffic;

import com.caldelin.wim.peek.TDPDailyDataFileHeader;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TrafficMonitoringStation;

public class AKPRNHeaderReader2 extends AKPRNHeaderReader {

    @Override
    public String getStationId( TDPDailyDataFileHeader header ) throws Exception {
        AKFieldStationReference akRef = new AKFieldStationReference( header.siteID, tubesOrPerms(), useCR_Or_NR() );
        return akRef.stationID; 
    }

    @Override
    public int[] getChannelIds( 
        TDPDailyDataFileHeader header, 
        int headerChannelId, 
        TrafficMonitoringStation station ) throws Exception 
    {
        //decode the current station reference
        boolean useCR_Or_NR = useCR_Or_NR();
        AKFieldStationReference akRef = new AKFieldStationReference( header.siteID, tubesOrPerms(), useCR_Or_NR  );
        // A negative header channel asks for the mapping of all channels at once rather than for
        // one channel.
        if( headerChannelId < 0 )
        {
            //return standard lane mapping for this configuration
            //    either the site code convention, or default to 
            //    1->N (NumberOfLanes)
            if( useCR_Or_NR )
                return akRef.getChannelIDs();
            else 
            {
                // Without the site-code convention, channels are simply numbered 1..N; for
                // example, 3 lanes gives {1, 2, 3}.
                int[] result = new int[header.getNumberOfLanes()];
                for( int i = 0; i < result.length; i ++ )
                    result[i] = i+1;
                return result;
            }
        }
        else 
        {
            //within the Station, find the LoggingPosition that 
            //matches the direction code for this logging channel 
            int[] dirAndLane = akRef.dirCode.getDirAndLane(headerChannelId+1);
            int[] result = new int[] { 0 };
            // The zero-based header channel becomes a one-based channel first; with code 1221 and
            // headerChannelId 2, channel 3 exceeds the 2 first-carriageway channels, so it gives
            // direction 2, lane 3.
            LoggingPosition lp = station.getMonitoredPositions().getPosition( dirAndLane[0], dirAndLane[1]  ); 
            if( lp == null ) {
                // Reports the unmatched direction and lane, together with the station's client ID
                // and the decoded code, through the inherited throwException.
                super.throwException(
                    header, 
                    "Cannot find matching location in station " + station.getClientID() + " using the AK Direction code " + akRef.dirCode.getID() + " " + akRef.dirCode.toString(), 
                    "Dir = " + dirAndLane[0] + ", Lane = " + dirAndLane[1] );
            } 
            result[0] = lp.getChannel();
            return result;
        }
    }   

    @Override
    protected boolean tubesOrPerms() {
        // False selects DirectionCoding_Perms when AKFieldStationReference is built.
        return false;
    }
}
