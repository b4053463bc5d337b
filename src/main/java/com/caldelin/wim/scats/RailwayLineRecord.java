/*
 * Record type whose extra data is ignored: setupFromData accepts any text and does nothing.
 */
package com.caldelin.wim.scats;

class RailwayLineRecord extends ScatsPcIntgrfRecord {

	@Override
	protected void setupFromData(String otherData) throws Exception {
	}

}
