/*
 * Binds one vehicle or one axle per call to the inherited insert statements and adds each to a
 * JDBC batch. The vehicle statement takes eighteen parameters in the column order given by query
 * resource 115. The axle statement takes six parameters in the order written in INSERT_AXLE. The
 * persist methods must fill the parameters in exactly these orders, and they convert lengths and
 * masses to rounded integer thousandths before binding.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.Axle;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

public class PsImportVehicle4 extends PsImportVehicle {

	public PsImportVehicle4(User user, PsBase psBase, String ownerOpID, String vehicles_table, String axles_table, final WimnetProgressMeter.MeterCounter meter) {
		super(user, psBase, ownerOpID, vehicles_table, axles_table, meter);
	}

	/**
	 * The placeholder count, eighteen, must equal both the number of columns in resource 115 and
	 * the number of parameters bound by persistVehicle.
	 */
	@Override
	protected String INSERT_VEHICLE() {
		try {
		return "INSERT INTO " + VEHICLES +
				" (" + QueryStringResource.getQuery(115) + ")" +
				" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}catch(Exception ex){return "";}
	}	

	@Override
	protected String INSERT_AXLE() {
		return "INSERT INTO " + AXLES +
				" (veh_id, veh_date, axle_id, axle_mass, axle_distrib, axle_space)" +
				" VALUES (?, ?, ?, ?, ?, ?);";
	}	

	@Override
	protected void persistVehicle(Vehicle v) throws Exception{
		int fieldID = 1;
		stmt_InsertVehicle.setLong(fieldID++, v.getId());
		setDate(stmt_InsertVehicle, fieldID++, v.getTime());
		// The same time is stored twice, first as a date and then as the double returned by
		// TimeUtils.windowsTime.
		stmt_InsertVehicle.setDouble(fieldID++, TimeUtils.windowsTime(v.getTime()));
		stmt_InsertVehicle.setInt(fieldID++, v.numberOfAxles());
		stmt_InsertVehicle.setInt(fieldID++, v.numberOfGroups());
		if (Math.abs(v.getSpeed()) > 99999.0) {
			stmt_InsertVehicle.setFloat(fieldID++, 0);	// out-of-range speed is stored as 0
		} else {
			stmt_InsertVehicle.setFloat(fieldID++, (float)v.getSpeed());
		}
		// Stored as rounded thousandths, so a length of 7.5 becomes 7500.
		stmt_InsertVehicle.setLong(fieldID++, multiplyBy1000(v.getLength()));
		stmt_InsertVehicle.setLong(fieldID++, multiplyBy1000(v.wheelBase()));
		// The ninth parameter is always bound to zero.
		stmt_InsertVehicle.setLong(fieldID++, 0);
		stmt_InsertVehicle.setLong(fieldID++, multiplyBy1000(v.getMass()));
		stmt_InsertVehicle.setInt(fieldID++, v.getVehicleClass());
		stmt_InsertVehicle.setInt(fieldID++, v.getVehicleClass2());
		stmt_InsertVehicle.setLong(fieldID++, multiplyBy1000(v.getTareMass()));
		stmt_InsertVehicle.setLong(fieldID++, multiplyBy1000(v.getSteerMass()));
		stmt_InsertVehicle.setLong(fieldID++, multiplyBy1000(v.getSteerMass_Ratio()));
		stmt_InsertVehicle.setInt(fieldID++, v.getFlowvalue());
		stmt_InsertVehicle.setInt(fieldID++, v.getTransmetrictag());
		stmt_InsertVehicle.setInt(fieldID++, v.getVendorstatus());
		stmt_InsertVehicle.addBatch();
	}

	/**
	 * Math.round yields a long that is then cast to int, so 0.0004 gives 0 and 7.5 gives 7500,
	 * while inputs above about 2147483.647 wrap around instead of saturating.
	 */
	private int multiplyBy1000(double value) {
		return (int) Math.round(value*1000);
	}

	@Override
	protected void persistAxle(long vehId, long time, Axle axle, int axleid) throws Exception{
		// The vehicle id, the time and the axle index all come from the caller, so one vehicle's
		// axle rows share its id and date.
		int FieldID=1;

		stmt_InsertAxle.setLong(FieldID++, vehId);						
		setDate(stmt_InsertAxle, FieldID++, time);
		stmt_InsertAxle.setInt(FieldID++, axleid);						
		stmt_InsertAxle.setInt(FieldID++, multiplyBy1000(axle.getMass()));	// axle_mass
		stmt_InsertAxle.setFloat(FieldID++, (float)(axle.getLoadDistribution()));	// axle_distrib
		stmt_InsertAxle.setInt(FieldID++, multiplyBy1000(axle.getSpacing()));		// axle_space
		stmt_InsertAxle.addBatch();
	}

}
