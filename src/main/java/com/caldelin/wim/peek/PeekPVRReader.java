/*
 * Decodes a Peek ADR vehicle file (PVR) together with its BIN tally file and forwards both to the
 * framework. doProduce treats either file as primary according to switch p and derives the
 * partner's path with the naming rule chosen by switch v. loadPVRFile then reads the binary header
 * through prnReaderForPVR, the PVR-only header part, and vehicle records until end of file, while
 * tallies come from a second PEEKBinaryReader built per call. configSet has to run before
 * doProduce, because decoderConfig is dereferenced there without a null check and configSet also
 * creates the header interpreter used for channel ids.
 */
package com.caldelin.wim.peek;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.filters.DecoderConfigurationData;
import com.wellalin.traffic.filters.DecoderConfigurationSwitch;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Reads Peek PVR File and the associated BIN files
 * and presents it as Peek ADR data.
 *
 * If there are more than 200000 Vehicles in pvr, or
 * 10000 class 10's with no axles will fail.
 *
 * Vehicles with the axle count error code 254 either fail the
 * file or are kept with no axles, depending on configuration.
 */
public class PeekPVRReader extends TrafficFileDecoder {

    /**
     * Axle-count byte value treated as an error marker; readVehRawRec either fails the file or
     * keeps the vehicle with no axles, as switch V chooses.
     */
    private static final int AXLE_ERRORCODE_254 = 254;

    /**
     * Vehicle-count limit checked only when switch MV is on; a file with exactly this many
     * vehicles still passes because the test is strictly greater.
     */
    private static final int MAX_VEHICLES = 200000;

    /**
     * To read the binary side of the PVR files
     */
    private PEEKBinaryReader prnReaderForPVR;

    /**
     * Null until configSet runs; loadPVRFile and readVehRawRec test for null, but doProduce and
     * both file-matching methods do not.
     */
    private DecoderConfigurationData decoderConfig;

    /**
     * Built from prnReaderForPVR in configSet; when it is null getPhysicalChannelIds falls back to
     * numbering lanes from 1.
     */
    private PeekHeaderReader HeaderInterpreter;

    /**
     * Constructor
     */
    public PeekPVRReader() {
        super.getInfo().key = "peek_pvr";
        super.getInfo().dataTypes.setWIMStandardProperties(true);
        super.getInfo().description = "Peek ADR WIM";
        super.getInfo().setVendor(EquipmentVendor.Peek);
        super.getInfo().device = "ADR";
        super.getInfo().setFormatAsBinary();
        super.getInfo().canExtractTabularMetaData = true;
        super.getInfo().setChannel(1, 8);
        // Reads the binary header found at the start of the PVR; the BIN tallies are decoded by a
        // separate reader created in loadPVRFile.
        this.prnReaderForPVR = PEEKBinaryReader.createDecoderForPVR();

        final DecoderConfigurationSwitch viperOrTops = DecoderConfigurationSwitch.createAsBoolean("v", true);
        viperOrTops.heading = "File Name Variation";
        viperOrTops.description = "Switches between the Viper and TOPS file naming convention";
        super.getInfo().addDecoderSwitch(viperOrTops);

        final DecoderConfigurationSwitch pvrOrBIN = DecoderConfigurationSwitch.createAsBoolean("p", true);
        pvrOrBIN.heading = "Load .pvr of .bin files first";
        pvrOrBIN.description = "Switches between searching for the .bin or .pvr file. " +
                               "This must match the File extension Datasource property.";
        super.getInfo().addDecoderSwitch(pvrOrBIN);

        final DecoderConfigurationSwitch ignoreNoVehicles = DecoderConfigurationSwitch.createAsBoolean("l", true);
        ignoreNoVehicles.heading = "Load data with no vehicles";
        ignoreNoVehicles.description = "Should the decoder load data even if the .pvr file has no vehicles in it.";
        super.getInfo().addDecoderSwitch(ignoreNoVehicles);

        // The enumerated switch stores enum constant names, so its accepted values are fail and
        // skip, with fail as the configured default.
        final DecoderConfigurationSwitch handleAxles = DecoderConfigurationSwitch.createAsEnumerated('V',
            VehiclesWithAxles.values(),
            VehiclesWithAxles.fail.name());
        handleAxles.heading = "254 Axles";
        handleAxles.description = "How should the error code 254 in the number of axles be treated.";
        super.getInfo().addDecoderSwitch(handleAxles);

        final DecoderConfigurationSwitch maxVehicles = DecoderConfigurationSwitch.createAsBoolean("MV", true);
        maxVehicles.heading = "Max Vehicles";
        maxVehicles.description = "Fail files with more than 200000 vehicles.";
        super.getInfo().addDecoderSwitch(maxVehicles);

    }

