/*
 * A record type whose setup ignores its data and decodes no fields.
 */
package com.caldelin.wim.scats;

class DetectorFeederRecord extends ScatsPcIntgrfRecord {


	protected void setupFromData(String otherData) throws Exception {
	}

}
