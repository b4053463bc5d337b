/*
 * Holds the parsed header of a Peek daily data file. It covers site identity, start and end times,
 * interval length, lane directions, the format code, and one or more study definitions that
 * describe how each record's counts are laid out in dimensions. Setters fill it in while a file is
 * read. The lane layout, lane count and studies must be set before needsACF, toStation or toString
 * are used. StudyDefinition objects are inner instances that read the outer header's format code
 * for unit conversion. toStation turns the finished header into a TrafficMonitoringStation, taking
 * overrides from a PeekHeaderReader and building one logging position per lane, or two for a
 * single combined-direction lane.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficFactorManager;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.File;

public class TDPDailyDataFileHeader {

    /**
     * Replaced wholesale by setNumberOfStudies; the constructor creates one study so that
     * getFirstStudy, toString and the tally record constructor have index 0 to read, unless
     * setNumberOfStudies is later given zero.
     */
    private StudyDefinition[] studyDef; // make sure there is always an entry in here. At least 1 study.
    protected final TDPUnknownFileInformation unknown = new TDPUnknownFileInformation();
    public final BINHeaderOnly binOnly = new BINHeaderOnly();
    /**
     * Field initializers run top to bottom, so this must stay above originalDir and tmgDir; moved
     * below them, those arrays would be allocated with length 0. setDirections also walks exactly
     * this many characters.
     */
    private int MAX_LANES = 16;
    public String stationID;
    public String siteID;
    public int numberOfFlows;

    public String identificationNumber() {
        return siteID;
    }

    public final byte[] commID = new byte[2];
    protected String classifierAddress;

    public String getClassifierAddress() {
        return classifierAddress;
    }

    /**
     * Indexed by lane (channel) number from 0 to MAX_LANES - 1; lanes never set read as 0.
     */
    private int[] originalDir = new int[MAX_LANES];
    private int[] tmgDir = new int[MAX_LANES];
    /**
     * Counts lanes per TMG direction code; size 10 covers codes 0 to 9, which includes every value
     * convertTMGDirection can return.
     */
    private int[] lanesInTMGDir = new int[10]; // more than 1 lane can be in the same direction
    public final TimeUtils.DateTimeElements startDate = new TimeUtils.DateTimeElements();
    public final TimeUtils.DateTimeElements endDate = new TimeUtils.DateTimeElements();
    public int mainIntervalMinutes;
    public String[] ThingsLine2 = new String[9];
    public String city;
    public String county;
    public String description;
    public String description2;
    public String esn;
    public double firmwareVersion;
    public String techComment;
    private int numberOfLanes;
    public String countRatio;
    public int numberOfRecordsInFile;
    private PRNFormatCode formatCode;
    private PeekLaneLayout._PeekLaneLayout laneLayout;

    public PRNFormatCode getFormatCode() {
        return formatCode;
    }


    /**
     * basicArrayInfos stays null until setNumberSensorArrays runs, and both getNumberSensorArrays
     * and toString read its length, so that call must come first.
     */
    public static class BINHeaderOnly {
        public String classTreeName;
        protected static final long INVALID_END_DATE = 909701940000l;
        public PeekLaneLayout.ADRSensorArrayType[] basicArrayInfos;
        public int numberOfClasses;

        public void setNumberSensorArrays(int value) {
            // Allocates a new array of the given size with null entries, discarding any earlier
            // entries.
            basicArrayInfos = new PeekLaneLayout.ADRSensorArrayType[value];
        }

        public int getNumberSensorArrays() {
            return basicArrayInfos.length;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append(getNumberSensorArrays());
            result.append(',');
            // Falls back to a space when fewer than two arrays exist, so one array yields the
            // count, that array and a trailing space.
            result.append((basicArrayInfos.length > 0) ? basicArrayInfos[0] : ' ');
            result.append(',');
            result.append((basicArrayInfos.length > 1) ? basicArrayInfos[1] : ' ');
            return result.toString();
        }
    }

    private TrafficFactorManager acfManager = new TrafficFactorManager();
    public final File sourceFile;

    public TDPDailyDataFileHeader(File f) {
        sourceFile = f;
        setNumberOfStudies(1);
    }

    public int getNumberOfStudies() {
        return studyDef.length;
    }

    /**
     * Discards every existing StudyDefinition, with its dimensions and categories, and fills each
     * slot with a fresh one; call this before setting any dimensions.
     */
    public void setNumberOfStudies(int num) {
        studyDef = new StudyDefinition[num];
        for (int idx = 0; idx < studyDef.length; idx++) {
            studyDef[idx] = new StudyDefinition();
        }
    }

    /**
     * Uses integer division: 15 minutes gives 4, 7 minutes gives 8, and a zero or negative
     * interval gives 1.
     */
    public int getPeriodsPerHour() {
        if (mainIntervalMinutes > 0)
            return 60 / mainIntervalMinutes;
        else
            return 1;
    }

    public TrafficFactorManager getAxleCorrectionFactorManager() {
        return acfManager;
    }

    public StudyDefinition getStudyDef(int studyNum) {
        return studyDef[studyNum];
    }

    public StudyDefinition getFirstStudy() {
        return getStudyDef(0);
    }

    /**
     * True as soon as one study has more than one class field; toStation uses this to pick the
     * classifier.
     */
    public boolean doesAnyStudyHaveClassifiedCounts() {
        for (StudyDefinition sd : studyDef)
            if (sd.isClassifiedCounts()) return true;
        return false;
    }

    /**
     * Unlike getPeriodsPerHour this keeps the fraction: 15 minutes gives 4.0, 7 minutes about
     * 8.57.
     */
    public double getIntervalsPerHour() {
        return 60.0 / mainIntervalMinutes;
    }

    /**
     * Sets layout and lane count together; setNumberOfLanes can later change only the count.
     * numberOfLanes sizes the tally record's volume array and the positions built by toStation.
     */
    public void setLaneLayout(PeekLaneLayout._PeekLaneLayout layout, int numberOfLanes) {
        laneLayout = layout;
        this.numberOfLanes = numberOfLanes;
    }

    public PeekLaneLayout._PeekLaneLayout getLaneLayout() {
        return laneLayout;
    }

    public int getNumberOfLanes() {
        return numberOfLanes;
    }

    public void setNumberOfLanes(int numLanes) {
        this.numberOfLanes = numLanes;
    }

    /**
     * Replaces any earlier code; the PRNFormatCode constructor is private but reachable here
     * because the class is nested in this one.
     */
    public PRNFormatCode setFormatCode(String value) {
        formatCode = new PRNFormatCode(value);
        return formatCode;
    }

    /**
     * Reads single characters of the code string: index 1 equal to '0' means hasPiezoBoard, and
     * index 2 equal to '1' means isMetricOrUS, so the code needs at least three characters for
     * both checks.
     */
    public static class PRNFormatCode {
        private String code;

        private PRNFormatCode() {
            this("000");
        }

        private PRNFormatCode(String value) {
            code = value;
        }

        public boolean hasPiezoBoard() {
            return code.charAt(1) == '0';
        }

        public boolean isMetricOrUS() {
            return code.charAt(2) == '1';
        }
    }

    /**
     * With no format code set, values are treated as metric or US, which makes the Kph helpers
     * return speeds unconverted.
     */
    public boolean isMetricOrUS() {
        return (formatCode != null) ? formatCode.isMetricOrUS() : true;
    }

    /**
     * date is read as MMDDYY and time as HHMM. The month digits become a zero-based month, the
     * two-digit year goes through TimeUtils.fixY2K, and time "0830" sets hour 8 and minute 30. A
     * null time keeps the hour and minute already held. reCompute runs only after every field is
     * assigned.
     */
    public void setStartDateTime(String date, String time) {
        startDate.year = TimeUtils.fixY2K(Integer.parseInt(date.substring(4, 6)));
        startDate.month = Integer.parseInt(date.substring(0, 2)) - 1;
        startDate.day = Integer.parseInt(date.substring(2, 4));
        if (time != null) {
            startDate.hour = Integer.parseInt(time.substring(0, 2));
            startDate.minute = Integer.parseInt(time.substring(2, 4));
        }
        startDate.reCompute();
    }

    /**
     * Same MMDDYY and HHMM layout as the string form of setStartDateTime, applied to endDate.
     */
    public void setEndDateTime(String date, String time) {
        endDate.year = TimeUtils.fixY2K(Integer.parseInt(date.substring(4, 6)));
        endDate.month = Integer.parseInt(date.substring(0, 2)) - 1;
        endDate.day = Integer.parseInt(date.substring(2, 4));
        if (time != null) {
            endDate.hour = Integer.parseInt(time.substring(0, 2));
            endDate.minute = Integer.parseInt(time.substring(2, 4));
        }
        endDate.reCompute();
    }

    /**
     * Throws a RuntimeException for a month outside 0 to 11, day outside 1 to 31, hour outside 0
     * to 23 or minute outside 0 to 59 before touching startDate, so a rejected call leaves it
     * unchanged. Day is not checked against the month's length.
     */
    public void setStartDateTime(int yearNotY2K, int mJanEq0, int day, int hour, int minute) {
        if (mJanEq0 < 0 || mJanEq0 > 11)
            throw new RuntimeException("Month " + mJanEq0);
        if (day < 1 || day > 31)
            throw new RuntimeException("Day " + day);
        if (hour < 0 || hour > 23)
            throw new RuntimeException("Hour " + hour);
        if (minute < 0 || minute > 59)
            throw new RuntimeException("Minute " + minute);

        startDate.year = TimeUtils.fixY2K(yearNotY2K);
        startDate.month = mJanEq0;
        startDate.day = day;
        startDate.hour = hour;
        startDate.minute = minute;
        startDate.reCompute();
    }

    public long getStartDateTime() {
        return startDate.getTimeInMillis();
    }

    /**
     * Midnight of the start day, dropping the hour and minute that getStartDateTime keeps.
     */
    public long getStartDate() {
        return TimeUtils.resetMidnight(startDate.newCalendar());
    }

    public int getStartHour() {
        return startDate.hour;
    }

    public int getStartMinute() {
        return startDate.minute;
    }

    /**
     * Unlike the int form of setStartDateTime, this assigns the values without any range checks.
     */
    public void setEndDateTime(int yearNotY2K, int m, int d, int hour, int minute) {
        this.endDate.year = TimeUtils.fixY2K(yearNotY2K);
        this.endDate.month = m;
        this.endDate.day = d;
        this.endDate.hour = hour;
        this.endDate.minute = minute;
        this.endDate.reCompute();
    }

    /**
     * Returns the full end date and time, not midnight as getStartDate does.
     */
    public long getEndDate() {
        return endDate.getTimeInMillis();
    }

    public int getEndHour() {
        return endDate.hour;
    }

    public int getEndMinute() {
        return endDate.minute;
    }

    /**
     * Delegates to the lane layout, so setLaneLayout must run first; toStation calls this to
     * choose axle or vehicle-tally storage.
     */
    public boolean needsACF() {
        return this.laneLayout.needsACF();
    }

    /**
     * Reads one direction digit per lane from value. Any exception for a lane, such as value being
     * shorter than MAX_LANES or holding a non-digit, is swallowed and that lane is left as it was.
     * Example: "0152" sets lanes 0 to 3 to Peek digits 0, 1, 5, 2 and TMG codes 1, 3, 0, 5, and
     * leaves lanes 4 to 15 untouched.
     */
    public void setDirections(String value) {
        for (int lane = 0; lane < MAX_LANES; lane++) {
            try {
                char dirChar = value.charAt(lane);
                int tmgDirId = convertTMGDirection(dirChar);
                setDirection(lane, dirChar, tmgDirId);
            } catch (Exception err) {
            }
        }
    }

    /**
     * Stores the raw digit and TMG code for the lane and increments that code's lane count. Counts
     * are never reset, so setting the same lane again counts it twice. A non-digit dirChar makes
     * parseInt throw before anything is stored.
     */
    public void setDirection(int lane, char dirChar, int tmgDirId) {
        originalDir[lane] = Integer.parseInt(Character.toString(dirChar));
        tmgDir[lane] = tmgDirId;
        lanesInTMGDir[tmgDirId]++;
    }

    // the direction digit exactly as it appears in the Peek file
    public int getOriginalDirectionTo(int channel) {
        return originalDir[channel];
    }

    // the direction code converted for the TMG database
    public int getTMGDirectionTo(int channel) {
        return tmgDir[channel];
    }

    public int countLanesInTMGDir(int tmgD) {
        return lanesInTMGDir[tmgD];
    }

    // from Peek direction digit to TMG direction code
    protected static int convertTMGDirection(char value) {
        switch (value) {
            case '0':
                return 1;
            case '1':
                return 3;
            case '2':
                return 5;
            case '3':
                return 7;
            case '4':
                return 9;
            case '5':
                return 0;
            default:
                return 1;
        }
    }

    // from TMG direction code to Peek direction digit
    public static char convertFromTMGDirection(int dir) {
        switch (dir) {
            case 0:
                return '5';

            case 1:
                return '0';

            case 3:
                return '1';

            case 5:
                return '2';

            case 7:
                return '3';

            case 9:
                return '4';

            default:
                return 'X';
        }
    }

    /**
     * Each headerReader lookup inside a try block is wrapped so that a failure, including a null
     * reader, keeps the header's own value or leaves that setting unset. The station id falls back
     * to stationID.
     */
    public final TrafficMonitoringStation toStation(PeekHeaderReader headerReader, boolean separateCombinedDirections) {
        TrafficMonitoringStation result = new TrafficMonitoringStation(0);
        String stationId = stationID;
        try {
            stationId = headerReader.getStationId(this);
        } catch (Exception err) {
        }
        result.setClientID(stationId);

        result.setDescription(description);
        try {
            result.setDefaultPrimaryRegion(headerReader.getPrimaryRegion(this));
        } catch (Exception err) {
        }
        result.setCity(city);
        result.setDataStorageType(needsACF() ? TrafficMonitoringStation.DataStorageType.axles : TrafficMonitoringStation.DataStorageType.vehicletallies);

        try {
            double[] ll = headerReader.getLatLng(this);
            if (ll != null) result.setLatLng(ll[0], ll[1]);
        } catch (Exception err) {
        }

        // Classifier choice: any study with more than one class gives fhwaschemef. Otherwise, a
        // length dimension in the first study with exactly 4 or 5 fields gives azdotlength4 or
        // azdotlength5. Anything else stays noclassifier. Volume is always flagged and WIM never
        // is.
        boolean vol = true;
        boolean cls = this.doesAnyStudyHaveClassifiedCounts();
        boolean wim = false;
        String classKey = "noclassifier";
        if (cls) {
            classKey = "fhwaschemef";
            cls = true;
        } else {
            StudyDefinition firstStudyDef = this.getFirstStudy();
            if (firstStudyDef.hasLengthValues()) {
                if (firstStudyDef.numberOfLengths() == 4) classKey = "azdotlength4";
                else if (firstStudyDef.numberOfLengths() == 5) classKey = "azdotlength5";
            }
        }
        result.setVehicleClassifier(classKey);
        result.setVolClassWIM(false, vol, cls, wim);

        // Only a one-lane header can be a combined direction: its TMG code, from the reader or
        // from tmgDir[0] when there is none, must be 0 or 9.
        boolean isSingleCombinedDirection = false;
        int dir = -1;
        if (numberOfLanes == 1) {
            dir = (headerReader != null) ? headerReader.getTMGDirection(this, 0) : tmgDir[0];
            isSingleCombinedDirection = (dir == 0 || dir == 9);
        }
        if (separateCombinedDirections && isSingleCombinedDirection) {
            // a single lane carrying both directions is split into two positions
            final LoggingPosition lp1;
            final LoggingPosition lp2;
            // Code 9 produces positions 1 and 2 with direction strings 5 and 1 swapped between
            // them; code 0 does the same with 7 and 3.
            if (dir == 9) {
                lp1 = result.addPosition(0, 1, 1, Integer.toString(5), Integer.toString(1));
                lp2 = result.addPosition(0, 2, 1, Integer.toString(1), Integer.toString(5));
            } else {
                lp1 = result.addPosition(0, 1, 1, Integer.toString(7), Integer.toString(3));
                lp2 = result.addPosition(0, 2, 1, Integer.toString(3), Integer.toString(7));
            }
            lp1.setHasClassWIM(cls, wim);
            lp2.setHasClassWIM(cls, wim);

            if (cls) {
                lp1.setClientID(siteID);
                lp2.setDescription(this.description);
            }
        } else {
            // Each lane i becomes position i + 1 with its own TMG direction code and no first
            // direction string; with classified counts each position also gets siteID and
            // description.
            for (int i = 0; i < numberOfLanes; i++) {
                dir = (headerReader != null) ? headerReader.getTMGDirection(this, i) : tmgDir[i];
                LoggingPosition lp = result.addPosition(0, i + 1, i + 1, null, Integer.toString(dir));
                lp.setHasClassWIM(cls, wim);
                if (cls) {
                    lp.setClientID(siteID);
                    lp.setDescription(this.description);
                }
            }
        }

        return result;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("\"");
        result.append(this.siteID);
        result.append("\", \"");
        result.append(this.stationID);
        result.append("\", \"");
        result.append(this.city);
        result.append("\", \"");
        result.append(this.county);
        result.append("\", \"");
        result.append(this.description);
        result.append("\", ");
        result.append(numberOfLanes);
        result.append(',');
        result.append(this.getFirstStudy().numberOfLengths());
        result.append(',');
        result.append(this.getFirstStudy().numberOfClasses());
        result.append(',');
        result.append(this.getFirstStudy().numberOfSpeeds());
        result.append(',');
        result.append(this.countRatio);
        result.append(',');
        result.append(this.numberOfRecordsInFile);
        result.append(',');
        result.append(this.mainIntervalMinutes);
        result.append(',');
        return result.toString();
    }


    /**
     * An inner (non-static) class, so each instance belongs to a header and reads that header's
     * format code for unit conversion. It tracks up to three data dimensions, each with a type, a
     * field count and optional category values. The get...Dim methods scan dimensions 0 to 2 and
     * return the first match, or -1.
     */
    public class StudyDefinition {
        private DIM_TYPE[] dataDimensionTypes = new DIM_TYPE[3];
        private int[] dataNumberOfFields = new int[3];
        private double[][] dataDimensionCategories = new double[3][];

        /**
         * dim must be 0 to 2 and type a DIM_TYPE ordinal. A field count of zero or less is stored
         * as 1, so a dimension set here never reports 0 fields.
         */
        public void setDimension(int dim, int type, int numFields) {
            dataDimensionTypes[dim] = DIM_TYPE.fromId(type);
            dataNumberOfFields[dim] = (numFields > 0) ? numFields : 1;
        }

        public void setDimensionCategories(int dim, double[] categoryValues) {
            dataDimensionCategories[dim] = categoryValues;
        }

        public int getNumberOfFields(int dim) {
            return dataNumberOfFields[dim];
        }

        public int getLaneDim() {
            for (int dim = 0; dim < 3; dim++)
                if (dataDimensionTypes[dim] == DIM_TYPE.CHANNEL) return dim;
            return -1;
        }

        /**
         * Checks only dimension 1.
         */
        public boolean isAxleCounter() {
            return dataDimensionTypes[1] == DIM_TYPE.AXLEPAIR;
        }

        public boolean hasClassValues() {
            return getClassDim() > -1;
        }

        /**
         * A class dimension with a single field, or no class dimension at all, counts as not
         * classified.
         */
        public boolean isClassifiedCounts() {
            return numberOfClasses() > 1;
        }

        public int getClassDim() {
            for (int dim = 0; dim < 3; dim++)
                if (dataDimensionTypes[dim] == DIM_TYPE.CLASS) return dim;
            return -1;
        }

        public int numberOfClasses() {
            int dim = getClassDim();
            if (dim > -1) return dataNumberOfFields[dim];
            else return 0;
        }

        public boolean hasSpeedValues() {
            return getSpeedDim() > -1;
        }

        public int getSpeedDim() {
            for (int dim = 0; dim < 3; dim++)
                if (dataDimensionTypes[dim] == DIM_TYPE.SPEED) return dim;
            return -1;
        }

        public int numberOfSpeeds() {
            int dim = getSpeedDim();
            if (dim > -1) return dataNumberOfFields[dim];
            else return 0;
        }

        /**
         * Needs a speed dimension whose categories are set; the stored array itself is returned,
         * not a copy.
         */
        public double[] getSpeedBinIntervals() {
            int dim = getSpeedDim();
            return this.dataDimensionCategories[dim];
        }

        /**
         * Builds a new array, multiplying each value by 1.609344 only when isMetricOrUS is false
         * (50 becomes 80.4672); when it is true the values are copied unchanged.
         */
        public double[] getSpeedBinIntervalsKph() {
            double[] s = getSpeedBinIntervals();
            double[] result = new double[s.length];
            for (int i = 0; i < s.length; i++)
                result[i] = TDPDailyDataFileHeader.this.isMetricOrUS() ? s[i] : (s[i] * 1.609344d);
            return result;
        }

        /**
         * Width is the gap between the first two categories, so {20, 25, 30} gives 5. It needs at
         * least two categories, and 0 is returned when there is no speed dimension.
         */
        public double getSpeedBinWidth() {
            int dim = getSpeedDim();
            if (dim > -1) return dataDimensionCategories[dim][1] - dataDimensionCategories[dim][0];
            else return 0;
        }

        public double getSpeedBinWidthKph() {
            return TDPDailyDataFileHeader.this.isMetricOrUS() ? getSpeedBinWidth() : (getSpeedBinWidth() * 1.609344d);
        }

        public double getFirstSpeed() {
            int dim = getSpeedDim();
            if (dim > -1) return dataDimensionCategories[dim][0];
            else return 0;
        }

        public double getFirstSpeedKph() {
            return TDPDailyDataFileHeader.this.isMetricOrUS() ? getFirstSpeed() : (getFirstSpeed() * 1.609344d);
        }

        public boolean hasLengthValues() {
            return getLengthDim() > -1;
        }

        public int getLengthDim() {
            for (int dim = 0; dim < 3; dim++)
                if (dataDimensionTypes[dim] == DIM_TYPE.LENGTH) return dim;
            return -1;
        }

        public int numberOfLengths() {
            int dim = getLengthDim();
            if (dim > -1) return dataNumberOfFields[dim];
            else return 0;
        }

        /**
         * Reads numberOfLengths categories and divides each by 1,000,000, so 6,100,000 becomes 6.1
         * m; the category array must hold at least that many values.
         */
        public double[] getLengthBinsInMeters() {
            int dim = getLengthDim();
            double[] result = new double[numberOfLengths()];
            for (int idx = 0; idx < numberOfLengths(); idx++)
                result[idx] = dataDimensionCategories[dim][idx] / 1000000;
            return result;
        }

        /**
         * Dimension 1 is shown only when it has more than 0 fields, and dimension 2 only when it
         * has more than 1. Example: 4 channels, 13 classes and 1 speed give "4 CH X 13 CL".
         */
        public String getDimString() {
            StringBuilder result = new StringBuilder();
            result.append(dataNumberOfFields[0]);
            result.append(" ");
            result.append(dataDimensionTypes[0].toShortDesc());
            if (dataNumberOfFields[1] > 0) {
                result.append(" X ");
                result.append(dataNumberOfFields[1]);
                result.append(" ");
                result.append(dataDimensionTypes[1].toShortDesc());
                if (dataNumberOfFields[2] > 1) { // if it is 0 or 1 don't include a dim
                    result.append(" X ");
                    result.append(dataNumberOfFields[2]);
                    result.append(" ");
                    result.append(dataDimensionTypes[2].toShortDesc());
                }
            }
            return result.toString();
        }
    }


    /**
     * Constant order is the id used by fromId and getId: AXLEPAIR 0, CHANNEL 1, CLASS 2, SPEED 3,
     * HEADWAY 4, GAP 5, LENGTH 6. Reordering the constants changes how stored type ids map.
     * toString gives the long description and toShortDesc the two-letter code.
     */
    public enum DIM_TYPE {
        AXLEPAIR("AX", "Axle Count"), CHANNEL("CH", "Channel"), CLASS("CL", "Class"), SPEED("SP", "Speed"), HEADWAY("HD", "Headway"), GAP("GP", "Gap"), LENGTH("LN", "Length");

        private String longDesc;
        private String shortDesc;

        private DIM_TYPE(String sh, String ln) {
            this.shortDesc = sh;
            this.longDesc = ln;
        }

        /**
         * An id outside 0 to 6 throws ArrayIndexOutOfBoundsException.
         */
        public static DIM_TYPE fromId(int id) {
            return DIM_TYPE.values()[id];
        }

        public int getId() {
            return this.ordinal();
        }

        @Override
        public String toString() {
            return longDesc;
        }

        public String toShortDesc() {
            return shortDesc;
        }
    }


    /**
     * Raw header sections kept as bytes or ints. setNumArrays must come before setArray, and
     * numberOfFlows must be set before setStudies, which sizes each study's flowMapping from it.
     * toString reads optionalBinnedData and studies, so both must be allocated first.
     */
    public static class TDPUnknownFileInformation {
        public int bitmask;
        public int bitmask2;
        public int bitmask3;
        public int bitmask4;
        public int B;
        byte[] unknown1 = new byte[3];
        byte[] unknown2 = new byte[2];
        byte[] unknown3;
        byte[] unknown4 = new byte[4];
        public byte[] automaticCalibrationFactors;
        public byte[] locationInfo;
        public byte[] fileInfo;
        public byte[] equipmentInfo;
        public byte[] arrayInfo;
        public byte[] sensorInfo;
        public byte[] additionalSettings;
        public byte[] fileAllocation;
        public byte[] lastRebootInfo;
        public byte[] hardwareMonitoring;
        public byte[] violationLimit;
        byte[] unknown6 = new byte[1];
        byte[] unknown21Bytes = new byte[21];
        public int numberOfFlows;
        public byte[][] optionalBinnedData;
        public UknownStudyInformation[] studies;

        /**
         * The study count comes from byte index 6 of unknown21Bytes, read as a signed byte.
         */
        public int numberOfStudies() { return unknown21Bytes[6]; }

        /**
         * Decodes bytes 7 to 14 with the platform default charset; the 21-byte array keeps this in
         * range.
         */
        public String getDescription2(){ return new String(unknown21Bytes,7, 8); }

        public void setNumArrays(int numArrays) {
            optionalBinnedData = new byte[numArrays][];
        }

        public void setArray(int idx, int len) {
            optionalBinnedData[idx] = new byte[len];
        }

        public void setStudies(int number) {
            studies = new UknownStudyInformation[number];
            for (int i = 0; i < number; i++) {
                studies[i] = new UknownStudyInformation();
                studies[i].flowMapping = new byte[numberOfFlows];
            }
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append(bitmask);
            result.append(',');
            for (byte b : unknown21Bytes) {
                result.append(',');
                result.append(b);
            }
            for (int idx = 0; idx < optionalBinnedData.length; idx++) {
                for (byte b : optionalBinnedData[idx]) {
                    result.append(',');
                    result.append(b);
                }
            }
            for (UknownStudyInformation usi : studies) {
                result.append(',');
                result.append(usi.saint_peter);
                result.append(',');
                result.append(usi.saint_paul[0]);
                result.append(',');
                result.append(usi.saint_paul[1]);
                result.append(',');
                result.append(usi.saint_paul[2]);
                for (byte b : usi.flowMapping) {
                    result.append(',');
                    result.append(b);
                }
                for (int dim = 0; dim < 3; dim++) {
                    result.append(',');
                    result.append(usi.paddingPerBin[dim]);
                }
            }
            return result.toString();
        }
    }

    /**
     * Per-study raw values: flowMapping is sized by setStudies, and paddingPerBin holds one byte
     * array per dimension, each null until assigned.
     */
    public static class UknownStudyInformation {
        public byte[] flowMapping;
        public int saint_peter;
        public final int[] saint_paul = new int[3];
        public byte[][] paddingPerBin = new byte[3][];
    }
}
