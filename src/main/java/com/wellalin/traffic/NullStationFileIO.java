package com.wellalin.traffic;

import com.wellalin.traffic.common.StationCodecDefinition;

/**
 * Defines all file codecs that recognise station files. There are no user implemented codecs in this state
 */
class NullStationFileIO implements CustomStationFileIO{

	public NullStationFileIO(){
	}

	/**
	 * Empty arrays rather than null, so callers can loop over them without checks.
	 */
	public StationCodecDefinition[] getReaders() {
		return new StationCodecDefinition[0];
	}

	public StationCodecDefinition[] getWriters() {
		return new StationCodecDefinition[0];
	}
}
