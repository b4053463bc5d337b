/*
 * Runs stepwise schema and data upgrades for the home database, reached through the alias
 * "wellalin", and optionally for a tallies database and for per-location VBV databases. The static
 * migrate reads the stored version from system_params and passes it to each concrete step in turn.
 * A step runs only when that version is below its own getVersion, and on success the stored
 * version is raised to that value. Each step writes a log file named after its from and to
 * versions, and every debug or printLog line goes both to standard output and to that file.
 * Subclasses supply the schema, data and rollback work, and can opt into tally or VBV migration by
 * overriding the should methods and the SQL list providers.
 */
package com.wellalin.traffic._migration;

import bias.app.BIAS;
import bias.jsp.WebMessageInfo;
import bias.security.User;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.ixnovia.apputils.StackTrace;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.JdbcManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Migration framework.
 */
public abstract class Migration {

    /**
     * Assigned by transactMigrate before any hook runs, so subclasses can use it inside their
     * migrate and rollback methods.
     */
    protected WimnetServiceImpl service;
    protected static final String m_HomeDBAlias = "wellalin";
    /**
     * Text that interpretError prints to name the step that was running when an error occurred.
     */
    private String lastOperation;
    /**
     * Stays null until transactMigrate opens a log file; printLog writes to the file only while it
     * is non-null.
     */
    private PrintWriter logPw = null;
    /**
     * Fallback used when the stored version cannot be read. Because it is static, it also keeps
     * the result of an earlier migrate call in the same JVM.
     */
    private static int currentVersion = 2;

    protected void setLastOperation(String value) {
        lastOperation = value;
    }

    protected void setLogger(PrintWriter pw) {
        logPw = pw;
    }

    /**
     * return log file
     *
     * @param service
     * @throws Exception
     */
    public static String getLastMigrationFile(WimnetServiceImpl service) throws Exception {
        // With a stored version of 13, this returns the log path for the 12 to 13 step, whose name
        // ends in migrate_12_13.log.
        int version = Migration.getSchemaVersion();
        return Migration.getMigrationFile(service, version - 1, version);
    }

    protected static String getMigrationFile(WimnetServiceImpl service, int from, int to) {
        // Appends the prefix, the two versions and ".log" directly to the directory path as
        // returned.
        return getMigrationFilesDir(service) + Migration.LOG_SUFFIX + from + "_" + to + ".log";
    }

    public static String getMigrationFilesDir(WimnetServiceImpl service) {
        return service.getConfiguration().getLogDir().getAbsolutePath();
    }

    protected JdbcManager.DBTYPE homeDBType() {
        return DataSourceManager.getJdbc(m_HomeDBAlias).getDBType();
    }

    protected boolean homeDBType_IsInterbase() {
        return DataSourceManager.getJdbc(m_HomeDBAlias).getDBType() == JdbcManager.DBTYPE.interbase;
    }

    public static String LOG_SUFFIX = "migrate_";

    /**
     * @param service
     * @return
     * @throws Exception
     */
    public static int migrate(WimnetServiceImpl service) throws Exception {
        // If the read fails, currentVersion keeps its previous value, which is either 2 or
        // whatever an earlier call left there.
        try {
            currentVersion = getSchemaVersion();
        } catch (Exception ex) {
            //version unreadable: keep the current value
        }

        // The order matters: the second step sees the version produced by the first, so a database
        // at 11 passes through both steps in one call, while a database at 12 skips the first.
        Migration migration11to12 = new Migrate11to12();
        if (migration11to12.transactMigrate(service, currentVersion)) {
            currentVersion = migration11to12.getVersion();
        }

        Migration migration12to13 = new Migrate12to13();
        if (migration12to13.transactMigrate(service, currentVersion)) {
            currentVersion = migration12to13.getVersion();
        }

        return currentVersion;
    }

    /**
     * Logs the last operation, then the header and message produced by the shared exception
     * handler with no user, then the stack trace. If formatting the trace itself throws, it falls
     * back to printing the trace to standard error.
     */
    protected void interpretError(Throwable th) {
        debug("ERROR! " + lastOperation, true);
        WebMessageInfo wme = WimnetWebHelper.getExceptionHandler().
                interpret(th, (User) null);
        debug(wme.getHeader() + " " + wme.getMessage(), true);
        try {
            debug(StackTrace.toString(th));
        } catch (Exception ex) {
            th.printStackTrace();
        }
    }

