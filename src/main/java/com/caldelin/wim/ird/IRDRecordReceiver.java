/*
 * Callback through which decoded vehicle records reach a consumer such as IRDTextFileWriter.
 */
package com.caldelin.wim.ird;

public interface IRDRecordReceiver {
	public void consume(IRDVehicleRecord record) throws Exception;
}
