/*
 * Runs report queries and duplicate removal over the tf_events table, using connections and
 * helpers from a StandardPsTimeFilters2 parent. Each public method takes a home connection, binds
 * its parameters into a prepared statement, and hands the connection, statement and result set
 * back to parent.release in a finally block. The reports narrow down in steps: counts per filter
 * group, then per object within a group, then per date within an object. getMinMaxID and
 * removeDuplicates then work on one date.
 */
package com.wellalin.traffic.ps;

import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

class PsTimeFilterReportsImpl implements PsTimeFilterReports {

    /**
     * The parent supplies connections, resource release and exception reporting for every query
     * here.
     */
    private StandardPsTimeFilters2 parent;

    protected PsTimeFilterReportsImpl(StandardPsTimeFilters2 ps) {
        this.parent = ps;
    }


    @Override
    public List<TFCount> getEventCountsByFiltername() throws Exception {
        ArrayList<TFCount> result = new ArrayList<TFCount>();

        PooledConnection conn = parent.getHomeConnection(null);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // COUNT(object_id) skips rows whose object_id is null, so those events are not
            // counted.
            String sql = "SELECT tf_groupname, count(object_id) "
                   + "FROM tf_events "
                   + "GROUP BY tf_groupname ORDER BY tf_groupname";

            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();

            while (rs.next()) {
                TFCount o = new TFCount();
                o.tfname = rs.getString(1);
                o.count = rs.getInt(2);
                result.add(o);
            }
        }
        finally {
            parent.release(conn, ps, rs);
        }

        return result;
    }

    @Override
    public List<TFObjectCount> getEventCountsByObject(String tfname) throws Exception {
        ArrayList<TFObjectCount> result = new ArrayList<TFObjectCount>();

        PooledConnection conn = parent.getHomeConnection(null);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT object_id, count(object_id) "
                   + "FROM tf_events "
                   + "WHERE tf_groupname = ? "
                   + "GROUP BY object_id ORDER BY object_id";

            ps = conn.prepareStatement(sql);
            ps.setString(1, tfname);
            rs = ps.executeQuery();

            while (rs.next()) {
                TFObjectCount o = new TFObjectCount();
                o.object_id = rs.getInt(1);
                o.count = rs.getInt(2);
                result.add(o);
            }
        }
        finally {
            parent.release(conn, ps, rs);
        }

        return result;
    }

    @Override
    public List<TFDateCount> getEventCountsByDate(String tfname, int objID, int minCount) throws Exception {
        ArrayList<TFDateCount> result = new ArrayList<TFDateCount>();

        PooledConnection conn = parent.getHomeConnection(null);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // HAVING uses a strict greater-than, so minCount 1 returns only dates with two or more
            // events, which are the candidates for duplicate removal.
            String sql = "SELECT date_starting, COUNT(date_starting) "
                   + "FROM tf_events "
                   + "WHERE tf_groupname = ? AND object_id = ? "
                   + "GROUP BY date_starting "
                   + "HAVING COUNT(date_starting) > ? "
                   + "ORDER BY date_starting";

            ps = conn.prepareStatement(sql);
            ps.setString(1, tfname);
            ps.setInt(2, objID);
            ps.setInt(3, minCount);
            rs = ps.executeQuery();

            while (rs.next()) {
                TFDateCount o = new TFDateCount();
                // The date is kept as epoch milliseconds. minID and maxID stay 0 in these rows.
                o.date = rs.getDate(1).getTime();
                o.count = rs.getInt(2);
                result.add(o);
            }
        }
        finally {
            parent.release(conn, ps, rs);
        }

        return result;
    }

    @Override
    public TFDateCount getMinMaxID(String tfname, int objID, long date_starting) throws Exception {
        PooledConnection conn = parent.getHomeConnection(null);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // An aggregate with no GROUP BY returns exactly one row, so when nothing matches, MIN
            // and MAX are SQL NULL, getInt turns them into 0, and the count is 0.
            String sql = "SELECT MIN(id), MAX(id), COUNT(id) "
                   + "FROM tf_events "
                   + "WHERE tf_groupname = ? AND object_id = ? AND date_starting = ?";

            ps = conn.prepareStatement(sql);
            ps.setString(1, tfname);
            ps.setInt(2, objID);
            // The date is bound from milliseconds through the connection's own setDate helper, the
            // same way in every date query here.
            conn.setDate(ps, 3, date_starting);
            rs = ps.executeQuery();

            if (rs.next()) {
                TFDateCount o = new TFDateCount();
                o.date = date_starting;
                o.minID = rs.getInt(1);
                o.maxID = rs.getInt(2);
                o.count = rs.getInt(3);
                return o;
            }
        }
        finally {
            parent.release(conn, ps, rs);
        }
        // Runs after the finally block has released the resources, only when the query gave no
        // row.
        parent.throwException("Record not found", tfname +" "+ objID);
        return null;
    }

    @Override
    public int removeDuplicates(String tfname, int objID, long date_starting, int keep_event_id) throws Exception {
        PooledConnection conn = parent.getHomeConnection(null);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Ensures the event to keep exists before deleting the others
            getEvent(conn, tfname, objID, date_starting, keep_event_id);

            // Deletes every other event for the same group, object and date. For example, if
            // getMinMaxID reports ids 10 to 14 with a count of 5, keeping id 10 deletes 4 rows and
            // returns 4.
            String sql = "DELETE FROM tf_events "
                   + "WHERE tf_groupname = ? AND object_id = ? AND date_starting = ? AND id <> ?";

            ps = conn.prepareStatement(sql);
            ps.setString(1, tfname);
            ps.setInt(2, objID);
            conn.setDate(ps, 3, date_starting);
            ps.setInt(4, keep_event_id);
            return ps.executeUpdate();
        }
        finally {
            // rs is never assigned in this method, so it is passed as null.
            parent.release(conn, ps, rs);
        }
    }

    /**
     * Uses the caller's connection so the check and the DELETE run on the same connection. It
     * throws through the parent when the event is missing, which stops the DELETE from running.
     */
    private String getEvent(PooledConnection conn, String tfname, int objID, long date_starting, int event_id) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT description "
                   + "FROM tf_events "
                   + "WHERE tf_groupname = ? AND object_id = ? AND date_starting = ? AND id = ?";

            ps = conn.prepareStatement(sql);
            ps.setString(1, tfname);
            ps.setInt(2, objID);
            conn.setDate(ps, 3, date_starting);
            ps.setInt(4, event_id);
            rs = ps.executeQuery();

            if (rs.next()) return rs.getString(1);
        }
        finally {
            // Passes a null connection so only this statement and result set are released, and the
            // caller's connection stays open for the DELETE.
            parent.release(null, ps, rs);
        }
        parent.throwException("Record not found", event_id);
        return null;
    }

}
