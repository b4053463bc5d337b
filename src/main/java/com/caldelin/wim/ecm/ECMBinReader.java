/*
 * Decodes ECM Hestia memory files: a 16-line text header followed by a body of hex-character
 * pairs, in which spaces and line breaks are ignored and a lowercase letter stands for a run of
 * '0' characters. The header is read first into an ECMBinHeader, which then supplies the storage
 * schema and the unit flag. The inner reader expands the body one character at a time and feeds
 * pairs to an ECMCachedRecord until that record reports its end marker; the record is then turned
 * into an ECMRecord. After a decoding failure the reader skips ahead to the next end marker and
 * carries on. Static helpers wrap the same path for loading records from a file, reading
 * header-only metadata and converting to Card 7 output through FHWAC7Writer.
 */
package com.caldelin.wim.ecm;

import com.caldelin.wim.fhwa.FHWAC7Writer;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads ECM proprietary binary format.
 */
public class ECMBinReader extends TrafficFileDecoder {
	/**
	 * Fills in the inherited info object that describes this decoder: binary format, support for
	 * tabular metadata, and ECMStatusRecord as the vendor code class.
	 */
	public ECMBinReader() {
		super.getInfo().dataTypes.setWIMStandardProperties(false);
		super.getInfo().key = "ecm_b";
		super.getInfo().description = "ECM Hestia Mem Only";
		super.getInfo().setVendor(EquipmentVendor.ECM);
		super.getInfo().device = "Hestia";
		super.getInfo().setFormatAsBinary();
		super.getInfo().setChannel(1, 8);
		super.getInfo().canExtractTabularMetaData = true;
		super.getInfo().vendorCodeClassname = ECMStatusRecord.class.getName();

	}

	/**
	 * The lane configuration comes from the site's ecmlaneconfig logger property and is decoded
	 * before the header, so the header can build its schema from it. All records are loaded with
	 * no date window and no error list, then passed on bound to locations by channel alone.
	 */
	public void doProduce(String address) throws Exception {
		List<ECMRecord> records = new ArrayList();
		String configVal = getSite().getLoggerProperty("ecmlaneconfig");
		ECMLaneConfiguration config = ECMLaneConfiguration.fromDbKey(configVal);
		ECMBinHeader header = new ECMBinHeader(config);
		loadRecords(new File(address), header, records, null);
		super.goForwardVehicleRecordBuilder(records,
				TrafficFileDecoder.LocationBindingMethod.ChannelOnly);
	}

	/*
	 * *** READING METHODS ****
	 */
	public static void loadRecords(File f, ECMBinHeader resultHeader,
			List<ECMRecord> resultRecords,
			List<MalformedRecordException> resultErrors) throws Exception {
		// Loads every record. The window from 0 to Long.MAX_VALUE accepts any time, and a limit of
		// -1 is never reached because the counter starts at zero and only increases.
		loadRecords(f, resultHeader, resultRecords, resultErrors, 0,
				Long.MAX_VALUE, -1);
	}

	/**
	 * Stops after maxNumber decoded records; errors are not collected.
	 */
	public static void loadRecords(File f, ECMBinHeader resultHeader,
			List<ECMRecord> resultRecords, int maxNumber) throws Exception {
		loadRecords(f, resultHeader, resultRecords, null, 0, Long.MAX_VALUE,
				maxNumber);
	}

	/**
	 * Keeps only records whose time lies between fromDate and toDate inclusive, and stops reading
	 * at the first record later than toDate.
	 */
	public static void loadRecords(File f, ECMBinHeader resultHeader,
			List<ECMRecord> resultRecords, long fromDate, long toDate)
			throws Exception {
		loadRecords(f, resultHeader, resultRecords, null, fromDate, toDate, -1);
	}

	public static void loadRecords(File f, ECMBinHeader resultHeader,
			List<ECMRecord> resultRecords,
			List<MalformedRecordException> resultErrors, long fromDate,
			long toDate, int maxNumber) throws Exception {
		// The file is opened as characters and closed in finally whether or not decoding fails.
		// Decoding runs on a fresh instance because this method is static.
		BufferedReader reader = new BufferedReader(new FileReader(f));
		try {
			ECMBinReader binReader = new ECMBinReader();
			binReader.loadRecords(reader, resultHeader, resultRecords,
					resultErrors, fromDate, toDate, maxNumber);
		} finally {
			reader.close();
		}
	}

	public List<ECMRecord> decodeLine(String memLine, DecomECMSchema laneConfig)
			throws Exception {
		return null;
	}

