/*
 * Reads a sensor XML export into a WXSSXMLDataFile tree and writes one output file for each sensor
 * that has entries. load parses the file into a DOM with external entities and DTDs switched off.
 * The parse and read methods then walk cmddata, its Sensor elements (wrapped in Sensors or not),
 * their ClassDefinitions and DataList, and each Entry's child elements. split takes each sensor
 * with data, names it through the StationIDParser chosen by the 'S' switch in configSet, declares
 * one channel per lane in the list's lane range, buckets entries into hourly tallies in toTallies,
 * and writes the result.
 */
package com.wellalin.traffic.codecs.wavetronix;

import com.caldelin.wim.wellalin.WellalinPRNData;
import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;
import com.ixnovia.io.StringTool;

import solvedex.traffic.formats.TrafficMonitoringTallyFieldNamespace;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Decodes HD 125 files in XML format.
 */
public class HD125XMLDecoder extends MultiStationTrafficFileDecoder {
    /**
     * Reports the decoder's identity and one enumerated switch, 'S', whose choices are the
     * StationIDParser constant names.
     */
    @Override
    public TrafficFileDecoderInfo getInfo() {
        TrafficFileDecoderInfo result = new TrafficFileDecoderInfo(this);
        result.description = "SmartSensor HD 125 XML";
        result.device = "WX SS 125";
        result.setVendor(EquipmentVendor.WaveTronix);
        result.key = "wxss125xml";
        result.setFormatAsBinary();
        result.hasGPS = false;
        result.hasCommentCodes = false;
        result.dataTypes.setClassVolumeStandardProperties();

        // The switch's default is the parser currently held, so after configSet has run, the
        // reported default is the configured choice rather than AddressPart.
        DecoderConfigurationSwitch S = DecoderConfigurationSwitch.createAsEnumerated('S', StationIDParser.values(), stationIDParser.name());
        result.addDecoderSwitch(S);
        return result;
    }

    /**
     * Turns a sensor into the station ID that split writes under; only configSet replaces it.
     */
    private StationIDParser stationIDParser = StationIDParser.AddressPart;

    /**
     * Returns an empty list without opening the file; station IDs only become known when split
     * parses the file.
     */
    @Override
    public StationList readStations(File rawTrafficDataFile) throws Exception {
        StationList result = new StationList();


        return result;
    }

    /**
     * If the switch value is missing or is not a StationIDParser name, the exception is swallowed
     * and the previous parser stays in effect.
     */
    @Override
    protected void configSet(DecoderConfigurationData data) throws Exception {
        try {
            String id = data.getEnumeratedSwitch('S', stationIDParser.name());
            stationIDParser = StationIDParser.valueOf(id);
        } catch (Exception ex) {
        }
    }

    @Override
    public int split(File rawTrafficDataFile, File destinationFolder, WimnetProgressMeter.MeterCounter meter) throws Exception {
        destinationFolder.mkdir();
        WXSSXMLDataFile fileData = load(rawTrafficDataFile);
        // Sensors with no entries are skipped, including any whose DataList lacked a DataInterval
        // attribute, because readDataList returns before reading entries in that case.
        for (WXSSXMLDataFile.Sensor sensor : fileData.getSensorsWithData()) {
            String stationID = stationIDParser.get(sensor);
            // SensorInterval is in seconds and is truncated to whole minutes, so 90 s becomes 1.
            int mins = sensor.SensorInterval_Mins();
            WellalinPRNData data = super.createWellalinPRNData("wellalin", mins, rawTrafficDataFile.getName());

            //create channel definition
            for (int channelID = sensor.dataList.MinMax[0]; channelID <= sensor.dataList.MinMax[1]; channelID++) {
                data.header.S.addChannel(channelID);
            }

            // These three fields match what toTallies fills in: vehicle count and class counts,
            // average speed and average occupancy.
            data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.motorized);
            data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.speeda);
            data.header.T.TF.addField(TrafficMonitoringTallyFieldNamespace.occupancy);

