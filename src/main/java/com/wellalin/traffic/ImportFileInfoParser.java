/*
 * Writes import file records as delimited text, one row per channel file, after a header line. A
 * caller builds the parser over a stream or writer with a chosen line ending, prints a header,
 * then calls exportAllDelim with a TrafficDataFileList. The header and every row end with that
 * line ending and are flushed at once. Row columns follow the order of the names in HEADING.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.ImportFile;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficDataFile;
import com.wellalin.traffic.common.TrafficDataFileList;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A set of tools to allow import file info to be exported to a flat text file.
 */
public class ImportFileInfoParser {

	/**
	 * Fifteen comma-separated column names; exportAllDelim writes its fields in this same order.
	 */
	private String HEADING="fileid,siteid,LocId,address,importtime,status,"
		+"vehiclesinfile,vehiclesstored,firstvehid,lastvehid,firstvehtime,lastvehtime,"
		+"tallies,firsttallyid,lasttallyid";

	/**
	 * One formatter is shared by every row and renders times as a four-digit year, month, day and
	 * 24-hour time to the second.
	 */
	private SimpleDateFormat sdf=TimeUtils.simpleDateFormat("yyyy/MM/dd HH:mm:ss");
	private PrintWriter out;
	/**
	 * println writes this terminator in place of the platform separator, so the output uses
	 * exactly the caller's choice.
	 */
	private String EOL;

	/**
	 * Wraps the raw stream in a new PrintWriter; data reaches the stream only when flushed, which
	 * each print method does.
	 */
	public ImportFileInfoParser(OutputStream out, String EOL) throws Exception{
		this.out = new PrintWriter(out);
		this.EOL=EOL;
	}

	public ImportFileInfoParser(PrintWriter out, String EOL) throws Exception{
		this.out=out;
		this.EOL=EOL;
	}

	public void printHeader(){
		out.print(HEADING);
		out.print(",observations,tests");
		println();
		out.flush();
	}

	/**
	 * Test names are appended after HEADING before diagnosis names; the finally block still ends
	 * and flushes the line if building either list throws.
	 */
	public void printHeader(TrafficDataFileList list){
		try{
			Enumeration diag=buildDiagnosisList(list);
			Enumeration test=buildTestList(list);

			out.print(HEADING);
			while (test.hasMoreElements())
				out.print(","+(String)test.nextElement());

			while (diag.hasMoreElements())
				out.print(","+(String)diag.nextElement());
		}finally{
			println();
			out.flush();
		}
	}
	private Enumeration buildDiagnosisList(TrafficDataFileList list){
		Properties diag=new Properties();
		if (list!=null){
			for (int i=0;i<list.size();i++){
			}
		}
		return diag.keys();
	}
	private Enumeration buildTestList(TrafficDataFileList list){
		Properties diag=new Properties();
		if (list!=null){
			for (int i=0;i<list.size();i++){
			}
		}
		return diag.keys();
	}
	/**
	 * Walks every TrafficDataFile and writes one row per channel file, repeating the parent's id,
	 * site and offset address on each; a null list writes nothing.
	 */
	public void exportAllDelim(TrafficDataFileList list, char delim) throws Exception{
		if (list!=null){
			for (int i=0;i<list.size();i++){
				TrafficDataFile file=list.getFile(i);
				ImportFile[] files=file.getChannelFiles();

				for (int j=0;j<files.length;j++)
					exportAllDelim(file.getSiteId(), file.getId(), file.getOffsetAddress(), files[j], out, delim);
			}
		}
	}

	private void exportAllDelim(int siteid, long fileid, String offsetAddress, ImportFile file, PrintWriter out, char delim) throws Exception{
		out.print(fileid);
		out.print(delim);
		out.print(siteid);
		out.print(delim);
		out.print(file.getLocId());
		out.print(delim);
		out.print(offsetAddress);
		out.print(delim);
		// The import, first and last times are epoch milliseconds, turned into a Date so sdf can
		// format them.
		out.print(sdf.format(new Date(file.getTime())));
		out.print(delim);
		out.print(file.getVendorstatus());
		out.print(delim);
		out.print(file.getVehiclesInFile());
		out.print(delim);
		out.print(file.getVehiclesInDatabase());
		out.print(delim);
		out.print(file.getStartVehId());
		out.print(delim);
		out.print(file.getEndVehId());
		out.print(delim);
		out.print(sdf.format(new Date(file.getFirstTime())));
		out.print(delim);
		out.print(sdf.format(new Date(file.getLastTime())));
		out.print(delim);
		out.print(file.getTalliesInDatabase());
		out.print(delim);
		out.print(file.getStartTallyId());
		out.print(delim);
		out.print(file.getEndTallyId());
		println();
		// Flushing after each row leaves the earlier rows written if a later file's getter throws.
		out.flush();
	}

	public void println(){
		out.print(EOL);
	}
}
