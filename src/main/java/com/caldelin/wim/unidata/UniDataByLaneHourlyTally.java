/*
 * Collects one hour of sub-period volumes per lane as lines are read, and reports the lane
 * complete when the last sub-period of the hour arrives; clear resets a lane for the next hour.
 */
package com.caldelin.wim.unidata;

class UniDataByLaneHourlyTally
{
    long time;
    int intervals = 1;
    int minutes;
    int[][] tallies;
    int numLanes;
    int[] intervalsCounted;

    public UniDataByLaneHourlyTally(int numLanes, int minutes)
    {
        this.minutes = minutes;
        this.intervals = 60 / minutes;
        this.numLanes = numLanes;

        // One row per lane and one column per sub-period; with 15-minute periods each row has four
        // slots.
        tallies = new int[numLanes][intervals];

        intervalsCounted = new int[numLanes];
    }

    public boolean addVolume(int lane, int minutes, int volume)
    {
        int id = getIntervalId(minutes);

        tallies[lane][id] = volume;

        intervalsCounted[lane]++;

        return (id + 1) >= intervals;
    }

    public void clear(int lane)
    {
        intervalsCounted[lane] = 0;

        for (int j = 0; j < intervals; j++)
        {
            tallies[lane][j] = 0;
        }
    }

    public int getVolume(int lane, int interval)
    {
        return tallies[lane][interval];
    }

    public int getVolume(int lane)
    {
        int result = 0;
        
        for (int i = 0; i < intervals; i++)
        {
            result += tallies[lane][i];
        }
        
        return result;
    }

    /**
     * A line is stamped with the end of its interval, so minute 0 closes the hour: with 15-minute
     * periods, minutes 15, 30, 45 and 0 map to slots 0, 1, 2 and 3.
     */
    private int getIntervalId(int mins)
    {
        if (mins == 0)
        {
            return intervals - 1;
        }
        else
        {
            return mins / minutes - 1;
        }
    }
}
