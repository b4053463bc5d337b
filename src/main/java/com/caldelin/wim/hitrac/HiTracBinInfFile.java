/*
 * Holds the header settings read from a HiTrac INF file: the date, storage days and lane count,
 * axle counts and names per class, storage codes and thresholds per lane, and direction codes and
 * text per lane. It also holds the names of up to 24 hourly data files. Each section is an inner
 * class created once, with arrays sized from the MAX_ constants and exposed through getters.
 * Readers fill these arrays in place through index setters. isNormalOrZip checks the type of the
 * parsed file name, and the reader uses the answer to choose between loading a plain file and
 * loading a zip archive.
 */
package com.caldelin.wim.hitrac;

/**
 * Invariance BinFile (.INF).
 */

public class HiTracBinInfFile {

    public HiTracInfFileName filename;
    /**
     * Returns true for any filename that is not a HiTracZipFileName, including a null one.
     */
    public boolean isNormalOrZip() {
         if(filename instanceof HiTracZipFileName){
                 return false;
         }
         return true;
    }

    /**
     * Hourly files in bin format for this INF file, indexed by hour (0..23).
     */
    public final String[] hourly24 = new String[24];
    /**
     * Sizes the storage-code and direction arrays; the reader also reads exactly this many
     * direction entries.
     */
    public static final int MAX_LANES = 8;
    /**
     * Adding one makes every class id from 0 through LAST_ACTUAL.ID a valid array index.
     */
    public static final int MAX_NUMBER_CLASSES = MAGIC_CLASS.LAST_ACTUAL.ID + 1;
    public static final int MAX_AXLES = 9;
    public static final int MAX_SPACE = 8;

    
    /**
     * Inner-class instances are bound to this object and are never replaced, so getters always
     * return the same instance.
     */
    private final ModCompressedIndexDates compressedIndexDates = new ModCompressedIndexDates();
    private final ModGeneralRedimType genRedimInfo = new ModGeneralRedimType();

    //////////////////////////////////////////////////
    // Names of Vehicle Class
    //////////////////////////////////////////////////
    private final ModAxleClassName axleClassName = new ModAxleClassName(MAX_NUMBER_CLASSES);

    ///////////////////////////////////////////////////
    // Saving - Codes Computed by the Training Program
    ///////////////////////////////////////////////////
    private final ModStorageCodesType storageCodes = new ModStorageCodesType(MAX_LANES);


    ///////////////////////////////////////////////////
    // Direction Information
    ///////////////////////////////////////////////////
    private final DirectionInfoType directionInfo = new DirectionInfoType(MAX_LANES);


    public ModCompressedIndexDates getCompressedIndexDates() {
        return compressedIndexDates;
    }

    public ModGeneralRedimType getGenRedimInfo() {
        return genRedimInfo;
    }

    public ModAxleClassName getAxleClassName() {
        return axleClassName;
    }

    public ModStorageCodesType getStorageCodes() {
        return storageCodes;
    }

    public DirectionInfoType getDirectionInfo() {
        return directionInfo;
    }



    //////////////////////////////////////////////////
    // Date
    //////////////////////////////////////////////////
    public class ModCompressedIndexDates {

        private long validFlag;
        /**
         * Epoch milliseconds that the reader computes from the eight date digits; realDate keeps
         * those digits as raw text.
         */
        private long date;
        private String realDate;

        public long getValidFlag() {
            return validFlag;
        }

        public void setValidFlag(long value) {
            validFlag = value;
        }

        public long getDate() {
            return date;
        }

        public void setDate(long value) {
            date = value;
        }

        public String getRealDate() { return realDate;}

        public void setRealDate(String value){realDate = value;}

        /**
         * Returns the raw date text, or null before setRealDate has been called.
         */
        @Override
        public String toString(){ return realDate;}
    }

    //////////////////////////////////////////////////
    // General information used to redimension arrays
    //////////////////////////////////////////////////
    public  class ModGeneralRedimType {

        private int daysStorage;
        /**
         * Only stored; the per-lane arrays stay sized by MAX_LANES whatever value is read here.
         */
        private int lanes;

        public int getDaysStorage() {
            return daysStorage;
        }

        public void setDaysStorage(int daysStorage) {
            this.daysStorage = daysStorage;
        }

        public int getLanes() {
            return lanes;
        }

        public void setLanes(int lanes) {
            this.lanes = lanes;
        }
    }

    //////////////////////////////////////////////////
    // Names of Vehicle Class
    //////////////////////////////////////////////////
    public  class ModAxleClassName {

        /**
         * Parallel arrays indexed by class id; an index outside 0..numClasses-1 throws
         * ArrayIndexOutOfBoundsException.
         */
        private final int[] Class_number_of_axles;

        private final String[] Class_string;

        public ModAxleClassName(int numClasses) {
            Class_number_of_axles =  new int[numClasses];
            Class_string = new String[numClasses];
        }

        public int getNumberOfAxles(int index){
            return Class_number_of_axles[index];
        }

        public void setNumberOfAxles(int index, int value){
            Class_number_of_axles[index] = value;
        }

        public String getClassName(int index){
            return Class_string[index];
        }

        public void setClassName(int index, String value){
            Class_string[index] = value;
        }
    }

    ///////////////////////////////////////////////////
    // Saving - Codes Computed by the Training Program
    ///////////////////////////////////////////////////
    public class ModStorageCodesType {

        /**
         * Filled with one ConvertDataType per lane in the constructor, so getCode never returns
         * null for a valid lane.
         */
        private final ConvertDataType[] codePerLane;

        private final long[] threshold;

        private long resetAllData;

        public ModStorageCodesType(int totalLanes){
            codePerLane =  new ConvertDataType[totalLanes];
            threshold =  new long[totalLanes];
            for(int idx=0; idx< totalLanes; idx++){
                codePerLane[idx] = new ConvertDataType();
            }
        }

        /**
         * This is the array capacity (MAX_LANES for the instance above), not the lane count read
         * from the header.
         */
        public int numberOfLanes(){
            return codePerLane.length;
        }

        public ConvertDataType getCode(int lane){
            return codePerLane[lane];
        }

        public long getThreshold(int lane) {
            return threshold[lane];
        }

        public void setThreshold(int lane,long value) {
            this.threshold[lane] = value;
        }

        public long getResetAllData() {
            return resetAllData;
        }

        public void setResetAllData(long resetAllData) {
            this.resetAllData = resetAllData;
        }

        /**
         * Each lane's code text is followed by a space, so the result ends with a trailing space.
         */
        @Override
        public String toString(){
            StringBuilder result = new StringBuilder();
            for(ConvertDataType c: this.codePerLane){
                result.append( c.toString());
                result.append(' ');
            }
            return result.toString();
        }
    }



    ///////////////////////////////////////////////////
    // Direction Information
    ///////////////////////////////////////////////////

    public class DirectionInfoType {

        /**
         * Both arrays are indexed by lane, from 0 to maxLanes-1; laneText entries stay null until
         * set.
         */
        private  int[] laneCode;

        private   String[] laneText;

        public DirectionInfoType(int maxLanes){
            laneCode = new int[maxLanes];
            laneText = new String[maxLanes];
        }


        public int getLaneCode(int index) {
            return laneCode[index];
        }

        public void setLaneCode(int index, int value) {
            this.laneCode[index] = value;
        }

        public String getLaneText(int index) {
            return laneText[index];
        }

        public void setLaneText(int index, String value) {
            this.laneText[index] = value;
        }
    }
}
