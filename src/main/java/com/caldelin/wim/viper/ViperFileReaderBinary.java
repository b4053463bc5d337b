/*
 * Decodes binary Viper vehicle files, plain or inside a zip archive, into vehicle records, station
 * details and a row of tabular metadata. Each stream starts with a header: version, hour stamp,
 * lanes, classes, storage settings, site settings and vehicle count. The storage settings decide
 * which optional fields each vehicle record holds, so header and records must be read in that
 * order from the same stream. Zip detection works by trying to open the file as a zip and falling
 * back to a plain stream when a ZipException is thrown. A bad vehicle record is counted and
 * skipped by scanning forward for a plausible next record, and that count is forwarded with the
 * records.
 */
package com.caldelin.wim.viper;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.MetaDataKeyFieldEnum;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Parses binary viper files (vbv), zipped or not,
 * and extracts the station and tabular metadata
 * from their headers.
 */
public class ViperFileReaderBinary extends TrafficFileDecoder {

    /**
     * Registers the decoder's descriptive info on the inherited info object, including the class
     * used to interpret the validity codes that readVehicle stores on each record.
     */
    public ViperFileReaderBinary() {
        super.getInfo().key = "viper_b";
        super.getInfo().dataTypes.setWIMStandardProperties(false);
        super.getInfo().setFormatAsBinary();
        super.getInfo().description = "VWIM Bin V1";
        super.getInfo().canExtractTabularMetaData = true;
        super.getInfo().setVendor(EquipmentVendor.AppliedTraffic);
        super.getInfo().device = "ViperWIM";
        super.getInfo().vendorCodeClassname = ViperValidityCode.class.getName();
        super.getInfo().setChannel(1, 8);
    }
    
    /**
     * Produce forward-able records from a raw input file.
     */
    @Override
    public void doProduce(String address) throws Exception {
        // Decoded records are collected in a local list, so the records read before a failure are
        // still available for the error message.
        File file = new File(address);
        int chokes = 0;
        List<ViperBinaryVehicleRecord> result = new ArrayList<ViperBinaryVehicleRecord>();
        try {
            // Only ViperException is handled here; any other exception, such as an I/O failure,
            // propagates to the caller unchanged.
            chokes = loadVehicles(file, result);
        } catch (ViperException ex) {
            String lastTime;
            // The last element is the most recently decoded record, so its time shows how far
            // decoding got before the error.
            if (result.size() > 0) {
                lastTime = "Last decoded vehicle was " + TimeUtils.formatDateTime(result.get(result.size()-1).time);
            } else {
                lastTime = "No records decoded";
            }
            // The error is reported with the number of records decoded so far and the reason held
            // by the original exception.
            throwFatalError(result.size(), file, ex, lastTime);
        }
        super.goForwardVehicleRecordBuilder(result, LocationBindingMethod.ChannelOnly);
        // The choke count is forwarded only when at least one record needed recovery, so clean
        // files carry no such property.
        if (chokes > 0) {
            this.forwardProperty("vipchoke", chokes);
        }
    }
    
    /**
     * Number of days covered by a file: one hour.
     */
    @Override
    public double numberOfDays(File file) {
        // Each file is treated as one hour of data, so the result is 1/24 of a day, about 0.0417.
        return 1d/24d;
    }

    /**
     * The instance date for the specified file. 
     */
    @Override
    public final long getDate(File file) throws Exception {
        // The date comes from the file name alone, so the file's contents are never opened here.
        ViperFileName vfn = new ViperFileName(file);
        return vfn.getTimeInMillis();
    }

    @Override
    public String getStationId(File file) throws Exception {
        // Like getDate, this reads only the file name, not the header.
        ViperFileName vfn = new ViperFileName(file);
        return vfn.stationID;
    }

    /**
     * @return 1 if it is a Viper binary file, -1 if it is a zip, otherwise 0.
     */
    @Override
    public int isRecognized(File file) {
        // Recognition depends only on the extension parsed from the name. A zip returns -1 rather
        // than 1 because the archive could hold something other than a vbv file.
        ViperFileName vfn = new ViperFileName(file);
        if (vfn.EXT == ViperFileName.ExtType.vbv) {
            return 1;
        } else if (vfn.EXT == ViperFileName.ExtType.zip) {
            return -1;
        } else  {
            return 0;
        }
    }

    /**
     * Thrown when a versioned header block has a version with no reader. The message joins the
     * block name and the value, for example "Storage version not supported: 1999". As an inner
     * class, it needs an enclosing decoder instance.
     */
    public class VersionNotSupported extends ViperException {
        private static final long serialVersionUID = 1L;
        public final int version;
        private String name;
        public VersionNotSupported(String recname, int value) {
            this.name = recname;
            this.version = value;
        }
        @Override
        public String getMessage() {
            return name + " version not supported: " + version;
        }
    }

    /**
     * Thrown when an axle weight or axle spacing count disagrees with the record's axle count. The
     * message gives the record index and the header's vehicle count; during recovery both are
     * passed as 0.
     */
    public class NumberOfAxlesIsAmbiguous extends ViperException {
        private static final long serialVersionUID = 1L;
        private int first, second, vehID, totalVehs;
        public NumberOfAxlesIsAmbiguous(int vehID, int totalVehs, int first, int second) {
            this.vehID = vehID;
            this.totalVehs = totalVehs;
            this.first = first;
            this.second = second;
        }
        @Override
        public String getMessage() {
            return "Number of axles in vehicle record " + vehID + " of " + totalVehs + " is ambiguous: " + first + " <> " + second;
        }
    }

