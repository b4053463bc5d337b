package com.wellalin.traffic.codecs.timemark;

import com.wellalin.traffic.common.TimeUtils;

import java.util.GregorianCalendar;

/**
 *  Helper class, will parse a line from a comma-separated text file into all its fields, or into vehicle strike records.
 *
 *
 */
public class TMVehicleRecordFieldParser {

	protected final int VEHICLE_ID = 0;

	protected final int VEHICLE_AB = 1;  //  Vehicle in direction 'A' or 'B'
	protected final int VEHICLE_DATE = 2; // or date might be its own column
	protected final int VEHICLE_TIME = 3; // or time...
	protected final int VEHICLE_DATETIME = 4; // or date and time might appear in one column, separated by space
	protected final int VEHICLE_NUMAXLES = 5;
	protected final int VEHICLE_AXLE_SPACINGS = 6;
	protected final int VEHICLE_RULE = 7;
	protected final int VEHICLE_CLASS = 8;
	protected final int VEHICLE_SPEED = 9;
	protected final int VEHICLE_SPEED_10KMHR = 10;
	protected final int VEHICLE_GAP = 11;
	protected final int VEHICLE_HEADWAY = 12;
	protected final int VEHICLE_SPACING_DM = 13;
	protected final int VEHICLE_ACCELERATION = 14;
	
	private final int AXLE_INDEX_OFFSET = 20; // initial offset for axle strike types
	
	protected final int AXLE_ASTRIKE = AXLE_INDEX_OFFSET + 1;
    protected final int AXLE_BSTRIKE = AXLE_INDEX_OFFSET + 2;
    protected final int AXLE_CSTRIKE = AXLE_INDEX_OFFSET + 3;
    protected final int AXLE_DSTRIKE = AXLE_INDEX_OFFSET + 4;
    protected final int AXLE_TRAVELTIME = AXLE_INDEX_OFFSET + 5;
    protected final int AXLE_TIMEBETWEENAXLES = AXLE_INDEX_OFFSET + 6;

	
    private int numberOfFields = 0;
    public int[] index = new int[100];
    
    /** used to add the next field type to the index, that is, we need to know the order of individual fields in the text line
     *
     * @param fieldId One of the identifiers like VEHICLE_ID, VEHICLE_AB.
     */
    public void addField(int fieldId)
    {
    	// Columns are mapped in the order of the calls; more calls than index.length throws
    	// ArrayIndexOutOfBoundsException.
    	index[numberOfFields] = fieldId;
    	numberOfFields++;
    }
    
    /**
     * True means the day comes before the month in dates.
     */
    private boolean DDMM_or_MMDD = false;
    
    public void setDateFormat(boolean DDMM_or_MMDD) {
    	this.DDMM_or_MMDD = DDMM_or_MMDD;
    }
    
    /** Parses fields of one line from input text file and adds the parsed result to a vehicle record or the number of strikes on a vehicle record
     *
     * @return the new vehicle record, or else the axle strike record added to lastVehicleRecord
     * @throws Exception
     */
    public Object parseVehicleOrAxle(String[] fields,
    		TimeMarkVehicleRecord lastVehicleRecord, TimeMarkFile file) throws Exception
    {    	
    	TimeMarkVehicleRecord vehicleRec = null;
    	TimeMarkVehicleRecord.TimeMarkAxleStrikeRecord strikeRec = null;
    	
		// Null fields come from empty columns in split and are skipped, so an empty column leaves
		// its record field unset.
		for(int fileColumnId = 0; fileColumnId < fields.length; fileColumnId++) {
			if(fields[fileColumnId] != null) {
				if(fileColumnId < numberOfFields) {
					// Ids below 20 are vehicle fields; ids from 21 up are axle strike fields added
					// to the previous vehicle.
					if(index[fileColumnId] < AXLE_INDEX_OFFSET) {
						if(vehicleRec == null) {
				    	    vehicleRec = new TimeMarkVehicleRecord(file);
						}
						
						parseVehicleFieldType(index[fileColumnId], fields[fileColumnId], vehicleRec);
					} else {
						if(strikeRec == null) {
							// Throws a NullPointerException when a strike line comes before any
							// vehicle line, since lastVehicleRecord is then null.
							strikeRec = lastVehicleRecord.addAxleStrike();
						}
						
						parseAxleStrikeFieldType(index[fileColumnId], fields[fileColumnId], strikeRec);
					}
				} else {
					// Columns beyond the mapped ones are taken as axle spacings numbered from 0;
					// this needs a vehicle field earlier on the same line.
					int axleId = fileColumnId - numberOfFields;
					vehicleRec.setAxleSpacing(axleId, Double.parseDouble(fields[fileColumnId]));					
				}
			}					
		}
		
		// A vehicle wins when a line holds both kinds of field; the caller tells them apart by
		// type.
		return vehicleRec != null ? vehicleRec : strikeRec;
    }

