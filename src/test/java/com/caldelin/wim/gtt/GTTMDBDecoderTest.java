/*
 * Builds a small Access database through the UCanAccess JDBC driver, with the tables the "gttmdb"
 * decoder reads, and checks the tally it produces. Bin rows point to their channel pair row by
 * ChannelPairID and to configuration rows by SpeedConfigID or LengthConfigID. As a result, one
 * channel pair row with its two speed bins and two length bins becomes a single tally.
 */
package com.caldelin.wim.gtt;

import static org.junit.jupiter.api.Assertions.*;

import com.caldelin.wim.DecoderRun;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GTTMDBDecoderTest {

	/**
	 * An Access file of one channel pair bin: the tally takes the speed bin counts as its volume,
	 * the unclassified count as class 0 and the length bins as classes 1 up; "NB" and "12" in the
	 * file name put device A on channel 1.
	 */
	@Test
	void aChannelPairBinBecomesAClassTally(@TempDir File dir) throws Exception {
		// The file name carries "NB" and "12", which the decoder uses to place device A on channel
		// 1.
		File mdb = new File(dir, "NB12.mdb");
		String t = "#2024-03-05 10:00:00#";
		// newdatabaseversion makes the driver create a new Access 2000 file at this path.
		try (Connection conn = DriverManager.getConnection("jdbc:ucanaccess://" + mdb.getAbsolutePath() + ";newdatabaseversion=V2000");
			Statement st = conn.createStatement()) {
			for (String sql : new String[] {
				"CREATE TABLE FileProperties (LocalProgAddress INTEGER)", "INSERT INTO FileProperties VALUES (17)",
				"CREATE TABLE SpeedConfig (SpeedConfigID INTEGER, PairValue VARCHAR(2), BeginSpeed INTEGER, EndSpeed INTEGER)",
				"INSERT INTO SpeedConfig VALUES (1, 'A', 0, 50)", "INSERT INTO SpeedConfig VALUES (2, 'A', 50, 99)",
				"CREATE TABLE LengthConfig (LengthConfigID INTEGER, PairValue VARCHAR(2), BeginLength INTEGER, EndLength INTEGER)",
				"INSERT INTO LengthConfig VALUES (1, 'A', 0, 20)", "INSERT INTO LengthConfig VALUES (2, 'A', 20, 99)",
				"CREATE TABLE ChannelPair (ID INTEGER, DateTimeStamp DATETIME, DevicePairValue VARCHAR(2), BinDateTime DATETIME,"
					+ " DeviceBinNumber INTEGER, VehMeanSpeed INTEGER, VehCount INTEGER, VehOccupancy INTEGER, Unclassified INTEGER)",
				"INSERT INTO ChannelPair VALUES (5, " + t + ", 'A', " + t + ", 1, 40, 99, 3, 2)",
				"CREATE TABLE SpeedBin (SpeedBinID INTEGER, ChannelPairID INTEGER, SpeedConfigID INTEGER, DateTimeStamp DATETIME, VehicleCount INTEGER)",
				"INSERT INTO SpeedBin VALUES (1, 5, 1, " + t + ", 6)", "INSERT INTO SpeedBin VALUES (2, 5, 2, " + t + ", 4)",
				"CREATE TABLE LengthBin (LengthBinID INTEGER, ChannelPairID INTEGER, LengthConfigID INTEGER, DateTimeStamp DATETIME, VehicleCount INTEGER)",
				"INSERT INTO LengthBin VALUES (1, 5, 1, " + t + ", 7)", "INSERT INTO LengthBin VALUES (2, 5, 2, " + t + ", 1)" }) {
				// Each table is created before its rows are inserted, and the try block closes the
				// connection before the decoder opens the file.
				st.execute(sql);
			}
		}

		DecoderRun run = DecoderRun.run("gttmdb", null, mdb, DecoderRun.station(2));

		assertEquals(1, run.tallies.size());
		WimnetTally tally = run.tallies.get(0);
		// The bin time is 2024-03-05 10:00 and the month is zero based, so 2 is March.
		assertEquals(TimeUtils.newCalendar(2024, 2, 5, 10, 0, 0, 0).getTimeInMillis(), tally.getTime());
		// Channel 1 maps to the first position of DecoderRun.station(2), whose id is 10.
		assertEquals(10, tally.getLocId());
		// The volume is the sum of the speed bins, 6 + 4, not the row's VehCount of 99.
		assertEquals(10, tally.getVehCount());
		// The Unclassified count of 2 becomes class 0, and length bins 1 and 2 become classes 1
		// and 2 with counts 7 and 1.
		assertEquals(2, tally.getVehClassCount(0));
		assertEquals(7, tally.getVehClassCount(1));
		assertEquals(1, tally.getVehClassCount(2));
	}
}