    /**
     * @param service
     * @param currentVersion
     * @return
     */
    private final boolean transactMigrate(WimnetServiceImpl service, int currentVersion) throws Exception {
        // A database already at or above this step's target is left alone, and false tells migrate
        // to keep its version.
        if (currentVersion >= getVersion()) {
            return false;
        }

        String logFile = Migration.getMigrationFile(service, currentVersion, getVersion());
        // Opening the writer creates or truncates the file, and it throws before any database work
        // starts if the file cannot be opened.
        PrintWriter logFos = new PrintWriter(logFile);
        setLogger(logFos);
        try {
            debug("migrating schema from " + currentVersion + " to version " + getVersion(), true);

            this.service = service;

            //migrate home db
            try {
                doMigrateWimnetSchema();
            } catch (Exception th) {
                interpretError(th);
                // A schema failure undoes the home schema through the subclass hook and then
                // rethrows, so the version is not updated.
                doRollbackWimnetSchema();
                throw th;
            }

            //check if tally schema needs to be migrated
            try {
                if (shouldMigrateTallies()) {
                    debug("migrating tally schema", true);
                    setLastOperation("migrating tally schema");
                    //migrate tallies db
                    migrateTallySchema();
                    debug("completed migration tally schema", true);
                }
            } catch (Exception th) {
                // The home schema has already been applied by this point, so a tally failure
                // undoes it as well before rethrowing.
                doRollbackWimnetSchema();
                interpretError(th);
                throw th;
            }

            //check if vbv db needs to be migrated
            try {
                if (shouldMigrateVBV()) {
                    debug("migrating vbv schema", true);
                    setLastOperation("migrating vbv schema");
                    //migrate VBV
                    migrateVBVSchema();
                    debug("completed migration vbv schema", true);
                }
            } catch (Exception th) {
                // No home rollback happens here. Per-location failures are caught inside
                // migrateVBVSchema, so only errors from reading db_reg or getting its connection
                // reach this block.
                interpretError(th);
                throw th;
            }

            //migrate the data
            debug("migrating core data to version " + getVersion(), true);
            try {
                // A data failure rethrows without any schema rollback.
                doMigrateWimnetData();
            } catch (Exception th) {
                interpretError(th);
                throw th;
            }

            //finished
            debug("completed migration to version " + getVersion(), true);
        } finally {
            // Runs on failure as well, so the log file is closed whichever step threw.
            logFos.close();
            logPw.flush();
            logPw.close();
        }

        //update schema version on successful migration
        updateSchemaVersion(getVersion());
        // Reached only when no step threw, because an exception leaves through the finally block
        // before the version update.
        return true;
    }

    /**
     * Writes the stack trace of each non-null entry to the current log writer and skips null
     * entries.
     */
    private void printErrors(Exception[] errors) {
        for (int i = 0; i < errors.length; i++) {
            if (errors[i] != null) {
                errors[i].printStackTrace(logPw);
            }
        }
    }

    /**
     * Target version of this step; it is compared with the stored version and is written back
     * after success.
     */
    protected abstract int getVersion() throws Exception;

    protected abstract void doMigrateWimnetSchema() throws Exception;

    protected abstract void doMigrateWimnetData() throws Exception;

    /**
     * Called after a failure in the home schema step or in the tally step.
     */
    protected abstract void doRollbackWimnetSchema() throws Exception;

    /**
     * override to turn on
     *
     * @return
     */
    protected boolean shouldMigrateVBV() {
        // Off by default, so the per-location VBV loop runs only for subclasses that return true.
        return false;
    }

    /**
     * override to turn on
     *
     * @return
     */
    protected boolean shouldMigrateTallies() {
        return false;
    }

    /**
     * can perform the updates particular to the vbv table in this method
     */
    protected List<SQLMigrationInstruction> getMigrateVBVSchemaSQL() throws Exception {
        //allow for vbv overrides
        return new ArrayList<SQLMigrationInstruction>();
    }

    /**
     * migrate any additional vbv data here, following the schema updates in
     * getMigrateVBVSchemaSQL().
     *
     * @param conn
     * @param locid
     * @throws Exception
     */
    protected void doMigrateVBVData(Connection conn, int locid) throws Exception {
    }

    /**
     * can perform the updates particular to the tally table in this method
     */
    protected List<SQLMigrationInstruction> getMigrateTallySchemaSQL() throws Exception {
        //allow for tally overrides
        return new ArrayList<SQLMigrationInstruction>();
    }

    /**
     * migrate any additional tally data here, following the schema updates in
     * getMigrateTallySchemaSQL().
     *
     * @param conn
     * @throws Exception
     */
    protected void doMigrateTallyData(PooledConnection conn) throws Exception {
    }

