/*
 * Holds one parsed export in memory. CMDData carries the header attributes, the summary and the
 * sensors; each Sensor has class definitions and a DataList of Entry objects. The inner classes
 * are non-static, and most have private constructors, so they are created through the add methods
 * or field initialisers of an enclosing instance. Entry.setLane keeps its DataList's lane range up
 * to date, and that range later sets the output channels.
 */
package com.wellalin.traffic.codecs.wavetronix;

import com.wellalin.traffic.common.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class WXSSXMLDataFile {
    public final CMDData cmdData = new CMDData();

    /**
     * Keeps only sensors whose DataList holds at least one entry.
     */
    public List<Sensor> getSensorsWithData() {
        ArrayList<Sensor> result = new ArrayList<Sensor>();
        for (Sensor s : cmdData.Sensors) {
            if (s.dataList.entries.size() > 0) {
                result.add(s);
            }
        }
        return result;
    }

    public class ClassDefinition {
        public String Name;
        public int Boundary;

        private ClassDefinition() {
        }
    }

    public class DataList {
        public int ExpectedEntryCount;
        public int EntryCount;
        public int DataInterval;

        private DataList() {
        }

        public List<Entry> entries = new ArrayList<Entry>();

        public Entry addEntry() {
            Entry result = new Entry(this);
            entries.add(result);
            return result;
        }

        /**
         * Lane range as {lowest, highest}. It starts at {1000, 0} so that the first setLane
         * replaces both bounds. If no lane is ever set, it stays inverted and split declares no
         * channels.
         */
        public final int[] MinMax = new int[]{1000, 0};
    }

    public class DataSummary {
        public int TotalExpectedEntries;
        public int TotalDataEntries;
        public int TotalSensors;
        public int TotalSensorsWithoutData;
        public int TotalSensorsWithPartialEntries;
        public int TotalSensorsWithAllEntries;

        private DataSummary() {
        }
    }

    public class CMDData {
        public String CreationTime;
        public String RangeStartTime;
        public String RangeEndTime;
        public int SensorCount;
        public String TimestampLocation;

        public final List<Sensor> Sensors = new ArrayList<Sensor>();

        public Sensor addSensor() {
            Sensor result = new Sensor();
            Sensors.add(result);
            return result;
        }

        public final DataSummary dataSummary = new DataSummary();
    }

    public class Entry {
        /**
         * Keeps its DataList so that setLane can widen that list's lane range.
         */
        private Entry(DataList dal) {
            dl = dal;
        }

        private final DataList dl;
        public TimeUtils.DateTimeElements Time = new TimeUtils.DateTimeElements();

        private int Lane;
        public String LaneDescription;
        public double Speed;
        public double Speed85;
        public int Volume;
        public double Occupancy;
        public double Headway;
        public double Gap;

        public int getLane() {
            return Lane;
        }

        /**
         * Lane is private, so every lane goes through here. Setting lanes 3 and then 1 leaves
         * MinMax at {1, 3}.
         */
        public void setLane(int value) {
            Lane = value;
            if (Lane < dl.MinMax[0]) {
                dl.MinMax[0] = Lane;
            }
            if (Lane > dl.MinMax[1]) {
                dl.MinMax[1] = Lane;
            }
        }

        public final List<NamedCount> Classifications = new ArrayList<NamedCount>();

        public WXSSXMLDataFile.NamedCount addClassification() {
            WXSSXMLDataFile.NamedCount result = new WXSSXMLDataFile.NamedCount();
            Classifications.add(result);
            return result;
        }

        /**
         * Returns an empty array when the entry had no Class elements, which toTallies treats as a
         * signal to use Volume.
         */
        public int[] getClassCounts() {
            int[] result = new int[Classifications.size()];
            for (int i = 0; i < Classifications.size(); i++) {
                result[i] = Classifications.get(i).Value;
            }
            return result;
        }

        public final List<SpeedBin> SpeedBins = new ArrayList<SpeedBin>();

        public SpeedBin addSpeedBin() {
            SpeedBin result = new SpeedBin();
            SpeedBins.add(result);
            return result;
        }
    }

    public class NamedCount {
        public String Name;
        public int Value;

        private NamedCount() {
        }
    }

    public class Sensor {
        public String Id;
        public String CustomId;
        public String Address;
        public String Description;
        public String Location;
        public String Type;
        public int SensorInterval;

        private Sensor() {
        }

        /**
         * Splits Address into the IP before the first colon, the port between that colon and the
         * first space, and the station ID after the space. A station ID starting with '(' loses
         * its first and last characters. If there is no colon or no space, the substring calls
         * throw.
         */
        public IP_Port_StationID getAddress() {
            IP_Port_StationID result = new IP_Port_StationID();
            int pos1 = this.Address.indexOf(':');
            int pos2 = this.Address.indexOf(' ');
            result.IP = this.Address.substring(0, pos1);
            result.Port = Integer.parseInt(this.Address.substring(pos1 + 1, pos2));
            result.stationID = this.Address.substring(pos2 + 1);
            if (result.stationID.charAt(0) == '(') {
                result.stationID = result.stationID.substring(1, result.stationID.length() - 1);
            }
            return result;
        }

        /**
         * Integer division, so any interval under 60 seconds gives 0.
         */
        public int SensorInterval_Mins() {
            return SensorInterval / 60;
        }

        public final List<ClassDefinition> ClassDefinitions = new ArrayList<ClassDefinition>();

        public ClassDefinition addClassDefinition() {
            ClassDefinition result = new ClassDefinition();
            ClassDefinitions.add(result);
            return result;
        }

        public final DataList dataList = new DataList();
    }

    public class IP_Port_StationID {
        public String IP;
        public int Port;
        public String stationID;

        private IP_Port_StationID() {
        }
    }

    /**
     * Unlike the other inner classes, this one has a public constructor.
     */
    public class SpeedBin extends NamedCount {
        public SpeedBin() {
            super();
        }

        /**
         * Reads the Name as low-high followed by three trailing characters, which are dropped. A
         * name of 10-20 plus three characters gives {10, 20}.
         */
        public double[] getRange() {
            int pos = Name.indexOf('-');
            double[] result = new double[2];
            result[0] = Double.parseDouble(Name.substring(0, pos));
            result[1] = Double.parseDouble(Name.substring(pos + 1, Name.length() - 3));
            return result;
        }
    }
}
