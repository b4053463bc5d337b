/*
 * Compiles a TIRTL TCF file into a UDVC scheme. The vehicle scheme and the station are read from
 * the same file, SystemTCFCompiler writes the rules into the caller's rulesOutput, and a new
 * scheme carrying name, description, group length and unclassified class is returned.
 */
package com.caldelin.wim.tirtl;

import com.wellalin.traffic.actions.upload.UDVCUpload;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.udvclass.UDVClassRuleList;
import com.wellalin.traffic.udvclass.UDVClassScheme;

import java.io.File;

/**
 * converts a TIRTL TCF UDVC into the system format.
 *
 */
public class TirtlTCFUDVCCompiler implements UDVCUpload.ExternalUDVCCompiler {
	
	
	
	/**
	 * @see com.wellalin.traffic.actions.upload.UDVCUpload.ExternalUDVCCompiler#compile(java.io.File, com.wellalin.traffic.udvclass.UDVClassRuleList)
	 */
	@Override
	public UDVClassScheme compile(File tcfFile, UDVClassRuleList rulesOutput) throws Exception {
		
		SystemTCFReader reader = new SystemTCFReader();
		VehicleClassScheme tirtl_scheme = reader.readVehicleScheme(tcfFile);
		
		TrafficMonitoringStation station = reader.readStation(tcfFile);
		
		SystemTCFCompiler compiler = new SystemTCFCompiler();
		// The compiled rules go only into rulesOutput; the returned scheme holds metadata.
		compiler.compileUDVC(tirtl_scheme, null, true, rulesOutput);
		
		UDVClassScheme scheme = new UDVClassScheme();
		// The name comes from the current millis, so two compiles within the same millisecond
		// produce the same name.
		scheme.setName("udvc_" + System.currentTimeMillis());
		
		// Combines the TIRTL scheme's description with the station's client ID, for example TIRTL:
		// desc (id).
		scheme.setDescription("TIRTL: " + tirtl_scheme.getDescription() + " (" + station.getClientID() + ")");
		scheme.setGrouplength(tirtl_scheme.getGrouplength());
		scheme.setUnclassified(tirtl_scheme.getUnclassified());
		
		return scheme;
	}

}
