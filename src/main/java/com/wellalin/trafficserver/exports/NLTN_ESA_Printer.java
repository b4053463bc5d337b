/*
 * Writes one CSV row per network segment, holding its reference ID, source ID, then twelve ADT
 * values and twelve ESA values, one per traffic class 1 to 12. The header is written as soon as
 * the printer is built, so every row written later through accept lines up under it. Each line is
 * flushed as it is written; the writer is closed only when this printer opened it from a File.
 */
package com.wellalin.trafficserver.exports;

import solvedex.opengeodb.statistics.OpenGeoDBStatistic;
import solvedex.opengeodb.statistics.OpenGeoDBStatisticFilterFactory;
import solvedex.opengeodb.statistics.OpenGeoDBStatisticList;
import solvedex.traffic.network.GCNetworkSegment;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

public class NLTN_ESA_Printer implements Closeable {

	private final PrintWriter out;
	
	private File file;

	/**
	 * Opens its own writer on the file; recording the file marks the writer as owned, so close
	 * will close it.
	 */
	NLTN_ESA_Printer(File f) throws FileNotFoundException {
		this(new PrintWriter(f));
		this.file = f;
	}

	public NLTN_ESA_Printer(PrintStream ps) {
		this(new PrintWriter(ps));		
	}

	NLTN_ESA_Printer(PrintWriter pw) {
		this.out = pw;	
		this.printHeader();
	}

	private void printHeader() {
		this.out.print("ID");
		this.out.print(this.DELIM);
		this.out.print("SourceID");
		// Traffic classes run from 1 to 12, giving the columns ADT_1 to ADT_12.
		for (int tc = 1; tc < 13; tc++) {
			this.out.print(this.DELIM);
			this.out.print("ADT_" + tc);		
		}
		for (int tc = 1; tc < 13; tc++) {
			this.out.print(this.DELIM);
			this.out.print("ESA_" + tc);		
		}
		this.out.println();
		this.out.flush();
	}

	/**
	 * Field initializers run before the chained constructor's body, so the comma is already set
	 * when printHeader uses it.
	 */
	private char DELIM = ',';
	
	public void accept(GCNetworkSegment segment, OpenGeoDBStatisticList list) {

		// write using NLTN specific format	
		OpenGeoDBStatistic.OpenGeoDBStatisticIndexing index = list.getFirstRecordIndex();
		this.out.print(index.referenceid);
		this.out.print(this.DELIM);
		this.out.print(segment.getSourceID());
		
		for (int tc = 1; tc < 13; tc++) {
			this.out.print(this.DELIM);
			OpenGeoDBStatisticList sublist = list.select(OpenGeoDBStatisticFilterFactory.getTCandStat(tc,"ADT"));
			// A class with no matching record, or with more than one, is written as 0, so every
			// row keeps 26 columns.
			if (sublist.size() == 1) {
				this.out.print(sublist.getFirstRecord().value);
			} else {
				this.out.print("0");
			}
		}		
		
		for (int tc = 1; tc < 13; tc++) {
			this.out.print(this.DELIM);
			OpenGeoDBStatisticList sublist = list.select(OpenGeoDBStatisticFilterFactory.getTCandStat(tc,"ESA"));
			if (sublist.size() == 1) {
				this.out.print(sublist.getFirstRecord().value);
			} else {
				this.out.print("0");
			}
		}		
		this.out.println();
		this.out.flush();

	}

	@Override
	public void close() throws IOException {
		// only close writers this printer opened itself
		if (file != null) {
			this.out.close();
		}		
	}

}