    /** Depending on the current field type (those predefined as fieldType parameter values in this class),
     *  performes parsing on the field text and adds the parsed value to the parsed vehicle record
     *
     * @throws Exception
     */
	private void parseVehicleFieldType(int fieldType, String field,
			TimeMarkVehicleRecord record) throws Exception {
		switch (fieldType) {
		case VEHICLE_ID:
			record.vehicleId = Integer.parseInt(field);
			break;
		case VEHICLE_AB:
			record.chDir = field;
			break;
		case VEHICLE_DATE:
			record.setDate(parseDate(field));
			break;
		case VEHICLE_TIME:
			record.setTime(parseTime(field));
			break;
		case VEHICLE_DATETIME:
			int pos = field.indexOf(' ');
			// Needs a single space between date and time; with none, pos is -1 and substring
			// throws.
			record.setDate(parseDate(field.substring(0, pos)));
			record.setTime(parseTime(field.substring(pos + 1)));
			break;
		case VEHICLE_NUMAXLES:
			record.setNumAxles(Integer.parseInt(field));
			break;
		case VEHICLE_AXLE_SPACINGS:
			String[] axlesSpacingsString = TMVehicleRecordFieldParser.split(field, ',', '"');
			double[] axlesSpacings = new double[axlesSpacingsString.length];
			for(int i = 0; i < axlesSpacings.length; i++) {
				axlesSpacings[i] = Double.parseDouble(axlesSpacingsString[i]);
			}
			record.setAxleSpacing(axlesSpacings);
			break;
		case VEHICLE_RULE:
			record.rule = Integer.parseInt(field);
			break;
		case VEHICLE_CLASS:
			record.vehClass = Integer.parseInt(field);
			break;
		case VEHICLE_SPEED:
			record.speed = Double.parseDouble(field);
			break;
		case VEHICLE_SPEED_10KMHR:
			// This column holds speed in tenths, e.g. 653 becomes 65.3.
			record.speed = Double.parseDouble(field) / 10.0;
			break;
		case VEHICLE_GAP:
			record.gap = Double.parseDouble(field);
			break;
		case VEHICLE_ACCELERATION:
			record.acceleration = Double.parseDouble(field);
			break;
		default:
			break;
		}
	}
	
	/** When reading a file with individual axle strikes (instead of vehicle records),
	 *  this method parses the current field text depending on the field's type that was set when reading the header.
	 */
	private void parseAxleStrikeFieldType(int fieldType, String field,
			TimeMarkVehicleRecord.TimeMarkAxleStrikeRecord result) {
		switch (fieldType) {
		case AXLE_ASTRIKE:
			// Expects a fixed 10-character date such as "08/01/2010", then one separator, then the
			// time.
			result.strikeTimes[0] = parseDate(field.substring(0, 10)) + parseTime(field.substring(11));
			break;
		case AXLE_BSTRIKE:
			result.strikeTimes[1] = parseDate(field.substring(0, 10)) + parseTime(field.substring(11));
			break;
		case AXLE_CSTRIKE:
			result.strikeTimes[2] = parseDate(field.substring(0, 10)) + parseTime(field.substring(11));
			break;
		case AXLE_DSTRIKE:
			result.strikeTimes[3] = parseDate(field.substring(0, 10)) + parseTime(field.substring(11));
			break;
		case AXLE_TRAVELTIME:
			result.travelTime = Integer.parseInt(field);
			break;
		case AXLE_TIMEBETWEENAXLES:
			result.timeBetweenAxles = Integer.parseInt(field);
			break;
		default:
			break;
		}
	}

