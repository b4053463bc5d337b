package com.wellalin.traffic.dao;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetObject;
import com.wellalin.traffic.filters.VehicleFilter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A binary file of traffic objects (vehicles, tallies, comments) of one station and location,
 * in time order. The subclasses write and read the body of each kind of object.
 * <p>
 * The file starts with a header: the magic number {@link #MAGIC} (int), the layout version
 * (byte), the site id (int) and the location id (int). Each record follows as the length of its
 * body in bytes (int), the time in milliseconds (long) and the body, so that a reader can step
 * over records. Files are always written in
 * the current version; older versions are read as the subclasses allow.
 */
public abstract class DayDBFile {

	/** "WDAY" */
	public static final int MAGIC = 0x57444159;

	/** The layout version this class writes. */
	public static final int CURRENT_VERSION = 7;

	/** File mode: open for reading only. */
	public static final int MODE_READ = 0;

	/** File mode: open for reading and writing. */
	public static final int MODE_READWRITE = 1;

	/**
	 * The header is 13 bytes: magic 4, version 1, site id 4, location id 4. Positions given to
	 * seek and the result of length() count from its end.
	 */
	private static final int HEADER_LENGTH = 4 + 1 + 4 + 4;

	/**
	 * Where the day files of a location are kept: under a base directory, one directory per site
	 * and location, one file per day and kind of data.
	 */
	public static class Addressing {
		private final File baseDir;
		public final int siteid;
		public final int locid;
		private final long day;

		/**
		 * @param day any time of the day of the files
		 */
		public Addressing(File baseDir, int siteid, int locid, long day) {
			this.baseDir = baseDir;
			this.siteid = siteid;
			this.locid = locid;
			this.day = day;
		}

		/**
		 * @return the path of the vehicle file, e.g. "base/12/34/20200131.veh"
		 */
		public String vehicleFile() {
			// A new formatter is made for each call because SimpleDateFormat is not thread-safe.
			SimpleDateFormat sdf = TimeUtils.simpleDateFormat("yyyyMMdd");
			File dir = new File(new File(baseDir, Integer.toString(siteid)), Integer.toString(locid));
			return new File(dir, sdf.format(new java.util.Date(day)) + ".veh").getPath();
		}
	}

	/**
	 * A numeric key by which the records of a file are sorted.
	 */
	public interface SortingKey {
		public double getValue(WimnetObject obj);
	}

	/** The open file; subclasses read and write the record bodies through it. */
	protected RandomAccessFile file;

	private int version = CURRENT_VERSION;
	private int siteid;
	private int locid;

	protected DayDBFile() {
	}

	/**
	 * Opens an existing file to read, or creates a new empty file (replacing any file of the
	 * name) to write and read.
	 */
	public DayDBFile(String filename, boolean readOnly) throws Exception {
		this(filename, 0, 0, readOnly);
	}

	/**
	 * As {@link #DayDBFile(String, boolean)}; the site and location ids are written in the header
	 * of a new file. The ids of a file that is read come from its header.
	 */
	public DayDBFile(String filename, int siteid, int locid, boolean readOnly) throws Exception {
		this.siteid = siteid;
		this.locid = locid;
		// A writable file is always created anew, so opening for writing discards any existing
		// file of that name. Nothing here opens an existing file to append to it.
		open(filename, !readOnly, readOnly ? MODE_READ : MODE_READWRITE);
	}

	/**
	 * Opens the file at the address.
	 *
	 * @param create true to create a new empty file, false to open an existing one
	 * @param fileMode {@link #MODE_READ} or {@link #MODE_READWRITE}
	 */
	protected void init(Addressing address, String filename, boolean create, int fileMode) throws Exception {
		this.siteid = address.siteid;
		this.locid = address.locid;
		File f = new File(filename);
		// getParentFile is null for a bare file name, and such a file is made in the working
		// directory.
		if (create && f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		open(filename, create, fileMode);
	}

	private void open(String filename, boolean create, int fileMode) throws Exception {
		if (create) {
			file = new RandomAccessFile(filename, "rw");
			file.setLength(0);
			file.writeInt(MAGIC);
			file.writeByte(CURRENT_VERSION);
			file.writeInt(siteid);
			file.writeInt(locid);
			version = CURRENT_VERSION;
		} else {
			file = new RandomAccessFile(filename, fileMode == MODE_READ ? "r" : "rw");
			// The length is checked before reading so that a short file fails with this message
			// rather than an EOFException. The file is closed before throwing so the handle is not
			// left open.
			if (file.length() < HEADER_LENGTH || file.readInt() != MAGIC) {
				file.close();
				throw new IOException("Not a day data file: " + filename);
			}
			// readByte is signed, so a version byte above 127 reads as negative.
			version = file.readByte();
			siteid = file.readInt();
			locid = file.readInt();
		}
	}

	/**
	 * @return true if the object is of the kind this file holds
	 */
	protected abstract boolean canWrite(WimnetObject obj) throws Exception;

	/**
	 * Reads the body of a record written in the given layout version.
	 */
	protected abstract WimnetObject doRead(int version) throws Exception;

	/**
	 * Writes the body of a record in the current layout version.
	 */
	protected abstract void doWrite(WimnetObject obj) throws Exception;

	/**
	 * Hands the object to the consumer as the kind of object it is.
	 */
	protected abstract void sendToConsumer(WimnetObject obj, VehicleFilter consumer) throws Exception;

	/**
	 * Adds a record at the end of the file.
	 *
	 * @throws IllegalArgumentException if the object is not of the kind this file holds
	 */
	public void write(WimnetObject obj) throws Exception {
		if (!canWrite(obj)) {
			throw new IllegalArgumentException(obj.getClass().getName() + " cannot be written to " + getClass().getName());
		}
		// The caller's read position is saved and restored, so records can be written between
		// reads.
		long position = file.getFilePointer();
		long recordStart = file.length();
		file.seek(recordStart);
		// This length is a placeholder, patched once the size of the body is known.
		file.writeInt(0);
		file.writeLong(obj.getTime());
		doWrite(obj);
		long end = file.getFilePointer();
		file.seek(recordStart);
		// 12 is the length int (4) plus the time long (8), so the stored length counts the body
		// only. For example, a comment record whose body is the flag and a 2-byte writeUTF of "ab"
		// (1 + 2 + 2 bytes) stores 5.
		file.writeInt((int) (end - recordStart - 12));
		// A position inside the header is moved to the first record, so the next read does not
		// parse header bytes as a record.
		if (position < HEADER_LENGTH) {
			position = HEADER_LENGTH;
		}
		file.seek(position);
	}

	/**
	 * Reads the record at the current position and moves to the next one; the object gets the
	 * time of the record and the location id of the file.
	 */
	public WimnetObject read() throws Exception {
		// The file must be positioned at the start of a record; at the end, readInt throws
		// EOFException.
		int size = file.readInt();
		long time = file.readLong();
		long start = file.getFilePointer();
		WimnetObject result = doRead(version);
		result.setTime(time);
		result.setLocId(locid);
		// Seeking by the stored size steps over any body bytes that doRead did not consume, so the
		// next read starts at a record boundary.
		file.seek(start + size);
		return result;
	}

	/**
	 * @return true if there are no more records to read
	 */
	public boolean EOF() throws Exception {
		// max makes a file with only a header count as ended even when the pointer is still inside
		// the header.
		return Math.max(file.getFilePointer(), HEADER_LENGTH) >= file.length();
	}

	/**
	 * @return the number of bytes of records in the file
	 */
	public long length() throws Exception {
		return file.length() - HEADER_LENGTH;
	}

	/**
	 * Moves to a position in the records; 0 is the first record.
	 */
	public void seek(long position) throws Exception {
		// position is a byte offset past the header, not a record index. It must fall on a record
		// start for read to work.
		file.seek(HEADER_LENGTH + position);
	}

	/**
	 * Moves back to the first record.
	 */
	public void reset() throws Exception {
		seek(0);
	}

	/**
	 * @return the last record of the file, or null if there is none; the position is left after
	 * it
	 */
	public WimnetObject lastRec() throws Exception {
		// Every record is stepped over, so the cost grows with the size of the file.
		reset();
		long last = -1;
		while (!EOF()) {
			last = file.getFilePointer();
			int size = file.readInt();
			// Skips the time (8 bytes) and the body without decoding them.
			file.seek(file.getFilePointer() + 8 + size);
		}
		if (last < 0) {
			return null;
		}
		file.seek(last);
		return read();
	}

	public void close() throws Exception {
		file.close();
	}

	/**
	 * Writes all records of this file to another file of the same kind, in ascending order of
	 * the key; records of equal key keep their order.
	 */
	protected void createSortedFile(DayDBFile output, final SortingKey key, WimnetProgressMeter.MeterCounter meter) throws Exception {
		// Every record is held in memory while sorting.
		List<WimnetObject> records = new ArrayList<WimnetObject>();
		reset();
		while (!EOF()) {
			records.add(read());
		}
		// Collections.sort is stable, which keeps records of equal key in file order.
		Collections.sort(records, new Comparator<WimnetObject>() {
			@Override
			public int compare(WimnetObject o1, WimnetObject o2) {
				// Double.compare puts NaN keys after all others and -0.0 before 0.0.
				return Double.compare(key.getValue(o1), key.getValue(o2));
			}
		});
		for (WimnetObject obj : records) {
			output.write(obj);
			if (meter != null) {
				meter.add();
			}
		}
		// The output is closed here and must not be used afterwards. This file stays open,
		// positioned at its end.
		output.close();
	}
}
