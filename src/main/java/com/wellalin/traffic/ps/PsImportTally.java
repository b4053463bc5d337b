/*
 * Writes a stream of tallies into the tallies database, batching rows on a single connection and
 * committing them in one transaction. beforeOpen calls init, which takes a connection, turns off
 * auto-commit and prepares one statement for tally rows and one for property rows. Each tally that
 * passes doFilter adds one tally row and one property row per key. Tally ids are numbered upward
 * from the starting id. beforeClose runs both batches, then commits or rolls back, and always
 * gives the connection back. The earliest start time and latest end time seen are kept for the
 * caller.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.PerformanceTimer;
import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleConsumer;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;

public class PsImportTally extends VehicleConsumer
{
	private PsVehicleTalliesDB psdb;
	private PooledConnection m_Connection;
	private PreparedStatement stmt_InsertTally;
	private PreparedStatement stmt_InsertProps;
	
	private int vehcount;
	private int locid;
	private long startVehId;
	private long startTallyId;
	private long tallyid;
	private long lasttime = Long.MIN_VALUE;
	private long firsttime = Long.MAX_VALUE;
	private final boolean includeTags;
	
	private PerformanceTimer performanceData;

	private User user;
	private final WimnetProgressMeter.MeterCounter meter;

	
	public PsImportTally(User user, PsVehicleTalliesDB psdb, boolean includeTags, WimnetProgressMeter.MeterCounter mc)
	{
		super(2, true);

		this.psdb = psdb;
		this.includeTags = includeTags;
		this.user = user;
		this.meter = mc;

		// Performance checkpoints are recorded only when the constructing thread is a
		// PerformanceTimerThread; otherwise performanceData stays null and every checkpoint is
		// skipped.
		Thread t = Thread.currentThread();
		if (t instanceof PerformanceTimer.PerformanceTimerThread)
		{
			PerformanceTimer.PerformanceTimerThread ptt = (PerformanceTimer.PerformanceTimerThread)t;
			performanceData = ptt.getTimer();
		}
	}

	@Override
	protected void beforeOpen() throws Exception
	{
		// The starting vehicle and tally ids come from process properties and default to 0 when
		// absent.
		init(super.getLocId(),
			 super.getProcessProperty("startvehid", 0L),
			 super.getProcessProperty("starttallyid", 0L));
	}

	public void init(int locid, long startVehId, long startTallyId) throws Exception
	{
		final String SQL_INSERT_TALLY_PROPS = QueryStringResource.getQuery(95);
		final String SQL_INSERT_TALLY = QueryStringResource.getQuery(96);
		
		m_Connection = psdb.getTalliesDB(user);
		m_Connection.setAutoCommit(false);
		if (performanceData != null) performanceData.checkpoint(this, "instlygotcon");
		stmt_InsertTally = m_Connection.prepareStatement(SQL_INSERT_TALLY);
		stmt_InsertProps = m_Connection.prepareStatement(SQL_INSERT_TALLY_PROPS);
		
		if (performanceData != null) performanceData.checkpoint(this, "instlyprep");
		
		this.locid = locid;
		this.startVehId = startVehId;
		this.startTallyId = startTallyId;
		// Tally numbering starts at startTallyId; with 1000, the first tally gets id 1000 and the
		// next 1001.
		this.tallyid = startTallyId;
		
		vehcount = 0;
	}
	
	/**
	 * The tally batch runs before the property batch, and any failure rolls back both before the
	 * exception is rethrown. Auto-commit is restored and the connection released even when closing
	 * the statements fails.
	 */
	@Override protected void beforeClose() throws Exception
	{
		if (performanceData != null) performanceData.checkpoint(this, "instlyclose");
		try {
			try {
				stmt_InsertTally.executeBatch();			
				stmt_InsertProps.executeBatch();
				m_Connection.commit();
			} catch (Exception ex) {
				m_Connection.rollback();
				throw ex;
			} finally {
				stmt_InsertTally.close();			
				stmt_InsertProps.close();
			}
		} finally {
			m_Connection.setAutoCommit(true);
			psdb.release(m_Connection, null, null);
		}
	}
	
	@Override
	public boolean doFilter(WimnetTally hourtally) throws Exception
	{ 
		// The time span and the meter are updated before the tag check, so tallies that are
		// skipped still widen first and last time.
		if (hourtally.getTime() < firsttime) firsttime = hourtally.getTime();
		if (hourtally.getEndTime() > lasttime) lasttime = hourtally.getEndTime();

		if (meter != null) meter.add();
		
		try {
			// Skipped and failed tallies still use up an id, because the increment is in finally;
			// with a start of 1000 and the second tally skipped, the third gets 1002.
			if (!includeTags && hourtally.hasTransmetrictagflag()) return true;
			
			insert(hourtally, locid, startVehId, tallyid);
		} finally {
			tallyid++; // next added tally should have a different id.
		}
		
		return true;
	}

	
	public void insert(WimnetTally hourtally, int alocid, long astartVehId, long aTallyId) throws Exception
	{
		stmt_InsertTally.setLong(1, aTallyId);
		stmt_InsertTally.setInt (2, hourtally.getSubperiod());
		stmt_InsertTally.setInt(3, alocid);
		// Vehicle ids are offset by the start id; a start of 5000 and a tally vehicle id of 12 are
		// stored as 5012.
		stmt_InsertTally.setLong(4, astartVehId + hourtally.getVehId());
		m_Connection.setDate(stmt_InsertTally, 5, hourtally.getDay());
		stmt_InsertTally.setInt(6, hourtally.getHour());
		stmt_InsertTally.setInt(7, hourtally.getVehCount());

		try {
			stmt_InsertTally.addBatch();
		} catch (SQLException ex) {
			// The error reports the field locid and the pool's JDBC URL, not the alocid argument.
			ThrowWimnetException.unableToAddTally(aTallyId, locid, DataSourceManager.getJdbc(m_Connection.getPool()).getUrl(), ex);
		}
			
		// SYSTEM_ID      | attribute NAME| VALUE
		stmt_InsertProps.setLong(1, aTallyId);

		Iterator<String> it = hourtally.getKeys();
		while (it.hasNext())
		{
			String name = it.next();
			float value = 0.0f;
			// A property that cannot be read as a number is stored as 0, and a row that cannot be
			// set or batched is left out while the loop carries on.
			try	{ value = (float)hourtally.getProperty(name, 0.0d); } catch (Exception ex) {}
			try {
				stmt_InsertProps.setString(2, name);
				stmt_InsertProps.setFloat(3, value);
				stmt_InsertProps.addBatch();
			} catch (Exception ex) {}
		}				
	}
	
	public long getFirstTime()
	{
		// Returns 0 when no tally has been seen, instead of the MAX_VALUE start value.
		if (firsttime == Long.MAX_VALUE) return 0;
		return firsttime;
	}
	
	public long getLastTime()
	{
		if (lasttime == Long.MIN_VALUE) return 0;
		return lasttime;
	}
	
	
}
