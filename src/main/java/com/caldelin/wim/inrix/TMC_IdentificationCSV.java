/*
 * Site reader for TMC identification CSV files. load turns each data row into a TMC_Identification
 * by reading the twelve columns by position, and read converts the loaded rows into stations in
 * file order.
 */
package com.caldelin.wim.inrix;

import com.wellalin.traffic.actions.download.MimeInfo;
import com.wellalin.traffic.common.SiteReader;
import com.wellalin.traffic.common.StationList;
import com.ixnovia.io.DelimitedRecordSet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TMC_IdentificationCSV implements SiteReader {

	@Override
	public final String getId() {
		return "inrixtmc";
	}

	@Override
	public final int getMessageID() {
		return 2150;
	}

	@Override
	public final MimeInfo getMimetype() {
		return MimeInfo.MIME_CSV;
	}

	@Override
	public final String getExtension() {
		return getMimetype().getExtension();
	}

	@Override
	public StationList read(File file, String[] vars) throws Exception {
		// All rows are parsed before any station is built, so one bad row fails the whole call and
		// no partial station list is returned.
		List<TMC_Identification> stations = load(file);
		StationList result = new StationList();
		for(TMC_Identification id:stations)
			result.add( id.toStation() );
		return result;
	}

	public List<TMC_Identification> load(File file) throws Exception {
		DelimitedRecordSet reader = new DelimitedRecordSet();
		reader.setColumnheadings(true);
		reader.load(file);
		ArrayList<TMC_Identification> result = new ArrayList<>();
		try {			
			while(reader.next() == 1) {
				TMC_Identification id = new TMC_Identification();
				// Columns are read by index in the schema's order, from tmc_code through miles, so
				// the file's columns must follow that order.
				int i=0;
				id.tmc_code.set( reader.getString(i++) );
				id.road = reader.getString(i++);
				id.direction = reader.getString(i++);
				id.intersection = reader.getString(i++);
				id.state = reader.getString(i++);
				id.county = reader.getString(i++);
				id.zip = reader.getString(i++);
				id.start.latitude = reader.getDouble(i++);
				id.start.longitude = reader.getDouble(i++);
				id.end.latitude = reader.getDouble(i++);
				id.end.longitude = reader.getDouble(i++);
				id.miles = reader.getDouble(i++);
				result.add(id);
			}
		} finally {
			// Closes the reader even when a parse throws; the exception then propagates and the
			// partly built list is dropped.
			reader.close();
		}
		return result;
	}

}
