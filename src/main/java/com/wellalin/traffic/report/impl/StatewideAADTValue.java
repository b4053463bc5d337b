package com.wellalin.traffic.report.impl;

/**
 *
 * A slight variation on the RegionAADTValue that also accumulates stats by RFC and growth group.
 *
 */
class StatewideAADTValue extends RegionAADTValue
{
    /**
     * Fixed 20 x 2 x 20 shape. If there are fewer than 20 road classes, or the frequency table is
     * smaller, the exception ends the copy and the remaining cells stay zero.
     */
    public int[][][] getRFC_By_Growth_Freq(){
        int[][][] result = new int[20][2][20];
        try{
            for(int rfc = 0; rfc < 20; rfc++){
                for(int freq_id = 0; freq_id < 20; freq_id++){
                    result[rfc][0][freq_id] = this.rfcData[rfc].frequencyOfGrowths[0][freq_id];
                    result[rfc][1][freq_id] = this.rfcData[rfc].frequencyOfGrowths[1][freq_id];
                }
            }
        } catch (Exception e){
           // entries that are not available stay zero
        }

        return result;
    }

    public StatewideAADTValue(double maxGrowth, int RFC_COUNT)
    {
        super("STATEWIDE", "STATEWIDE", maxGrowth, RFC_COUNT);
    }

    /**
     * Updated by code outside this class. It is not set in this class.
     */
    public int stationsWithNoRelevantGroups = 0; // how many stations weren't mapped to a growth group

} // StatewideAADTValue
