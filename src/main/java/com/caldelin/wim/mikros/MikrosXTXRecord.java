package com.caldelin.wim.mikros;

import com.wellalin.traffic.common.TimeUtils;

import java.text.SimpleDateFormat;

/**
 * Base class of the records of a Mikros XTX file.
 */
public abstract class MikrosXTXRecord {

	/**
	 * Vehicle data.
	 */
	public static final int DLI_VEHICLE_DATA = 10;
	
	/**
	 * Vehicle data with axle spacings; a vehicle with n axles has n-1 spacings.
	 */
	public static final int DLI_VEHICLE_AXLE_SPACING = 11;

	/**
	 * Vehicle data with the mass of every axle.
	 */
	public static final int DLI_VEHICLE_WEIGH = 12;

	/**
	 * Vehicle data with axle masses and axle spacings.
	 */
	public static final int DLI_VEHICLE_MASS_AXLE = 13;

	/**
	 * Vehicle data with axle masses from two sensors and axle spacings.
	 */
	public static final int DLI_VEHICLE_2_SENSOR_MASS_AXLE = 14;

	/**
	 * Classification summary.
	 */
	public static final int DLI_CLASSIFICATION_SUMMARY = 90;

	/**
	 * Speed summary.
	 */
	public static final int DLI_SPEED_SUMMARY = 91;
	
	/**
	 * Marks the first line of a header; interpret maps it to MikrosXTXHeader.
	 */
	public static final String DLI_HEADER_START = "V0";
	public static final String DLI_HEADER_END = "H9";

	protected MikrosXTXFileReader.MikrosXTXHeader header;
	
	
	// ************************************* ABSTRACT ****************************** //
	/**
	 * raise exception if not applicable to the record type.
	 * @param line the raw data
	 * @param recordType the numeric record type
	 * @param formats the shared date formats
	 * @throws Exception if the line can't be interpreted
	 */
	protected abstract void doInterpret(String line, String recordType, FORMATS formats) throws Exception;
	
	/**
	 * Records read their layout, such as class count and durations, from the file header.
	 */
	private void setHeader(MikrosXTXFileReader.MikrosXTXHeader header) {
		this.header = header;
	}
	
	// ************************************* FACTORY ******************************* //
	/**
	 * Date formats, reused because they are relatively expensive to create.
	 */
	public static class FORMATS {
		public final SimpleDateFormat sdfDate = TimeUtils.simpleDateFormat("yyMMdd");
		public final SimpleDateFormat sdfTime = TimeUtils.simpleDateFormat("HHmmss");
	}
	
	/**
	 * A single static instance serves every record that interpret creates.
	 */
	private static FORMATS formats = new FORMATS();

	/**
	 * @param next the data line
	 * @param header the header of the file
	 * @return the interpreted record, or null if the record type is not supported
	 * @throws Exception if the line can't be interpreted
	 */
	public static MikrosXTXRecord interpret(
			String next,
			final MikrosXTXFileReader.MikrosXTXHeader header) throws Exception {
		// For example, "  12 ..." gives the identifier "12 ".
		String DLI = MikrosXTXRecord.getDLI(next);
		int recType = MikrosXTXRecord.numericRecordType(DLI);
		MikrosXTXRecord record = null;

		// A value of -1 means the first two characters are not a number. Among those lines, only
		// ones starting with V0 produce a record.
		switch (recType) {
			case -1 :
				if (DLI.startsWith(DLI_HEADER_START))
					record = new MikrosXTXFileReader.MikrosXTXHeader();
				break;
			case DLI_VEHICLE_DATA :
				record = new MikrosXTXVehicleRecord();
				break;
			case DLI_VEHICLE_AXLE_SPACING :
				record = new MikrosXTXVehicleRecord();
				break;
			case DLI_VEHICLE_WEIGH :
				record = new MikrosXTXVehicleRecord();
				break;
			case DLI_VEHICLE_MASS_AXLE :
				record = new MikrosXTXVehicleRecord();
				break;
			case DLI_VEHICLE_2_SENSOR_MASS_AXLE :
				record = new MikrosXTXVehicleRecord();
				break;
			// Type 91 and any other number not listed here leave the record null, so interpret
			// returns null for them.
			case DLI_CLASSIFICATION_SUMMARY :
				record = new MikrosXTXSummaryRecord();
				break;
		}
		if (record != null) {
			record.setHeader(header);
			// The type is passed as text, so 10 becomes "10", and subclasses parse it back with
			// numericRecordType.
			record.doInterpret(next, Integer.toString(recType), formats);
			return record;
		}
		else {
			return null;
		}
	}
	
	// ******************************* STATIC HELPER ONLY ***************************** //
	/**
	 * <li>Skips leading whitespace of the data line.
	 * <li>Extracts the 3 character data line identifier
	 * @param line String containing the data line to determine the DLI for
	 * @return String the 3 character DLI, or the whole line if it is shorter
	 */
	public static String getDLI(String line) {
		// An empty line, or one made only of whitespace, is returned whole by the catch block.
		int index = 0;
		while (index < line.length() && Character.isWhitespace(line.charAt(index))) {
			index++;
		}
		try {
			return line.substring(index, index + 3);
		}
		catch (Exception ex) {
			// Lines with fewer than 3 characters after the leading whitespace come back whole.
			return line;
		}
	}
	
	/**
	 * Converts the first two characters of the DLI to a number
	 * @param DLI String containing the data line identifier
	 * @return int the decimal value of the first two characters, or -1 if not numeric
	 */
	protected static int numericRecordType(String DLI) {
		try {
			// For example, "12 " gives 12, while "V0 " or a one-character identifier gives -1.
			return Integer.parseInt(DLI.substring(0, 2));
		}
		catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Convenience method for writing or other operations.
	 * @param DLI
	 * @return the DLI followed by a space
	 */
	protected String pad(int DLI){
		// For example, pad(90) gives "90 ". This matches the padded form used as a header key.
		return DLI + " ";
	}

	/**
	 * Convenience method for writing or other operations
	 * @param DLI
	 * @return the DLI padded to 3 characters if it has 2
	 */
	protected static String pad(String DLI){
		// A two-character identifier such as "H9" becomes "H9 ". Any other length is returned
		// unchanged.
		if (DLI.length() == 2)
			return DLI + " ";
		else
			return DLI;
	}
}