    /**
     * Builds its message at construction from the field name and the offending value, for example
     * "Impossible value for field Lane: 40".
     */
    public class ImpossibleValue extends ViperException {
        private static final long serialVersionUID = 1L;
        private String msg;
        public ImpossibleValue(String field, Object value) {
            msg = "Impossible value for field " + field + ": " + value;
        }
        @Override
        public String getMessage() {
            return msg;
        }
    }

    /**
     * Carry out the actions required to load
     * vehicles and the header.
     * @return the number of invalid vehicle records encountered
     */
    public int loadFromRegularFile(File infF, List<ViperBinaryVehicleRecord> accumulateVehicles) throws Exception {
        // The stream is closed in the finally block whether the header or the vehicle read fails.
        ViperRandomAccessFile fis = new ViperRandomAccessFile(new FileInputStream(infF));
        try {
            // Passing false records in the header that this data did not come from a zip.
            final ViperBinaryHeader h = readHeader(fis, false);
            return readVehicles(fis,h, accumulateVehicles);
        } finally {
            fis.close();
        }
    }

    /**
     * Carry out the actions required to read the header from a zip file.
     * @return ViperBinaryHeader or null if not found.
     */
    private ViperBinaryHeader readHeaderZipped(File infF) throws Exception {
        // Only the first non-directory entry is read. The return inside the loop ends the scan,
        // and both the entry stream and the archive are still closed by the finally blocks.
        final ZipFile zf = new ZipFile(infF);
        try {
            Enumeration<? extends ZipEntry> it = zf.entries();
            while (it.hasMoreElements()) {
                ZipEntry ze = it.nextElement();
                if (!ze.isDirectory()) {
                    // Take the first file
                    ViperRandomAccessFile fis = new ViperRandomAccessFile(zf.getInputStream(ze));
                    try {
                        // Read header and exit
                        return readHeader(fis, true);
                    } finally {
                        fis.close();
                    }
                }
            }
        } finally {
            zf.close();
            
        }
        // Reached only when the archive has no file entries, so callers can receive null from
        // readHeader(File).
        return null;
    }

    /**
     * Carry out the actions required to read the header from a file, not a zip.
     */
    private ViperBinaryHeader readHeaderNoZip(File infF) throws Exception {
        // Mirrors loadFromRegularFile but stops after the header, leaving the vehicle records
        // unread.
        ViperRandomAccessFile fis = new ViperRandomAccessFile(new FileInputStream(infF));
        try {
            return readHeader(fis, false);
        } finally {
            fis.close();
        }
    }

    /**
     * Read the header from the given file, zipped or not.
     */
    public ViperBinaryHeader readHeader(File infF) throws Exception {
        // A file that is not a valid zip makes the ZipFile constructor throw ZipException, which
        // sends it down the plain-file path. Other exceptions, including a ViperException from a
        // bad header, are not caught.
        try {
            // Try as if zip file
            return readHeaderZipped(infF);
        } catch (ZipException ex) {
            return readHeaderNoZip(infF);
        }
    }
    
    /**
     * Carry out the actions required to load
     * vehicles and the header, when the data comes from a zip file.
     * @return the number of invalid vehicle records encountered
     */
    private int loadFromZip(File infF, List<ViperBinaryVehicleRecord> accumulateVehicles) throws Exception {
        // Unlike readHeaderZipped, every non-directory entry is decoded. Each entry has its own
        // header, all vehicles are appended to the same list, and the choke counts are summed.
        int chokes = 0;
        final ZipFile zf = new ZipFile(infF);
        try {
            Enumeration<? extends ZipEntry> it = zf.entries();
            while (it.hasMoreElements()) {
                ZipEntry ze = it.nextElement();
                if (!ze.isDirectory()) {
                    ViperRandomAccessFile fis = new ViperRandomAccessFile(zf.getInputStream(ze));
                    try {
                        // A header read failure here, such as an unsupported storage version,
                        // propagates out of the loop, so later entries are not read.
                        final ViperBinaryHeader h = readHeader(fis, true);
                        chokes += readVehicles(fis,h, accumulateVehicles);
                    } finally {
                        fis.close();
                    }
                }
            }
        } finally {
            zf.close();
            
        }
        return chokes;
    }


    /**
     * Main function to parse and load a viper binary (zipped or not).<li>
     * The header contains the vehicle count, and up to that many
     * vehicles are read.<li>
     * If a vehicle is found to be not valid, an attempt is made to get
     * back on track by looking for the next valid vehicle record. If that
     * fails, the original exception is re-thrown, so that the file will be
     * marked in a suitable way, with an error message containing the reason
     * the vehicle was invalid in the first place.
     * @return the number of invalid vehicle records encountered
     */
    public int loadVehicles(File infF, List<ViperBinaryVehicleRecord> accumulateVehicles) throws Exception {
        // Uses the same try-zip-first approach as readHeader(File). If ZipException is raised,
        // decoding restarts on the plain path, although loadFromZip may already have appended
        // records from earlier entries to accumulateVehicles.
        try {
            // Try as if zip file
            return loadFromZip(infF, accumulateVehicles);
        } catch (ZipException ex) {
            return loadFromRegularFile(infF, accumulateVehicles);
        }
    }
    
