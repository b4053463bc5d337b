/*
 * Extension contract that supplies the station codec definitions used to read and to write station
 * files.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.StationCodecDefinition;

public interface CustomStationFileIO {

	public StationCodecDefinition[] getReaders() throws Exception;

	public StationCodecDefinition[] getWriters() throws Exception;

}
