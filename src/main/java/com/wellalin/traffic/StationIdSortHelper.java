/*
 * Orders station IDs for reports, reading the program options through WimnetWebHelper on each
 * call. Numeric ordering (StationIdentificationComparator, or a list's own sort called with false)
 * is used only when the group equals the configured permanent station group and
 * PermStationIdSystem is numeric. Otherwise each method falls back to its own default: no sorting,
 * sortByStationId(true), or natural String order.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.StationIdentificationComparator;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.report.util.DataExtentsReportResult;
import com.wellalin.traffic.report.util.QualityOverviewReportResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Sorts station IDs of the permanent station group according to the PermStationIdSystem program option.
 */
public class StationIdSortHelper {
    
    /**
     * Sorts in place and leaves the list untouched unless both conditions hold; stationgroup must
     * not be null because equals is called on it.
     */
    public static void sortList(StationList list, String stationgroup) {

        Configuration_ProgramOptions programOptions = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions();                    
        
        if (stationgroup.equals(programOptions.getDefaultReportData().getStationGroup_Permanent())) {
            Configuration.PermStationIdSystem sidSorter = programOptions.getPermStationIdSystem();
            if (sidSorter == Configuration.PermStationIdSystem.numeric) {
                list.sortByClientId(false);
            } 
        }
    }
    
    /**
     * Returns the result's iterator, passing a comparator only in the permanent numeric case and
     * null in every other case.
     */
    public static Iterator<java.lang.String> sortedStationIdsForDataExtents(DataExtentsReportResult reportResult) throws Exception {

        Configuration_ProgramOptions programOptions = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions();
        java.lang.String stationgroup = reportResult.getRequest().getSitegroup();
        
        if (stationgroup == null) {
            
            // return non-sorted iterator
            return reportResult.getStationIds(null);
        }
        
        if (stationgroup.equals(programOptions.getDefaultReportData().getStationGroup_Permanent())) {
            Configuration.PermStationIdSystem sidSorter = programOptions.getPermStationIdSystem();
            if (sidSorter == Configuration.PermStationIdSystem.numeric) {
                Comparator<java.lang.String> comparator = StationIdentificationComparator.newComparator(false);
                return reportResult.getStationIds(comparator);
            }
        } 
        
        // return non-sorted iterator
        return reportResult.getStationIds(null);
    }
    
    /**
     * Unlike the data extents method, a non-null group outside the permanent numeric case is still
     * sorted, with sortByStationId(true); only a null group leaves the result as it was.
     */
    public static void sortedStationIdsForQualityOverview(QualityOverviewReportResult reportResult) throws Exception {

        Configuration_ProgramOptions programOptions = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions();
        java.lang.String stationgroup = reportResult.getRequest().getSitegroup();
        
        if (stationgroup == null) {
            
            // return non-sorted
            return;
        }
        
        if (stationgroup.equals(programOptions.getDefaultReportData().getStationGroup_Permanent())) {
            Configuration.PermStationIdSystem sidSorter = programOptions.getPermStationIdSystem();
            if (sidSorter == Configuration.PermStationIdSystem.numeric) {
                reportResult.sortByStationId(false);
                return;
            }
        } 
        
        // sort non-numeric
        reportResult.sortByStationId(true);
    }

    /**
     * Drains the iterator into a new list of each element's toString and returns an iterator over
     * that list, so the argument is used up. Natural String order puts "10" before "9"; the
     * comparator is applied only for the permanent group when it is set to numeric.
     */
    public static Iterator<java.lang.String> sortedStationIdsForTimeFilterEvents(Iterator iterator, java.lang.String stationgroup) {

        ArrayList<java.lang.String> result = new ArrayList<>();
        while (iterator.hasNext()) {
            java.lang.String siteid = iterator.next().toString();
            result.add(siteid);
        }
        
        Configuration_ProgramOptions programOptions = WimnetWebHelper.getWimnetService().getConfiguration().getProgramOptions();
        
        if (stationgroup == null || !stationgroup.equals(programOptions.getDefaultReportData().getStationGroup_Permanent())) {
            Collections.sort(result);
        } else {
            
            Configuration.PermStationIdSystem sidSorter = programOptions.getPermStationIdSystem();
            if (sidSorter == Configuration.PermStationIdSystem.numeric) {
                Comparator<java.lang.String> comparator = StationIdentificationComparator.newComparator(false);
                Collections.sort(result, comparator);
            } else {
                Collections.sort(result);
            }
        }
        
        return result.iterator();
        
    }
    
}
