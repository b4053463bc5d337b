/*
 * Database migration step that brings the schema and data to version 13, which is the number
 * getVersion reports. The overridden hooks give the Migration base class three things: the main
 * schema changes, the tally and vehicle-by-vehicle statement lists, and flags saying which of
 * those parts apply. The other public methods are separate entry points that can each be run on
 * their own. They copy station and location properties into the new columns, copy time filters out
 * of stored message content, rebuild annual class factors into a CSV file, and move "did" folders.
 * The time-filter helpers share the reader and topicid fields, so migrateTimeFilters must set
 * topicid before any content lookup runs. main only initialises the servlet and runs
 * migrateDIDFiles.
 */
package com.wellalin.traffic._migration;

import bias.app.BIAS;
import bias.app.BIASConfiguration;
import bias.app.ThrowBIASException;
import bias.app.contman.ContentKey;
import bias.app.contman.WebContent;
import bias.app.contman.WebContentList;
import bias.security.ResourceList;

import com.caldelin.bias.impl.SQL;
import com.caldelin.wim.fhwa.FHWAClassifier;
import com.wellalin.traffic.TrafficServerInitServlet;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.actions._PublishAnnualStatistics;
import com.wellalin.traffic.common.AnnualPublicationAccuracy;
import com.wellalin.traffic.common.AnnualPublicationLaneRecord;
import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.common.StationGroupCategory;
import com.wellalin.traffic.common.TimeFilter;
import com.wellalin.traffic.common.TimeFilterGroup;
import com.wellalin.traffic.common.TimeFilterGroupLevel;
import com.wellalin.traffic.common.TimeFilterXMLReader;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.wellalin.traffic.processor.DataSource;
import com.wellalin.traffic.processor.DataSourceProperties;
import com.wellalin.traffic.ps.StandardPsSite;
import com.wellalin.traffic.ps.StandardPsTimeFilters2;
import com.wellalin.traffic.publish.PublicationCSV;
import com.wellalin.traffic.publish.PublishedValueKeys;
import com.ixnovia.apputils.TreeCopy;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class Migrate12to13 extends Migration {

    /**
     * Adds a year and an archive date to station groups; the rollback statement below drops
     * exactly these two columns, so a change to one string needs the same change in the other.
     */
    private final String SQL_ALTER_SITEGROUPS = "ALTER TABLE sitegroups ADD sg_year INTEGER, ADD sg_archived DATE";
    private final String SQL_ROLLBACK_SITEGROUPS = "ALTER TABLE sitegroups DROP sg_year, DROP sg_archived";

    /**
     * Adds surveyor, device, notes, start/end dates and cost to each survey schedule row;
     * SQL_ROLLBACK_SCHEDULE lists the same six columns in the same order.
     */
    private final String SQL_ALTER_SCHEDULE = "ALTER TABLE surveyschedule ADD surveyor VARCHAR(32), "
            + "ADD surveydeviceid VARCHAR(127), ADD surveynotes VARCHAR(255), "
            + "ADD surveystart DATE, ADD surveyend DATE, ADD surveycost FLOAT";
    private final String SQL_ROLLBACK_SCHEDULE = "ALTER TABLE surveyschedule DROP surveyor, DROP surveydeviceid, "
            + "DROP surveynotes, DROP surveystart, DROP surveyend, DROP surveycost";

    /**
     * Columns that moveStationPropsToSiteTable fills from siteprops; the UPDATE there names each
     * column, so the order here does not matter, but every column it sets apart from owner and
     * virtual flag must exist after this runs.
     */
    private final String SQL_ALTER_SITES = "ALTER TABLE sites ADD site_loggerid VARCHAR(32), ADD site_parentid VARCHAR(32), "
            + "ADD site_cameraid VARCHAR(64), ADD road VARCHAR(255), ADD route VARCHAR(32), "
            + "ADD description VARCHAR(255), ADD primaryregion VARCHAR(255), ADD roadclass INTEGER, "
            + "ADD devtype SMALLINT, ADD speedkm DOUBLE PRECISION, ADD createdate DATE, ADD archivedate DATE, ADD lrs_id VARCHAR(16), ADD lrs_dfo_start DOUBLE PRECISION, "
            + "ADD lrs_dfo_end DOUBLE PRECISION, ADD lrs_dfo DOUBLE PRECISION, ADD lrs_lng DOUBLE PRECISION, ADD lrs_lat DOUBLE PRECISION, "
            + "ADD lrs_geom BLOB";
    private final String SQL_ROLLBACK_SITES = "ALTER TABLE sites DROP site_loggerid, DROP site_parentid, DROP site_cameraid, "
            + "DROP road, DROP route, DROP description, DROP primaryregion, DROP roadclass, DROP devtype, DROP speedkm, DROP createdate, DROP archivedate, "
            + "DROP lrs_id, DROP lrs_dfo_start, DROP lrs_dfo_end, DROP lrs_dfo, DROP lrs_lng, DROP lrs_lat, DROP lrs_geom";

    /**
     * Adds a reason and an ordering number to each station-to-group membership row.
     */
    private final String SQL_ALTER_SITES_SITEGROUPS = "ALTER TABLE sites_sitegroups ADD ssg_reason VARCHAR(255), ADD ssg_order INTEGER";
    private final String SQL_ROLLBACK_SITES_SITEGROUPS = "ALTER TABLE sites_sitegroups DROP ssg_reason, DROP ssg_order";

    /**
     * tf_name is the key that tf_events and tf_secondary reference, so this table has to be
     * created before either foreign key statement runs.
     */
    private final String SQL_CREATE_TFGROUPS = "CREATE TABLE tf_groups (tf_name VARCHAR(32) NOT NULL PRIMARY KEY, tf_level VARCHAR(2) NOT NULL, "
            + "tf_desc VARCHAR(127) NOT NULL, tf_owner VARCHAR(30) NOT NULL)";

    /**
     * One dated event per row, tied to a group by tf_groupname and optionally to an object id
     * (location, station or group name).
     */
    private final String SQL_CREATE_TFEVENTS = "CREATE TABLE tf_events (id NUMERIC(10) NOT NULL PRIMARY KEY, tf_groupname VARCHAR(32) NOT NULL, "
            + "object_id VARCHAR(32), date_starting DATE NOT NULL, date_ending DATE NOT NULL, description VARCHAR(255))";

    private final String SQL_CREATE_TFEVENTS_FK1 = "ALTER TABLE tf_events ADD CONSTRAINT tf_events_fk1 FOREIGN KEY (tf_groupname) REFERENCES tf_groups (tf_name)";

    /**
     * Links a secondary group to one of its primary groups; both columns reference tf_groups,
     * through FK1 and FK2 below.
     */
    private final String SQL_CREATE_SECONDARY = "CREATE TABLE tf_secondary (id NUMERIC(10) NOT NULL PRIMARY KEY, "
            + "secondary_set VARCHAR(32) NOT NULL, primary_set VARCHAR(32) NOT NULL)";
    private final String SQL_CREATE_SECONDARY_FK1 = "ALTER TABLE tf_secondary ADD CONSTRAINT tf_secondary_fk1 FOREIGN KEY (primary_set) REFERENCES tf_groups (tf_name)";
    private final String SQL_CREATE_SECONDARY_FK2 = "ALTER TABLE tf_secondary ADD CONSTRAINT tf_secondary_fk2 FOREIGN KEY (secondary_set) REFERENCES tf_groups (tf_name)";

    /**
     * New per-file summary columns on veh_files; both the tally list and the vehicle-by-vehicle
     * list register this statement.
     */
    private final String SQL_ADD_VEHFILES = "ALTER TABLE veh_files ADD surveyid INTEGER, ADD file_hours INTEGER, ADD file_vehs INTEGER, ADD file_trucks INTEGER, "
            + "ADD file_lng DOUBLE PRECISION, ADD file_lat DOUBLE PRECISION";
    private final String SQL_ADD_VEHFILES_PROJID_IDX = "CREATE INDEX idx_vehfiles_projectid ON veh_files (file_projectid)";
    private final String SQL_ADD_VEHFILES_LOCID_IDX = "CREATE INDEX idx_vehfiles_locid ON veh_files (loc_id)";

    /**
     * Quality-check values per file and location; the key below allows one row per property name
     * for each (FILE_ID, LOC_ID) pair, and FK1 ties that pair to veh_files.
     */
    private final String SQL_ADD_VEHFILEPROPS = "CREATE TABLE veh_filesqc (FILE_ID INTEGER NOT NULL, LOC_ID INTEGER NOT NULL, SITE_ID INTEGER NOT NULL, PROP_TYPE SMALLINT NOT NULL, PROP_NAME VARCHAR(32) NOT NULL, PROP_VALUE FLOAT NOT NULL)";
    private final String SQL_VEHFILEPROPS_PK = "ALTER TABLE veh_filesqc ADD CONSTRAINT veh_filesqc_pk PRIMARY KEY (FILE_ID, LOC_ID, PROP_NAME)";
    private final String SQL_VEHFILEPROPS_FK1 = "ALTER TABLE veh_filesqc ADD CONSTRAINT veh_filesqc_fk1 FOREIGN KEY (file_id, loc_id) REFERENCES veh_files (file_id, loc_id)";

    /**
     * Indexes on tally day and location id, registered with the tally schema statements.
     */
    private final String SQL_ADD_TALLYDAY_INDEX = "CREATE INDEX idx_tally_date ON tallies (tally_day)";
    private final String SQL_ADD_TALLYLOCID_INDEX = "CREATE INDEX idx_tally_locid ON tallies (loc_id)";

    /**
     * Direction columns that moveLocPropsToLocationTable fills from the ref_dirfrom and ref_dir
     * location properties.
     */
    private final String SQL_ALTER_LOGGING_POSITIONS = "ALTER TABLE logging_positions ADD loc_dirfrom VARCHAR(16), ADD loc_dirto VARCHAR(16)";
    private final String SQL_ROLLBACK_LOGGING_POSITIONS = "ALTER TABLE logging_positions DROP loc_dirfrom, DROP loc_dirto";

    /**
     * Performs no statements for a schema rollback in this step.
     */
    @Override
    protected void doRollbackWimnetSchema() throws Exception {

    }

    /**
     * Registers the five ALTER statements, each with its paired rollback SQL and the final flag
     * set to true, and runs them as one execTxn batch on the main data source. The time-filter
     * tables then follow in a second, separate batch.
     */
    @Override
    protected void doMigrateWimnetSchema() throws Exception {
        ArrayList<SQLMigrationInstruction> statements = new ArrayList<SQLMigrationInstruction>();

        registerInstruction(statements, SQL_ALTER_SITES, SQL_ROLLBACK_SITES, "sites", "add road referencing", true);
        registerInstruction(statements, SQL_ALTER_SITEGROUPS, SQL_ROLLBACK_SITEGROUPS, "sitegroups", "add year field", true);
        registerInstruction(statements, SQL_ALTER_SITES_SITEGROUPS, SQL_ROLLBACK_SITES_SITEGROUPS, "sitessitegroups", "add reason field", true);
        registerInstruction(statements, SQL_ALTER_SCHEDULE, SQL_ROLLBACK_SCHEDULE, "surveyschedule", "update survey scheduling", true);
        registerInstruction(statements, SQL_ALTER_LOGGING_POSITIONS, SQL_ROLLBACK_LOGGING_POSITIONS, "logging_positions", "updateing logging positions", true);
        execTxn(statements, "wellalin");

        migrateJustTimeFilterSchema();
    }

    /**
     * Public so the time-filter tables can be created on their own. Order matters: each table is
     * created before the foreign keys that name it, and tf_groups comes first because all three
     * keys reference it. None of these instructions carries rollback SQL.
     */
    public void migrateJustTimeFilterSchema() throws Exception {
        ArrayList<SQLMigrationInstruction> statements = new ArrayList<SQLMigrationInstruction>();

        registerInstruction(statements, SQL_CREATE_TFGROUPS, null, "time filter groups", "", false);
        registerInstruction(statements, SQL_CREATE_TFEVENTS, null, "time filter events", "", false);
        registerInstruction(statements, SQL_CREATE_TFEVENTS_FK1, null, "time filter event fk", "", false);
        registerInstruction(statements, SQL_CREATE_SECONDARY, null, "secondary time filter", "", false);
        registerInstruction(statements, SQL_CREATE_SECONDARY_FK1, null, "secondary time filter fk1", "", false);
        registerInstruction(statements, SQL_CREATE_SECONDARY_FK2, null, "secondary time filter fk2", "", false);

        execTxn(statements, "wellalin");

    }

    @Override
    protected int getVersion() throws Exception {
        return 13;
    }

    @Override
    protected void doMigrateWimnetData() throws Exception {
    }

    /**
     * Collects the published records of one lane, or of a station's summary row, for one station
     * and year: aadt, aadtt and one record per vehicle class.
     */
    class VehClassAnnualStatsLane {

        public String stationId;
        public int year;
        public int locid;
        public boolean isSummary;

        public AnnualPublicationLaneRecord aadt;
        public AnnualPublicationLaneRecord aadtt;
        /**
         * Indexed directly by the class number parsed from the last two characters of the record
         * property, so indexes run from 0 to MAX_CLASSES - 1.
         */
        public AnnualPublicationLaneRecord[] volpctcls = new AnnualPublicationLaneRecord[VehClassAnnualStatsStation.MAX_CLASSES];
    }

    /**
     * Groups every annual-stats record of one station and year. migratePubs starts a new instance
     * each time the station id or year changes in its ordered result set.
     */
    class VehClassAnnualStatsStation {

        /**
         * Lane buckets keyed by location id; summary records go to the separate summary field
         * instead and are not counted by toStationSummaries.
         */
        public HashMap<Integer, VehClassAnnualStatsLane> _lanes = new HashMap<Integer, VehClassAnnualStatsLane>();
        public VehClassAnnualStatsLane summary = null;
        private String stationId;
        private int year;
        /**
         * Becomes true once any record with a numeric two-character suffix is stored; migratePubs
         * keeps only stations where this is set.
         */
        private boolean hasClass = false;
        public static final int MAX_CLASSES = 16;

        public VehClassAnnualStatsStation() {
        }

        public String getStationId() {
            return stationId;
        }

        public int getYear() {
            return year;
        }

        /**
         * Picks the summary bucket or the bucket for aplr.locid, creating it on first use, and
         * then copies the record's station id and year onto both the station and the bucket.
         * Callers must feed only records of one station and year, because the last record wins.
         * The property is sorted by its last two characters. If they parse as n, for example a
         * suffix "07", the record goes to volpctcls[7]. Otherwise the parse fails and the record
         * is stored as aadt or aadtt only on an exact match, and any other property is dropped.
         * The property must have at least two characters, because substring runs before the try.
         */
        private VehClassAnnualStatsLane addLaneRec(AnnualPublicationLaneRecord aplr) {
            VehClassAnnualStatsLane result = null;
            if (aplr.isSummaryRec()) {
                if (summary == null) {
                    summary = new VehClassAnnualStatsLane();
                }
                result = summary;
            } else {
                result = _lanes.get(aplr.locid);
                if (result == null) {
                    result = new VehClassAnnualStatsLane();
                    _lanes.put(aplr.locid, result);
                }
            }
            this.stationId = aplr.getStationId();
            this.year = aplr.year;
            result.stationId = aplr.getStationId();
            result.year = aplr.year;
            result.locid = aplr.locid;
            result.isSummary = aplr.isSummaryRec();
            String lastTwoDigits = aplr.property.substring(aplr.property.length() - 2, aplr.property.length());
            try {
                int classId = Integer.parseInt(lastTwoDigits);
                result.volpctcls[classId] = aplr;
                if (!hasClass) {
                    hasClass = true;
                }
            } catch (Exception ex) {
                if (aplr.property.equals("aadt")) {
                    result.aadt = aplr;
                } else if (aplr.property.equals("aadtt")) {
                    result.aadtt = aplr;
                }
            }
            return result;
        }

        /**
         * True when at least one per-class record was stored for this station.
         */
        public boolean hasClassFactors() {
            return hasClass;
        }

        /**
         * Sums lanes into fifteen class records, then lets _PublishAnnualStatistics derive axle
         * and class factors for this station and year with a vehicle classifier and Fair accuracy.
         * migratePubs allows the result to be null.
         */
        public AnnualPublicationStationRecord[] createAxleAndClassFactors() {
            VehicleClassifier vc = new FHWAClassifier();
            _PublishAnnualStatistics pas = new _PublishAnnualStatistics();
            AnnualPublicationLaneRecord[] stationPUB_VOLCLASS = toStationSummaries();
            return pas.createAxleAndClassFactors(getYear(), getStationId(), vc, stationPUB_VOLCLASS, AnnualPublicationAccuracy.Fair);
        }

        /**
         * Builds one summary record per class 1 to 15; slot vehClass - 1 holds class vehClass, so
         * class 0 and class 15's neighbour index beyond the loop are never read. Each value is the
         * sum over all lanes that have that class. For example, if lanes with class 3 values 120
         * and 80 exist, 200 is added to result[2]. Lanes without a record for a class add nothing.
         */
        public AnnualPublicationLaneRecord[] toStationSummaries() {
            //there are 15 classes
            AnnualPublicationLaneRecord[] result = new AnnualPublicationLaneRecord[15];
            for (int vehClass = 1; vehClass <= result.length; vehClass++) {
                result[vehClass - 1] = new AnnualPublicationLaneRecord();
                result[vehClass - 1].setAsSummaryRec();
                result[vehClass - 1].setStationId(getStationId());
                result[vehClass - 1].year = getYear();
                result[vehClass - 1].property = PublishedValueKeys.PUB_VOLCLASS(vehClass);
                Iterator<VehClassAnnualStatsLane> it = _lanes.values().iterator();
                while (it.hasNext()) {
                    VehClassAnnualStatsLane ln = it.next();
                    if (ln.volpctcls[vehClass] != null) {
                        result[vehClass - 1].value += ln.volpctcls[vehClass].value;
                    }
                }
            }
            return result;
        }
    }

    /**
     * Convert the LOCPROPS 'ref_dir' to the LOGGING_POSITIONS 'loc_dirfrom' and
     * 'loc_dirto'
     *
     * @throws Exception
     */
    private void migrateLocDirs() throws Exception {
        // Reads each location's ref_dir property and drives an update per row.
        String SQL_Select = "SELECT LOC_ID, LP_VALUE FROM LOCPROPS WHERE LP_NAME = 'ref_dir'";
        String SQL_Update = "UPDATE LOGGING_POSITIONS SET loc_dirfrom = ? DROP loc_dirto = ? WHERE LOC_ID = ?";
        PooledConnection conSelect = null;
        PooledConnection conUpdate = null;
        PreparedStatement psSelect = null;
        PreparedStatement psReslult = null;
        ResultSet rsSelect = null;
        try {
            // Two connections are taken so the SELECT result set stays open on one while the
            // updates run on the other; both are released in finally even if a row fails.
            conSelect = super.get();
            conUpdate = super.get();
            psSelect = conSelect.prepareStatement(SQL_Select);
            psReslult = conUpdate.prepareStatement(SQL_Update);
            rsSelect = psSelect.executeQuery();
            while (rsSelect.next()) {
                int locId = rsSelect.getInt(1);
                Integer.parseInt(rsSelect.getString(2));
                psReslult.setString(1, "dirfrom");
                psReslult.setString(2, "dirto");
                psReslult.setInt(3, locId);
                psReslult.executeUpdate();
            }
        } finally {
            DataSourceManager.release(conSelect, psSelect, rsSelect);
            DataSourceManager.release(conUpdate, psReslult, null);
        }
    }

    /**
     * Rebuilds class factors for one fixed year. The query asks for aadt, aadtt and the sixteen
     * class keys 0 to 15, ordered by year, station, location and property. The grouping loop below
     * depends on that order: it detects a new station only by comparing each row with the previous
     * one. All kept stations are held in memory before any output is written.
     */
    public void migratePubs() throws Exception {
        //get all stations and compute the sum of volclasses
        StringBuilder sb = new StringBuilder("SELECT ASID, ASYEAR, STATIONID, LOCID, ASPROPERTY, ASVALUE, ASVALUENORMAL, "
                + "ASACCURACY, ASCOMMENT, ASJOBKEY, M01, M02, M03, M04, M05, M06, M07, M08, M09, M10, M11, M12 FROM ANNUALSTATS WHERE asyear = " + 2009 + " AND (");

        sb.append("ASPROPERTY = '").append("aadt").append('\'');
        sb.append(" OR ASPROPERTY = '").append("aadtt").append('\'');
        for (int vehClass = 0; vehClass < VehClassAnnualStatsStation.MAX_CLASSES; vehClass++) {
            sb.append(" OR ASPROPERTY = '").append(PublishedValueKeys.PUB_VOLCLASS(vehClass)).append('\'');
        }
        sb.append(") ORDER BY ASYEAR, STATIONID, LOCID, ASPROPERTY");
        String sql = sb.toString();
        List<VehClassAnnualStatsStation> stationClassRecs = new ArrayList<VehClassAnnualStatsStation>();
        PooledConnection conn1 = get();
        PreparedStatement psGetPubs = null;
        ResultSet rs = null;
        try {
            psGetPubs = conn1.prepareStatement(sql);
            System.out.println("Running the query: " + sql);
            rs = psGetPubs.executeQuery();
            System.out.println("Completed");
            VehClassAnnualStatsStation currentStationRec = new VehClassAnnualStatsStation();
            VehClassAnnualStatsLane currentLane = null;
            int totalRecs = 0;

            // An empty result returns before the output file is created. Otherwise the first row
            // is loaded outside the loop so that currentLane is never null when the loop compares
            // against it.
            if (!rs.next()) {
                return;
            }
            AnnualPublicationLaneRecord aplr = new AnnualPublicationLaneRecord();
            convertRec(rs, false, aplr);
            currentLane = currentStationRec.addLaneRec(aplr);
            totalRecs++;

            while (rs.next()) {
                AnnualPublicationLaneRecord aplr1 = new AnnualPublicationLaneRecord();
                convertRec(rs, false, aplr1);
                totalRecs++;
                // A change of year or station id closes the current station. It is kept only if it
                // has class records, and a fresh bucket is started for the row just read.
                if (aplr1.year != currentLane.year || !aplr1.getStationId().equals(currentLane.stationId)) {
                    if (currentStationRec.hasClassFactors()) {
                        stationClassRecs.add(currentStationRec);
                        // Progress is printed only at a station switch, when the kept count is a
                        // multiple of 1000 or the row count a multiple of 10000.
                        if (stationClassRecs.size() % 1000 == 0 || totalRecs % 10000 == 0) {
                            System.out.println(TimeUtils.simpleDateFormat("HH:mm:ss").format(TimeUtils.now(true)) + " " + totalRecs + " " + stationClassRecs.size());
                        }
                    }
                    currentStationRec = new VehClassAnnualStatsStation();
                }
                currentLane = currentStationRec.addLaneRec(aplr1);
            }
            // The final station is never closed by the loop, so it is checked and kept here.
            if (currentStationRec.hasClassFactors()) {
                stationClassRecs.add(currentStationRec);
            }
            // Writes every factor record of every kept station to a fixed CSV path; stations whose
            // factor array is null contribute nothing.
            PublicationCSV pubIO = new PublicationCSV(new File("C:\\transmetric\\traffic4\\var\\mong.csv"), false);
            Iterator<VehClassAnnualStatsStation> it = stationClassRecs.iterator();
            while (it.hasNext()) {
                VehClassAnnualStatsStation station = it.next();
                AnnualPublicationStationRecord[] recs = station.createAxleAndClassFactors();
                if (recs != null) {
                    for (int i = 0; i < recs.length; i++) {
                        pubIO.print(recs[i], null);
                    }
                }
            }
            pubIO.close();
        } finally {
            DataSourceManager.release(conn1, psGetPubs, rs);
        }
    }

    /**
     * Column positions follow the SELECT in migratePubs: 1 to 10 are the scalar fields, and 11 to
     * 22 are M01 to M12, which map to month indexes 0 to 11.
     */
    private void convertRec(ResultSet rs, boolean hasStation, AnnualPublicationLaneRecord result) throws Exception {
        result.id = rs.getInt(1);
        result.year = rs.getInt(2);
        result.setStationId(rs.getString(3));
        result.locid = rs.getInt(4);
        result.property = rs.getString(5);
        result.value = rs.getDouble(6);
        result.valuenormal = rs.getDouble(7);
        result.accuracy = rs.getInt(8);
        result.comment = rs.getString(9);
        result.jobkey = rs.getString(10);
        for (int i = 0; i < 12; i++) {
            double mv = rs.getDouble(11 + i);
            // wasNull lets a NULL month stay unset instead of being stored as 0.0, which getDouble
            // returns for SQL NULL.
            if (!rs.wasNull()) {
                result.setMonthValue(i, mv);
            }
        }
    }

    /**
     * Parses both the timefilters.xml prototype list and the stored rule data of each filter.
     */
    private TimeFilterXMLReader reader = new TimeFilterXMLReader();
    /**
     * Message topic id for time filters. migrateTimeFilters sets it, and getByPrototype,
     * getFilters and getHierarchy read it, so those give wrong lookups if called before it is set.
     */
    private int topicid;

    /**
     * Resolves the topic id first, initialises the new time-filter store with the service, then
     * copies groups level by level. SECONDARY groups come last, so every location, station, group
     * and world level has been written before any secondary group.
     */
    public void migrateTimeFilters() throws Exception {
        StandardPsTimeFilters2 stnew = new StandardPsTimeFilters2();
        this.topicid = _getTopicId("timefilters");
        stnew.init(this.service);
        migrateTimeFilters(this.getGroups(TimeFilterGroupLevel.LOCATION), TimeFilterGroupLevel.LOCATION, stnew);
        migrateTimeFilters(this.getGroups(TimeFilterGroupLevel.STATION), TimeFilterGroupLevel.STATION, stnew);
        migrateTimeFilters(this.getGroups(TimeFilterGroupLevel.STATIONGROUP), TimeFilterGroupLevel.STATIONGROUP, stnew);
        migrateTimeFilters(this.getGroups(TimeFilterGroupLevel.WORLD), TimeFilterGroupLevel.WORLD, stnew);
        migrateTimeFilters(this.getGroups(TimeFilterGroupLevel.SECONDARY), TimeFilterGroupLevel.SECONDARY, stnew);

    }

    /**
     * For each group, creates it in the new store and then adds each filter resolved for it; null
     * is passed as the first argument to both calls.
     */
    private void migrateTimeFilters(List<TimeFilterGroup> tfgs, TimeFilterGroupLevel level, StandardPsTimeFilters2 stnew) throws Exception {
        for (int i = 0; i < tfgs.size(); i++) {
            TimeFilterGroup tfg = tfgs.get(i);
            stnew.newGroup(null, tfg);
            TimeFilter[] filters = this.getFilters(tfg);
            for (int j = 0; j < filters.length; j++) {
                TimeFilter filter = filters[j];
                stnew.add(null, filter);
            }
        }
    }

    /**
     * Returns one entry per content item filed under this group, resolved through its "objectid"
     * key part. Each entry triggers another full topic search inside getHierarchy, so cost grows
     * with the number of items times the topic size.
     */
    public TimeFilter[] getFilters(TimeFilterGroup tfg) throws Exception {
        WebContentList list = this.getByPrototype(tfg);
        TimeFilter[] result = new TimeFilter[list.size()];
        for (int i = 0; i < list.size(); i++) {
            WebContent wc = list.getContent(i);
            result[i] = this.getByNameAndObjectId(tfg, wc.getKey().getPart("objectid"));
        }
        return result;
    }

    /**
     * Re-reads the prototypes XML on every call and looks the group up by name; the cast assumes
     * every entry is a TimeFilterGroup.
     */
    public TimeFilterGroup getGroup(String groupName) throws Exception {
        ResourceList groups = (ResourceList) (this.reader.readFromFile(this.getPrototypesFile(this.service)));
        return (TimeFilterGroup) groups.get(groupName);
    }

    /**
     * Turns the object id into the argument getHierarchy needs for this level. LOCATION and
     * STATION parse it as a number; if parsing fails the exception is swallowed and the id stays
     * -1. STATIONGROUP uses the text as is, and WORLD and SECONDARY leave every argument at its
     * default.
     */
    public TimeFilter getByNameAndObjectId(TimeFilterGroup tfp, String objectId) throws Exception {
        int locid = -1;
        int siteid = -1;
        String stationGroupname = null;
        try {
            switch (tfp.getLevel()) {
                case LOCATION:
                    locid = Integer.parseInt(objectId);
                    break;
                case STATION:
                    siteid = Integer.parseInt(objectId);
                    break;
                case STATIONGROUP:
                    stationGroupname = objectId;
                    break;
            }
        } catch (Exception e) {
        }
        return this.getHierarchy(stationGroupname, siteid, locid, true, tfp);
    }

    /**
     * A secondary group has no content of its own: it starts an empty filter for the group and
     * merges in the filter resolved for each primary input group named by the prototype, recursing
     * through getGroup. For other levels, the object id is chosen from the argument matching the
     * level. For example, STATION with siteid 42 gives "42", which is compared case-insensitively
     * with each content item's "objectid" key part.
     */
    protected TimeFilter getHierarchy(String stationGroupName, long siteid, long locid, boolean getWorldLevel, TimeFilterGroup tfp) throws Exception {
        if (tfp.getLevel().isSecondary()) {
            TimeFilter result = new TimeFilter(tfp);
            for (int i = 0; i < tfp.getPrimaryinputs().length; i++) {
                String secondaryname = tfp.getPrimaryinputs()[i];
                TimeFilter n = getHierarchy(stationGroupName, siteid, locid, getWorldLevel, getGroup(secondaryname));
                result.merge(n, false);
            }
            return result;
        }

        String objectId = null;
        if (tfp.getLevel() == TimeFilterGroupLevel.LOCATION) {
            objectId = Long.toString(locid);
        } else if (tfp.getLevel() == TimeFilterGroupLevel.STATION) {
            objectId = Long.toString(siteid);
        } else if (tfp.getLevel() == TimeFilterGroupLevel.STATIONGROUP) {
            objectId = stationGroupName;
        }

        WebContentList list = getByPrototype(tfp);
        for (int i = 0; i < list.size(); i++) {
            WebContent ct = list.getContent(i);
            boolean isFound = false;
            // For a WORLD group with getWorldLevel set, any item of the group matches, so the
            // first item with non-empty rule data is used.
            if (getWorldLevel) {
                isFound = tfp.getLevel() == TimeFilterGroupLevel.WORLD;
            }
            if (!isFound) {
                String objId = ct.getKey().getPart("objectid");
                if (objId != null) {
                    isFound = objId.equalsIgnoreCase(objectId);
                }
            }
            if (isFound) {
                byte[] rules = this._getExtraDataFile(this.topicid, ct.getId());
                // Items whose rule data is missing or empty are skipped and the scan goes on; if
                // nothing matches, null is returned.
                if (rules == null || rules.length == 0) {
                } else {
                    // The parsed filter is re-pointed at the group prototype and stamped with the
                    // object id and the content id it was loaded from.
                    TimeFilter result = (TimeFilter) this.reader.read(rules);
                    result.updateFilterGroup(tfp);
                    result.setObjectId(objectId);
                    result.setKeyId(ct.getId());
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Looks up the topic by the fixed application name and the topic name on the messages data
     * source and returns the first column of the first row. When no row exists,
     * ThrowBIASException.streamNotFound is called, and the following return 0 is reached only if
     * that call returns normally.
     */
    protected int _getTopicId(String topicname) throws Exception {

        PooledConnection conn = DataSourceManager.get(this, "messages");
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(SQL.SQL_GETTOPICID_BYNAME);
            int i = 1;
            ps.setString(i++, "wimnet");
            ps.setString(i++, topicname);
            rs = ps.executeQuery();

            if (rs.next()) {
                int result = rs.getInt(1);
                return result;
            }
            ThrowBIASException.streamNotFound(topicname);
            return 0;
        } finally {
            DataSourceManager.release(conn, ps, rs);
        }

    }

    /**
     * Reads the whole file into an array sized by available() with a single read call; a missing
     * file fails in the FileInputStream constructor before the try, so nothing needs closing in
     * that case.
     */
    private byte[] _getExtraDataFile(int topicid, int noticeid) throws Exception {
        InputStream fis = new FileInputStream(this._getExtraDataFileName(topicid, noticeid));
        try {
            byte[] result = new byte[fis.available()];
            fis.read(result);
            return result;
        } finally {
            fis.close();
        }
    }

    /**
     * The content directory is the configured "bias.contman.storeblobsinfiles" value plus a fixed
     * subpath, created if absent. Any failure is swallowed; if the property is unset, CONTENT_DIR
     * stays null and new File(null, name) resolves the notice id against the working directory.
     */
    private File _getExtraDataFileName(int topicid, int noticeid) throws Exception {
        String CONTENT_DIR = null;
        try {
            BIAS.getConfiguration();
            String contentDirOffset = BIASConfiguration.getProperty("bias.contman.storeblobsinfiles");
            if ((contentDirOffset != null) && !contentDirOffset.equalsIgnoreCase("")) {
                CONTENT_DIR = contentDirOffset + "/wimnet/content/";
                File f = new File(CONTENT_DIR);
                f.mkdirs();
            }
        } catch (Exception e) {
        }
        return new File(CONTENT_DIR, Integer.toString(noticeid));
    }

    /**
     * Searches the whole topic and keeps items whose heading equals the group's content name,
     * ignoring case. An item with a null heading throws NullPointerException, which is caught so
     * the item is skipped; a null group yields an empty list.
     */
    private WebContentList getByPrototype(TimeFilterGroup tfp) throws Exception {
        WebContentList contents = search(this.topicid);
        WebContentList result = new WebContentList();
        if (tfp != null) {
            String contName = tfp.getContentName();
            for (int i = 0; i < contents.size(); i++) {
                WebContent wc = contents.getContent(i);
                String heading = wc.getHeading();
                try {
                    if (heading.equalsIgnoreCase(contName)) {
                        result.add(wc);
                    }

                } catch (NullPointerException e) {
                }
            }
        }
        return result;
    }

    /**
     * The range from epoch 0 to 1 January 3000 makes the date filter take every message in the
     * topic. The connection is released before attachKeys opens its own.
     */
    private WebContentList search(int topicid) throws Exception {
        Date from = new Date(0);
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(3000, Calendar.JANUARY, 1);
        Date to = gc.getTime();
        WebContentList result = new WebContentList();
        PooledConnection pc1 = DataSourceManager.get(this, "messages");
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = pc1.prepareStatement(SQL.SQL_GET_TOPICMESSAGES_BYID);
            String name = "wimnet";
            ps.setString(1, name);
            ps.setInt(2, topicid);
            pc1.setLong(ps, 3, from.getTime());
            pc1.setLong(ps, 4, to.getTime());
            rs = ps.executeQuery();
            while (rs.next()) {
                WebContent notice = new WebContent();
                notice.setId(rs.getInt(1));
                notice.setDate(new Date(rs.getLong(2)));
                notice.setName(rs.getString(3));
                notice.setOwner(rs.getString(4));
                result.add(notice);
            }
        } finally {
            DataSourceManager.release(pc1, ps, rs);
        }
        attachKeys(result);
        return result;
    }

    /**
     * Null or empty lists return before a connection is taken; otherwise one prepared statement is
     * reused for every notice.
     */
    private void attachKeys(WebContentList data) throws Exception {
        if (data == null) {
            return;
        }
        if (data.size() == 0) {
            return;
        }
        // notices are defined
        PooledConnection pc2 = DataSourceManager.get(this, "messages");
        PreparedStatement pskey = null;
        try {
            pskey = pc2.prepareStatement(SQL.SQL_GET_TOPICMESSAGEKEY);
            for (int i = 0; i < data.size(); i++) {
                WebContent notice = data.getContent(i);
                this.getKey(notice.getId(), pskey, notice.getKey(), notice);
            }
        } finally {
            DataSourceManager.release(pc2, pskey, null);
        }
    }

    /**
     * Each row is a (name, value) pair. The three reserved names set the size, type and content
     * name, and every other name becomes a key part, which is where "objectid" comes from. A
     * non-numeric "_size" value throws. The result set is closed on each call, while the caller
     * keeps the statement open.
     */
    private ContentKey getKey(int itemid, PreparedStatement ps, ContentKey result, WebContent wc) throws Exception {
        ps.setInt(1, itemid);
        ResultSet rs = ps.executeQuery();
        try {
            while (rs.next()) {
                String name = rs.getString(1);
                if (name.equals("_size")) {
                    wc.setSize(Integer.parseInt(rs.getString(2)));
                } else if (name.equals("_type")) {
                    wc.setType(rs.getString(2));
                } else if (name.equals("_filename")) {
                    wc.setContentName(rs.getString(2));
                } else {
                    result.addPart(name, rs.getString(2));
                }
            }
        } finally {
            rs.close();
        }
        return result;
    }

    /**
     * Re-reads the prototypes XML on every call and keeps the groups whose level is exactly the
     * one asked for.
     */
    public List<TimeFilterGroup> getGroups(TimeFilterGroupLevel level) throws Exception {
        ArrayList<TimeFilterGroup> result = new ArrayList<TimeFilterGroup>();
        ResourceList groups = (ResourceList) (this.reader.readFromFile(this.getPrototypesFile(this.service)));
        for (int i = 0; i < groups.size(); i++) {
            TimeFilterGroup tfp = (TimeFilterGroup) groups.get(i);
            if (tfp.getLevel() == level) {
                result.add(tfp);
            }
        }
        return result;

    }

    /**
     * Prototype definitions live in timefilters.xml under the service's variable data directory.
     */
    public static final File getPrototypesFile(WimnetServiceImpl s) throws Exception {
        return new File(s.getConfiguration().getVariableDataDir(), "timefilters.xml");
    }

    /**
     * Maps sg_name to sg_desc for public regional groups. The ORDER BY has no effect on the
     * returned HashMap, which keeps no order. moveStationPropsToSiteTable uses it to swap a region
     * name for its description.
     */
    public HashMap<String, String> getPrimaryRegionalStationGroups() throws Exception {
        PooledConnection conn1 = get();
        PreparedStatement psGetGroups = null;
        ResultSet rs1 = null;
        try {
            psGetGroups = conn1.prepareStatement("SELECT sg_name, sg_desc FROM sitegroups WHERE sg_cat = ? AND sg_ispublic = 1 ORDER BY sg_desc");
            psGetGroups.setString(1, StationGroupCategory.regn.toString());
            rs1 = psGetGroups.executeQuery();
            HashMap<String, String> result = new HashMap<String, String>();
            while (rs1.next()) {
                result.put(rs1.getString(1), rs1.getString(2));
            }
            return result;
        } finally {
            DataSourceManager.release(conn1, psGetGroups, rs1);
        }
    }

    /**
     * Moves the lane and direction location properties into the
     * logging_positions table and deletes them from locprops.
     *
     * @throws Exception
     */
    public void moveLocPropsToLocationTable(WimnetProgressMeter meter) throws Exception {
        //load the location properties
        HashMap<Integer, LocPropToMigrate> map = new HashMap<Integer, LocPropToMigrate>();
        // Phase one collects the lane and both direction properties of every location into one
        // entry per loc_id.
        String sqlGET = "SELECT loc_id, lp_name, lp_value FROM locprops WHERE lp_name = 'ref_lane' OR lp_name = 'ref_dir' OR lp_name = 'ref_dirfrom' ORDER BY loc_id, lp_name";
        PooledConnection conn1 = get();
        PreparedStatement ps1LocInfo = null;
        ResultSet rs1 = null;
        try {
            ps1LocInfo = conn1.prepareStatement(sqlGET);
            rs1 = ps1LocInfo.executeQuery();
            while (rs1.next()) {
                int locid = rs1.getInt(1);
                String lp_name = rs1.getString(2);
                LocPropToMigrate location = map.get(locid);
                if (location == null) {
                    location = new LocPropToMigrate();
                    location.locid = locid;
                    map.put(locid, location);
                }
                if (lp_name != null) {
                    if (lp_name.equals("ref_lane")) {
                        try {
                            // A lane value that does not parse keeps its text in ref_lane_err, and
                            // ref_lane stays -1; a location with no lane row also keeps -1.
                            location.ref_lane = Integer.parseInt(rs1.getString(3));
                        } catch (Exception ex) {
                            location.ref_lane_err = rs1.getString(3);
                        }
                        continue;
                    }
                    if (lp_name.equals("ref_dir")) {
                        location.ref_dir = rs1.getString(3);
                        continue;
                    }
                    if (lp_name.equals("ref_dirfrom")) {
                        location.ref_dirfrom = rs1.getString(3);
                        continue;
                    }
                }
            }
        } finally {
            DataSourceManager.release(conn1, ps1LocInfo, rs1);
        }
        // The meter is optional; its target is the number of distinct locations found, and
        // progress is reported after each update.
        if (meter != null) {
            meter.setProgressTarget(map.size());
        }
        int count = 0;
        // Phase two writes ref_dirfrom to LOC_DIRFROM, ref_dir to LOC_DIRTO and the lane, possibly
        // -1, to LOC_LANE. A missing direction is bound as null, and the row count of each update
        // is not checked.
        String sqlUPDATE = "UPDATE logging_positions SET LOC_DIRFROM=?, LOC_DIRTO=?, LOC_LANE=? WHERE LOC_ID = ?";
        conn1 = get();
        PreparedStatement ps2UpdateLocInfo = null;
        try {
            ps2UpdateLocInfo = conn1.prepareStatement(sqlUPDATE);

            Iterator<LocPropToMigrate> it = map.values().iterator();
            while (it.hasNext()) {
                LocPropToMigrate location = it.next();
                ps2UpdateLocInfo.setString(1, location.ref_dirfrom);
                ps2UpdateLocInfo.setString(2, location.ref_dir);
                ps2UpdateLocInfo.setInt(3, location.ref_lane);
                ps2UpdateLocInfo.setInt(4, location.locid);
                ps2UpdateLocInfo.executeUpdate();
                count++;
                if (meter != null) {
                    meter.progress(count);
                }
            }
        } finally {
            DataSourceManager.release(conn1, ps2UpdateLocInfo, null);
        }

        //clear the old values from the location properties
        String sqlDELETE = "DELETE FROM locprops WHERE lp_name = 'ref_lane' OR lp_name = 'ref_dir' OR lp_name = 'ref_dirfrom'";
        conn1 = get();
        PreparedStatement ps1LocPropDelete = null;
        try {
            ps1LocPropDelete = conn1.prepareStatement(sqlDELETE);
            ps1LocPropDelete.executeUpdate();
        } finally {
            DataSourceManager.release(conn1, ps1LocPropDelete, null);
        }
    }

    /**
     * One location's collected properties; ref_lane starts at -1 to mean that no numeric lane was
     * found.
     */
    class LocPropToMigrate implements Comparable<LocPropToMigrate> {

        int locid;
        int ref_lane = -1;
        String ref_lane_err;
        String ref_dir;
        String ref_dirfrom;

        @Override
        public int compareTo(LocPropToMigrate o) {
            return this.locid - o.locid;
        }
    }

    /**
     * For every site, loads its siteprops into a station object and writes them into the new sites
     * columns. Three connections let the outer site query stay open while props are read on the
     * second and the update runs on the third. The owner id and virtual flag come from the sites
     * row itself and override anything set from props.
     */
    public void moveStationPropsToSiteTable() throws Exception {

        DBConversionAssistant tps = new DBConversionAssistant();
        HashMap<String, String> primaryGroupNames = this.getPrimaryRegionalStationGroups();
        //prep the update
        String sqlUPDATE = "UPDATE sites SET "
                + "site_ownerid=?, "
                + "site_isvirtual=?, "
                + "site_loggerid=?, "
                + "site_parentid=?, "
                + "site_cameraid=?, "
                + "road=?, "
                + "route=?, "
                + "description=?, "
                + "primaryregion=?, "
                + "roadclass=?, "
                + "devtype=?, "
                + "speedkm=?, "
                + "createdate=?, "
                + "archivedate=?, "
                + "lrs_id=?, "
                + "lrs_dfo=?, "
                + "lrs_dfo_start=?, "
                + "lrs_dfo_end=?, "
                + "lrs_lng=?, "
                + "lrs_lat=? "
                + "WHERE site_id = ?";

        //for each station, get the properties and update the record
        int count = 0;
        PooledConnection conn1 = get();
        PooledConnection conn2 = get();
        PooledConnection conn3 = get();
        PreparedStatement ps1GetStationIds = null;
        PreparedStatement ps2GetStationProps = null;
        PreparedStatement ps3UpdateSites = null;
        ResultSet rs1 = null;
        int siteid = 0;
        try {
            ps1GetStationIds = conn1.prepareStatement("SELECT site_id, site_ownerid, site_isvirtual FROM sites ORDER BY site_ownerid");
            ps2GetStationProps = conn2.prepareStatement("SELECT sp_name, sp_value FROM siteprops WHERE site_id = ?");
            ps3UpdateSites = conn3.prepareStatement(sqlUPDATE);
            rs1 = ps1GetStationIds.executeQuery();
            while (rs1.next()) {
                siteid = rs1.getInt(1);
                Properties props = getSiteProps(ps2GetStationProps, siteid);
                TrafficMonitoringStation stn = new TrafficMonitoringStation(0);
                updateStation(props, stn);
                stn.setId(siteid);
                stn.setClientID(rs1.getString(2));
                stn.setPhysicality(rs1.getInt(3));
                // When the station's primary region name is a known public regional group, its
                // description replaces the default primary region.
                String primaryRegionDesc = primaryGroupNames.get(stn.getPrimaryRegionName());
                if (primaryRegionDesc != null) {
                    stn.setDefaultPrimaryRegion(primaryRegionDesc);
                }
                // Binds the station's fields into the UPDATE parameters; false is passed for
                // siteidAtStartOrEnd, and the statement then runs once per site.
                tps.setStandardProps(conn3, ps3UpdateSites, siteid, false, stn);
                ps3UpdateSites.executeUpdate();
                count++;
            }
        } finally {
            // The processed count and last site id are printed even when an exception escapes,
            // which shows where a failed run stopped.
            System.out.println(count + " last = " + siteid);
            DataSourceManager.release(conn1, ps1GetStationIds, rs1);
            DataSourceManager.release(conn2, ps2GetStationProps, null);
            DataSourceManager.release(conn3, ps3UpdateSites, null);
        }
    }

    /**
     * Removes the same seventeen property names that updateStation reads, so the two lists must
     * change together. The names are pasted into the SQL text rather than bound as parameters.
     */
    private void deleteOldStationProps() throws Exception {
        String[] props = {
            "proc_loggersiteid",
            "proc_parent",
            "ref_cameraid",
            "ref_road",
            "ref_roadno",
            "ref_description",
            "ref_region",
            "ref_roadclass",
            TrafficMonitoringStation.TAG_MONITYPE,
            "ref_datecreated",
            "proc_datearchive",
            TrafficMonitoringStation.TAG_LRSID,
            TrafficMonitoringStation.TAG_LRSDFO,
            "ref_dfostart",
            "ref_dfoend",
            "ref_longitude",
            "ref_latitude"};

        StringBuilder sql = new StringBuilder("DELETE FROM siteprops WHERE");
        sql.append(" sp_name = '" + props[0] + "'");
        for (int i = 1; i < props.length; i++) {
            sql.append(" OR sp_name = '" + props[i] + "'");
        }

        PooledConnection conn1 = get();
        PreparedStatement ps3UpdateSites = null;
        try {
            ps3UpdateSites = conn1.prepareStatement(sql.toString());
            ps3UpdateSites.executeUpdate();
        } finally {
            DataSourceManager.release(conn1, ps3UpdateSites, null);
        }
    }

    /**
     * Static so the static VEH_FILE class can use it; its two methods are public pass-throughs to
     * the inherited StandardPsSite methods.
     */
    static class DBConversionAssistant extends StandardPsSite {

        public void setStandardProps(PooledConnection conn, PreparedStatement stmt, int siteid, boolean siteidAtStartOrEnd, TrafficMonitoringStation aSite) throws Exception {
            super.setStandardProps(conn, stmt, siteid, siteidAtStartOrEnd, aSite);
        }

        public Properties getProps(ResultSet rs, int field) throws Exception {
            return super.getProps(rs, field);
        }
    }

    /**
     * Dates are stored as millisecond numbers; a missing or unparsable value gives 0, which
     * becomes a null Date. Arguments to setDBFields_V5 are positional. The literal 0, "" and null
     * slots fill fields that no site property supplies, and numeric properties fall back to 0
     * through getInt and getDouble.
     */
    private void updateStation(Properties inputs, TrafficMonitoringStation result) {
        long createDate = 0;
        try {
            createDate = Long.parseLong(inputs.getProperty("ref_datecreated"));
        } catch (Exception e) {
        }
        long archiveDate = 0;
        try {
            archiveDate = Long.parseLong(inputs.getProperty("proc_datearchive"));
        } catch (Exception e) {
        }
        result.setDBFields_V5(0, "", 0,
                inputs.getProperty("proc_loggersiteid"),
                inputs.getProperty("proc_parent"),
                inputs.getProperty("ref_cameraid"),
                inputs.getProperty("ref_road"),
                inputs.getProperty("ref_roadno"),
                inputs.getProperty("ref_description"),
                inputs.getProperty("ref_region"),
                getInt(inputs, "ref_roadclass"),
                getInt(inputs, TrafficMonitoringStation.TAG_MONITYPE),
                0,
                (createDate > 0) ? new Date(createDate) : null,
                (archiveDate > 0) ? new Date(archiveDate) : null,
                0,
                inputs.getProperty(TrafficMonitoringStation.TAG_LRSID),
                getDouble(inputs, TrafficMonitoringStation.TAG_LRSDFO),
                null,
                0,
                getDouble(inputs, "ref_dfostart"),
                getDouble(inputs, "ref_dfoend"),
                getDouble(inputs, "ref_longitude"),
                getDouble(inputs, "ref_latitude"));
    }

    /**
     * Returns 0 for a missing property as well as for bad text, since Double.parseDouble(null)
     * throws and is caught, so 0 cannot be told apart from absent.
     */
    private static double getDouble(Properties inputs, String prop) {
        try {
            return Double.parseDouble(inputs.getProperty(prop));
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Same fallback as getDouble: any parse failure, a missing property or a null Properties gives
     * 0.
     */
    public static int getInt(Properties inputs, String prop) {
        try {
            return Integer.parseInt(inputs.getProperty(prop));
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Same rule for long values; createSummaryAndFix relies on it for tally times.
     */
    public static long getLong(Properties inputs, String prop) {
        try {
            return Long.parseLong(inputs.getProperty(prop));
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Binds the site id into the caller's reused statement and copies every row into a Properties.
     * A later row with the same name overwrites an earlier one, and a null sp_value makes
     * setProperty throw, since Properties rejects null values.
     */
    private Properties getSiteProps(PreparedStatement ps, int id) throws Exception {
        ResultSet rs = null;
        try {
            ps.setInt(1, id);
            rs = ps.executeQuery();
            Properties result = new Properties();
            while (rs.next()) {
                result.setProperty(rs.getString(1), rs.getString(2));
            }
            return result;
        } finally {
            rs.close();
        }
    }

    @Override
    protected ArrayList<SQLMigrationInstruction> getMigrateTallySchemaSQL() throws Exception {
        // Six tally statements without rollback SQL: the two tally indexes, then the veh_files
        // columns, and finally the veh_filesqc table, its key and its foreign key, each in an
        // order where the table exists before its constraint.
        ArrayList<SQLMigrationInstruction> statements = new ArrayList<SQLMigrationInstruction>();
        registerInstruction(statements, SQL_ADD_TALLYDAY_INDEX, null, "tallies", "add index on day", false);
        registerInstruction(statements, SQL_ADD_TALLYLOCID_INDEX, null, "tallies", "add index on locid", false);
        registerInstruction(statements, SQL_ADD_VEHFILES, null, "tallies", "", false);
        registerInstruction(statements, SQL_ADD_VEHFILEPROPS, null, "tallies", "", false);
        registerInstruction(statements, SQL_VEHFILEPROPS_PK, null, "tallies", "", false);
        registerInstruction(statements, SQL_VEHFILEPROPS_FK1, null, "tallies", "", false);
        return statements;
    }

    @Override
    protected void doMigrateTallyData(PooledConnection conn) throws Exception {
        new File("C:\\transmetric\\traffic4\\var\\temp\\tally_files.dat");
    }

    /**
     * Streams every veh_files row ordered by file_id and loc_id into serialized sets. The ordering
     * is required, because grouping only compares each row with the current set. Null is passed as
     * the connection to release, so the caller keeps ownership of conn.
     */
    private void dumpVehFiles(PooledConnection conn, File fileToWrite) throws Exception {
        String sqlSelectAllFiles = "SELECT FILE_ID, SITE_ID, LOC_ID, FILE_STATUS, "
                + "FILE_ENTRYTIME, FILE_ENTEREDBY, FILE_NAME, FILE_VEHCOUNT, FILE_VEHID, "
                + "FILE_TLYCOUNT, FILE_TLYID, FILE_FIRSTTIME, FILE_LASTTIME, FILE_INFO, FILE_DIAG, "
                + "FILE_MESSAGE, FILE_PROJECTID FROM veh_files ORDER BY file_id, loc_id";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(sqlSelectAllFiles);
            rs = stmt.executeQuery();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileToWrite));
            try {
                dumpVehFiles(rs, out);
            } finally {
                out.close();
            }
        } finally {
            DataSourceManager.release(null, stmt, rs);
        }
    }

    /**
     * Groups consecutive rows sharing a FILE_ID into one set, writing a set with its summary each
     * time the id changes and once more at the end. For example, rows with ids 5, 5, 7 give sets
     * {5, 5} and {7} and a return of 2. An empty result writes nothing and returns 0.
     */
    private int dumpVehFiles(ResultSet rs, ObjectOutputStream output) throws Exception {
        int numberOfSets = 0;
        DBConversionAssistant conversionAssistant = new DBConversionAssistant();
        VEH_FILE_SET set = new VEH_FILE_SET();
        VEH_FILE file = null;
        if (rs.next()) {
            file = new VEH_FILE();
            file.set(rs, conversionAssistant);
            set.add(file);
            numberOfSets++;
            while (rs.next()) {
                file = new VEH_FILE();
                file.set(rs, conversionAssistant);
                boolean added = set.add(file);
                if (!added) {
                    //start the next set and store the current one
                    set.createSummaryAndFix();
                    output.writeObject(set);
                    output.flush();
                    set = new VEH_FILE_SET();
                    set.add(file);
                    numberOfSets++;
                    // reset() every 500 sets clears the stream's table of written objects, so
                    // memory does not grow with the number of sets; objects written after a reset
                    // are serialized anew rather than as back-references.
                    if (numberOfSets % 500 == 0) {
                        output.reset();
                        System.out.println(numberOfSets);
                    }
                }
            }
            //store the current one
            set.createSummaryAndFix();
            output.writeObject(set);
            return numberOfSets;
        }
        return 0;
    }

    @Override
    protected List<SQLMigrationInstruction> getMigrateVBVSchemaSQL() throws Exception {
        // The same veh_files changes as the tally list plus the project-id and location-id
        // indexes, built with the one-argument constructor so no rollback or label is given.
        ArrayList<SQLMigrationInstruction> result = new ArrayList<SQLMigrationInstruction>();

        result.add(new SQLMigrationInstruction(SQL_ADD_VEHFILES));
        result.add(new SQLMigrationInstruction(SQL_ADD_VEHFILES_PROJID_IDX));
        result.add(new SQLMigrationInstruction(SQL_ADD_VEHFILES_LOCID_IDX));
        result.add(new SQLMigrationInstruction(SQL_ADD_VEHFILEPROPS));
        result.add(new SQLMigrationInstruction(SQL_VEHFILEPROPS_PK));
        result.add(new SQLMigrationInstruction(SQL_VEHFILEPROPS_FK1));

        return result;
    }

    @Override
    protected void doMigrateVBVData(Connection conn, int locid) throws Exception {

    }

    @Override
    protected boolean shouldMigrateVBV() {
        // Reports that the vehicle-by-vehicle part does not apply to this step.
        return false;
    }

    @Override
    protected boolean shouldMigrateTallies() {
        // Reports that the tally part applies, so getMigrateTallySchemaSQL and doMigrateTallyData
        // are the relevant tally hooks.
        return true;
    }

    /**
     * For each data source, moves the "did" files under its source folder into a folder named
     * after the data source in the loader temp directory, then reloads that source's stats
     * summary. The console is flushed before the move, so the line shows while a long copy runs.
     */
    public void migrateDIDFiles(boolean deleteDid, PrintWriter consoleOut) throws Exception {
        File dsRootFolder = WimnetWebHelper.getWimnetService().getConfiguration().getDataLoaderTempDir();
        Iterator<String> dsNames = WimnetWebHelper.getWimnetService().getDataloader().getDataSourceNames();
        while (dsNames.hasNext()) {
            String dsName = dsNames.next();
            DataSource ds = WimnetWebHelper.getWimnetService().getDataloader().getDataSource(dsName);
            DataSourceProperties dsProps = ds.getProps();
            File dsFolder = new File(dsRootFolder, dsName);
            File currentFolder = dsProps.getSourceFolder();
            consoleOut.print(dsName + " : " + currentFolder.getAbsolutePath() + " -> " + dsFolder.getAbsolutePath() + " " + (dsFolder.exists() ? "(exists)" : "") + " ... ");
            consoleOut.flush();
            int numberMoved = this.moveDidFolder(currentFolder, dsFolder, deleteDid);

            consoleOut.println("dids done = " + numberMoved);
            ds.reloadStatsSummary();
        }
    }

    /**
     * Copies the files of currentFolder/did into toDidFolder, creating it, and deletes the
     * originals and the did folder only when deleteDid is set. Other subfolders are walked
     * recursively, with a same-named folder under the target. The return value is the total number
     * of files copied at all depths.
     */
    private int moveDidFolder(File currentFolder, File toDidFolder, boolean deleteDid) throws Exception {
        String DID = "did";
        int result = 0;
        //first check for did files in the current folder
        File checkDidFolder = new File(currentFolder, DID);
        if (checkDidFolder.exists()) {
            File[] didFiles = checkDidFolder.listFiles();
            if (didFiles.length > 0) {
                //we have some files, so copy them to toDidFolder
                toDidFolder.mkdirs();
                for (int j = 0; j < didFiles.length; j++) {
                    File fo = new File(toDidFolder, didFiles[j].getName());
                    TreeCopy.copyFile(didFiles[j], fo);
                    result++;
                    if (deleteDid) {
                        didFiles[j].delete();
                    }
                }
                if (deleteDid) {
                    // File.delete removes a directory only when it is empty, so a did folder that
                    // still holds anything stays in place.
                    checkDidFolder.delete();
                }
            }
        }

        //recurse into subfolders and strip the status markers from marked files
        File[] filesInThisFolder = currentFolder.listFiles();
        if (filesInThisFolder != null) {
            for (int i = 0; i < filesInThisFolder.length; i++) {
                if (filesInThisFolder[i].isDirectory()) {
                    // The did folder was already handled above and is matched ignoring case, so it
                    // is not walked a second time.
                    if (!filesInThisFolder[i].getName().equalsIgnoreCase(DID)) {
                        File newSrcFolder = new File(toDidFolder, filesInThisFolder[i].getName());
                        result += this.moveDidFolder(filesInThisFolder[i], newSrcFolder, deleteDid);
                    }
                } else {
                    //see if it is a marked did
                    String name = filesInThisFolder[i].getName();
                    // The trailing character only decides whether a rename happens: "!", "^" and
                    // "~" map to error or completed states, and any other ending counts as WAITING
                    // and is left alone.
                    TrafficDataFile.EnumLoadStatus status = TrafficDataFile.EnumLoadStatus.WAITING;
                    if (name.endsWith("!")) {
                        status = TrafficDataFile.EnumLoadStatus.QC_ERROR;
                    } else if (name.endsWith("^")) {
                        status = TrafficDataFile.EnumLoadStatus.LOAD_ERROR;
                    } else if (name.endsWith("~")) {
                        status = TrafficDataFile.EnumLoadStatus.COMPLETED;
                    }
                    if (status != TrafficDataFile.EnumLoadStatus.WAITING) {
                        //this is a marked did - rename it without the marker
                        File dest = new File(filesInThisFolder[i].getParentFile(), name.substring(0, name.length() - 1));
                        filesInThisFolder[i].renameTo(dest);
                    }
                }
            }
        }
        return result;
    }

    public static void main(String[] args) throws Exception {
        // Initialises the server from a fixed properties file so WimnetWebHelper can reach the
        // service, runs the did move without deleting, then shuts the servlet down.
        TrafficServerInitServlet s = new TrafficServerInitServlet();
        s.init("C:/wellalin/traffic4/web/WEB-INF/agency.properties");
        Migrate12to13 migrate = new Migrate12to13();
        migrate.migrateDIDFiles(false, new PrintWriter(System.out));
        s.destroy();
    }

    /**
     * Serializable group of veh_files rows that share one FILE_ID, plus a summary row derived from
     * them.
     */
    public static class VEH_FILE_SET implements Serializable {

        private static final long serialVersionUID = 1;
        private int fileId = -1;
        public VEH_FILE summary;
        private ArrayList<VEH_FILE> files = new ArrayList<VEH_FILE>();

        public boolean add(VEH_FILE file) {
            // The first file is always accepted and fixes the set's id; after that, only files
            // with that FILE_ID are accepted, and false tells the caller to start a new set.
            if (this.files.size() == 0 || file.FILE_ID == fileId) {
                //then add it
                fileId = file.FILE_ID;
                files.add(file);
                return true;
            }
            return false;
        }

        /**
         * Requires at least one file, since files.get(0) supplies the identity fields. Vehicle,
         * database-vehicle and truck counts are summed from each file's FILE_INFO, and the
         * earliest and latest tally times are kept. For example, numvehs of 100 and 150 give
         * FILE_VEHCOUNT 250, and first times 1000 and 900 give 900. A missing time counts as 0
         * through getLong, so it can become the minimum.
         */
        public void createSummaryAndFix() {
            summary = new VEH_FILE();
            summary.set(files.get(0)); //copy the first one and fix later

            summary.FILE_VEHCOUNT = 0;
            summary.FILE_VEHID = 0;
            summary.FILE_TLYCOUNT = 0;
            summary.FILE_TLYID = 0;
            summary.FILE_FIRSTTIME = Long.MAX_VALUE;
            summary.FILE_LASTTIME = Long.MIN_VALUE;
            summary.SITE_OWNERID = null;
            summary.FILE_VEHS = 0;
            summary.FILE_TRUCKS = 0;
            summary.FILE_HOURS = 0;

            for (int i = 0; i < files.size(); i++) {
                Properties info = files.get(i).FILE_INFO;
                summary.FILE_VEHCOUNT += getInt(info, "numvehs");
                summary.FILE_TLYCOUNT += 0;
                summary.FILE_TLYID += 0;
                long firstTime = getLong(info, "firsttlytime");
                if (firstTime < summary.FILE_FIRSTTIME) {
                    summary.FILE_FIRSTTIME = firstTime;
                }
                long lastTime = getLong(info, "lasttlytime");
                if (lastTime > summary.FILE_LASTTIME) {
                    summary.FILE_LASTTIME = lastTime;
                }

                summary.FILE_VEHS += getInt(info, "numdbvehs");
                summary.FILE_TRUCKS += getInt(info, "numtrucks");
                summary.FILE_HOURS += 0;
            }
        }

        /**
         * Its signature differs from the private writeObject(ObjectOutputStream) serialization
         * hook, so default serialization writes this object and this empty method is never used
         * for it.
         */
        public void writeObject(OutputStream out) {

        }
    }

    /**
     * One veh_files row as read by set(ResultSet); SURVEYID, FILE_LNG and FILE_LAT are not in that
     * query, so they keep their defaults unless copied by set(VEH_FILE).
     */
    public static class VEH_FILE implements Serializable {

        private static final long serialVersionUID = 1;
        int FILE_ID;
        int SITE_ID;
        int LOC_ID;
        int FILE_STATUS;
        long FILE_ENTRYTIME;
        String FILE_ENTEREDBY;
        String FILE_NAME;
        int FILE_VEHCOUNT;
        int FILE_VEHID;
        int FILE_TLYCOUNT;
        int FILE_TLYID;
        long FILE_FIRSTTIME;
        long FILE_LASTTIME;
        /**
         * Transient, so ObjectOutputStream does not write these properties; only the counts the
         * summary takes from them survive serialization.
         */
        transient Properties FILE_INFO;
        transient Properties FILE_DIAG;
        String FILE_MESSAGE;
        String FILE_PROJECTID;
        String SITE_OWNERID;
        int FILE_VEHS;
        int FILE_TRUCKS;
        int FILE_HOURS;
        int SURVEYID;
        double FILE_LNG;
        double FILE_LAT;

        /**
         * Copies only identity and descriptive fields. LOC_ID, counts, times, properties and owner
         * are reset, so the copy can act as a whole-file summary and not as one lane.
         */
        public void set(VEH_FILE sample) {
            FILE_ID = sample.FILE_ID;
            SITE_ID = sample.SITE_ID;
            LOC_ID = 0;
            FILE_STATUS = sample.FILE_STATUS;
            FILE_ENTRYTIME = sample.FILE_ENTRYTIME;
            FILE_ENTEREDBY = sample.FILE_ENTEREDBY;
            FILE_NAME = sample.FILE_NAME;
            FILE_VEHCOUNT = 0;
            FILE_VEHID = 0;
            FILE_TLYCOUNT = 0;
            FILE_TLYID = 0;
            FILE_FIRSTTIME = 0;
            FILE_LASTTIME = 0;
            FILE_INFO = null;
            FILE_DIAG = null;
            FILE_MESSAGE = sample.FILE_MESSAGE;
            FILE_PROJECTID = sample.FILE_PROJECTID;
            SITE_OWNERID = null;
            FILE_VEHS = 0;
            FILE_TRUCKS = 0;
            FILE_HOURS = 0;
            SURVEYID = sample.SURVEYID;
            FILE_LNG = sample.FILE_LNG;
            FILE_LAT = sample.FILE_LAT;
        }

        /**
         * Column order must match the SELECT in dumpVehFiles: 17 columns, with columns 14 and 15
         * turned into Properties by the inherited getProps.
         */
        public void set(ResultSet rs, DBConversionAssistant conversionAssistant) throws Exception {
            int i = 1;
            FILE_ID = rs.getInt(i++);
            SITE_ID = rs.getInt(i++);
            LOC_ID = rs.getInt(i++);
            FILE_STATUS = rs.getInt(i++);
            FILE_ENTRYTIME = rs.getLong(i++);
            FILE_ENTEREDBY = rs.getString(i++);
            FILE_NAME = rs.getString(i++);
            FILE_VEHCOUNT = rs.getInt(i++);
            FILE_VEHID = rs.getInt(i++);
            FILE_TLYCOUNT = rs.getInt(i++);
            FILE_TLYID = rs.getInt(i++);
            FILE_FIRSTTIME = rs.getLong(i++);
            FILE_LASTTIME = rs.getLong(i++);
            FILE_INFO = conversionAssistant.getProps(rs, i++);
            FILE_DIAG = conversionAssistant.getProps(rs, i++);
            FILE_MESSAGE = rs.getString(i++);
            FILE_PROJECTID = rs.getString(i++);
        }
    }
}
