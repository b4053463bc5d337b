/*
 * Parses the header record of the binned count format and holds the results. The record holds 40
 * bytes of site text split on zero bytes and 40 bytes of date data, converted into start and end
 * times. Five pairs follow, each a bin count byte and a 12-character name, then an optional serial
 * block and four 24-byte lane descriptions. The last step is a bounded scan for a 60 marker byte.
 * read expects the reader to sit just after the 0x01 type byte; until read is called, the public
 * fields stay null or empty.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.TimeUtils;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;

class IRDTCC540HeaderRec {
	public IRDTCC540HeaderRec() {
	}
	public String[] site;
	public String fileSpeed;
	public String fileAxle;
	public String fileLength;
	public String fileGap;
	public String fileHead;
	public int binsSpeed;
	public int binsAxle;
	public int binsLength;
	public int binsGap;
	public int binsHead;
	public int LANES = 4;

	/**
	 * LANES sizes this array, but read always fills exactly four entries.
	 */
	public String[] laneInfo = new String[LANES];
	/**
	 * Holds a single null entry unless a 0x03 serial block was read.
	 */
	public String[] serialInfo = new String[1];
	public long[] dateInfo = new long[2];
	public long actualDateStart;
	public long actualDateEnd;

	/**
	 * Multiplier that turns a date tick count into milliseconds in readDateInfo.
	 */
	private static double MSEC_PER_TICK = 1318.359375;

	private static long EPOCH_RSA = 879411762000L;
	private static long EPOCH_USA = 867283200000L;

	private static long EPOCH = EPOCH_USA;

	public void debug() {
		for (int i = 0; i < site.length; i++)
			System.out.println("\"" + site[i] + "\"");
		System.out.println("Dates  " + dateInfo[0] + " " + dateInfo[1] + " = " + (dateInfo[1] - dateInfo[0]));
		System.out.println("Dates  " + TimeUtils.simpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(actualDateStart)) + " "
				+ TimeUtils.simpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(actualDateEnd)));
		System.out.println("Speed  " + binsSpeed + " \"" + fileSpeed + "\"");
		System.out.println("Axle   " + binsAxle + " \"" + fileAxle + "\"");
		System.out.println("Length " + binsLength + " \"" + fileLength + "\"");
		System.out.println("Gap    " + binsGap + " \"" + fileGap + "\"");
		System.out.println("Head   " + binsHead + " \"" + fileHead + "\"");

		System.out.println("SERIAL " + serialInfo[0]);
		for (int i = 0; i < laneInfo.length; i++)
			System.out.println("LANE " + laneInfo[i]);
		System.out.println("------------------ ");
	}

	public void read(RandomAccessFile reader) throws Exception {
		// Kept so the marker scan can stop after 292 header bytes.
		long startHeaderFP = reader.getFilePointer();

		site = readSiteInfo(reader);
		readDateInfo(reader);

		binsSpeed = reader.read();
		fileSpeed = readString(reader, 12).trim();

		binsAxle = reader.read();
		fileAxle = readString(reader, 12).trim();

		binsLength = reader.read();
		fileLength = readString(reader, 12).trim();

		binsGap = reader.read();
		fileGap = readString(reader, 12).trim();

		binsHead = reader.read();
		fileHead = readString(reader, 12).trim();

		// A 0x03 byte introduces 31 serial bytes, and only the first 20 of them are decoded; any
		// other value is consumed and ignored.
		int nextId = reader.read();
		if (nextId == 0x03)
			serialInfo = readSerialInfo(reader);

		// Each lane block is preceded by one byte that is read and discarded.
		reader.read();
		laneInfo[0] = readLaneInfo(reader);
		reader.read();
		laneInfo[1] = readLaneInfo(reader);
		reader.read();
		laneInfo[2] = readLaneInfo(reader);
		reader.read();
		laneInfo[3] = readLaneInfo(reader);

		// search forward for the next marker byte (60), giving up
		// once 292 bytes of the header have been consumed

		int value = reader.read();
		// If 60 is never found, read returns at end of file or at the 292-byte limit, without the
		// extra read below. The equality test works because every byte read before that point
		// moves the pointer by one.
		while (value != 60) {
			if (value == -1)
				return;
			value = reader.read();

			if ((reader.getFilePointer() - startHeaderFP) == 292) // > the
				// header
				// length
				return;
		}

		// Read added byte
		reader.read();
	}

	public long getTime() {
		return actualDateStart;
	}

	/**
	 * Each byte becomes a char with sign extension, so a byte above 127 becomes a char from U+FF80
	 * to U+FFFF.
	 */
	public String readString(RandomAccessFile reader, int length) throws Exception {
		byte data[] = new byte[length];
		reader.read(data);

		char result[] = new char[data.length];

		for (int i = 0; i < data.length; i++)
			result[i] = (char) data[i];

		return new String(result);
	}

	private String[] readSerialInfo(RandomAccessFile reader) throws Exception {
		byte res1[] = new byte[20];
		byte res2[] = new byte[11];
		reader.read(res1);
		reader.read(res2);

		// res2 is read only to move past its 11 bytes.
		return produceNullTerminatedStrings(res1);
	}

	private String readLaneInfo(RandomAccessFile reader) throws Exception {
		byte res1[] = new byte[24];
		reader.read(res1);

		// Keeps only the text before the first zero byte, with surrounding spaces trimmed.
		return produceNullTerminatedStrings(res1)[0];
	}

	private String[] readSiteInfo(RandomAccessFile reader) throws Exception {
		byte res1[] = new byte[40];
		reader.read(res1);

		return produceNullTerminatedStrings(res1);
	}

	private void readDateInfo(RandomAccessFile reader) throws Exception {
		byte res1[] = new byte[40];
		reader.read(res1);

		// The first 4 bytes give the start tick count and the next 4 the end, both big-endian;
		// the other 32 bytes are unused.
		dateInfo[0] = ByteUtils.convertMotorolaToIntel(res1[3], res1[2], res1[1], res1[0]);
		dateInfo[1] = ByteUtils.convertMotorolaToIntel(res1[7], res1[6], res1[5], res1[4]);

		// A tick count of 1000 gives 1000 * 1318.359375 = 1318359.375 ms; after EPOCH is added,
		// the cast drops the .375.
		actualDateStart = (long) (dateInfo[0] * MSEC_PER_TICK + EPOCH);
		actualDateEnd = (long) (dateInfo[1] * MSEC_PER_TICK + EPOCH);
	}

	/**
	 * Splits data on zero bytes and trims each piece, and runs of zeros give empty strings. For
	 * example, "AB" followed by 38 zeros in a 40-byte field gives "AB" plus 37 empty strings.
	 */
	private String[] produceNullTerminatedStrings(byte[] data) throws Exception {
		ArrayList<String> strings = new ArrayList<>();
		int pos = 0;

		while (pos < data.length) {
			StringBuffer sb = new StringBuffer();
			pos += produceNullTerminatedString(data, pos, sb);
			pos++;
			strings.add(sb.toString());
		}

		String result[] = new String[strings.size()];
		for (int i = 0; i < strings.size(); i++)
			result[i] = strings.get(i).trim();

		return result;
	}

	/**
	 * Appends bytes from pos until a zero byte or the end of data, then returns how many were
	 * appended; the caller adds 1 to step over the zero.
	 */
	private int produceNullTerminatedString(byte[] data, int pos, StringBuffer sb) {
		int start = pos;
		while (data[pos] != 0) {
			sb.append((char) data[pos]);
			pos++;
			if (pos == data.length)
				break;
		}
		return pos - start;
	}

}