	/**
	 * Reads the header into resultHeader, then decodes the body record by record. maxNumber counts
	 * every decoded record, including those skipped for falling before fromDate, so with a limit
	 * of 10 the loop ends after the tenth record even if fewer were kept.
	 */
	public void loadRecords(BufferedReader br, ECMBinHeader resultHeader,
			List<ECMRecord> resultRecords,
			List<MalformedRecordException> resultErrors, long fromDate,
			long toDate, int maxNumber) throws Exception {
		// Upper bound on the hex-parsable pairs tested while looking for the next end marker after
		// an error; past it the original exception is rethrown.
		int MAX_BYTES_TO_GET_BACK_ON_RAILS = 400;// if there are number of
													// rubbish before the end
													// character

		int crashes = 0;
		int vehs = 0;
		readHeader(br, resultHeader);
		// With a null record list only the header is wanted, so the body is never touched.
		if (resultRecords == null)// reading only metadata
			return;
		// The schema depends on the header just read, so it can only be built after readHeader.
		DecomECMSchema schema = resultHeader.buildStorageSchema();
		ECMCachedRecord cachedRec = new ECMCachedRecord();

		// The body reader shares the BufferedReader, which is already past the 16 header lines.
		ECMCompressedMEMFileReader reader = new ECMCompressedMEMFileReader(br);
		while (reader.ready()) {
			try {
				// Each push takes two characters after zero-run expansion; ECMCachedRecord decides
				// by position whether they are hex or decimal digits.
				String nextValue = reader.read2Chars();
				// push returns false once the end marker of the record is read
				if (cachedRec.push(nextValue) == false) {
					ECMRecord rec = cachedRec.toVehicle(schema, resultHeader
							.metricOrUSC());
					long t = rec.getTime();
					if (t >= fromDate) {
						if (t > toDate) // stop there the rest of file is q\b
							break;
						resultRecords.add(rec);
					}
					vehs++;
					if (vehs == maxNumber) {
						break;
					} else {
						// A new cache is needed for each record, because an old one would keep
						// counting past its end marker and throw.
						cachedRec = new ECMCachedRecord();
					}

				}
			} catch (Exception ex) {
				crashes++;
				if (ex instanceof MalformedRecordException) {
					MalformedRecordException mre = (MalformedRecordException) ex;
					// pos counts raw characters taken from the stream, padding included, so it
					// locates the failure in the file.
					mre.pos = reader.pos();
					mre.crashes = crashes;
					if (resultErrors != null)
						resultErrors.add(mre);
				}
				// Any exception triggers resynchronisation, not only malformed ones, but only
				// MalformedRecordException is recorded. findEndRecord consumes input up to and
				// past the next end marker.
				switch (reader.findEndRecord(MAX_BYTES_TO_GET_BACK_ON_RAILS)) {
				case 0:// end-of-file
					return;
				case 1:// exceeded limit
					// Rethrows the exception that started the search, which aborts the file.
					throw ex;
				case 2:// found end of record
					// The partial record is dropped and decoding restarts just after the marker.
					cachedRec = new ECMCachedRecord();
					break;
				}
			}
		} // end while
	}

