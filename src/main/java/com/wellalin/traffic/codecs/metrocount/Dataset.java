/*
 * Holds header fields parsed from a Metrocount dataset: station description, direction, identifier
 * and survey duration, plus raw string fields. Most setters swallow parse errors and keep whatever
 * was set before the failure.
 */
package com.wellalin.traffic.codecs.metrocount;

import com.ixnovia.io.StringTool;

public class Dataset {

    private final StationDescriptionData stationDesc = new StationDescriptionData();
    public class StationDescriptionData {
        public String stationid;
        public String description;
        public int speedLimit;
        public String partAfterSpeedLimit;
    }
    
    public StationDescriptionData getStationDescription() { return stationDesc; }

    /**
     * For "[1234] Main St <60> north" this sets id "1234", description "Main St", speed limit 60
     * and the remainder "north". Without angle brackets the parse fails inside the try and the
     * description keeps the full text after "]", while a missing "]" throws out of the method.
     */
    public void setSite(String value) {
        
        // try to identify the station, etc.
        int startOfSite = value.indexOf('[')+1;
        int endOfSite = value.indexOf(']');
        stationDesc.stationid = value.substring(startOfSite, endOfSite);
        try {
            stationDesc.description = value.substring(endOfSite+1).trim();
            int pos1 = stationDesc.description.indexOf('<');
            int pos2 = stationDesc.description.indexOf('>', pos1+1);
            stationDesc.speedLimit = Integer.parseInt(stationDesc.description.substring(pos1+1,pos2));
            stationDesc.partAfterSpeedLimit = stationDesc.description.substring(pos2+1).trim();
            stationDesc.description = stationDesc.description.substring(0,pos1).trim();
        }
        catch (Exception ex) {
            
        }
        
    }
    
    public final Dataset_Direction Direction = new Dataset_Direction();
    public class Dataset_Direction {
        private String  line = null;
        public MCCompass     mcCompass;
        public int     lane;
        public boolean hasBeenSet() { return line != null; }
        /**
         * The first character must be a digit direction code or parsing throws out of the method;
         * the lane is read from two characters past the first colon and stays 0 if that fails.
         */
        public void setLine(String value) throws Exception {

            // raw line
            this.line = value;

            // compass info
            int dirCode = Integer.parseInt(value.substring(0,1));
            mcCompass = MCCompass.compassFromMCDirCode(dirCode);

            // lane 
            this.lane = 0;
            try {
                this.lane = Integer.parseInt(value.substring(value.indexOf(':')+2).trim());
            }
            catch (Exception ex) {
            }
        }
        
        /**
         * Code 0 leaves the direction unchanged, 1 to 8 is used as is, and 17 to 24 is shifted
         * down by 16 with lane 1, e.g. 19 gives code 3 lane 1; 9 to 16 and codes above 24 change
         * nothing.
         */
        public void setFromEC0(int dirIndex) {

            if (dirIndex == 0)
                return;
            else if (dirIndex <= 8) {
                mcCompass = MCCompass.compassFromMCDirCode(dirIndex);
            } else if (dirIndex >= 17 && dirIndex <= 24) {
                mcCompass = MCCompass.compassFromMCDirCode(dirIndex-16);
                this.lane = 1;
            }
            
        }
        
        public boolean hasSetLine() { return line != null; }
        /**
         * Needs mcCompass set first; true when the compass has only one direction.
         */
        public boolean singleDirectionAHitFirst() {
           return !mcCompass.has2Directions();
        }

    }
    
    public class DS_Identifier {
        private String line;
        public String SN;
        public String VN;
        public String DATE;
        public void set(String _line) {
            this.line = _line;
            try {
               // The third space-separated item is skipped; a line with fewer than four items
               // keeps the fields assigned before the failure and leaves the rest null.
               String[] items = StringTool.split(_line, ' ');
               SN = items[0];
               VN = items[1];
               DATE = items[3];
            }
            catch (Exception ex) {

            }
        }

        @Override
        public String toString() { return line; }

    }
    
    public final DS_Identifier Identifier = new DS_Identifier();

    String Algorithm;
    String Datatype;
    
    public String File;
    String Zone;
    String Attribute;

    private String SurveyDurationStr;
    public long[] SurveyDuration;
    
    public boolean hasSurveyDuration() {
        return SurveyDuration != null;
    }
    
    /**
     * SurveyDuration becomes null when parsing fails, which hasSurveyDuration reports.
     */
    public void set_SurveyDuration(String value) {
        SurveyDurationStr = value;
        try {
            this.SurveyDuration = MetrocountHeader.parseDateFormat(value);
        }
        catch (Exception ex) { 
            this.SurveyDuration = null;
        }
    }
    
}
