/*
 * Extends the inserts with a loc_id column and an optional staging mode. In preload mode, prepare
 * empties the vehicles_temp and axles_temp tables and turns off autocommit, and rows are then
 * batched into those tables. Flush then copies the vehicle-id range held in min_maxid into the
 * vehicles and axles tables in one transaction, restores autocommit and empties the staging
 * tables. Outside preload mode, prepare and flush return at once and rows go straight to the
 * target tables.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.CompatibilityModeOptions;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.Axle;
import com.wellalin.traffic.common.Vehicle;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;

public class PsImportVehicle5 extends PsImportVehicle4 {
	/**
	 * When true, the vehicle insert gets a nineteenth placeholder for loc_id, while the axle
	 * insert always lists loc_id as its seventh column.
	 */
	private final boolean addLocIDToVehTable;
	private final boolean usePreloadTable;
	private final String veh_fields;
	private final String axle_fields;
	
	private String VEHICLES_PRE = "vehicles_temp";
	private String AXLES_PRE = "axles_temp";

	public PsImportVehicle5(User user, CompatibilityModeOptions.VBVDataStorageType vbvstorage,
			PsBase psBase, String ownerOpID, final WimnetProgressMeter.MeterCounter meter)
			throws Exception {
		super(user, psBase, ownerOpID,"vehicles","axles",meter);
		this.addLocIDToVehTable = vbvstorage.hasMultipleLocations();
		this.usePreloadTable = (vbvstorage == CompatibilityModeOptions.VBVDataStorageType.onetablepreload);
		veh_fields = QueryStringResource.getQuery(115);
		axle_fields = "veh_id, veh_date, axle_id, axle_mass, axle_distrib, axle_space, loc_id";
	}
	
	@Override
	protected String INSERT_VEHICLE(){
		String sql = insert_vehicles(usePreloadTable?VEHICLES_PRE:VEHICLES) +
				" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
		if ( addLocIDToVehTable ) {
			sql += ", ?)";
		} else {
			sql += ")";
		}
			return sql; 
	}
	private String insert_vehicles(String table) {
		return "INSERT INTO " + table + " (" + veh_fields + ")";
	}
	
	@Override
	protected String INSERT_AXLE() {
		return insert_axle(usePreloadTable?AXLES_PRE:AXLES) + " VALUES (?, ?, ?, ?, ?, ?, ?)";
	}
	
	private String insert_axle(String table) {
		return "INSERT INTO " + table + " (" + axle_fields + ")";
	}
	
	@Override
	protected void persistVehicle(Vehicle v)throws Exception {
		if (addLocIDToVehTable) {
			// Index 19 lies past the eighteen parameters the parent binds, so setting it first
			// does not clash with them.
			stmt_InsertVehicle.setLong(19, super.getLocId());		// loc_id
		}
		super.persistVehicle(v);
	}
	
	@Override
	protected void persistAxle(long vehId, long time, Axle axle, int axleid) throws Exception{
		if (addLocIDToVehTable) {
			// Index 7 follows the six parameters bound by the parent.
			stmt_InsertAxle.setInt(7, super.getLocId());		// loc_id
		}
		super.persistAxle(vehId, time, axle, axleid);
	}

	@Override
	protected void prepare(PooledConnection conn) throws Exception {
		// Emptying the staging tables first keeps leftover rows from being picked up by the
		// id-range select in flush.
		if (!usePreloadTable) return;
		int clearedVehicles = clearPreloadTables(conn);		
		if ( clearedVehicles > 0 )
			meter.getMeter().action("Cleared", ""+clearedVehicles+" records from temp table");
		
		// the flush runs as one transaction, committed in doFlush
		conn.setAutoCommit(false);
	}
	
	@Override
	protected void flush(PooledConnection conn) throws Exception {
		// On failure the open transaction is rolled back before the exception is rethrown. In
		// either case autocommit is restored and the staging tables are then emptied.
		if (!usePreloadTable) return;
		int clearedVehicles = 0;
		try {
			doFlush(conn);
		} catch (Exception e) {
			conn.rollback();
			throw e;
		}finally {
			conn.setAutoCommit(true);
			clearedVehicles = clearPreloadTables(conn);
		}
	}
	
	private void doFlush(PooledConnection conn) throws Exception {
		// A lower bound still at Long.MAX_VALUE is taken to mean that no vehicle ids were
		// recorded, so nothing is copied or committed.
		if ( min_maxid[0] == Long.MAX_VALUE ) return;
		meter.getMeter().action("Flushing", ""+getSummary().numberVehiclesIn+" vehicles");
		String sql = null;
		// Copies the staged rows whose veh_id lies in the inclusive range, so bounds of 100 and
		// 250 copy ids 100 through 250.
		sql = insert_vehicles(VEHICLES) + " (SELECT " + veh_fields + " FROM " + VEHICLES_PRE + " WHERE veh_id >= ? AND veh_id <= ?)";
		PreparedStatement psVe = conn.prepareStatement(sql);
		try {
			psVe.setLong(1, min_maxid[0]);
			psVe.setLong(2, min_maxid[1]);
			psVe.executeUpdate();
		}finally{
			psVe.close();
		}
		int axles = 0;
		meter.getMeter().action("Flushing", "axles");
		sql = insert_axle(AXLES) + " (SELECT " + axle_fields + " FROM " + AXLES_PRE + " WHERE veh_id >= ? AND veh_id <= ?)";
		PreparedStatement psAx = conn.prepareStatement(sql);
		try {
			psAx.setLong(1, min_maxid[0]);
			psAx.setLong(2, min_maxid[1]);
			axles = psAx.executeUpdate();
		}finally{
			psAx.close();
		}
		meter.getMeter().action("Flushed", ""+axles+" axles");
		// Committing only after both copies means vehicles and axles are stored together or not at
		// all.
		conn.commit();
	}
	
	/**
	 * @return number rows deleted
	 */
	private int clearPreloadTables(PooledConnection conn)throws Exception{
		// The returned count adds vehicle rows and axle rows, so three staged vehicles with two
		// axles each report 9.
		int result = 0;
		PreparedStatement psVe = conn.prepareStatement("DELETE FROM " + VEHICLES_PRE);
		try {
			result += psVe.executeUpdate();
		}finally{
			psVe.close();
		}
		PreparedStatement psAx = conn.prepareStatement("DELETE FROM " + AXLES_PRE);
		try {
			result += psAx.executeUpdate();
		}finally{
			psAx.close();
		}
		return result;
	}

}