	/***************************************************************************
	 * HEADER READING
	 */
	private static void readHeader(BufferedReader br, ECMBinHeader result)
			throws Exception {
		// The header is exactly 16 lines. When a line is missing, throwFatalError receives i + 1,
		// the 1-based position of that line.
		String[] strings = new String[16];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = br.readLine();
			if (strings[i] == null) {
				throwFatalError(i + 1, null, "Header is corrupt");
			}
		}
		result.addData(strings);
	}

	public static ECMBinHeader readHeader(File file) throws Exception {
		// The DO_NOTHING lane configuration is enough here because only header values are needed.
		ECMBinHeader header = new ECMBinHeader(ECMLaneConfiguration.DO_NOTHING);
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			readHeader(reader, header);
		} finally {
			reader.close();
		}
		return header;
	}

	public TrafficMonitoringStation createStation(File file)
			throws java.lang.Exception {
		ECMBinHeader header = readHeader(file);
		TrafficMonitoringStation result = header.toStation();
		return result;
	}

	/**
	 * The collection date is taken from the file name, not from the file contents.
	 */
	public long getDate(File f) throws Exception {
		StatisticalFileNamingConvention sfnc = new StatisticalFileNamingConvention();
		sfnc.fromWIMFile(f.getName());
		return sfnc.getWIMCollectionYMD().getTimeInMillis();
	}

	public String[] getTabularMetaDataHeader(String language) {
		String[] result = new String[] { "CPU Number",
				"Collected Date",
				"Description",
				"First Vehicle"
		};
		return result;
	}

	public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session)
			throws Exception {
		// Builds one metadata row whose fields follow the column order of
		// getTabularMetaDataHeader: CPU number and date from the file name, description and
		// first-vehicle time from the header.
		ECMBinHeader header = readHeader(session.getCurrentFile());
		StatisticalFileNamingConvention sfnc = new StatisticalFileNamingConvention();
		sfnc.fromWIMFile(session.getCurrentFile().getName());
		MetaDataFieldList result = new MetaDataFieldList(Integer.toString(sfnc.CPUNumber), 1, 3);
		result.setDateField(sfnc.getWIMCollectionYMD().getTimeInMillis());
		result.setField(2, header.getDescription());
		result.setField(3, new Date(header.getFirstVehicleTime()));
		return result;
	}

	public static ProducedDataResult convertToCard7(
			TrafficMonitoringStation station, File inFile, File c7Filename,
			boolean useTimeField) throws Exception {
		// Chains a fresh decoder into an FHWAC7Writer that writes to c7Filename, so produce()
		// decodes inFile and hands records straight to the writer. The decoder is closed in
		// finally.
		FHWAC7Writer c7Writer = new FHWAC7Writer();
		ECMBinReader wimFileReader = new ECMBinReader();
		try {
			c7Writer.setAddress(c7Filename);
			c7Writer.setUseNonStandardTimeField(useTimeField);
			c7Writer.init(station);
			wimFileReader.init(station);

			wimFileReader.join(c7Writer);
			wimFileReader.setAddress(inFile.getAbsolutePath());

			ProducedDataResult result = wimFileReader.produce();
			return result;
		} finally {
			wimFileReader.close();
		}
	}

	/********************************************************************************
	 */
	private class ECMCompressedMEMFileReader {
		/**
		 * Value that nextValue takes once input is exhausted; ready() tests against it.
		 */
		private int THE_END = -1;

		/**
		 * Record end byte 0x21, compared with a hex-parsed pair.
		 */
		private int END_MARKER = 33;

		private BufferedReader reader;

		/**
		 * Zeros still owed from the last run letter.
		 */
		private int zerosToUnpack = 0;

		/**
		 * One-character lookahead holding the value the next read() returns.
		 */
		private int nextValue = THE_END;

		/**
		 * Raw characters taken from the underlying reader, padding included.
		 */
		private int pos;

		public ECMCompressedMEMFileReader(BufferedReader reader)
				throws Exception {
			this.reader = reader;
			// Primes the lookahead so that ready() is correct before the first read.
			updateNextValue();
		}

		public int pos() {
			return pos;
		}

		public boolean ready() throws Exception {
			return nextValue != THE_END;
		}

		public char read() throws Exception {
			char result = (char) nextValue;
			updateNextValue();
			return result;
		}

		public String read2Chars() throws Exception {
			StringBuilder result = new StringBuilder();
			result.append(read());
			result.append(read());
			return result.toString();
		}

		/**
		 * Consumes one character but only peeks at the next, so a hex pair can be tested at every
		 * single-character offset.
		 */
		public String read1Chars() throws Exception {
			StringBuilder result = new StringBuilder();
			result.append(read());
			result.append((char) nextValue);
			return result.toString();
		}

		public int readByte() throws Exception {
			String c = read2Chars();
			return Integer.parseInt(c, 16);

		}

		public int readByteOneAtATime() throws Exception {
			String c = read1Chars();
			return Integer.parseInt(c, 16);
		}

		/**
		 * Produces the next expanded character: owed zeros come first, then the next raw character
		 * that is not padding. A letter from a to z becomes that many '0' characters; for example,
		 * 'c' yields '0' now and two more on the following calls.
		 */
		private void updateNextValue() throws Exception {
			if (zerosToUnpack > 0) {
				zerosToUnpack--;
				nextValue = '0';
			} else if (reader.ready() == false)
				nextValue = THE_END;
			else {
				int d;
				// Spaces and line breaks are skipped. If the stream ends while skipping, input is
				// finished.
				for (d = doRead(); isPadding(d); d = doRead())
					if (reader.ready() == false) {
						nextValue = THE_END;
						return;
					}

				zerosToUnpack = unPackZeros(d);
				if (zerosToUnpack > 0) {
					nextValue = '0';
					zerosToUnpack--;
				} else
					nextValue = d;
			}
		}
		private boolean isPadding(int d) {
			return d == ' ' || d=='\r' || d=='\n';
		}
		
		private int unPackZeros(int aByte) {
			// Letters 'a' to 'z' map to run lengths 1 to 26; any other character is taken
			// literally.
			if (aByte > '`' && aByte < '{')
				return aByte - 'a' + 1;
			else
				return 0;
		}

		/**
		 * Returns 0 at end of input, 1 once more than MAX_NUMBER hex-parsable pairs have been
		 * tested, or 2 after the end marker. Pairs that fail to parse are not counted toward the
		 * limit.
		 */
		public int findEndRecord(int MAX_NUMBER) {
			int numberOfAttempts = 0;
			int b = -1;
			while (b != END_MARKER) {
				try {
					if (ready() == false)
						return 0;
				} catch (Exception ex) {
					return 1;// tutto a rotoli
				}
				try {
					b = readByteOneAtATime();
					numberOfAttempts++;
				} catch (Exception ex) {
				}
				if (numberOfAttempts > MAX_NUMBER)
					return 1;

			}// while
			try {// qualche volta l'ultimo byte manca
				// Consumes the marker's second character so that the next record starts after it.
				// A parse failure on the peeked character is ignored.
				readByteOneAtATime();
			} catch (Exception e) {
			}
			return 2;
		}

		/**
		 * Every raw character passes through here, which keeps pos in step with the stream.
		 */
		private int doRead() throws Exception {
			pos++;
			return reader.read();
		}

	}// reader
	

	

}
