/*
 * Signals that a vehicle file's status could not be changed, and carries the file definition along
 * with the data source and cause.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.WimnetException;

public class CannotChangeFileStatusException extends DatasourceException {
	private static final long serialVersionUID = 1L;

	private VehicleFileDefinition v;
	
	public CannotChangeFileStatusException() {
		super(WimnetException.TrafficServerExceptionType.cantChangeFileStatus);
	}
	
	/**
	 * Calls the no-argument constructor first so the exception type is set.
	 */
	public CannotChangeFileStatusException(VehicleFileDefinition vfd, DataSource ds, Exception ex) {
		this();
		this.v=vfd;
		setDataSource(ds);
		setCause(ex);
	}
	
	public VehicleFileDefinition getDefinition() {
		return v;
	}
	
	public void setDefinition( VehicleFileDefinition vfd ) {
		this.v=vfd;
	}
}
