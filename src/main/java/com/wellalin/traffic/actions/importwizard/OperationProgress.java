/*
 * Receives progress, status, errors and user messages from wizard operations. General messages
 * arrive with a null station ID.
 */
package com.wellalin.traffic.actions.importwizard;

public interface OperationProgress
{
	public void receiveProgress(ImportStationWizardOperation operation,int progress) throws InterruptedException;
	public void status(String stationID,String value) throws InterruptedException ;
	public void error(String stationID,Exception ex);
	public void setProgressTarget(long target);
	public void addUserMessage(String stationID,String msg);
	
}
