/*
 * Builds the SQL text used against sites, logging positions, site groups, vehicle files, vehicles,
 * axles and tallies, and stores each statement under a fixed integer id in a static array. init
 * reads the compatibility options and the configuration and picks column lists for the schema
 * variant: release 5 or not, single or multiple vehicle locations, the spatial column style, and
 * MySQL or not. It registers statements with addQuery and then swaps some of them with
 * updateQuery. Callers fetch a statement with getQuery, or with formatQuery when it holds
 * {0}-style slots, and bind the ? parameters themselves. The public static column lists,
 * stdStationFields and the spatial objects are shared state written by init, so init must finish
 * before any of them or any query id is read.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.CompatibilityModeOptions;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.SpatialType;
import com.ixnovia.apputils.jdbc.JdbcManager;
import com.ixnovia.apputils.jdbc.SpatialQueryResource;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QueryStringResource {

    /**
     * Slot i holds the statement registered under id i. init allocates 300 slots and leaves
     * unregistered ids such as 74, 82 and 94 null, so getQuery returns null for them. Before init
     * runs, the array itself is null.
     */
    private static String[] queryStrings;

    // some standard queries
    public static String stdSitePropsWithPrefix = null;
    /**
     * Assigned only inside the release 5 branch of init. There it becomes the logging_positions
     * column list under alias l, followed by the longitude/latitude column text the spatial type
     * renders for that alias.
     */
    public static String stdLocationsWithPrefix = null;
    /**
     * Replaced by init. In the basic schema it holds three unprefixed site columns; in the release
     * 5 schema it holds 21 columns under alias s, and the spatial type names the last two.
     */
    public static QueryFieldList stdStationFields = null;

    public static final String SITES_PK = "site_id";
    /**
     * The create*Param helpers append or prepend this to build LIKE patterns.
     */
    private static String SQL_STARTING_WITH_WILDCARD = "%";

    /**
     * Both centroid statements are built only in the release 5 branch of init and otherwise stay
     * null. Each averages site longitude and latitude, skipping sites whose latitude is 0.
     */
    public static String Select_Centroid_Group = null;
    public static String Select_Centroid_ByCategory = null;
    /**
     * Spatial type from the configuration. It renders the longitude/latitude column names and the
     * insert/update fragments for every statement that carries coordinates.
     */
    public static SpatialType ST;
    public static SpatialQueryResource spatial;

    /**
     * Must run before getQuery, formatQuery or any shared field is used. It rebuilds queryStrings
     * from a fresh array, so a repeated call registers every id again without tripping the
     * duplicate check in addQuery. An exception from addQuery or updateQuery stops init partway
     * and leaves the array partly filled. This happens for an id of 300 or more, a second add
     * under one id, or an update of an empty slot.
     */
    public static void init(CompatibilityModeOptions compatibility, Configuration config) throws Exception {

        // schema variant where outdated columns are left in the DB instead of being dropped
        boolean useVersion14 = false;

        // The default veh_files list has 22 columns. It serves both as a SELECT list and as the
        // column list of the insert registered under id 64, so the number of ? marks in that
        // insert must track it.
        String stdFiles_SELECT = "file_id, file_status, file_enteredby, file_entrytime, loc_id, file_message, file_vehcount, file_tlycount, file_firsttime, file_lasttime, file_vehid, file_tlyid, " +
                "file_projectid, file_name, surveyid, site_id, site_ownerid, file_hours, file_vehs, file_trucks, file_lng, file_lat";

        // The same columns qualified with alias vf, for the statement that joins veh_files to
        // sites (id 193).
        String stdFiles_SELECTWithPrefix = "vf.file_id, vf.file_status, vf.file_enteredby, vf.file_entrytime, vf.loc_id, vf.file_message, vf.file_vehcount, vf.file_tlycount, vf.file_firsttime, vf.file_lasttime, vf.file_vehid, vf.file_tlyid, " +
                "vf.file_projectid, vf.file_name, vf.surveyid, vf.site_id, vf.site_ownerid, vf.file_hours, vf.file_vehs, vf.file_trucks, vf.file_lng, vf.file_lat";

        // With the version 14 flag set, both lists gain file_su, file_mu and file_uncls, giving 25
        // columns, and id 64 then takes the 25-placeholder insert.
        if (useVersion14) {
            stdFiles_SELECT = "file_id, file_status, file_enteredby, file_entrytime, loc_id, file_message, file_vehcount, file_tlycount, file_firsttime, file_lasttime, file_vehid, file_tlyid, " +
                    "file_projectid, file_name, surveyid, site_id, site_ownerid, file_hours, file_vehs, file_trucks, file_su, file_mu, file_uncls, file_lng, file_lat";
            stdFiles_SELECTWithPrefix = "vf.file_id, vf.file_status, vf.file_enteredby, vf.file_entrytime, vf.loc_id, vf.file_message, vf.file_vehcount, vf.file_tlycount, vf.file_firsttime, vf.file_lasttime, vf.file_vehid, vf.file_tlyid, " +
                    "vf.file_projectid, vf.file_name, vf.surveyid, vf.site_id, vf.site_ownerid, vf.file_hours, vf.file_vehs, vf.file_trucks, vf.file_su, vf.file_mu, vf.file_uncls, vf.file_lng, vf.file_lat";
        }

        // A column list only, not a runnable statement; it is stored under id 114.
        String stdVehProps3 = "veh_id, veh_date, veh_time, veh_numaxles, veh_numgroups, veh_speed, " +
                "veh_length, " +
                "veh_gvm, veh_class, veh_tare, veh_steermass";

        // The wider vehicle column list, stored as id 115 and spliced into the vehicle SELECTs
        // from id 120 on. When loc_id is appended below, it becomes the last result column.
        String stdVehProps4 = "veh_id, veh_date, veh_time, veh_numaxles, veh_numgroups, veh_speed, " +
                "veh_length, " +
                "veh_wbase, veh_gap, " +
                "veh_gvm, veh_class, veh_class2, veh_tare, veh_steermass, veh_steerdistrib, " +
                "veh_flow, veh_tag, veh_vendorcode";

        // With multiple vehicle locations, a vehicle row is identified by loc_id together with
        // veh_id. So the column list carries loc_id, and the vehicle and axle statements are later
        // swapped for loc_id-filtered versions.
        if (compatibility.getVBVStorageType().hasMultipleLocations()) {
            stdVehProps4 += ", loc_id";
        }

        // The insert at id 28 sizes its VALUES list from siteGroupNumberOfParams, so that count
        // must change whenever a column is added to this list.
        String stdSiteGroupProps = "sg_name, sg_desc, sg_cat, sg_ispolygon, sg_polygon, sg_ispublic, sg_owner";
        String stdSiteGroupPropsWithPrefix = "sg.sg_name, sg.sg_desc, sg.sg_cat, sg.sg_ispolygon, sg.sg_polygon, sg.sg_ispublic, sg.sg_owner";
        // The SET clause for id 72. sg_name is not part of it because it is the key, bound after
        // these values in the WHERE clause.
        String stdStationGroupUpdate = "sg_name = ?, sg_desc = ?, sg_cat = ?, sg_ispolygon = ?, sg_polygon = ?";

        
        // Worked example: 7 columns give makeQuestionMarks(7), seven comma-separated marks. The
        // release 5 branch adds sg_year and sg_archived and raises the count to 9.
        int siteGroupNumberOfParams = 7;


        // Basic-schema site columns; the release 5 branch overwrites this with the full list.
        stdSitePropsWithPrefix = "s.site_id, s.site_ownerid, s.site_isvirtual";

        // In this insert site_id binds first. In the update below it binds last, because there it
        // sits in the WHERE clause.
        String query18 = "INSERT INTO sites (" +
                "site_id, site_ownerid, site_isvirtual" +
                ") VALUES (?, ?, ?)";
        String query19 = "UPDATE sites SET " +
                "site_ownerid=?, site_isvirtual=?" +
                " WHERE site_id = ?";

        // A null prefix makes the field names come out unqualified, e.g. site_ownerid rather than
        // s.site_ownerid.
        stdStationFields = new QueryFieldList(null, new String[]{
                "site_ownerid",
                "site_id", "site_isvirtual"});

        // This assignment must come before every ST call that follows, including those in the
        // release 5 branch and the location and site-group statements. If it is moved below the
        // first such call, init throws NullPointerException.
        ST = config.getSpatialType();
        spatial = ST.createQueryResource();

        // Release 5 schema: sites carry logger, parent, camera, road, region, LRS and coordinate
        // columns, and site groups gain a year and an archived flag.
        if (compatibility.isRelease5_DB()) {
            stdSiteGroupProps += ", sg_year, sg_archived";
            stdSiteGroupPropsWithPrefix += ", sg.sg_year, sg.sg_archived";
            stdStationGroupUpdate += ", sg_year = ?, sg_archived = ?";
            siteGroupNumberOfParams = 9;

            stdLocationsWithPrefix = "l.loc_id, l.loc_ownerid, l.loc_channelid, l.site_id, l.loc_dirfrom, l.loc_dirto, l.loc_lane, " +
            	ST.getLngLatField_WithAlias('l');

            // 19 plain columns take 19 ? marks. The spatial type then supplies both the coordinate
            // column text and the matching value fragment, so those two calls must describe the
            // same columns.
            query18 = "INSERT INTO sites (" +
                    "site_id, site_ownerid, site_isvirtual" +
                    ", site_loggerid, site_parentid, site_cameraid" +
                    ", road, route, description" +
                    ", primaryregion, roadclass, devtype" +
                    ", speedkm, createdate, archivedate" +
                    ", lrs_id, lrs_dfo, lrs_dfo_start" +
                    ", lrs_dfo_end, " + ST.getLngLatField() +
                    ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + ST.getInsertLngLat() + ")";

            // Binding order is 18 values for site_ownerid through lrs_dfo_end, then the parameters
            // used by the spatial update fragment, then site_id last.
            query19 = "UPDATE sites SET " +
                    "site_ownerid=?, site_isvirtual=?" +
                    ", site_loggerid=?, site_parentid=?, site_cameraid=?" +
                    ", road=?, route=?, description=?" +
                    ", primaryregion=?, roadclass=?, devtype=?" +
                    ", speedkm=?, createdate=?, archivedate=?" +
                    ", lrs_id=?, lrs_dfo=?, lrs_dfo_start=?" +
                    ", lrs_dfo_end=?, " + ST.getUpdateLngLat() + " WHERE site_id=?";

            // The column order here matches stdStationFields below, field for field, with the two
            // coordinate columns last.
            stdSitePropsWithPrefix = "s.site_id, s.site_ownerid, s.site_isvirtual" +
                    ", s.site_loggerid, s.site_parentid, s.site_cameraid" +
                    ", s.road, s.route, s.description" +
                    ", s.primaryregion, s.roadclass, s.devtype" +
                    ", s.speedkm, s.createdate, s.archivedate" +
                    ", s.lrs_id, s.lrs_dfo, s.lrs_dfo_start" +
                    ", s.lrs_dfo_end, " + ST.getLngLatField_WithAlias('s');


            // Averages over the member sites of one group, with sg_name bound to ?. The latitude
            // <> 0 filter keeps sites without coordinates from pulling the centre towards zero.
            Select_Centroid_Group
                    = "SELECT AVG(" + ST.getLngField_WithAlias('s') + "), AVG(" + ST.getLatField_WithAlias('s') +
                    ") FROM sites s, sites_sitegroups ssg WHERE s.site_id = ssg.site_id AND ssg.sg_name = ? AND (" +
                    ST.getLatField_WithAlias('s') + " <> 0)";

            // Returns one row per group in the bound category, with its description, polygon and
            // averaged coordinates. GROUP BY lists every non-aggregate column selected.
            Select_Centroid_ByCategory
                    = "SELECT sg.sg_name, sg.sg_desc, sg.sg_polygon, AVG(" +
                    ST.getLngField_WithAlias('s') + "), AVG(" + ST.getLatField_WithAlias('s') +
                    ") FROM sites s, sites_sitegroups ssg, sitegroups sg WHERE (" +
                    ST.getLatField_WithAlias('s') + " <> 0) AND s.site_id = ssg.site_id AND ssg.sg_name = sg.sg_name" +
                    " AND sg.sg_cat = ? GROUP BY sg.sg_name, sg.sg_desc, sg.sg_polygon";


            // 21 entries with alias s, so getFieldNameWithPrefix yields names such as s.road. The
            // spatial type names the last two entries.
            stdStationFields = new QueryFieldList("s", new String[]{
                    "site_id", "site_ownerid", "site_isvirtual",
                    "site_loggerid", "site_parentid", "site_cameraid",
                    "road", "route", "description",
                    "primaryregion", "roadclass", "devtype",
                    "speedkm", "createdate", "archivedate",
                    "lrs_id", "lrs_dfo", "lrs_dfo_start",
                    "lrs_dfo_end", ST.getLngField(), ST.getLatField()});

        }


        // The LEFT JOIN keeps a site that has no logging positions; it comes back as one row whose
        // location columns are null. Sorting by loc_id returns one site's positions in order.
        String query12 = "SELECT " + stdSitePropsWithPrefix + ", " +
                stdLocationsWithPrefix +
                " FROM sites s LEFT JOIN logging_positions l ON l.site_id = s.site_id WHERE s.site_id = ? ORDER BY l.loc_id";

        // A template for formatQuery: {0} becomes a sites column name. For example, site_ownerid
        // gives WHERE s.site_ownerid = ?, and rows are sorted by owner id and then by location.
        String query13 = "SELECT " + stdSitePropsWithPrefix + ", " +
                stdLocationsWithPrefix +
                " FROM sites s LEFT JOIN logging_positions l ON s.site_id =l.site_id WHERE s.{0} = ? ORDER BY s.site_ownerid, l.loc_id";

        // 300 slots. The highest id registered is 232, and addQuery and updateQuery reject any id
        // of 300 or more.
        queryStrings = new String[300];

        // Callers refer to statements by these numbers, so renumbering an entry changes what every
        // caller of that id receives.
        addQuery(10, "SELECT COUNT(loc_id) FROM logging_positions");
        addQuery(11, "SELECT DISTINCT site_id FROM sites_sitegroups WHERE sg_name = ? ORDER BY site_id");
        addQuery(12, query12);
        addQuery(13, query13);
        addQuery(14, "SELECT site_id FROM logging_positions WHERE loc_id = ? ");
        // The LIKE pattern is bound by the caller, for instance one built with
        // createStartsWithParam, createEndsWithParam or createContainsParam.
        addQuery(15, "SELECT site_id FROM SITES WHERE (site_ownerid LIKE ?)");
        addQuery(16, "SELECT " + stdLocationsWithPrefix + " FROM logging_positions l WHERE l.site_id = ? ORDER BY l.loc_id");
        addQuery(17, "SELECT " + stdLocationsWithPrefix + " FROM logging_positions l WHERE l.loc_id = ?");
        addQuery(18, query18);
        addQuery(19, query19);
        addQuery(20, "DELETE FROM sites WHERE site_id = ?");
        // Seven plain ? values for the location columns, then the spatial insert fragment for the
        // coordinates.
        addQuery(21, "INSERT INTO logging_positions ( " +
                "loc_id, loc_ownerid, loc_channelid, site_id, loc_dirfrom, loc_dirto, loc_lane, " +
                ST.getLngLatField() +") VALUES (?, ?, ?, ?, ?, ?, ?, " + ST.getInsertLngLat() + ")");
        // Binding order is five location values, then the spatial update parameters, then loc_id
        // in the WHERE clause. site_id is not changed here; id 24 moves a location to another
        // site.
        addQuery(22, "UPDATE logging_positions SET loc_ownerid = ?, loc_channelid = ?, " +
                "loc_dirfrom = ?, loc_dirto = ?, loc_lane = ?, " + ST.getUpdateLngLat() + " WHERE loc_id = ?");
        addQuery(23, "SELECT s.site_id, s.site_ownerid FROM sites s, siteprops sp WHERE s.site_id = sp.site_id AND sp.sp_name = ? AND sp.sp_value = ?");
        addQuery(24, "UPDATE logging_positions SET site_id = ? WHERE loc_id = ?");
        addQuery(25, "SELECT " + stdLocationsWithPrefix + " FROM logging_positions l WHERE l.loc_ownerid = ?");
        addQuery(26, "DELETE FROM logging_positions WHERE loc_id = ?");
        // Locations of every site in one group, selected through the sites_sitegroups membership
        // subquery.
        addQuery(27, "SELECT " + stdLocationsWithPrefix + " FROM logging_positions l, sites s WHERE l.site_id = s.site_id AND s.site_id IN (SELECT ssg.site_id FROM sites_sitegroups ssg WHERE ssg.sg_name = ?)");
        addQuery(28, "INSERT INTO sitegroups (" + stdSiteGroupProps + ") VALUES (" + makeQuestionMarks(siteGroupNumberOfParams) + ")");
        addQuery(29, "DELETE FROM sitegroups WHERE sg_name = ?");
        addQuery(30, "INSERT INTO sites_sitegroups (site_id, sg_name, ssg_reason) VALUES (?, ?, ?)");
        // Groups the site belongs to that are public or private to the bound owner. Bind site_id
        // first, then the owner.
        addQuery(31, "SELECT " + stdSiteGroupPropsWithPrefix + " FROM sitegroups sg, sites_sitegroups ssg WHERE sg.sg_name = ssg.sg_name AND ssg.site_id = ? AND ((sg.sg_ispublic = 1) OR (sg.sg_ispublic = 0 AND sg_owner = ?)) ORDER BY sg.sg_name");
        addQuery(32, "DELETE FROM sites_sitegroups WHERE site_id = ?");
        addQuery(33, "DELETE FROM sites_sitegroups WHERE sg_name = ?");
        addQuery(34, "DELETE FROM sites_sitegroups WHERE site_id = ? AND sg_name = ?");
        // Groups the site is not yet a member of that the bound owner may see. Bind the owner
        // first, then site_id.
        addQuery(35, "SELECT " + stdSiteGroupProps + " FROM sitegroups WHERE ((sg_ispublic = 1) OR (sg_ispublic = 0) AND (sg_owner = ?)) AND sg_name NOT IN (SELECT sg.sg_name FROM sitegroups sg, sites_sitegroups ssg WHERE sg.sg_name = ssg.sg_name AND ssg.site_id = ?) ORDER BY sg_name");
        addQuery(36, "SELECT " + stdSiteGroupProps + " FROM sitegroups WHERE sg_ispublic = 1");
        addQuery(37, "SELECT " + stdSiteGroupProps + " FROM sitegroups WHERE sg_name = ?");
        addQuery(38, "SELECT " + stdSitePropsWithPrefix + " FROM sites s WHERE s.site_id NOT IN (SELECT DISTINCT ssg.site_id FROM sites_sitegroups ssg, sitegroups sg WHERE ssg.sg_name = sg.sg_name AND sg.sg_ispublic = 1) ORDER BY s.site_id");
        addQuery(39, "SELECT " + stdSiteGroupProps + " FROM sitegroups WHERE sg_ispublic = 0 AND sg_owner = ?");
        addQuery(40, "SELECT sp_name, sp_value FROM siteprops WHERE site_id = ?");
        addQuery(41, "DELETE FROM siteprops WHERE site_id = ?");
        addQuery(42, "INSERT INTO siteprops (site_id, sp_name, sp_value) VALUES (?, ?, ?)");
        addQuery(43, "SELECT " + stdSiteGroupProps + " FROM sitegroups WHERE sg_desc = ?");
        addQuery(44, "SELECT lp_name, lp_value FROM locprops WHERE loc_id = ?");
        addQuery(45, "DELETE FROM locprops WHERE loc_id = ?");
        addQuery(46, "INSERT INTO locprops (loc_id, lp_name, lp_value) VALUES (?, ?, ?)");
        addQuery(47, "SELECT lp.loc_id, lp.loc_ownerid, lp.loc_channelid, vp.dir, vp.lane, vp.description FROM logging_positions lp, virtualsites_locations vp WHERE lp.loc_id = vp.loc_id AND vp.site_id = ? ORDER BY lp.loc_id");
        addQuery(48, "DELETE FROM virtualsites_locations WHERE loc_id = ?");
        addQuery(49, "DELETE FROM virtualsites_locations WHERE site_id = ?");
        addQuery(50, "DELETE FROM virtualsites_locations WHERE site_id = ? AND loc_id = ?");
        addQuery(51, "INSERT INTO virtualsites_locations (site_id, loc_id, dir, lane, description) VALUES (?, ?, ?, ?, ?)");
        addQuery(52, "SELECT site_id FROM virtualsites_locations WHERE loc_id = ?");
        addQuery(53, "SELECT lp.loc_id, lp.loc_ownerid, lp.loc_channelid, vp.dir, vp.lane, vp.description FROM logging_positions lp, virtualsites_locations vp WHERE lp.loc_id = vp.loc_id AND vp.site_id = ? AND vp.loc_id = ?");
        // Several veh_files queries restrict rows to loc_id = 0 (ids 54, 57, 173, 184, 220 and
        // 231). The others return every loc_id row of a file.
        addQuery(54, "SELECT " + stdFiles_SELECT + " FROM veh_files WHERE file_projectid = ? AND loc_id = 0 ORDER BY file_id");
        // QC properties for all files of one project. The join matches on both file_id and loc_id,
        // so each property stays with its own location row.
        addQuery(55, "SELECT vfp.FILE_ID, vfp.LOC_ID, vfp.PROP_NAME, vfp.PROP_TYPE, vfp.PROP_VALUE FROM veh_filesqc vfp, veh_files vf WHERE vfp.file_id = vf.file_id AND vfp.loc_id = vf.loc_id AND vf.file_projectid = ? ORDER BY vfp.file_id, vfp.loc_id, vfp.prop_name");
        addQuery(56, "SELECT " + stdFiles_SELECT + " FROM veh_files WHERE file_name = ? ORDER BY file_id, loc_id");
        addQuery(57, "SELECT DISTINCT site_id FROM veh_files WHERE file_projectid = ? AND loc_id = 0 ORDER BY site_id");
        addQuery(58, "SELECT " + stdFiles_SELECT + " FROM veh_files WHERE file_id = ? ORDER BY loc_id");
        addQuery(59, "SELECT " + stdFiles_SELECT + " FROM veh_files WHERE file_projectid = ? ORDER BY file_id, loc_id");
        addQuery(60, "SELECT " + stdFiles_SELECT + " FROM veh_files WHERE file_id = ? AND loc_id = ?");
        // Finds the file whose tally id range covers a given tally. Bind loc_id, then the same
        // tally id twice. Example: file_tlyid 100 with file_tlycount 50 covers 100 to 149, so 149
        // matches and 150 does not.
        addQuery(61, "SELECT file_id FROM veh_files WHERE loc_id = ? AND file_tlyid <= ? AND (file_tlyid+file_tlycount) > ?");
        addQuery(62, "SELECT " + stdFiles_SELECT + " FROM veh_files WHERE site_id = ? AND file_firsttime >= ? AND file_firsttime <= ? ORDER BY file_id, loc_id");
        addQuery(63, "DELETE FROM veh_files WHERE site_id = ?");
        // The placeholder count of the insert follows the 22- or 25-column stdFiles_SELECT.
        if (useVersion14) {
            addQuery(64, "INSERT INTO veh_files (" + stdFiles_SELECT + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        } else {
            addQuery(64, "INSERT INTO veh_files (" + stdFiles_SELECT + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        }
        addQuery(65, "DELETE FROM veh_files WHERE file_id = ?");
        // Per-status file counts for a project. COUNT(DISTINCT file_id) counts a file once even
        // when it has several loc_id rows.
        addQuery(66, "SELECT file_status, COUNT(DISTINCT(file_id)) FROM veh_files WHERE file_projectid = ? GROUP BY file_status");
        addQuery(67, "UPDATE veh_files SET file_status = ? WHERE file_id = ?");
        addQuery(68, "DELETE FROM veh_filesqc WHERE file_id = ?");
        addQuery(69, "UPDATE veh_files SET file_info = ? WHERE file_id = ? AND loc_id = ?");
        addQuery(70, "UPDATE veh_files SET file_diag = ? WHERE file_id = ? AND loc_id = ?");
        addQuery(71, "SELECT file_id FROM veh_files WHERE file_message = ?");

        // Bind the stdStationGroupUpdate values first (5, or 7 in release 5 mode), then sg_name.
        addQuery(72, "UPDATE sitegroups SET " + stdStationGroupUpdate + " WHERE sg_name = ?");
        addQuery(73, "EXECUTE PROCEDURE qa_change_masses(?, ?, ?, ?, ?, ?)");
        
        // A formatQuery template in which {0} names a sitegroups column.
        addQuery(75, "SELECT " + stdSiteGroupProps + " FROM sitegroups WHERE {0} = ?");
        addQuery(76, "UPDATE sitegroups SET sg_ispublic = ?, sg_owner = ? WHERE sg_name = ?");


        // A half-open date range (veh_date >= start and < end), so passing the following day as
        // the end covers exactly one day.
        addQuery(77, "SELECT veh_class, COUNT(veh_id) FROM vehicles WHERE veh_date >= ? AND veh_date < ? GROUP BY veh_class ORDER BY veh_class");

        addQuery(78, "SELECT count(tally_id) FROM tallies WHERE tally_day >= ? AND tally_day < ?");

        addQuery(79, "SELECT veh_id, veh_date, veh_time FROM vehicles WHERE veh_id >= ? AND veh_id <= ?");
        addQuery(80, "UPDATE vehicles SET veh_date = ?, veh_time = ? WHERE veh_id = ?");
        // Unlike id 237, both date bounds are inclusive here.
        addQuery(81, "SELECT veh_id, veh_date, veh_time FROM vehicles WHERE veh_date >= ? AND veh_date <= ? ORDER BY veh_date, veh_time");
        addQuery(83, "DELETE FROM vehicles WHERE veh_id >= ? AND veh_id <= ?");
        addQuery(84, "UPDATE vehicles SET veh_gvm = ?, veh_steermass = ? WHERE veh_id = ?");
        // Scales every axle mass of one vehicle by the bound factor and casts the product back to
        // an integer; for example, factor 1.1 on 1000 gives 1100. MySQL gets its own form of this
        // statement at the end of init.
        addQuery(85, "UPDATE axles SET axle_mass = CAST(axle_mass * ? AS INTEGER) WHERE veh_id = ?");

        addQuery(86, "SELECT axle_mass, axle_space, axle_distrib FROM axles WHERE veh_id = ? ORDER BY axle_id ASC");
        addQuery(87, "SELECT veh_id, veh_date, veh_gvm, veh_steermass FROM vehicles WHERE veh_date >= ? AND veh_date < ?");

        addQuery(88, "SELECT axle_mass, axle_space, axle_distrib FROM axles WHERE veh_id = ? ORDER BY axle_id ASC");
        // Daily totals for one location over a half-open day range, counting only rows with
        // tally_period 0.
        addQuery(89, "SELECT tally_day, sum(tally_num) FROM tallies WHERE loc_id = ? AND tally_day >= ? AND tally_day < ? AND tally_period = 0 GROUP BY tally_day");
        addQuery(90, "SELECT tally_hour, sum(tally_num) FROM tallies WHERE loc_id = ? AND tally_day = ? AND tally_period = 0 GROUP BY tally_hour");
        addQuery(91, "SELECT count(DISTINCT tally_day) FROM tallies WHERE loc_id = ? AND tally_day >= ? AND tally_day < ?");
        addQuery(92, "DELETE FROM tallyprops WHERE tally_id >= ? AND tally_id <= ?");
        addQuery(93, "DELETE FROM tallies WHERE tally_id >= ? AND tally_id <= ?");
        addQuery(95, "INSERT INTO tallyprops (tally_id, prop_name, prop_value) VALUES (?, ?, ?)");
        addQuery(96, "INSERT INTO tallies (tally_id, tally_period, loc_id, veh_id, tally_day, tally_hour, tally_num) VALUES (?, ?, ?, ?, ?, ?, ?)");
        addQuery(97, "DELETE FROM axles WHERE veh_id >= ? AND veh_id <= ?");
        addQuery(98, "SELECT site_id FROM sites");
        addQuery(99, "SELECT " + stdSitePropsWithPrefix + " FROM sites s");
        addQuery(100, "SELECT tally_id FROM tallies WHERE loc_id = ?");
        addQuery(101, "DELETE FROM tallies WHERE loc_id = ?");
        addQuery(102, "DELETE FROM tallies WHERE loc_id = ? AND tally_day = ? AND tally_hour = ?");

        addQuery(103, "SELECT tally_id FROM tallies WHERE loc_id = ? AND tally_id >= ? AND tally_id <= ?");

        //site info
        addQuery(104, "INSERT INTO site_content (site_id, description, purpose, datatype, eventdate, filename, file_object) VALUES (?, ?, ?, ?, ?, ?, ?)");
        // file_object holds the stored file content and is read apart from the metadata returned
        // by ids 106 and 107.
        addQuery(105, "SELECT file_object FROM site_content WHERE site_id = ? AND filename = ?");
        addQuery(106, "SELECT description, purpose, datatype, eventdate FROM site_content WHERE site_id = ? AND filename = ?");
        addQuery(107, "SELECT filename, description, purpose, datatype, eventdate FROM site_content WHERE site_id = ?");
        addQuery(108, "DELETE FROM site_content WHERE site_id = ?");
        addQuery(109, "DELETE FROM site_content WHERE site_id = ? AND filename = ?");
        addQuery(110, "SELECT filename, description, purpose, datatype, eventdate FROM site_content WHERE site_id = ? AND purpose = ?");
        addQuery(111, "SELECT filename, description, purpose, datatype, eventdate FROM site_content WHERE site_id = ? AND purpose = ? AND eventdate >= ? AND eventdate < ?");

        addQuery(112, "SELECT COUNT(*) FROM sites");

        addQuery(113, "SELECT tally_day, COUNT(tally_hour) FROM tallies WHERE loc_id = ? AND tally_day >= ? AND tally_day < ? AND tally_period = 0 GROUP BY tally_day ORDER BY tally_day");

        // These two ids store column lists only, not runnable statements.
        addQuery(114, stdVehProps3);
        addQuery(115, stdVehProps4);

        addQuery(116, "UPDATE vehicles SET veh_tag = ? WHERE veh_id = ?");
        addQuery(117, "UPDATE tallies SET tally_tag = ? WHERE loc_id = ? AND tally_id = ?");
        addQuery(118, "UPDATE vehicles SET veh_tag = ? WHERE veh_date >= ? AND veh_date <= ?");

        addQuery(119, "UPDATE vehicles SET veh_numgroups = ? WHERE veh_id = ?");

        addQuery(120, "SELECT " + stdVehProps4 + " FROM vehicles WHERE veh_date >= ? AND veh_date < ?");
        addQuery(121, "SELECT " + stdVehProps4 + " FROM vehicles WHERE veh_date >= ? AND veh_date <= ? AND veh_numaxles = ? AND veh_numgroups = ?");
        addQuery(122, "SELECT " + stdVehProps4 + " FROM vehicles WHERE veh_id = ?");
        addQuery(123, "SELECT COUNT(veh_id) FROM vehicles WHERE loc_id = ?");
        // Counts hours per day for one location, but only for tallies that have at least one
        // tallyprops row with the bound property name. Bind the property name first, then loc_id
        // and the day range.
        addQuery(124,
                "SELECT t.tally_day, COUNT(t.tally_hour) FROM tallies t INNER JOIN (SELECT DISTINCT(tp.tally_id) FROM tallyprops tp WHERE tp.prop_name = ?) AS table2 ON t.tally_id = table2.tally_id WHERE t.loc_id = ? AND t.tally_day >= ? AND t.tally_day < ? AND tally_period = 0 GROUP BY t.tally_day ORDER BY t.tally_day");
        addQuery(125, "SELECT " + stdVehProps4 + " FROM vehicles WHERE veh_id >= ? AND veh_id <= ?");

        addQuery(127, "SELECT " + stdVehProps4 + " FROM vehicles WHERE veh_id = ? ");

        // veh_date and veh_time are tested independently. The time window therefore applies on
        // each day in the date range rather than forming one continuous span.
        addQuery(128, "SELECT " + stdVehProps4 + " FROM vehicles WHERE veh_date >= ? AND veh_time >= ? AND veh_date <= ? AND veh_time < ? ORDER BY veh_date, veh_time, veh_id");
        // The same range test as id 61, applied to vehicle ids: bind loc_id, then the vehicle id
        // twice.
        addQuery(129, "SELECT file_id FROM veh_files WHERE loc_id = ? AND file_vehid <= ? AND (file_vehid+file_vehcount) > ?");
        addQuery(130, "SELECT COUNT(*) FROM site_content");
        addQuery(131, "SELECT " + stdVehProps4 + " FROM vehicles WHERE veh_date >= ? AND veh_date <= ? AND veh_class = ?");
        addQuery(132, "DELETE FROM veh_filesqc WHERE site_id = ?");
        addQuery(133, "INSERT INTO veh_filesqc (file_id, loc_id, site_id, prop_name, prop_type, prop_value) VALUES (?, ?, ?, ?, ?, ?)");

        addQuery(134, "UPDATE veh_files SET file_message = ? WHERE file_id = ?");


        addQuery(135, "UPDATE sites SET site_isvirtual = ? WHERE site_id = ?");
        addQuery(136, "SELECT " + stdSitePropsWithPrefix + " FROM sites s WHERE s.site_id IN (SELECT DISTINCT(lp.site_id) FROM logging_positions lp, locprops p WHERE lp.loc_id = p.loc_id AND lp_name = ? AND lp_value = ?)");

        //site info
        addQuery(137, "UPDATE site_content SET filename = ?, description = ?, purpose = ?, datatype = ?, eventdate = ? WHERE site_id = ? AND filename = ?");
        addQuery(138, "SELECT filename, description, purpose, datatype, eventdate FROM site_content WHERE site_id = ? AND eventdate >= ? AND eventdate < ?");

        // Sites whose positions have more than two distinct directions; null directions are
        // excluded before counting. Id 140 asks for an exact, bound count instead.
        addQuery(139, "SELECT site_id, COUNT(DISTINCT(loc_dirto)) FROM logging_positions WHERE loc_dirto IS NOT NULL GROUP BY site_id HAVING COUNT(DISTINCT(loc_dirto)) > 2 ORDER BY site_id");
        addQuery(140, "SELECT site_id, COUNT(DISTINCT(loc_dirto)) FROM logging_positions WHERE loc_dirto IS NOT NULL GROUP BY site_id HAVING COUNT(DISTINCT(loc_dirto)) = ? ORDER BY site_id");

        addQuery(141, "SELECT " + stdVehProps4 + " FROM vehicles WHERE veh_id = ?");
        addQuery(142, "SELECT site_id, filename, description, purpose, datatype, eventdate FROM site_content WHERE eventdate >= ? AND purpose = ?");
        addQuery(143, "SELECT " + stdSitePropsWithPrefix + " FROM sites s WHERE s.site_id IN (SELECT DISTINCT(lp.site_id) FROM logging_positions lp, locprops p WHERE lp.loc_id = p.loc_id AND lp_name = ? AND lp_value IS NOT NULL)");

        addQuery(151, "SELECT " + stdSiteGroupProps + " FROM sitegroups WHERE sg_cat = ? AND sg_ispublic = 1 ORDER BY sg_desc");
        addQuery(152, "SELECT " + stdSiteGroupPropsWithPrefix + " FROM sitegroups sg, sites_sitegroups ssg WHERE sg.sg_cat = ? AND ssg.site_id = ? AND sg.sg_name = ssg.sg_name AND sg.sg_ispublic = 1");

        addQuery(160, "SELECT s.site_id, s.site_ownerid, ssg.ssg_reason FROM sites s, sites_sitegroups ssg WHERE s.site_id = ssg.site_id AND ssg.sg_name = ? ORDER BY s.site_ownerid");
        addQuery(161, "SELECT " + stdSitePropsWithPrefix + ", ssg.ssg_reason FROM sites s, sites_sitegroups ssg WHERE s.site_id = ssg.site_id AND ssg.sg_name = ? ORDER BY s.site_ownerid");
        // The reference property names are written as quoted SQL literals. Read this statement
        // with getQuery, because MessageFormat in formatQuery treats single quotes in a pattern as
        // quoting.
        addQuery(162, "SELECT sp.sp_name, sp.sp_value FROM siteprops sp WHERE sp.site_id = ? AND (" + "sp.sp_name = 'ref_road' OR sp.sp_name = 'ref_description' OR sp.sp_name = 'ref_region' OR sp.sp_name = 'ref_roadclass' OR sp.sp_name = 'ref_roadno' OR sp.sp_name = 'tmg_11'" + " OR sp.sp_name = 'tmg_26' OR sp.sp_name = 'ref_latitude' OR sp.sp_name = 'ref_longitude')");

        addQuery(163, "SELECT s.site_id FROM sites s, siteprops sp, sites_sitegroups ssg WHERE s.site_id = sp.site_id AND s.site_id = ssg.site_id AND ssg.sg_name = ? AND sp.sp_name = ? AND sp.sp_value = ?");
        addQuery(164, "SELECT s.site_id FROM sites s, siteprops sp WHERE s.site_id = sp.site_id AND sp.sp_name = ?");

        addQuery(165, "SELECT COUNT(site_id) FROM sites_sitegroups WHERE sg_name = ?");
        addQuery(166, "SELECT s.devtype, COUNT(s.site_id) FROM sites s, sites_sitegroups ssg WHERE s.site_id = ssg.site_id AND ssg.sg_name = ? GROUP BY s.devtype ORDER BY " + "s.devtype");
        addQuery(167, "DELETE FROM siteprops WHERE site_id = ? AND sp_name = ?");
        // Member sites of public groups in one category, with their coordinates. Id 224 extends
        // this text by appending a year filter, so it must keep ending in its WHERE clause.
        addQuery(168, "SELECT ssg.site_id, s.site_ownerid, ssg.sg_name, sg.sg_desc, ssg.ssg_reason, " + ST.getLngField_WithAlias('s') + ", " + ST.getLatField_WithAlias('s') + ", s.devtype FROM sites_sitegroups ssg, sites s, sitegroups sg WHERE s.site_id = ssg.site_id AND ssg.sg_name = sg.sg_name AND sg.sg_cat = ? AND sg.sg_ispublic = 1");

        addQuery(169, "SELECT " + stdSitePropsWithPrefix + " FROM sites s WHERE s.site_id = ?");

        addQuery(170, "SELECT " + stdLocationsWithPrefix + " FROM logging_positions l");

        // Matches sites to annual statistics by owner id. The locid -1 and the aadt property are
        // fixed in the text, and only the job key is bound.
        addQuery(171, "SELECT " + stdSitePropsWithPrefix + " FROM sites s, annualstats a WHERE s.site_ownerid = a.stationid AND a.locid = -1 AND a.asproperty = 'aadt' AND a.asjobkey = ? ORDER BY s.site_ownerid");

        addQuery(172, "SELECT " + stdSitePropsWithPrefix + " FROM sites s WHERE s.{0} = ?");
        addQuery(173, "SELECT DISTINCT site_ownerid FROM veh_files WHERE file_projectid = ? AND loc_id = 0 ORDER BY site_ownerid");
        addQuery(174, "SELECT vfp.FILE_ID, vfp.LOC_ID, vfp.PROP_NAME, vfp.PROP_TYPE, vfp.PROP_VALUE FROM veh_filesqc vfp, veh_files vf WHERE vfp.file_id = vf.file_id AND vfp.loc_id = vf.loc_id AND vf.file_projectid = ? AND vfp.loc_id = 0 ORDER BY vfp.file_id, vfp.prop_name");
        // {0} is a sites column and {1} the raw right-hand side, both pasted in as text. Only
        // sg_name is bound.
        addQuery(175, "SELECT " + stdSitePropsWithPrefix + ", ssg.ssg_reason FROM sites s, sites_sitegroups ssg WHERE s.site_id = ssg.site_id AND ssg.sg_name = ? AND s.{0} = {1} ORDER BY s.site_ownerid");
        addQuery(176, "DELETE FROM axles WHERE veh_date >= ? AND veh_date <= ?");
        addQuery(177, "DELETE FROM vehicles WHERE veh_date >= ? AND veh_date <= ?");


        addQuery(180, "SELECT sg.sg_desc, s.roadclass, COUNT(s.roadclass), sg.sg_name FROM sites s, sitegroups sg, sites_sitegroups ssg WHERE sg.sg_cat = ? AND ssg.sg_name = sg.sg_name AND ssg.site_id = s.site_id AND sg.sg_ispublic = 1 GROUP BY sg.sg_desc, s.roadclass, sg.sg_name ORDER BY sg.sg_desc, s.roadclass");
        addQuery(181, "SELECT sg.sg_desc, s.devtype, COUNT(s.devtype), sg.sg_name FROM sites s, sitegroups sg, sites_sitegroups ssg WHERE sg.sg_cat = ? AND ssg.sg_name = sg.sg_name AND ssg.site_id = s.site_id AND sg.sg_ispublic = 1 GROUP BY sg.sg_desc, s.devtype, sg.sg_name ORDER BY sg.sg_desc, s.devtype");
        addQuery(182, "SELECT vfp.FILE_ID, vfp.LOC_ID, vfp.PROP_NAME, vfp.PROP_TYPE, vfp.PROP_VALUE FROM veh_filesqc vfp WHERE vfp.file_id = ? ORDER BY vfp.file_id, vfp.prop_name");
        addQuery(183, "UPDATE veh_files SET surveyid = ? WHERE file_id = ?");
        addQuery(184, "SELECT " + stdFiles_SELECT + " FROM veh_files WHERE surveyid = ? AND loc_id = 0 ORDER BY file_id");
        addQuery(185, "SELECT " + stdSiteGroupProps + " FROM sitegroups WHERE (SG_ISPUBLIC = 1 or (SG_ISPUBLIC = 0 and SG_OWNER = ?)) and SG_CAT = ? ORDER BY sg_desc");

        addQuery(186, "SELECT DISTINCT site_id FROM virtualsites_locations WHERE");
        addQuery(187, "SELECT DISTINCT primaryregion FROM sites ORDER BY primaryregion");
        addQuery(188, "SELECT primaryregion, COUNT(site_id) FROM sites GROUP BY primaryregion ORDER BY primaryregion");
        addQuery(189, "UPDATE sites SET primaryregion = ? WHERE primaryregion = ?");
        addQuery(190, "SELECT s.primaryregion, s.roadclass, COUNT(s.roadclass) FROM sites s GROUP BY s.primaryregion, s.roadclass ORDER BY s.primaryregion, s.roadclass");
        addQuery(191, "SELECT s.primaryregion, s.devtype, COUNT(s.devtype) FROM sites s GROUP BY s.primaryregion, s.devtype ORDER BY s.primaryregion, s.devtype");

        // get all the sites that are referenced by site_parentid
        addQuery(192, "SELECT " + stdSitePropsWithPrefix + " FROM sites s INNER JOIN (SELECT DISTINCT(site_parentid) FROM sites WHERE site_parentid IS NOT NULL) table2 ON s.site_ownerid = table2.site_parentid");
        // Joins each file row to its site to add the route column after the 22 (or 25) file
        // columns.
        addQuery(193, "SELECT " + stdFiles_SELECTWithPrefix + ", s.route FROM veh_files vf, sites s WHERE vf.site_id = s.site_id AND vf.file_projectid = ? ORDER BY vf.file_id, vf.loc_id");

        // formatQuery inserts the column in {0} and the value expression in {1} as text; only
        // site_id is bound.
        addQuery(194, "UPDATE sites SET {0} = {1} WHERE site_id = ?");
        // An owner id is stored both in sites and in veh_files, and ids 195 and 196 rename it in
        // each table separately.
        addQuery(195, "UPDATE sites SET site_ownerid = ? WHERE site_ownerid = ?");
        addQuery(196, "UPDATE veh_files SET site_ownerid = ? WHERE site_ownerid = ?");

        addQuery(197, "SELECT ssg.site_id, s.site_ownerid, ssg.sg_name, sg.sg_desc, ssg.ssg_reason, "
                + ST.getLngField_WithAlias('s') + ", " + ST.getLatField_WithAlias('s') + ", s.devtype"
                + " FROM sites_sitegroups ssg, sites s, sitegroups sg"
                + " WHERE s.site_id = ssg.site_id AND ssg.sg_name = sg.sg_name AND ssg.sg_name = ?");

        addQuery(198, "SELECT ssg.site_id, s.site_ownerid, ssg.sg_name, sg.sg_desc, ssg.ssg_reason, "
                + ST.getLngField_WithAlias('s') + ", " + ST.getLatField_WithAlias('s') + ", s.devtype"
                + " FROM sites_sitegroups ssg, sites s, sitegroups sg WHERE s.site_id = ssg.site_id"
                + " AND ssg.sg_name = sg.sg_name AND ssg.sg_name = ? AND ssg.ssg_reason IS NOT NULL");

        addQuery(199, "UPDATE sites_sitegroups SET ssg_reason = ? WHERE site_id = ? AND sg_name = ?");

        addQuery(200, "SELECT ssg.site_id, s.site_ownerid, ssg.sg_name, sg.sg_desc, ssg.ssg_reason, "
                + ST.getLngField_WithAlias('s') + ", " + ST.getLatField_WithAlias('s') + ", s.devtype"
                + " FROM sites_sitegroups ssg, sites s, sitegroups sg"
                + " WHERE s.site_id = ssg.site_id AND ssg.sg_name = sg.sg_name AND s.site_id = ? AND ssg.sg_name = ?");

        // {0} extends the category test inside the parentheses, for example with an OR on another
        // category. MessageFormat parses only the pattern, so quotes inside the argument text pass
        // through unchanged.
        addQuery(201, "SELECT ssg.site_id, s.devtype, sg.sg_name, sg.sg_cat FROM sites_sitegroups ssg, sitegroups sg, sites s WHERE (sg.sg_cat = ? {0}) AND ssg.sg_name = sg.sg_name AND ssg.site_id = s.site_id ORDER BY s.site_id, ssg.sg_name");
        addQuery(202, "SELECT site_id FROM sites WHERE ({0} LIKE ?)");
        // Sites counted by how many groups of one category they belong to, keeping those with at
        // least the bound number, most memberships first. The alias is written in single quotes,
        // so read this statement with getQuery rather than formatQuery.
        addQuery(203, "SELECT s.site_id, COUNT(s.site_id) AS 'cinst' FROM sites_sitegroups ssg, sitegroups sg, sites s WHERE sg.sg_cat = ? AND ssg.sg_name = sg.sg_name AND ssg.site_id = s.site_id GROUP BY s.site_id HAVING COUNT(s.site_id) >= ? ORDER BY cinst DESC");
        addQuery(204, "SELECT DISTINCT s.primaryregion FROM sites_sitegroups ssg, sites s WHERE s.site_id = ssg.site_id AND ssg.sg_name = ? ORDER BY s.primaryregion");
        // Per-class vehicle statistics over a half-open date range: the count, plus the minimum,
        // average and maximum of length, wheelbase, speed, gross mass and axle count.
        addQuery(205, "SELECT veh_class, COUNT(veh_id), MIN(veh_length), AVG(veh_length), MAX(veh_length), MIN(veh_wbase), AVG(veh_wbase), MAX(veh_wbase), MIN(veh_speed), AVG(veh_speed), MAX(veh_speed), MIN(veh_gvm), AVG(veh_gvm), MAX(veh_gvm), MIN(veh_numaxles), AVG(veh_numaxles), MAX(veh_numaxles) FROM vehicles WHERE veh_date >= ? AND veh_date < ? GROUP BY veh_class ORDER BY veh_class");

        addQuery(206, "SELECT DISTINCT file_firsttime FROM veh_files WHERE site_id = ? AND file_firsttime >= ? AND file_firsttime < ? ORDER BY file_firsttime");

        addQuery(207, "UPDATE sites SET " + ST.getUpdateLngLat() + " WHERE site_id = ?");

        addQuery(208, "SELECT " + stdSitePropsWithPrefix + " FROM sites s WHERE s.createdate >= ? AND s.createdate < ?");

        // Daily vehicle counts per site for one group. A vehicle reaches its site through its
        // logging position.
        addQuery(209, "SELECT lp.site_id, v.veh_date, COUNT(v.veh_id) FROM vehicles v, logging_positions lp, sites_sitegroups ssg" + " WHERE v.loc_id = lp.loc_id AND ssg.sg_name = ? AND v.veh_date >= ? AND v.veh_date < ?" + " AND lp.site_id = ssg.site_id GROUP BY lp.site_id, v.veh_date ORDER BY lp.site_id, v.veh_date");
        // Hourly counts per location for one day. If veh_time holds a fraction of a day,
        // FLOOR(veh_time * 24) gives the hour; for example, 0.75 gives 18. {0} is a WHERE
        // condition inserted by formatQuery.
        addQuery(210, "SELECT v.loc_id, FLOOR(v.veh_time * 24), COUNT(v.veh_id) FROM vehicles v WHERE v.veh_date = ? AND {0} GROUP BY FLOOR (v.veh_time * 24), v.loc_id ORDER BY v.loc_id");
        // The LEFT JOIN makes COUNT(lp.site_id) zero for a site without positions, so binding 0
        // lists the sites that have no logging positions.
        addQuery(211, "SELECT s.site_id, COUNT(lp.site_id) FROM sites s LEFT JOIN logging_positions lp ON lp.site_id = s.site_id GROUP BY s.site_id HAVING COUNT(lp.site_id) = ?");
        // MessageFormat replaces every occurrence of {0}, so one column name fills the SELECT,
        // GROUP BY and ORDER BY alike.
        addQuery(212, "SELECT {0}, COUNT(site_id) FROM sites GROUP BY {0} ORDER BY {0}");
        // Per-vehicle deletes for comments, axles and the vehicle row. With multiple locations,
        // each of the three gains a loc_id filter.
        addQuery(213, "DELETE FROM comments WHERE veh_id = ?");
        addQuery(214, "DELETE FROM axles WHERE veh_id = ?");
        addQuery(215, "DELETE FROM vehicles WHERE veh_id = ?");

        addQuery(216, "SELECT axle_mass, axle_space FROM axles WHERE veh_id = ? ORDER BY axle_id ASC");

        addQuery(220, "SELECT " + stdFiles_SELECT + " FROM veh_files WHERE file_entrytime >= ? AND file_entrytime < ? AND loc_id = 0 ORDER BY file_id");

        addQuery(221, "SELECT " + stdSitePropsWithPrefix + " FROM SITES s WHERE (s.archivedate IS NOT NULL)");

        addQuery(222, "UPDATE axles SET veh_date = ? where veh_id = ?");

        addQuery(223, "DELETE FROM siteprops WHERE sp_name = ? AND sp_value = ?");

        // Built from the stored text of id 168, so 168 must be registered first. The appended
        // filter uses sg_year, which the site-group column lists include only in release 5 mode.
        addQuery(224, getQuery(168) + " AND sg.sg_year = ?");

        // sites whose proc_dateupdated property is later than the given value
        addQuery(225, "SELECT " + stdSitePropsWithPrefix + " FROM sites s, siteprops sp"
                + " WHERE s.site_id = sp.site_id AND sp.sp_name = 'proc_dateupdated' AND sp.sp_value > ? ORDER BY s.site_ownerid");

        // Counts sites whose named property value is greater than the bound value; the comparison
        // uses sp_value as stored.
        addQuery(226, "SELECT COUNT(*) FROM sites s, siteprops sp"
                + " WHERE s.site_id = sp.site_id AND sp.sp_name = ? AND sp.sp_value > ?");

        addQuery(227, "SELECT " + stdFiles_SELECT
                + " FROM veh_files WHERE site_id = ? AND file_firsttime >= ? AND file_firsttime <= ? AND loc_id = ? ORDER BY file_id, loc_id");

        // {0} is a condition on alias t. The parentheses around it keep any OR inside it from
        // escaping the date and period filters.
        addQuery(228, "SELECT t.loc_id, t.tally_day, count(t.tally_hour) FROM tallies t"
                + " WHERE t.tally_day >= ? AND t.tally_day < ? AND t.tally_period = 0"
                + " AND ( {0} ) GROUP BY t.tally_day, t.loc_id ORDER BY t.tally_day");

        // Both branches return three columns per region, so callers read the same shape. Without
        // the release 5 coordinates, both averages are the constant 0.
        if (compatibility.isRelease5_DB()) {
            addQuery(229, "SELECT primaryregion, AVG(" + ST.getLngField() + "), AVG(" + ST.getLatField() + ") FROM sites WHERE (" + ST.getLatField() + " <> 0) GROUP BY primaryregion ORDER BY primaryregion");
        } else {

            addQuery(229, "SELECT primaryregion, 0, 0 FROM sites GROUP BY primaryregion ORDER BY primaryregion");
        }

        addQuery(230, "SELECT " + stdFiles_SELECT + " FROM veh_files WHERE site_id = ? AND file_projectid = ? AND loc_id = ?");

        // {0} receives the surveyid list as text, e.g. 3, 7, 9.
        addQuery(231, "SELECT " + stdFiles_SELECT + " FROM veh_files WHERE surveyid IN ({0}) AND loc_id = 0 ORDER BY file_id");

        addQuery(232, "SELECT " + stdSitePropsWithPrefix + " FROM sites s WHERE s.site_ownerid IN (SELECT DISTINCT stationid FROM annualstats WHERE (asproperty = 'aadt' OR asproperty = 'wgtesalavgcls09') AND asjobkey = ?) ORDER BY s.site_ownerid");

        // Each statement swapped here adds loc_id = ? as its last filter, so callers bind one
        // extra parameter at the end. updateQuery requires each of these ids to have been
        // registered above.
        if (compatibility.getVBVStorageType().hasMultipleLocations()) {
            updateQuery( 79, "SELECT veh_id, veh_date, veh_time FROM vehicles WHERE veh_id >= ? AND veh_id <= ? AND loc_id = ?" );
            updateQuery( 80, "UPDATE vehicles SET veh_date = ?, veh_time = ? WHERE veh_id = ? AND loc_id = ?"                );
            updateQuery( 83, "DELETE FROM vehicles WHERE veh_id >= ? AND veh_id <= ? AND loc_id = ?"                       );
            updateQuery( 84, "UPDATE vehicles SET veh_gvm = ?, veh_steermass = ? WHERE veh_id = ? AND loc_id = ?"          );
            updateQuery( 85, "UPDATE axles SET axle_mass = CAST(axle_mass * ? AS INTEGER) WHERE veh_id = ? AND loc_id = ?" );

            updateQuery( 86, "SELECT axle_mass, axle_space, axle_distrib FROM axles WHERE veh_id = ? AND loc_id = ? ORDER BY axle_id ASC"                              );
            updateQuery( 87, "SELECT veh_id, veh_date, veh_gvm, veh_steermass FROM vehicles WHERE veh_date >= ? AND veh_date < ? AND loc_id = ?");
            updateQuery( 97, "DELETE FROM axles WHERE veh_id >= ? AND veh_id <= ? AND loc_id = ?"               );
            updateQuery(116, "UPDATE vehicles SET veh_tag = ? WHERE veh_id = ? AND loc_id = ?");
            updateQuery(118, "UPDATE vehicles SET veh_tag = ? WHERE veh_date >= ? AND veh_date <= ? AND loc_id = ?");
            updateQuery(120, "SELECT " + stdVehProps4 + " FROM vehicles WHERE veh_date >= ? AND veh_date < ? AND loc_id = ?");
            updateQuery(121, "SELECT " + stdVehProps4 + " FROM vehicles WHERE veh_date >= ? AND veh_date <= ? AND veh_numaxles = ? AND veh_numgroups = ? AND loc_id = ?");
            updateQuery(127, "SELECT " + stdVehProps4 + " FROM vehicles WHERE veh_id = ? AND loc_id = ?");
            updateQuery(128, "SELECT " + stdVehProps4 + " FROM vehicles WHERE veh_date >= ? AND veh_time >= ? AND veh_date <= ? AND veh_time < ? AND loc_id = ? ORDER BY veh_date, veh_time, veh_id");
            updateQuery(131, "SELECT " + stdVehProps4 + " FROM vehicles WHERE veh_date >= ? AND veh_date <= ? AND veh_class = ? AND loc_id = ?");
            updateQuery(176, "DELETE FROM axles WHERE veh_date >= ? AND veh_date <= ? AND loc_id = ?");
            updateQuery(177, "DELETE FROM vehicles WHERE veh_date >= ? AND veh_date <= ? AND loc_id = ?");
            updateQuery(205, "SELECT veh_class, COUNT(veh_id), MIN(veh_length), AVG(veh_length), MAX(veh_length), MIN(veh_wbase), AVG(veh_wbase), MAX(veh_wbase), MIN(veh_speed), AVG(veh_speed), MAX(veh_speed), MIN(veh_gvm), AVG(veh_gvm), MAX(veh_gvm), MIN(veh_numaxles), AVG(veh_numaxles), MAX(veh_numaxles) FROM vehicles WHERE veh_date >= ? AND veh_date < ? AND loc_id = ? GROUP BY veh_class ORDER BY veh_class");
            updateQuery(213, "DELETE FROM comments WHERE veh_id = ? AND loc_id = ?");
            updateQuery(214, "DELETE FROM axles WHERE veh_id = ? AND loc_id = ?");
            updateQuery(215, "DELETE FROM vehicles WHERE veh_id = ? AND loc_id = ?");
        }

        // Runs after the multi-location swap and rebuilds id 85 itself. It appends the loc_id
        // filter when needed, so the MySQL form keeps the same parameter list.
        if ( config.getWellalinCoreDBType() == JdbcManager.DBTYPE.mysql) {
            // MySQL casts to SIGNED rather than INTEGER
            updateQuery(85, "UPDATE axles SET axle_mass = CAST(axle_mass * ? AS SIGNED) WHERE veh_id = ?"
                    + (compatibility.getVBVStorageType().hasMultipleLocations() ? " AND loc_id = ?" : ""));
        }
    }

    /**
     * @param switchMe        create a query based on a field in sites OR create a query based on a property of a site
     */
    public static String getStationByProperty_SQL(boolean switchMe, String nameField, String[] ordeyBy) {
        // When switchMe is true, nameField is a sites column pasted unquoted (road gives WHERE
        // s.road = ?), and only this form appends the ordering list. When false, nameField is a
        // siteprops name written as a quoted literal with its quotes doubled, and the property
        // value is bound to ?.
        if (switchMe) {
            StringBuilder result = new StringBuilder("SELECT " + QueryStringResource.stdSitePropsWithPrefix + " FROM sites s WHERE s."+nameField+" = ?");
            addOrderBy(result, ordeyBy);
            return result.toString();
        } else {
            return "SELECT "+QueryStringResource.stdSitePropsWithPrefix+" FROM siteprops SP, sites s WHERE SP.sp_name = '"+escapeSqlLiteral(nameField) +
                    "' AND SP.sp_value = ? AND s.site_id = SP.site_id";
        }
    }
    /**
     * Builds the same two shapes as getStationByProperty_SQL but with no bound parameter.
     * checkNull chooses IS NULL or IS NOT NULL only for a sites column; the siteprops form always
     * asks for a non-null value. The ordering list is appended in both forms.
     */
    public static String getStationByPropertyNullable_SQL(boolean switchMe, boolean checkNull, String nameField, String[] orderBy) {
        StringBuilder result = new StringBuilder("SELECT ");
        result.append(QueryStringResource.stdSitePropsWithPrefix);
        if (switchMe) {
            result.append (" FROM sites s WHERE s.");
            result.append (nameField);
            if (checkNull) {
                result.append(" IS NULL");
            } else {
                result.append(" IS NOT NULL");
            }
        } else {
            result.append(" FROM siteprops SP, sites s WHERE SP.sp_name = '");
            result.append(escapeSqlLiteral(nameField));
            result.append("' AND SP.sp_value IS NOT NULL AND s.site_id = SP.site_id");
        }
        addOrderBy(result, orderBy);
        return result.toString();
    }

    // doubles single quotes so the value stays inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        // Example: it's becomes it''s.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Each entry is prefixed with alias s, so only sites columns fit here. Example:
     * {"site_ownerid", "road"} appends ORDER BY s.site_ownerid, s.road, while a null or empty
     * array appends nothing.
     */
    private static void addOrderBy(StringBuilder outputBuffer, String[] orderBy) {
        if (orderBy!=null && orderBy.length>0) {
            outputBuffer.append(" ORDER BY s.");
            outputBuffer.append(orderBy[0]);
            for (int i=1; i<orderBy.length; i++){
                outputBuffer.append(", s.");
                outputBuffer.append(orderBy[i]);
            }
        }
    }


    /**
     * With criteria ab, starts-with gives ab%, ends-with gives %ab and contains gives %ab%. The
     * criteria text is not escaped, so a % or _ inside it still acts as a LIKE wildcard.
     */
    public static String createStartsWithParam(String criteria) {
        return criteria+ SQL_STARTING_WITH_WILDCARD;
    }
    public static String createEndsWithParam(String criteria) {
        return SQL_STARTING_WITH_WILDCARD + criteria;
    }
    public static String createContainsParam(String criteria) {
        return SQL_STARTING_WITH_WILDCARD + criteria + SQL_STARTING_WITH_WILDCARD;
    }

    /**
     * Counts the rows whose field length, measured with the given length function, lies between two bound parameters.
     */
    public static String getStationFieldWithLength_SQL(String LEN, String table, String fieldname) throws Exception {
        // Example: LEN = LENGTH, table sites and field road give SELECT COUNT(*) FROM sites WHERE
        // LENGTH(road) >= ? AND LENGTH(road) <= ?. Both bounds are inclusive and bound as minimum
        // then maximum, and all three arguments are pasted in as text.
        String qry = "SELECT COUNT(*) FROM " + table + " WHERE " + LEN + "(" + fieldname + ") >= ? AND " + LEN + "(" + fieldname + ") <= ?";
        return qry;
    }

    /**
     * Returns each distinct length with its row count. With no ORDER BY, the order of the rows is
     * left to the database.
     */
    public static String getStationFieldWithLengthGrouped_SQL(String LEN, String table, String fieldname) throws Exception {
        String qry = "SELECT " + LEN + "(" + fieldname + "), COUNT(*) FROM " + table
                + " GROUP BY " + LEN + "(" + fieldname + ")";
        return qry;
    }

    /**
     * Example: 3 gives ?, ?, ?, with a separator before every mark but the first. A count of 0 or
     * less gives an empty string.
     */
    private static String makeQuestionMarks(int number) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < number; i++) {
            if (i > 0){
                result.append(", ");
            }
            result.append('?');
        }
        return result.toString();
    }

    /**
     * Replaces only a slot that addQuery has already filled, so an update aimed at an id never
     * registered throws instead of adding a new statement. A negative id throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void updateQuery(int id, String query) throws Exception {
        if (id >= queryStrings.length) {
            throw new Exception("index for storing sql in cache too great: " + id);
        }
        if (queryStrings[id] == null) {
            throw new Exception("sql cache item " + id + " not set. Use addQuery: " + query);
        }
        queryStrings[id] = query;
    }

    /**
     * Refuses to overwrite a filled slot, so two registrations under one id stop init with an
     * exception naming the id and the rejected SQL.
     */
    private static void addQuery(int id, String query) throws Exception {
        if (id >= queryStrings.length) {
            throw new Exception("index for storing sql in cache too great: " + id);
        }
        if (queryStrings[id] != null) {
            throw new Exception("sql cache item " + id + " already set. Use updateQuery: " + query);
        }
        queryStrings[id] = query;
    }

    /**
     * Reads the slot directly. An unregistered id returns null, an id outside 0 to 299 throws
     * ArrayIndexOutOfBoundsException, and any call before init hits a null array.
     */
    public static String getQuery(int queryid) throws Exception {
        return queryStrings[queryid];
    }

    /**
     * MessageFormat replaces {0}, {1} and so on with args in order, and a placeholder without a
     * matching argument stays in the text as {n}. Example: id 172 with {"site_ownerid"} gives ...
     * WHERE s.site_ownerid = ?. Single quotes in the pattern are taken as quoting, so only
     * templates without literal quotes belong here.
     */
    public static String formatQuery(int queryid, String[] args) throws Exception {
        return MessageFormat.format(QueryStringResource.getQuery(queryid), (Object[]) args);
    }

    /**
     * Holds one column name in lower case, plus the same name qualified by an optional table
     * alias. Both are computed in setFieldName, so the getters return null until it has run.
     */
    public static class QueryField {
        private String tablePrefix;
        private String _fieldName;

        public void setFieldName(String prefix, String name) {
            // Only the name is lowercased and the prefix is kept as given: prefix s with name Road
            // gives s.road. A null name throws NullPointerException.
            _fieldName = name.toLowerCase();
            tablePrefix = prefix;
            if (tablePrefix != null) {
                _fieldNameWithPrefix = tablePrefix+"."+_fieldName;
            } else {
                _fieldNameWithPrefix = _fieldName;
            }
        }
        private String _fieldNameWithPrefix;
        public String getFieldName() {
            return _fieldName;
        }

        public String getFieldNameWithPrefix() {
            return _fieldNameWithPrefix;
        }
    }

    /**
     * Keeps the fields in constructor order in values, and also in a map keyed by lowercase name
     * for lookups. A repeated name appears twice in values but once in the map, so size counts it
     * twice.
     */
    public static class QueryFieldList {
        private List<QueryField> values = new ArrayList<QueryField>();
        private HashMap<String, QueryField> index = new HashMap<String, QueryField>();

        /**
         * A null fieldnames array or a null entry throws NullPointerException.
         */
        public QueryFieldList(String tablePrefix, String[] fieldnames) {
            for (String n : fieldnames) {
                QueryField nf = new QueryField();
                nf.setFieldName(tablePrefix, n);
                this.values.add(nf);
                index.put(nf.getFieldName(), nf);
            }
        }

        public int size() {
            return values.size();
        }

        /**
         * A case-insensitive membership test: SITE_ID matches a field given as site_id. A null
         * argument throws NullPointerException.
         */
        public boolean matchesField(String fieldname) {
            return index.containsKey(fieldname.toLowerCase());
        }
    }

    /**
     * Holds a latitude and a longitude as public strings, with no behaviour of its own.
     */
    public static class LatLngField {
        public String latitude;
        public String longitude;

    }
}
