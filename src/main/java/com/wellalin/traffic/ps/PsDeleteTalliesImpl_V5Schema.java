/*
 * Deletes tally blocks through two connections taken from the owner and statements prepared in the
 * constructor, and holds both until close. deleteNextBlock passes each location and id range to
 * owner.deleteTalliesById on the same statements whatever the locId, and ignores the timings that
 * call returns.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;

/**
 * Prepares the delete statements once and reuses them for every block.
 */
class PsDeleteTalliesImpl_V5Schema implements PsVehicleTallies.PsDeleteTallies {

	private PsVehicleTalliesDB owner;
	private User user;
	private PooledConnection[] connections=new PooledConnection[2];
	private PreparedStatement stmt_delProps;
	private PreparedStatement stmt_delTally;

		
	public PsDeleteTalliesImpl_V5Schema(PsVehicleTalliesDB owner, User user) throws Exception {
		this.owner=owner;
		this.user=user;
		for(int i=0; i < connections.length; i++) {
			connections[i]=owner.getTalliesDB(user);
		}
		// Each statement is bound to its own connection, and close releases them as those same
		// pairs.
		stmt_delProps=connections[0].prepareStatement(QueryStringResource.getQuery(92));
		stmt_delTally=connections[1].prepareStatement(QueryStringResource.getQuery(93));		
	}	

	@Override
	public void deleteNextBlock(int locId, long fromTallyId, long toTallyId) throws Exception {
		owner.deleteTalliesById(
				 connections[0], 
				 stmt_delProps, 
				 connections[1], 
				 stmt_delTally, 
				 locId, 
				 fromTallyId, 
				 toTallyId);
	}

	@Override
	public void close() {
		owner.release(connections[0], stmt_delProps, null);
		owner.release(connections[1], stmt_delTally, null);
	}

}