            //generate htrs
            ArrayList<HourlyTallyRecord> htrs = new ArrayList<HourlyTallyRecord>();
            toTallies(sensor, htrs);
            data.addHTR(htrs);
            // Start and stop are taken from the tallies, so this has to come after addHTR.
            data.setStationStartStopFromTallies(true);
            super.writeWellalinPRNData(stationID, data, destinationFolder);
        }
        // Returns 0 however many sensors were written.
        return 0;
    }

    /**
     * Groups the sensor's entries by Time.getHour(), one HourlyTallyRecord per distinct hour, and
     * writes each entry into the tally for its lane and time slot.
     */
    private void toTallies(WXSSXMLDataFile.Sensor sensor, ArrayList<HourlyTallyRecord> result) {
        HashMap<Long, HourlyTallyRecord> tallies = new HashMap<Long, HourlyTallyRecord>();
        for (WXSSXMLDataFile.Entry e : sensor.dataList.entries) {
            long key_hour = e.Time.getHour();
            HourlyTallyRecord hourTly = tallies.get(key_hour);
            if (hourTly == null) {
                int[] minMax = sensor.dataList.MinMax;
                hourTly = new HourlyTallyRecord(key_hour, minMax[0], minMax[1], sensor.SensorInterval_Mins());
                tallies.put(key_hour, hourTly);
                // The map only finds an existing record; result keeps the hours in the order they
                // first appear in the entries.
                result.add(hourTly);
            }

            int[] classCounts = e.getClassCounts();
            int sum = 0;
            // With classifications, the count is their sum and Volume is ignored; classes 3, 5 and
            // 2 give 10. With no Class elements, the Volume element is used.
            if (classCounts.length > 0) {
                for (int cc : classCounts) {
                    sum += cc;
                }
            } else {
                sum = e.Volume;
            }
            HourlyTallyRecord.HourlyChannelTally hct = hourTly.getHourlyChannelTally(e.getLane());
            // When no channel tally is returned for the entry's lane, the entry is dropped.
            if (hct != null) {
                int subPeriod = 0;
                // Intervals under an hour write a sub-period; 60 minutes or more write the hourly
                // summary. With a 15-minute interval, minute 45 gives 45/15+1 = 4, and the next
                // line uses index 3.
                if (sensor.SensorInterval_Mins() < 60) {
                    subPeriod = ((e.Time.minute / sensor.SensorInterval_Mins()) + 1);
                }
                WimnetTally wt = (subPeriod == 0) ? hct.getHourlySummary() : hct.getSubperiod(subPeriod - 1);
                wt.setVehCount(sum);
                wt.setVehClassCounts(classCounts, 1);
                wt.setAvgSpeed(e.Speed);
                wt.setAvgOccupancyPct(e.Occupancy);
            }
        }
    }

    /**
     * The stream is closed in finally, so it is released even when parsing throws.
     */
    public WXSSXMLDataFile load(File rawFile) throws Exception {
        WXSSXMLDataFile result = new WXSSXMLDataFile();
        FileInputStream f = new FileInputStream(rawFile);
        try {
            load(f, result);
        } finally {
            f.close();
        }
        return result;
    }

    private void load(InputStream fis, WXSSXMLDataFile result) throws Exception {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        // keep the parser from resolving external entities and DTDs
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
        // The whole document is built in memory before any element is read.
        Document doc = docBuilder.parse(fis);
        parse(doc, result);
    }

    /**
     * Only top-level nodes named cmddata (any case) are read; if there are several, all fill the
     * same CMDData.
     */
    private void parse(Node doc, WXSSXMLDataFile result) throws Exception {
        org.w3c.dom.Node node = doc.getFirstChild();
        for (; node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equalsIgnoreCase("cmddata")) {
                readCMDData(node, result.cmdData);
            }
        }
    }

    /**
     * All five attributes are required: getNamedItem returns null for a missing one, and the
     * chained getNodeValue then throws.
     */
    private void readCMDData(org.w3c.dom.Node node, WXSSXMLDataFile.CMDData result) throws Exception {
        result.TimestampLocation = node.getAttributes().getNamedItem("TimestampLocation").getNodeValue();
        result.SensorCount = Integer.parseInt(node.getAttributes().getNamedItem("SensorCount").getNodeValue());
        result.RangeEndTime = node.getAttributes().getNamedItem("RangeEndTime").getNodeValue();
        result.RangeStartTime = node.getAttributes().getNamedItem("RangeStartTime").getNodeValue();
        result.CreationTime = node.getAttributes().getNamedItem("CreationTime").getNodeValue();

        node = node.getFirstChild();
        for (; node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equalsIgnoreCase("Sensors")) {
                org.w3c.dom.Node cd = node.getFirstChild();
                for (; cd != null; cd = cd.getNextSibling()) {
                    if (cd.getNodeName().equalsIgnoreCase("Sensor")) {
                        readSensor(cd, result.addSensor());
                    }
                }
            } else if (node.getNodeName().equalsIgnoreCase("DataSummary")) {
                readDataSummary(node, result.dataSummary);
            } else if (node.getNodeName().equalsIgnoreCase("Sensor")) {
                readSensor(node, result.addSensor());
            }
        }
    }

    /**
     * All six attributes must be present and parse as integers.
     */
    private void readDataSummary(org.w3c.dom.Node node, WXSSXMLDataFile.DataSummary result) {
        result.TotalDataEntries = Integer.parseInt(node.getAttributes().getNamedItem("TotalDataEntries").getNodeValue());
        result.TotalExpectedEntries = Integer.parseInt(node.getAttributes().getNamedItem("TotalExpectedEntries").getNodeValue());
        result.TotalSensors = Integer.parseInt(node.getAttributes().getNamedItem("TotalSensors").getNodeValue());
        result.TotalSensorsWithAllEntries = Integer.parseInt(node.getAttributes().getNamedItem("TotalSensorsWithAllEntries").getNodeValue());
        result.TotalSensorsWithoutData = Integer.parseInt(node.getAttributes().getNamedItem("TotalSensorsWithoutData").getNodeValue());
        result.TotalSensorsWithPartialEntries = Integer.parseInt(node.getAttributes().getNamedItem("TotalSensorsWithPartialEntries").getNodeValue());
    }


    /**
     * All seven attributes are required; SensorInterval is taken as seconds, which
     * SensorInterval_Mins divides by 60.
     */
    private void readSensor(org.w3c.dom.Node node, WXSSXMLDataFile.Sensor result) throws Exception {
        result.Address = node.getAttributes().getNamedItem("Address").getNodeValue();
        result.Description = node.getAttributes().getNamedItem("Description").getNodeValue();
        result.Id = node.getAttributes().getNamedItem("Id").getNodeValue();
        result.Location = node.getAttributes().getNamedItem("Location").getNodeValue();
        result.SensorInterval = Integer.parseInt(node.getAttributes().getNamedItem("SensorInterval").getNodeValue());
        result.Type = node.getAttributes().getNamedItem("Type").getNodeValue();
        result.CustomId = node.getAttributes().getNamedItem("CustomId").getNodeValue();

        node = node.getFirstChild();
        for (; node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equalsIgnoreCase("ClassDefinitions")) {
                org.w3c.dom.Node cd = node.getFirstChild();
                for (; cd != null; cd = cd.getNextSibling()) {
                    if (cd.getNodeName().equalsIgnoreCase("ClassDefinition")) {
                        readClassDefinition(cd, result.addClassDefinition());
                    }
                }
            } else if (node.getNodeName().equalsIgnoreCase("DataList")) {
                readDataList(node, result.dataList);
            }
        }

    }

    private void readClassDefinition(org.w3c.dom.Node node, WXSSXMLDataFile.ClassDefinition result) {
        result.Name = node.getAttributes().getNamedItem("Name").getNodeValue();
        result.Boundary = Integer.parseInt(node.getAttributes().getNamedItem("Boundary").getNodeValue());
    }

    /**
     * Tries EntriesCount first. If it is missing or not an integer, it falls back to EntryCount,
     * which must then exist.
     */
    private int getEntryCount(org.w3c.dom.Node node) {
        try {
            return Integer.parseInt(node.getAttributes().getNamedItem("EntriesCount").getNodeValue());
        } catch (Exception ex) {
        }
        return Integer.parseInt(node.getAttributes().getNamedItem("EntryCount").getNodeValue());
    }

    private void readDataList(org.w3c.dom.Node node, WXSSXMLDataFile.DataList result) throws Exception {
        result.EntryCount = getEntryCount(node);
        try {
            // ExpectedEntryCount is optional and stays 0 when absent or malformed.
            result.ExpectedEntryCount = Integer.parseInt(node.getAttributes().getNamedItem("ExpectedEntryCount").getNodeValue());
        } catch (Exception ex2) {
        }
        org.w3c.dom.Node DataInterval = node.getAttributes().getNamedItem("DataInterval");
        if (DataInterval == null) {
            return;
        }
        result.DataInterval = Integer.parseInt(DataInterval.getNodeValue());

        node = node.getFirstChild();
        for (; node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equalsIgnoreCase("Entry")) {
                WXSSXMLDataFile.Entry entry = result.addEntry();
                // The Timestamp attribute uses the 12-hour form of parseTime2. A Time child
                // element is read later in readEntry and then overwrites it.
                org.w3c.dom.Node Timestamp = node.getAttributes().getNamedItem("Timestamp");
                if (Timestamp != null) {
                    this.parseTime2(Timestamp.getNodeValue(), entry.Time);
                }

                // A Lane child element, read afterwards in readEntry, replaces this value. Both go
                // through setLane, so both widen the list's lane range.
                org.w3c.dom.Node LaneId = node.getAttributes().getNamedItem("LaneId");
                if (LaneId != null) {
                    entry.setLane(Integer.parseInt(LaneId.getNodeValue()));
                }
                readEntry(node.getFirstChild(), entry);
            }
        }
    }

    /**
     * Expects month-day-year, a space, then a 24-hour hour:minute:second. The month is stored
     * zero-based, so 3 becomes 2.
     */
    private void parseTime1(String datetime, TimeUtils.DateTimeElements result) {
        int pos = datetime.indexOf(' ');
        String date = datetime.substring(0, pos);
        String time = datetime.substring(pos + 1);

        int[] d = StringTool.splitInt(date, "-");
        int[] t = StringTool.splitInt(time, ":");
        result.month = d[0] - 1;
        result.day = d[1];
        result.year = d[2];

        result.hour = t[0];
        result.minute = t[1];
        result.second = t[2];
        result.reCompute();
    }

    /**
     * Expects month/day/year, a space, hour:minute:second, a space, and an AM or PM marker. AM_PM
     * converts the 12-hour hour before reCompute derives the rest.
     */
    private void parseTime2(String datetime, TimeUtils.DateTimeElements result) {
        int pos = datetime.indexOf(' ');
        String date = datetime.substring(0, pos);
        String time = datetime.substring(pos + 1);
        pos = time.indexOf(' ');
        String AM_PM1 = time.substring(pos + 1);
        time = time.substring(0, pos);

        int[] d = StringTool.splitInt(date, "/");
        int[] t = StringTool.splitInt(time, ":");
        result.month = d[0] - 1;
        result.day = d[1];
        result.year = d[2];

        result.minute = t[1];
        result.second = t[2];
        TimeUtils.AM_PM.fromString(AM_PM1).setHour(t[0], result);

        result.reCompute();
    }

    /**
     * Returns the value of the element's first child, which is its text when the element holds
     * only text.
     */
    private String readInternalString(org.w3c.dom.Node node) {
        node = node.getFirstChild();
        return node.getNodeValue();
    }

    /**
     * Walks the entry's child elements, matching names in any case and ignoring unknown ones.
     * Class elements are kept in document order, and getClassCounts later reports them in that
     * order.
     */
    private void readEntry(org.w3c.dom.Node node, WXSSXMLDataFile.Entry result) {
        for (; node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equalsIgnoreCase("Time")) {
                String datetime = readInternalString(node);
                parseTime1(datetime, result.Time);
            } else if (node.getNodeName().equalsIgnoreCase("Gap")) {
                result.Gap = Double.parseDouble(readInternalString(node));
            } else if (node.getNodeName().equalsIgnoreCase("Headway")) {
                result.Headway = Double.parseDouble(readInternalString(node));
            } else if (node.getNodeName().equalsIgnoreCase("Occupancy")) {
                result.Occupancy = Double.parseDouble(readInternalString(node));
            } else if (node.getNodeName().equalsIgnoreCase("Speed")) {
                result.Speed = Double.parseDouble(readInternalString(node));
            } else if (node.getNodeName().equalsIgnoreCase("Speed85")) {
                result.Speed85 = Double.parseDouble(readInternalString(node));
            } else if (node.getNodeName().equalsIgnoreCase("Volume")) {
                result.Volume = Integer.parseInt(readInternalString(node));
            } else if (node.getNodeName().equalsIgnoreCase("Lane")) {
                result.setLane(Integer.parseInt(readInternalString(node)));
            } else if (node.getNodeName().equalsIgnoreCase("LaneDescription")) {
                result.LaneDescription = readInternalString(node);
            } else if (node.getNodeName().equalsIgnoreCase("Classifications")) {

                org.w3c.dom.Node cd = node.getFirstChild();
                for (; cd != null; cd = cd.getNextSibling()) {
                    if (cd.getNodeName().equalsIgnoreCase("Class")) {
                        readBin(cd, result.addClassification());
                    }
                }
            } else if (node.getNodeName().equalsIgnoreCase("SpeedBins")) {
                org.w3c.dom.Node cd = node.getFirstChild();
                for (; cd != null; cd = cd.getNextSibling()) {
                    if (cd.getNodeName().equalsIgnoreCase("SpeedBin")) {
                        readBin(cd, result.addSpeedBin());
                    }
                }
            }
        }
    }

    /**
     * Shared by Class and SpeedBin elements; both the Name and Value attributes are required.
     */
    private void readBin(org.w3c.dom.Node node, WXSSXMLDataFile.NamedCount result) {
        result.Name = node.getAttributes().getNamedItem("Name").getNodeValue();
        result.Value = Integer.parseInt(node.getAttributes().getNamedItem("Value").getNodeValue());
    }

    /**
     * The constant names are the accepted values of the 'S' switch, so renaming a constant changes
     * which configuration values are valid.
     */
    public static enum StationIDParser {
        /**
         * Uses the part of Address after its first space, without surrounding parentheses, as
         * parsed by Sensor.getAddress.
         */
        AddressPart {
            @Override
            public String get(WXSSXMLDataFile.Sensor s) {
                return s.getAddress().stationID;
            }
        },
        ID {
            @Override
            public String get(WXSSXMLDataFile.Sensor s) {
                return s.Id;
            }
        },
        Location {
            @Override
            public String get(WXSSXMLDataFile.Sensor s) {
                return s.Location;
            }
        },
        Description {
            @Override
            public String get(WXSSXMLDataFile.Sensor s) {
                return s.Description;
            }
        },
        CustomId {
            @Override
            public String get(WXSSXMLDataFile.Sensor s) {
                return s.CustomId;
            }
        };

        public abstract String get(WXSSXMLDataFile.Sensor s);
    }
}