    /**
     * Carry out the actions required to read the vehicle records.
     * @return the number of invalid vehicle records encountered
     */
    private int readVehicles(ViperRandomAccessFile fis, final ViperBinaryHeader h, List<ViperBinaryVehicleRecord> accumulateVehicles) throws Exception {
        // vn holds the version of the last good record and guides recovery. It starts at 102, so a
        // failure on the very first record searches around that value.
        int chokes = 0;
        int vn = 102;
        long time = h.time.getTimeInMillis();
        // At most vehicleCount records are attempted. Recovery does not add to the index, so each
        // bad record still uses up one slot of the count.
        for (int i = 0; i < h.vehicleCount; i++) {
            try {
                ViperBinaryVehicleRecord vehicle = new ViperBinaryVehicleRecord();
                readVehicle(fis, h, vehicle, time, i);
                accumulateVehicles.add(vehicle);
                // The version is updated only after a successful read, so recovery always compares
                // against the last record that decoded cleanly.
                vn = vehicle.getVersion();
            } catch (ViperRandomAccessFile.EndOfViperFile eovf) {
                // Get out
                return chokes;
            } catch (ViperException ve) {
                // Invalid vehicle
                chokes++;
                // Try and get back on rails
                getBackOnRails(ve, fis, vn, h.storageSettings, time);
            }
        }
        // The count includes every record that threw a ViperException, whether or not recovery
        // later found a good record.
        return chokes;
    }
    
    /**
     * When a vehicle record is found to be invalid, the
     * parser tries to get back to the next valid record.
     * It reads 2 byte values as the vehicle record version until
     * one is found that is within 3 of the previous record's version.
     * At this point, the vehicle is read. If this is successful, the
     * next vehicles are read as if nothing happened. If not, the search
     * continues. When the end of the data is reached and at least one
     * candidate record failed to read, the original exception is thrown
     * again, so the file is classified as an error file.
     */
    private void getBackOnRails(ViperException originalException, ViperRandomAccessFile viperFile, int lastGoodVehicleVersion, ViperBinaryStorage storageSettings, long time) throws Exception {
        // attempts starts at 1, and each candidate that fails for a reason other than end of data
        // raises it. A value above 1 therefore means at least one plausible candidate was tried
        // and failed.
        int attempts = 1;
        // The scan moves forward from wherever the failed read left the stream. It does not
        // rewind, so bytes consumed by a failed candidate are never re-examined.
        while (viperFile.available() > 0) {
            int vn;
            try {
                vn = viperFile.readInt(2);
            } catch (ViperRandomAccessFile.EndOfViperFile eovf) {
                break;
            }
            
            // A candidate is accepted when its version is within 3 of the last good one. For
            // example, with a last version of 102, the value 100 is tried, while 98 and 106 are
            // skipped.
            if (Math.abs(lastGoodVehicleVersion-vn) < 4) {
                ViperBinaryVehicleRecord result = new ViperBinaryVehicleRecord();
                result.setVersion(vn);
                try {
                    // This uses the record-body overload because the version has already been
                    // consumed by the scan. Record index and vehicle count are passed as 0, so any
                    // error message from this attempt shows those zeros.
                    readVehicle(result, viperFile, storageSettings, time, 0, 0);
                    // On success the stream sits just past the candidate record, so readVehicles
                    // continues from there with its next index.
                    return;
                } catch (Exception ex) {
                    // Running out of data during a candidate stops the search without counting
                    // that attempt. If it was the only candidate, the method returns normally and
                    // the original error is not thrown.
                    if (ex instanceof ViperRandomAccessFile.EndOfViperFile) {
                        break;
                    }
                    attempts++;
                }
                
            }

        }
        // When no candidate was ever tried, the method returns quietly. The caller's next read
        // then usually meets the end of data and stops.
        if (attempts > 1) {
            // Would have got something at least once, but not valid
            throw originalException;
        }
    }

    /**
     * Carry out the actions required to read the vehicle header record.
     * @param fileWasZipped stored in the header
     */
    private ViperBinaryHeader readHeader(ViperRandomAccessFile fis, boolean fileWasZipped) throws Exception {
        // Fields are read strictly in file order, so adding, removing or reordering any read
        // shifts every later field.
        ViperBinaryHeader result = new ViperBinaryHeader();
        result.FILE_IS_ZIPPED = fileWasZipped;
        result.setVersion(fis.readInt(2));
        result.time.year = fis.readInt(4);
        // The stored month is one less than the file value, so March (3) is stored as 2, matching
        // zero-based months.
        result.time.month = fis.readInt(1)-1;
        result.time.day = fis.readInt(1);
        result.time.hour = fis.readInt(1);
        // reCompute is called after year, month, day and hour are all set, so any values derived
        // from them reflect the complete stamp.
        result.time.reCompute();
        // The number of lane entries comes from the pre-sized lanes array, not from the file.
        for (int i=0; i<result.lanes.length; i++) {
            result.lanes[i] = new ViperBinaryLane();
            result.lanes[i].direction = fis.readInt(1);
            result.lanes[i].notes = fis.readStringInt(4);
        }
        for (int i=0; i<result.classes.length; i++) {
            // Each class entry stores its description before its index, and the loop position i is
            // passed along with both.
            String description = fis.readStringInt(4);
            int index = fis.readInt(1);
            result.setViperBinaryClass(i, index, description); // array index to use is inherent
        }
        // Storage settings must be read before any vehicle, because they decide which optional
        // fields each record contains.
        result.storageSettings = readStorageSettings(fis);
        result.siteSettings = readSiteSettings(fis);
        // Store the number of vehicles
        result.vehicleCount = fis.readInt(4);
        return result;
    }
    
