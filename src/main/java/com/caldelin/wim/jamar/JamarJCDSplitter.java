/*
 * Splits a multi-section JCD file into one file per section. split scans for block key lines and
 * hands each key to printFile, which reads on from the same reader, so split resumes after the
 * copied section. printFile names the output after the section's third line, copies lines through
 * the end line and then adds the END_OF_DATA key. readStations returns an empty list.
 */
package com.caldelin.wim.jamar;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class JamarJCDSplitter extends MultiStationTrafficFileDecoder {

	public static final String END_OF_SECTION = "99";
	
	@Override
	public TrafficFileDecoderInfo getInfo() {
		TrafficFileDecoderInfo result = new TrafficFileDecoderInfo(this);
		result.setFormatAsText(true);
		result.key = "jamar_jcd_splitter";
		result.description = "Jamar JCD Turning Movement Splitter";
		result.dataTypes.setWIMStandardProperties(true);
		result.setVendor(EquipmentVendor.Jamar);
		result.device = "Various";
		result.setChannel(1, 6);
		return result;
	}
	
	@Override
	public int split(File rawTrafficDataFile, File destinationFolder,
			WimnetProgressMeter.MeterCounter meter) throws Exception {
		int result = 0;
		BufferedReader br = new BufferedReader(new FileReader(rawTrafficDataFile));
		try {
			String strLine;
			// Lines outside a section that are not block keys are skipped; the result counts
			// sections written.
			while ((strLine = br.readLine()) != null) {
				if (EnumJamarJCDFormats.isHeaderStart(strLine)) {
					printFile(br, strLine, destinationFolder);
					result++;
				} //~ if header start
			}//~EOF
			
		} finally {
			br.close();
		}//~ EOF
		return result;
	}

	/**
	 * Copies one section into a file named after its station id and appends the end-of-data marker.
	 * @param br
	 * @param destinationFolder 
	 * @throws IOException 
	 */
	private void printFile(BufferedReader br, String firstHeaderLine,
			File destinationFolder) throws IOException {
		// The key line was already consumed by split, so the third line read here names the output
		// file; a later section with the same name replaces that file.
		String headerLine1 = br.readLine();
		String headerLine2 = br.readLine();
		String stationId = br.readLine();
		// keep only the last name element so the output stays inside the destination folder
		PrintWriter pw = new PrintWriter(
				new File(destinationFolder, new File(stationId).getName()));
		try {
			pw.println(firstHeaderLine);
			pw.println(headerLine1);
			pw.println(headerLine2);
			pw.println(stationId);
			String strLine;
			while ((strLine = br.readLine()) != null) {
				pw.println(strLine);
				// The line starting with "99" is copied first, then the END_OF_DATA key, where the
				// decoder stops reading; at end of stream no key is written.
				if (strLine.startsWith(END_OF_SECTION)) {
					pw.println(EnumJamarJCDFormats.END_OF_DATA.toString());
					break;
				}
				pw.flush();
			}//~EOF 
		} finally {
			pw.flush();
			pw.close();
		}
	}

	@Override
	public StationList readStations(File rawTrafficDataFile) throws Exception {
		// No stations are read from the raw file.
		StationList result = new StationList();
		return result;
	}

}//~ class JamarJCDSplitter
