/*
 * Stores time filter groups and their dated rules in the TF_GROUPS, TF_SECONDARY and TF_EVENTS
 * tables through pooled JDBC connections. init registers every SQL text under a numeric index and
 * must run before any other method, since each one fetches its statement with getQuery. Groups of
 * level WORLD, LOCATION, STATION or STATIONGROUP keep rules as TF_EVENTS rows keyed by group name
 * and object id, while SECONDARY groups list primary groups through TF_SECONDARY. Reads turn
 * TF_EVENTS rows into day rules with toDayRule, and getHierarchyForLocation follows secondary
 * links down to primary groups and merges every rule set that applies into one filter.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic._migration.Migrate12to13;
import com.wellalin.traffic.common.SiteGroupList;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterDayRule;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeFilterRule;
import com.wellalin.traffic.common.TimeFilterXMLWriter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandardPsTimeFilters2 extends PsBase implements PsTimeFilters {

    /**
     * SQL text strings
     */
    private String[] sqls = new String[100];

    @Override
    public void init(WimnetServiceImpl s) throws Exception {
        this.service = s;

        // Column order shared by every TF_EVENTS select here; toDayRule reads columns 1 to 5 by
        // position, so changing this list means changing toDayRule too.
        final String TF_EVENTS_FIELDS = "id, object_id, description, date_starting, date_ending";

        // The {0} is not a JDBC parameter: getForStationsInList replaces it in the text with a
        // comma list of site ids before preparing the statement.
        addQuery(77, "SELECT " + TF_EVENTS_FIELDS + " FROM TF_EVENTS WHERE tf_groupname = ? AND date_starting = ? AND object_id IN ({0}) ORDER BY object_id");
        addQuery(78, "DELETE FROM TF_EVENTS WHERE tf_groupname = ? AND date_starting = ? AND object_id = ?");
        addQuery(79, "UPDATE TF_EVENTS SET description = ? WHERE id = ?");

        addQuery(80, "INSERT INTO TF_GROUPS (tf_level, tf_name, tf_desc, tf_owner) VALUES (?, ?, ?, ?)");
        addQuery(81, "INSERT INTO TF_SECONDARY (id, primary_set, secondary_set) VALUES (?, ?, ?)");
        addQuery(82, "SELECT tf_level, tf_name, tf_desc, tf_owner FROM TF_GROUPS WHERE tf_name = ?");
        addQuery(83, "INSERT INTO TF_EVENTS (id, tf_groupname, object_id, description, date_starting, date_ending) VALUES (?, ?, ?, ?, ?, ?)");
        addQuery(84, "DELETE FROM TF_EVENTS WHERE object_id = ?");
        addQuery(85, "DELETE FROM TF_EVENTS WHERE tf_groupname = ?");

        addQuery(86, "DELETE FROM TF_SECONDARY WHERE secondary_set = ?");
        addQuery(87, "DELETE FROM TF_GROUPS WHERE tf_name = ?");

        addQuery(76, "SELECT secondary_set FROM TF_SECONDARY WHERE primary_set = ?");
        addQuery(88, "SELECT primary_set FROM TF_SECONDARY WHERE secondary_set = ?");
        addQuery(89, "SELECT tf_level, tf_name, tf_desc, tf_owner FROM TF_GROUPS");
        addQuery(90, "SELECT tf_name, tf_desc, tf_owner FROM TF_GROUPS WHERE tf_level = ?");

        addQuery(91, "SELECT " + TF_EVENTS_FIELDS + " FROM TF_EVENTS WHERE tf_groupname = ? AND object_id = ?");
        addQuery(92, "SELECT " + TF_EVENTS_FIELDS + " FROM TF_EVENTS WHERE tf_groupname = ?");
        addQuery(93, "UPDATE TF_GROUPS SET tf_desc = ? WHERE tf_name = ?");
        addQuery(94, "SELECT " + TF_EVENTS_FIELDS + " FROM TF_EVENTS WHERE tf_groupname = ? AND date_starting = ? ORDER BY object_id");
        // Removes only rules lying wholly inside the range, so a rule that starts before the lower
        // bound or ends after the upper bound is kept.
        addQuery(95, "DELETE FROM TF_EVENTS WHERE tf_groupname = ? AND date_starting >= ? AND date_ending <= ? AND object_id = ?");
        addQuery(96, "SELECT tf_level, tf_name, tf_desc, tf_owner FROM TF_GROUPS WHERE tf_desc = ?");
        addQuery(97, "SELECT " + TF_EVENTS_FIELDS + " FROM TF_EVENTS WHERE tf_groupname = ? ORDER BY object_id, date_starting, description");
        addQuery(98, "SELECT " + TF_EVENTS_FIELDS + " FROM TF_EVENTS WHERE tf_groupname = ? AND object_id = ? AND date_starting >= ? AND date_ending <= ?");
        addQuery(99, "SELECT " + TF_EVENTS_FIELDS + " FROM TF_EVENTS WHERE tf_groupname = ? AND object_id = ? AND date_starting = ?");

        // Runs a real query against TF_GROUPS so that a table still in the old layout makes init
        // throw at once; the returned list is discarded.
        getAllGroups(); // No output, but will cause an exception if table must be upgraded
    }

    /**
     * Migrate database to the new structure for tf_groups
     */
    private void migrateDatabase() throws Exception {

        try {
            // Any exception from this probe starts the schema migration, and exceptions from the
            // migration itself propagate to the caller.
            getAllGroups(); // No output, but will cause an exception if table must be upgraded
        } catch (Exception ex) {
            Migrate12to13 migration = new Migrate12to13();
            migration.migrateJustTimeFilterSchema();
        }

    }

    /**
     * The index must be below 100, the size of sqls.
     */
    private void addQuery(int index, String sql) {
        sqls[index] = sql;
    }

    private String getQuery(int index) {
        return sqls[index];
    }

    /**
     * Inserts the TF_GROUPS row, then, for a secondary group, one TF_SECONDARY row per primary
     * input name, linking that primary to this group's name. The two steps use separate
     * connections taken one after the other, and the method returns -1 whatever was inserted.
     */
    @Override
    public int newGroup(User addUser, TimeFilterGroup tfg) throws Exception {
        PooledConnection conn = super.getHomeConnection(addUser);
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(getQuery(80));
            ps.setString(1, tfg.getLevel().toString());
            ps.setString(2, tfg.getName());
            ps.setString(3, tfg.getDescription());
            ps.setString(4, tfg.getOwner());
            ps.executeUpdate();
        } finally {
            release(conn, ps, null);
        }


        // A secondary group with an empty primary input array inserts no link rows.
        if (tfg.getLevel().isSecondary()) {
            PooledConnection conn2 = getHomeConnection(addUser);
            PreparedStatement ps2 = null;
            try {
                ps2 = conn2.prepareStatement(getQuery(81));
                for (int i = 0; i < tfg.getPrimaryinputs().length; i++) {
                    // Each link row takes its own id from the gen_loc_id generator on this
                    // connection, the same generator that add, setForStation and importAll use for
                    // rule ids.
                    int nextId = generateInt_KLUDGE(conn2, "gen_loc_id", 1);
                    ps2.setInt(1, nextId);
                    ps2.setString(2, tfg.getPrimaryinputs()[i]);
                    ps2.setString(3, tfg.getName());
                    ps2.executeUpdate();
                }
            } finally {
                release(conn2, ps2, null);
            }
        }

        return -1;
    }


    /**
     * Loads a group by exact name and, for a secondary group, rebuilds its primary input names
     * from TF_SECONDARY. When no row matches it throws through ThrowWimnetException, and add,
     * update, deleteGroup and importAll depend on that exception to learn that a group is missing.
     */
    @Override
    public TimeFilterGroup getGroup(String filterGroupName) throws Exception {
        PooledConnection conn = getHomeConnection(null);
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = conn.prepareStatement(getQuery(82));
            ps.setString(1, filterGroupName);
            rs = ps.executeQuery();
            if (rs.next()) {
                TimeFilterGroup tfp = new TimeFilterGroup();
                tfp.setLevel(rs.getString(1));
                tfp.setName(rs.getString(2));
                tfp.setDescription(rs.getString(3));
                tfp.setOwner(rs.getString(4));
                // getPrimaryInstances calls getGroup for each linked name while this connection
                // and result set are still open, so each level of nesting holds one more pooled
                // connection until it returns.
                if (tfp.getLevel().isSecondary()) {
                    TimeFilterGroup[] prots = getPrimaryInstances(filterGroupName);
                    String[] inputs = new String[prots.length];
                    for (int i = 0; i < prots.length; i++) {
                        inputs[i] = prots[i].getName();
                    }
                    tfp.setPrimaryinputs(inputs);
                }
                return tfp;
            }
        } finally {
            release(conn, ps, rs);
        }

        ThrowWimnetException.timeFilterDoesNotExist("", filterGroupName);
        return null;  // Does not reach this line - Exception thrown above
    }

    /**
     * Loads a group the same way as getGroup but matches on tf_desc; if several groups share a
     * description, only the first row returned is used, and the query sets no order.
     */
    @Override
    public TimeFilterGroup getGroupByDescription(String description) throws Exception {
        PooledConnection conn = getHomeConnection(null);
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = conn.prepareStatement(getQuery(96));
            ps.setString(1, description);
            rs = ps.executeQuery();
            if (rs.next()) {
                TimeFilterGroup tfp = new TimeFilterGroup();
                tfp.setLevel(rs.getString(1));
                tfp.setName(rs.getString(2));
                tfp.setDescription(rs.getString(3));
                tfp.setOwner(rs.getString(4));
                if (tfp.getLevel().isSecondary()) {
                    TimeFilterGroup[] prots = getPrimaryInstances(tfp.getName());
                    String[] inputs = new String[prots.length];
                    for (int i = 0; i < prots.length; i++) {
                        inputs[i] = prots[i].getName();
                    }
                    tfp.setPrimaryinputs(inputs);
                }
                return tfp;
            }
        } finally {
            release(conn, ps, rs);
        }

        ThrowWimnetException.timeFilterDoesNotExist("", description);
        return null; // Does not reach this line because of above exception
    }

    /**
     * Looks up the filter's group first, so an unknown group name throws before anything is
     * written, and hands the stored group to the filter before its rules are inserted.
     */
    @Override
    public void add(User addUser, TimeFilter tf) throws Exception {
        TimeFilterGroup tfp = getGroup(tf.getFilterGroupName());
        tf.updateFilterGroup(tfp);
        add(addUser, tfp, tf);
    }

    /**
     * Inserts every rule of the filter as a new TF_EVENTS row, using one connection and one
     * statement. Each rule is changed in place to carry the group name, group level and the
     * filter's object id, so the caller's rule objects keep these values afterwards.
     */
    private void add(User addUser, TimeFilterGroup tfp, TimeFilter tf) throws Exception {
        PooledConnection conn = getHomeConnection(addUser);
        PreparedStatement us = null;
        try {
            us = conn.prepareStatement(getQuery(83));
            for (TimeFilterRule tfr : tf) {
                int nextId = generateInt_KLUDGE(conn, "gen_loc_id", 1);
                tfr.setFilterGroup(tfp.getName(), tfp.getLevel());
                tfr.setObjectId(tf.getObjectId());
                insertRule(nextId, tfr, us);
            }
        } finally {
            release(conn, us, null);
        }
    }

    /**
     * Binds parameters in the column order of query 83, so the statement must be prepared from
     * that query; the start and end millisecond values become SQL dates, and each call executes
     * one insert.
     */
    private void insertRule(int pk, TimeFilterRule tfr, PreparedStatement ps) throws Exception {
        ps.setInt(1, pk);
        ps.setString(2, tfr.getFilterGroupName());
        ps.setString(3, tfr.getObjectId());
        ps.setString(4, tfr.getDescription());
        ps.setDate(5, new java.sql.Date(tfr.getStarting()));
        ps.setDate(6, new java.sql.Date(tfr.getEnding()));
        ps.executeUpdate();
    }

    /**
     * Binds and runs query 95 on a statement that the caller prepared and will release, deleting
     * the object's rules that start on or after from and end on or before to, and returns the
     * number of rows removed.
     */
    private int deleteByObjectId(User owner, String timeFilterName, String objectId, java.util.Date from, java.util.Date to, PreparedStatement us1) throws Exception {
        us1.setString(1, timeFilterName);
        us1.setDate(2, new java.sql.Date(from.getTime()));
        us1.setDate(3, new java.sql.Date(to.getTime()));
        us1.setString(4, objectId);
        return us1.executeUpdate();
    }

    /**
     * Replaces an object's rules within a date range. The group is loaded first, so a missing
     * group throws before anything is deleted; then the matching rules are deleted, and only after
     * that connection is released is newTf inserted, carrying objectId on the filter and on each
     * of its rules.
     */
    @Override
    public void update(User owner, String timeFilterGroupName, TimeFilter newTf, java.util.Date from, java.util.Date to, String objectId) throws Exception {
        TimeFilterGroup tfp = getGroup(timeFilterGroupName);
        newTf.setObjectId(objectId);
        PooledConnection conn = getHomeConnection(owner);
        PreparedStatement ps = null;
        try {
            String SQL = getQuery(95);
            ps = conn.prepareStatement(SQL);
            deleteByObjectId(owner, timeFilterGroupName, objectId, from, to, ps);

        } finally {
            super.release(conn, ps, null);
        }
        add(owner, tfp, newTf);
    }

    /**
     * Deletes every TF_EVENTS row for this object id in every group, because the query has no
     * condition on group name or level.
     */
    @Override
    public void deleteByObjectId(User addUser, TimeFilterGroupLevel level, String objectid) throws Exception {
        PooledConnection conn = getHomeConnection(addUser);

        PreparedStatement us1 = null;
        try {
            us1 = conn.prepareStatement(getQuery(84));
            us1.setString(1, objectid);
            us1.executeUpdate();
        } finally {
            release(conn, us1, null);
        }
    }

    /**
     * Deletes all rules of the named group and leaves its TF_GROUPS row in place.
     */
    @Override
    public void deleteByGroup(User addUser, String filterGroup) throws Exception {
        PooledConnection conn = getHomeConnection(addUser);
        PreparedStatement us1 = null;
        try {
            us1 = conn.prepareStatement(getQuery(85));
            us1.setString(1, filterGroup);
            us1.executeUpdate();
            us1.close();
        } finally {
            super.release(conn, us1, null);
        }
    }

    /**
     * A group with a primary level loses its rules, while for any other level only the
     * TF_SECONDARY rows naming it as the secondary are removed. In both branches the TF_GROUPS row
     * is deleted last, on a fresh connection.
     */
    @Override
    public void deleteGroup(User addUser, String name) throws Exception {
        TimeFilterGroup tfp = getGroup(name);
        if (tfp.getLevel().isPrimary()) {
            // A non-null name means at least one secondary group lists this group as a primary
            // input, and that case is reported through ThrowWimnetException before anything is
            // deleted.
            String secondaryName = getFirstSecondaryOf(name);
            if (secondaryName != null) {
                ThrowWimnetException.timeFilterPrimaryHasSecondary(name, secondaryName);
            }
            deleteByGroup(addUser, name);
        } else {
            PooledConnection conn = getHomeConnection(addUser);
            PreparedStatement us1 = null;
            try {
                us1 = conn.prepareStatement(getQuery(86));
                us1.setString(1, name);
                us1.executeUpdate();
            } finally {
                release(conn, us1, null);
            }
        }
        PooledConnection conn = getHomeConnection(addUser);
        PreparedStatement us1 = null;
        try {
            us1 = conn.prepareStatement(getQuery(87));
            us1.setString(1, name);
            us1.executeUpdate();
        } finally {
            release(conn, us1, null);
        }
    }

    /**
     * Returns the name from the first TF_SECONDARY row whose primary_set is this group, or null
     * when there is none; deleteGroup uses it only as an existence check.
     */
    private String getFirstSecondaryOf(String primary) throws Exception {
        PooledConnection conn = getHomeConnection(null);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(getQuery(76));
            ps.setString(1, primary);
            rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getString(1);
            }
        } finally {
            release(conn, ps, rs);
        }
        return null;
    }

    /**
     * Resolves every primary group linked to a secondary by loading each one through getGroup, so
     * a stored link to a group name that has no TF_GROUPS row makes this throw. The groups keep
     * the order in which the rows arrive.
     */
    private TimeFilterGroup[] getPrimaryInstances(String secondary) throws Exception {

        ArrayList<TimeFilterGroup> secres = new ArrayList<TimeFilterGroup>();
        PooledConnection conn = getHomeConnection(null);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(getQuery(88));
            ps.setString(1, secondary);
            rs = ps.executeQuery();
            while (rs.next()) {
                TimeFilterGroup sec = getGroup(rs.getString(1));
                secres.add(sec);
            }
        } finally {
            release(conn, ps, rs);
        }

        TimeFilterGroup[] result = new TimeFilterGroup[secres.size()];
        for (int i = 0; i < secres.size(); i++) {
            result[i] = secres.get(i);
        }
        return result;
    }


    /**
     * Returns every group, with primary inputs filled in for secondary ones; each secondary group
     * costs one more query plus one getGroup call per linked primary. init and migrateDatabase
     * also use this as their schema probe.
     */
    @Override
    public List<TimeFilterGroup> getAllGroups() throws Exception {
        PooledConnection conn = getHomeConnection(null);
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<TimeFilterGroup> result = new ArrayList<TimeFilterGroup>();

        try {
            ps = conn.prepareStatement(getQuery(89));
            rs = ps.executeQuery();
            while (rs.next()) {
                TimeFilterGroup tfp = new TimeFilterGroup();
                tfp.setLevel(rs.getString(1));
                tfp.setName(rs.getString(2));
                tfp.setDescription(rs.getString(3));
                tfp.setOwner(rs.getString(4));
                if (tfp.getLevel().isSecondary()) {
                    TimeFilterGroup[] prots = getPrimaryInstances(tfp.getName());
                    String[] inputs = new String[prots.length];
                    for (int i = 0; i < prots.length; i++) {
                        inputs[i] = prots[i].getName();
                    }
                    tfp.setPrimaryinputs(inputs);
                }
                result.add(tfp);
            }
        } finally {
            release(conn, ps, rs);
        }

        return result;
    }

    /**
     * Lists the groups of one level, taking the level from the argument rather than from the row.
     * Unlike getAllGroups, it never fills in primary inputs, even when the level requested is
     * secondary.
     */
    @Override
    public List<TimeFilterGroup> getGroups(TimeFilterGroupLevel level) throws Exception {
        PooledConnection conn = getHomeConnection(null);
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<TimeFilterGroup> result = new ArrayList<TimeFilterGroup>();

        try {
            ps = conn.prepareStatement(getQuery(90));
            ps.setString(1, level.toString());
            rs = ps.executeQuery();
            while (rs.next()) {
                TimeFilterGroup tfp = new TimeFilterGroup();
                tfp.setLevel(level);
                tfp.setName(rs.getString(1));
                tfp.setDescription(rs.getString(2));
                tfp.setOwner(rs.getString(3));
                result.add(tfp);
            }
        } finally {
            release(conn, ps, rs);
        }
        return result;
    }

    /**
     * Not implemented; always returns null.
     */
    @Override
    public TimeFilter[] getByName(String prototypeName) throws Exception {

        return null;
    }

    /**
     * Collects every rule of one object in one group into a TimeFilter built on the stored group.
     * An unknown group name throws, but an existing group with no rules for the object returns
     * null rather than an empty filter.
     */
    @Override
    public TimeFilter getByNameAndObjectId(String prototypeName, String objectId, TimeFilterGroupLevel level) throws Exception {
        TimeFilterGroup tfp = getGroup(prototypeName);

        PreparedStatement ps = null;
        ResultSet rs = null;
        PooledConnection conn = getHomeConnection(null);
        TimeFilter filter = null;
        try {
            String sql91 = getQuery(91);
            ps = conn.prepareStatement(sql91);
            ps.setString(1, prototypeName);
            ps.setString(2, objectId);
            rs = ps.executeQuery();
            while (rs.next()) {
                // The filter is created only on the first row, which is why an empty result set
                // leaves it null.
                if (filter == null) {
                    filter = new TimeFilter(tfp);
                    filter.setObjectId(objectId);
                }
                TimeFilterDayRule r = toDayRule(rs);
                filter.add(r);
            }
        } finally {
            release(conn, ps, rs);
        }
        return filter;
    }

    /**
     * Builds a day rule from one TF_EVENTS row: the start date becomes the rule's day, and the
     * length is the day count that TimeUtils.daysDifference finds between start and end. Both date
     * columns must be non-null, because getTime is called on each.
     */
    private TimeFilterDayRule toDayRule(ResultSet rs) throws SQLException {
        TimeFilterDayRule r = new TimeFilterDayRule();
        r.ID = rs.getLong(1);
        r.setObjectId(rs.getString(2));
        r.setDescription(rs.getString(3));
        Date starting = rs.getDate(4);
        Date ending = rs.getDate(5);
        int daysDiff = TimeUtils.daysDifference(starting.getTime(), ending.getTime());
        r.setDay(starting, daysDiff);
        return r;
    }

    /**
     * Works like getByNameAndObjectId but keeps only rules that start on or after from and end on
     * or before to, both bound from milliseconds through the connection's setDate helper; returns
     * null when no rule matches.
     */
    @Override
    public TimeFilter getByNameObjectIdAndDateRange(String filterGroupName, String objectId, long from, long to, TimeFilterGroupLevel level) throws Exception {
        TimeFilterGroup tfp = getGroup(filterGroupName);

        PreparedStatement ps = null;
        ResultSet rs = null;
        PooledConnection conn = getHomeConnection(null);
        TimeFilter filter = null;
        try {
            String sql = getQuery(98);
            ps = conn.prepareStatement(sql);
            ps.setString(1, filterGroupName);
            ps.setString(2, objectId);
            conn.setDate(ps, 3, from);
            conn.setDate(ps, 4, to);
            rs = ps.executeQuery();
            while (rs.next()) {
                if (filter == null) {
                    filter = new TimeFilter(tfp);
                    filter.setObjectId(objectId);
                }
                TimeFilterDayRule r = toDayRule(rs);
                filter.add(r);
            }
        } finally {
            release(conn, ps, rs);
        }
        return filter;
    }

    /**
     * Returns the rule for one station that starts exactly on from, matching the site id as text
     * against object_id; if several rows match, the first one is returned. When none match,
     * throwRecordNotFound receives a key such as "G:12:86400000" for group G, site 12 and that
     * start value.
     */
    @Override
    public TimeFilterDayRule getForStation(String filterGroupName, int siteID, long from) throws Exception {
        String sql99 = getQuery(99);
        PreparedStatement ps = null;
        ResultSet rs = null;
        PooledConnection conn = getHomeConnection(null);
        try {
            ps = conn.prepareStatement(sql99);
            ps.setString(1, filterGroupName);
            ps.setString(2, Integer.toString(siteID));
            conn.setDate(ps, 3, from);
            rs = ps.executeQuery();
            if (rs.next()) {
                return toDayRule(rs);
            }
        } finally {
            release(conn, ps, rs);
        }
        throwRecordNotFound("TimeFilterRule", filterGroupName + ":" + siteID + ":" + from);
        return null;
    }

    /**
     * Returns the rules of every object in the group that start exactly on from, ordered by object
     * id, and an empty list when there are none.
     */
    @Override
    public List<TimeFilterDayRule> getForStations(String filterGroupName, long from) throws Exception {
        ArrayList<TimeFilterDayRule> result = new ArrayList<TimeFilterDayRule>();

        String sql = getQuery(94);
        PreparedStatement ps = null;
        ResultSet rs = null;
        PooledConnection conn = getHomeConnection(null);
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, filterGroupName);
            conn.setDate(ps, 2, from);
            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(toDayRule(rs));
            }
        } finally {
            release(conn, ps, rs);
        }
        return result;
    }

    /**
     * Works like getForStations but is limited to the given site ids, which are written into the
     * SQL text rather than bound as parameters.
     */
    @Override
    public List<TimeFilterDayRule> getForStationsInList(String filterGroupName, long from, int[] siteIDs) throws Exception {
        ArrayList<TimeFilterDayRule> result = new ArrayList<TimeFilterDayRule>();

        // Builds the IN list text; for the ids {3, 7, 12} it becomes "3, 7, 12".
        StringBuilder siteids = new StringBuilder();
        for (int i = 0; i < siteIDs.length; i++) {
            if (i > 0) {
                siteids.append(", ");
            }
            siteids.append(siteIDs[i]);
        }
        String sql = getQuery(77).replace("{0}", siteids.toString());
        PreparedStatement ps = null;
        ResultSet rs = null;
        PooledConnection conn = getHomeConnection(null);
        try {
            ps = conn.prepareStatement(sql);
            ps.setString(1, filterGroupName);
            conn.setDate(ps, 2, from);
            rs = ps.executeQuery();
            while (rs.next()) {
                result.add(toDayRule(rs));
            }
        } finally {
            release(conn, ps, rs);
        }
        return result;
    }


    /**
     * Inserts one new rule, one day long, for a station at the given date, under a freshly
     * generated id.
     */
    @Override
    public void setForStation(User user, String filterGroupName, int siteID, long date, String description) throws Exception {
        TimeFilterDayRule tfr = new TimeFilterDayRule();
        tfr.setObjectId(siteID);
        // The level is set to STATION here whatever level the named group has stored, and the
        // group itself is never looked up.
        tfr.setFilterGroup(filterGroupName, TimeFilterGroupLevel.STATION);
        tfr.setDescription(description);
        tfr.setDay(date, 1);
        PooledConnection conn = getHomeConnection(user);
        PreparedStatement ps = null;
        try {
            int nextID = generateInt_KLUDGE(conn, "gen_loc_id", 1);
            ps = conn.prepareStatement(getQuery(83));
            insertRule(nextID, tfr, ps);
        } finally {
            release(conn, ps, null);
        }
    }

    /**
     * Changes only the description of the rule with this id and leaves its dates and object
     * untouched. It returns the number of updated rows, so 0 means no rule had that id; the long
     * id is narrowed to int for binding.
     */
    @Override
    public int editForStation(User user, TimeFilterDayRule rule) throws Exception {

        PooledConnection conn = getHomeConnection(user);
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(getQuery(79));
            ps.setString(1, rule.getDescription());
            ps.setInt(2, (int) rule.ID);
            return ps.executeUpdate();
        } finally {
            release(conn, ps, null);
        }
    }

    /**
     * Fetches one group's rules for the id that fits the group's level: siteid for STATION, locid
     * for LOCATION, sgName for STATIONGROUP, and no id for WORLD, which reads every row of the
     * group. It returns null when the needed id is negative or null, or for WORLD when
     * getWorldLevel is false, and otherwise returns a filter even if it holds no rules.
     */
    private TimeFilter getByObjectId(String sgName, int siteid, int locid, boolean getWorldLevel, TimeFilterGroup tfp) throws Exception {

        switch (tfp.getLevel()) {
            case WORLD:
                if (!getWorldLevel) {
                    return null;
                }
                break;
            case LOCATION:
                if (locid < 0) {
                    return null;
                }
                break;
            case STATION:
                if (siteid < 0) {
                    return null;
                }
                break;
            case STATIONGROUP:
                if (sgName == null) {
                    return null;
                }
                break;

        }


        PooledConnection conn = getHomeConnection(null);
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {

            // WORLD uses query 92, which takes only the group name; the other levels use query 91,
            // whose second parameter is the object id as text.
            if (tfp.getLevel() == TimeFilterGroupLevel.WORLD) {
                ps = conn.prepareStatement(getQuery(92));
                ps.setString(1, tfp.getName());
            } else {
                ps = conn.prepareStatement(getQuery(91));
                ps.setString(1, tfp.getName());
                if (tfp.getLevel() == TimeFilterGroupLevel.STATIONGROUP) {
                    ps.setString(2, sgName);
                } else if (tfp.getLevel() == TimeFilterGroupLevel.STATION) {
                    ps.setString(2, Integer.toString(siteid));
                } else if (tfp.getLevel() == TimeFilterGroupLevel.LOCATION) {
                    ps.setString(2, Integer.toString(locid));
                }
            }
            rs = ps.executeQuery();
            TimeFilter result = new TimeFilter(tfp);

            while (rs.next()) {
                if (result == null) {
                    result.setObjectId(rs.getString(2));
                }
                TimeFilterDayRule r = toDayRule(rs);
                result.add(r);
            }
            return result;
        } finally {
            release(conn, ps, rs);
        }
    }

    /**
     * Deletes, for each object id, the group's rules that lie wholly between fromDate and fromDate
     * plus numberOfDays calendar days, reusing one prepared statement. With fromDate at the start
     * of day 10 and numberOfDays 3, the upper bound is the start of day 13, so only rules ending
     * on or before day 13 are removed.
     */
    @Override
    public void clearFilter(User user, String timeFilterGroupName, String[] objectIds, long fromDate, int numberOfDays, WimnetProgressMeter meter) throws Exception {

        GregorianCalendar gc = TimeUtils.newCalendar(fromDate);
        // Adding calendar days rather than milliseconds keeps the upper bound at the same time of
        // day across daylight-saving changes.
        gc.add(GregorianCalendar.DAY_OF_MONTH, numberOfDays);
        java.util.Date from = new java.util.Date(fromDate);
        java.util.Date to = gc.getTime();
        PooledConnection conn = getHomeConnection(user);
        PreparedStatement ps = null;
        try {

            String SQL = getQuery(95);
            ps = conn.prepareStatement(SQL);

            meter.setAddProgressUpdatesToHistory(false);
            // The meter's target is the number of object ids, and progress(i) reports the index
            // just finished, counting from 0.
            meter.setProgressTarget(objectIds.length);
            for (int i = 0; i < objectIds.length; i++) {
                deleteByObjectId(user, timeFilterGroupName, objectIds[i], from, to, ps);
                meter.progress(i);
            }

        } finally {
            super.release(conn, ps, null);
        }
    }

    /**
     * Deletes the time filter day rules of a filter group that start on the given dates for each site.
     *
     * @param user
     * @param filterGroupName
     * @param datesBySiteID   a map of day start dates by siteID
     * @throws Exception
     */
    @Override
    public void clearStationDayFilters(User user, String filterGroupName, Map<Integer, ? extends Set<Long>> datesBySiteID) throws Exception {
        PooledConnection conn = getHomeConnection(user);
        PreparedStatement ps = null;
        try {
            String SQL = getQuery(78);
            ps = conn.prepareStatement(SQL);
            // The group name is bound once and stays set between executions; only the date and the
            // site id change for each delete, so one statement serves every pair.
            ps.setString(1, filterGroupName);
            for (Integer d : datesBySiteID.keySet()) {
                for (Long date : datesBySiteID.get(d)) {
                    ps.setDate(2, new java.sql.Date(date));
                    // Site ids are compared as text against object_id, in the same way that
                    // getForStation matches them.
                    ps.setString(3, Integer.toString(d));
                    ps.executeUpdate();
                }
            }
        } finally {
            release(conn, ps, null);
        }
    }

    /**
     * Changes only the description of the named group; an unknown name updates no rows.
     */
    @Override
    public void editGroup(User user, String groupName, String description) throws Exception {
        PooledConnection conn = getHomeConnection(user);
        PreparedStatement us = null;
        try {
            us = conn.prepareStatement(getQuery(93));
            us.setString(1, description);
            us.setString(2, groupName);
            us.executeUpdate();
        } finally {
            release(conn, us, null);
        }
    }

    /**
     * Pairs one group with the object ids it applies to at a location, and in this code each
     * tuplet holds the single id given to its constructor. The element type depends on the level:
     * getFilter reads STATION and LOCATION ids as Integer and STATIONGROUP ids as String, and
     * WORLD stores null, which is never read; the getters cast every element.
     */
    static class TFGroupTuplet {
        public TimeFilterGroup tfg;
        private List<Object> objectIds = new ArrayList<Object>();

        public int[] getObjectIdsAsInt() {
            int[] result = new int[objectIds.size()];
            for (int i = 0; i < objectIds.size(); i++) {
                result[i] = (Integer) objectIds.get(i);
            }
            return result;
        }

        public String[] getObjectIdsAsString() {
            String[] result = new String[objectIds.size()];
            for (int i = 0; i < objectIds.size(); i++) {
                result[i] = (String) objectIds.get(i);
            }
            return result;
        }


        public TFGroupTuplet(TimeFilterGroup tfg, Object key) {
            this.tfg = tfg;
            objectIds.add(key);
        }
    }

    /**
     * Adds to result the primary filter groups, reached from the named group, that apply to this location id
     */
    private void addFilterGroupsThatApplyToLocation(String filterGroupName, int locid, List<TFGroupTuplet> result) throws Exception {

        // Every name visited, including the primary inputs of secondary groups, goes through
        // getGroup, so an unknown name anywhere in the chain makes the whole lookup throw.
        TimeFilterGroup tfp = getGroup(filterGroupName);

        switch (tfp.getLevel()) {
            case WORLD:
                result.add(new TFGroupTuplet(tfp, null));
                break;
            case STATION:
                TrafficMonitoringStation spn = getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID, locid, true);
                result.add(new TFGroupTuplet(tfp, spn.getId()));
                break;
            case STATIONGROUP:
                spn = getPs().getPsSite().getStation(PsSiteSingleStationSearchKey.BY_LOCID, locid, false);
                SiteGroupList groups = getPs().getPsSitegroup().getPublicStationGroups(spn.getId());
                // A station in no public group adds no tuplet, so this group then adds no rules to
                // the result.
                for (int i = 0; i < groups.size(); i++) {
                    result.add(new TFGroupTuplet(tfp, groups.getGroup(i).getName()));
                }
                break;
            case LOCATION:
                result.add(new TFGroupTuplet(tfp, locid));
                break;
            // SECONDARY adds no tuplet itself but recurses into each primary input, so a primary
            // input that is itself secondary is expanded in the same way.
            case SECONDARY:
                for (int i = 0; i < tfp.getPrimaryinputs().length; i++) {
                    String primaryname = tfp.getPrimaryinputs()[i];
                    addFilterGroupsThatApplyToLocation(primaryname, locid, result);
                }
        }
    }

    /**
     * Loads the rules for each object id in the tuplet and merges them into result, passing false
     * as the second argument to merge. SECONDARY needs no case here, because
     * addFilterGroupsThatApplyToLocation never adds a secondary tuplet.
     */
    private void getFilter(TFGroupTuplet tuplet, TimeFilter result) throws Exception {

        switch (tuplet.tfg.getLevel()) {
            case WORLD:
                result.merge(getByObjectId(null, -1, -1, true, tuplet.tfg), false);
                break;
            case STATION:
                int[] ids = tuplet.getObjectIdsAsInt();
                for (int i = 0; i < ids.length; i++) {
                    result.merge(getByObjectId(null, ids[i], -1, false, tuplet.tfg), false);
                }
                break;
            case STATIONGROUP:
                String[] idstrings = tuplet.getObjectIdsAsString();
                for (int i = 0; i < idstrings.length; i++) {
                    result.merge(getByObjectId(idstrings[i], -1, -1, false, tuplet.tfg), false);
                }
                break;
            case LOCATION:
                ids = tuplet.getObjectIdsAsInt();
                for (int i = 0; i < ids.length; i++) {
                    result.merge(getByObjectId(null, -1, ids[i], false, tuplet.tfg), false);
                }
                break;
        }
    }

    /**
     * Returns null only for a null group name. Otherwise the result is a SECONDARY-level filter
     * named after the requested group, holding the merged rules of every group reached from it and
     * carrying locid as object id, even when no rules apply.
     */
    @Override
    public TimeFilter getHierarchyForLocation(String filterGroupName, int locid) throws Exception {

        if (filterGroupName == null) {
            return null;
        }

        List<TFGroupTuplet> timeFilterGroupsThatApply = new ArrayList<TFGroupTuplet>();
        addFilterGroupsThatApplyToLocation(filterGroupName, locid, timeFilterGroupsThatApply);

        TimeFilter result = new TimeFilter(filterGroupName, TimeFilterGroupLevel.SECONDARY);
        for (int i = 0; i < timeFilterGroupsThatApply.size(); i++) {
            TFGroupTuplet tuplet = timeFilterGroupsThatApply.get(i);
            getFilter(tuplet, result);
        }
        if (result != null) {
            result.setObjectId(locid);
        }
        return result;
    }

    /**
     * Streams the group's rules to receiver, ordered by object id, start date and description.
     * When receiver returns false the export stops, and the count includes that last rule, so
     * stopping on the third rule returns 3.
     */
    @Override
    public int exportAll(String filterGroupName, TimeFilterXMLWriter.ReceiveFilterData receiver) throws Exception {
        int count = 0;
        PreparedStatement ps = null;
        ResultSet rs = null;
        PooledConnection conn = getHomeConnection(null);
        try {
            String sql97 = getQuery(97);
            ps = conn.prepareStatement(sql97);
            ps.setString(1, filterGroupName);
            rs = ps.executeQuery();
            while (rs.next()) {
                count++;
                TimeFilterDayRule r = toDayRule(rs);
                if (!receiver.receive(r)) {
                    return count;
                }
            }
        } finally {
            release(conn, ps, rs);
        }
        return count;
    }


    /**
     * Imports in two phases: for each supplied group, create it when getGroup throws, then clear
     * the rules of the supplied object ids over the supplier's date extent. After that, every rule
     * from nextRule is inserted with a fresh id over one connection. Returns 0 when there are no
     * groups or no rules.
     */
    @Override
    public int importAll(User user, ImportTimeFilterGroupData supplier, WimnetProgressMeter meter) throws Exception {

        TimeFilterGroup[] groups = supplier.getTimeFilterGroups();
        if (groups.length == 0) {
            return 0;
        }

        // Create timeFilterGroups if they don't exist
        for (int i = 0; i < groups.length; i++) {
            try {
                getGroup(groups[i].getName());
            } catch (Exception ex) {
                // newGroup returns -1, which becomes the id of the imported group.
                int tfgId = newGroup(user, groups[i]);
                groups[i].setId(tfgId);
            }
            long[] extents = supplier.getRuleStartEndDates(groups[i].getName());
            // The extent holds the first and last start dates, and adding one makes clearFilter
            // cover the last day as well, so a daysDifference of 2 clears 3 days counted from
            // extents[0].
            int numberOfDays = TimeUtils.daysDifference(extents[0], extents[1]) + 1;
            String[] objectIds = supplier.getObjectIds(groups[i].getName());
            meter.action("Clearing old rules: " + groups[i].getName(), Integer.toString(objectIds.length));
            clearFilter(user, groups[i].getName(), objectIds, extents[0], numberOfDays, meter);
        }
        meter.action("Adding new rules", Integer.toString(supplier.numberOfRules()));
        meter.setProgressTarget(supplier.numberOfRules());

        // The first rule is fetched before a connection is taken, so an empty supplier returns
        // without opening one; its groups have already been created and cleared by then.
        TimeFilterRule rule = supplier.nextRule();
        if (rule == null) {
            return 0;
        }
        int count = 1;
        PooledConnection conn = getHomeConnection(user);
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(getQuery(83));
            while (rule != null) {

                int nextId = generateInt_KLUDGE(conn, "gen_loc_id", 1);
                insertRule(nextId, rule, ps);
                count++;
                meter.progress(count);
                rule = supplier.nextRule();
            }

        } finally {
            super.release(conn, ps, null);
        }
        return count;
    }

    @Override
    public PsTimeFilterReports getReports() {
        // Builds a new report object bound to this store on every call.
        return new PsTimeFilterReportsImpl(this);
    }

    @Override
    public String toString() {
        return "PsTimeFilters2";
    }

}