    /**
     * Decode the PVR file and its matching BIN file.
     */
    @Override
    public void doProduce(final String rawFile) throws Exception {
        final File pvrFile;
        final File binFile;

        // Switch p has to agree with the extension the data source hands in: findMatchingBinFile
        // cuts the name assuming a PVR name, findMatchingPVRFile assuming a BIN name.
        if (decoderConfig.getSimpleBooleanSwitch('p',true)) {
//          the PVR is the primary file
            pvrFile = new File(rawFile);
            binFile = findMatchingBinFile(rawFile);
            if (!binFile.exists())
                throwFatalError(0, binFile, "File Not Found");
        } else {
//            the BIN is the primary file
            binFile = new File(rawFile);
            pvrFile = findMatchingPVRFile(rawFile);
            if (!pvrFile.exists())
                throwFatalError(0, pvrFile, "File Not Found");
        }

        PeekFilePVR pvrdata = loadPVRFile(pvrFile, binFile);

        // Tallies are forwarded before vehicles and bound by channel only.
        super.goForward(pvrdata.tallies, LocationBindingMethod.ChannelOnly);

        // With switch l off, a PVR holding no vehicle records yields tallies alone.
        if (pvrdata.vehicles.size() > 0 ||
            decoderConfig.getSimpleBooleanSwitch('l', true)) {
            super.goForward(pvrdata.toVehicles());
        }


    }

    /**
     * Opens and loads the PVR file - creates an object for each vehicle record,
     * then loads the tallies from the BIN file if one is given.
     */
    public PeekFilePVR loadPVRFile(final File pvrFile, File binFile) throws Exception {
        final PeekFilePVR result = new PeekFilePVR(pvrFile);
        final RandomAccessFile raf = new RandomAccessFile(pvrFile, "r");

        try {
            // The PVR starts with the same binary header layout as a BIN file, and the lane count
            // is taken from its sensor-array count; readPVRHeaderPart continues from the file
            // position this leaves.
            prnReaderForPVR.readHeaderBin(raf, result.header);
            result.header.setNumberOfLanes(result.header.binOnly.getNumberSensorArrays());

            readPVRHeaderPart(result.getPVRHeader(), raf);

            // Passing -1 asks for one id per lane, e.g. three sensor arrays give {1, 2, 3} when no
            // header interpreter is set.
            result.physicalChannelIDs = getPhysicalChannelIds(result.header, -1);

            readVehicles(result.getPVRHeader(), raf, result.vehicles);
            // The limit check runs only after all records are read, and only with a configuration
            // present and MV on.
            if ((decoderConfig != null) && (decoderConfig.getSimpleBooleanSwitch("MV", true))) {
                if (isPoxFilesWithSensorFailures(pvrFile, result.vehicles)) {
                    throwFatalError(0, pvrFile, "File has more than 200000 vehicles.");
                }
            }

            // doProduce always passes a file here; a null BIN yields an empty tally list so the
            // later forwarding still has a list to send.
            if (binFile != null) {
                result.prnReaderForBin = new PEEKBinaryReader();
                result.prnReaderForBin.configSet(decoderConfig);
                result.prnReaderForBin.init(this.getSite());
                result.binFile = result.prnReaderForBin.loadPeekFile(binFile);
                result.tallies = result.prnReaderForBin.convertFileToTallies(result.binFile);
            } else {
                result.tallies = new ArrayList<>();
            }

        } finally {
            // Closed in finally so the handle is released even when reading or a limit check
            // throws.
            raf.close();
        }

        return (result);
    }

