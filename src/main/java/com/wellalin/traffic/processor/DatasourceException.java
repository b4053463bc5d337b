/*
 * Defines an exception for data-source input errors: each static factory creates an instance for
 * one TrafficServerExceptionType, and the constructor is protected, so callers outside the package
 * or subclasses use these factories. The related data source is optional and attached afterwards.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.WimnetException;

/** Data (i.e., input io etc.) error linked to datasource */
public class DatasourceException extends WimnetException {

	private static final long serialVersionUID = 1L;
	/**
	 * Null until setDataSource is called, since no factory sets it.
	 */
	private DataSource ds;
	
	protected DatasourceException(TrafficServerExceptionType id) {
		super(id);
	}
	
	/**
	 * Each factory returns a new exception carrying its type and no data source.
	 */
	public static DatasourceException cantGetErrorFile() { return new DatasourceException(TrafficServerExceptionType.cantGetErrorFile); }
	public static DatasourceException siteFileIdentifierNotFound() { return new DatasourceException(TrafficServerExceptionType.siteFileIdentifierNotFound); }
	public static DatasourceException sourceDirNotExists() { return new DatasourceException(TrafficServerExceptionType.sourceDirNotExists); }
	public static DatasourceException sourceDirNoAccess() { return new DatasourceException(TrafficServerExceptionType.sourceDirNoAccess); }
	public static DatasourceException cannotFindProcessor() { return new DatasourceException(TrafficServerExceptionType.cannotFindProcessor); }

	public DataSource getDataSource() { return this.ds; }
	public void setDataSource(DataSource ds) { this.ds = ds; }
}