    /**
     * Reads the version of a single vehicle record, then the record itself.
     */
    private void readVehicle(ViperRandomAccessFile fis, ViperBinaryHeader h, ViperBinaryVehicleRecord result, long time, int vehID) throws Exception {
        // The version must be set before the body is read, because readVehicle checks it to choose
        // the version-dependent fields.
        result.setVersion(fis.readInt(2));
        readVehicle(result, fis, h.storageSettings, time, vehID, h.vehicleCount);
    }
    
    /**
     * Reads a record body whose version is already set. The mandatory fields come first, then the
     * optional fields in a fixed order controlled by the storage flags. A field whose flag is off
     * takes no bytes and keeps the record's default value.
     */
    private void readVehicle(ViperBinaryVehicleRecord result, ViperRandomAccessFile fis, ViperBinaryStorage storageSettings, long timeOffset, int vehID, int vehicleCount) throws Exception {
        result.serialNumber = fis.readInt(4);
        // The per-record time is an offset added to the header hour in milliseconds. For example,
        // an offset of 90000 on a 10:00 header gives 10:01:30.
        result.time = timeOffset + fis.readInt(4);
        result.lane = fis.readInt(1);
        // Lanes 0 to 32 are accepted. A larger value throws ImpossibleValue, which readVehicles
        // counts as a choke before starting recovery.
        if (result.lane > 32) {
            throw new ImpossibleValue("Lane", result.lane);
        }
        // The raw value is divided by 36 and truncated. For example, a raw 3600 gives 100, and a
        // raw 3599 gives 99.
        result.speedKph = (int)(fis.readInt(2) / 36.0);
        result.vehclasssub = fis.readInt(1);
        result.validityCode = fis.readInt(4); // Validity values (indicating fault types)
        if (storageSettings.store_VBV_length) {
            result.lengthCM = fis.readInt(2);
        }
        if (storageSettings.store_VBV_axle_count) {
            result.numAxles = fis.readInt(1);
        }
        if (storageSettings.store_VBV_distance_gap) {
            result.distanceGapDM = fis.readInt(4);
        }
        if (storageSettings.store_VBV_time_gap) {
            result.timegap = fis.readInt(4);
        }
        if (storageSettings.store_VBV_headway_distance) {
            result.headwayCM = fis.readInt(4);
        }
        if (storageSettings.store_VBV_headway_time_gap) {
            result.HeadwayMS = fis.readInt(3);
        }
        if (storageSettings.store_VBV_chassis_height) {
            result.chassisHeightCode = fis.readInt(1);
        }
        // Trigger statistics and front overhang exist only from version 101 on, so older records
        // skip the whole block.
        if (result.versionIsAtLeast(101)) {
            if (storageSettings.store_trigger_stats) {
                result.loopMinHeight = fis.readInt(1);
                result.loopMeanHeight = fis.readInt(1);
                // Only version 102 carries loop[0] and loop[4]. Version 101 reads three loop
                // bytes, 102 reads five, and any later version reads three again.
                if (result.versionIs(102)) {
                    result.loop[0] = fis.readInt(1);
                }
                result.loop[1] = fis.readInt(1);
                result.loop[2] = fis.readInt(1);
                result.loop[3] = fis.readInt(1);
                if (result.versionIs(102)) {
                    result.loop[4] = fis.readInt(1);
                }
            }
            
            // With overhang storage on, a version 101+ record holds two overhang bytes, front then
            // overall, while an older record holds only the overall byte.
            if (storageSettings.store_VBV_overhang) {
                result.frontOverhangPercent = fis.readInt(1);
            }
            
        }
        if (storageSettings.store_VBV_overhang) {
            result.overhangPercent = fis.readInt(1);
        }
        if (storageSettings.store_VBV_temperature) {
            result.temperature = fis.readInt(1);
        }
        // A non-zero temperature is shifted down by 100, so a raw 120 becomes 20. A value of 0 is
        // left as 0, whether it was read or the flag was off.
        if (result.temperature != 0) {
            result.temperature = result.temperature - 100;
        }
        if (storageSettings.store_VBV_axle_weights) {
            int aw = fis.readInt(1);
            // The array length comes from the file, but it must equal numAxles. If axle counts are
            // not stored, numAxles keeps its default and the check compares against that.
            if (aw != result.numAxles) {
                throw new NumberOfAxlesIsAmbiguous(vehID, vehicleCount, aw, result.numAxles);
            }
            result.axleWeightKg = new int[aw];
            for (int i=0; i<result.axleWeightKg.length; i++) {
                result.axleWeightKg[i] = fis.readInt(2);
            }
        }
        
        if (storageSettings.store_VBV_axle_spacing) {
            int aw = fis.readInt(1);
            // Spacing entries must number one fewer than the axles, so five axles need four
            // spacings. The exception is given aw+1 so that both values it reports are axle
            // counts.
            if (aw != (result.numAxles-1)) {
                throw new NumberOfAxlesIsAmbiguous(vehID, vehicleCount, aw+1, result.numAxles);
            }
            result.axleSpaceCm = new int[aw];
            for (int i=0; i<result.axleSpaceCm.length; i++) {
                result.axleSpaceCm[i] = fis.readInt(2);
            }
        }
        
        if (storageSettings.store_VBV_loop_on_time) {
            result.loopOnTime = fis.readInt(2);
        }
        
        // FOR Any higher versions, you should put a "if (result.versionIsAtLeast(x))" block above these lines.
        
        if (storageSettings.store_VBV_waveforms) {
            // The storingLive flag exists only in version 101 exactly. Version 102 and later go
            // straight to the waveform count.
            if (result.versionIs(101)) {
                result.storingLive = fis.readBoolean(1);
            }
            if (result.versionIsAtLeast(101)) {
                int numberOfWaves = fis.readInt(1);
                // When the count is zero, liveWaveforms is never allocated.
                if (numberOfWaves > 0) {
                    result.liveWaveforms = new ViperBinaryLiveWaveform[numberOfWaves];
                    for (int i=0; i<result.liveWaveforms.length; i++) {
                        result.liveWaveforms[i] = readLiveWaveform(fis);
                    }
                }
            }
        }
        
    }
    
    
    
    
    /**
     * Reads five counted arrays in a fixed order: loop starts, loop stops, loop profiles, WIM
     * waveforms and straddles. Each array is preceded by its count byte, and each element carries
     * its own version.
     */
    private ViperBinaryLiveWaveform readLiveWaveform(ViperRandomAccessFile fis) throws Exception {
        ViperBinaryLiveWaveform result = new ViperBinaryLiveWaveform();
        result.setVersion(fis.readInt(2));
        int arrays = 0;
        // loopstarts
        arrays = fis.readInt(1);
        result.loopStarts = new ViperBinaryLiveWaveformLoop[arrays];
        for (int i=0; i<result.loopStarts.length; i++) {
            result.loopStarts[i] = readLiveWaveformLoop(fis);
        }
        
        //loopstops
        arrays = fis.readInt(1);
        result.loopStops = new ViperBinaryLiveWaveformLoop[arrays];
        for (int i=0; i<result.loopStops.length; i++) {
            result.loopStops[i] = readLiveWaveformLoop(fis);
        }
        
        // loop profiles
        arrays = fis.readInt(1);
        result.loopProfiles = new ViperBinaryLiveWaveformLoopProfile[arrays];
        for (int i=0; i<result.loopProfiles.length; i++) {
            result.loopProfiles[i] = readLiveWaveformLoopProfile(fis);
        }
        
        // wim waveforms
        arrays = fis.readInt(1);
        result.wimWaveforms = new ViperBinaryWimWaveform[arrays];
        for (int i=0; i<result.wimWaveforms.length; i++) {
            result.wimWaveforms[i] = readLiveWimWaveform(fis);
        }
        
        // straddles
        arrays = fis.readInt(1);
        result.loopStraddles = new ViperBinaryLiveWaveformLoopStraddles[arrays];
        for (int i=0; i<result.loopStraddles.length; i++) {
            result.loopStraddles[i] = readLiveWaveformLoopStraddles(fis);
        }
        
        result.thermister = fis.readInt(1);
        // Reserved bytes are read and discarded to keep the stream aligned with the base waveform
        // that follows.
        fis.read(8); // reserved
        
        // base waveform
        readBaseWaveform(fis);
        return result;
    }

