/*
 * Copies one year's publication rows into the annualstats_unrounded table, and reads and rewrites
 * per-station annual and monthly values in the annualstats table. Each operation borrows a pooled
 * connection from the owning StandardPsPublications2 for the stored user and returns it through
 * that object in a finally block. The SQL is kept in an array built by the constructor and picked
 * by index through getQuery. checkMigrate creates the table and its unique index when a count
 * query on it fails, and has to run before the table is used.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.filters.VehicleFilter;
import com.wellalin.traffic.publish.PublishedAnnualRecord;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds one year and one user; every query method works on that year, except copyBackAndRound2,
 * which takes its own.
 */
public class StandardPsPublications2Raw implements PsPublications.PsStationPublications2Raw {
    private StandardPsPublications2 psPub;
    /**
     * Statements by index, filled once in the constructor and read through getQuery by this class
     * and by TableMigration.
     */
    private final String[] sql;
    final static String TABLE_NAME = "annualstats_unrounded";
    private final int year;
    private final User user;

    protected StandardPsPublications2Raw(StandardPsPublications2 psPub, User user, int year ) {
        this.psPub = psPub;
        this.sql = new String[10];
        // STANDARD_PROPS gives the column order shared by the select, the 22 insert placeholders
        // and the index-by-index copy loop in copyYearFromExistingPubs.
        sql[0] = "SELECT " + psPub.STANDARD_PROPS + " FROM " + TABLE_NAME + " WHERE asyear = ?";
        sql[1] = "INSERT INTO " + TABLE_NAME + " (" + psPub.STANDARD_PROPS + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        sql[2] = "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE asyear = ?";
        // TableMigration.tableExists treats any failure to run this query as a missing table.
        sql[3] = "SELECT COUNT(*) FROM " + TABLE_NAME; // ensure table exists
        sql[4] = "DELETE FROM " + TABLE_NAME + " WHERE asyear = ?";
        // Only rows with locid -1 are read; getStationStat reads the columns by position, station
        // id first, then asvalue, then m01 to m12.
        sql[5] = "SELECT stationid, asvalue, m01, m02, m03, m04, m05, m06, m07, m08, m09, m10, m11, m12 FROM annualstats" +
            " WHERE asyear = ? and asproperty = ? and locid = -1";
        // Placeholders run as 13 values (annual, then January to December), then year, station id
        // and property; updateStationStat binds them in this order.
        sql[6] = "UPDATE annualstats set asvalue = ?, m01 = ?, m02 = ?, m03 = ?, m04 = ?, " +
            "m05 = ?, m06 = ?, m07 = ?, m08 = ?, m09 = ?, m10 = ?, m11 = ?, m12 = ? " +
            "WHERE asyear = ? and stationid = ? and asproperty = ? and locid = -1";

        this.year = year;
        this.user = user;
    }

    protected static void checkMigrate(StandardPsPublications2 psPub) throws Exception {
        // Built with year 0 and a null user; migration only uses getConnection and release, so the
        // null user is passed to psPub.getConnection.
        StandardPsPublications2Raw psRaw = new StandardPsPublications2Raw(psPub, null, 0 ); // instance used only for table migration
        com.wellalin.traffic.ps.StandardPsPublications2Raw.TableMigration migration = new TableMigration(psRaw);
        migration.checkMigrate();
    }

    protected String getQuery(int id) {
        return sql[id];
    }