    /**
     * If there are more than 200000 vehicles in the PVR file we have a sensor
     * failure in axle detection.
     */
    private boolean isPoxFilesWithSensorFailures(File pvrFile, List<PVRVehicleRec> vehicles) throws Exception {
        // The class-10 limit throws directly instead of returning true, so only the vehicle-count
        // case reaches the caller's message. Example: the 10001st class-10 record with zero axles
        // triggers the error.
        final int MAX_CLASS_10_NO_AXLES = 10000;

        if (vehicles.size() > MAX_VEHICLES)
            return true;

        int numClass10WithNoAxles = 0;
        for (PVRVehicleRec rec : vehicles) {
            if ((rec.getVehicleClass() == 10) && (rec.numAxle() == 0)) {
                numClass10WithNoAxles++;
                if (numClass10WithNoAxles > MAX_CLASS_10_NO_AXLES)
                    throwFatalError(0, pvrFile, "File has more than 10000 class 10's with no axles.");
            }
        }

        return false;
    }

    private void readPVRHeaderPart(final TDPDailyPVRDataFileHeader result, RandomAccessFile raf) throws IOException {

        // Fields are read strictly in file order; each optional block appears only when the
        // bitmask says so and is preceded by a one-byte length giving its size.
        result.vehicleKey = raf.readByte();
        raf.read(result.unknownpvr);
        raf.read(result.classTreeName);
        result.binOnly.classTreeName = new String(result.classTreeName);

        result.unknownbyte = raf.readUnsignedByte();
        result.bitmask = raf.readUnsignedByte();
        if (result.hasMaximumLengths()) {
            result.MaximumLengthsLength = raf.readByte();
            result.MaximumLengths = new byte[result.MaximumLengthsLength];
            raf.read(result.MaximumLengths);
        }

        if (result.hasInitialCalibrationFactors()) {
            result.InitialCalibrationFactorsLength = raf.readByte();
            result.InitialCalibrationFactors = new byte[result.InitialCalibrationFactorsLength];
            raf.read(result.InitialCalibrationFactors);
        }

        if (result.hasAutomaticCalibrationFactors()) {
            result.AutomaticCalibrationFactorsLength = raf.readByte();
            result.AutomaticCalibrationFactors = new byte[result.AutomaticCalibrationFactorsLength];
            raf.read(result.AutomaticCalibrationFactors);
        }

        // Four bytes per sensor array, using the count from the binary header, so the header has
        // to be read before this call.
        result.RecordedClasses = new byte[result.binOnly.getNumberSensorArrays()][4];
        for (int idx = 0; idx < result.binOnly.getNumberSensorArrays(); idx++) {
            raf.read(result.RecordedClasses[idx]);
        }
    }

    /**
     * Constructs a list of vehicle records from the vehicle records part
     *
     * @throws Exception
     */
    private void readVehicles(final TDPDailyPVRDataFileHeader header,
                              RandomAccessFile raf,
                              List<PVRVehicleRec> result) throws Exception {
        // Record dates carry no year, so every record takes the year of the header start date,
        // applied in getDateOffset.
        int year = TimeUtils.newCalendar(header.getStartDateTime()).get(Calendar.YEAR);

        // Records are read back to back until the file pointer reaches the file length; readByte
        // and readUnsignedByte throw EOFException if a record is cut short at the end.
        while (raf.getFilePointer() < raf.length()) {
            final PVRVehicleRec rec = readVehRawRec(raf, year);
            result.add(rec);
        }

    }