    /**
     * Expects a row named 'version' whose text value parses as an int; a non-numeric value makes
     * parseInt throw. The connection, statement and result set are released in the finally block
     * whether or not the read succeeds.
     */
    public static int getSchemaVersion() throws Exception {
        String myName = "migration";
        PooledConnection pc = DataSourceManager.get(myName, m_HomeDBAlias);
        ResultSet rs = null;
        PreparedStatement stmt = null;
        try {
            String select = "SELECT param_value FROM system_params WHERE param_name = 'version'";
            stmt = pc.prepareStatement(select);
            rs = stmt.executeQuery();
            rs.next();
            return Integer.parseInt(rs.getString(1));
        } finally {
            DataSourceManager.release(pc, stmt, rs);
        }
    }

    private void migrateTallySchema() throws Exception {
        // Runs the tally SQL in list order on a single connection and closes each statement after
        // use. The data hook then gets the same connection. The first failure stops the remaining
        // statements and is logged and rethrown, with a NullPointerException also printed to
        // standard error.
        PooledConnection conn = DataSourceManager.get(this, "tallies");
        try {
            List<SQLMigrationInstruction> sql = getMigrateTallySchemaSQL();
            try {
                for (int i = 0; i < sql.size(); i++) {
                    SQLMigrationInstruction instruction = sql.get(i);
                    PreparedStatement ps = conn.prepareStatement(instruction.sql);
                    try {
                        debug("executing tally schema query " + i);
                        ps.execute(); //execute this query
                    } finally {
                        ps.close();
                    }
                }
                //now migrate the data
                debug("migrating tally data");
                doMigrateTallyData(conn);
            } catch (Exception ex) {
                printLog(" ERROR! -> " + ex.getMessage(), true);
                if (ex instanceof NullPointerException) {
                    ex.printStackTrace();
                }
                throw ex;
            }
        } finally {
            DataSourceManager.release(conn, null, null);
        }
        // Printed only after success, because a rethrown exception skips this line.
        printLog(" ok", true);
    }

    private void migrateVBVSchema() throws Exception {
        PooledConnection pc = DataSourceManager.get(this, m_HomeDBAlias);
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
        try {
            // Each db_reg row names one VBV database, and its first column is read as the integer
            // locid.
            dbstmt = pc.prepareStatement("SELECT db_name, db_server, db_address FROM db_reg;");
            rs = dbstmt.executeQuery();
            while (rs.next()) {
                int locid = rs.getInt(1);
                String server = rs.getString(2);
                String dir = rs.getString(3);
                debug("vbv:" + locid, false);

                // The JDBC type and credentials come from the application configuration and are
                // read again for each row.
                String jdbcType = BIAS.getConfiguration().getProperty("vbvdatabase.jdbctype");
                String userName = BIAS.getConfiguration().getProperty("vbvdatabase.username");
                String password = BIAS.getConfiguration().getProperty("vbvdatabase.password");
                //Create DB obj
                try {
                    // Built as jdbc:<type>://<server>/<dir><locid>.GDB; for example, locid 7 with
                    // dir "data/" ends in "/data/7.GDB".
                    String vbvUrl = "jdbc:" + jdbcType + "://" + server + "/" + dir + locid + ".GDB";
                    Connection conn = DriverManager.getConnection(vbvUrl, userName, password);
                    try {
                        List<SQLMigrationInstruction> sql = getMigrateVBVSchemaSQL();
                        for (int i = 0; i < sql.size(); i++) {
                            PreparedStatement ps = conn.prepareStatement(sql.get(i).sql);
                            try {
                                ps.execute(); //execute this query
                                printLog(" " + i, false);
                            } finally {
                                ps.close();
                            }
                        }
                        //now migrate the data
                        printLog(" migrating vbv data ", false);
                        doMigrateVBVData(conn, locid);
                    } finally {
                        conn.close();
                    }
                    printLog("-> ok", true);
                } catch (Exception ex) {
                    // Each location's error is logged and swallowed, so the loop moves on to the
                    // next location and the overall migration is not aborted.
                    printLog(" ERROR! -> " + ex.getMessage() + " [" + jdbcType + "]", true);
                    if (ex instanceof NullPointerException) {
                        ex.printStackTrace();
                    }
                }
            } //end while

        } finally {
            DataSourceManager.release(pc, dbstmt, rs);
        }
    }

