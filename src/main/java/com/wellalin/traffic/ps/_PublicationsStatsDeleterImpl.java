/*
 * Deletes stored publication statistics for a station, year and statistic name, one prepared
 * statement per instance. The constructor opens a connection and prepares the statement, each
 * deletion binds fresh parameters and executes, and close releases both.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;

class _PublicationsStatsDeleterImpl implements PsPublications.PublicationsStatsDeleter
{
	private PooledConnection conn;
	private PreparedStatement ps;
	private StandardPsPublications2 psPubs;
	
	public _PublicationsStatsDeleterImpl(User user, StandardPsPublications2 psPubs) throws Exception
	{
		this.psPubs = psPubs;
		this.conn = psPubs.getConnection(user);
		this.ps = conn.prepareStatement(psPubs.getQuery(25));
	}
			
	@Override
	public void close()
	{
		psPubs.release(conn, ps, null);
	}
	
	@Override
	public void deletePublicationStatForStation(String stationId, int year, String statistic) throws Exception
	{
		// Parameter order is station id, year, statistic; the update count is discarded.
		ps.setString(1, stationId);
		ps.setInt(2, year);
		ps.setString(3, statistic);
		ps.executeUpdate();
	}		
}