    /**
     * Each of the two straddle profiles is a count byte followed by that many one-byte samples,
     * and a base waveform closes the record.
     */
    private ViperBinaryLiveWaveformLoopStraddles readLiveWaveformLoopStraddles(ViperRandomAccessFile fis) throws Exception {
        ViperBinaryLiveWaveformLoopStraddles result = new ViperBinaryLiveWaveformLoopStraddles();
        result.setVersion(fis.readInt(2));
        result.lane = fis.readInt(1);
        result.loop = fis.readInt(1);
        
        // straddle a profile
        result.straddleAProfile = new int[fis.readInt(1)];
        for (int i=0; i<result.straddleAProfile.length; i++) {
            result.straddleAProfile[i] = fis.readInt(1);
        }
        
        // straddle b profile
        result.straddleBProfile = new int[fis.readInt(1)];
        for (int i=0; i<result.straddleBProfile.length; i++) {
            result.straddleBProfile[i] = fis.readInt(1);
        }
        
        // base waveform
        result.baseWaveform = readBaseWaveform(fis);

        return result;
    }

    /**
     * Each waveform block ends with this timestamp. Unlike the header, the month is stored exactly
     * as read, with no minus-one shift.
     */
    private ViperBinaryBaseWaveForm readBaseWaveform(ViperRandomAccessFile fis) throws Exception {
        ViperBinaryBaseWaveForm result = new ViperBinaryBaseWaveForm();
        result.setVersion(fis.readInt(2));
        result.year = fis.readInt(4);
        result.month = fis.readInt(1);
        result.day = fis.readInt(1);
        result.hour = fis.readInt(1);
        result.min = fis.readInt(1);
        result.sec = fis.readInt(1);
        result.boardTicks = fis.readInt(4);
        return result;
    }

