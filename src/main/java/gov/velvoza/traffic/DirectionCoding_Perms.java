package gov.velvoza.traffic;

/**
 * Direction coding for permanent sites: each carriageway has a direction
 * and a number of channels; the lane ID is the channel number.
 */
public class DirectionCoding_Perms extends DirectionCoding
{
    @Override
    public int getDir( boolean carriageway ) {
        // Direction sits in code[0] for the first carriageway and code[2] for the second.
        return code[ carriageway ? 0 : 2 ];
    }

    @Override
    public int getLaneID( boolean carriageway, int channel ) {
        return channel; // no constraint checking
    }
    
    @Override
    public int getNumberOfChannels( boolean carriageway ) {
        // For permanent sites the second and fourth digits are channel counts, not lane IDs.
        return code[ carriageway ? 1 : 3 ]; 
    }

    @Override
    public int numberOfChannels() {
        // A nonzero second direction means two carriageways.
        return code[2] > 0 ? 2 : 1;
    }

    @Override
    public int[] getDirAndLane( int channel )
    {
        // Channels 1..count belong to the first carriageway, higher ones to the second; the lane
        // is the raw channel number.
        boolean firstOrSecondCarriageway = (channel <= this.getNumberOfChannels(true)) ;
        int[] result = new int[2];
        result[0] = getDir( firstOrSecondCarriageway );
        result[1] = getLaneID(firstOrSecondCarriageway, channel);
        return result;
    }

    @Override
    public String getID() {
        return "perms";
    }
}
