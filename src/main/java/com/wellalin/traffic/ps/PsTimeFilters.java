package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterDayRule;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeFilterRule;
import com.wellalin.traffic.common.TimeFilterXMLWriter;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PS to handle the timefilter subsystem
 */
public interface PsTimeFilters extends PsInitializable {

    /**
     * Source of group and rule data read by importAll.
     */
    public interface ImportTimeFilterGroupData {

        /**
         * Returns the start and end dates of the rule with the given description.
         */
        public long[] getRuleStartEndDates(String description);

        public int numberOfRules();

        public String[] getObjectIds(String description);

        public TimeFilterGroup[] getTimeFilterGroups() throws Exception;

        /**
         * Returns the next rule to import.
         */
        public TimeFilterRule nextRule() throws Exception;
    }

    public int newGroup(User user, TimeFilterGroup group) throws Exception;

    public void editGroup(User user, String groupName, String settings) throws Exception;

    /**
     * Throws a runtime exception if the rule's start and end dates do not exist
     */
    public void add(User user, TimeFilter filter) throws Exception;

    /**
     * existingDBVersion is passed alongside the filter for the stored row being updated.
     */
    public void update(User user, String groupName, TimeFilter filter, Date start, Date end, String existingDBVersion) throws Exception;

    public void deleteByGroup(User user, String groupname) throws Exception;

    public void deleteGroup(User user, String groupName) throws Exception;

    public void deleteByObjectId(User user, TimeFilterGroupLevel level, String idToDelete) throws Exception;

    public List<TimeFilterGroup> getAllGroups() throws Exception;

    public List<TimeFilterGroup> getGroups(TimeFilterGroupLevel level) throws Exception;

    public TimeFilterGroup getGroup(String name) throws Exception;

    /**
     * Search is case-insensitive
     */
    public TimeFilter[] getByName(String groupName) throws Exception;

    /**
     * Looks up one filter by group name, object id and group level.
     */
    public TimeFilter getByNameAndObjectId(String groupName, String objectId, TimeFilterGroupLevel level) throws Exception;

    /**
     * As above, also limited to the given start and end dates.
     */
    public TimeFilter getByNameObjectIdAndDateRange(String groupName, String objectId, long startDate, long endDate, TimeFilterGroupLevel level) throws Exception;

    /**
     * Returns any timefilter rules that exist for the specified date and day of week.
     * @param timeFilterGroup specifies the timefilter template
     */
    public TimeFilterDayRule getForStation(String timeFilterGroup, int dayOfWeek, long date) throws Exception;

    /**
     * Assigns the named timefilter template to a station for the given day of week and date.
     */
    public void setForStation(User user, String timeFilterGroup, int dayOfWeek, long date, String stationId) throws Exception;

    /**
     * Returns number of records updated
     */
    public int editForStation(User user, TimeFilterDayRule day) throws Exception;

    /**
     * For a station group from a start date
     */
    public List<TimeFilterDayRule> getForStations(String timeFilterGroup, long startDate) throws Exception;

    /**
     * As above for a list of station groups
     */
    public List<TimeFilterDayRule> getForStationsInList(String timeFilterGroup, long startDate, int[] groupIds) throws Exception;

    /**
     * Rules with ids below minimumRuleId are outside the lookup.
     */
    public TimeFilter getHierarchyForLocation(String locationId, int minimumRuleId) throws Exception;

    /**
     * Clears filters for the listed object ids on one date, reporting progress to the meter.
     */
    public void clearFilter(
            User user, String tfGroupName, String[] objectIds,
            long date, int vehicleLengthMeters, WimnetProgressMeter meter)
                            throws Exception;

    /**
     * More efficient than clearFilter where there is a list of station id's URL params
     */
    public void clearStationDayFilters(User user, String groupName, Map<Integer, ? extends Set<Long>> params)
                            throws Exception;

    /**
     * @return number of records written
     */
    public int exportAll(String fileName, TimeFilterXMLWriter.ReceiveFilterData receiver) throws Exception;

    /**
     * 'Secret' admin task only
     */
    public int importAll(User user, ImportTimeFilterGroupData data, WimnetProgressMeter meter)
                    throws Exception;

    /**
     * Finds a group by its description rather than its name.
     */
    public TimeFilterGroup getGroupByDescription(String desc) throws Exception;

    /**
     * Returns some standard report functions of event data
     */
    public PsTimeFilterReports getReports() throws Exception;

}