    /**
     * The layout is fixed: three value/tick pairs (indices 0 to 2), then a four-byte offset, then
     * two more pairs (3 and 4), then the summary fields and the counted two-byte live points.
     */
    private ViperBinaryWimWaveform readLiveWimWaveform(ViperRandomAccessFile fis) throws Exception {
        ViperBinaryWimWaveform result = new ViperBinaryWimWaveform();
        result.setVersion(fis.readInt(2));
        result.lane = fis.readInt(1);
        result.piezo = fis.readInt(1);
        result.piezoRattleRatioPercent = fis.readInt(1);
        result.MStoPrevious = fis.readInt(8);
        result.isFirstAxle = fis.readInt(1);
        result.impactFactorLowWeight = fis.readInt(2);
        result.impactfactorHighWeight = fis.readInt(2);
        result.impactFactorThreshold = fis.readInt(2);
        result.TNLFactor = fis.readInt(2);
        result.preArea = fis.readInt(4);
        result.postArea = fis.readInt(4);
        result.value[0] = fis.readInt(2);
        result.valueBoardTicks[0] = fis.readInt(2);
        result.value[1] = fis.readInt(2);
        result.valueBoardTicks[1] = fis.readInt(2);
        result.value[2] = fis.readInt(2);
        result.valueBoardTicks[2] = fis.readInt(2);
        result.value316thMSOffset = fis.readInt(4);
        // Bottom values
        result.value[3] = fis.readInt(2);
        result.valueBoardTicks[3] = fis.readInt(2);
        result.value[4] = fis.readInt(2);
        result.valueBoardTicks[4] = fis.readInt(2);
        
        result.peaks = fis.readInt(1);
        result.areaFromStraddling = fis.readInt(4);
        result.heightFromStraddling = fis.readInt(4);
        result.speedCMS = fis.readInt(2);
        result.straddling = fis.readInt(1);
        result.process = fis.readInt(1);
        result.ratioAverage = fis.readInt(4);

        // live points
        result.livePoints = new int[fis.readInt(1)];
        for (int i=0; i<result.livePoints.length; i++) {
            result.livePoints[i] = fis.readInt(2);
        }
        result.baseWaveform = readBaseWaveform(fis);
        return result;
    }

    private ViperBinaryLiveWaveformLoopProfile readLiveWaveformLoopProfile(ViperRandomAccessFile fis) throws Exception {
        ViperBinaryLiveWaveformLoopProfile result = new ViperBinaryLiveWaveformLoopProfile();
        result.setVersion(fis.readInt(2));
        result.lane = fis.readInt(1);
        result.loop = fis.readInt(1);
        
        // The profile length is a single count byte, so a profile holds at most 255 samples.
        result.profile = new int[fis.readInt(1)];
        for (int i=0; i<result.profile.length; i++) {
            result.profile[i] = fis.readInt(1);
        }
        
        // The compensation byte is present only in version 4001 exactly. Any other version goes
        // straight to the base waveform.
        if (result.versionIs(4001)) {
            result.compensation = fis.readInt(1);
        }
        
        result.baseWaveform = readBaseWaveform(fis);
        return result;
    }

    private ViperBinaryLiveWaveformLoop readLiveWaveformLoop(ViperRandomAccessFile fis) throws Exception {
        ViperBinaryLiveWaveformLoop result = new ViperBinaryLiveWaveformLoop();
        result.setVersion(fis.readInt(2));
        result.lane = fis.readInt(1);
        result.loop = fis.readInt(1);
        result.isSensitive = fis.readBoolean(1);
        result.baseWaveform = readBaseWaveform(fis);
        return result;
    }

    private ViperBinarySite readSiteSettings(ViperRandomAccessFile fis) throws Exception {
        ViperBinarySite result = new ViperBinarySite();
        result.setVersion(fis.readInt(2));
        result.site_name_string = fis.readStringInt(4);
        // The site number is four bytes only in version 301 and two bytes in every other version,
        // so the bytes of all later fields depend on this check.
        if (result.versionIs(301)) {
            result.site_number = fis.readInt(4);
        } else {
            result.site_number = fis.readInt(2);
        }
        result.road_type = fis.readInt(1);
        result.gps_position_string = fis.readStringInt(4);
        result.road_name_string = fis.readStringInt(4);
        result.location_string = fis.readStringInt(4);
        result.speed_units = fis.readInt(1);
        result.speed_limit_mph = fis.readInt(1);
        result.speed_limit_kph = fis.readInt(1);
        result.use_gps_time = fis.readBoolean(1);
        result.time_zone_data = fis.readStringInt(4);
        result.percent_data_free_disk_space = fis.readInt(1);
        result.total_data_space = fis.readInt(2);
        result.percent_settings_free_space = fis.readInt(1);
        result.total_settings_space = fis.readInt(2);
        result.cabinet_thermister = fis.readInt(1);
        result.min_temperature = fis.readInt(2);
        result.max_temperature = fis.readInt(2);
        result.door_switch_1_open = fis.readInt(1);
        result.door_switch_open_year = fis.readInt(4);
        result.door_switch_open_month = fis.readInt(1);
        result.door_switch_open_day = fis.readInt(1);
        result.door_switch_open_hour = fis.readInt(1);
        result.door_switch_open_minute = fis.readInt(1);
        result.door_switch_open_second = fis.readInt(1);
        result.door_switch_2_open = fis.readInt(1);
        result.door_switch_2_open_year = fis.readInt(4);
        result.door_switch_2_open_month = fis.readInt(1);
        result.door_switch_2_open_day = fis.readInt(1);
        result.door_switch_2_open_hour = fis.readInt(1);
        result.door_switch_2_open_minute = fis.readInt(1);
        result.door_switch_2_open_second = fis.readInt(1);
        result.use_daylight_saving = fis.readBoolean(1);
        result.system_type = fis.readInt(1);
        result.use_ntp_time_server = fis.readBoolean(1);
        result.ntp_time_server = fis.readStringInt(4);
        result.ftp_server_enabled = fis.readBoolean(1);
        result.supply_voltage_dV = fis.readInt(1);
        // The site block ends with a base settings block, which getTabularMetaData later reads to
        // get the site ID.
        result.BaseSettings = readBaseSettings(fis);
        return result;
    }

