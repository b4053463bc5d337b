/*
 * Collects station counts per group, creating each group the first time its row name is requested
 * and numbering groups 0, 1, 2 and so on in creation order, so callers can walk them by row index.
 * Each group holds one count array by RFC category, sized by the list's MAX_RFC, and one by
 * monitoring type. Indexes that fall out of range are moved to slot 0 or ignored rather than
 * thrown.
 */
package com.wellalin.traffic.ps;

import java.util.HashMap;

/**
 * Station counts grouped by row name, also reachable by row index in order of creation.
 *
 */
public class MagicStationGroupingList
    {
    /**
     * Groups keyed by row name; its size after an insert gives the row index of the new group.
     */
    private HashMap<String, MagicStationGrouping> _groups = new HashMap<String, MagicStationGrouping>();
    private HashMap<Integer, MagicStationGrouping> _rowIndex = new HashMap<Integer, MagicStationGrouping>();

    public class MagicStationGrouping
        {
        public String stationGroupName;

        public String sgName;

        public int[] count_of_rfc;
        public int[] count_of_monitype;

        public void setRFCCount(int rfc, int count)
            {
            // An rfc outside 0..MAX_RFC-1 is written to slot 0 instead and replaces that slot's
            // count, e.g. rfc 9 with MAX_RFC 5.
            if (rfc < 0 || rfc >= MAX_RFC)
                rfc = 0;

            count_of_rfc[rfc] = count;
            }


        public void setMonitypeCount(int moniType, int count)
            {
            // A negative type goes to slot 0, while one at or past the array length is dropped
            // silently, e.g. type 4 with the four slots made by getGrouping.
            if (moniType < 0)
                moniType = 0;

            if (moniType >= count_of_monitype.length)
                return;

            count_of_monitype[moniType] = count;
            }

        /**
         * Sum over all monitoring-type slots; a new grouping returns 0.
         */
        public int countOfMonitype()
            {
            int result = 0;
            for (int mt : count_of_monitype)
                result += mt;

            return result;
            }

        public MagicStationGrouping(int numberOfRFCCategories, int numberOfMonitypeCategories)
            {
            count_of_rfc = new int[numberOfRFCCategories];
            count_of_monitype = new int[numberOfMonitypeCategories];
            }
        }

    private final int MAX_RFC;

    public MagicStationGroupingList(int MAX_RFC)
        {
        this.MAX_RFC = MAX_RFC;
        }

    public int size()
        {
        return _groups.size();
        }

    public MagicStationGrouping getFromRowIndex(int rowIndex)
        {
        return _rowIndex.get(rowIndex);
        }

    public final MagicStationGrouping getGrouping(String rowName)
        {
        MagicStationGrouping grp = _groups.get(rowName);
        if (grp == null)
            {
            // New groupings get MAX_RFC RFC slots and always exactly four monitoring-type slots.
            grp = new MagicStationGrouping(MAX_RFC, 4);
            grp.stationGroupName = rowName;
            _groups.put(rowName, grp);
            // Runs after the put, so the first grouping gets index 0, the next 1, and so on;
            // nothing is ever removed, so indexes stay consecutive.
            _rowIndex.put(_groups.size() - 1, grp);
            }

        return grp;
        }


    public boolean hasGrouping(String rowName)
        {
        return _groups.containsKey(rowName);
        }
    }