    private PVRVehicleRec readVehRawRec(RandomAccessFile raf, int year) throws Exception  {
        final PVRVehicleRec rec = new PVRVehicleRec();

        // This first byte holds the flags that the has... checks test, so it has to be read before
        // any optional field.
        rec.bitwise = raf.readUnsignedByte();
        raf.read(rec.date);
        rec.dateL = getDateOffset(year, rec.date);
        rec.flow = raf.readByte();
        int numAxle = 0;

        if (rec.hasAxles()) {
            numAxle = raf.readUnsignedByte();
            // Without a configuration a 254 count is skipped; with one, switch V decides and
            // defaults to fail. Skipping sets zero axles, so the spacing and weight loops below
            // read nothing for this record.
            if (numAxle == AXLE_ERRORCODE_254) {
                VehiclesWithAxles axleFail = VehiclesWithAxles.skip;
                if (decoderConfig != null) {
                    axleFail = VehiclesWithAxles.valueOf(decoderConfig.getEnumeratedSwitch('V',
                                                            VehiclesWithAxles.fail.name()));
                }
                switch (axleFail) {
                    case fail:
                        throwFatalError(0, null, "A vehicle in this file has " + numAxle + " axles.");
                        break;
                    case skip:
                        rec.setNumAxle(0);
                        break;
                    default:
                        throw new IllegalArgumentException("Unexpected value: " + axleFail);
                }
            } else {
                rec.setNumAxle(numAxle);
            }
        }

        raf.read(rec.speedArray);
        // Speed is a two-byte little-endian value; gross weight below is big-endian over its whole
        // array.
        rec.speed = (int) ByteUtils.bytesToLongLittleEndian(rec.speedArray, 0, 2);
        rec.vClass = raf.readByte();

        if (rec.hasMagneticLength()) {
            raf.read(rec.magneticLengthArray);
            rec.magneticLength = (int) ByteUtils.bytesToLongLittleEndian(rec.magneticLengthArray, 0, 2);
        }
        if (rec.hasWheelbaseLength()) {
            raf.read(rec.wheelBaseLengthArray);
            rec.wheelBaseLength = (int) ByteUtils.bytesToLongLittleEndian(rec.wheelBaseLengthArray, 0, 2);
        }
        rec.bitwise2 = raf.readByte();
        rec.magicLength = raf.readByte();
        if (rec.hasStatusCode()) {
            rec.status = raf.readByte();
        }

        rec.vehicleNumber = raf.readByte();
        rec.initUnknownSkip();
        raf.read(rec.unknownSkip);

        if (rec.hasGrossWeight()) {
            raf.read(rec.grossWeightArray);
            rec.grossWeight = (int) ByteUtils.bytesToLongBigEndian(rec.grossWeightArray, 0, rec.grossWeightArray.length);
        }

        if (rec.hasAxleSpaces()) {
            // Spacings lie between axles, so n axles give n-1 spacing blocks, taken from list
            // index 0; weights below have one block per axle.
            for (int idx = 1; idx < rec.numAxle(); idx++) {
                byte[] spacingArray = rec.spacingArray.get(idx - 1);
                raf.read(spacingArray);
            }
        }

        if (rec.hasAxleWeights()) {
            for (int idx = 0; idx < rec.numAxle(); idx++) {
                byte[] weightArray = rec.weightArray.get(idx);
                raf.read(weightArray);
            }
        }

        // Each event occupies five bytes; they are read only to move the file pointer past them.
        if (rec.hasAutocalibration()) {
            raf.read(rec.autocalUnknown);
            rec.numEvents = raf.readUnsignedByte();
            // event data is skipped
            for (int idx=0; idx<rec.numEvents; idx++) {
                byte[] data = new byte[5];
                raf.read(data);
            }
        }

        return (rec);
    }

    /**
     * Packed bit fields of the little-endian date value: month in bits 26-29, day in 21-25, hour
     * in 16-20, minute in 10-15, and tenths of a second in the low ten bits. Month is reduced by
     * one for the zero-based calendar month. Example: low bits 123 give second 12 and millisecond
     * (123-120)*100 = 300.
     */
    private long getDateOffset(int year, byte[] date) {
        int littleEndian = (int) ByteUtils.bytesToLongLittleEndian(date, 0, date.length);
        final int month = ((littleEndian >> 26) & 0x0f) - 1;
        final int day = (littleEndian >> 21) & 0x1f;
        final int hour = (littleEndian >> 16) & 0x1f;
        final int minute = (littleEndian >> 10) & 0x3f;
        final int second = ((littleEndian) & 0x3ff)/10;
        final int millisecond = (((littleEndian) & 0x3ff)-second*10)*100;
        GregorianCalendar gc = TimeUtils.newCalendar(year, month, day, hour, minute, second, millisecond);
        return (gc.getTimeInMillis());
    }