    private ViperBinaryStorage readStorageSettings(ViperRandomAccessFile fis) throws Exception {
        ViperBinaryStorage result = new ViperBinaryStorage();
        result.setVersion(fis.readInt(2));
        // Each supported storage version has its own layout. Any other value throws
        // VersionNotSupported, which aborts the header and so the whole entry.
        switch (result.getVersion()) {
        case 2000:
            readStorageSettings2000(fis, result, true);
            break;
        case 2001:
            readStorageSettings2001(fis, result);
            break;
        case 2002:
            readStorageSettings2002(fis, result);
            break;
        default:
            throw new VersionNotSupported("Storage", result.getVersion());
        }
        return result;
    }
    
    /**
     * Version 2001 only stores three flags.
     */
    private void readStorageSettings2001(ViperRandomAccessFile fis, ViperBinaryStorage result) throws Exception {
        // All other storage flags keep their defaults, so readVehicle reads only the mandatory
        // fields for these files and no base settings are attached.
        result.store_VBV_data = fis.readBoolean(1);
        result.store_VBV_text = fis.readBoolean(1);
        result.store_Log = fis.readBoolean(1);
    }
    
    private void readStorageSettings2002(ViperRandomAccessFile fis, ViperBinaryStorage result) throws Exception {
        // The extra 2002 fields sit between the flags and the base settings, so the shared reader
        // is told to skip base settings, and they are read afterward.
        readStorageSettings2000(fis, result, false);
        result.store_VBV_unclassified_waveforms = fis.readBoolean(1); // version 2002
        result.store_VBV_Waveforms_Min_Gross_Weight = fis.readInt(4); // version 2002
        result.baseSettings = readBaseSettings(fis);
    }
    
    /**
     * Reads 25 one-byte flags in a fixed order that the file layout depends on. Only version 2000
     * also reads its base settings directly after the flags.
     */
    private void readStorageSettings2000(ViperRandomAccessFile fis, ViperBinaryStorage result, boolean readBaseSettings) throws Exception {
        result.store_axle_weight_stats = fis.readBoolean(1);
        result.store_class_stats = fis.readBoolean(1);
        result.store_gapds_stats = fis.readBoolean(1);
        result.store_gross_weight_stats = fis.readBoolean(1);
        result.store_headway_stats = fis.readBoolean(1);
        result.store_speed_kph_stats = fis.readBoolean(1);
        result.store_speed_mph_stats = fis.readBoolean(1);
        result.store_trigger_stats = fis.readBoolean(1);
        result.store_VBV_axle_count = fis.readBoolean(1);
        result.store_VBV_axle_spacing = fis.readBoolean(1);
        result.store_VBV_axle_weights = fis.readBoolean(1);
        result.store_VBV_chassis_height = fis.readBoolean(1);
        result.store_VBV_data = fis.readBoolean(1);
        result.store_VBV_distance_gap = fis.readBoolean(1);
        result.store_VBV_gross_weight = fis.readBoolean(1);
        result.store_VBV_headway_distance = fis.readBoolean(1);
        result.store_VBV_headway_time_gap = fis.readBoolean(1);
        result.store_VBV_length = fis.readBoolean(1);
        result.store_VBV_loop_on_time = fis.readBoolean(1);
        result.store_VBV_overhang = fis.readBoolean(1);
        result.store_VBV_temperature = fis.readBoolean(1);
        result.store_VBV_time_gap = fis.readBoolean(1);
        result.store_VBV_wheelbase = fis.readBoolean(1);
        result.store_VBV_waveforms = fis.readBoolean(1);
        result.store_volume_stats = fis.readBoolean(1);

        if (readBaseSettings) {
            result.baseSettings = readBaseSettings(fis);
        }
    }

