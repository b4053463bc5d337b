/*
 * Migration step to version 12 that adds site_id and site_ownerid to veh_files and fills them from
 * logging_positions joined with sites. locRecs, the location-to-site map that doMigrateTallyData
 * and doMigrateVBVData both read, is filled only by doMigrateWimnetSchema, so that step must run
 * before either. For vehicle-by-vehicle data, doMigrateVBVData also copies every file, tally and
 * tally property to the "tallies" data source under freshly generated ids. It then shifts VEHICLES
 * and AXLES ids in place by each file's id difference, dropping the vehicles primary key around
 * the shift. File and tally column lists are generated from the two field enums, so enum order
 * fixes every column position.
 */
package com.wellalin.traffic._migration;

import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Migrate11to12
extends Migration
{

   /**
    * Used both in the vehicle-by-vehicle schema list and in the tally schema list, where
    * SQL_ROLLBACK_FILES is registered as its undo.
    */
   private String SQL_ALTER_VEHFILES = "ALTER TABLE veh_files ADD site_id INTEGER"+
   ", ADD site_ownerid VARCHAR(32)" ;

   private String SQL_ROLLBACK_FILES = "ALTER TABLE veh_files DROP site_id, " +
                                       "DROP site_ownerid";

   /**
    * Sets both site columns on every veh_files row of one location; it is run once per loc id.
    */
   private String SQL_UPDATE_SITEID_TALLIES = "UPDATE veh_files SET site_id = ?, site_ownerid = ? "+
                                               "WHERE loc_id = ?";

   private String SQL_VEHFILES_SITEID_IDX = "CREATE INDEX idx_vehfiles_siteid ON veh_files (site_id)";

   /**
    * Dropped before and re-added after the vehicle id shift in doMigrateVBVData.
    */
   private String SQL_DROP_VEHICLES_VEHID_PK = "alter table vehicles drop constraint vehicles_pk";

   private String SQL_ADD_VEHICLES_VEHID_PK = "alter table vehicles add constraint vehicles_pk primary key (VEH_ID)";

   /**
    * Moves ids in the half-open range [start, end) by the offset; for example, old ids 50 to 59
    * with an offset of 950 become 1000 to 1009. AXLES gets the same parameters so each axle keeps
    * pointing at its vehicle.
    */
   private String SQL_UPDATE_VEH_ID = "UPDATE VEHICLES SET VEH_ID = VEH_ID + ? "+
                                        "WHERE VEH_ID >= ? AND VEH_ID < ?";

   private String SQL_UPDATE_AXLES_VEH_ID =  "UPDATE AXLES SET VEH_ID = VEH_ID + ? "+
                                             "WHERE VEH_ID >= ? AND VEH_ID < ?";

   private String FILES_PROPS =  "FILE_ID, LOC_ID, PROP_NAME, PROP_TYPE, PROP_VALUE";

   private String SQL_GET_FILE_PROPS = "SELECT " + FILES_PROPS + " FROM VEHFILEPROPS";

   private String SQL_ADD_FILE_PROPS ="INSERT INTO VEHFILEPROPS (" + FILES_PROPS + ") " +
                                       "VALUES (?, ?, ?, ?, ?)";

   //FILES and TALLIES fields
   private String SQL_GET_FILES_TALLIES_PROPS() {
     // The join yields one row per tally property, or one row for a tally or file without any,
     // ordered by file and tally. Callers detect a new
     // file or tally by comparing ids with the previous row, so this ordering is required.
     return  "SELECT " + FILES_FIELDS("f") + " , " + TALLY_FIELDS("t") + ", p.TALLY_ID, p.PROP_NAME, p.PROP_VALUE " +
            "FROM VEH_FILES f LEFT JOIN TALLIES t " +
            "ON t.TALLY_ID >= f.FILE_TLYID AND " +
                  "t.TALLY_ID < f.FILE_TLYID + f.FILE_TLYCOUNT " +
            "LEFT JOIN TALLYPROPS p ON t.TALLY_ID = p.TALLY_ID " +
            "ORDER BY f.FILE_ID, t.TALLY_ID";
    }

   /**
    * Sixteen placeholders, one per FILES_FIELDS constant in enum order.
    */
   private String SQL_ADD_FILES() {
     return  "INSERT INTO VEH_FILES (" +  FILES_FIELDS(null) +
                                          ") VALUES (?, ?, ?, ?, ?, " +
                                                    "?, ?, ?, ?, ?, " +
                                                    "?, ?, ?, ?, ?, ?)";
   }

   /**
    * Eight placeholders, one per TALLY_FIELDS constant in enum order.
    */
   private String SQL_ADD_TALLIES() {
     return  "INSERT INTO TALLIES (" + TALLY_FIELDS(null) +
                                   ") VALUES (?" +
                                               " ,?" +
                                               " ,?" +
                                               " ,?" +
                                               " ,?" +
                                               " ,?" +
                                               " ,?" +
                                               " ,?" + ")";
   }

   /**
    * The order matters: the joined select puts these columns at positions 17 to 24, after the 16
    * file columns, and migrateTallies reads them by position in this order.
    */
   private enum TALLY_FIELDS {
     LOC_ID,
     TALLY_DAY,
     TALLY_HOUR,
     TALLY_ID,
     TALLY_NUM,
     TALLY_PERIOD,
     TALLY_TAG,
     VEH_ID;

      /**
       * Gives "t.TALLY_ID" for tableid "t", or the bare name when tableid is null.
       */
      public String toString(String tableid){
        if (tableid != null) {
          return tableid + "." + toString();
        } else {
          return toString();
        }
      }
   }

   /**
    * Sixteen constants, which occupy positions 1 to 16 in both the joined select and the insert,
    * so migrateFile can read and bind each column with one index.
    */
   private enum FILES_FIELDS {
   FILE_ID,
   FILE_TLYID,
   FILE_VEHID,
   FILE_TLYCOUNT,
   FILE_VEHCOUNT,
   FILE_DIAG,
   FILE_ENTEREDBY,
   FILE_ENTRYTIME,
   FILE_FIRSTTIME,
   FILE_INFO,
   FILE_LASTTIME,
   FILE_MESSAGE,
   FILE_NAME,
   FILE_PROJECTID,
   FILE_STATUS,
   LOC_ID;

     public String toString(String tableid){
       if (tableid != null) {
         return tableid + "." + toString();
       } else {
         return toString();
       }
     }
   }

   private String SQL_ADD_TALLY_PROPS = "INSERT INTO TALLYPROPS(PROP_NAME, PROP_VALUE, TALLY_ID) " +
                                     "VALUES (?, ?, ?)";

   /**
    * The file sequence is created in getMigrateTallySchemaSQL; the tally and vehicle sequences are
    * only drawn from here, in blocks sized by each file's counts.
    */
   private static final String FILE_SEQUENCE = "gen_file_id";
   private static final String TALLY_SEQUENCE = "gen_tally_id";
   private static final String VEHICLE_SEQUENCE = "gen_veh_id";

   /**
    * The Interbase pair creates a generator and undoes it by deleting its row from RDB$GENERATORS;
    * the Firebird pair uses CREATE and DROP SEQUENCE.
    */
   private String CREATE_GEN_ID_IB = "CREATE GENERATOR ";
   private String DROP_GEN_ID_IB = "DELETE FROM RDB$GENERATORS WHERE RDB$GENERATOR_NAME = ";
   private String CREATE_GEN_ID_FB = "CREATE SEQUENCE ";
   private String DROP_GEN_ID_FB = "DROP SEQUENCE ";

   /**
    * Returns one row per logging position, with its site id and that site's owner id.
    */
   private String SELECT_ALL_STATIONID = "SELECT lp.loc_id, s.site_ownerid, lp.site_id FROM logging_positions lp, sites s "+
                                         "WHERE lp.site_id = s.site_id";

   /**
    * Keyed by loc id; several loc ids share one StationRec when they belong to the same site.
    */
   private HashMap<Integer, StationRec> locRecs;

   /**
    * 17 is the 1-based column of the first tally field, just after the 16 file columns; 17 + 8 =
    * 25 is the column of p.TALLY_ID.
    */
   private static final int NUM_FILE_DB_FIELDS=17;
   private static final int NUM_TALLY_DB_FIELDS=8;

   @Override
   protected void doMigrateWimnetData() throws Exception{
   }

   @Override
   protected void doMigrateWimnetSchema() throws Exception{
      // Loaded here because the data steps look up every location in it.
      locRecs = getSiteRecs();
      super.debug("Found " + locRecs.size() + " location records");
   }

   @Override
   protected void doRollbackWimnetSchema() throws Exception{
   }

   @Override
   protected int getVersion() throws Exception{
      return 12;
   }

   @Override
   protected boolean shouldMigrateVBV(){
      return true;
   }

   @Override
   protected boolean shouldMigrateTallies(){
      return true;
   }

   @Override
   protected List<SQLMigrationInstruction> getMigrateVBVSchemaSQL() throws Exception{
      ArrayList<SQLMigrationInstruction> result = new ArrayList<SQLMigrationInstruction>();
      result.add(new SQLMigrationInstruction(SQL_ALTER_VEHFILES));
      return result;
   }

   @Override
   protected void doMigrateVBVData(Connection conn, int locid) throws Exception{
      // A location missing from the site map aborts the migration of that location before anything
      // is changed.
      StationRec rec = locRecs.get(locid);
      if(rec == null){
        throw new Exception("could not find a site id for location: " + locid);
      }

      PreparedStatement ps = conn.prepareStatement(SQL_UPDATE_SITEID_TALLIES);
      try {
         ps.setInt(1, rec.site_id);
         ps.setString(2, rec.stationid);
         ps.setInt(3, locid);
         ps.executeUpdate();
      } finally {
         ps.close();
      }
      // The key is dropped so that shifting ids in place cannot clash with rows not yet shifted
      // while uniqueness is enforced.
      PreparedStatement psVehsTableDropPk = conn.prepareStatement(SQL_DROP_VEHICLES_VEHID_PK);
      try {
         psVehsTableDropPk.executeUpdate();
      } finally {
         psVehsTableDropPk.close();
      }

      // Start at -1 so that the first row opens a new file.
      int prevFileId = -1;
      int prevTallyId = -1;
      long newTallyId = -1;
      int newTallyVehId = -1;
      //each file
      ArrayList<VehicleIdRec> vehicleRec = new ArrayList<VehicleIdRec>();
      // New rows go to the "tallies" data source, while reading and the vehicle shift use conn;
      // the pooled connection is released in the finally block.
      PooledConnection connTallies = DataSourceManager.get(this, "tallies");
      String sql = SQL_GET_FILES_TALLIES_PROPS();
      PreparedStatement psGetFiles = conn.prepareStatement(sql);
      try {
         ResultSet rsFiles = psGetFiles.executeQuery();

         while (rsFiles.next()){
           int OLD_FILE_ID = rsFiles.getInt("FILE_ID");

           rsFiles.getInt("FILE_TLYID");
           //FILE_TLYCOUNT same as number of tallies to be migrated
           int OLD_FILE_VEHID = rsFiles.getInt("FILE_VEHID");
           int FILE_TLYCOUNT = rsFiles.getInt("FILE_TLYCOUNT");
           int FILE_VEHCOUNT = rsFiles.getInt("FILE_VEHCOUNT");

           PreparedStatement psAddFiles = connTallies.prepareStatement(SQL_ADD_FILES());
           try {

             // Only the first row of each file creates the file; the remaining rows of that file
             // carry more tallies or properties.
             if(prevFileId != OLD_FILE_ID){
               long NEW_FILE_ID = connTallies.GEN_ID(FILE_SEQUENCE); //use for tallies
               //get the file tlyid
               long NEW_FILE_TLYID = connTallies.GEN_ID(TALLY_SEQUENCE, FILE_TLYCOUNT) - FILE_TLYCOUNT;
               long NEW_FILE_VEHID = connTallies.GEN_ID(VEHICLE_SEQUENCE, FILE_VEHCOUNT) - FILE_VEHCOUNT;
               migrateFile(psAddFiles, rsFiles, NEW_FILE_ID, NEW_FILE_TLYID, NEW_FILE_VEHID, FILE_TLYCOUNT, FILE_VEHCOUNT);

               // The record's idDiff shifts this file's tally VEH_IDs here, and its range drives
               // the VEHICLES and AXLES shift after the loop.
               vehicleRec.add(new VehicleIdRec(OLD_FILE_VEHID, NEW_FILE_VEHID, FILE_VEHCOUNT));
              //let migrate vehicles

              newTallyId = NEW_FILE_TLYID;

              prevFileId = OLD_FILE_ID;  //track file changes
             }

             //migrate tallies - initial newTallyId = new file tally id
             int currTallyId = rsFiles.getInt("TALLY_ID");
             // wasNull separates a file with no tallies, where the LEFT JOIN gives NULL, from a
             // real tally id of 0. A tally repeated once per property is inserted only once.
             boolean hasTally = !rsFiles.wasNull();
             if (hasTally && prevTallyId != currTallyId){
               //migrate tally
               prevTallyId = currTallyId;   //track tally changes

               // The tally's VEH_ID is shifted by the same difference as its file's vehicles.
               int oldTallyVehId = rsFiles.getInt("VEH_ID");
               long newVehId = oldTallyVehId + vehicleRec.get(vehicleRec.size() - 1).idDiff;

               // Reading starts at column 17, the first tally column.
               migrateTallies(connTallies, rsFiles, newTallyId, newVehId, NUM_FILE_DB_FIELDS);
               // The next tally takes the next id inside the file's block.
               newTallyId++;
             }

             //migrate tally props
             if (rsFiles.getObject(NUM_FILE_DB_FIELDS + NUM_TALLY_DB_FIELDS) != null) {
               migrateTallyProps(connTallies, rsFiles, newTallyId - 1, NUM_FILE_DB_FIELDS + NUM_TALLY_DB_FIELDS);
             }
           } finally {
               psAddFiles.close();
           }
         }//while FILES_FIELDS end

         rsFiles.close();

      } finally {
         psGetFiles.close();
         DataSourceManager.release(connTallies, null, null);
      }

      // Each shift covers only one file's old id range and runs after the joined read has been
      // closed.
      for(int i=0;i<vehicleRec.size();i++) {
        migrateVehicles(conn, vehicleRec.get(i).idDiff, vehicleRec.get(i).startOldId, vehicleRec.get(i).endOldId);
      }

      // The key is restored only after every range has moved; if a shift left duplicate ids,
      // adding it would fail.
      PreparedStatement psVehsTableAddPk = conn.prepareStatement(SQL_ADD_VEHICLES_VEHID_PK);
      try {
        psVehsTableAddPk.executeUpdate();
      } finally {
        psVehsTableAddPk.close();
      }
   }

   /**
    * Both statements take the same offset and range, so vehicles and their axles move together.
    */
   private void migrateVehicles(Connection vbvConn, long diff, long startOldVehId, long endOldVehId) throws SQLException {
     PreparedStatement psVehs = vbvConn.prepareStatement(SQL_UPDATE_VEH_ID);
     PreparedStatement psAxles = vbvConn.prepareStatement(SQL_UPDATE_AXLES_VEH_ID);
       try {
         psVehs.setLong(1, diff);
         psAxles.setLong(1, diff);
         psVehs.setLong(2, startOldVehId);
         psAxles.setLong(2, startOldVehId);
         psVehs.setLong(3, endOldVehId);
         psAxles.setLong(3, endOldVehId);
         psVehs.executeUpdate();
         psAxles.executeUpdate();
       } finally {
            psVehs.close();
            psAxles.close();
       }
   }


   /**
    * Copies LOC_ID, TALLY_DAY, TALLY_HOUR, TALLY_NUM and TALLY_PERIOD from the row and replaces
    * TALLY_ID and VEH_ID with the new values. rsStartField must point at LOC_ID, and TALLY_DAY is
    * bound through connTallies.setDate.
    */
   private void migrateTallies(PooledConnection connTallies, ResultSet rs, long newTallyId, long newVehicleId, int rsStartField) throws Exception {
     PreparedStatement ps = connTallies.prepareStatement(SQL_ADD_TALLIES());
       int field = rsStartField;
       int upField = 1;
       try {
        int locid = rs.getInt(field++); //LOC_ID
        ps.setInt(upField++, locid);

        Date d = rs.getDate(field);
        System.out.println(d.toString());


        connTallies.setDate(ps, upField++,  (rs.getDate(field++))); //TALLY_DAY


       int hour = rs.getInt(field++);
       ps.setInt(upField++, hour); //TALLY_HOUR

       rs.getInt(field++);
       ps.setLong(upField++, newTallyId); //TALLY_ID

       int number = rs.getInt(field++);
       ps.setInt(upField++, number); //TALLY_NUM

       short period = rs.getShort(field++);
       ps.setShort(upField++, period); //TALLY_PERIOD

       ps.setInt(upField++, rs.getInt(field++)); //TALLY_TAG
       //skip old VEH_ID
       field++;
       ps.setLong(upField++, newVehicleId); //VEH_ID
       ps.executeUpdate();
       } finally {
         ps.close();
       }
   }

   /**
    * Reads three columns from startField: the source TALLY_ID is skipped, while name and value are
    * copied and bound to the new tally id.
    */
   private void migrateTallyProps(PooledConnection connTallies, ResultSet rs, long newTallyId, int startField) throws Exception {
     PreparedStatement ps = connTallies.prepareStatement(SQL_ADD_TALLY_PROPS);
       int upField = 1;
       int field = startField;
       try {
          rs.getLong(field++); //TallyProps TALLY_ID
          ps.setString(upField++, rs.getString(field++)); //PROP_NAME
          ps.setInt(upField++, rs.getInt(field++)); //PROP_VALUE
          ps.setLong(upField++, newTallyId); //new TALLY_ID of tallyprops: TALLY_ID
          ps.executeUpdate();
       } finally {
          ps.close();
       }
   }

   /**
    * Copies each VEHFILEPROPS row of one old file under the new file id, reading columns 2 to 5
    * with the same index it binds, since FILES_PROPS lists the columns in the same order in both
    * statements.
    */
   private void migrateFileProps(int oldFileId, int newFileId, Connection vbvConn, PooledConnection connTallies) throws Exception {
      PreparedStatement psGetFilesProps = vbvConn.prepareStatement(SQL_GET_FILE_PROPS + " WHERE FILE_ID = " + oldFileId);
      try {
         ResultSet rs = psGetFilesProps.executeQuery();
         while(rs.next()){
          PreparedStatement psAddFileProps = connTallies.prepareStatement(SQL_ADD_FILE_PROPS);
            int field = 1;
            try {
              psAddFileProps.setInt(field++, newFileId); //First mnemonic in file table is FILE_ID
              psAddFileProps.setInt(field, rs.getInt(field++)); //LOC_ID
              psAddFileProps.setString(field, rs.getString(field++)); //PROP_NAME
              psAddFileProps.setInt(field, rs.getInt(field++)); //PROP_TYPE
              psAddFileProps.setString(field, rs.getString(field++)); //PROP_VALUE
              psAddFileProps.executeUpdate();
            } finally {
              psAddFileProps.close();
            }
          }
          rs.close();
       } finally {
         psGetFilesProps.close();
       }

   }

   /**
    * Returns 17, the index just past LOC_ID.
    */
   private int migrateFile(PreparedStatement psAddFiles, ResultSet rsFiles, long NEW_FILE_ID, long NEW_FILE_TLYID, long NEW_FILE_VEHID, int FILE_TLYCOUNT, int FILE_VEHCOUNT ) throws Exception {
         int field = 1;
         long l;
         psAddFiles.setLong(field++, NEW_FILE_ID); //First mnemonic in VEH_FILE is FILE_ID

         psAddFiles.setLong(field++, NEW_FILE_TLYID); //new FILE_TLYID
         psAddFiles.setLong(field++, NEW_FILE_VEHID); //new FILE_VEHID
         psAddFiles.setInt(field++, FILE_TLYCOUNT); //just update the file tlycount and vehcount, not the rest
         psAddFiles.setInt(field++, FILE_VEHCOUNT);
         // FILE_DIAG and FILE_INFO are copied as byte streams whose length is the full array size,
         // or as NULL.
         setBlob(psAddFiles, rsFiles, field++);
         // Java evaluates arguments left to right, so field is passed before field++ increments
         // it, and the column is read and bound at the same index.
         psAddFiles.setString(field, rsFiles.getString(field++));
         psAddFiles.setLong(field, rsFiles.getLong(field++));
         l = rsFiles.getLong(field);
         psAddFiles.setLong(field++, l);
         setBlob(psAddFiles, rsFiles, field++);
         l = rsFiles.getLong(field);
         psAddFiles.setLong(field++, l);
         String msg = (rsFiles.getString(field));
         psAddFiles.setString(field++, msg);
         String name = (rsFiles.getString(field));
         psAddFiles.setString(field++, name);
         psAddFiles.setString(field, rsFiles.getString(field++));
         psAddFiles.setInt(field, rsFiles.getInt(field++));
         int locid = rsFiles.getInt(field);
         psAddFiles.setInt(field++, locid);

         psAddFiles.executeUpdate();
         return field;
   }

   /**
    * The same index is used to read the source column and to bind the insert parameter.
    */
   private void setBlob(PreparedStatement ps, ResultSet rs, int field) throws SQLException {
      byte[] bytes = rs.getBytes(field);
      if (bytes == null) {
         ps.setNull(field, Types.BLOB);
      } else {
         ByteArrayInputStream body = new ByteArrayInputStream(bytes);
         ps.setBinaryStream(field, body, body.available());
      }
   }

   @Override
   protected ArrayList<SQLMigrationInstruction> getMigrateTallySchemaSQL() throws Exception {
      ArrayList<SQLMigrationInstruction> result = new ArrayList<SQLMigrationInstruction>();
           //vehfiles migration
           registerInstruction(result, SQL_ALTER_VEHFILES, SQL_ROLLBACK_FILES, "veh_files", "add siteid and client id", true);
           registerInstruction(result, SQL_VEHFILES_SITEID_IDX, null, "veh_files", "add siteid index", false);
           //Interbase
           if(super.homeDBType_IsInterbase()){
             registerInstruction(result, CREATE_GEN_ID_IB+FILE_SEQUENCE+";", DROP_GEN_ID_IB+"'"+FILE_SEQUENCE+"';", FILE_SEQUENCE, "add " + FILE_SEQUENCE +" IB generator", false);
           } else {
             registerInstruction(result, CREATE_GEN_ID_FB+FILE_SEQUENCE+";", DROP_GEN_ID_FB+FILE_SEQUENCE+";", FILE_SEQUENCE, "add " + FILE_SEQUENCE +" FB sequence", false);
           }
           return result;
   }

   @Override
   protected void doMigrateTallyData(PooledConnection conn) throws Exception {
      doMigrateSiteIds(conn);
   }

   /**
    * Works in two passes: it first marks the sites that have loaded files, then updates each
    * marked site once across all its loc ids.
    */
   protected void doMigrateSiteIds(PooledConnection conn) throws Exception {
      int i;
      int count = 0;
      int countDebug = 0;
      int files = 0;
      String SELECT_LOC_IDS = "SELECT DISTINCT loc_id FROM veh_files";

      PreparedStatement ps = conn.prepareStatement(SELECT_LOC_IDS);
      try {
         ResultSet rs = ps.executeQuery();
         while(rs.next()){
            int locid = rs.getInt(1);
            StationRec rec = locRecs.get(locid);
            if(rec != null){
               rec.shouldUpdate = true;
               // count is the number of distinct loc ids in veh_files that have a site record.
               count++;
            }
         }
         rs.close();
      } finally {
         ps.close();
      }

      super.debug(count + " location records have loaded tally files");
      count = 0;

      ps = conn.prepareStatement(SQL_UPDATE_SITEID_TALLIES);
      try {
         // A shared StationRec appears once for each of its loc ids, so hasBeenEntered keeps its
         // update from running more than once.
         for(Iterator<StationRec> it = locRecs.values().iterator(); it.hasNext(); ){
            StationRec rec = it.next();
            if(rec.shouldUpdate){
               if(!rec.hasBeenEntered){
                  ps.setInt(1, rec.site_id);
                  ps.setString(2, rec.stationid);

                  //allows for multiple loc ids to have the same site id
                  for(int l = 0; l < rec.locids.size(); l++){
                     ps.setInt(3, rec.locids.get(l).intValue());
                     i = ps.executeUpdate();
                     files = files + i;

                  }
                  rec.hasBeenEntered = true;

                  count++;
               }
               countDebug++;

               // Progress is logged after every 200 marked entries visited, including repeats of a
               // shared record.
               if(countDebug == 200){
                  super.debug("updated " + count + " location records, " + files + " files");
                  countDebug = 0;
               }
            }
         }

      } finally {
         ps.close();
      }
   }

   /**
    * Builds the loc-id map from site_to_station, so all rows for one site fill a single record.
    */
   private HashMap<Integer, StationRec> getSiteRecs() throws Exception {
      HashMap<Integer, StationRec> loc_to_station = new HashMap<Integer, StationRec>();
      HashMap<Integer, StationRec> site_to_station = new HashMap<Integer, StationRec>();

      PooledConnection conn = super.get();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      try {
         stmt = conn.prepareStatement(SELECT_ALL_STATIONID);
         rs = stmt.executeQuery();
         while(rs.next()){
            int locid = rs.getInt(1);
            String stationid = rs.getString(2);
            int site_id = rs.getInt(3);
            // The map is keyed by site_id; the owner id of the first row for a site is kept.
            StationRec rec = site_to_station.get(site_id);
            if (rec == null){
               rec = new StationRec();
               rec.site_id = site_id;
               rec.stationid = stationid;
               site_to_station.put(rec.site_id, rec);
            }
            rec.locids.add(locid);
            loc_to_station.put(locid, rec);
         }
         rs.close();
      } finally {
         DataSourceManager.release(conn, stmt, rs);
      }

      return loc_to_station;
   }


   /**
    * Joins the enum names with ", ", so "t" gives "t.LOC_ID, t.TALLY_DAY, ..., t.VEH_ID".
    */
   private String TALLY_FIELDS(String tableid) {
     TALLY_FIELDS[] fields = TALLY_FIELDS.values();
     String result = fields[0].toString(tableid);

     for (int i=1; i<fields.length;i++){
       result += ", " + fields[i].toString(tableid);
     }

     return result;
   }

   private String FILES_FIELDS(String tableid) {
     FILES_FIELDS[] fields = FILES_FIELDS.values();
     String result = fields[0].toString(tableid);

     for (int i=1; i<fields.length;i++){
       result += ", " + fields[i].toString(tableid);
     }

     return result;
   }

}
