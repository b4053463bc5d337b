/*
 * Reads a traffic database file through JDBC and forwards one tally per ChannelPair row, in
 * BinDateTime order. doProduce first loads the station ID and the speed and length bin settings
 * into a ChannelPairList. For each row it then runs two more queries for that row's bins, converts
 * the row and its bins to a tally, sets the location from its channel and forwards it.
 */
package com.caldelin.wim.gtt;

import com.microsoft.RDBMS_AccessDB;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class GTTMDBDecoder extends TrafficFileDecoder {
	/**
	 * Fills the inherited decoder info, including binary input and accepted channels 1 to 99.
	 */
	public GTTMDBDecoder() {
		super.getInfo().dataTypes.setClassVolumeStandardProperties();
		super.getInfo().key = "gttmdb";
		super.getInfo().description = "Canoga MDB";
		super.getInfo().setVendor(EquipmentVendor.GTT);
		super.getInfo().device = "Canoga";
		super.getInfo().setFormatAsBinary();
		super.getInfo().setChannel(1, 99);
	}

	@Override
	public void doProduce(String address) throws Exception {
		Connection conn = getConnection(address);
		ChannelPair cp;
		ResultSet rs = null;
		Statement stmt = null;
		// Every query here lists its ID column twice, so values are read from index 2 onward and
		// column 1 is never read.
		String sql = "SELECT ChannelPair.ID, "
				+ "ChannelPair.ID, "
				+ "ChannelPair.DateTimeStamp, "
				+ "ChannelPair.DevicePairValue, "
				+ "ChannelPair.BinDateTime, "
				+ "ChannelPair.DeviceBinNumber, "
				+ "ChannelPair.VehMeanSpeed, "
				+ "ChannelPair.VehCount, "
				+ "ChannelPair.VehOccupancy, "
				+ "ChannelPair.Unclassified "
				+ "FROM ChannelPair "
				+ "ORDER BY BinDateTime ASC;";

		try {
			ChannelPairList result = new ChannelPairList();
			// The bin settings must be stored on the list before the row loop, because
			// getSpeedBins and getLengthBins look them up through it.
			result.setStationID(readLocation(conn));
			result.setSbin(readSpeedBins(conn));
			result.setLbin(readLengthBins(conn));

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			cp = null;

			while (rs.next()) {
				cp = new ChannelPair();

				cp.setId(rs.getInt(2));
				cp.setDateTimeStamp(rs.getTimestamp(3));
				cp.setDevicePairValue(rs.getString(4));
				cp.setBinDateTime(rs.getTimestamp(5));
				cp.setDeviceBinNumber(rs.getInt(6));
				cp.setVehMeanSpeed(rs.getInt(7));
				cp.setVehCount(rs.getInt(8));
				cp.setVehOccupancy(rs.getInt(9));
				cp.setUnclassified(rs.getInt(10));

				// Bins must be loaded before conversion: the tally's class counts come from the
				// length bins, and its vehicle count is the sum of the speed bin counts rather
				// than the VehCount column.
				getSpeedBins(cp, result, conn);
				getLengthBins(cp, result, conn);

				// direction and pair are taken from the file name
				WimnetTally tally = cp.toWimnetTally(
						address.contains("NB"), address.contains("12"));

				// The channel is 1 for pair value A and 2 otherwise, plus 0 (NB and 12 in the
				// address), 2 (NB only), 4 (12 only) or 6 (neither); for example, B in an NB file
				// without 12 gives channel 4.
				int locID = super.getLocIdFromChannel(tally.getChannel());
				tally.setLocId(locID);
				forward(tally);

				result.add(cp);
			}

		} finally {
			// The connection is closed after the statement, and a failure while closing it is
			// dropped so it cannot replace an exception thrown by the loop.
			close(stmt, rs);
			try {
				if (conn != null)
					conn.close();
			} catch (Exception ignored) {
			}
		}
	}

	private void getLengthBins(ChannelPair cp, ChannelPairList list,
			Connection conn) throws SQLException {
		ResultSet rs = null;
		Statement stmt = null;
		// The channel pair ID is joined into the SQL text. Each record's position in binLength
		// later becomes its class number, with the first record as class 1.
		String sql = "SELECT LengthBin.LengthBinID, "
				+ "LengthBin.LengthBinID, " + "LengthBin.ChannelPairID, "
				+ "LengthBin.LengthConfigID, " + "LengthBin.DateTimeStamp, "
				+ "LengthBin.VehicleCount "
				+ "FROM LengthBin "
				+ "WHERE (((LengthBin.ChannelPairID)=" + cp.getId() + "));";

		try {

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			GTTLengthRecord lr;

			while (rs.next()) {
				lr = new GTTLengthRecord();
				lr.setLengthBinID(rs.getInt(2));
				lr.setChannelPair(rs.getInt(3));
				int lengthBin = rs.getInt(4);
				// getById returns null when the config ID is not in LengthConfig, so the record
				// may carry no bin setting.
				lr.setBin(list.getLbin().getById(lengthBin));
				lr.setLengthConfigID(lengthBin);
				lr.setDate(rs.getTimestamp(5));
				lr.setVehicleCount(rs.getInt(6));
				cp.getBinLength().add(lr);
			}
		} finally {
			close(stmt, rs);
		}
	}

	private void getSpeedBins(ChannelPair cp, ChannelPairList list,
			Connection conn) throws SQLException {
		ResultSet rs = null;
		Statement stmt = null;
		String sql = "SELECT SpeedBin.SpeedBinID, " + "SpeedBin.SpeedBinID, "
				+ "SpeedBin.ChannelPairID, " + "SpeedBin.SpeedConfigID, "
				+ "SpeedBin.DateTimeStamp, " + "SpeedBin.VehicleCount "
				+ "FROM SpeedBin " + "WHERE (((SpeedBin.ChannelPairID)="
				+ cp.getId() + "));";

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			GTTSpeedRecord sr;

			while (rs.next()) {
				sr = new GTTSpeedRecord();
				sr.setSpeedBinId(rs.getInt(2));
				sr.setChannelPair(rs.getInt(3));
				int speedBin = rs.getInt(4);
				// As with length bins, an unknown speed config ID leaves the bin setting null.
				sr.setBin(list.getSbin().getById(speedBin));
				sr.setSpeedConfigId(speedBin);
				sr.setDate(rs.getTimestamp(5));
				sr.setVehicleCount(rs.getInt(6));

				cp.getBinSpeed().add(sr);
			}
		} finally {
			close(stmt, rs);
		}
	}

	private GTTSpeedBinConfigList readSpeedBins(Connection conn)
			throws SQLException {
		GTTSpeedBinConfigList sBins = new GTTSpeedBinConfigList();
		ResultSet rs = null;
		Statement stmt = null;
		String sql = "SELECT SpeedConfig.SpeedConfigID, "
				+ "SpeedConfig.SpeedConfigID, " + "SpeedConfig.PairValue, "
				+ "SpeedConfig.BeginSpeed, " + "SpeedConfig.EndSpeed "
				+ "FROM SpeedConfig;";
		try {

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			GTTSpeedBinConfig bin;

			while (rs.next()) {
				bin = new GTTSpeedBinConfig();
				bin.setSpeedConfigID(rs.getInt(2));
				bin.setPairValue(rs.getString(3));
				bin.setBeginSpeed(rs.getInt(4));
				bin.setEndSpeed(rs.getInt(5));
				sBins.add(bin);
			}

		} finally {
			close(stmt, rs);
		}
		return sBins;
	}

	private GTTLengthBinConfigList readLengthBins(Connection conn)
			throws SQLException {
		GTTLengthBinConfigList lBins = new GTTLengthBinConfigList();
		ResultSet rs = null;
		Statement stmt = null;
		String sql = "SELECT LengthConfig.LengthConfigID, "
				+ "LengthConfig.LengthConfigID, "
				+ "LengthConfig.PairValue, "
				+ "LengthConfig.BeginLength, "
				+ "LengthConfig.EndLength "
				+ "FROM LengthConfig;";
		try {

			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);

			GTTLengthBinConfig bin;

			while (rs.next()) {
				bin = new GTTLengthBinConfig();
				bin.setLengthConfigID(rs.getInt(2));
				bin.setPairValue(rs.getString(3));
				bin.setBeginLength(rs.getInt(4));
				bin.setEndLength(rs.getInt(5));
				lBins.add(bin);
			}
		} finally {
			close(stmt, rs);
		}
		return lBins;
	}

	/**
	 * Takes the second column of the first FileProperties row as the station ID, or -1 when there
	 * are no rows; finally still closes the query on the early return.
	 */
	private int readLocation(Connection conn) throws SQLException {
		ResultSet rs = null;
		Statement stmt = null;
		String sql = "SELECT LocalProgAddress, LocalProgAddress "
				+ "FROM FileProperties;";

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next())
				return rs.getInt(2);
		} finally {
			close(stmt, rs);
		}

		return -1;

	}

	/**
	 * Each close is tried on its own and errors are dropped, so a failure closing the result set
	 * still lets the statement close.
	 */
	private void close(Statement stmt, ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		} catch (Exception ignored) {
		}
		try {
			if (stmt != null)
				stmt.close();
		} catch (Exception ignored) {
		}
	}

	/**
	 * The helper turns the file path into a driver manager URL, so address must name the database
	 * file.
	 */
	private Connection getConnection(String fileName) throws SQLException {
		return DriverManager.getConnection(RDBMS_AccessDB
				.getDriverManagerUrlFromFile(fileName));
	}
}
