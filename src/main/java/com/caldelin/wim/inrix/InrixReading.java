/*
 * Decodes Inrix speed CSV files for the traffic processing framework. getInfo tags the decoder
 * with the Inrix vendor. split loads the file with column headings enabled, parses each row's TMC
 * code, speed, confidence score and c-value into one reused record, and returns 0. readStations
 * returns a new, empty station list.
 */
package com.caldelin.wim.inrix;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;
import com.ixnovia.io.DelimitedRecordSet;

import java.io.File;

public class InrixReading extends MultiStationTrafficFileDecoder {

	@Override
	public TrafficFileDecoderInfo getInfo() {
    	TrafficFileDecoderInfo result = new TrafficFileDecoderInfo(this);
    	result.setVendor(EquipmentVendor.Inrix);
    	return result;
	}

	@Override
	public int split(File rawTrafficDataFile, File destinationFolder, WimnetProgressMeter.MeterCounter meter) throws Exception {
		int result = 0;
		
		DelimitedRecordSet reader = new DelimitedRecordSet();
		reader.setColumnheadings(true);
		reader.load(rawTrafficDataFile);
		try {
			// One record is shared by all rows, so each row overwrites the values of the row
			// before.
			InrixCSVFileDecoderRec rec = new InrixCSVFileDecoderRec();
			while(reader.next() == 1) {
				// TMC_Code.set throws if the code is shorter than four characters or its text
				// after the fourth character is not an integer; the exception ends the loop and
				// propagates out of split.
				rec.tmc_code.set( reader.getString(0) );
		        // column 1 (measurement time stamp) is not parsed
		        rec.measurement_tstamp = 0L;
		        rec.speedMPH = reader.getDouble(2);
		        rec.confidence_score = reader.getInt(3);
		        rec.cvalue = reader.getInt(4);
			}
		} finally {
			// Runs on that exception too, so the reader is closed on every path.
			reader.close();
		}
		
		
		return result;
	}

	@Override
	public StationList readStations(File rawTrafficDataFile) throws Exception {
		StationList result = new StationList();
		
		return result;
	}

	class InrixCSVFileDecoderRec {
		public final TMC_Code tmc_code = new TMC_Code();
	      public long measurement_tstamp;
	      public double speedMPH;
	      public int confidence_score;
	      public int cvalue;
	}

}
