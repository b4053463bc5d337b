package gov.velvoza.traffic;

import com.caldelin.wim.peek.PeekHeaderReader;
import com.caldelin.wim.peek.TDPDailyDataFileHeader;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.LoggingPositionList;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.MetaDataFieldList;

public class AKPRNHeaderReader extends PeekHeaderReader {

    @Override
    public String getStationId( TDPDailyDataFileHeader header ) throws Exception {
        // Station ID is the 8 chars taken from the start or end of the site ID, per the N switch.
        AKFieldStationReference akRef = new AKFieldStationReference( header.siteID, tubesOrPerms(), useCR_Or_NR() );
        return akRef.stationID; 
    }

    /**
     * Decoder config parameter allowing the decoder to switch between two ways of 
     * deciphering the directional code (station ID and direction code taken from
     * the start or the end of the site ID).
     */
    protected boolean useCR_Or_NR()
    {
        // Defaults to true, so the station ID comes first and the direction digits follow it.
        return getDecoderConfig().getSimpleBooleanSwitch('N', true);
    }

    @Override
    public int[] getChannelIds( TDPDailyDataFileHeader header, int headerChannelId, TrafficMonitoringStation station ) throws Exception {
        int[] result = null;
        //get direction/lane from site code
        AKFieldStationReference akRef = new AKFieldStationReference( header.siteID, tubesOrPerms(), useCR_Or_NR() );
        //check against station logging locations
        if(header.getNumberOfLanes() > 1 ) {
            result = getStandardLaneConvention( station.getMonitoredPositions(), akRef  ); 
        } else
        if( akRef.isLaneSpecific() ) {            
            //get matching Lane object
            LoggingPosition lane = akRef.dirCode.matchFirst( station.getMonitoredPositions() );
            if(lane == null ) {
                // The lane is dereferenced after this call, so it relies on throwException not
                // returning.
                super.throwException(header, "Direction and lane combination not found", 
                    akRef.dirCode.getDir(true) + ", " 
                        + akRef.dirCode.getLaneID(true, 0) );
            }
            result = new int[] { lane.getChannel() };
        } else {
            //we will take *all* of the station's lanes
            result = station.getMonitoredPositions().toChannels();
        }
 
        return result;
    }

    
    private int[] getStandardLaneConvention( 
        LoggingPositionList lps, 
        AKFieldStationReference akRef )
    {
        LoggingPositionList result = new LoggingPositionList();
        // Only channels 1 and 2 are looked up; each resolved position is added in that order.
        for( int idx = 0; idx < 2; idx++ ) {
            int[] lanes = akRef.dirCode.getDirAndLane(idx+1);
            LoggingPosition lp = lps.getPosition(lanes[0], lanes[1]);
            result._addPosition( lp );
        }
        return result.toChannels();
    }

    /**
     * Includes the Direction/Lane code as field data
     */
    @Override
    protected String[] extraHeaderFieldHeaders() {
        return new String[] { "AKDirCode" };
    }

    @Override
    protected void addExtraMetaDataFields(
        MetaDataFieldList result, 
        TDPDailyDataFileHeader header,
        int pos ) {
        //decode
        AKFieldStationReference akRef = new AKFieldStationReference( header.siteID, tubesOrPerms(), useCR_Or_NR() );
        //add the DirCode object as meta-data
        result.setField( pos++, akRef.dirCode );
    }

    /**
     * True selects tube coding; subclasses override to pick permanent-site coding.
     */
    protected boolean tubesOrPerms() {
        return true;
    }
}
