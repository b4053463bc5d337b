/*
 * Decodes a fixed-column text export into WimnetTally objects and forwards them downstream.
 * Leading lines starting with '*' fill a GR_TextHeaderRec, whose sequence of record-type ids sets
 * how many body lines form one group and which record class parses each line. loadWholeFile builds
 * a WholeFile of such groups. convertWholeFileToWimnetTallies turns each group into one or more
 * tallies, and doProduce runs both steps and forwards every tally in order. The header must be
 * read before any body line, because class and bin counts come from it.
 */
package com.caldelin.wim.goldenriver;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.apputils.CopyUtils;

import solvedex.traffic.formats.RawFmtUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Marksman660_TextReader extends TrafficFileDecoder {
	/**
	 * Header lines are recognised only by this character in column 0, and the first line without
	 * it ends the header.
	 */
	protected static final char COMMENT_MARKER = '*';
	
	private static final String HEAD = "HEAD";
	
	/**
	 * Parses the 11-character stamp in columns 0-10 of each body line, and is shared by all record
	 * readers of this decoder.
	 */
	private SimpleDateFormat sdf_Tally = TimeUtils.simpleDateFormat("ddMMyy HHmm");
	
	public Marksman660_TextReader() {
		super.getInfo().dataTypes.setClassVolumeStandardProperties();
		super.getInfo().key = "gr660_text";
		super.getInfo().description = "GR Marksman 660 txt";
		super.getInfo().setVendor(EquipmentVendor.GoldenRiver);
		super.getInfo().device="Marksman 660";
		super.getInfo().setFormatAsText(true);
		super.getInfo().setChannel(1, 4);
	}

	/**
	 * Holds the parsed header and the record groups in file order; loadWholeFile fills the header
	 * before adding any group, and iteration returns groups in the order they were added.
	 */
	public static class WholeFile implements Iterable<GR_TallyRecord[]> {
		public final GR_TextHeaderRec  header;
		public final String sourceFilename;
		
		public WholeFile(String fileName) {
			header = new GR_TextHeaderRec();
			this.sourceFilename = fileName;
		}
		
		/**
		 * Returns the same array so the caller can add a group and keep a reference to it in one
		 * step.
		 */
		public GR_TallyRecord[] add(GR_TallyRecord[] rec) {
			_body.add(rec);
			return rec;
		}
		
		private final List<GR_TallyRecord[]>  _body = new ArrayList<GR_TallyRecord[]>();

		@Override
		public Iterator<GR_TallyRecord[]> iterator() {
			return _body.iterator();
		}
	}
	
	/**
	 * Maps one header sequence id to an empty record sized from the header: class records by class
	 * count, headways by time-bin count, speed and speed-by-length records by speed-bin count, and
	 * direction records by 2. An id with no match gives null, which convertRec later passes over
	 * because no instanceof test matches it. Several MarksmanHeaderDataType constants share id -1,
	 * so an id of -1 yields a class-by-direction record.
	 */
	private GR_TallyRecord createFromID(int id, GR_TextHeaderRec header) {
		if (id == MarksmanHeaderDataType.CLS.INTSPEC_ID)
			return new GR_TextClassRec(header.getNumberofclasses());
		if (id == MarksmanHeaderDataType.CNT.INTSPEC_ID)
			return new GR_TextVolumeCountRec();
		if (id == MarksmanHeaderDataType.DRN.INTSPEC_ID)
			return new GR_TextDirectionRec(2);
		if (id == MarksmanHeaderDataType.HWY.INTSPEC_ID)
			return new GR_TextHeadwayRec(header.getTimebins().length);
		if (id == MarksmanHeaderDataType.SPD.INTSPEC_ID)
			return new GR_TextSpeedRec(header.getSpeedbins().length);
		if (id == MarksmanHeaderDataType.CLS_MULT_DRN.INTSPEC_ID)
			return new GR_TextClassByDirectionRec(header.getNumberofclasses());
		if (id == MarksmanHeaderDataType.SPD_MULT_LEN.INTSPEC_ID)
			return new GR_TextSpeedByLengthRec(header.getSpeedbins().length);
		return null;
	}
	
	/**
	 * Builds one record per sequence entry in the same order, so body line i of a group is parsed
	 * into element i.
	 */
	private GR_TallyRecord[] makeSequenceRecords(GR_TextHeaderRec header) {
		GR_TallyRecord[] result = new GR_TallyRecord[header.getSequence().length];
		for (int i=0;i<header.getSequence().length;i++) {
			result[i] = createFromID(header.getSequence()[i], header);
		}
		return result;
	}
	
	/**
	 * The whole file is loaded first, so an exception while loading forwards nothing; tallies then
	 * go out group by group in file order.
	 */
	@Override
	public void doProduce(String address) throws Exception {
		WholeFile file = loadWholeFile(address);
		List<WimnetTally[]> tallies;
		tallies = convertWholeFileToWimnetTallies(file);
		
		for (WimnetTally[] tl:tallies)
			for (int i=0;i<tl.length;i++)
				super.forward(tl[i]);
	}
	
	public WholeFile loadWholeFile(String address) throws Exception {
        File f = new File(address);
		// LinesReducer pre-processes the raw lines before parsing, while createStation reads the
		// unreduced lines instead.
		List<String> lines = LinesReducer.convert(CopyUtils.loadStrings(f));
		WholeFile file = new WholeFile(f.getName());
		
		// readHeader returns the number of leading header lines, which is also the index of the
		// first body line; zero means the first line is not a header line, and the file is
		// returned with no groups.
		int currentLineID = readHeader(file.header, lines);
		if (currentLineID==0)  return file;
		
		// Reused for every group, with each slot holding the line for the record at the same
		// sequence position.
		String[] inputLines = new String[file.header.getSequence().length];
		
		while (currentLineID < lines.size()) {
			for (int i=0;i<inputLines.length;i++) {
				inputLines[i] = lines.get(currentLineID);
				// The trailer line is not consumed and stays in the current slot, while later
				// slots keep their lines from the previous group.
				if (inputLines[i].startsWith("* END"))
					break;
				currentLineID++;
			}
			// The group is added before parsing, so it stays in the file even when parsing fails
			// part way through it.
			GR_TallyRecord[] gr_tally = file.add(makeSequenceRecords(file.header));
			try {
				convertRec(inputLines, gr_tally, file.header);
			} catch (Exception ex) {
				return file;
			}
		}
		return file;
	}

	/**
	 * Sends each line to the reader for its record's type; a null record matches no branch, and
	 * its line is ignored.
	 */
	private void convertRec(String[] inputs, GR_TallyRecord[] outputs, GR_TextHeaderRec header) throws Exception {
		for (int i=0;i<inputs.length;i++) {
			if (outputs[i] instanceof GR_TextClassRec)
				readClassRec(inputs[i], (GR_TextClassRec)outputs[i], header);
			else if (outputs[i] instanceof GR_TextDirectionRec)
				readDirectionRec(inputs[i], (GR_TextDirectionRec)outputs[i], header);
			else if (outputs[i] instanceof GR_TextSpeedRec)
				readSpeedRec(inputs[i], (GR_TextSpeedRec)outputs[i], header);
			else if (outputs[i] instanceof GR_TextHeadwayRec)
				readHeadwayRec(inputs[i], (GR_TextHeadwayRec)outputs[i], header);
			else if (outputs[i] instanceof GR_TextVolumeCountRec)
				readVolumeCountRec(inputs[i], (GR_TextVolumeCountRec)outputs[i], header);
			else if (outputs[i] instanceof GR_TextClassByDirectionRec)
				readClassByDirectionRec(inputs[i], (GR_TextClassByDirectionRec)outputs[i], header);
			else if (outputs[i] instanceof GR_TextSpeedByLengthRec)
				readSpeedByLengthRec(inputs[i], (GR_TextSpeedByLengthRec)outputs[i], header);
		}
	}
	
	/**
	 * Reads the shared prefix: columns 0-10 hold the date and time, column 12 the one-digit
	 * channel, 14-15 the job and 17-18 the sequence number. The stored time is one hour before the
	 * printed one, so 1300 is stored as 1200 and 0030 as 2330 of the previous day.
	 */
	private void readRecIndex(String value, GR_TallyRecord result) throws ParseException {
		String date = value.substring(0, 11);
		result.date = sdf_Tally.parse(date).getTime() - TimeUtils.MSEC_IN_HOUR;
		result.channel = Integer.parseInt(value.substring(12, 13));
		result.job = Integer.parseInt(value.substring(14, 16));
		result.sequence = Integer.parseInt(value.substring(17, 19));
	}

	/**
	 * Bin i is the 4-character field at columns 20+5i to 23+5i, so bin 2 sits at 30-33; there is
	 * one field per class named in the header.
	 */
	private void readClassRec(String value, GR_TextClassRec result, GR_TextHeaderRec header) throws Exception {
		readRecIndex(value, result);
		for (int i=0; i<header.getNumberofclasses(); i++)
			result.bins[i] = Integer.parseInt(value.substring(20 + i * 5, 24 + i * 5));
	}
	
	/**
	 * Always reads two direction fields, at columns 20-23 and 25-28.
	 */
	private void readDirectionRec(String value, GR_TextDirectionRec result, GR_TextHeaderRec header) throws Exception {
		readRecIndex(value, result);
		for (int i=0; i<2; i++)
			result.bins[i] = Integer.parseInt(value.substring(20 + i * 5, 24 + i * 5));
	}
	
	/**
	 * Reads every bin but the last, which is left untouched; a short or non-numeric field throws
	 * and ends loading.
	 */
	private void readSpeedRec(String value, GR_TextSpeedRec result, GR_TextHeaderRec header) throws Exception {
		readRecIndex(value, result);
		for (int i=0; i<result.bins.length-1; i++)
			result.bins[i] = Integer.parseInt(value.substring(20 + i * 5, 24 + i * 5));
	}
	
	/**
	 * Uses the same layout as speed, so every headway bin except the last is read.
	 */
	private void readHeadwayRec(String value, GR_TextHeadwayRec result, GR_TextHeaderRec header) throws Exception {
		readRecIndex(value, result);
		for (int i=0; i<result.bins.length-1; i++)
			result.bins[i] = Integer.parseInt(value.substring(20 + i * 5, 24 + i * 5));
	}
	
	/**
	 * This record has no job or sequence fields: twelve 4-character hourly counts start at column
	 * 14, so hour h is at 14+5h to 17+5h.
	 */
	private void readVolumeCountRec(String value, GR_TextVolumeCountRec result, GR_TextHeaderRec header) throws Exception {
		
		result.date = sdf_Tally.parse(value.substring(0, 11)).getTime() - TimeUtils.MSEC_IN_HOUR;
		result.channel = Integer.parseInt(value.substring(12, 13));
		for (int i=0; i<12; i++) try {
            // Blanks count as zeros, so "  42" parses as 42.
            String nextNum = value.substring(14 + i * 5, 18 + i * 5).replace(' ','0');
			// A short or non-numeric field skips only that hour, and numberOfHours ends one past
			// the last hour that parsed.
			result.addVolumeCount(i, Integer.parseInt(nextNum));
		} catch (Exception e) { /*no more values*/ }
	
	}
	
	/**
	 * Uses the class-record layout, and getDirection later returns the sequence field read by
	 * readRecIndex.
	 */
	private void readClassByDirectionRec(String value, GR_TextClassByDirectionRec result, GR_TextHeaderRec header) throws Exception {
		readRecIndex(value, result);
		for (int i=0; i<header.getNumberofclasses(); i++)
			result.bins[i] = Integer.parseInt(value.substring(20 + i * 5, 24 + i * 5));
	}
	
	/**
	 * Each bin sits at the usual 5-column spacing; unlike readSpeedRec, the last bin is read too.
	 */
	private void readSpeedByLengthRec(String value, GR_TextSpeedByLengthRec result, GR_TextHeaderRec header) throws Exception {
		readRecIndex(value, result);
		// The loop runs over the speed bin count.
		for (int s=0; s<result.bins.length; s++) {
			final String sp = value.substring(20 + s * 5, 24 + s * 5);
			result.bins[s] = Integer.parseInt(sp);
		}
	}
	
	/**
	 * Feeds consecutive '*' lines to setField and returns how many there were; if every line is a
	 * header line, the count equals the list size.
	 */
	protected int readHeader(GR_TextHeaderRec result, Iterable<String> lines) throws Exception {
		int countLines = 0;
		
		for (final String nextline : lines) {
			if (nextline.charAt(0) != COMMENT_MARKER) 
				return countLines;
			
			setField(nextline, result);
		    countLines++;
		}
		return countLines;
	}
	
	/**
	 * A known tag is written into the header through its GR_HEADER_FIELD, and an untagged HEAD
	 * line becomes the header line. It returns true only in the HEAD case, and lines that parse to
	 * null are ignored.
	 */
	protected static boolean setField(String nextline, GR_TextHeaderRec result) throws Exception {
		final HeaderFieldInfo hinfo = parseHeaderFieldInfo(nextline);  
		if (hinfo!=null) {
			if (hinfo.field!=null)
				hinfo.field.set(result, hinfo.info);
			else if (hinfo.isHEAD()) {
				result.setHeaderline(hinfo.info);
				return true;
			}
		}
		return false;
	}

	public static HeaderFieldInfo parseHeaderFieldInfo(String nextline) {
		// The tag starts at column 2 and ends at the first space from there, and the value starts
		// three characters past that space. For "* SITE : abc" the space is at 6, the tag is
		// "SITE" and the value is "abc". A line with no space from column 2 on gives null, and one
		// with fewer than two characters after that space throws.
		final int endOfInstructionPos = nextline.indexOf(' ', 2);
		if (endOfInstructionPos > -1) {
			HeaderFieldInfo hinfo = new HeaderFieldInfo();
			hinfo.instruction = nextline.substring(2, endOfInstructionPos);
			hinfo.info = nextline.substring(endOfInstructionPos + 3);
			hinfo.field = GR_HEADER_FIELD.fromTag(hinfo.instruction);
			return hinfo;
		}
		return null;
	}

	/**
	 * Holds one parsed header line: the raw tag, the text after it, and the matching field, which
	 * is null when the tag is unknown.
	 */
	static class HeaderFieldInfo  {
		String instruction;
		String info;
		GR_HEADER_FIELD field; 
		
		public boolean isHEAD() {
			return instruction.equals(HEAD); 
		}

		/**
		 * A HEADINGS value is split on spaces, and each non-empty token at position i is
		 * registered as channel i+1; other known fields are set directly.
		 */
		public void set(GR_TextHeaderRec result) throws Exception {
			if (field==GR_HEADER_FIELD.HEADINGS) {
				String[] fields = RawFmtUtils.split(info.trim(), ' ');
				for (int i=0; i<fields.length; i++)
					if (fields[i].length()>0)
						result.addChannel(i+1, fields[i]);
			} else if (field!=null)
				field.set(result, info);
		}
	}

    /**
     * Implemented by records that expand into several tallies; the volume-count record uses its
     * own parsed date and channel to do so.
     */
    public interface ToTallyRecordConverter {
		WimnetTally[] toTallies(GR_TextHeaderRec header) throws Exception;
	}

	/**
	 * Drops groups that produce no tallies, and groups whose first tally has no positive time.
	 */
	public List<WimnetTally[]> convertWholeFileToWimnetTallies(WholeFile file) throws Exception {
		ArrayList<WimnetTally[]> result = new ArrayList<>();
		for (GR_TallyRecord[] gr_tally : file) {
			WimnetTally[] tl = convertToWimnetTallies(gr_tally, file.header);
			if (tl.length>0 && tl[0].getTime()>0)
				result.add(tl);
		}
		return result;
	}

	/**
	 * Location ids are looked up per tally channel only when a site is set.
	 */
	private void applyLocIDs(WimnetTally[] results) throws Exception {
		if (getSite()==null)
			return;
		for (WimnetTally wt:results)
			wt.setLocId(getLocIdFromChannel(wt.getChannel()));
	}

	/**
	 * The first record picks the shape: a volume-count group gives twelve hourly tallies, a
	 * speed-by-length group is handed whole to GRSpeedByLengthTally and returned at once, and any
	 * other group gives one tally with the first record's time and channel. A class-by-direction
	 * group takes records 0 and 1 as forwards and backwards, so its sequence needs at least two
	 * entries. Otherwise class records fill tally 0 and volume-count records set hourly totals,
	 * while direction, speed and headway records add nothing here.
	 */
	private WimnetTally[] convertToWimnetTallies(final GR_TallyRecord[] rec, GR_TextHeaderRec header) throws Exception {
		WimnetTally[] results;
		if (rec[0] instanceof GR_TextVolumeCountRec) {
			GR_TextVolumeCountRec r = (GR_TextVolumeCountRec)rec[0];
			results = r.toTallies(header);
			applyLocIDs(results);
		} else if (rec[0] instanceof GR_TextSpeedByLengthRec) {
			GRSpeedByLengthTally r = GRSpeedByLengthTally.createFrom(rec);
			WimnetTally[] results1 = r.toTallies(header);
			applyLocIDs(results1);
			return results1;
		} else {
			results = new WimnetTally[1];
			WimnetTally result = new WimnetTally();
			result.setTime(rec[0].date);
			result.setChannel(rec[0].channel);
			results[0] = result;
			applyLocIDs(results);
		}
		
        if (rec[0] instanceof GR_TextClassByDirectionRec) {
			convert((GR_TextClassByDirectionRec)rec[0], (GR_TextClassByDirectionRec)rec[1], header, results[0]);
			return results;
		} else if (rec[0] instanceof GR_TextSpeedByLengthRec) {
			return results;
		} else for (int i=0;i<rec.length;i++) {
			if (rec[i] instanceof GR_TextClassRec) {
				// Class counts always go to the group's first tally, whatever the record position.
				convert((GR_TextClassRec)rec[i], header, results[0]);
			} else if (rec[i] instanceof GR_TextVolumeCountRec) {
				GR_TextVolumeCountRec vcr = (GR_TextVolumeCountRec)rec[i];
				// Only parsed hours get a total, so with 7 hours parsed, tallies 7 to 11 get no
				// vehicle count here.
				for (int hour=0; hour<vcr.numberOfHours; hour++) {
					results[hour].setVehCount(vcr.getVolumeCount(hour));
				}
			}
		}
		
		return results;
	}

	/**
	 * The total and the number of classes are always copied, but per-class counts, numbered from
	 * 1, are set only for the EUR6 and AUST13 systems.
	 */
	private void convert(GR_TextClassRec rec, GR_TextHeaderRec header, WimnetTally result) {
		
		result.setVehCount(rec.getVehCount());
		result.setNumberOfClassTallies(rec.bins.length);
		
		if (header.getClassificationsystem().equals("EUR6")) {
			//EUR6
			for (int i=0; i<rec.bins.length; i++)
				result.setVehClassCount(i+1, rec.bins[i]);
		} else if (header.getClassificationsystem().equals("AUST13")) {
			//AUST13
			for (int i=0; i<rec.bins.length; i++)
				result.setVehClassCount(i+1, rec.bins[i]);
		}
	}
	
	/**
	 * Class data come from the forwards record only, and the backwards total is kept as the "rv"
	 * property.
	 */
	private void convert(GR_TextClassByDirectionRec forwards, GR_TextClassByDirectionRec backwards, GR_TextHeaderRec header, WimnetTally result) {
		
		result.setVehCount(forwards.getVehCount());
		result.setNumberOfClassTallies(forwards.bins.length);
		
		if (header.getClassificationsystem().equals("EUR6")) {
			//EUR6
			for (int i=0; i<forwards.bins.length; i++)
				result.setVehClassCount(i+1, forwards.bins[i]);
		} else if (header.getClassificationsystem().equals("AUST13")) {
			//AUST13
			for (int i=0; i<forwards.bins.length; i++)
				result.setVehClassCount(i+1, forwards.bins[i]);
		}

		result.setProperty("rv", backwards.getVehCount());
	}
	
	/**
	 * Reads only the header, from the raw lines without LinesReducer, and builds the station from
	 * it.
	 */
	@Override
	public TrafficMonitoringStation createStation(File file) throws Exception {
		List<String> lines = CopyUtils.loadStrings(file);
		GR_TextHeaderRec  header = new GR_TextHeaderRec();
		readHeader(header, lines );
		return header.toStation();
	}
	
	// ===========================================
	// Inner Classes
	// ===========================================
	static class GR_TextClassRec extends GR_TallyRecord {
	    int[] classCount() { return bins; }
		public GR_TextClassRec(int numClasses) {
			super(numClasses);
		}
	}

	/**
	 * Has twelve hourly bins, and numberOfHours is one past the highest hour written by
	 * addVolumeCount.
	 */
	static class GR_TextVolumeCountRec extends GR_TallyRecord  implements ToTallyRecordConverter {
		
		public int numberOfHours=0;
		
		public GR_TextVolumeCountRec() {
			super(12);
		}
		
		public void addVolumeCount(int hour, int value) {
			bins[hour]=value;
			numberOfHours=hour+1;
		}
		
		public int getVolumeCount(int hour) {
			return bins[hour];
		}
		
		/**
		 * Always builds twelve tallies one hour apart starting at date, with no counts;
		 * convertToWimnetTallies fills the counts afterwards.
		 */
		@Override
		public WimnetTally[] toTallies(GR_TextHeaderRec header) throws Exception {
			WimnetTally[] results = new WimnetTally[12];
			
			for (int hour=0; hour<12; hour++) {
				WimnetTally result = new WimnetTally();
				result.setChannel(channel);
				result.setTime(date + TimeUtils.MSEC_IN_HOUR * hour);
				
				results[hour] = result;
			}
			
			return results;
		}
	}

	static class GR_TextDirectionRec extends GR_TallyRecord {
	    int[] volumeCount() { return bins; }
		public GR_TextDirectionRec(int directions) {
			super(directions);
		}
	}

	static class GR_TextSpeedRec extends GR_TallyRecord {
	    public GR_TextSpeedRec(int speedbins) {
			super(speedbins);
		}
	}

	static class GR_TextHeadwayRec extends GR_TallyRecord {
	    public GR_TextHeadwayRec(int headwaybins) {
			super(headwaybins);
		}
	}

	static class GR_TextClassByDirectionRec extends GR_TallyRecord {
	    final int[] classCount() { return bins; }
	    
	    public GR_TextClassByDirectionRec(int numClasses) {
			super(numClasses);
		}

		/**
		 * Returns the sequence field parsed from columns 17-18.
		 */
		public int getDirection() {
			return sequence;
		}
	}
}
