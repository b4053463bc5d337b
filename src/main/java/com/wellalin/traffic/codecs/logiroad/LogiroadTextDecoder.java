/*
 * Decodes a tab-separated Logiroad text export into turning-movement tallies. loadFile reads it
 * line by line: a "Vehicle category : " line opens a new per-category index, and later lines are
 * routed through LogiroadFileIndexing.addLine into periods. In a period, a time-range line opens
 * it, an "Exit" line sets its exit columns, and each line starting with "D" adds one entrance row
 * of counts. After reading, every count is copied into a LogiroadTxtFileData keyed by category,
 * entrance number, exit number and period start time. doProduce converts that data to tallies with
 * the site and classifier and passes them on bound by channel only.
 */
package com.wellalin.traffic.codecs.logiroad;

import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.filters.VehicleClassifier;
import com.ixnovia.io.StringTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class LogiroadTextDecoder extends TrafficFileDecoder {

    /**
     * Fills in the decoder's metadata: class-volume data types, the lookup key "logiroad_txt", the
     * vendor, text format and a channel setting.
     */
    public LogiroadTextDecoder() {
        super.getInfo().dataTypes.setClassVolumeStandardProperties();
        super.getInfo().key = "logiroad_txt";
        super.getInfo().description= "Logiroad Text";
        super.getInfo().setVendor(EquipmentVendor.Logiroad);
        super.getInfo().device = "OD Record";
        super.getInfo().setFormatAsText(true);
        super.getInfo().setChannel(1, 64);
    }

    /**
     * The whole file is parsed into memory before any tallies are produced; IOException or
     * number-format failures from loadFile propagate to the caller.
     */
    @Override
   public void doProduce(String rawFile) throws Exception {

        // 1. load the stuff
        LogiroadTxtFileData data = loadFile(new File(rawFile));

        // 2. apply classifier
        VehicleClassifier vc = getClassifier();

        // 3. go forward
        super.goForward(data.tmd.toTallies(getSite(), vc), LocationBindingMethod.ChannelOnly);
    }

    /**
     * Collects the periods of one vehicle category; addLine depends on line order, because an
     * "Exit" or "D" line before any time line finds currentPeriod still null.
     */
    private class LogiroadFileIndexing {
        public LogiroadClassificationSystem cls;
        public final ArrayList<LogiroadPeriod> tmPeriods = new ArrayList<>();
        /**
         * Assumes every period has the length of the first one; a category with no time line has
         * no periods, so get(0) throws.
         */
        public int getPeriodMins() {
            return tmPeriods.get(0).getPeriodMins();
        }
        private LogiroadPeriod currentPeriod = null;
        public void addLine(String[] fields) {
            int indexOfDash = fields[0].indexOf('-');
            // A dash in the first ten characters marks a time range, e.g. "07:00 - 07:15" has its
            // dash at index 6, while entrance and exit labels are expected to have none.
            if (indexOfDash > -1 && indexOfDash < 10) { // then we have a time stamp.
                currentPeriod = new LogiroadPeriod();
                currentPeriod.setTime(fields[0]);
                tmPeriods.add(currentPeriod);
            }
            else if (fields[0].startsWith("Exit")) {
                currentPeriod.setExits(fields);
            }
            else if (fields[0].startsWith("D")) { // then it's a record
                currentPeriod.addEntranceData(fields);
            }

        }

    }

    private class LogiroadPeriod {
        public final int[] timeFrom_HHmm = new int[2];
        public final int[] timeTo_HHmm = new int[2];
        public int getPeriodMins() {
            // Times wrap past midnight: 23:45 to 00:00 gives fromMins 1425 and toMins 0, raised to
            // 1440, so the period is 15 minutes.
            int fromMins = timeFrom_HHmm[0] * 60 + timeFrom_HHmm[1];
            int toMins = timeTo_HHmm[0] * 60 + timeTo_HHmm[1];
            if (toMins < fromMins)
                toMins += 24*60;
            return toMins-fromMins;
        }
        /**
         * Expects "HH:mm - HH:mm" with one space on each side of the dash: for "07:00 - 07:15",
         * pos is 6, from is "07:00" and to is "07:15".
         */
        public void setTime(String field) {
            int pos = field.indexOf('-');
            String from = field.substring(0,pos-1);
            String to = field.substring(pos+2);
            pos = from.indexOf(':');
            timeFrom_HHmm[0] = Integer.parseInt(from.substring(0,pos));
            timeFrom_HHmm[1] = Integer.parseInt(from.substring(pos+1));
            pos = to.indexOf(':');
            timeTo_HHmm[0] = Integer.parseInt(to.substring(0,pos));
            timeTo_HHmm[1] = Integer.parseInt(to.substring(pos+1));
        }
        public ArrayList<String> exitIDs = new ArrayList<String>();
        /**
         * Drops the first character of the exit label and parses the rest as the exit number.
         */
        public int exitID_AsInt(int countIndex) {
            return Integer.parseInt(exitIDs.get(countIndex).substring(1));
        }
        public void setExits(String[] fields) {
            for (int i=1; i<fields.length; i++) {
                // Stops at the first empty field so trailing empty tab columns are not taken as
                // exits.
                if (fields[i] == null || fields[i].length() < 1) break;
                exitIDs.add(fields[i]);
            }
        }
        ArrayList<EntranceData> entranceData = new ArrayList<EntranceData>();
        public void addEntranceData(String[] fields) {
            EntranceData e = new EntranceData();
            entranceData.add(e);
            e.fromID = fields[0];
            // Reads exactly one count per exit already set for this period, from fields 1 to n;
            // extra columns are ignored, a shorter row throws, and a row before any "Exit" line
            // records no counts.
            for (int i=0; i<this.exitIDs.size(); i++)
                e.counts.add(Integer.parseInt(fields[i+1]));
        }
    }
    
    class EntranceData {
        public String fromID;
        /**
         * Drops the first character, e.g. "D4" gives 4.
         */
        public int fromID_AsInt() { return Integer.parseInt(fromID.substring(1)); } 
        public ArrayList<Integer> counts = new ArrayList<Integer>();
    }

    /**
     * The text after this prefix must match a LogiroadClassificationSystem constant exactly, or
     * valueOf throws IllegalArgumentException.
     */
    public static final String START_CLASS = "Vehicle category : ";

    public LogiroadTxtFileData loadFile(File f) throws IOException {

        ArrayList<LogiroadFileIndexing> indexToClasses = new ArrayList<LogiroadFileIndexing>();

        // load the file
        BufferedReader br = new BufferedReader(new FileReader(f));
        try {
            LogiroadFileIndexing currentClsIndex=null;
            String line = br.readLine();
            while (line != null) {
                line = line.trim();
                if (line.length() > 0) {
                    if (line.startsWith(START_CLASS)) {
                        currentClsIndex = new LogiroadFileIndexing();
                        currentClsIndex.cls = LogiroadClassificationSystem.valueOf(line.substring(START_CLASS.length()));
                        indexToClasses.add(currentClsIndex);
                    }
                    else {
                       // Rows whose first field starts with "Vehicle" or "Entrance" are dropped,
                       // as are any rows before the first category line.
                       String[] fields = StringTool.split(line, '\t');
                       if (!this.ignoreField(fields[0])) {
                           if (currentClsIndex!= null) {
                               currentClsIndex.addLine(fields);
                           }
                       }
                    }

                }

                // next
                line = br.readLine();
            }
        }
        finally {
            br.close();
        }

        // sort out classifications
        ArrayList<LogiroadClassificationSystem> classes = new ArrayList<LogiroadClassificationSystem>();
        int ind;
        for (ind=0; ind<indexToClasses.size(); ind++)
            classes.add(indexToClasses.get(ind).cls);

        // empty result set
        LogiroadTxtFileData result = new LogiroadTxtFileData(f.getName(), 0, classes, indexToClasses.get(0).getPeriodMins());

        // iterate through the classes filling out the thing.
        for (ind=0; ind<indexToClasses.size(); ind++) {
            LogiroadFileIndexing sys = indexToClasses.get(ind);
            // Count index countID lines up with the exit at the same position in that period, and
            // each count is filed under the period's start hour and minute.
            for (LogiroadPeriod period : sys.tmPeriods)
                for (EntranceData entrance : period.entranceData)
                    for (int countID=0; countID<entrance.counts.size(); countID++) {
                        // at approach and countID, we have the count on 'fromID' between 'period.tofrom'
                        result.setData(sys.cls, entrance.fromID_AsInt(), period.exitID_AsInt(countID), period.timeFrom_HHmm[0], period.timeFrom_HHmm[1], entrance.counts.get(countID));
                    }
        }

        return result;
    }

    private boolean ignoreField(String value) {
        if (value.startsWith("Vehicle")) return true;
        if (value.startsWith("Entrance")) return true;
        return false;
    }

}