    private ViperBinaryBaseSettings readBaseSettings(ViperRandomAccessFile fis) throws Exception {
        ViperBinaryBaseSettings result = new ViperBinaryBaseSettings();
        result.setVersion(fis.readInt(2));
        result.changedYear = fis.readInt(4);
        result.changedMonth = fis.readInt(1);
        result.changedDay = fis.readInt(1);
        result.changedHour = fis.readInt(1);
        result.changedMin = fis.readInt(1);
        result.changedSec = fis.readInt(1);
        // The security block is present only when this flag is set, and the site ID always follows
        // it.
        boolean isSecuredFile = fis.readBoolean(1);
        if (isSecuredFile) {
            result.securityFile = readSecurityFile(fis);
        }
        result.siteId = fis.readStringInt(4);
        return result;
    }

    private ViperBinarySecurityFile readSecurityFile(ViperRandomAccessFile fis) throws Exception {
        ViperBinarySecurityFile result = new ViperBinarySecurityFile();
        result.setVersion(fis.readInt(2));
        result.userName = fis.readStringInt(4);
        result.organisation = fis.readStringInt(4);
        result.pin = fis.readStringInt(4);
        // Security levels are read with a width argument of 1, where the other strings in this
        // file use 4.
        result.securityLevels = fis.readStringInt(1);
        result.expiryYear = fis.readInt(4);
        result.expiryMonth = fis.readInt(1);
        result.expiryDay = fis.readInt(1);
        return result;
    }

    @Override
    public String[] getTabularMetaDataHeader(String language) {
        // The 15 column titles define the positions that getTabularMetaData fills. Changing the
        // order here requires matching changes to the key-field positions and setField indices
        // there.
        String[] result = new String[15];
        int i=0;
        result[i++] = "Site Num";
        result[i++] = "Date";
        result[i++] = "Hr";
        result[i++] = "Road";
        result[i++] = "Description";
        result[i++] = "Site ID";
        result[i++] = "Vehs";
        result[i++] = "Zip";
        result[i++] = "HedVn";
        result[i++] = "SitVn";
        result[i++] = "StBVn";
        result[i++] = "StoVn";
        result[i++] = "Storage Fields";
        result[i++] = "%Full";
        result[i++] = "DaySav";
        return result;
    }

    /**
     * Get the meta data fields for a particular file.
     */
    @Override
    public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception {
        // The header is read from the first file entry of a zip or from the plain file. Only
        // header data is used, and no vehicle records are decoded.
        final ViperBinaryHeader h = readHeader(session.getCurrentFile());
        TrafficMonitoringStation station = h.toStation();
        long headerDate = h.time.getTimeInMillis();
        MetaDataFieldList result;
        // The field count passed is one less than the number of column titles, so with the 15
        // titles above it is 14.
        result = new MetaDataFieldList(station.getClientID(), 1, session.getTabularMetaDataHeader().length-1);
        // Columns 3, 4, 6 and 11 (Road, Description, Vehs, StoVn) are bound to key fields, so the
        // setField sequence below skips those positions.
        result.getKeyFields().set(MetaDataKeyFieldEnum.road, 3);
        result.getKeyFields().set(MetaDataKeyFieldEnum.description, 4);
        result.getKeyFields().set(MetaDataKeyFieldEnum.vehicleCount, 6);
        // The firmware version column is filled with the storage settings version, for example
        // 2002.
        result.getKeyFields().set(MetaDataKeyFieldEnum.firmwareVn, 11);
        double[] latLng = station.getLatLng();
        result.setGPS(latLng[0], latLng[1]);
        result.setRawFile(session.getCurrentFile());
        result.setDateField(headerDate);
        // Key fields
        result.set(MetaDataKeyFieldEnum.road, station.getRoad());
        result.set(MetaDataKeyFieldEnum.description, station.getDescription());
        result.set(MetaDataKeyFieldEnum.firmwareVn, h.storageSettings.getVersion());
        result.set(MetaDataKeyFieldEnum.vehicleCount, h.vehicleCount);
        
        
        // i walks the column positions: 2 gets the hour, 5 the site ID and 7 the zip marker.
        // Positions 8 to 10 get the header, site and storage base-settings versions, and positions
        // 12 to 14 get the storage flags, the percentage used and the daylight-saving flag.
        int i = 1;
        i++;
        result.setField(i++, h.time.hour);
        i+=2;
        result.setField(i++, h.siteSettings.BaseSettings.siteId);
        i++;
        // Zipped files show "ZIP", and plain files leave the column empty with null.
        result.setField(i++, h.FILE_IS_ZIPPED ? "ZIP" : null);
        
        result.setField(i++, h.getVersion());
        result.setField(i++, h.siteSettings.getVersion());
        // Storage version 2001 has no base settings, so this column is null for those files.
        // Versions 2000 and 2002 report the version of their base settings.
        result.setField(i++, h.storageSettings.baseSettings == null ? null : (Object) h.storageSettings.baseSettings.getVersion());
        i++;
        result.setField(i++, h.storageSettings.toString());
        // Disk use is derived from the free-space percentage, so 35% free is reported as 65.
        result.setField(i++, 100-h.siteSettings.percent_data_free_disk_space);
        result.setField(i++, h.siteSettings.use_daylight_saving);
        return result;
    }
    
    @Override
    public TrafficMonitoringStation createStation(File file) throws Exception {
        // Builds the station from the header only, using the same zip-then-plain fallback as
        // readHeader(File).
        final ViperBinaryHeader h = readHeader(file);
        return h.toStation();
    }

}
