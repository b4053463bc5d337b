/*
 * Builds and stores a summary index of the MEM measurement files in a station directory.
 * validateDirectory collects the directory's .mem files and any existing TRAFSERV.INDEX, and
 * needsReIndexing compares the two by file count and total byte size. indexDirectory reads every
 * MEM file's header and records into a fresh ECMINDEX, noting per-file failures instead of
 * stopping. ECMINDEX.write stores the result in a fixed binary layout that load reads back, and
 * getMemsForDays selects MEM records that overlap a day range.
 */
package com.caldelin.wim.ecm;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class FileIndexBuilder {
	public static final String INDEX_FILE = "TRAFSERV.INDEX";
	
	public ECMINDEX loadIndex(File indexFile) throws Exception {
		return ECMINDEX.load(indexFile);
	}
	/**
	 * Returns the DATA subfolder when it exists, otherwise the directory itself, so stations with
	 * and without a DATA level are handled alike.
	 */
	public static File getStationDataDir(File dir) {
		File d = new File(dir, "DATA");
		if (d.exists()) {
			return d;
		}
		return dir;
	}
	/**
	 * Only direct children are scanned, and the .mem test ignores case. dir must be a readable
	 * directory: listFiles returns null otherwise and the loop throws.
	 */
	public IndexValidation validateDirectory(File dir) throws Exception {
		IndexValidation result = new IndexValidation(dir);
		File indexFile = new File(dir, INDEX_FILE);
		if (indexFile.exists()) {
			result.index = loadIndex(indexFile);
		}
		File[] files = dir.listFiles();
		for (File f:files) {
			if (f.getName().toLowerCase().endsWith(".mem")) {
				result.MemFiles.add(f);
			}
		}
		return result;
	}
	/**
	 * The meter target is the file count, and progress advances after every file, whether it
	 * failed or not. lastIndexDuration is wall-clock milliseconds since lastIndexAt.
	 */
	public ECMINDEX indexDirectory(IndexValidation validation, WimnetProgressMeter meter) throws Exception {
		
		ECMINDEX result = new ECMINDEX();
		result.lastIndexAt = System.currentTimeMillis();
		if (meter != null) {
			meter.setProgressTarget(validation.MemFiles.size());
		}
		int meterI = 0;
		for (File mem:validation.MemFiles) {
			try {
				List<ECMRecord> records = new ArrayList<ECMRecord>();
				ECMBinHeader memHeader = new ECMBinHeader(ECMLaneConfiguration.DO_NOTHING);
				// A MEM file with no records makes records.get(0) throw; like any read failure it
				// goes into the index's error map and is left out of memRecs and the size total.
				ECMBinReader.loadRecords(mem, memHeader, records, null);
				ECM_MEM_INDEXRec rec = new ECM_MEM_INDEXRec();
				rec.fromHeader(mem, memHeader, records.get(0), records.get(records.size()-1));
				result.addMem(rec);
			} catch (Exception ex) {
				result.addMemReadError(mem, ex);
			}
			meterI++;
			if (meter != null) {
				meter.progress(meterI);
			}
		}		
		result.lastIndexDuration = System.currentTimeMillis() - result.lastIndexAt;
		return result;
	}
	/**
	 * Result of validateDirectory: the directory, its MEM files, and the loaded index, which is
	 * null when no index file exists.
	 */
	public class IndexValidation {
		public final File dir;
		public IndexValidation(File d) {
			dir = d;
		}
		public boolean indexFileExists() {
			return index != null;
		}
		private boolean statFilesSame() {
			if (StatFiles == null) {
				return false;
			}
			return StatFiles.size() == index.numberOfStatFiles();
		}
		public boolean memFilesSame() {
			if (!indexFileExists()) {
				return false;
			}
			if (MemFiles.size() != index.numberOfMemFiles()) {
				return false;
			}
			//in this case we check the total size of the MEM files
			long checkSumCurrent = 0L;
			for (File f:MemFiles) {
				checkSumCurrent+=f.length();
			}
			if (checkSumCurrent != index.sizeOfMemFiles) {
				return false;
			}
			return true;
		}
		public final List<File> MemFiles = new ArrayList<File>();
		public List<StatisticalFileNamingConvention> StatFiles;
		public boolean hasMemFiles() {
			return MemFiles.size() >0;
		}
		public ECMINDEX index = null;
		public boolean needsReIndexing() {
			if (index == null) {
				return true;
			}
			if (!memFilesSame()) {
				return true;
			}
			return false;
		}
	}
	/**
	 * addStat and addMem keep the size totals, the per-type lists and allRecs in step, so records
	 * should only be added through them.
	 */
	public static class ECMINDEX {
		public long lastIndexAt;
		public long lastIndexDuration;
		public long sizeOfStatFiles = 0L;
		public long sizeOfMemFiles = 0L;
		public int numberOfStatFiles() {
			return 0;
		}
		public int numberOfMemFiles() {
			return memRecs.size();
		}
		public final List<ECMINDEXRec> allRecs = new ArrayList<ECMINDEXRec>();
		public final List<ECM_STAT_INDEXRec> statRecs = new ArrayList<ECM_STAT_INDEXRec>();
		public final List<ECM_MEM_INDEXRec> memRecs = new ArrayList<ECM_MEM_INDEXRec>();
		public final HashMap<File, Exception> errors = new HashMap<File, Exception>();
		public void addStat(ECM_STAT_INDEXRec rec) {
			sizeOfStatFiles += rec.sizeBytes;
			statRecs.add(rec);
			allRecs.add(rec);
		}
		public void addMem(ECM_MEM_INDEXRec rec) {
			sizeOfMemFiles += rec.sizeBytes;
			memRecs.add(rec);
			allRecs.add(rec);
		}
		public void addMemReadError(File mem, Exception ex) {
			errors.put(mem, ex);
		}
		/**
		 * Header layout: two longs, then an int count and a long size for stat files, the same for
		 * MEM files, then 216 reserved bytes, 256 bytes in all. The stored size totals are skipped
		 * here and rebuilt by addStat and addMem.
		 */
		protected static ECMINDEX load(File indexFile) throws Exception {
			ECMINDEX result = new ECMINDEX();
			DataInputStream in = new DataInputStream(new FileInputStream(indexFile));
			try {
				result.lastIndexAt = in.readLong();
				result.lastIndexDuration = in.readLong();
				int numberOfStatFiles = in.readInt();
				in.readLong(); //size 
				int numberOfMemFiles = in.readInt();
				in.readLong(); //size 
				in.read(new byte[BLANK_SPACE]);
				
				for (int i=0;i<numberOfStatFiles; i++) {
					ECM_STAT_INDEXRec stat = new ECM_STAT_INDEXRec();
					readStat(stat, in);
					result.addStat(stat);
				}
				// Stat records come before MEM records. The per-record type char is discarded, so
				// section order alone decides which list a record joins.
				for (int i=0;i<numberOfMemFiles; i++) {
					ECM_MEM_INDEXRec mem = new ECM_MEM_INDEXRec();
					readMem(mem, in);
					result.addMem(mem);
				}
			} finally {
				in.close();
			}
			return result;
		}
		/**
		 * On any failure the partly written file is deleted before the exception is rethrown, so
		 * the next validateDirectory finds no broken index.
		 */
		public void write(File indexFile) throws Exception {
			try {
				write(this, indexFile);
			} catch (Exception ex) {
				indexFile.delete();
				throw ex;
			}
		}
		private final static int BLANK_SPACE = 216; //216 reserved for later use
		private void write(ECMINDEX index, File indexFile) throws Exception {
			DataOutputStream out = new DataOutputStream(new FileOutputStream(indexFile));
			try {
				out.writeLong(index.lastIndexAt);
				out.writeLong(index.lastIndexDuration);
				out.writeInt(index.numberOfStatFiles());
				out.writeLong(index.sizeOfStatFiles);
				out.writeInt(index.numberOfMemFiles());
				out.writeLong(index.sizeOfMemFiles);
				out.write(new byte[BLANK_SPACE]);
				for (int i=0;i<index.numberOfStatFiles(); i++) {
					writeGenericRec(index.statRecs.get(i), out);
				}
				for (int i=0; i<index.memRecs.size(); i++) {
					writeGenericRec(index.memRecs.get(i), out);
				}
				out.flush();
			} finally {
				out.close();
			}
		}
		private static void readGenericRec(ECMINDEXRec rec, DataInputStream in) throws Exception {
			in.readChar();//type
			rec.CPUNumber = in.readUTF();
			rec.StationNumber = in.readUTF();
			rec.fileName = in.readUTF();
			rec.offsetFolderPath = in.readUTF();
			rec.lastModified = in.readLong();
			rec.setTimeSpan(in.readLong(), in.readLong());
			rec.sizeBytes = in.readLong();
			rec.numberOfVehicles = in.readInt();
			rec.lanes = in.readInt();
			rec.description = in.readUTF();
		}
		private static void readStat(ECM_STAT_INDEXRec result, DataInputStream in) throws Exception {
			readGenericRec(result, in);
		}
		private static void readMem(ECM_MEM_INDEXRec result, DataInputStream in) throws Exception {
			readGenericRec(result, in);
		}
		/**
		 * The field order must match readGenericRec exactly. writeUTF rejects null, hence notNull,
		 * so a null field loads back as an empty string.
		 */
		private void writeGenericRec(ECMINDEXRec rec, DataOutputStream out) throws Exception {
			out.writeChar(rec.getRecType());
			out.writeUTF(notNull(rec.CPUNumber));
			out.writeUTF(notNull(rec.StationNumber));
			out.writeUTF(notNull(rec.fileName));
			out.writeUTF(notNull(rec.offsetFolderPath));
			out.writeLong(rec.lastModified);
			out.writeLong(rec.getStartTime());
			out.writeLong(rec.getEndTime());
			out.writeLong(rec.sizeBytes);
			out.writeInt(rec.numberOfVehicles);
			out.writeInt(rec.lanes);
			out.writeUTF(notNull(rec.description));
			out.flush();
		}
		private String notNull(String value) {
			return (value != null?value:"");
		}
		/**
		 * Filters loaded MEM recs to those which are between [DateFrom(from inclusive), DateFrom+Days(exclusive) ) 
		 * @param fromDate
		 * @param numDays
		 * @return ArrayList of Mem records
		 */
		public List<ECM_MEM_INDEXRec> getMemsForDays(long fromDate, int numDays) {
			// The upper bound is numDays calendar days later minus 1 ms, found by calendar
			// arithmetic rather than fixed 24-hour steps. Example: numDays 1 from midnight gives a
			// window ending at 23:59:59.999 the same day.
			GregorianCalendar gc = TimeUtils.newCalendar(fromDate);
			gc.add(Calendar.DATE, numDays);
			List<ECM_MEM_INDEXRec> result = new ArrayList<ECM_MEM_INDEXRec>();
			for (ECM_MEM_INDEXRec rec:memRecs)  {
				if (rec.isInsideTime(fromDate, gc.getTimeInMillis() -1)) {
					result.add(rec);
				}
			}
			return result;
		}
	}
	public static abstract class ECMINDEXRec {
		public String CPUNumber;
		public String StationNumber;
		public String fileName;
		public String offsetFolderPath;
		public long lastModified;
		public abstract char getRecType();
		/**
		 * setTimeSpan must run before getStartTime or getEndTime, since both calendars stay null
		 * until then.
		 */
		private GregorianCalendar gcStart; //contains the time when the measurement start
		private GregorianCalendar gcEnd;  //contains the time when the measurement finished
		public long getStartTime() {
			return gcStart.getTimeInMillis();
		}
		public void setTimeSpan(long startTime, long endTime) {
			gcStart = TimeUtils.newCalendar(startTime);
			gcEnd = TimeUtils.newCalendar(endTime);
		}
		public long getEndTime() {
			return gcEnd.getTimeInMillis();
		}
		
		public long sizeBytes;
		public int numberOfVehicles;
		public int lanes;
		public String description;
		public String toString() {
			return fileName;
		}
	}
	public static class ECM_MEM_INDEXRec extends ECMINDEXRec {
		public char getRecType() {
			return 'M';
		}
		/**
		 * Overlap test with both ends inclusive: a file from 10:00 to 12:00 matches a window
		 * starting at 12:00 or one ending at 10:00.
		 */
		public boolean isInsideTime(long from, long to) {
			long start = getStartTime();
			long end = getEndTime();
			if (start <= to) {
				return end >=from;
			}
			return false;
		}
		/**
		 * Fills everything from the header first, then replaces the header's time span with the
		 * first and last record times, so the order of these two calls matters.
		 */
		public void fromHeader(File orginalFile, ECMBinHeader header, ECMRecord first, ECMRecord last) throws Exception {
			fromHeader(orginalFile, header);
			super.setTimeSpan(first.getTime(), last.getTime());
		}
		public void fromHeader(File orginalFile, ECMBinHeader header) throws Exception {
			StatisticalFileNamingConvention sfn = new StatisticalFileNamingConvention();
			// The CPU number comes from the file name and the station id from the header.
			sfn.fromWIMFile(orginalFile.getName());
			
			CPUNumber = Integer.toString(sfn.CPUNumber);
			StationNumber = header.getStationId();
			fileName = orginalFile.getName();
			offsetFolderPath = ""; //relative path to our home dir
			lastModified = orginalFile.lastModified();
			super.setTimeSpan(header.getFirstVehicleTime(), header.getAcquisitionTime());
			sizeBytes = orginalFile.length();
			numberOfVehicles = header.vehicleCount();
			lanes = header.countLanes();
			description = header.getDescription();
		}
	}
	public static class ECM_STAT_INDEXRec extends ECMINDEXRec {
		public char getRecType() {
			return 'S';
		}
		/**
		 * numberOfVehicles is not set here and stays 0 for stat records.
		 */
		public void fromHeader(File orginalFile, ECMStatFileHeader header) throws Exception {
			CPUNumber = header.stationNumberCPU;
			StationNumber = header.stationNumber;
			fileName = orginalFile.getName();
			offsetFolderPath = ""; //relative path to our home dir
			lastModified = orginalFile.lastModified();
			super.setTimeSpan(header.getDate(), header.getLastVehicleTime());
			sizeBytes = orginalFile.length();
			lanes = header.numberOfLanes();
			description = header.description;
		}
	}
}
