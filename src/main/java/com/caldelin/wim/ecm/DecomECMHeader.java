/*
 * Collects the header of a decompressed ECM text file one line at a time: a name line, short blank
 * lines, binary header lines of numeric field ids, and text header lines. lastLineType records
 * which kind of line was added last, so the reader can tell whether the next line continues the
 * same section. getSchema turns the joined binary header tokens into a DecomECMSchema.
 */
package com.caldelin.wim.ecm;

import java.util.StringTokenizer;

public class DecomECMHeader {

    private static final int LINE_TYPE_NONE = -1;
    private static final int LINE_TYPE_BLANK = 0;
    private static final int LINE_TYPE_NAME = 1;
    private static final int LINE_TYPE_BINHEADER = 2;
    private static final int LINE_TYPE_TEXTHEADER = 3;
	
	private String name;
	/**
	 * Fixed capacity: a 51st addBlank call throws ArrayIndexOutOfBoundsException.
	 */
	private String[] blanks = new String[50];
	private int blankIndex = 0;
	private StringBuffer binHeader = new StringBuffer();
	private StringBuffer stringHeader = new StringBuffer();
	private int lastLineType = LINE_TYPE_NONE;
	
	public char HEADER_PROPERTY_DELIMITER = ' ';

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
		lastLineType = LINE_TYPE_NAME;
	}
	public boolean hasName() {
		return name != null;
	}
	public void addBlank(String value) {
		blanks[blankIndex] = value;
		blankIndex++;
		lastLineType = LINE_TYPE_BLANK;
	}
	public String getBlank(int index) {
		return blanks[index];
	}
	public int numberOfBlankLines() {
		return blankIndex;
	}

	public boolean hasBinHeader() {
		return binHeader.length() > 0;
	}
	public boolean lastLineWasBinHeader() {
		return lastLineType == LINE_TYPE_BINHEADER;
	}
	public String getBinHeader() {
		return binHeader.toString();
	}
	public void addBinHeader(String value) {
		// Quotes are removed and a delimiter is appended, so successive lines join into one token
		// stream; "1 2" followed by "3" gives "1 2 3 ".
		binHeader.append(value.replaceAll("\"", ""));
		binHeader.append(HEADER_PROPERTY_DELIMITER);
		lastLineType = LINE_TYPE_BINHEADER;
	}
	
	public boolean hasStringHeader() {
		return stringHeader.length() > 0;
	}
	public boolean lastLineWasStringHeader() {
		return lastLineType == LINE_TYPE_TEXTHEADER;
	}
	public String getStringHeader() {
		return stringHeader.toString();
	}	
	public void addStringHeader(String value) {
		stringHeader.append(value.replaceAll("\"", ""));
		lastLineType = LINE_TYPE_TEXTHEADER;
	}
	
	//TODO allow for other types of schema, such as ones with Metric or USC as an option
	public DecomECMSchema getSchema() {
		String headerLine = binHeader.toString();
		DecomECMSchema result = new DecomECMSchema(ECMLaneConfiguration.DO_NOTHING);
		// Every token has to parse as an int or a NumberFormatException is thrown; an empty binary
		// header gives a schema with no fields.
		StringTokenizer st = new StringTokenizer(headerLine, Character.toString(HEADER_PROPERTY_DELIMITER));
		while (st.hasMoreTokens()) {
			String token = removeQuoteMarks(st.nextToken());
			result.addField(Integer.parseInt(token));
		}
		return result;
	}
	public boolean metricOrUSC() {
		return false;
	}
	/**
	 * Returns the text between a leading quote and the next quote: "\"AB\"C" gives "AB" and "\"\""
	 * gives "". Because addBinHeader already strips quotes, tokens reaching here from getSchema
	 * never start with one.
	 */
	private String removeQuoteMarks(String field) {
		if (field == null)
			return null;
		if (field.length() == 0)
			return field;
		if (field.charAt(0) == '"') {
			StringBuffer result = new StringBuffer();
			int i = 1;
			while (i < field.length()) {
				char nextChar = field.charAt(i);
				if (nextChar != '"') {
					result.append(nextChar);
				} else if (i == 1) {
					return "";
				} else
					return result.toString();
				i++;
			}
			return result.toString();
		} else
			return field;
	}
	
}