    /**
     * Counts this year's rows in the unrounded table.
     */
    public int getNumberOfRecordsForYear() throws Exception {

        PooledConnection conn = psPub.getConnection(user);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(getQuery(2));
            ps.setInt(1, year);
            rs = ps.executeQuery();
            // COUNT(*) normally yields one row; this guard returns 0 if it yields none.
            if (!rs.next()) {
                return 0;
            }
            int result = rs.getInt(1);
            return result;
        } finally {
            psPub.release(conn, ps, rs);
        }
    }


    /**
     * Deletes every row of this year so that copying the year again does not collide with the
     * unique index on year, station, locid and property made in createTable.
     */
    public void clearExistingData() throws Exception {

        PooledConnection conn = getConnection();
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(getQuery(4));
            ps.setInt(1, year);
            ps.execute();
        } finally {
            this.release(conn, ps, null);
        }
    }


    /**
     * Uses two connections so the select's result set stays open while inserts run on the other;
     * returns the number of rows inserted, 0 if the select finds none.
     */
    public int copyYearFromExistingPubs() throws Exception {
        int result = 0;
        PooledConnection selectConn = getConnection();
        PooledConnection insertConn = getConnection();
        PreparedStatement psSelect = null;
        ResultSet rsSelect = null;
        PreparedStatement psInsert = null;
        try {
            psSelect = selectConn.prepareStatement(psPub.getQuery(52)); // select payload for year
            psInsert = insertConn.prepareStatement(getQuery(1)); // insert payload into table
            psSelect.setInt(1, year);
            rsSelect = psSelect.executeQuery();
            // Column i of the select is bound to placeholder i, so psPub query 52 must return
            // columns in STANDARD_PROPS order.
            while (rsSelect.next()) {
                int idx = 1;
                // Columns 1, 2, 4 and 8 go through getInt, which turns SQL NULL into 0; columns 6,
                // 7 and 11 to 22 go through getObject and setObject, so the driver's value passes
                // as read.
                psInsert.setInt(idx, rsSelect.getInt(idx));
                idx++;
                psInsert.setInt(idx, rsSelect.getInt(idx));
                idx++;
                psInsert.setString(idx, rsSelect.getString(idx));
                idx++;
                psInsert.setInt(idx, rsSelect.getInt(idx));
                idx++;
                psInsert.setString(idx, rsSelect.getString(idx));
                idx++;
                psInsert.setObject(idx, rsSelect.getObject(idx));
                idx++;
                psInsert.setObject(idx, rsSelect.getObject(idx));
                idx++;
                psInsert.setInt(idx, rsSelect.getInt(idx));
                idx++;
                psInsert.setString(idx, rsSelect.getString(idx));
                idx++;
                psInsert.setString(idx, rsSelect.getString(idx));
                idx++;
                // Binds columns 11 to 21; the loop exits with idx at 22, which the next line
                // binds.
                for ( ; idx < 22; idx++) {
                    psInsert.setObject(idx, rsSelect.getObject(idx));
                }
                psInsert.setObject(idx, rsSelect.getObject(idx));
                psInsert.executeUpdate();
                idx++;
                result++;
            }
        } finally {
            // Nested so the insert connection is still released if releasing the select one
            // throws.
            try {
                this.release(selectConn, psSelect, rsSelect);
            } finally {
                this.release(insertConn, psInsert, null);
            }
        }
        return result;
    }

    /**
     * Returns a map of all station's annual and monthly values for the given statistic for the objects year.
     * @param stat the string "identifier" of the statistic.
     * @return a Map where key=stationid and value is a PublicationPayloadOneAndMonthsValue holding the annual
     * value and the twelve monthly values m01 to m12.
     * @throws Exception
     */
    public Map<String, PublicationPayload> getStationStat(String stat) throws Exception {
        // Keyed by station id; a station repeated in the result keeps its last row, and no rows
        // gives an empty map.
        HashMap<String, PublicationPayload> map = new HashMap<>();
        PooledConnection conn = getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(getQuery(5));
            ps.setInt(1, this.year);
            ps.setString(2, stat);
            rs = ps.executeQuery();
            while (rs.next()) {
                int idx = 1;
                // A new array per row, because the payload keeps the array it is given rather than
                // a copy.
                double[] months = new double[12];
                String stationID = rs.getString(idx++);
                double statValue = rs.getDouble(idx++);
                for (int j = 0; j < 12; j++) {
                    months[j] = rs.getDouble(idx++);
                }
                PublicationPayloadOneAndMonthsValue value = new PublicationPayloadOneAndMonthsValue(statValue, months);
                map.put(stationID, value);
            }
        } finally {
            release(conn, ps, rs);
        }
        return map;
    }

    /**
     * Updates a map of all station's annual and monthly values for the given statistic for the objects year.
     * Station ids are updated only if they already exist for the year/stat.
     * @param map a Map object as returned from getStationStat().
     * @param stat the string "identifier" of the statistic.
     * @param meter progress meter advanced once per station
     * @throws Exception
     */
    public void updateStationStat(Map<String, PublicationPayload> map, String stat, WimnetProgressMeter meter) throws Exception {
        // The target is the number of stations; an empty map sets target 0 and runs no update.
        meter.setProgressTarget(map.size());
        PooledConnection conn = getConnection();
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(getQuery(6));
            int progress = 0;
            for (Map.Entry<String, PublicationPayload> e : map.entrySet()) {
                // Any payload of another type fails here with a ClassCastException before its row
                // is written.
                PublicationPayloadOneAndMonthsValue v = (PublicationPayloadOneAndMonthsValue)e.getValue();
                int idx = 1;
                ps.setDouble(idx++, v.getAnnualValue());
                ps.setDouble(idx++, v.getMonthlyValues()[0]);
                ps.setDouble(idx++, v.getMonthlyValues()[1]);
                ps.setDouble(idx++, v.getMonthlyValues()[2]);
                ps.setDouble(idx++, v.getMonthlyValues()[3]);
                ps.setDouble(idx++, v.getMonthlyValues()[4]);
                ps.setDouble(idx++, v.getMonthlyValues()[5]);
                ps.setDouble(idx++, v.getMonthlyValues()[6]);
                ps.setDouble(idx++, v.getMonthlyValues()[7]);
                ps.setDouble(idx++, v.getMonthlyValues()[8]);
                ps.setDouble(idx++, v.getMonthlyValues()[9]);
                ps.setDouble(idx++, v.getMonthlyValues()[10]);
                ps.setDouble(idx++, v.getMonthlyValues()[11]);
                ps.setInt(idx++, this.year);
                ps.setString(idx++, e.getKey());
                ps.setString(idx++, stat);

                // A station with no matching row for this year, property and locid -1 changes
                // nothing; no row is inserted.
                ps.executeUpdate();
                progress++;
                meter.progress(progress);
            }
        } finally {
            this.release(conn, ps, null);
        }
    }

    /**
     * Joins a LoadBackFilter to the caller's filter, selects the unrounded rows for the given year
     * and hands the open result set with the filter to psPub._createPublishedAnnualRecord.
     */
    private void copyBackAndRound2(int year, User user, VehicleFilter filter) throws Exception {
        LoadBackFilter loadBack = new LoadBackFilter(this.psPub, user);
        filter.join(loadBack);
        PooledConnection conn = getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String _sql = getQuery(0);
            ps = conn.prepareStatement(_sql);
            ps.setInt(1, year);
            rs = ps.executeQuery();
            psPub._createPublishedAnnualRecord(rs, true, filter);
        } finally {
            this.release(conn, ps, rs);
        }
    }

    private PooledConnection getConnection() throws Exception {
        return psPub.getConnection(this.user);
    }

    private void release(PooledConnection conn, Statement ps, ResultSet rs) {
        psPub.release(conn, ps, rs);
    }

    /**
     * Writes each station record of a published record back through psPub.update for the stored
     * user, with an empty string as the last argument.
     */
    private static class LoadBackFilter extends VehicleFilter {
        private StandardPsPublications2 psPub;
        private User user;

        protected LoadBackFilter(StandardPsPublications2 psPub, User user) {
            this.psPub = psPub;
            this.user = user;
        }


        protected boolean doFilterOther(Object object) throws Exception {
            PublishedAnnualRecord rec = (PublishedAnnualRecord)object;
            Iterator<AnnualPublicationStationRecord> it = rec.getStationRecords();
            while (it.hasNext()) {
                AnnualPublicationStationRecord apsr = it.next();
                psPub.update(this.user, apsr, "");
            }
            // Returns true after the updates, so records are not filtered out.
            return true;
        }

    }

    private static class TableMigration {
        private final StandardPsPublications2Raw psPub;

        private TableMigration(StandardPsPublications2Raw ps) {
            this.psPub = ps;
        }

        /**
         * Borrows one connection for both the check and the creation, and releases it even if
         * creation fails.
         */
        public void checkMigrate() throws Exception {
            PooledConnection conn = psPub.getConnection();
            try {
                if ( !tableExists(conn) ) {
                    createTable(conn);
                }
            } finally {
                psPub.release(conn, null, null);
            }

        }

        private boolean tableExists(PooledConnection conn) throws Exception {
            PreparedStatement ps =null;
            ResultSet rs = null;
            try {
                ps = conn.prepareStatement(psPub.getQuery(3));
                rs = ps.executeQuery();
                // The outcome of next is ignored; only whether the query runs decides the answer.
                rs.next();
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                psPub.release(null, ps, rs);
            }
        }

        private void createTable( PooledConnection conn) throws Exception {
            // Twenty-two columns, matching the 22 insert placeholders; asid is the primary key.
            String sql1 = "CREATE TABLE "+StandardPsPublications2Raw.TABLE_NAME +" (asid INTEGER NOT NULL PRIMARY KEY, asyear INTEGER NOT NULL, stationid VARCHAR(32) NOT NULL, locid INTEGER NOT NULL, asproperty VARCHAR(32) NOT NULL, asvalue DOUBLE PRECISION, asvaluenormal DOUBLE PRECISION, m01 DOUBLE PRECISION, m02 DOUBLE PRECISION, m03 DOUBLE PRECISION, m04 DOUBLE PRECISION, m05 DOUBLE PRECISION, m06 DOUBLE PRECISION, m07 DOUBLE PRECISION, m08 DOUBLE PRECISION, m09 DOUBLE PRECISION, m10 DOUBLE PRECISION, m11 DOUBLE PRECISION, m12 DOUBLE PRECISION, asaccuracy SMALLINT, ascomment VARCHAR(64), asjobkey VARCHAR(64) NOT NULL)";
            // Makes year, station, locid and property unique together, so a year has to be cleared
            // before it is copied in again.
            String sql2 = "CREATE UNIQUE INDEX annualstats_unrounded_idx1 ON "+StandardPsPublications2Raw.TABLE_NAME +" (asyear, stationid, locid, asproperty)";
            this.exec(conn, sql1);
            this.exec(conn, sql2);
        }

        /**
         * Releases only the statement; the caller owns the connection.
         */
        private void exec(PooledConnection conn, String sql) throws Exception {
            PreparedStatement ps = null;
            try {
                ps = conn.prepareStatement(sql);
                ps.execute();
            } finally {
                psPub.release(null, ps, null);
            }
        }

    }

    /**
     * Pairs one annual value with twelve monthly values for getStationStat and updateStationStat.
     */
    public static class PublicationPayloadOneAndMonthsValue implements PublicationPayload {
        private final double annualValue;
        /**
         * Stores the caller's array itself; getMonthlyValues hands back the same array, so changes
         * to it show in the payload.
         */
        private final double[] months; // 12 elements, in order of month, eg Jan, Feb, Mar...


        public PublicationPayloadOneAndMonthsValue(double annualValue, double[] months) {
            this.annualValue = annualValue;
            this.months = months;
        }


        public double getAnnualValue() {
            return this.annualValue;
        }

        public double[] getMonthlyValues() {
            return this.months;
        }
    }
}
