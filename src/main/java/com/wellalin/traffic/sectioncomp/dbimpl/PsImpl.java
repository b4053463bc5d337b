/*
 * Base for segment data access that holds the service, database alias and SQL resources handed
 * over by init. It supplies pooled connections, sequence IDs and statement execution to
 * subclasses. init must run before any connection is taken, because the alias is copied only
 * there. Subclasses add their own setup through doInit, which runs once the shared fields are set.
 */
package com.wellalin.traffic.sectioncomp.dbimpl;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.ps.PsBase;
import com.wellalin.traffic.sectioncomp.SectionPubComputer;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

public abstract class PsImpl{
	/**
	 * Stays null until init copies PsBase.m_DBAlias, and getConnection passes it straight to
	 * DataSourceManager.
	 */
	private String DB_ALIAS = null;
	
	protected String SEQUENCE = "gen_pub_id";
	
	protected WimnetServiceImpl service;
	protected SectionsQueryStringResource sqlStatements;
	
	/**
	 * Final, so subclasses cannot skip the shared assignments; their setup belongs in doInit,
	 * which runs last.
	 */
	public final void init(SectionPubComputer.PsSegmentInit initObject) throws Exception{
		service = initObject.getService();
		DB_ALIAS = PsBase.m_DBAlias;
		sqlStatements = initObject.getSQL();
				
		doInit(initObject);
	}
	
	protected void doInit(SectionPubComputer.PsSegmentInit initObject) throws Exception{
	}
	
	protected final PooledConnection getConnection()  throws Exception{
		return DataSourceManager.get(this, DB_ALIAS);
	}
	
	protected long GEN_ID(PooledConnection conn, int count) throws Exception{
		// Treats the sequence value after advancing by count as the last of a reserved block and
		// returns its first. For example, with count 5 and a returned 105, the block is 101 to
		// 105.
		return conn.GEN_ID(SEQUENCE, count) - count + 1;
	}
	
	protected long GEN_ID(PooledConnection conn) throws Exception{
		return conn.GEN_ID(SEQUENCE, 1);
	}

	protected void release(PooledConnection conn, Statement ps, ResultSet rs){
		DataSourceManager.release(conn, ps, rs);
	}
	

	public int execSQL(String SQL) throws Exception{

		PooledConnection conn = getConnection();
		PreparedStatement ps = null; 
		try
        {
			ps = conn.prepareStatement(SQL);
			// Returns the affected row count. The finally block releases the connection and
			// statement even when execution fails.
			return ps.executeUpdate();
        }finally{
			release(conn, ps, null);  
		}
		
	}

	public void execSQL(List<String> SQL) throws Exception{
		
		PooledConnection conn = getConnection();
		PreparedStatement ps = null; 
		try
        {
			// Every statement runs on one shared connection and is closed in its own finally
			// before the next one. A failing statement stops the loop, so later statements never
			// run.
			for(String s : SQL){
				try{
					ps = conn.prepareStatement(s);
					ps.executeUpdate();
				}finally{
					//also to release the resultSet associated with ps
					ps.close();  
				}
			}

		}finally{
			// now ps is closed
			release(conn, null, null);  
		}
	}
	
	protected void throwRecordNotFound(Object recID) throws Exception{
		// A null ID is passed on as null rather than as the text "null".
		ThrowWimnetException.recordNotFound("Segment", recID!= null? recID.toString(): null);
	}
	
	protected void throwException(String msg, Exception parent) throws Exception{
		if(parent != null)
			throw new Exception(msg, parent);
		else
			throw new Exception(msg);
	}

}
