/*
 * Configures the inherited C7 reader for the old format, with its own key and description, no
 * speed data, and v_old as the reported version.
 */
package com.caldelin.wim.fhwa;

/**
 * 
 * FHWA Reader for old-format files
 * 
 */
public class OldFHWAReader extends FHWAC7Reader {
	
	public OldFHWAReader() {
		super();
		getInfo().key= "fhwac7_old";
		getInfo().description = "LTPP C7 (old)";
		getInfo().dataTypes.hasSpeed = false;
	}
	
	@Override
	public FHWAC4Reader.TMG_Version isNewFormat() {
		return FHWAC4Reader.TMG_Version.v_old;
	}
}
