/*
 * Splits a comma-separated raw file into one output file per station, using the integer before the
 * first comma of each line as the station id. The first line is kept as a header and written at
 * the top of every station file, followed by that station's lines in input order. Output files go
 * into the destination folder, each named after the input file without its last extension, then a
 * dot and the station id padded to three digits. readStations returns an empty list.
 */
package com.caldelin.wim.citylink;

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

public class CityLinkSplitter extends MultiStationTrafficFileDecoder {

	@Override
	public TrafficFileDecoderInfo getInfo() {
		TrafficFileDecoderInfo tfd = new TrafficFileDecoderInfo(this);
		
		tfd.setFormatAsText(true);
		tfd.key = "citylinksplit";
		tfd.description = "CityLink WIMS Splitter";
		tfd.dataTypes.setWIMStandardProperties(true);
		tfd.setVendor(EquipmentVendor.CityLink);
		tfd.device = "-";
		tfd.setChannel(1, 6);
		
		return tfd;
	}

	@Override
	public StationList readStations(File rawTrafficDataFile) throws Exception {
		return new StationList();
	}

	@Override
	public int split(File rawTrafficDataFile, File destinationFolder, WimnetProgressMeter.MeterCounter meter) throws Exception {
		
		// The last extension is stripped, so "wims.csv" gives "wims"; a name with no dot is used
		// whole.
		String suffix = rawTrafficDataFile.getName();
		if (suffix.indexOf(".") > -1)
			suffix = suffix.substring(0, suffix.lastIndexOf("."));
		
		int countStations = 0;
		BufferedReader reader = new BufferedReader(new FileReader(rawTrafficDataFile));

		// Writers are indexed by station id, so only ids 0 to 99 can be written; a larger id
		// throws an index exception, which the generic catch below turns into a skipped line.
		PrintWriter[] out = new PrintWriter[100];
		
		try { 			
			String header = null;
			
			if (reader.ready())
				header = reader.readLine();

			while (reader.ready() ) {

				String line = reader.readLine();
				meter.add();
				
				if (line == null) break;
				
				try {

					int commaIndex = line.indexOf(',');
					// A line with no comma makes substring throw, and a non-numeric id makes
					// parseInt throw; both lines are skipped.
					int stationId = Integer.parseInt( line.substring(0,commaIndex));
					
					if (out[stationId]==null) {
						
						StringBuilder fileName = new StringBuilder();
						fileName.append(suffix).append('.');
						// Pads the id to three digits, so 7 gives "007" and 42 gives "042".
						if (stationId < 100) fileName.append('0');
						if (stationId <  10) fileName.append('0');
						fileName.append(stationId);
						File stationFile = new File(destinationFolder, fileName.toString());
						
						// A file that cannot be created throws FileNotFoundException, an
						// IOException, so it is rethrown and aborts the split rather than being
						// skipped.
						out[stationId] = new PrintWriter(stationFile);
						out[stationId].println(header);
						out[stationId].flush();
						countStations++;
					}
					
					out[stationId].println(line);
					out[stationId].flush();
 			
				} catch (IOException ioException) {
					throw ioException;
				} catch (Exception ignore) {
					// malformed or out-of-range lines are skipped
				}
			}
		} finally {
			
			// Runs even when the split aborts, closing every writer opened so far and the reader.
			for (int i=0; i<out.length; i++) if (out[i]!=null) out[i].close();
			reader.close();
		}		
		
		// The result is the number of distinct station files created.
		return countStations;
	}

}
