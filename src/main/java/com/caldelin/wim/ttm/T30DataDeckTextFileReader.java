/*
 * Decodes a text data deck into tallies handed to forward. read loops over blocks: header lines up
 * to a blank line, then two skipped lines, then tally lines taken four at a time into one
 * WimnetTally each, then one more skipped line. readTallies marks each tally line so that the line
 * ending the block can be given back and skipped as that trailing line. A header that fails to
 * read, as at end of file, ends the file quietly.
 */
package com.caldelin.wim.ttm;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.FileReader;
import java.io.LineNumberReader;

public class T30DataDeckTextFileReader extends TrafficFileDecoder {
	/** More characters than a line holds, so that a line read can be given back. */
	private static final int LINE_LIMIT = 8192;

	public T30DataDeckTextFileReader() {
		super.getInfo().dataTypes.setClassVolumeStandardProperties();
		super.getInfo().key = "ttm_datadeck";
		super.getInfo().description = "TTM Datadeck";
		super.getInfo().setVendor(EquipmentVendor.TTM);
		super.getInfo().device = "Datadeck 30";
		super.getInfo().setFormatAsText(true);
		super.getInfo().setChannel(1, 1);
	}
	
	@Override
	public void doProduce(String address) throws Exception {
		// Every tally from this file gets the id of the site's first position.
		int locid = getSite().getPosition(0).getId();
		read(address, locid);
	}

	public void read(String filename, int locationid) throws Exception {
		LineNumberReader reader = new LineNumberReader(new FileReader(filename));
		try {
			while(reader.ready()) {
				T30DataDeckHeader header = null;
				try {
					header = readHeader(reader);
				} catch(Exception ex) {
					// At end of file readLine returns null and the length check in readHeader
					// throws, which lands here; tallies already forwarded stay sent.
					return;
				}
				// The two lines after the header's blank line are skipped without parsing.
				reader.readLine();
				reader.readLine();
				readTallies(reader, header, locationid);
				reader.readLine();
			}
		} finally {
			reader.close();
		}
	}

	private void readTallies(LineNumberReader reader, T30DataDeckHeader header, int locationid) throws Exception {
		boolean shouldcontinue = true;
		T30DataDeckRecord[] recs = new T30DataDeckRecord[4];
		
		// The first group of four tally lines that fails to parse ends this block. The lines that
		// read fine before it are used up; the line that failed is given back, as the block's
		// trailing line that read skips.
		while(shouldcontinue) {
			try {
				for (int i=0; i<4; i++) {
					// The mark moves to each line, so a failure in convert or forward resets to
					// the fourth line of the group, which had parsed, and gives that line back.
					reader.mark(LINE_LIMIT);
					recs[i] = read15MinuteRecord(reader);
				}
		
				WimnetTally tally = convert(header, recs, locationid);
		
				super.forward(tally);
			} catch(Exception ex) {
				reader.reset();
				shouldcontinue = false;
			}
		}
	}

	private T30DataDeckHeader readHeader(LineNumberReader reader) throws Exception {
		T30DataDeckHeader result = new T30DataDeckHeader();
		String line=reader.readLine();
		// Stops at the first empty line; a null line at end of file throws here.
		while(line.length()>0) {
			result.addLine(line);
			line=reader.readLine();
		}
		return result;
	}

	private T30DataDeckRecord read15MinuteRecord(LineNumberReader reader) throws Exception {
		T30DataDeckRecord result = new T30DataDeckRecord();
		String tallyLine=reader.readLine();
		result.hour = Integer.parseInt(tallyLine.substring(0, 2));
		result.minute = Integer.parseInt(tallyLine.substring(2, 4));
		// Button i fills six characters from column 8+6i, so button 29 takes columns 182 to 187; a
		// shorter line or a blank field throws and ends the block.
		for (int i=0; i<T30DataDeckRecord.BUTTONS; i++) {
			result.buttonValues[i] = Integer.parseInt(tallyLine.substring(8+i*6, 8+(i+1)*6).trim());
		}
		return result;
	}

	private WimnetTally convert(T30DataDeckHeader header, T30DataDeckRecord[] rec, int locationid) {
		WimnetTally result = new WimnetTally();
		result.setLocId(locationid);
		// The tally time is the header date plus the first record's time of day; the other three
		// records' times are not used.
		result.setTime(rec[0].getTime() + header.getTime());
		
		int total=0;
		// Record sums 10, 12, 8 and 5 give sub-period volumes [10, 12, 8, 5] and a vehicle count
		// of 35.
		int[] subPeriodVols = new int[4];
		for (int i=0; i<4; i++) {
			int subtotal = rec[i].sum();
			subPeriodVols[i] = subtotal;
			total += subtotal;
		}
		result.setSubPeriodVolumeSummaries(subPeriodVols);
		result.setVehCount(total);
		return result;
	}
}
