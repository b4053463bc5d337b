package com.caldelin.wim.goldenriver;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a command-file header as "NAME = \"value\"" lines; all values are fixed.
 */
public class CMDFormatEncoder {
	/**
	 * A null value yields "NAME = " with no quotes, used for section markers with nothing to set.
	 */
	private String toString(String name, String value) {
		StringBuilder result = new StringBuilder(name);
		result.append(" = ");
		if (value != null) {
			result.append('"');
			result.append(value);
			result.append('"');
		}
		return result.toString();
	}
	
	/**
	 * Plain remark line with no "=" part.
	 */
	private void REM(List<String> result, String line) {
		result.add("REM " + line);
	}
	
	private void REM(List<String> result, String name, String value) {
		append(result, "REM " + name, value);
	}
	
	private void append(List<String> result, String name, String value) {
		result.add(toString(name, value));
	}
	
	private void append(List<String> result, GR_HEADER_FIELD field, String value) {
		result.add(toString(field.name(), value));
	}
	
	public List<String> toStrings() {
		//SITE 4993 a B6-000-HI3-506 BLC Urban 
		//TIME 08:01 29/01/01 hh:mm dd/mm/yy 
		//REM MARKSMAN FRONT-END VERSION 1.0 
		//REM MACHINE TYPE Loop 
		//REM CONFIGURATION TYPE Marksman 
		//REM MARK3/ARCHER CONFIG 
		//REM RECORDING TYPE Interval 
		//REM PROMPT FOR SITE DETAILS No 
		//REM POLLUTION MONITOR 
		//REM SWITCH OUTPUT
		//LOC Banksia St WB 
		//GID 32C05 
		//UNITS Metric 
		//PRUNITS M2 
		//DFORM DD/MM/YY 
		//SUMMER OFF 
		//WINTER OFF 
		//FILE P049933I 
		//HEAD WB WB 
		//CHANNEL 1 2 3 0 0 0 0 0 
		//SENSOR LL LL LL LL LL LL LL LL 
		//INT 60 
		//PEAKTIME OFF 
		//PEAKINT 5 
		//BREAK OFF 
		//MEMFULL STOP 
		//INTSPEC SPDXLEN 
		//AXLENS ON 
		//ACTBINS 0 2 3 4 5 6 7 8 99 
		//LENBINS 50 600 1350 2100 3000 
		//SPDBINS 0 50 55 60 65 70 75 80 85 90 95 100 255 
		//TIMEBINS 0 5 10 20 999 
		//WTBINS 0 2000 4001 8001 15998 23999 28000 32001 36001 40002 47999 60001 199997 
		//CLASS NONE 
		//LPLENS 200 
		// LPSEP 500 
		//LPNONOVERLAP ON 80 750 
		//VBVFORMAT 4294967295 
		//REM ADDITIONAL COMMANDS
		List<String> result = new ArrayList<>();
		// Remarks come first, in the same order as the sample header above.
		REM(result, "MARKSMAN FRONT-END VERSION 1.0");
		REM(result, "MACHINE TYPE", "660 Loop");	
		REM(result, "CONFIGURATION TYPE", "Marksman");	
		REM(result, "MARK3/ARCHER CONFIG", null);	
		REM(result, "RECORDING TYPE", "Interval");
		REM(result, "PROMPT FOR SITE DETAILS", "No");	
		REM(result, "POLLUTION MONITOR", null);	
		REM(result, "SWITCH OUTPUT", null);	
		append(result, GR_HEADER_FIELD.SITE, "4993");	
		append(result, GR_HEADER_FIELD.LOCATION, "Banksia St WB");	
		append(result, GR_HEADER_FIELD.GRIDREF, "32C05");	
		append(result, GR_HEADER_FIELD.UNITS, "Metric");	
		// PRUNITS, SUMMER, WINTER, BREAK, MEMFULL, ACTBINS, WTBINS and the LP entries have no
		// header field constant, so they are written by literal name.
		append(result, "PRUNITS", "M2");	
		append(result, GR_HEADER_FIELD.DATEFORM, "DD/MM/YY");	
		append(result, "SUMMER", "Off");	
		append(result, "WINTER", "Off");	
		append(result, GR_HEADER_FIELD.FILENAME, "P049933I");	
		// Three headings match the three active channels below.
		append(result, GR_HEADER_FIELD.HEADINGS, "WB WB WB");	
		// Eight slots; 0 marks an unused channel.
		append(result, GR_HEADER_FIELD.CHANNELS, "1 2 3 0 0 0 0 0");	
		append(result, GR_HEADER_FIELD.SENSORS, "LL LL LL LL LL LL LL LL"); // Alternatively LR LR LR LR LR LR LR LR, depending on number and orientation of sensors.    
		append(result, GR_HEADER_FIELD.INTERVAL, "60");	
		append(result, GR_HEADER_FIELD.PEAKTIME, "off");	
		append(result, GR_HEADER_FIELD.PEAKINT, "5");	
		append(result, "BREAK", "off");	
		append(result, "MEMFULL", "stop");	
		append(result, GR_HEADER_FIELD.INTSPEC, "SPD * LEN");	
		//AXLENS ON needs the axle positions (AXLCHAN) from the classifier
		append(result, "ACTBINS", "0 2 3 4 5 6 7 8 99");  //no idea what this is
		append(result, GR_HEADER_FIELD.LENBINS, "50 600 1350 2100 3000");    //TODO from site
		append(result, GR_HEADER_FIELD.SPDBINS, "0 50 55 60 65 70 75 80 85 90 95 100 255");  //TODO from site - typical 0 5 7 . 80 100 400
		append(result, GR_HEADER_FIELD.TIMEBINS, "0 5 10 20 999");	
		// Weight bins are written even though this header is loop based.
		append(result, "WTBINS", "0 2000 4001 8001 15998 23999 28000 32001 36001 40002 47999 60001 199997");
		append(result, GR_HEADER_FIELD.CLASS, "NONE");  //Could be from site - typical SVCEXB
		append(result, "LPLENS","200");	
		append(result, "LPSEPS", "500");	
		append(result, "LPNONOVERLAP", "on 80 750");	
		// 4294967295 is the largest unsigned 32-bit value, i.e. all bits set.
		append(result, "VBVFORMAT", "4294967295");	
		REM(result, "ADDITIONAL COMMANDS");
		return result;
	}

}
