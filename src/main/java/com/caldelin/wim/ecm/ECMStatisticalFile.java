/*
 * Decodes one ECM daily statistical text file into hourly per-lane vehicle class tallies and,
 * optionally, per-vehicle records from MEM files in the same folder. doProduce first reads the
 * site's lane configuration and checks the file size. It then builds or reuses the folder index
 * when MEM loading is on, and parses the header plus 24 hourly blocks of class counts. Next it
 * finds which lanes hold any counts, turns each hour into a tally record, and hands tallies and
 * vehicles on bound by channel. The two switch fields are set through configSet and read by
 * doProduce, getTabularMetaData and createStation. getTabularMetaData builds one row per file
 * whose column order must match getTabularMetaDataHeader.
 */
package com.caldelin.wim.ecm;

import com.wellalin.traffic.common.HourlyTallyRecord;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.VehicleStatusRecord;
import com.wellalin.traffic.common.VehicleStatusRecordEnum;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class ECMStatisticalFile extends TrafficFileDecoder {

    /**
     * Passed to getStationIDAsInt and toStation when a station ID is derived from the header;
     * starts true and is overwritten from switch 'U' in configSet.
     */
    private boolean stationIdIsCPUOrStationNumber = true;

    /**
     * Only when true does doProduce build the folder index; when false the index stays null and no
     * vehicles are loaded.
     */
    private boolean loadMEMFiles = true;

    public ECMStatisticalFile() {

        super.getInfo().dataTypes.setWIMStandardProperties(true);
        super.getInfo().key = "ecm_s";
        super.getInfo().description = "ECM Hestia";
        super.getInfo().setVendor(EquipmentVendor.ECM);
        super.getInfo().device = "Hestia";
        super.getInfo().setFormatAsText(true);
        super.getInfo().setChannel(1, 8);
        super.getInfo().canExtractTabularMetaData = true;

        super.getInfo().vendorCodeClassname = ECMStatusRecord.class.getName();

        // The key letters here must match the characters configSet reads, and the current field
        // values become the switch defaults.
        DecoderConfigurationSwitch cpuOrStat = DecoderConfigurationSwitch.createAsBoolean("U",
                this.stationIdIsCPUOrStationNumber);
        cpuOrStat.heading = "Use CPU or Station Number";
        cpuOrStat.description = "If using the 'Decoder Default' method of station identification, the station ID can be chosen from either the CPU Number or the Station Number inside the file";
        cpuOrStat.algorithm = "If On, use the CPU Number as the station ID. If Off, use the Station Number";

        DecoderConfigurationSwitch loadMem = DecoderConfigurationSwitch.createAsBoolean("M",
                this.loadMEMFiles);
        loadMem.heading = "Load MEM files";
        loadMem.description = "MEM (per-vehicle WIM) files may be optionally loaded";
        loadMem.algorithm = "If On, MEM files found in the same folder as the statistical files will be loaded. "
                + "Traffic Server will create a TRAFSERV.INDEX file in each folder to record the MEM files that have times matching with statistical files.";

        super.getInfo().addDecoderSwitch(cpuOrStat);
        super.getInfo().addDecoderSwitch(loadMem);
    }

    @Override
    public void doProduce(String address) throws Exception {

        // The configuration's getAddValueStat offset shifts lane numbers to channel numbers in
        // convertHourToTallies, and the configuration is also handed to each ECMBinHeader when MEM
        // files are read.
        ECMLaneConfiguration config = ECMLaneConfiguration
                .fromDbKey(super.getSite().getLoggerProperty("ecmlaneconfig"));

        File statFile = new File(address);
        // Anything under 50 bytes is treated as holding only a header with no data.
        if (statFile.length() < 50) {
            throwFatalError(1, statFile, "File size indicates there is no data recorded");
        }

        FileIndexBuilder.ECMINDEX index = null;
        if (this.loadMEMFiles) {
            // Passing false indexes only this folder and not its subfolders; the result is null
            // for an empty or unlistable folder.
            index = generateIndex(statFile.getParentFile(), false);
        }

        ECMStatisticalFileRec fileRec = load(statFile, index, config);

        ECMStatisticalFileRec.WhichLanesHaveData tryToGuess = fileRec.tryToGuessWhichLanesHaveData();

        // hasAnyData is false when every lane's daily total is zero, so a file whose header parses
        // but holds only zero counts is reported as fatal too.
        if (!tryToGuess.hasAnyData()) {
            throwFatalError(1, statFile, "No data recorded");
        }

        List<HourlyTallyRecord> htrs = new ArrayList<HourlyTallyRecord>();
        // Each hour present becomes one tally record starting at the file date plus that many
        // hours.
        for (int hr = 0; hr < 24; hr++) {
            if (fileRec.hourlyData[hr] != null) {
                HourlyTallyRecord htr = convertHourToTallies(fileRec.header, fileRec.hourlyData, tryToGuess, hr, config);
                htrs.add(htr);
            }
        }

        // Both tallies and vehicles are bound by channel only, using the channel numbers already
        // shifted by the lane configuration offset.
        super.goForward(htrs, TrafficFileDecoder.LocationBindingMethod.ChannelOnly);           
        super.goForwardVehicleRecordBuilder(fileRec.vehicles, TrafficFileDecoder.LocationBindingMethod.ChannelOnly);
    }

    public void setStationIdIsCPUOrStationNumber(boolean value) {
        this.stationIdIsCPUOrStationNumber = value;
    }

    public void setLoadMEMFiles(boolean value) {
        this.loadMEMFiles = value;
    }

    @Override
    public void configSet(DecoderConfigurationData value) {
        // getSimpleBooleanSwitch receives the current field value as the fallback, so a switch
        // missing from the configuration leaves the setting unchanged.
        setStationIdIsCPUOrStationNumber(
                value.getSimpleBooleanSwitch('U', this.stationIdIsCPUOrStationNumber));
        setLoadMEMFiles(
                value.getSimpleBooleanSwitch('M', this.loadMEMFiles));
    }

    private File getIndexFile(File sourceFolder) {
        return new File(sourceFolder, "TRAFSERV.INDEX");
    }

    @Override
    public int isRecognized(File file) {
        return StatisticalFileNamingConvention.isRecognized(file);
    }

    /**
     * Returns null for an empty or unlistable folder. TRAFSERV.INDEX is rewritten only when
     * validation finds MEM files and reports that re-indexing is needed; otherwise the index read
     * by validation is reused. When recursing, the subfolder results are discarded, so only this
     * folder's index is returned.
     */
    private FileIndexBuilder.ECMINDEX generateIndex(File sourceFolder, boolean recurseSubDirectories) throws Exception {
        File[] files = sourceFolder.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }

        FileIndexBuilder.ECMINDEX result = null;

        FileIndexBuilder indexBuilder = new FileIndexBuilder();
        FileIndexBuilder.IndexValidation validation = indexBuilder.validateDirectory(sourceFolder);

        if (validation.hasMemFiles() && validation.needsReIndexing()) {
            result = indexBuilder.indexDirectory(validation, null);
            result.write(getIndexFile(sourceFolder));
        } else {
            result = validation.index;
        }

        if (recurseSubDirectories) {
            for (File f : files) {
                if (f.isDirectory()) {
                    generateIndex(f, recurseSubDirectories);
                }
            }
        }

        return result;
    }

    private HourlyTallyRecord convertHourToTallies(ECMStatFileHeader header, HourlyStatRecord[] statData,
                                                   ECMStatisticalFileRec.WhichLanesHaveData tryToGuess, int hr, ECMLaneConfiguration config) {

        // The record spans the channel range from the lowest to the highest lane with data plus
        // the offset; for example, lanes 0 and 2 with data and an offset of 1 give channels 1 to
        // 3.
        HourlyTallyRecord result = new HourlyTallyRecord(header.getDate() + (hr * TimeUtils.MSEC_IN_HOUR),
                                                         tryToGuess.minLaneWithData + config.getAddValueStat(), tryToGuess.maxLaneWithData + config.getAddValueStat());

        for (int ln = tryToGuess.minLaneWithData; ln < tryToGuess.maxLaneWithData + 1; ln++) {
            // Lanes inside the range that had no counts all day are left untouched; in the example
            // above, channel 2 (lane 1) gets nothing.
            if (tryToGuess.laneHasData[ln]) {
                HourlyTallyRecord.HourlyChannelTally hct = result.getHourlyChannelTally(ln + config.getAddValueStat());
                // The vehicle count is the sum of every class slot for this lane and hour.
                hct.getHourlySummary().setVehCount(statData[hr].getTallyCount(ln));
                hct.getHourlySummary().setVehClassCounts(statData[hr].classes[ln], 1);
                // countOfStatusErrors is kept per hour, not per lane, so every lane with data gets
                // the same status counts.
                hct.getHourlySummary().setVendorCodes(statData[hr].countOfStatusErrors);
            }
        }

        return result;
    }

    /**
     * After the header the file holds, for each hour 0 to 23 and each lane in the header's lane
     * count, two lines of seven class values, each value followed by the data separator. A lane's
     * counts are stored at the index given by getLaneOrder, not in file order. A value that is not
     * an integer makes parseInt throw NumberFormatException.
     */
    public ECMStatisticalFileRec load(File address) throws Exception {
        ECMStatisticalFileRec result = new ECMStatisticalFileRec();
        LineNumberReader reader = new LineNumberReader(new FileReader(address));
        try {
            result.header = readHeader(reader, address);
            int CLASSES_PER_LINE = 7;
            int MAX_LANES = 8;
            for (int hr = 0; hr < 24; hr++) {
                // All eight lanes are allocated whatever the file's lane count, so lanes absent
                // from the file keep zero counts. Slots 0 to 13 are written below, so
                // numberOfClasses must be at least 14.
                result.hourlyData[hr] = new HourlyStatRecord(MAX_LANES, result.header);
                for (int ln = 0; ln < result.header.numberOfLanes(); ln++) {
                    // The returned lane index must lie between 0 and 7 to fit the eight-lane
                    // array.
                    int laneId = result.header.getLaneOrder(ln);
                    String classLine1 = reader.readLine();
                    String classLine2 = reader.readLine();
                    // Once the reader reaches end of file both lines are null, so the remaining
                    // lanes and hours keep zero counts while the loops keep reading nulls.
                    if (classLine1 != null && classLine2 != null) {
                        // read the 14 slots over 2 lines; each value is followed by a delimiter
                        int currentDelim = 0;
                        int nextDelim = 0;
                        for (int cls = 0; cls < CLASSES_PER_LINE; cls++) {
                            // Each value runs from just after the previous separator to the next
                            // one; for example, if the separator were ',', the line "3,0,
                            // 12,1,0,0,2," gives 3, 0, 12, 1, 0, 0, 2, with trim removing padding.
                            nextDelim = classLine1.indexOf(result.header.DataSeparator, currentDelim);
                            if (nextDelim > -1) {
                                String c = classLine1.substring(currentDelim, nextDelim);
                                result.hourlyData[hr].classes[laneId][cls] = Integer.parseInt(c.trim());
                                currentDelim = nextDelim + 1;
                            } else {
                                // The hour number is passed as the error code along with the
                                // offending line.
                                throwFatalError(hr, address, classLine1);
                            }
                        }
                        currentDelim = 0;
                        nextDelim = 0;
                        for (int cls = 0; cls < CLASSES_PER_LINE; cls++) {
                            nextDelim = classLine2.indexOf(result.header.DataSeparator, currentDelim);
                            if (nextDelim > -1) {
                                String c = classLine2.substring(currentDelim, nextDelim);
                                // The second line fills class slots 7 to 13.
                                result.hourlyData[hr].classes[laneId][cls + CLASSES_PER_LINE] = Integer
                                        .parseInt(c.trim());
                                currentDelim = nextDelim + 1;
                            } else {
                                throwFatalError(hr, address, classLine2);
                            }
                        }
                    }
                }
            }
        } finally {
            reader.close();
        }

        return result;
    }

    /**
     * Loads the counts, then for each MEM file the index lists for the file's day, appends that
     * file's vehicles to the shared vehicle list and keeps its header so metricOrUSC can consult
     * the first one.
     */
    private ECMStatisticalFileRec load(File address, FileIndexBuilder.ECMINDEX index,
                                       ECMLaneConfiguration config) throws Exception {
        ECMStatisticalFileRec result = load(address);

        if (index != null) {
            List<FileIndexBuilder.ECM_MEM_INDEXRec> memFiles = result.getMemFiles(index);
            for (FileIndexBuilder.ECM_MEM_INDEXRec rec : memFiles) {
                // only load vehicles within the day covered by the statistical file
                long fromDate = result.header.getDate();
                // The window runs from the header date to the same local time one calendar day
                // later; adding a calendar day follows the calendar rather than a fixed count of
                // milliseconds.
                GregorianCalendar toDate = TimeUtils.newCalendar(fromDate);
                toDate.add(GregorianCalendar.DAY_OF_MONTH, 1);

                File memf = new File(address.getParentFile(), rec.fileName);
                // A fresh header per MEM file, so each loaded file contributes its own entry to
                // the header list.
                ECMBinHeader memHeader = new ECMBinHeader(config);
                ECMBinReader.loadRecords(memf, memHeader, result.vehicles, fromDate, toDate.getTimeInMillis());
                result.addMemHeader(memHeader);
            }
        }
        return result;
    }

    private ECMStatFileHeader readHeader(LineNumberReader reader, File file) throws Exception {
        String line = null;
        ECMStatFileHeader result = new ECMStatFileHeader();
        result.description = reader.readLine().trim();
        line = reader.readLine();
        if (line == null) {
            throwFatalError(2, file, "Header is corrupted");
        }

        result.StatisticalVersion_Firmware = line.substring(0, 4);
        result.DataSeparator = line.charAt(4);
        result.classData = Integer.parseInt(line.substring(6, 7));
        result.speedData = Integer.parseInt(line.substring(7, 8));
        result.weightData = Integer.parseInt(line.substring(9, 10));
        result.statisticsData = Integer.parseInt(line.substring(12, 14));
        line = reader.readLine();
        for (int ln = 0; ln < 8; ln++) {
            // Position ln covers columns ln*3 and ln*3+1; for example, position 2 reads columns 6
            // and 7.
            String lane = line.substring(ln * 3, (ln * 3) + 2);
            result.setLaneOrder(ln, Integer.parseInt(lane));
        }
        // skip the header lines that are not used
        line = reader.readLine();
        line = reader.readLine();
        line = reader.readLine();
        line = reader.readLine();
        line = reader.readLine();
        line = reader.readLine();
        // Columns 0 to 3 hold the station number and 5 to 8 the CPU number; year, month, day,
        // hour, minute and second follow as two-digit fields starting at columns 10, 13, 16, 19,
        // 22 and 25.
        result.stationNumber = line.substring(0, 4);
        result.stationNumberCPU = line.substring(5, 9);
        result.year2Digit = Integer.parseInt(line.substring(10, 12));
        result.month = Integer.parseInt(line.substring(13, 15));
        result.day = Integer.parseInt(line.substring(16, 18));
        result.hour = Integer.parseInt(line.substring(19, 21));
        result.minute = Integer.parseInt(line.substring(22, 24));
        result.second = Integer.parseInt(line.substring(25, 27));
        return result;

    }

    /**
     * Maps each channel from 0 to maxLanes-1 to the station's position ID, leaving -1 where the
     * lookup throws.
     */
    private static int[] getConfiguredLocIds(TrafficMonitoringStation station, int maxLanes) {
        int[] result = new int[maxLanes];
        for (int ch = 0; ch < maxLanes; ch++) {
            try {
                result[ch] = -1; // -1 is unconfigured.
                result[ch] = station.getPositionIdFromChannel(ch);
            } catch (Exception e) {
                // do nothing
            }
        }
        return result;
    }

    /**
     * Reads only the header lines of the file and closes the reader even when parsing fails.
     */
    public ECMStatFileHeader readHeader(String statFileAddress) throws Exception {
        File f = new File(statFileAddress);
        LineNumberReader reader = new LineNumberReader(new FileReader(f));
        try {
            ECMStatFileHeader result = readHeader(reader, f);
            return result;
        } finally {
            reader.close();
        }
    }

    @Override
    public String[] getTabularMetaDataHeader(String language) {
        // There are 22 columns: column 0 is the station ID, 3 is the date, 10 and 11 are the
        // firmware and count key fields, 12 to 19 are the eight lane totals and 20 to 21 the MEM
        // file names.
        String[] result = new String[22];

        int index = 0;
        result[index++] = "Station ID";
        result[index++] = "CPU Number";
        result[index++] = "Station Num";
        result[index++] = "Date Start";
        result[index++] = "Days";

        result[index++] = "Description";

        result[index++] = "Ln";
        result[index++] = "Class";
        result[index++] = "Speed";
        result[index++] = "Weight";
        result[index++] = "Firmware";
        result[index++] = "Count";
        result[index++] = "Vol 1";
        result[index++] = "Vol 2";
        result[index++] = "Vol 3";
        result[index++] = "Vol 4";
        result[index++] = "Vol 5";
        result[index++] = "Vol 6";
        result[index++] = "Vol 7";
        result[index++] = "Vol 8";
        result[index++] = "MEM File 1";
        result[index++] = "MEM File 2";
        return result;
    }

    @Override
    public com.wellalin.traffic.filters.MetaDataFieldList getTabularMetaData(TrafficFileDecoder.TabularMetaDataSession session) throws Exception {
        // Loading with no index and the DO_NOTHING configuration yields only the hourly counts,
        // with no vehicles.
        ECMStatisticalFileRec fileRec = this.load(session.getCurrentFile(), null, ECMLaneConfiguration.DO_NOTHING);
        ECMStatFileHeader header = fileRec.header;
        ECMStatisticalFileRec.WhichLanesHaveData ttg = fileRec.tryToGuessWhichLanesHaveData();

        StatisticalFileNamingConvention sfn = new StatisticalFileNamingConvention();
        sfn.fromStatFile(session.getCurrentFile());

        MetaDataFieldList result = new MetaDataFieldList(header.getStationIDAsInt(this.stationIdIsCPUOrStationNumber),
                3,
                session.getTabularMetaDataHeader().length - 1);

        result.setDateField(header.getDate());
        // These key fields point at the Firmware and Count columns, which are filled through set()
        // rather than setField, hence the skipped positions below.
        result.getKeyFields().set(com.wellalin.traffic.filters.MetaDataKeyFieldEnum.firmwareVn, 10);
        result.getKeyFields().set(com.wellalin.traffic.filters.MetaDataKeyFieldEnum.vehicleCount, 11);

        // Starts at 1 because column 0, the station ID, is given to the constructor.
        int field = 1;

        result.setField(field++, header.stationNumberCPU);
        result.setField(field++, header.stationNumber);
        field++; // handled using DateField

        result.setField(field++, sfn.daysSinceCollection);
        result.setField(field++, header.description);
        result.setField(field++, header.numberOfLanes());

        result.setField(field++, header.classData);
        result.setField(field++, header.speedData);
        result.setField(field++, header.weightData);

        field++; // handled using set below.
        result.set(MetaDataKeyFieldEnum.firmwareVn, header.StatisticalVersion_Firmware);
        field++;

        int count = 0;
        // Each lane's column is its daily total over all 24 hours, and Count is the sum of the
        // eight totals.
        for (int ln = 0; ln < 8; ln++) {
            result.setField(field++, ttg.totalsPerLane[ln]);
            count += ttg.totalsPerLane[ln];
        }
        result.set(MetaDataKeyFieldEnum.vehicleCount, count);

        FileIndexBuilder.ECMINDEX index = null;
        // The index is cached in the session under the folder's absolute path, so TRAFSERV.INDEX
        // is loaded once per folder; a missing index file caches nothing and is checked again for
        // the next file. No index is built here.
        String indexSessionName = session.getCurrentFile().getParentFile().getAbsolutePath();
        Object indexObj = session.get(indexSessionName);
        if (indexObj == null) {
            File indexFile = this.getIndexFile(session.getCurrentFile().getParentFile());
            if (indexFile.exists()) {
                index = FileIndexBuilder.ECMINDEX.load(indexFile);
                session.put(indexSessionName, index);
            }
        } else {
            index = (FileIndexBuilder.ECMINDEX) indexObj;
        }

        if (index != null) {
            List<FileIndexBuilder.ECM_MEM_INDEXRec> memFiles = fileRec.getMemFiles(index);
            // At most two MEM file names are shown; any further matches are not listed.
            if (memFiles.size() > 0) {
                result.setField(field, memFiles.get(0).fileName);
                field++;
                if (memFiles.size() > 1) {
                    result.setField(field, memFiles.get(1).fileName);
                    field++;
                }
            }
        } else {
            // Without an index the MEM File 1 column reads "NO INDEX".
            result.setField(field, "NO INDEX");
            field++;
        }

        // The collection date decoded from the file name, using the header's two-digit year passed
        // through fixY2K, is compared with the header date; any difference adds issue 1 on field
        // 4.
        int year = TimeUtils.fixY2K(header.year2Digit);
        long diffBetweenBothDates = sfn.getCollectionDate(year) - header.getDate();
        if (diffBetweenBothDates != 0) {
            result.addFieldIssue(4, 1, false);
        }
        // A non-positive daysSinceCollection adds issue 2 on field 4.
        if (sfn.daysSinceCollection <= 0) {
            result.addFieldIssue(4, 2, true);
        }

        // A class flag of 2 in the header adds issue 3 on field 8.
        if (header.classData == 2) {
            result.addFieldIssue(8, 3, true);
        }

        return result;
    }

    @Override
    public TrafficMonitoringStation createStation(File statFile) throws Exception {
        // Only the header is read to build the station, using the 'U' setting to pick the station
        // ID.
        ECMStatFileHeader result = readHeader(statFile.getAbsolutePath());
        return result.toStation(this.stationIdIsCPUOrStationNumber);
    }

    /**
     * One hour of counts, indexed as classes[lane][class], together with that hour's status flag
     * counts.
     */
    public class HourlyStatRecord {

        private int[][] classes;

        public HourlyStatRecord(int lanes, ECMStatFileHeader header) {
            this.classes = new int[lanes][header.numberOfClasses()];
        }

        public int getTallyCount(int lane) {
            int result = 0;
            for (int c = 0; c < classes[lane].length; c++) {
                result += classes[lane][c];
            }
            return result;
        }

        /**
         * Indexed by each status flag's bit, which equals its ordinal, so there is one counter per
         * ECMStatusRecord constant.
         */
        public final int[] countOfStatusErrors = new int[ECMStatusRecord.values().length];

        /**
         * Each flag that getFlags returns for the value increments its counter; for example, flags
         * B01 and B06 raise entries 1 and 6.
         */
        public void addStatusErrors(int VAL) {
            List<VehicleStatusRecordEnum> e = VehicleStatusRecord.getFlags(VAL, ECMStatusRecord.values());
            for (VehicleStatusRecordEnum vsre : e) {
                countOfStatusErrors[vsre.getBit()]++;
            }
        }

    }

}
