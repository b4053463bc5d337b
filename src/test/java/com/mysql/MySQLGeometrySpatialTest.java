/*
 * Creates a table with a geometry column on a local MySQL-protocol server and inserts three sites
 * through the spatial type's insert SQL. It reads one site back through the type's latitude and
 * longitude expressions, then checks which sites the circle and polygon conditions of the type's
 * query resource select. The table is dropped at the end even when an assertion fails.
 */
package com.mysql;

import static org.junit.jupiter.api.Assertions.*;

import com.ixnovia.apputils.jdbc.SpatialQueryResource;
import com.wellalin.traffic.SpatialType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The MySQL Geometry spatial type on the local MariaDB (127.0.0.1:3306, database test): stations
 * inserted with the type's point SQL are found by the circle and polygon conditions of the query
 * resource the type creates.
 */
class MySQLGeometrySpatialTest {

	/**
	 * Appends the given condition as is to the WHERE clause and returns the matching site IDs in
	 * sorted order, so the lists compare exactly.
	 */
	private static List<String> ids(Statement st, String where) throws Exception {
		List<String> result = new ArrayList<String>();
		try (ResultSet rs = st.executeQuery("SELECT site_id FROM mysqlgeometry_sites WHERE " + where + " ORDER BY site_id")) {
			while (rs.next())
				result.add(rs.getString(1));
		}
		return result;
	}

	@Test
	void stationsFoundByCircleAndPolygon() throws Exception {
		SpatialType type = SpatialType.valueOf("mysqlgeometry");
		SpatialQueryResource spatial = type.createQueryResource();
		// The geometry column the conditions test, matching the column created below.
		String[] geometry = { "lrs_geom" };
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test", "root", "");
				Statement st = c.createStatement()) {
			// Removes a table left by an earlier run so the CREATE does not fail.
			st.execute("DROP TABLE IF EXISTS mysqlgeometry_sites");
			st.execute("CREATE TABLE mysqlgeometry_sites (site_id VARCHAR(10), lrs_geom GEOMETRY)");
			try {
				// The type supplies the column to insert into and the SQL expression for the
				// point, which takes two parameters: longitude first, then latitude.
				try (PreparedStatement ps = c.prepareStatement("INSERT INTO mysqlgeometry_sites (site_id, " + type.getLngLatField() + ") VALUES (?, " + type.getInsertLngLat() + ")")) {
					// a station, one 1.1 km north of it and one in another city
					double[][] lngLat = { { 144.95, -37.80 }, { 144.95, -37.79 }, { 151.20, -33.87 } };
					for (int i = 0; i < lngLat.length; i++) {
						ps.setString(1, "S" + i);
						ps.setDouble(2, lngLat[i][0]);
						ps.setDouble(3, lngLat[i][1]);
						ps.executeUpdate();
					}
				}
				// The type's latitude and longitude expressions read the coordinates back out of
				// the geometry column.
				try (ResultSet rs = st.executeQuery("SELECT " + type.getLatField() + ", " + type.getLngField() + " FROM mysqlgeometry_sites WHERE site_id = 'S0'")) {
					assertTrue(rs.next());
					assertEquals(-37.80, rs.getDouble(1), 1e-9);
					assertEquals(144.95, rs.getDouble(2), 1e-9);
				}

				// S1 lies 0.01 degrees of latitude, about 1.11 km, north of the centre: inside a
				// radius of 1.2 and outside a radius of 1.0.
				assertEquals(Arrays.asList("S0", "S1"), ids(st, spatial.getInsideCircle_SQLWhereOperand(geometry, -37.80, 144.95, 1.2)));
				assertEquals(Arrays.asList("S0"), ids(st, spatial.getInsideCircle_SQLWhereOperand(geometry, -37.80, 144.95, 1.0)));

				// a clockwise triangle around the first station only
				List<double[]> triangle = Arrays.asList(new double[] { -37.795, 144.94 }, new double[] { -37.81, 144.97 }, new double[] { -37.81, 144.93 });
				assertEquals(Arrays.asList("S0"), ids(st, spatial.getInsidePolygon_SQLWhereOperand(geometry, triangle)));
			}
			finally {
				// Runs whether the assertions pass or fail.
				st.execute("DROP TABLE mysqlgeometry_sites");
			}
		}
	}
}
