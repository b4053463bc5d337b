/*
 * Writes WimnetTally objects out in the GTF layout that GTFFileReader parses. printHeader must run
 * first: it stores the header in h and emits the [ATDF] and [INSTALLATION] blocks, ending with the
 * [SITE]:BEGINS line. doFilter then writes one comma-separated line per tally, and beforeClose
 * reads h to write the closing [SITE]:ENDS line.
 */
package gov.obdeza.traffic.trafficorder;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.VehicleConsumer;

public class GTFFileWriter extends VehicleConsumer {

	public GTFHeader h;
	
	public GTFFileWriter() {
		super(2,false);
	}

	
	public void printHeader(GTFHeader header) {
		// Kept for beforeClose, which reads h.SITE, so printHeader must be called before the
		// writer closes.
		this.h=header;
		println("[ATDF]");
		println("REVISION=1.0");
		println();
		
		println("[INSTALLATION]");

		println(headerText("SITE",header.SITE));
		println(headerText("DESC",header.DESC));
		println(headerText("DIRN",header.DIRN));
		// QUANTUM is written empty, so when this file is read back isAxlePairs gives false and
		// counts are treated as volumes.
		println(headerText("QUANTUM",""));
		println(headerText("INTERVAL",""+header.INTERVAL));
		println(headerText("LANE",""+header.LANE));
		println(headerText("HEADING",header.HEADING));
		println(headerText("GEOREF",""));
		println(headerText("UTCTIMEZONE",""+header.UTCTIMEZONE));
		println(headerText("MODE",header.MODE));
		println(headerText("DETECTOR",header.DETECTOR));
		println(headerText("CLASSIFICATION",header.CLASSIFICATION));
		println(headerText("CLASS_BINS",""+header.CLASS_BINS));
		println(headerText("ERROR_BINS",""+header.ERROR_BINS));
		println(headerText("SPEED",header.SPEED));
		println(headerText("SPEED_BINS",""+header.SPEED_BINS));
		println(headerText("SURVEYOR",header.SURVEYOR));
		println(headerText("INSTRUMENT",header.INSTRUMENT));
		println(headerText("SERIALID",header.SERIALID));
		println(headerText("TRANSLATOR",header.TRANSLATOR));
		println(headerText("FORM",header.FORM));

		println(headerText("COUNT",""+header.totalCount));
	
		println("["+header.SITE+"]:BEGINS");
	}


	
	private String headerText(String name, String value) {
		if (value==null) {
			value="";
		}
		return name + "=" + value;
	}



	@Override
	public boolean doFilter(WimnetTally tly) {
		GTFRecord rec=new GTFRecord();
		rec.setTime(tly.getTime());
		rec.char1="I";
		rec.char2="O";
		rec.count=tly.getVehCount();
		println(toString(rec));
		
		return false;
	}

	@Override
	public void beforeClose() throws Exception {
		println("["+h.SITE+"]:ENDS");
	}

	// Formats a record as date,time,char1,char2,count
	public String toString(GTFRecord rec) {
		StringBuffer result=new StringBuffer();

		result.append(rec.date);
		result.append(',');
		result.append(rec.time);
		result.append(',');
		result.append(rec.char1);
		result.append(',');
		result.append(rec.char2);
		result.append(',');
		result.append(rec.count);
		return result.toString();
	}
	
}