    private void updateSchemaVersion(int newVersion) throws Exception {
        // The version is stored as text in system_params; this runs only after every step of
        // transactMigrate has succeeded.
        execSQL("UPDATE system_params SET param_value = '" + newVersion + "' WHERE param_name = 'version';", m_HomeDBAlias);
    }

    protected void execSQL(String sql, String dbalias) throws Exception {
        // A null statement is skipped, so an instruction without rollback SQL does nothing when it
        // is rolled back.
        if (sql == null) {
            return;
        }
        PooledConnection conn = DataSourceManager.get(this, dbalias);
        PreparedStatement stmt = null;

        try {
            stmt = conn.prepareStatement(sql);
            stmt.execute();
        } finally {
            DataSourceManager.release(conn, stmt, null);
        }
    }

    /**
     * Runs the list from index 0 forwards and turns a rolled-back batch into an exception.
     */
    protected void execTxn(List<SQLMigrationInstruction> statements, String dbalias) throws Exception {
        if (!execSQL(statements, dbalias, 0, true)) //start from beginning going forward
        {
            throw new Exception("error in migration");
        }
    }

    /**
     * @param statements
     * @param id
     * @return true if batch was committed
     */
    private boolean execSQL(List<SQLMigrationInstruction> statements, String dbalias, int id, boolean execForwards) {
        // Going forwards ends past the last index; rolling back ends below index 0. Both return
        // true.
        if (id >= statements.size()) {
            return true;
        }
        if (id < 0) {
            return true;
        }
        SQLMigrationInstruction stmt = statements.get(id);

        //attempt to commit
        try {
            if (execForwards) {
                debug("execute [" + stmt.entity + "]: " + stmt.debug + " -> ", false);
                // Each statement runs on its own pooled connection and commits independently, so
                // rollback means running the paired undo SQL.
                execSQL(stmt.sql, dbalias);
            } else {
                debug("rollback [" + stmt.entity + "] ... ", false);
                execSQL(stmt.sqlrollback, dbalias);
            }
            printLog(" ok", true);
        } catch (Exception ex) {
            // A failure without onFailRollback, or any failure while rolling back, is only logged,
            // and execution continues with the next index.
            printLog(" ERROR! " + ex.getClass().getName() + ":" + ex.getMessage(), true);
            //stop execution here, rollback previous steps (if set to auto-rollback)
            if (stmt.onFailRollback && execForwards) {
                //rollback all untill this point
                id--; //raise run cursor up one before rolling back
                // With three instructions where index 1 fails with onFailRollback set, id becomes
                // 0 and the rollback SQL runs for index 0 only. The failed step itself is not
                // rolled back, and the call returns false.
                execSQL(statements, dbalias, id, false);
                return false;
            }
        }
        //continue looking for further steps
        return execSQL(statements, dbalias, execForwards ? id + 1 : id - 1, execForwards);
    }

    /**
     * Instructions run in the order they are added, and rollback visits them in reverse from the
     * one before the failure.
     */
    protected void registerInstruction(List<SQLMigrationInstruction> list, String sql, String sqlrollback, String entity, String debug, boolean onFailRollback) {
        SQLMigrationInstruction inst = new SQLMigrationInstruction();
        inst.sql = sql;
        inst.sqlrollback = sqlrollback;
        inst.entity = entity;
        inst.debug = debug;
        inst.onFailRollback = onFailRollback;
        list.add(inst);
    }

    /**
     * Returns a pooled home-database connection that the caller must release through
     * DataSourceManager.
     */
    protected PooledConnection get() throws Exception {
        return DataSourceManager.get(this, m_HomeDBAlias);
    }

    protected PooledConnection getTalliesDB() throws Exception {
        return DataSourceManager.get(this, "tallies");
    }

    protected void debug(Object value) {
        debug(value, true);
    }
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    protected void debug(Object value, boolean newLine) {
        // Each line is prefixed with toString and the current time in yyyy/MM/dd HH:mm:ss format.
        printLog(this + ": " + sdf.format(new Date()) + ": " + value, newLine);
    }

    protected void printLog(String value, boolean newLine) {
        // Echoes to standard output and, when a log file is open, to that file with the same line
        // breaks.
        System.out.print(value);
        if (newLine) {
            System.out.println();
        }
        if (logPw != null) {
            logPw.print(value);
            if (newLine) {
                logPw.println();
            }
            // Flushing after each write keeps the log file current even if the process stops
            // partway through.
            logPw.flush();
        }
    }

    @Override
    public String toString() {
        // Used as the prefix of every debug line.
        return "wimnet:migration";
    }
}
