/*
 * Reads a comma-separated vehicle export whose first line names the columns, builds one record per
 * later line, sorts the records by time and hands them on, bound by channel only. Header names are
 * mapped once to CrossFieldEnum constants, and each data row is filled column by column through
 * those constants, so the columns can come in any order.
 */
package com.wellalin.traffic.codecs.cross;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CrossClassDecoder extends TrafficFileDecoder {

	public CrossClassDecoder() {
		super.getInfo().dataTypes.setWIMStandardProperties(false);
		super.getInfo().key = "cross_class_armitage";
		super.getInfo().description = "Cross Class";
		super.getInfo().setVendor(EquipmentVendor.Cross);
		super.getInfo().device = "CrossClass";
		super.getInfo().setFormatAsText(true);
		// Channels 1 to 16; each record's channel is its lane number.
		super.getInfo().setChannel(1, 16);
	}

	@Override
	public void doProduce(String rawFile) throws Exception {
		List<CrossClassVehRec> records = load(new File(rawFile));
		super.goForwardVehicleRecordBuilder(records, LocationBindingMethod.ChannelOnly);
	}

	public List<CrossClassVehRec> load(File rawFile) throws Exception {
		 ArrayList<CrossClassVehRec> records = new ArrayList<>();
		    
		 BufferedReader br = new BufferedReader(new FileReader(rawFile));
		 try {
			 String strLine = br.readLine();
			 // The column mapping comes from the first line only and is reused for every data row.
			 CrossFieldEnum[] fields = this.parseHeader(strLine);

			 while ((strLine = br.readLine()) != null) {
				 String[] recs = StringTool.split(strLine, ',');
				 CrossClassVehRec ccr = read(recs, fields);

				 records.add(ccr);
			 }  
			 // Records are sorted by their getTime value after reading, so file order does not
			 // matter downstream.
			 Collections.sort(records, new TimeUtils.SortByTime(true));
		 } finally {
			 br.close();
		 }
		
		 return records;
	}
	
	private CrossFieldEnum[] parseHeader(String line) {
		// A UTF-8 byte-order mark read one character per byte appears as these three characters;
		// stripping them lets the first column name match its constant.
		char[] UTF8_BOM = new char[] { (char) 0x00EF, (char) 0x00BB, (char) 0x00BF };
		if (line.startsWith(new String(UTF8_BOM))) {
			line = line.substring(3);
		}
		
		String[] recs = StringTool.split(line, ',');
		
		CrossFieldEnum[] result = new CrossFieldEnum[recs.length];
		for (int i = 0; i < recs.length; i++) {
			try {
				// valueOf needs the exact, case-sensitive constant name, such as "Speed"; anything
				// else becomes Unknown and its column is ignored.
				result[i] = CrossFieldEnum.valueOf(recs[i]);
			} catch (Exception ex) {
				result[i] = CrossFieldEnum.Unknown;
			}
		}
		
		return result;
	}
	
	/**
	 * A row must not have more fields than the header, or fields[i] runs out of range; with fewer
	 * fields, the remaining record fields keep their defaults.
	 */
	private CrossClassVehRec read(String[] recs, CrossFieldEnum[] fields) throws Exception {
		CrossClassVehRec result = new CrossClassVehRec();
		
		for (int i = 0; i < recs.length; i++) {
			fields[i].set(result, recs[i]);
			
		}
		
		return result;
	}
}
