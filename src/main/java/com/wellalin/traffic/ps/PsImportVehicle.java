/*
 * Writes a stream of vehicles into a named vehicle table and, for some vehicles, one row per axle
 * into a named axle table, using batched inserts on one connection. beforeOpen takes a connection
 * for the current location, runs the prepare hook and prepares both insert statements. doFilter
 * then records the time and id range of each vehicle and adds its rows. beforeClose runs the
 * batches, then the flush hook, and releases the connection. Subclasses may override prepare,
 * flush, persistVehicle and persistAxle to change the setup or the stored columns.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.Axle;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.VehicleConsumer;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.Date;
import java.sql.PreparedStatement;

public class PsImportVehicle extends VehicleConsumer
{

	/**
	 * Table names come from the constructor and are joined directly into the insert SQL.
	 */
	public final String AXLES;
	public final String VEHICLES;

	protected final WimnetProgressMeter.MeterCounter meter;
	private PsBase psbase;
	private PooledConnection m_Connection;
	
	protected PreparedStatement stmt_InsertVehicle;
	protected PreparedStatement stmt_InsertAxle;
	
	/**
	 * The column list is fetched as query 114; its eleven placeholders match the eleven values
	 * persistVehicle sets. If the lookup throws, an empty string is returned.
	 */
	protected String INSERT_VEHICLE()
	{
		try
		{
			return "INSERT INTO " + VEHICLES + " (" + QueryStringResource.getQuery(114) + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	protected String INSERT_AXLE() { return "INSERT INTO " + AXLES + " (veh_id, veh_date, axle_id, axle_mass, axle_space) VALUES (?, ?, ?, ?, ?);"; } 
	
	/**
	 * Start values that the first vehicle replaces in both slots; index 0 holds the minimum and
	 * index 1 the maximum.
	 */
	private final long[] min_maxtime = { Long.MAX_VALUE, Long.MIN_VALUE };
	protected final long[] min_maxid = { Long.MAX_VALUE, Long.MIN_VALUE };

	private User user;
	private String ownerOpID;

	
	public PsImportVehicle(User user, PsBase psBase, String ownerOpID, String vehicles_table, String axles_table, WimnetProgressMeter.MeterCounter pm)
	{
		super(1, true);
		this.psbase = psBase;
		this.user = user;
		this.ownerOpID = ownerOpID;
		VEHICLES = vehicles_table;
		AXLES = axles_table;
		meter = pm;
	}
	
	/**
	 * The prepare hook runs on the connection before either insert statement is prepared.
	 */
	@Override protected final void beforeOpen() throws Exception
	{
		m_Connection = psbase.getVehicleDB(user, super.getLocId());
		prepare(m_Connection);
		stmt_InsertVehicle = m_Connection.prepareStatement(INSERT_VEHICLE());
		stmt_InsertAxle    = m_Connection.prepareStatement(INSERT_AXLE());		
	}

	/**
	 * The vehicle batch runs before the axle batch, and flush runs only if both batches succeed.
	 * The connection is released in every case.
	 */
	@Override protected final void beforeClose() throws Exception
	{
		try {
			stmt_InsertVehicle.executeBatch();
			stmt_InsertAxle.executeBatch();
			
			stmt_InsertVehicle.close();
			stmt_InsertAxle.close();
			
			flush(m_Connection);
		} finally {
			psbase.release(m_Connection, null, null);
		}
	}

	/**
	 * Lets subclasses bind dates through the connection's own date handling.
	 */
	protected final void setDate(PreparedStatement ps, int paramid, long date) throws Exception
	{
		m_Connection.setDate(ps, paramid, date);
	}

	protected void prepare(PooledConnection conn) throws Exception { }
	protected void flush(PooledConnection conn)   throws Exception { }
	

	@Override
	public final boolean doFilter(Vehicle vehicle) throws Exception
	{
		if (vehicle.getTime() < min_maxtime[0]) min_maxtime[0] = vehicle.getTime();
		if (vehicle.getTime() > min_maxtime[1]) min_maxtime[1] = vehicle.getTime();
		if (vehicle.getId() < min_maxid[0]) min_maxid[0] = vehicle.getId();
		if (vehicle.getId() > min_maxid[1]) min_maxid[1] = vehicle.getId();
		
		// The meter is used without a null check, so a counter must always be supplied.
		meter.add();
		
		persistVehicle(vehicle);
		
		// Axle rows are written only for vehicles with axle info and more than two axles, and the
		// 0-based loop index becomes axle_id. A two-axle vehicle gets no axle rows.
		if (vehicle.hasAxleInfo() && vehicle.numberOfAxles() > 2)
		{
			for (int axle = 0; axle < vehicle.numberOfAxles(); axle++)
			{
				persistAxle(vehicle.getId(), vehicle.getTime(), vehicle.getAxle(axle), axle);
			}
		}
		return true;
	}

	/**
	 * m_Connection is set only in beforeOpen, so this returns true only before a connection has
	 * been obtained.
	 */
	public boolean isClosed() { return m_Connection == null; }

	public long getFirstTime()	{ if (min_maxtime[0] == Long.MAX_VALUE) return 0; return min_maxtime[0];	}

	public long getLastTime()	{ if (min_maxtime[1] == Long.MIN_VALUE) return 0; return min_maxtime[1];	}

	/**
	 * Masses and lengths are stored in thousandths and rounded; a mass of 12.3456 is stored as
	 * 12346. The third column is the vehicle time converted by TimeUtils.windowsTime.
	 */
	protected void persistVehicle(Vehicle v) throws Exception
	{
		// columns: veh_id, veh_date, veh_t, veh_axles, veh_groups, veh_speed, veh_length, veh_mass, veh_vtab, veh_tare, veh_steer
		int FieldID = 1;
		stmt_InsertVehicle.setLong(FieldID++, v.getId());
		stmt_InsertVehicle.setDate(FieldID++, new java.sql.Date(v.getTime()));
		stmt_InsertVehicle.setDouble(FieldID++, TimeUtils.windowsTime(v.getTime()));
		stmt_InsertVehicle.setInt(FieldID++, v.numberOfAxles());
		stmt_InsertVehicle.setInt(FieldID++, v.numberOfGroups());
		stmt_InsertVehicle.setFloat(FieldID++, (float) v.getSpeed());
		
		// field veh_length (vehicle length),    but by convention, for 2-axle vehicles,
		//									    it stores wheelbase
		double length = v.wheelBase();
		// Vehicles with two axles or fewer store the wheelbase, so 3.2 is stored as 3200. Longer
		// vehicles store their length when it is positive and fall back to the wheelbase
		// otherwise.
		if (v.numberOfAxles() <= 2)
		{
			stmt_InsertVehicle.setLong(FieldID++, Math.round(length * 1000.0d));
		}
		else
		{
			if (v.getLength() > 0.0)
				length = v.getLength();
			stmt_InsertVehicle.setLong(FieldID++, Math.round(length * 1000.0d));
		}

		stmt_InsertVehicle.setLong(FieldID++, Math.round(v.getMass() * 1000.0d));
		stmt_InsertVehicle.setInt(FieldID++, v.getVehicleClass());
		stmt_InsertVehicle.setLong(FieldID++, Math.round(v.getTareMass() * 1000.0d));
		stmt_InsertVehicle.setLong(FieldID++, Math.round(v.getSteerMass() * 1000.0d));
		stmt_InsertVehicle.addBatch();
	}
	
	
	/**
	 * Axle mass and spacing are scaled by 1000 and truncated by the int cast rather than rounded,
	 * so 1.2349 is stored as 1234.
	 */
	protected void persistAxle(long vehId, long time, Axle axle, int axleid) throws Exception
	{
		// columns: veh_id, veh_date, axle_id, axle_mass, axle_space
		int FieldID = 1;
		stmt_InsertAxle.setLong(FieldID++, vehId);
		stmt_InsertAxle.setDate(FieldID++, new java.sql.Date(time));
		stmt_InsertAxle.setInt(FieldID++, axleid);
		stmt_InsertAxle.setInt(FieldID++, (int)(axle.getMass() * 1000.0));
		stmt_InsertAxle.setInt(FieldID++, (int)(axle.getSpacing() * 1000.0));
		stmt_InsertAxle.addBatch();
	}
}
