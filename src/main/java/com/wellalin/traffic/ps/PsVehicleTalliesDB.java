/*
 * Reads, counts, tags, rewrites and deletes hourly vehicle tallies stored as rows of a tallies
 * table, with optional named numeric properties in a tallyprops table keyed by tally_id. Every
 * operation borrows pooled connections through PsBase and returns them in finally blocks. Reads
 * build WimnetTally objects, either through convertTally or through inline row readers, and hand
 * them to a VehicleFilter or to a returned array or list. Sub-period lengths come from a
 * GetSubPeriodLength strategy chosen by a flag that init sets, so init should run before any query
 * or deleter request. Date-range deletion groups consecutive tally ids into blocks for a
 * PsDeleteTallies, while volume and count methods let SQL do the aggregation.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficTag;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleConsumer;
import com.wellalin.traffic.filters.VehicleFilter;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import solvedex.traffic.formats.RawFmtUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// The operations provided include getting tallies for export according to certain criteria and deleting all in a location,
// deleting tallies within a certain time period or deleting individual tallies given their tallyid.

public class PsVehicleTalliesDB extends PsBase
        implements PsVehicleTallies {


    // a query string containing the properties of interest from a tally record and a record in the tallyprops table
    private static String STANDARD_TALLY_PROPS =
            "tally_id, veh_id, tally_day, tally_hour, tally_period, tally_num, tally_tag";

    // a query to convert a tallyid into tallyprops ResultSet
    private static String SQL_SELECT_TALLYPROPS = "SELECT prop_name, prop_value FROM tallyprops WHERE tally_id = ?";



    // the query for selecting all tallies on a date range for a location
    private static String SQL_SELECT_TALLIES_ORDERBYID =
            "SELECT tally_id, tally_day, tally_hour, tally_num FROM tallies " + "WHERE loc_id = ? AND tally_day >= ? AND tally_day < ? " +
                    "ORDER BY tally_id";

    // the traffic properties fields corresponding to a tallies query
    private static final String SQL_HOURLY_TALLY_REC_FOR_ONE_PROPERTY =
            "SELECT t.tally_id, t.veh_id, t.tally_day, t.tally_hour, t.tally_period, t.tally_num, p.prop_value " +
                    "FROM tallies t, tallyprops p " +
                    "WHERE t.loc_id = ? AND t.tally_day >= ? AND t.tally_day < ? " +
                    "AND t.tally_id = p.tally_id AND p.prop_name = ? " +
                    "ORDER BY t.tally_day, t.tally_hour";

    /**
     * Used only by GetOnePropertyForOneTally, which binds the property name (parameter 2) once at
     * construction and then rebinds only the tally id (parameter 1) for each lookup.
     */
    private static final String SQL_ONE_PROPERTY_OF_ONE_TALLY =
            "SELECT p.prop_value FROM tallyprops p WHERE p.tally_id = ? AND p.prop_name = ?";

    // a query string for selecting one tally for a location equal to a tallyid
    private static String SQL_GET_TALLY =
            "SELECT " + STANDARD_TALLY_PROPS + " FROM tallies WHERE loc_id = ? AND tally_id = ?";


    // a query string for selecting one (or more) tallies for a location equal to a tally date
    private static String SQL_GET_TALLY_BYDATE =
            "SELECT " + STANDARD_TALLY_PROPS + " FROM tallies " + "WHERE loc_id = ? AND tally_day = ? AND tally_hour = ?";

    // a query string for getting the times to alter the times of tallies between the tallyid range for one location
    private static String SQL_GET_TALLYTIMES_BYID =
            "SELECT tally_id, tally_day, tally_hour FROM tallies " + "WHERE loc_id = ? AND tally_id >= ? AND tally_id <= ?";

    /**
     * Written by shiftTimes for each row read with SQL_GET_TALLYTIMES_BYID. Day and hour are both
     * recomputed from a calendar, so a shift that crosses midnight also moves the day.
     */
    private static String SQL_UPDATE_TALLYTIMES_BYID =
            "UPDATE tallies SET tally_day = ?, tally_hour = ? " + "WHERE loc_id = ? AND tally_id = ?";


    // a query to multiply the vehicle count by a factor for all tallies in a date range
    private static String SQL_UPDATE_TALLYVOLS_BYDATE =
            "UPDATE tallies SET tally_num = tally_num * ? " + "WHERE loc_id = ? AND tally_day >= ? AND tally_day < ?";

    /**
     * The {0} slot is filled by MessageFormat with the output of createLocIdOr. Only main-period
     * rows (tally_period = 0) of one day are summed, giving one row per hour across all the listed
     * locations.
     */
    private static String SQL_GET_SUM_TALLY_BYLOCIDS =
            "SELECT tally_hour, sum(tally_num) FROM tallies WHERE tally_period = 0 AND tally_day = ? AND ({0}) " +
                    "GROUP BY tally_hour ORDER BY tally_hour";

    /**
     * Same filter as the hourly sum, but grouped per location so getVolumeSplitByDate gets one day
     * total for each loc_id.
     */
    private static String SQL_GET_SPLIT_TALLY_BYLOCIDS =
            "SELECT loc_id, sum(tally_num) FROM tallies WHERE tally_period = 0 AND tally_day = ? AND ({0}) " +
                    "GROUP BY loc_id ORDER BY loc_id";

    /**
     * The first flag picks either the seven columns convertTally reads by position or only
     * t.tally_id, which suits use as an IN subquery. The second flag adds tally_period = 0 so only
     * whole-hour tallies match. The third appends time ordering. Parameters are always day-from,
     * day-to, loc id. Example: (false, true, false) yields "SELECT t.tally_id FROM tallies t WHERE
     * t.tally_day >= ? AND t.tally_day < ? AND t.loc_id = ? AND t.tally_period = 0 ".
     */
    private String SQL_HOURLY_TALLY_REC(boolean allTallyRecs_or_TallyId,
                                        boolean completeHoursOrSubPeriods,
                                        boolean addOrderBy
    ) {
        String SQL_HOURLY_TALLY_REC = "SELECT " + // SQL select string for a tally
                (allTallyRecs_or_TallyId ? "t.tally_id, t.veh_id, t.tally_day, t.tally_hour, t.tally_period, t.tally_num, t.tally_tag" :
                        "t.tally_id") + " " + // all fields defining a tally not including the properties

        /* end of common fields of a tally */

        /* the FROM source table */
                "FROM tallies t ";

        /* The WHERE fields: the date and location and period fields at whole hour scope */
        String SQL_WHERE_ALLPERIODS = "WHERE t.tally_day >= ? AND t.tally_day < ? AND t.loc_id = ? ";
        // Every fragment ends in a space, so plain concatenation of select, where and order parts
        // stays valid SQL.
        String SQL_WHERE_MAINPERIOD = SQL_WHERE_ALLPERIODS + "AND t.tally_period = 0 ";

        /* The ORDER BY field: order by time should be ascending */
        String SQL_ORDERBY_TIME = "ORDER BY t.tally_day, t.tally_hour";

        /* The resulting query */
        return SQL_HOURLY_TALLY_REC + (completeHoursOrSubPeriods ? SQL_WHERE_MAINPERIOD : SQL_WHERE_ALLPERIODS)
                + (addOrderBy ? SQL_ORDERBY_TIME : "");

    }

    /**
     * Emits one parenthesised clause per location, joined by OR, with an inclusive id range taken
     * from the same index of start and finish; both arrays must be at least as long as locids.
     * Values are written into the text, not bound. Example: locids {3,5}, start {10,20}, finish
     * {19,29} gives "(loc_id = 3 AND tally_id >= 10 AND tally_id <= 19) OR (loc_id = 5 AND
     * tally_id >= 20 AND tally_id <= 29)". loc_id comes eighth, after the seven standard columns.
     */
    private static String SQL_GET_TALLIES_BYID(int[] locids, long[] start, long[] finish) {
        StringBuilder result = new StringBuilder();
        result.append("SELECT ");
        result.append(STANDARD_TALLY_PROPS);
        result.append(", loc_id FROM tallies WHERE");
        for (int i = 0; i < locids.length; i++) {
            if (i > 0)
                result.append(" OR ");
            result.append(" (loc_id = ");
            result.append(locids[i]);
            result.append(" AND tally_id >= ");
            result.append(start[i]);
            result.append(" AND tally_id <= ");
            result.append(finish[i]);
            result.append(')');
        }
        result.append(" ORDER BY loc_id");
        return result.toString();
    }

    /**
     * When true, sub-period lengths are read from each tally's "spl" property; when false, a fixed
     * 15 minutes is used. init overwrites this from the service compatibility settings.
     */
    private boolean USE_NEW_SUBPERIOD_TALLY = false;
    
    /**
     * Chooses which PsDeleteTallies implementation getDeleter builds. It stays true until init
     * replaces it.
     */
    private boolean USE_ALL_TALLIES_IN_ONE_DB = true;
    
    /**
     * Initialisation after construction.
     *
     * @param s The service.
     *
     * @throws Exception is thrown if there is an error.
     */
    public void init( WimnetServiceImpl s ) throws Exception {
        // The service is stored before the compatibility flags are read, because both flags are
        // taken from it.
        super.service = s;
        USE_NEW_SUBPERIOD_TALLY = super.service.getCompatibility().useSubPeriodTallyQueries();
        USE_ALL_TALLIES_IN_ONE_DB = super.service.getCompatibility().isRelease5_DB();
    }
    
    /**
     * Reads the current row by position: 1 id, 2 vehicle id, 3 day, 4 hour, 5 period, 6 count, 7
     * tag. Any SELECT passed here must start with those seven columns in that order. The calendar
     * is shared across rows to avoid allocation, and setTime fully resets it on each call.
     * psTallyProps and gspl may be null to skip property loading and sub-period lookup.
     */
    private WimnetTally convertTally(int locid, ResultSet rs, PreparedStatement psTallyProps, GregorianCalendar gc, GetSubPeriodLength gspl) throws Exception {

        WimnetTally result = new WimnetTally();
        result.setLocId(locid);

        // load tally properties from the DB including the added properties in the tallyprops table
        result.setId(rs.getLong(1));
        result.setVehId(rs.getLong(2));
        // The tally time is the start of the stored day plus the stored hour, added as a calendar
        // field. Example: hour 7 on a given day gives 07:00 of that day.
        gc.setTime(rs.getDate(3));
        gc.add(Calendar.HOUR_OF_DAY, rs.getInt(4));
        result.setTime(gc.getTimeInMillis());

        int periodId = rs.getInt(5);
        // With no strategy (getTally passes null) the length stays 0. The strategies return 0 for
        // period 0 and a minute count for sub-periods.
        int subPeriodLength = 0;
        if (gspl != null)
        {
            // Default 0 means a sub-period whose "spl" property is missing or unreadable gets
            // length 0.
            subPeriodLength = gspl.getSubPeriodLength(result.getId(), periodId, 0);
        }
        result.setSubperiod(periodId, subPeriodLength);
        result.setVehCount(rs.getInt(6));
        // Column 7 holds the tally's tag bit set, which TallyTagConsumerImpl later rewrites.
        result.setTransmetrictag((rs.getInt(7)));

        // set properties defined in tallyprops table if being asked for
        if (psTallyProps != null)
            getTallyProps(locid, result.getId(), result, psTallyProps);
        
        return result;

    }





    /**
     * Gets the TagConsumer to tag tallies sent to it.
     *
     * @param locid    The location id of tallies being tagged.
     * @param user     The user logged in for authority check.
     *
     * @return The TagConsumer.
     *
     * @throws Exception is thrown if there is an error.
     */
    public TagConsumer getTagConsumer(int locid, User user) throws Exception {
        // The returned consumer holds its own connection and prepared statement until its close is
        // called.
        return new TallyTagConsumerImpl(locid, user, this);
    }

    /**
     * Fetches the inclusive tally id ranges for several locations in one query built by
     * SQL_GET_TALLIES_BYID. Rows are ordered by location and read with convertTally without
     * properties.
     */
    public List<HourlyTallyRecord> getHourlyTalliesByFile(int[] locids, long[] fromTallyId, long[] toTallyId,
                                                          boolean summariesOrAll) throws Exception {
        
        ArrayList<HourlyTallyRecord> result = new ArrayList<HourlyTallyRecord>();

        String sql = SQL_GET_TALLIES_BYID(locids, fromTallyId, toTallyId);

        PooledConnection conn = super.getTalliesDB( null );
        PreparedStatement ps = null;
        ResultSet rs = null;
        GetSubPeriodLength gspl = null;
        try {
            // The strategy may hold its own connection, so it is closed in the finally block
            // before the main connection is released.
            gspl = factoryGetSubPeriodLengthMin(false);
            
            GregorianCalendar gc = TimeUtils.newCalendar();
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                // convertTally is given 0 as the location because one query spans several
                // locations; column 8 supplies the real loc_id right after.
                WimnetTally tally = convertTally(0, rs, null, gc, gspl);
                tally.setLocId(rs.getInt(8));
            }
        }
        finally {
            if(gspl != null)
                gspl.close();
            super.release( conn, ps, rs );
        }
        return result;


    }

    /**
     * The choice depends on the schema flag set in init. Each returned deleter receives this
     * object and the user.
     */
    public PsDeleteTallies getDeleter(User user) throws Exception {
        if (USE_ALL_TALLIES_IN_ONE_DB)
            return new PsDeleteTalliesImpl_V5Schema(this, user);
        else
            return new PsDeleteTalliesImpl_V4Schema(this, user);
    }

    // Delete all tallies at a location
    public void deleteTalliesByLocId( User user, int locid ) throws Exception {

        // get the tallyids of tallies in the location
        PooledConnection connection1 = getTalliesDB( user );
        PreparedStatement ps1 = null;
        ResultSet rs = null;
        try {
            // First pass: list the tally ids of the location so their property rows can be removed
            // before the tallies themselves.
            ps1 = connection1.prepareStatement( QueryStringResource.getQuery(100) );
            ps1.setInt( 1, locid );
            rs = ps1.executeQuery();

            // step through all the tallyids and delete the properties tag
            PooledConnection connection2 = null;
            PreparedStatement stmt_delProps = null;
            try {

                // A second connection is needed because the result set on the first connection is
                // still open while these updates run.
                connection2 = getTalliesDB( user );
                stmt_delProps = connection2.prepareStatement( QueryStringResource.getQuery( 92 ));
                while (rs.next()) {

                    long tallyId = rs.getLong( 1 );
                    // The id is bound as both bounds, the way deleteTalliesById binds an inclusive
                    // range to the same statement, so each call covers exactly one tally.
                    connection2.setLong( stmt_delProps, 1, tallyId );
                    connection2.setLong( stmt_delProps, 2, tallyId );
                    stmt_delProps.executeUpdate();

                }

            }
            finally {
                super.release( connection2, stmt_delProps, null );
            }

        }
        finally {
            super.release( connection1, ps1, rs );
        }

        // delete the tallies in the location
        connection1 = getTalliesDB( user );
        PreparedStatement ps2 = null;
        try {
            ps2 = connection1.prepareStatement( QueryStringResource.getQuery(101) );
            ps2.setInt( 1, locid );
            ps2.executeUpdate();
        }
        finally {
            super.release( connection1, ps2, null );
        }

    }

    // Delete tallies with id range specified by startid and endid
    public void deleteTalliesById( User user, int locid, long startid, long endid ) throws Exception {

        // Delete tally properties for tallies in this tallyid range (this is an additional tag we store in the database)
        PooledConnection connection2 = null;
        // Each statement gets its own pooled connection. The helper runs the property delete
        // before the tally delete, and its timing result is ignored here.
        PooledConnection connection3 = null;
        PreparedStatement stmt_delProps = null;
        PreparedStatement stmt_delTally = null;
        try {
            connection2 = getTalliesDB( user );
            connection3 = getTalliesDB( user );
            stmt_delProps = connection2.prepareStatement( QueryStringResource.getQuery( 92 ) );
            stmt_delTally = connection3.prepareStatement( QueryStringResource.getQuery( 93 ) );
            
            deleteTalliesById( 
                connection2, stmt_delProps, 
                connection3, stmt_delTally, 
                locid, startid, endid);
        }
        finally {
            super.release( connection2, stmt_delProps, null );
            super.release( connection3, stmt_delTally, null );
        }

    }
    
    /**
     * Runs the property delete, then the tally delete, for an inclusive id range, and returns
     * their elapsed milliseconds: times[0] for properties and times[1] for tallies. Example: if
     * the first update takes 40 ms and the second 120 ms, the result is {40, 120}. Callers pass
     * already prepared statements, so the statements can be reused across many blocks.
     */
    protected long[] deleteTalliesById( 
            PooledConnection connectionDelProps, PreparedStatement stmt_delProps, 
            PooledConnection connectionDelTally, PreparedStatement stmt_delTally, 
            int locid, long startidInc, long endidInc ) throws Exception {
        
        long[] times = new long[2];
        long fromTime = System.currentTimeMillis();

        connectionDelProps.setLong( stmt_delProps, 1, startidInc );
        connectionDelProps.setLong( stmt_delProps, 2, endidInc );
        
        stmt_delProps.executeUpdate();

        // The end of the first timing becomes the start of the second, so the two times cover
        // adjacent intervals.
        long toTime = System.currentTimeMillis();
        times[0] = (toTime - fromTime);
        fromTime = toTime;

        connectionDelTally.setLong( stmt_delTally, 1, startidInc );
        connectionDelTally.setLong( stmt_delTally, 2, endidInc);
                   
        stmt_delTally.executeUpdate();
        toTime = System.currentTimeMillis();
        times[1] = (toTime - fromTime);
        
        return times;
        
    }

    // Delete tallies given a date range (start, end from)
    public void deleteTalliesByDate( User user, int[] locid, long from, long to) throws Exception {
        // run the date range solely at one location at a time
        for (int i = 0; i < locid.length; i++)
            deleteTalliesByDate( user, locid[i], from, to );
    }

    /**
     * Turns a stream of ascending ids into runs of consecutive values, each stored as {first,
     * last} inclusive. Example: add 4, 5, 6, 9, 10 and then close gives [4,6] and [9,10].
     * Long.MIN_VALUE marks "nothing added yet". close must be called before size or iterator can
     * see the last run.
     */
    class IntegerBlocks {

        /**
         * startBlock and lastId describe the run still open. Completed runs live in blocks.
         */
        private long startBlock = Long.MIN_VALUE;
        private long lastId = Long.MIN_VALUE;
        private ArrayList<long[]> blocks = new ArrayList<long[]>();

        /**
         * Returns the run just finished when value does not follow lastId, otherwise null.
         * Example: open run 4..6 and value 9 returns {4,6} and opens a run at 9. A repeated value
         * such as 5 after 5 also breaks the run, giving [5,5] and then a new run at 5.
         */
        private long[] computeBlock(long value) {
            if (startBlock == Long.MIN_VALUE) {
                // first time
                startBlock = value;
                lastId = value;
                return null;
            }

            if (value != lastId + 1) {
                long[] result = new long[]{startBlock, lastId};
                startBlock = value;
                lastId = value;
                return result;
            }

            lastId = value;
            return null;
        }

        /**
         * Returns the still-open run, or null if no value was ever added.
         */
        private long[] getCurrentBlock() {
            if (startBlock != Long.MIN_VALUE)
                return new long[]{startBlock, lastId};
            else
                return null;
        }

        public void add(long value) {
            long[] block = computeBlock(value);
            if (block != null)
                blocks.add(block);
        }

        /**
         * Counts only finished runs, so before close a single unbroken run reports 0.
         */
        public int size() {
            return blocks.size();
        }

        /**
         * Appends the open run. Calling it again appends the same run again, because the open run
         * is not cleared.
         */
        public void close() {
            long[] block = getCurrentBlock();
            if (block != null)
                blocks.add(block);
        }

        public Iterator<long[]> iterator() {
            return blocks.iterator();
        }

    }


    /**
     * Returns a sub-period length in minutes for a tally. init must be called before
     * getSubPeriodLength, and close afterwards to release any connection it took.
     */
    private interface GetSubPeriodLength{
        public int getSubPeriodLength(long tallyId, int periodId, int defaultValueMins);
        public void init(PsVehicleTalliesDB psTallies) throws Exception;
        public void close();
    }

    private class GetFake15MinPeriodFromTallyProp implements GetSubPeriodLength{

        public int getSubPeriodLength(long tallyId, int periodId, int defaultValueMins) {
            // Ignores the tally and the default: any sub-period (periodId > 0) is 15 minutes, and
            // the main period is 0.
            return periodId > 0 ? 15 : 0;
        }

        public void init(PsVehicleTalliesDB psTallies) throws Exception {
            
        }

        public void close() {
        }
    }
    
    private class GetSubPeriodFromTallyProp implements GetSubPeriodLength{

        private GetOnePropertyForOneTally kgop = null;

        public int getSubPeriodLength(long tallyId, int periodId, int defaultValueMins) {
            // The main period (0) never triggers a database lookup. Sub-periods read the tally's
            // property, falling back to defaultValueMins.
            if(periodId > 0)
                return kgop.getProperty(tallyId, defaultValueMins);
            else
                return 0;
        }

        public void init(PsVehicleTalliesDB psTallies) throws Exception {
            // Opens a connection and statement bound to the "spl" property. close releases them.
            kgop = new GetOnePropertyForOneTally( "spl", psTallies );
        }

        public void close() {
            kgop.close();
        }
    }

    /**
     * Owns one connection and prepared statement from construction until close, and answers
     * repeated single-property lookups for different tally ids.
     */
    private class GetOnePropertyForOneTally {
        private PooledConnection m_Connection;
        private PreparedStatement stmt_Get;
        private PsVehicleTalliesDB psTallies = null;

        public GetOnePropertyForOneTally( String property, PsVehicleTalliesDB psTallies ) throws Exception {
            this.psTallies = psTallies;
            m_Connection = psTallies.getTalliesDB( null );
            stmt_Get = m_Connection.prepareStatement( SQL_ONE_PROPERTY_OF_ONE_TALLY );
            // The property name is bound once here. Each getProperty call only rebinds parameter
            // 1.
            stmt_Get.setString( 2, property );
        }

        /**
         * The stored text is parsed as a double and rounded. Example: "14.6" gives 15. A missing
         * row, an unparseable value or any SQL error gives defaultValue, because exceptions are
         * caught here.
         */
        public int getProperty( long id, int defaultValue ) {
            ResultSet rs = null;
            try {
                stmt_Get.setLong(1, id);
                try {
                    rs = stmt_Get.executeQuery();
                    if (rs.next()) {
                        String propResult = rs.getString( 1 );
                        return (int)Math.round( Double.parseDouble( propResult ) );
                    }

                }
                finally {
                    if (rs != null)
                        rs.close();
                }

            } catch (Exception ex) {
                //TODO log the exception
            }

            return defaultValue;

        }

        /**
         * Returns the connection through the owning PsVehicleTalliesDB rather than directly.
         */
        public void close() {
            psTallies.release( m_Connection, stmt_Get, null );
        }

    }

    private GetSubPeriodLength factoryGetSubPeriodLengthMin(boolean isAlreadyGettingSubProps) throws Exception {

        // The strategy depends only on the flag from init. The caller owns the result and must
        // close it.
        GetSubPeriodLength result = USE_NEW_SUBPERIOD_TALLY ? new GetSubPeriodFromTallyProp() : new GetFake15MinPeriodFromTallyProp();
        result.init(this);
        return result;
    }

    // Delete tallies given a date range (start, end from)
    private void deleteTalliesByDate(User user, int locid, long from, long to) throws Exception {
        // Collects the ids to delete, as consecutive runs, so the deleter can work on ranges
        // instead of single ids.
        IntegerBlocks blocks = new IntegerBlocks();
        GregorianCalendar gc = TimeUtils.newCalendar(from);
        // from is replaced by whatever resetHour returns for this calendar. That value is used
        // both for the query bound and for the per-row check below.
        from = TimeUtils.resetHour(gc);

        // get the tallyids of tallies in the location for this date range
        PooledConnection connection1 = getTalliesDB( user );
        PreparedStatement stmt_Get = null;
        ResultSet rsSelectTallies = null;
        try {
            stmt_Get = connection1.prepareStatement( SQL_SELECT_TALLIES_ORDERBYID );
            stmt_Get.setInt( 1, locid );
            // The SQL only narrows by day (from-day inclusive, to-day exclusive). The loop below
            // narrows further using the full timestamp, including the hour.
            connection1.setDate( stmt_Get, 2, from );
            connection1.setDate( stmt_Get, 3, to );
            rsSelectTallies = stmt_Get.executeQuery();

            // group consecutive tallyids within the time range into blocks
            try {
                while (rsSelectTallies.next()) {
                    gc.setTime( rsSelectTallies.getDate( 2 ) );
                    // The hour is set on the row's day. The inclusive check then drops tallies
                    // outside [from, to]. Example: with from at 06:00 of a day, a tally at 03:00
                    // that day passes the day filter but is not added.
                    gc.set( Calendar.HOUR_OF_DAY, rsSelectTallies.getInt( 3 ) );
                    if ((gc.getTimeInMillis() >= from) && (gc.getTimeInMillis() <= to))
                        blocks.add( rsSelectTallies.getLong( 1 ) );

                }
            }
            finally {
                // Closing in finally records the open run in blocks before the size check below.
                blocks.close();
            }
        }
        finally {
            super.release( connection1, stmt_Get, rsSelectTallies );
        }

        // No matching tallies means no deleter is created.
        if (blocks.size() == 0)
            return;

        PsDeleteTallies psDeleter = getDeleter(user);
        try {
            Iterator<long[]> it = blocks.iterator();
            while ( it.hasNext() ) {
                long[] tallyBlock = it.next();
                // Each block is passed as locid, first id and last id, both inclusive.
                psDeleter.deleteNextBlock(locid, tallyBlock[0], tallyBlock[1]);
            }
        }
        finally {
            psDeleter.close();
        }

    }

    /**
     * Binds the tally id to the statement's first parameter, cast to int. Every returned name and
     * value pair is stored on the tally, with the value read as a double.
     */
    private void getTallyProps( int locid, long tallyId, WimnetTally result, PreparedStatement stmt ) throws Exception {


        stmt.setInt(1, (int)tallyId);

        ResultSet rs = stmt.executeQuery();
        try {
            while (rs.next()) {
                result.setProperty( rs.getString( 1 ), rs.getDouble( 2 ) );

            }
        }
        finally {
            rs.close();
        }

    }

    protected int getTalliesByDateAllLocs( int[] locids, long fromDate, long toDate, boolean completeOnly, String property, VehicleFilter filter ) throws Exception {
        // The result is the largest per-location count, not the sum. Example: counts 24, 30 and 12
        // give 30.
        int result = 0;
        for (int i = 0; i < locids.length; i++) {
            int test = getTalliesByDateOneLoc( locids[i], fromDate, toDate, completeOnly, property, filter );
            if (test > result)
                result = test;
        }
        return result;
    }

    /**
     * Joins tallies to tallyprops on one property name, so only tallies that have that property
     * are returned, one row each with its value. Dates are bound as given, without midnight
     * normalisation. The returned count covers whole-hour tallies only, whatever the flag says.
     */
    protected int getTalliesByDateOneLoc( int locid, long fromDate, long toDate, boolean completeHoursOrSubPeriods, String property, VehicleFilter filter ) throws Exception {

        int fullPeriodTalliesSent = 0;
        PooledConnection m_Connection = getTalliesDB(null);
        PreparedStatement stmt_Get = null;
        ResultSet rs = null;
        GetSubPeriodLength gspl = null;
        
        try {
            gspl = factoryGetSubPeriodLengthMin(false);
            stmt_Get = m_Connection.prepareStatement( SQL_HOURLY_TALLY_REC_FOR_ONE_PROPERTY );
            stmt_Get.setInt( 1, locid );
            m_Connection.setDate( stmt_Get, 2, fromDate );
            m_Connection.setDate( stmt_Get, 3, toDate );
            // Parameter 4 is the property name matched against p.prop_name. Each row's column 7 is
            // that property's value.
            stmt_Get.setString( 4, property );

            rs = stmt_Get.executeQuery();

            GregorianCalendar gc = TimeUtils.newCalendar();
            WimnetTally tly;
            while (rs.next()) {
                tly = new WimnetTally();
                tly.setId( rs.getLong( 1 ) );
                tly.setLocId( locid );
                tly.setVehId( rs.getLong( 2 ) );
                // Day then hour, the same way convertTally builds the time.
                gc.setTime( rs.getDate( 3 ) ); // reset the date about the beginning of the period
                gc.add( Calendar.HOUR_OF_DAY, rs.getInt( 4 ) );
                tly.setTime( gc.getTimeInMillis() ); // add the hour part independantly
                int periodId = rs.getInt( 5 );
                // This reader uses the strategy directly, so gspl must be non-null here; the
                // factory always returns one.
                int subPeriodlength = gspl.getSubPeriodLength(tly.getId(), periodId, 0);
                tly.setSubperiod( periodId, subPeriodlength );

                tly.setVehCount( rs.getInt( 6 ) );
                tly.setProperty( property, rs.getDouble( 7 ) );

                // Equivalent to !completeHoursOrSubPeriods || !tly.isSubPeriod(): with the flag
                // set, sub-period tallies are read but not passed on.
                if (!completeHoursOrSubPeriods || (completeHoursOrSubPeriods && !tly.isSubPeriod()))
                    filter.consume( tly );

                // Whole-hour tallies are counted even when the filter rejects them.
                if (!tly.isSubPeriod())
                    fullPeriodTalliesSent += 1;

            }

        }
        finally {
            if(gspl != null)
                gspl.close();
            release( m_Connection, stmt_Get, rs );
        }
        
        return fullPeriodTalliesSent;

    }

    protected int getTalliesByDateAllLocs( int[] locids, long fromDate, long toDate, boolean completeHoursOrSubPeriods, boolean getAllProps, VehicleFilter vc ) throws Exception {
        // Only the case with both flags set uses one outer-join query across all locations. Every
        // other case loops per location and keeps the largest count.
        if (completeHoursOrSubPeriods && getAllProps)
            return getTalliesByDateMultiLocAllProps(locids, fromDate, toDate, vc);

        int result = 0;
        for (int i = 0; i < locids.length; i++) {
            int test = getTalliesByDateOneLoc( locids[i], fromDate, toDate, completeHoursOrSubPeriods, getAllProps, vc );
            if (test > result)
                result = test;
        }
        return result;
    }

    /**
     * A LEFT OUTER JOIN gives one row per property, or one row with null property columns for a
     * tally without properties. Rows of one tally are merged until the id changes. Example: rows
     * (7, a, 50), (7, b, 3), (8, null, null) give tally 7 with two properties, consumed when 8
     * appears, and tally 8 with none, consumed after the loop. Returns 2.
     */
    private int getTalliesByDateMultiLocAllProps(int[] locids, long fromDate, long toDate, VehicleFilter vc) throws Exception {
        if (locids.length == 0)
            return 0;

        // use outer join on tally and tallyprops
        /* The FROM source table and the linking key of the tally table */
        String SQL_HOURLY_TALLY_REC =
                "SELECT t.tally_id, t.loc_id, t.veh_id, t.tally_day, t.tally_hour, t.tally_period, t.tally_num, t.tally_tag, tp.prop_name, tp.prop_value FROM " +
                        "tallies t LEFT OUTER JOIN tallyprops tp ON t.tally_id = tp.tally_id";

        /* The WHERE fields: the date and location and period fields at whole hour scope */
        String SQL_WHERE_ALLPERIODS = "WHERE t.tally_day >= ? AND t.tally_day < ? AND ({0})";
        // Only the main-period clause is used here, so sub-period tallies never reach vc from this
        // method.
        String SQL_WHERE_MAINPERIOD = SQL_WHERE_ALLPERIODS + " AND t.tally_period = 0";

        /* The ORDER BY field: order by time should be ascending */
        String SQL_ORDERBY_TIME = "ORDER BY t.loc_id, t.tally_day, t.tally_hour";

        String sql = SQL_HOURLY_TALLY_REC + " "
                + SQL_WHERE_MAINPERIOD + " "
                + SQL_ORDERBY_TIME;

        int result = 0;
        
        String orstr = createLocIdOr( "t.loc_id", locids );
        // Fills {0} with the OR list, e.g. "t.loc_id=3 OR t.loc_id=5". The caller already rejected
        // an empty locids, which would give an empty clause.
        sql = MessageFormat.format( sql, orstr );

        GregorianCalendar gc = TimeUtils.newCalendar();

        PooledConnection connection1 = getTalliesDB( null );
        PreparedStatement stmt_Get = null;
        ResultSet rs = null;
        try {

            stmt_Get = connection1.prepareStatement( sql );
            // Both bounds are normalised with resetMidnight before binding, so the day comparisons
            // see whole days.
            long fromD = TimeUtils.resetMidnight( TimeUtils.newCalendar( fromDate ) );
            connection1.setDate( stmt_Get, 1, fromD );
            long toD = TimeUtils.resetMidnight( TimeUtils.newCalendar( toDate ) );
            connection1.setDate( stmt_Get, 2, toD );

            rs = stmt_Get.executeQuery();

            WimnetTally tly = null;
            // -1 never matches a real id, so the first row always starts a new tally.
            long tlyid = -1L;
            while (rs.next()) {
                // A new id means the previous tally has all its property rows, so it is passed on
                // before the new one is built.
                if (rs.getLong( 1 ) != tlyid) {
                    if (tly != null)
                        vc.consume( tly );

                    tlyid = rs.getLong( 1 );
                    // Counts distinct tallies consumed, not rows.
                    result += 1;
                    tly = new WimnetTally();
                    tly.setId( tlyid );
                    tly.setLocId( rs.getInt( 2 ) );
                    tly.setVehId( rs.getLong( 3 ) );
                    gc.setTime( rs.getDate( 4 ) ); // reset the date about the beginning of the period
                    gc.add( Calendar.HOUR_OF_DAY, rs.getInt( 5 ) );
                    tly.setTime( gc.getTimeInMillis() ); // add the hour part independently
                    // The period column is read but not stored. The WHERE clause already limits
                    // rows to period 0.
                    rs.getInt( 6 );
                    tly.setVehCount( rs.getInt( 7 ) );
                    tly.setTransmetrictag( rs.getInt( 8 ) );
                }

                // A null name marks a tally with no properties, from the outer join.
                String prop = rs.getString( 9 );
                if (prop != null)
                    tly.setProperty( prop, rs.getDouble( 10 ) );
            }

            // The last tally has no following id to flush it, so it is passed on here.
            if (tly != null)
                vc.consume( tly );

        }
        finally {
            super.release( connection1, stmt_Get, rs );
        }

        return result;

    }

    protected int getTalliesByDateOneLoc( int locid, long fromDate, long toDate, boolean completeHoursOrSubPeriods, boolean getAllProps, VehicleFilter vc ) throws Exception {

        // With properties requested, the two-query cached path is used. Otherwise the single-query
        // path runs without property lookups.
        if (getAllProps)
            return getTalliesByDateWithAllPropsOneLoc(locid, fromDate, toDate, completeHoursOrSubPeriods, vc);

        return getTalliesByDateOneLoc_Old(locid, fromDate, toDate, completeHoursOrSubPeriods, getAllProps, vc);

    }
    
    /**
     * A VehicleFilter that stores each tally by id, so that later property rows can be attached by
     * id. sortedByDate puts the tallies back into time order, because HashMap order is unrelated
     * to time. A repeated id replaces the earlier tally.
     */
    class WimnetTallyCache extends VehicleFilter {
        @Override
        protected boolean doFilter( WimnetTally tly ) throws Exception {
            tallies.put( tly.getId(), tly );
            return true;
        }
        private HashMap<Long, WimnetTally> tallies = new HashMap<Long, WimnetTally>();
        public ArrayList<WimnetTally> sortedByDate() {
            ArrayList<WimnetTally> result = new ArrayList<WimnetTally>();
            for (WimnetTally tly : tallies.values())
                result.add(tly);
            // Sorting uses TimeUtils.SortByTime with its flag set to true.
            Collections.sort(result, new TimeUtils.SortByTime( true ));
            return result;
        }
    }

    /**
     * Two phases: first all matching tallies are loaded without properties into the cache, then
     * one query fetches the properties of exactly those tallies, by reusing the same WHERE as an
     * IN subquery. Tallies reach vc only after both phases, in time order. The return value counts
     * every cached tally, sub-periods included when they were fetched.
     */
    protected int getTalliesByDateWithAllPropsOneLoc(int locid, long fromDate, long toDate, boolean completeHoursOrSubPeriods, VehicleFilter vc) throws Exception {
        
        WimnetTallyCache cache = new WimnetTallyCache();
        getTalliesByDateOneLoc_Old( locid, fromDate, toDate, completeHoursOrSubPeriods, false, cache );

        // Selects ids only, using the same filters as the first phase. Its three parameters keep
        // the order day-from, day-to, loc id.
        String sql_where = SQL_HOURLY_TALLY_REC(false, completeHoursOrSubPeriods, false);
        String sql = "SELECT tally_id, prop_name, prop_value FROM tallyprops WHERE tally_id IN ("+ 
            sql_where +
            ") ORDER BY tally_id";
        
        PooledConnection connection1 = getTalliesDB( null );
        PreparedStatement stmt_Get = connection1.prepareStatement(sql);
        ResultSet rs = null;
        try {
            long fromD = TimeUtils.resetMidnight( TimeUtils.newCalendar( fromDate ) );
            connection1.setDate( stmt_Get, 1, fromD );
            long toD = TimeUtils.resetMidnight( TimeUtils.newCalendar( toDate ) );
            connection1.setDate( stmt_Get, 2, toD );
            stmt_Get.setInt(3, locid);
            rs = stmt_Get.executeQuery();
            WimnetTally current = new WimnetTally();
            // The -1 id forces a map lookup on the first property row.
            current.setId(-1);
            while (rs.next()) {
                long tallyid = rs.getLong(1);
                // Property rows are ordered by tally_id, so the map is consulted only when the id
                // changes.
                if (tallyid != current.getId())
                    current = cache.tallies.get( tallyid );
                current.setProperty(rs.getString( 2 ), rs.getDouble( 3 ) );
            }
            
        }
        finally {
            super.release( connection1, stmt_Get, rs );
        }
        
        // Consumption happens here, after all properties are attached, so consumers see complete
        // tallies.
        for (WimnetTally tly : cache.sortedByDate())
            vc.consume( tly );
        
        return cache.tallies.size();

    }

    /**
     * Runs one time-ordered query for the location and converts each row with convertTally. When
     * getAllProps is set it also opens a second connection to load each tally's properties row by
     * row. Each tally goes to vc as soon as it is read. The return value counts whole-hour tallies
     * only.
     */
    protected int getTalliesByDateOneLoc_Old( int locid, long fromDate, long toDate, boolean completeHoursOrSubPeriods, boolean getAllProps, VehicleFilter vc ) throws Exception {

        String sql = SQL_HOURLY_TALLY_REC(true, completeHoursOrSubPeriods, true);
        int result = 0;
        GregorianCalendar gc = TimeUtils.newCalendar();

        PooledConnection connection1 = getTalliesDB( null );
        PreparedStatement stmt_Get = connection1.prepareStatement( sql );
        ResultSet rs = null;

        try {
            long fromD = TimeUtils.resetMidnight( TimeUtils.newCalendar( fromDate ) );
            connection1.setDate( stmt_Get, 1, fromD );
            long toD = TimeUtils.resetMidnight( TimeUtils.newCalendar( toDate ) );
            connection1.setDate( stmt_Get, 2, toD );
            stmt_Get.setInt( 3, locid );

            rs = stmt_Get.executeQuery();

            PooledConnection connection2 = null;
            PreparedStatement stmt_TallyProps = null;
            GetSubPeriodLength gspl = null;
            try {
                // The strategy may hold a connection of its own, so it is closed in the inner
                // finally together with the property statement.
                gspl = factoryGetSubPeriodLengthMin(getAllProps);
                if (getAllProps) {
                    // The property query needs its own connection, because the main result set
                    // stays open on connection1 while it runs.
                    connection2 = getTalliesDB( null );
                    stmt_TallyProps = connection2.prepareStatement( SQL_SELECT_TALLYPROPS );
                }

                while ( rs.next()) {

                    WimnetTally tly = convertTally( locid, rs, stmt_TallyProps, gc, gspl);
                    
                    vc.consume( tly );
                    
                    if (!tly.isSubPeriod())
                        result += 1;
                    
                }
            }
            finally {
                if(gspl != null)
                    gspl.close();
                // connection2 was only borrowed when properties were requested, so release is
                // guarded by the same flag.
                if (getAllProps)
                    super.release( connection2, stmt_TallyProps, null );

            }
    
        }
        finally {
            super.release( connection1, stmt_Get, rs );
        }
        
        return result;

    }

    /**
     * Looks up one tally by location and id, with all its properties and no sub-period lookup, so
     * its sub-period length is 0. Returns null when no row matches. Only the first row is used,
     * and the id is bound as an int.
     */
    public WimnetTally getTally( int locid, long tallyid ) throws Exception {

        PooledConnection connection1 = getTalliesDB( null );
        PreparedStatement stmt_Get = null;
        ResultSet rs = null;
        try {
            stmt_Get = connection1.prepareStatement( SQL_GET_TALLY );
            stmt_Get.setInt( 1, locid );
            stmt_Get.setInt( 2, (int)tallyid );
            rs = stmt_Get.executeQuery();

            GregorianCalendar gc = TimeUtils.newCalendar();
            if (rs.next())
            {

                // The property query runs on a second connection while the first result set is
                // still open. Both are released in their own finally blocks.
                PooledConnection connection2 = getTalliesDB( null );
                PreparedStatement stmt_TallyProps = null;
                try {
                    stmt_TallyProps = connection2.prepareStatement( SQL_SELECT_TALLYPROPS );
                    return convertTally( locid, rs, stmt_TallyProps, gc, null);
                }
                finally {
                    super.release( connection2, stmt_TallyProps, null );
                }
            }
            else {
                return null;

            }
        }
        finally {
            super.release( connection1, stmt_Get, rs );
        }
    }

    /**
     * Returns every tally, main and sub-periods, stored for the given day and hour, each with its
     * properties. The result is an empty array when nothing matches. The calendar is reused by
     * convertTally as scratch space, after its value has been bound.
     */
    public WimnetTally[] getTallyByDate( int locid, int year, int month, int date, int hour ) throws Exception {
        
        GregorianCalendar gc = TimeUtils.newCalendar(year, month, date);
        
        PooledConnection connection1 = getTalliesDB( null );
        PreparedStatement stmt_Get = connection1.prepareStatement(SQL_GET_TALLY_BYDATE);
        ResultSet rs = null;
        try {
            stmt_Get.setInt(1, locid);
            connection1.setDate(stmt_Get, 2, gc.getTimeInMillis());
            stmt_Get.setInt(3, hour);
            
            rs = stmt_Get.executeQuery();
            
            PooledConnection connection2 = getTalliesDB( null );
            PreparedStatement stmt_TallyProps = null;
            GetSubPeriodLength gspl = null;
            try {
                // The sub-period strategy is used here, unlike getTally, so sub-period lengths are
                // filled in.
                gspl = factoryGetSubPeriodLengthMin(true);
                stmt_TallyProps = connection2.prepareStatement( SQL_SELECT_TALLYPROPS );
                
                ArrayList<WimnetTally> wntly = new ArrayList<WimnetTally>();
                while (rs.next())
                {
                    wntly.add( convertTally( locid, rs, stmt_TallyProps, gc, gspl ) );
                }
                WimnetTally[] result = new WimnetTally[wntly.size()];
                wntly.toArray( result );
                return result;
            }
            finally {
                if(gspl != null)
                    gspl.close();
                
                super.release( connection2, stmt_TallyProps, null );
            }
            
        }
        finally {
            super.release( connection1, stmt_Get, rs );
        }
        
    }

    /**
     * Joins field=value terms with OR. Example: ("loc_id", {3,5}) gives "loc_id=3 OR loc_id=5". An
     * empty array gives an empty string, which the callers avoid by checking length first.
     */
    private String createLocIdOr(String fieldName, int[] locids) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < locids.length; i++) {
            if (i > 0)
                result.append(" OR ");
            result.append(fieldName);
            result.append('=');
            result.append(locids[i]);
        }
        return result.toString();
    }

    /**
     * Returns 24 hourly sums of main-period volume across the locations for one day.
     */
    public int[] getVolumesByDate( int[] locids, int year, int month, int date ) throws Exception {
        
        
        int[] result = new int[24];
        // With no locations, all 24 slots stay 0 and no query is made.
        if (locids.length == 0)
            return result;
        
        // Hours with no rows keep Integer.MIN_VALUE, so a missing hour can be told apart from a
        // real sum of 0.
        for ( int h = 0; h < 24; h += 1 )
            result[h] = Integer.MIN_VALUE;
            
        GregorianCalendar gc = TimeUtils.newCalendar( year, month, date );
        
        String sql = MessageFormat.format( SQL_GET_SUM_TALLY_BYLOCIDS, createLocIdOr( "loc_id", locids ) );
            
        PooledConnection connection1 = getTalliesDB( null );
        PreparedStatement stmt_Get = null;
        ResultSet rs = null;
        try {
            stmt_Get = connection1.prepareStatement( sql );
            connection1.setDate( stmt_Get, 1, gc.getTimeInMillis() );
            
            rs = stmt_Get.executeQuery();
            
            while (rs.next()) {
                // The hour value indexes the array directly, so stored hours must be 0 to 23.
                // Example: rows (0, 120) and (1, 95) set slots 0 and 1, and the other 22 stay
                // MIN_VALUE.
                result[rs.getInt(1)] = rs.getInt(2);
            }
        }
        finally {
            super.release( connection1, stmt_Get, rs );
        }
        
        return result;
                
    }
    
    public int[][] getVolumesByDate( int[] locids, int year, int month, int date, int days ) throws Exception {
        
        // Zero days returns an empty array without touching the database.
        if (days == 0)
            return new int[0][0];
        
        int[][] result = new int[days][];
        GregorianCalendar gc = TimeUtils.newCalendar( year, month, date );
        for (int i = 0; i < days; i += 1) {
            // Runs one query per day. Adding one DATE lets the calendar roll over month and year
            // ends.
            result[i] = getVolumesByDate( locids, gc.get( Calendar.YEAR ), gc.get( Calendar.MONTH ), gc.get( Calendar.DATE ) );
            gc.add( Calendar.DATE, 1 );
        }
        
        return result;
        
    }

    public int[] getVolumeSplitByDate( int[] locids, int year, int month, int date ) throws Exception {

        // Slot i holds the day sum for locids[i]. Locations with no main-period rows stay 0, and
        // an empty array is returned as-is.
        int[] result = new int[locids.length];
        if (locids.length == 0)
            return result;

        GregorianCalendar gc = TimeUtils.newCalendar( year, month, date );

        String sql = MessageFormat.format( SQL_GET_SPLIT_TALLY_BYLOCIDS, createLocIdOr( "loc_id", locids ) );

        int i = 0;
        PooledConnection conn = getTalliesDB( null );
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement( sql );
            conn.setDate( ps, 1, gc.getTimeInMillis() );
            rs = ps.executeQuery();
            while (rs.next()) {
                // place each sum at the index of its location id
                int locid = rs.getInt( 1 );
                // Each returned loc_id is matched against every entry, so a location listed twice
                // gets its sum in both slots.
                for (i = 0; i < locids.length; i++) {
                    if (locids[i] == locid)
                        result[i] = rs.getInt( 2 );
                }
            }
        }
        finally {
            super.release( conn, ps, rs );
        }
        
        return result;

    }
    
    public List<Long> getMonthsWithTallies( int[] locids ) throws Exception {

        // A set, because many days fall in the same month.
        HashSet<Long> months = new HashSet<Long>();
        if (locids.length > 0) {
            // Only main-period rows count. The location clause is inlined, not bound.
            String sql = "SELECT DISTINCT(tally_day) FROM tallies WHERE tally_period = 0 AND ("+createLocIdOr( "loc_id", locids )+")";
            PooledConnection conn = getTalliesDB(null);
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                ps = conn.prepareStatement(sql);
                rs = ps.executeQuery();
                while (rs.next()) {
                    // Each distinct day is reduced to its month by RawFmtUtils.trimMonth, and the
                    // month's millisecond value is kept.
                    GregorianCalendar gcMonth = RawFmtUtils.trimMonth( rs.getDate(1).getTime() );
                    months.add(gcMonth.getTimeInMillis());
                }
            }
            finally {
                DataSourceManager.release(conn, ps, rs);
            }
        }
        
        ArrayList<Long> result = new ArrayList<Long>();
        result.addAll(months);
        // Months come back in ascending time order. With no locations the list is empty.
        Collections.sort(result);
        return result;
    }

    /**
     * Count the number of tallies recorded per day.
     * @param locid Location ID to count.
     * @param from Starting date to check.
     * @param to Ending date to check.
     * @param tallyProperty Tally property to restrict data to. Or null, for all.
     * @return Map of date to the count for that date.
     * @throws Exception
     */
    public Map<Date, Integer> countTalliesByDay( int locid, long from, long to, String tallyProperty) throws Exception {

        // Keyed by the date returned from the database. A repeated date would overwrite the
        // earlier count.
        Map<Date, Integer> date_and_value = new HashMap<Date, Integer>();
        PooledConnection conn = super.getTalliesDB(null);
        PreparedStatement ps = null;
        ResultSet rs = null;
        java.sql.Date f = new java.sql.Date(from);
        java.sql.Date t = new java.sql.Date(to);
        try{
            // Two different queries exist. When a property is given it is bound first and the
            // other parameters shift right by one. Example: with a property, 1 is the property, 2
            // locid, 3 from, 4 to. Without one, 1 is locid, 2 from, 3 to.
            String sql = QueryStringResource.getQuery( tallyProperty == null ? 113 : 124 );
            ps = conn.prepareStatement(sql);
            int p=1;
            if(tallyProperty != null)
                ps.setString(p++, tallyProperty);
            ps.setInt(p++, locid);
            ps.setDate(p++, f);
            ps.setDate(p++, t);
            rs = ps.executeQuery();
            while (rs.next()){
                // Column 1 is the day and column 2 its count.
                date_and_value.put(rs.getDate(1), rs.getInt(2));
            }
            return date_and_value;
        } finally {
            DataSourceManager.release(conn, ps, rs);
        }        
        
    }

    /**
     * Builds an IN list. Example: ids 3 and 5 give "t.loc_id IN (3, 5)". No ids gives an empty
     * string, which the caller treats as an error.
     */
    private String createLocIDsIn(Iterable<Integer> locIDs){
        StringBuilder sb = new StringBuilder();
        for(Integer locid : locIDs){
            if(sb.length() == 0){
                sb.append("t.loc_id IN (");
            } else {
                sb.append(", ");
            }
            sb.append(locid);
        }
        if (sb.length()>0)
            sb.append(")");
        return sb.toString();
    }

    /**
     * Count number of tallies per day at several stations.
     * @param sites The stations to count.
     * @param from Starting date to check.
     * @param to Ending date to check.
     * @return Nested map. Top map is keyed by station object. 
     * Inner map is keyed by date object and contains the counts for each day.
     * @throws Exception
     */
    public Map<TrafficMonitoringStation, Map<Date, Integer>> countTalliesByDay(
            StationList sites, long from, long to ) throws Exception {

        TalliesByDateResult result = new TalliesByDateResult();
        
        // Add all stations into the result structure
        result.setStations( sites );
        
        // Only one location per group is queried. Every station in a group later shares that
        // location's day counts.
        String OR = createLocIDsIn( result.getFirstLocations() );
        // An empty clause means no station contributed a location, so throwException is called
        // with the station count.
        if (OR.length() == 0)
            super.throwException( "No locations available in query of stations", sites.size() );
        
        PooledConnection conn = super.getTalliesDB(null);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            

            // The IN clause is placed into query 228. Its two bound parameters are the from and to
            // dates.
            String sql = QueryStringResource.formatQuery( 228, new String[]{ OR } );

            ps = conn.prepareStatement( sql );
            ps.setDate( 1, new java.sql.Date(from) );
            ps.setDate( 2, new java.sql.Date(to) );

            rs = ps.executeQuery();
            while (rs.next()){
                // Rows are (location id, day, count). setCount ignores ids that are not a group
                // key.
                result.setCount( rs.getInt( 1 ), rs.getDate( 2 ), rs.getInt( 3 ) );
            }
            
        } finally {
            DataSourceManager.release(conn, ps, rs);
        }

        // Stations in the same group map to the same inner map instance.
        return result.toMap();

    }

    ///////////////////////////////////////////////////////////////////////////////
    // Support for result structures, used by method above
    ///////////////////////////////////////////////////////////////////////////////


    static class TalliesByStationListAndDateResult {
        /**
         * One group per location id: the stations counted through that id and the per-day counts
         * the query returns for it.
         */
        public final int locID;
        public int locID_Alternative;
        private TalliesByStationListAndDateResult(int locID) {
            this.locID = locID;
        }
        final StationList stations = new StationList();
        final Map<Date, Integer> daysWithCounts = new HashMap<Date, Integer>();
    }

    static class TalliesByDateResult {
        /**
         * Keys are the first logging position of a physical station, or of an unmatched virtual
         * station.
         */
        private final Map<Integer, TalliesByStationListAndDateResult> locIDToStationList = 
                new HashMap<Integer, PsVehicleTalliesDB.TalliesByStationListAndDateResult>();

        public Iterable<Integer> getFirstLocations(){
            return locIDToStationList.keySet();
        }

        /**
         * Returns false and stores nothing when the location id does not belong to any group.
         */
        public boolean setCount(int locid, Date d, int count) {
            TalliesByStationListAndDateResult stations = locIDToStationList.get( locid );
            if(stations == null)
                return false;
            stations.daysWithCounts.put(d, count);
            return true;
        }
        
        /**
         * Returns the id of the first logging position whose direction differs from the given one,
         * or 0 when every position shares that direction.
         */
        private int getLocIDFromAlternativeDirection(
                TrafficMonitoringStation tms,
                LoggingPosition oppositeToLocation) {
            
            for ( LoggingPosition loc : tms.getLoggingPositions() ) {
                if (loc.getDirection( true ) != oppositeToLocation.getDirection( true ))
                    return loc.getId();
            }
            
            // Cannot find it.
            return 0;
            
        }

        /**
         * Stations without logging positions are skipped. Physical stations are grouped first, by
         * their first position. Virtual stations then join the group of any of their positions
         * that is already a key, and only create a new group, keyed by their first position, when
         * none matches. That order lets a virtual station reuse a physical station's counts.
         */
        public void setStations(StationList allStations) {

            StationList physicalStations = new StationList();
            StationList virtualStations = new StationList();
            for(TrafficMonitoringStation tms: allStations){
                if(tms.size() > 0) {
                    if(!tms.isVirtual())
                        physicalStations.add( tms );
                    else
                        virtualStations.add( tms );
                }
            }

            for ( TrafficMonitoringStation tms : physicalStations ) {
                // Two physical stations with the same first position share one group and one query
                // result.
                LoggingPosition loc = tms.getLoggingPositions().getPosition( 0 );
                TalliesByStationListAndDateResult stationsWithThisLocID = locIDToStationList.get( loc.getId() );
                if(stationsWithThisLocID == null){
                    stationsWithThisLocID = new TalliesByStationListAndDateResult( loc.getId() );
                    stationsWithThisLocID.locID_Alternative = getLocIDFromAlternativeDirection( tms, loc );
                    locIDToStationList.put( loc.getId(), stationsWithThisLocID );
                } 
                stationsWithThisLocID.stations.add( tms );
            }

            for ( TrafficMonitoringStation tms : virtualStations ) {
                TalliesByStationListAndDateResult stationsWithThisLocID = null;
                // The first position that is already a group key wins, and the rest are not
                // checked.
                for(int locID : tms.getLoggingPositions().toArray() ) {
                    stationsWithThisLocID = locIDToStationList.get( locID );
                    if(stationsWithThisLocID != null)
                        break;
                }
                if(stationsWithThisLocID == null){
                    LoggingPosition loc = tms.getLoggingPositions().getPosition( 0 );
                    stationsWithThisLocID = new TalliesByStationListAndDateResult( loc.getId() );
                    stationsWithThisLocID.locID_Alternative = getLocIDFromAlternativeDirection( tms, loc );
                    locIDToStationList.put( loc.getId(), stationsWithThisLocID );
                } 
                stationsWithThisLocID.stations.add( tms );
            }
        }

        public Map<TrafficMonitoringStation, Map<Date, Integer>> toMap() {
            Map<TrafficMonitoringStation, Map<Date, Integer>> result = 
                    new HashMap<TrafficMonitoringStation, Map<Date,Integer>>();
            for(TalliesByStationListAndDateResult dayResult: locIDToStationList.values()){
                for(TrafficMonitoringStation stn: dayResult.stations){
                    // The same map object is put for every station of the group, so changing one
                    // station's map changes them all.
                    result.put( stn, dayResult.daysWithCounts );
                }
            }
            return result;

        }
    }


    public void updateTally( User user, WimnetTally tally) throws Exception {
        // The stored row and its properties are removed by an id range of one, and then the tally
        // is inserted again with the same id.
        deleteTalliesById(user, tally.getLocId(), tally.getId(), tally.getId());
        PsImportTally importer = new PsImportTally(user, this, false, null);
        importer.init(tally.getLocId(), 0, 0);
        try{
            // The insert reuses the tally's own id and location, so the replacement keeps its
            // identity.
            importer.insert(tally, tally.getLocId(), 0, tally.getId());
        }
        finally{
            // beforeClose runs even when the insert throws.
            importer.beforeClose();
        }
    }

    /**
     * Moves every tally whose id lies in the inclusive range at the location by a whole number of
     * hours, writing back both day and hour. Example: hour 22 with hours = +3 becomes hour 1 of
     * the next day. A negative value moves tallies back. Updates run on a second connection
     * because the id list stays open on the first.
     */
    public void shiftTimes( User user, int locid, long fromtallyid, long totallyid, int hours) throws Exception {


        PooledConnection connection1 = getTalliesDB( user );
        PreparedStatement stmt_Get = null;
        ResultSet rs = null;
        try {
            stmt_Get = connection1.prepareStatement( SQL_GET_TALLYTIMES_BYID );
            stmt_Get.setInt( 1, locid );
            connection1.setLong( stmt_Get, 2, fromtallyid );
            connection1.setLong( stmt_Get, 3, totallyid );

            rs = stmt_Get.executeQuery();

            GregorianCalendar gc = TimeUtils.newCalendar();

            PooledConnection connection2 = getTalliesDB( user );
            PreparedStatement stmt_Update = null;
            try {
                stmt_Update = connection2.prepareStatement( SQL_UPDATE_TALLYTIMES_BYID );
                while (rs.next()) { // for each tallyid trapped shift it by the number of hours wanted.
                    gc.setTime( rs.getDate( 2 ) );
                    // The stored hour is added before the shift, so the calendar holds the tally's
                    // real time before it moves.
                    gc.add( Calendar.HOUR_OF_DAY, rs.getInt( 3 ) ); // add first to remove any DST issues		
                    gc.add( Calendar.HOUR_OF_DAY, hours );

                    stmt_Update.setDate( 1, new java.sql.Date( gc.getTimeInMillis() ) );
                    // The new hour is read back from the calendar, so it stays within 0 to 23
                    // while the day carries any overflow.
                    stmt_Update.setInt( 2, gc.get( Calendar.HOUR_OF_DAY ) );
                    stmt_Update.setInt( 3, locid );
                    connection2.setLong( stmt_Update, 4, rs.getLong( 1 ) );

                    stmt_Update.executeUpdate(); // Should be one row
                }
            }
            finally {
                super.release( connection2, stmt_Update, null );
            }
        }
        finally {
            super.release( connection1, stmt_Get, rs );
        }
        
    }

    public void adjustVolumes( User user, int[] locids, long dateFrom, long dateTo, double factor ) throws Exception {

        // Each location borrows and releases its own pooled connection inside the loop.
        for ( int i = 0; i < locids.length; i += 1 ) {

            PooledConnection connection1 = getTalliesDB( user );
            PreparedStatement stmt_Update = null;
            try {
                // the update is prepared but not executed
                stmt_Update = connection1.prepareStatement( SQL_UPDATE_TALLYVOLS_BYDATE );
                // Parameter 1 is the multiplier applied to tally_num in the SQL text. Parameter 2
                // is the location, and 3 and 4 are the date bounds.
                stmt_Update.setDouble( 1, factor );
                stmt_Update.setInt( 2, locids[i] );
                connection1.setLong( stmt_Update, 3, dateFrom );
                connection1.setLong( stmt_Update, 4, dateTo );
            }
            finally {
                super.release( connection1, stmt_Update, null );
            }

        }

    }

    // one tally or many tallies can be obtained with this request
    public PsExportTallies getProducer( TrafficMonitoringStation station, WimnetProgressMeter meter) throws Exception {
        // The station overload forwards the station's isTalliesOnly flag. The other overloads pass
        // a fixed true or false.
        return new PsExportTallyImpl(this, station.getLoggingPositions().toArray(),station.isTalliesOnly(), meter);
    }
    
     
    /**
     * Gets a PsExportTallies object to export the tally vehicle records to output. The returned object should
     * be closed when the export is complete to free up any resources.
     *
     * @param locids   The location ids.
     * @param meter    The WimnetProgressMeter to indicate progress and cancellation or null.
     *
     * @return The PsExportTallies object.
     *
     * @throws Exception is thrown if there is an error.
     */
    public PsExportTallies getProducer( int[] locids, WimnetProgressMeter meter) throws Exception {
        // The returned exporter should be closed by the caller to return its resources.
        return new PsExportTallyImpl(this, locids, true, meter);
    }

    /**
     * Gets a PsExportTallies object to export the tally vehicle records to output. The returned object should
     * be closed when the export is complete to free up any resources.
     *
     * @param locid    The location id.
     * @param meter    The WimnetProgressMeter to indicate progress and cancellation or null.
     *
     * @return The PsExportTallies object.
     *
     * @throws Exception is thrown if there is an error.
     */
    @Override
    public PsExportTallies getProducer( int locid, WimnetProgressMeter meter ) throws Exception {
        // Single-location overload, wrapped as a one-element array.
        return new PsExportTallyImpl(this, new int[]{locid}, false, meter);
    }

    public VehicleConsumer getConsumer(
            final User user,
            final int locid,
            final boolean includeTags, 
            WimnetProgressMeter.MeterCounter meter) throws Exception {
        // The importer is given the user and the includeTags flag, and this object as its store.
        return new PsImportTally(user, this, includeTags, meter);
    }

    public String toString(){
        return "PsVehicleTallies";
    }

    /*
    ////////////////////////////////////////////////////////////////////////
    // Producer for for tag consumers
    ////////////////////////////////////////////////////////////////////////
    */
    
     private class TallyTagConsumerImpl implements TagConsumer{

        /**
         * Owned from construction until close. Every tag write reuses the statement prepared on
         * this connection.
         */
        private PooledConnection m_Connection;

        private PreparedStatement stmt_Tag = null;
        /**
         * Counts executed updates, whether or not a row matched.
         */
        private int tagsMade = 0;
        private PsVehicleTalliesDB ps;
        private int locid;
        /**
         * Complete constructor.
         * @throws Exception
         */
        public TallyTagConsumerImpl(int locid, User user, PsVehicleTalliesDB ps) throws Exception {

            this.locid = locid;
            m_Connection = ps.getTalliesDB(user);

            try {
                // If preparing fails, the connection is released before the exception is rethrown,
                // because no object exists whose close could release it.
                stmt_Tag = m_Connection.prepareStatement( QueryStringResource.getQuery( 117 ) );
            }
            catch ( Exception ex ) {
                ps.release( m_Connection, null, null );
                throw ex;
            }
            this.ps = ps;
        }
        
        public void tag(long tallyid, int newTag, int currentTag, boolean tagOrUntag) throws Exception {
            // The caller supplies the current tag bits, so no read is needed. TrafficTag combines
            // them with the new tag before the whole value is written.
            TrafficTag tt = new TrafficTag(currentTag);
            tt.setTag(newTag, tagOrUntag);
            setToTag(tallyid, tt.getData());
        }

        public void tag(long tallyid, int tagid, boolean tagOrUntag) throws Exception {
            // A negative tag id is ignored without any database access.
            if(tagid < 0)
                return;
            
            // Reads the stored tag through getTally, which borrows its own connections. An unknown
            // tally is ignored.
            WimnetTally wt = ps.getTally(locid, tallyid);
            if (wt == null)
                return;
            
            int oldValue = wt.getTransmetrictag();
            TrafficTag tt = new TrafficTag(oldValue);
            tt.setTag(tagid, tagOrUntag);
            setToTag(tallyid, tt.getData());
        }

        public void setToTag(long tallyid, int tagid) throws Exception {

            
            stmt_Tag.setInt(1, tagid);
            stmt_Tag.setInt(2, locid);
            // The whole tag value replaces the stored one. The tally id is bound as an int.
            stmt_Tag.setInt(3, (int)tallyid);
            
            stmt_Tag.executeUpdate();

            // Incremented after every executed update, so it counts calls rather than changed
            // rows.
            this.tagsMade++;
        }


        public void close() {
            // Releases through the PsVehicleTalliesDB given at construction. After this the
            // consumer must not be used again.
            ps.release( m_Connection, stmt_Tag, null );
        }

        public int numberOfTags() {
            return tagsMade;
        }
        
        public String toString(){
            return "TallyTagConsumerImpl";
        }
    }

}
