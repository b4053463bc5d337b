/*
 * Decodes a comma-separated text traffic file into tally records, one per data line. doProduce
 * first passes nine header lines, in order, to an inner header object. The header records whether
 * the file holds class or volume counts, the start time, the bin length, and how many further
 * lines to scan for a Total column. In the body, lines starting with 4 or 9 reset a shared
 * calendar, and every other line becomes a record stamped with the calendar's current time, after
 * which the calendar moves on by the bin length. The finished list is passed to goForward, bound
 * by channel only.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

public class IRDTextFormat extends TrafficFileDecoder implements TrafficFileDecoder.External {
    /**
     * Splits a body line wherever one or more characters other than comma or semicolon are
     * followed by a space; each piece between matches is parsed as one lane group of
     * comma-separated counts.
     */
    private Pattern laneGroupSeparator = Pattern.compile("[^,;]+ ");

	/**
	 * Only sets metadata on the inherited info object (key, description, vendor, device, text
	 * flag); no file is touched here.
	 */
	public IRDTextFormat() {
        super.getInfo().key = "ird_tcc";
		super.getInfo().description = "IRD WIM Format TCC Link";
		super.getInfo().dataTypes.setClassVolumeStandardProperties();
		super.getInfo().setVendor(EquipmentVendor.IRD);
		super.getInfo().device = "TCC Link";
        super.getInfo().setFormatAsText(true);
        super.getInfo().setChannel(1, 8);
	}
	
	
	/**
	 * The nine header reads must come first and in this order, because the body loop depends on
	 * the class flag, start time and interval that they set.
	 */
	@Override
	public void doProduce(String rawFile) throws Exception {
		ArrayList<HourlyTallyRecord> tallies = new ArrayList<HourlyTallyRecord>();
		IRDTextFormatHeader header = new IRDTextFormatHeader();
		
		BufferedReader br = new BufferedReader(new FileReader(rawFile));
		try {
            header.readLine1(br.readLine()); // Line 1
            header.readLine2(br.readLine()); // Line 2
            header.readLine3(br.readLine()); // Line 3
            header.readLine4(br.readLine()); // Line 4
            header.readLine5(br.readLine()); // Line 5
            header.readLine6(br.readLine()); // Line 6
            header.readLine7(br.readLine()); // Line 7
            header.readLine8(br.readLine()); // Line 8
            header.readLine9(br.readLine()); // Line 9

            for(int idx = 0; idx < header.getHeaderSize(); idx++) {
                String line = br.readLine();
                if (line.contains("Total")) {
                    header.setHasTotals(true);
                }
            }

			// One calendar is shared by the whole body: marker lines overwrite its fields, and
			// every data line both stamps its record with it and advances it.
			GregorianCalendar gc = TimeUtils.newCalendar(header.getStartTime());

            String strLine;
			//Read File Line By Line
			while ((strLine = br.readLine()) != null)   {
			  // A line starting with 4 resets date, hour, minute, second and millisecond; a line
			  // starting with 9 resets only the hour and keeps the minutes reached so far.
			  if (strLine.startsWith("4")) {
                  getDate(gc, strLine);
              }
			  else if (strLine.startsWith("9")){
                  getTime(gc, strLine);
              }
              else {
                  if (header.isClass()) {
                      tallies.add(readClass(header, strLine, gc));
                  } else {
                      tallies.add(read(header, strLine, gc));
                  }
                  // Steps by the bin length in minutes, so with a 15-minute bin and a start of
                  // 08:00 the records are stamped 08:00, 08:15, 08:30 and so on until the next
                  // marker line.
                  gc.add(GregorianCalendar.MINUTE, header.getInterval());
              }
			}
			
            // All records are held in memory and handed on in a single call once the whole file
            // has been read.
            goForward(tallies, LocationBindingMethod.ChannelOnly);
			
		} finally {
			br.close();
		}
	}

    /**
     * In each lane group, value 0 is the vehicle count of channel lane+1 and the rest are its
     * class counts, so the group 30,10,20 gives a count of 30 and class counts {10,20}. The outer
     * loop parses the same line binLength/60 times; a bin under 60 minutes gives zero passes.
     */
    private HourlyTallyRecord readClass(IRDTextFormatHeader header, String strLine, GregorianCalendar gc) throws IOException {
        HourlyTallyRecord result = new HourlyTallyRecord(gc.getTimeInMillis(), 1, 2);
        for (int idx = 0; idx < header.binLength/60; idx++) {
            String dim1[] = laneGroupSeparator.split(strLine, 0);

            for (int lane = 0; lane < dim1.length; lane++) {
                String[] dim2 = StringTool.split(dim1[lane], ',');
                result.getHourlyChannelTally(lane+1).getHourlySummary().setVehCount(Integer.parseInt(dim2[0].trim()));
                // The array has one slot per class column, and the loop fills every one of them.
                int[] classVolumes = new int[dim2.length-1];
                for (int classes = 0; classes < classVolumes.length; classes++) {
                    classVolumes[classes] = Integer.parseInt(dim2[classes+1].trim());
                }
                result.getHourlyChannelTally(lane+1).getHourlySummary().setVehClassCounts(classVolumes, 1);
            }
        }
        return result;
    }

    /**
     * Counts are placed by their position within a lane group, not by lane. With totals, value 0
     * is skipped and value d2 goes to channel d2, so 12,5,7 sets channel 1 to 5 and channel 2 to
     * 7. Without totals, value d2 goes to channel d2+1. Each lane group writes the same channels,
     * so the last group's values remain.
     */
    private HourlyTallyRecord read(IRDTextFormatHeader header, String strLine, GregorianCalendar gc) throws IOException {
        HourlyTallyRecord result = new HourlyTallyRecord(gc.getTimeInMillis(), 1, 2);
        for (int idx = 0; idx < header.binLength/60; idx++) {
            String dim1[] = laneGroupSeparator.split(strLine, 0);

            for (int lane = 0; lane < dim1.length; lane++) {
                String[] dim2 = StringTool.split(dim1[lane], ',');
                for (int d2 = (header.hasTotals() ? 1 : 0); d2 < dim2.length; d2++) {
                    result.getHourlyChannelTally(d2+(header.hasTotals()? 0 : 1)).getHourlySummary().setVehCount(Integer.parseInt(dim2[d2].trim()));
                }
            }
        }
        return result;
	}

    // the station id is taken from the first four characters of the file name
    @Override
    public String getStationId(File file) throws Exception {
        return file.getName().substring(0, 4);
    }


    /**
     * Trims and parses each element into a new array of the same length; a non-numeric element
     * throws NumberFormatException.
     */
    private int[] stringArrayToInt(String[] array) {
        int[] result = new int[array.length];
        for(int idx = 0; idx < array.length; idx++) {
            result[idx] = Integer.parseInt(array[idx].trim());
        }
        return result;
    }

    /**
     * Field 2 is split on '/' and passed to the calendar as year, month, day in that order; the
     * month is shifted down by one because the calendar's month is zero-based.
     */
    private void getDate(GregorianCalendar gc, String strLine) {
        String[] split1 = StringTool.split(strLine,',');
        String[] date = StringTool.split(split1[2], '/');
        // The hour comes from the text before the first colon of field 1; updateTime then sets
        // minute, second and millisecond from the same field.
        String[] time = StringTool.split(split1[1], ':');
        gc.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
        // HOUR_OF_DAY is the 24-hour field, so no AM/PM already in the calendar applies.
        gc.set(GregorianCalendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
        // Passes the whole of field 1 to updateTime, which itself expects a colon-separated
        // value.
        updateTime(split1[1], gc);
    }

    /**
     * Only the hour is replaced, from field 1; the date, minute, second and millisecond stay as
     * the calendar held them.
     */
    private void getTime(GregorianCalendar gc, String strLine) {
        String[] split1 = StringTool.split(strLine,',');
        gc.set(GregorianCalendar.HOUR_OF_DAY, Integer.parseInt(split1[1]));
    }


    /**
     * Field 5 is the axle count and field 6 the length. Axle spacings start at field 11+axles and
     * masses seven fields later, divided by 1000. With 2 axles, spacings come from fields 13 and
     * 14 and masses from fields 20 and 21, and the gross mass is their sum.
     */
    private Vehicle readVehicle(IRDTextFormatHeader header, String line, GregorianCalendar gc) {
        String[] parts = StringTool.split(line, ',');
        int numAxles = Integer.parseInt(parts[5]);
        Vehicle result = new Vehicle(numAxles);
        result.setTime(gc.getTimeInMillis());
        int leading = 11;
        int magicSpaceBetweenLenghtsAndWeights = 7;
        double len = Double.parseDouble(parts[6]);
        result.setLength(len);
        double totalMass = 0;
        for (int idx = 0; idx < numAxles; idx++) {
            double axleMass = Double.parseDouble(parts[(leading + numAxles + magicSpaceBetweenLenghtsAndWeights) +idx])/1000;
            result.getAxle(idx+1).setMass(axleMass);
            result.getAxle(idx+1).setSpacing(Double.parseDouble(parts[leading+numAxles+idx]));
            totalMass += axleMass;
        }
        result.setGrossMass(totalMass);
        return result;
    }

    /**
     * Expects hours:minutes:seconds.fraction. The fraction digits are parsed as a plain integer
     * and set as milliseconds, so 13:45:10.5 gives minute 45, second 10 and millisecond 5; the
     * hour is left to the caller.
     */
    private void updateTime(String time, GregorianCalendar gc) {
        String[] timeA = StringTool.split(time , ':');
        String[] second = StringTool.split(timeA[2], '.');
        gc.set(GregorianCalendar.MINUTE, Integer.parseInt(timeA[1]));
        gc.set(GregorianCalendar.SECOND, Integer.parseInt(second[0]));
        gc.set(GregorianCalendar.MILLISECOND, Integer.parseInt(second[1]));
    }

	/**
	 * Filled by doProduce's readLine calls and afterwards only read, except hasTotals, which is
	 * set while the extra header lines are scanned.
	 */
	private class IRDTextFormatHeader {

        private String stationId;
        private String desription1;
        private String desription2;
        private String unknownBlank;
        /**
         * Minutes per record; doProduce steps the calendar by it, and read and readClass divide it
         * by 60.
         */
        private int binLength;
        private long fromDate;
        private long toDate;
        private long date1;
        private long date2;

        private boolean hasTotals;

        private boolean classOrVolume; // true means class

        private int spaceSplits;
        private int commaSplits;


        //on this line we will decide if it is a volume/speed or a class file
        public void readLine1(String line) {
            String[] parts = StringTool.split(line, ',');
            // CLASS appearing anywhere in field 1 marks a class file; anything else is read as
            // volumes.
            if (parts[1].contains("CLASS")) {
                classOrVolume = true;
            }
            else {
                classOrVolume = false;
            }
        }

        //On this line we get the time intervals and the dates
        public void readLine2(String line) throws ParseException {
            String cleanedLine = StringTool.removeAll(line, "\"");
            String[] parts = StringTool.split(cleanedLine, ',');

            // The date parses to midnight and the HH:mm value is added as hours and minutes, so
            // 08:30 puts the start 8 hours 30 minutes after that midnight.
            GregorianCalendar gc = TimeUtils.newCalendar(TimeUtils.simpleDateFormat("MM/dd/yy").parse(parts[0]).getTime());
            GregorianCalendar gcTime = TimeUtils.newCalendar(TimeUtils.simpleDateFormat("HH:mm").parse(parts[1]).getTime());
            gc.add(GregorianCalendar.HOUR_OF_DAY, gcTime.get(GregorianCalendar.HOUR_OF_DAY));
            gc.add(GregorianCalendar.MINUTE, gcTime.get(GregorianCalendar.MINUTE));
            fromDate = gc.getTimeInMillis();
            // Quotes are stripped again before parsing; this value drives both the record
            // timestamps and the per-line repeat count.
            binLength = Integer.parseInt(StringTool.removeAll(parts[2], "\""));
        }

        //Need to confirm we don't need line3
        public void readLine3(String line) {
            String[] parts = StringTool.split(line, ',');
        }

        //Get the splits
        public void readLine4(String line) {
            String cleanedLine = StringTool.removeAll(line, "\"");
            String[] parts = StringTool.split(cleanedLine, ',');
            // Field 1 is stored as the space count and field 2 as the comma count; only the comma
            // count is read elsewhere, as the number of lines scanned for Total.
            spaceSplits = Integer.parseInt(parts[1]);
            commaSplits = Integer.parseInt(parts[2]);
        }

        //need to confirm we don't need line 5
        public void readLine5(String line) {
            String[] parts = StringTool.split(line, ',');
        }

        //need to confirm we don't need line 6
        public void readLine6(String line) {
            String[] parts = StringTool.split(line, ',');
        }

        //need to confirm we don't need line 7
        public void readLine7(String line) {
            String[] parts = StringTool.split(line, ',');
        }

        //need to confirm we don't need line 8
        public void readLine8(String line) {
            String[] parts = StringTool.split(line, ',');
        }

        public void readLine9(String line) {
            String[] parts = StringTool.split(line, ',');
        }

        public int getInterval() {
            return binLength;
        }

        public int getSpaceSplits() {
            return spaceSplits;
        }

        public int getCommaSplits() {
            return commaSplits;
        }

        public int getHeaderSize() {
            return commaSplits;
        }

        public long getStartTime() {
            return fromDate;
        }


        public boolean hasTotals() {
            return hasTotals;
        }

        public void setHasTotals(boolean value) {
            hasTotals = value;
        }

        public boolean isClass() {
            return classOrVolume;
        }
	}

}