    /**
     * Get a list of unique channel identifiers for the lanes.
     *
     * @param header of this file (in case the driver needs a position)
     * @param headerChannelId channel from the header, or -1 for all lanes
     * @return array of ints the size of the lanes in the BIN in the vehicle header!
     */
    protected final int[] getPhysicalChannelIds(TDPDailyDataFileHeader header, int headerChannelId) throws Exception {
        // An interpreter, when present, decides the ids; otherwise -1 yields 1..lanes and any
        // other channel c yields {c+1}, e.g. 0 gives {1}.
        if (HeaderInterpreter != null) {
            return (HeaderInterpreter.getChannelIds(header, headerChannelId, this.getSite()));
        }
        if (headerChannelId == -1) {
            int[] result = new int[header.getNumberOfLanes()];
            for (int i = 0; i < result.length; i++) {
                result[i] = i + 1;
            }
            return (result);
        }
        return (new int[]{headerChannelId + 1});
    }

    /**
     * Determine the BIN file name that matches a PVR file name (for the same lane)
     *
     * @param pvrFile file absolute path
     * @return expected bin file given the naming convention
     */
    private File findMatchingBinFile(final String pvrFile) {
        File f;
        // Switch v on replaces the last six characters with 10.bin, e.g. site00.pvr becomes
        // site10.bin; off replaces only the extension. The lowercase name is tried first,
        // otherwise the uppercase name is returned without a check so doProduce can report it as
        // not found.
        if (decoderConfig.getSimpleBooleanSwitch('v', true)) {
            f = new File(pvrFile.substring(0, pvrFile.length() - 6) + "10.bin");
            if (f.exists()) {
                return (f);
            }
            return (new File(pvrFile.substring(0, pvrFile.length() - 6) + "10.BIN"));
        } else {
            f = new File(pvrFile.substring(0, pvrFile.length() - 3) + "bin");
            if (f.exists()) {
                return (f);
            }
            return (new File(pvrFile.substring(0, pvrFile.length() - 3) + "BIN"));
        }
    }

    private File findMatchingPVRFile(final String binFile) {
        File f;
        if (decoderConfig.getSimpleBooleanSwitch('v', true)) {
            // Mirror of findMatchingBinFile: with v on, site10.bin becomes site00.pvr; otherwise
            // only the extension changes, lowercase first.
            f = new File(binFile.substring(0, binFile.length() - 6) + "00.pvr");
            if (f.exists()) {
                return (f);
            }
            return (new File(binFile.substring(0, binFile.length() - 6) + "00.PVR"));
        } else {
            f = new File(binFile.substring(0, binFile.length() - 3) + "pvr");
            if (f.exists()) {
                return (f);
            }
            return (new File(binFile.substring(0, binFile.length() - 3) + "PVR"));
        }
    }

    /**
     * Stores the configuration and passes it on to the PVR reader
     */
    @Override
    protected final void configSet(final DecoderConfigurationData value) throws Exception {
        // The configuration reaches prnReaderForPVR before the header interpreter is created from
        // it.
        decoderConfig = value;
        prnReaderForPVR.configSet(value);
        HeaderInterpreter = prnReaderForPVR.createHeaderInterpreter();

    }

    @Override
    public String[] getTabularMetaDataHeader(String language) {
        return prnReaderForPVR.getTabularMetaDataHeader(language);
    }

    @Override
    public MetaDataFieldList getTabularMetaData(TrafficFileDecoder.TabularMetaDataSession session) throws Exception {
        return prnReaderForPVR.getTabularMetaData(session.getCurrentFile());
    }

    @Override
    public TrafficMonitoringStation createStation(File f) throws Exception {
        return prnReaderForPVR.createStation(f);
    }

    @Override
    public String getStationId(File file) throws Exception {
        return (prnReaderForPVR.getStationId(file));
    }

    /**
     * Constant names double as switch values through name() and valueOf, so renaming one changes
     * the accepted configuration text.
     */
    private enum VehiclesWithAxles {
        fail,
        skip
    }

}
