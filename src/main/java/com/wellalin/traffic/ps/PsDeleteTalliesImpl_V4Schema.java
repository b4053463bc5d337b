/*
 * Deletes tally records in blocks, one location at a time, using two connections from the owner
 * and two statements prepared from QueryStringResource. Each deleteNextBlock call hands its range
 * to owner.deleteTalliesById and adds the two returned timings to performanceMonitor. A change of
 * locId between calls releases the old pair and prepares a new one, so calls grouped by location
 * re-prepare least often. The caller must call close to release what is held.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;

class PsDeleteTalliesImpl_V4Schema implements PsVehicleTallies.PsDeleteTallies {

	private PsVehicleTalliesDB owner;
	private User user;
	private PooledConnection[] connections=new PooledConnection[2];
	private PreparedStatement stmt_delProps;
	private PreparedStatement stmt_delTally;
	/**
	 * Running totals of the first two timings returned by each deleteTalliesById call.
	 */
	private long[] performanceMonitor=new long[2];
	
	/**
	 * Starts at 0; the first call prepares statements whatever its locId.
	 */
	private int lastLocId;
	
	public PsDeleteTalliesImpl_V4Schema(PsVehicleTalliesDB owner, User user) {
		this.owner=owner;
		this.user=user;
	}	

	@Override
	public void close() {
		owner.release(connections[0], stmt_delProps, null);
		owner.release(connections[1], stmt_delTally, null);
	}

	@Override
	public void deleteNextBlock(int locId, long fromTallyId, long toTallyId) throws Exception {
		if(locId!=lastLocId || stmt_delProps==null) {
			// Releases the previous pair before fetching new connections, so the old ones are not
			// held alongside the new.
			close();
			for(int i=0; i < connections.length; i++) {
				connections[i]=owner.getTalliesDB(user);
			}
			stmt_delProps=connections[0].prepareStatement(QueryStringResource.getQuery(92));
			stmt_delTally=connections[1].prepareStatement(QueryStringResource.getQuery(93));
			
			lastLocId=locId;
		}
		long[] times=owner.deleteTalliesById(
				 connections[0], 
				 stmt_delProps, 
				 connections[1], 
				 stmt_delTally, 
				 locId, 
				 fromTallyId, 
				 toTallyId);
		
		for(int i=0; i < performanceMonitor.length; i++) {
			performanceMonitor[i]+=times[i];
		}

	}

}