	private long parseDate(String field) {
		String[] dateParts = field.split("/");
		int Year = Integer.parseInt(dateParts[2]);
		// The year is always the third part; only day and month swap with the date format.
		int Month = DDMM_or_MMDD ? Integer.parseInt(dateParts[1]) : Integer.parseInt(dateParts[0]);
		int Day = DDMM_or_MMDD ? Integer.parseInt(dateParts[0]) : Integer.parseInt(dateParts[1]);
	
		GregorianCalendar gc = TimeUtils.newCalendar(Year, Month - 1, Day); // Month integer is 0-based
		
		return gc.getTimeInMillis();
	}

	private long parseTime(String field) {
		String[] timeParts = field.split(":");
		
		int secs = 0; 
		int msecs = 0;
		// Seconds may carry a fraction; only its first three digits are kept, so "22.3481" gives
		// 348 ms, while a shorter fraction like ".5" is padded with zeros and read as 500 ms.
		int decimalForMSec = timeParts[2].indexOf('.');
		if(decimalForMSec > -1) {
			secs = Integer.parseInt(timeParts[2].substring(0, decimalForMSec));
			String msecStr = timeParts[2].substring(decimalForMSec + 1);
			if(msecStr.length() == 3) {
				msecs = Integer.parseInt(msecStr);
			} else {
			    msecs = Integer.parseInt((msecStr + "00").substring(0, 3));
			}
		} else {
			secs = Integer.parseInt(timeParts[2]);
		}
		
		// Time of day in milliseconds, e.g. 00:07:22.348 gives 442348, added to the date's
		// midnight value.
		return Integer.parseInt(timeParts[0]) * TimeUtils.MSEC_IN_HOUR +
		       Integer.parseInt(timeParts[1]) * TimeUtils.MSEC_IN_MINUTE +
		       secs * TimeUtils.MSEC_IN_SECOND +
		       msecs;
	}
	
	public TimeMarkVehicleRecord.TimeMarkAxleStrikeRecord parseEventTimeDataRec(String line) {
		// 1,8/1/2010 00:07:22.348,1,4
		String[] fields = split(line, ',', '"');
		int posDateTimeSpace = fields[1].indexOf(' ');
		TimeMarkVehicleRecord.TimeMarkAxleStrikeRecord result = new TimeMarkVehicleRecord.TimeMarkAxleStrikeRecord();
		
		long date = parseDate(fields[1].substring(0, posDateTimeSpace));
		long time = parseTime(fields[1].substring(posDateTimeSpace + 1));
		
		// Only the first non-empty detector column among fields 3 to 6 gets the strike time;
		// fields must hold at least 7 entries or this throws.
		for(int detId = 0; detId < 4; detId++) {
			if(fields[3 + detId] != null) {
				result.strikeTimes[detId] = date + time;
				break;
			}
		}		
		
		result.force = Integer.parseInt(fields[2]);
		return result;
	}
	
	/** Parses a single line of the input text file and returns all individual field values as a string array.
	 * 
	 * Similar to String.split( regex ), except that we do not use regex here to be able to ignore quoted text.
	 */ 
	public static String[] split(String line, char DELIM, char QUOTE) {
		// Lines with more than 100 fields throw ArrayIndexOutOfBoundsException.
		String[] temp = new String[100];
		
		int fields = 0;
		boolean quotesOpened = false;
		
		StringBuilder currentField = new StringBuilder();
		
		for(int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			
			// Quote characters are dropped, and delimiters between them stay in the field.
			if(c == QUOTE) {
				quotesOpened = !quotesOpened;
			} else if(c == DELIM && !quotesOpened) {				
				
				// Empty fields stay null in the result rather than "".
				if(currentField.length() > 0) {
					temp[fields] = currentField.toString();					
				}
				
				currentField = new StringBuilder();
				fields++;
			} else {
			    currentField.append(c);
			}			
		}
		
		// A trailing delimiter adds no field, so "a,b," gives two fields, not three.
		if(currentField.length() > 0) {
			temp[fields] = currentField.toString();
			fields++;
		}
		
		String[] result = new String[fields];
		System.arraycopy(temp, 0, result, 0, result.length);		
		return result;
	}
}
