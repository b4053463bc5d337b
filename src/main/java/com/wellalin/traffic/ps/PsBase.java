/*
 * Shared base for PS implementations. It reaches the application, logger and PsFactory through the
 * service field, and hands out pooled connections for the home, tallies and per-location
 * databases. It also generates record IDs from named sequences and provides helpers that throw the
 * project's exceptions. A database missing from the pool is loaded on demand through the PS
 * database registry, and a vehicle lookup falls back to the tallies database when that fails.
 * start and programOptionsSet are empty hooks for subclasses.
 */
package com.wellalin.traffic.ps;

import bias.app.Application;
import bias.security.User;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.TimeUtils;
import com.ixnovia.apputils.Nullifier;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.JdbcManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

/**
 * Contains base PS methods (some of which may be overridden) and may provide a start point for writing a new PS
 * 
 *
 */
public abstract class PsBase implements PsInitializable
    {
    /**
     * While true, generateNumber delegates to the connection's GEN_ID; setting it false switches
     * to the SELECT query in interbaseGenerator.
     */
    private static final boolean LET_CONNECTION_DECIDE_SEQUENCE = true;

    /**
     * Station, TF and road-reference IDs share one sequence, so IDs drawn for any of them never
     * collide with each other.
     */
    protected static final String STATION_SEQUENCE = "gen_loc_id";
    protected static final String TF_SEQUENCE = "gen_loc_id";
    protected static final String ROADREF_SEQUENCE = "gen_loc_id";
    protected static final String SURVEY_SEQUENCE = "gen_surv_id";
    protected static final String FILE_SEQUENCE = "gen_file_id";
    protected static final String TALLY_SEQUENCE = "gen_tally_id";
    protected static final String VEHICLE_SEQUENCE = "gen_veh_id";
    protected static final String PUBLICATIONS_SEQUENCE = "gen_pub_id";

    /**
     * Public and static, so changing it redirects getHomeConnection for every instance at once.
     */
    public static String m_DBAlias = "wellalin";

    /**
     * Must be set before getApplication, getPs, log or Debug are called, since each goes through
     * it.
     */
    protected WimnetServiceImpl service;

    protected final WimnetServiceImpl getService()
        {
        return service;
        }

        public final Application getApplication()
            {
            return getService().getApplication();
            }


    @Override
    public void start() throws Exception
        {
        }

    @Override
    public void programOptionsSet(ApplicationCustomizationFactory customizations) throws Exception
        {
        }

    protected final PsFactory getPs()
        {
        return getService().getPs();
        }


    public static String getDBAlias()
        {
        return m_DBAlias;
        }


    protected void log(String eventtype, String message)
        {
        getApplication().getLogger().info(this, eventtype, message);
        }

    protected void Debug(String message)
        {
        getApplication().getLogger().debug(this, message);
        }


    /**
     * Returns the database connection for the given location, or the tallies database if that cannot be obtained.
     */
       public final PooledConnection getVehicleDB(User user, int locid) throws Exception
        {
        // Any failure, not only a missing database, falls back to the tallies connection, so
        // callers cannot tell which database they received.
        try
            {
            return getDB(Integer.toString(locid), true);
            }
        catch (Exception ex)
            {
            //...and if there is no such DB then we get a generic
            return getTalliesDB(user);
            }
        }

       /**
        * Gets a connection to the home database (m_DBAlias).
        */
        protected PooledConnection getHomeConnection(User user) throws Exception
            {
            // user is not consulted; the connection comes from the pool registered under the
            // current m_DBAlias.
            return DataSourceManager.getJdbc(m_DBAlias).get(this);
            }



        /**
         * Returns a connection to the tallies database.
         */
        protected PooledConnection getTalliesDB(User user) throws Exception
            {
            return getDB("tallies", true);
            }


    protected void release(PooledConnection conn, Statement ps, ResultSet rs)
        {
        DataSourceManager.release(conn, ps, rs);
        }



        protected static String noNull(String value)
        {
        return Nullifier.notNull(value).toString();
        }
    

/**
 * Generates a unique record ID
 */
public long generateNumber(PooledConnection m_Connection, String sequence, int inc) throws Exception
    {
    if (LET_CONNECTION_DECIDE_SEQUENCE)
        {
        return m_Connection.GEN_ID(sequence, inc);
        }
    else
        {
        return interbaseGenerator(m_Connection, sequence, inc);
        }
    }

/**
 * The cast keeps only the low 32 bits, so a value of 2147483648 comes back as -2147483648.
 */
public int generateInt_KLUDGE(PooledConnection m_Connection, String sequence, int inc) throws Exception
    {
        return (int) generateNumber(m_Connection, sequence, inc);
    }

private long interbaseGenerator(PooledConnection m_Connection, String generator, int inc) throws Exception
    {

    // Generator name and increment are concatenated into the SQL; RDB$DATABASE is the single-row
    // system table, so the query yields one row.
    String sql = "SELECT GEN_ID(" + generator + ", " + inc + ") FROM RDB$DATABASE;";
    PreparedStatement stmt = m_Connection.prepareStatement(sql);
    ResultSet rs = null;
    try
        {

        rs = stmt.executeQuery();
        if (rs.next())
            {
            return rs.getLong(1);
            }
        else
            {
            ThrowWimnetException.cannotGenerateAUniqueKey(m_Connection, generator, inc, null);
            // Throws an exception
            return -1;
            }
        }
    finally
        {
        // Releases the statement and result set but not the connection, which belongs to the
        // caller.
        DataSourceManager.release(null, stmt, rs);
        }
    }



/**
 * Reads the binary column as a properties stream in key=value form.
 */
protected Properties getProps(ResultSet rs, int field) throws Exception
    {
    Properties result = new Properties();
    result.load(rs.getBinaryStream(field));
    return result;
    }



/*
 * Gets a connection from either the cache or, if allowed, by loading it through the PS database registry
 */
private PooledConnection getDB(String id, boolean tryLoad) throws Exception
    {
    // A NullPointerException from the pool lookup is taken to mean the id is not registered yet;
    // with tryLoad it is loaded through the registry, otherwise null is returned.
    try
        {
        return DataSourceManager.getJdbc(id).get(this);
        }
    catch (NullPointerException ex)
        {
        if (tryLoad)
            {
            JdbcManager jdbc = getPs().getPsDBRegistry().loadDB(id);
            return jdbc.get(id);
            }
        else
            {
            return null;
            }
        }
    }
    

/**
 * Adds the fraction of a day to the date's milliseconds, rounded to the nearest millisecond, e.g.
 * 0.25 adds a quarter of MSEC_IN_DAY.
 */
public static long convertVehTime(java.sql.Date date, double daysSinceStartOfDay)
    {
    return date.getTime() + Math.round(daysSinceStartOfDay * TimeUtils.MSEC_IN_DAY);
    }

protected void throwRecordNotFound(String table, String key) throws Exception
    {
    ThrowWimnetException.recordNotFound(table, key);
    }

/**
 * A Throwable becomes the cause; any other value is appended to the text, e.g. ("Bad id", 7) gives
 * "Bad id: 7".
 */
protected void throwException(String message, Object param) throws Exception
    {
    if (param instanceof Throwable)
        throw new Exception(message, (Throwable) param);

    throw new Exception(message + ": " + param);
    }



/**
 * Signals an operation a subclass does not support, as NoSuchMethodException carrying the method
 * name.
 */
protected void throwMethodNotImplemented(String methodName) throws Exception
    {
    throw new NoSuchMethodException(methodName);
    }

    }
