/*
 * Decodes a day of binary traffic data that is indexed by an INF file. loadInf reads the INF file,
 * then parses each hourly file it names. Those files come from the INF file's directory, or from
 * entries inside the INF file when that file is opened as a zip archive. Each hourly file is
 * loaded whole into a MyByteArrayStream. doReadHourFile parses it in the field order set by the
 * INF storage codes, sending vehicles, invalid records and air-quality records into one
 * HiTracBinFileData. When a class byte has no usable axle count, recoverFromError rewinds to the
 * last saved re-rail point and scans forward for plausible bytes. doProduce needs at least one
 * hourly file to succeed before it hands the vehicles to the inherited record builder.
 */
package com.caldelin.wim.hitrac;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.MetaDataFieldList;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.wellalin.traffic.processor.SiteFromFileIdentifier;
import com.wellalin.traffic.processor.WholeDirectoryIdentifier;
import com.ixnovia.io.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File Reader Decoder for binary files from Hi-Trac 100
 */
public class HiTracBinDecoder extends TrafficFileDecoder {


    /**
     * Fills the inherited info object: the decoder key and description, binary format, a channel
     * setting of 1 and 8, support for tabular metadata, and the class name used for vendor
     * validity codes.
     */
    public HiTracBinDecoder() {
        super();

        this.getInfo().dataTypes.setWIMStandardProperties(false);
        this.getInfo().key = "hitrac100_bin";
        this.getInfo().description = "Hi-Trac Binary File";
        this.getInfo().setVendor(EquipmentVendor.TDC);
        this.getInfo().device = "Hitrac";
        this.getInfo().setFormatAsBinary();
        this.getInfo().setChannel(1, 8);
        this.getInfo().canExtractTabularMetaData = true;

        this.getInfo().vendorCodeClassname = HiTrac100ValidityCode.class.getName();

        // The station QC parameters are stored as string properties; they are read outside this
        // class.
        this.getInfo().stationQCParams.setProperty("statusmask", "0");
        this.getInfo().stationQCParams.setProperty("filternonzerosta", "true");
        this.getInfo().stationQCParams.setProperty("fracnonzerovalid", "0.01");

    }


    /**
     * Reads the INF file and then each hourly file it lists,
     * either from the same directory or from the zip archive.
     */
    public HiTracBinFileData loadInf(File infF) throws Exception {
        // Collects the results of every hour: vehicles, invalid records, air-quality records, one
        // exception slot per hour and a count of hours read without error.
        HiTracBinFileData result = new HiTracBinFileData();

        // The INF file must be read first, because it supplies the hourly file names, dates,
        // storage codes, axle-class table and lane directions used below.
        HiTracBinInfFileReader.read(infF, result.inf);

        // The number of logging positions of the site is later passed to isValid, so the site must
        // already be set on this decoder.
        int maxLanes = super.getSite().getLoggingPositions().size();

        // When isNormalOrZip is true, hourly files are looked up beside the INF file; otherwise
        // the INF file itself is opened as a zip archive and its entries are read by the same
        // names.
        if (result.inf.isNormalOrZip()) {

            // The array index is the hour of the day, and it is passed to every record built from
            // that file.
            for (int i = 0; i < result.inf.hourly24.length; i++) {

                if (result.inf.hourly24[i] != null) {

                    try {
                        // Rejects names that resolve outside the INF directory; the exception is
                        // caught below and stored for this hour, so the other hours are still
                        // read.
                        File f = resolveInDirectory(infF.getParentFile(), result.inf.hourly24[i]);

                        // The stream constructor copies the whole file into memory, so the input
                        // can be closed as soon as parsing ends or fails.
                        InputStream inStr = new FileInputStream(f);

                        try {
                            MyByteArrayStream stream = new MyByteArrayStream(f.getName(), inStr);
                            this.doReadHourFile(result.inf, stream, i, maxLanes, result);
                        } finally {

                            inStr.close();
                        }

                        // Counted only when doReadHourFile returns normally; any exception leaves
                        // the count unchanged and is kept in hourlyFilesWithErrors at this hour's
                        // index.
                        result.countValidHourFiles++;
                    } catch (Exception ex) {
                        result.hourlyFilesWithErrors[i] = ex;
                    }

                }


            }


        } else {

            ZipFile zf = new ZipFile(infF);

            try {

                for (int i = 0; i < result.inf.hourly24.length; i++) {

                    if (result.inf.hourly24[i] != null) {
                        ZipEntry ze = zf.getEntry(result.inf.hourly24[i]);

                        MyByteArrayStream stream = new MyByteArrayStream(result.inf.hourly24[i], zf.getInputStream(ze));
                        try {
                            this.doReadHourFile(result.inf, stream, i, maxLanes, result);
                            // Reached only if parsing this entry did not throw; a failure stores
                            // the exception and moves on to the next hour.
                            result.countValidHourFiles++;
                        } catch (Exception ex) {

                            result.hourlyFilesWithErrors[i] = ex;
                        }

                    }
                }
            } finally {

                // The archive is closed whether or not any hour failed.
                zf.close();
                zf = null;
            }


        }

        return result;

    }


    /**
     * Compares canonical paths, so forms such as "a/../b" or links are resolved before the check;
     * Path.startsWith compares whole path parts, not characters. For example, "../other.bin"
     * resolves above dir and is rejected with FileNotFoundException.
     */
    private static File resolveInDirectory(File dir, String name) throws Exception {
        File f = new File(dir, name);
        // A null directory stands for the current working directory, which is where new File(null,
        // name) is resolved.
        File base = (dir != null ? dir : new File("")).getCanonicalFile();
        if (!f.getCanonicalFile().toPath().startsWith(base.toPath())) {
            throw new FileNotFoundException("Hourly file is not in the INF directory: " + name);
        }
        return f;
    }


    @Override
    public void doProduce(String address) throws Exception {

        // The address is the path of the INF file; the hourly files are found from it.
        File infF = new File(address);

        HiTracBinFileData fileData = this.loadInf(infF);

        // Fails only when no hour at all was read. The message quotes only the error of hour 0, so
        // errors from later hours are not reported here.
        if (fileData.countValidHourFiles == 0) {

            StringBuilder msg = new StringBuilder();
            msg.append("No hourly files identified by this INF file");
            if (fileData.hourlyFilesWithErrors[0] != null) {

                msg.append(". First hour had the following error: ");
                msg.append(fileData.hourlyFilesWithErrors[0].getMessage());
            }

            throwFatalError(0, infF, msg.toString());


        }

        // All vehicles of the day are passed on together, bound to a location by channel only.
        super.goForwardVehicleRecordBuilder(fileData.vehicles, LocationBindingMethod.ChannelOnly);
    }


    @Override
    public int isRecognized(File file) {

        // The match is case-insensitive on the extension. ".inf" and ".tdcz" give -1 and every
        // other name gives 0; what these values mean is decided by the superclass.
        String n = file.getName().toLowerCase();

        if (n.endsWith(".tdcz")) {
            return -1;
        }

        if (n.endsWith(".inf")) {
            return -1;
        }

        return 0;

    }


    /**
     * Parses one hourly file in two phases. The first loop reads leading status bytes: 127 starts
     * a header (temperature plus a four-byte serial), and the AQM id is followed by 31 bytes of
     * air-quality data. Any other byte ends the loop and is kept in retStatus as the class byte of
     * the first vehicle. The second loop then reads vehicle records until the stream is empty.
     */
    private void doReadHourFile(HiTracBinInfFile hiTracINFFile, MyByteArrayStream stream, int hour, int maxLanes, HiTracBinFileData result) throws Exception {

        final int TEMPERATURE_OFFSET = -100;
        final int SERIAL_OFF = 256;
        // The axle count of the unclassified-abnormal class, used as that class's provisional axle
        // count.
        final int TWENTY_FIVE = MAGIC_CLASS.UNCLASSIFIED_ABNORMAL.axles;
        final int FIRST_RECORD = 127;

        boolean loopFlag = false;
        boolean firstTime = true;
        int serial = 0;
        boolean recovering = false;
        boolean axlesSet = false;
        int temperature = 0;


        byte[] rawData;
        byte retStatus;


        while (true) {

            rawData = new byte[1];
            stream.read(rawData);
            retStatus = (byte) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length);
            if (retStatus == FIRST_RECORD) {

                stream.read(rawData);
                // The raw temperature byte is offset by -100, so a stored 120 gives 20.
                temperature = (int) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length) + TEMPERATURE_OFFSET;

                stream.read(rawData);
                // The serial is four bytes, least significant first: bytes 5, 1, 0, 0 give 5 +
                // 1*256 = 261.
                serial = (int) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length);


                stream.read(rawData);
                serial = (int) (serial + ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length) * Math.pow(SERIAL_OFF, 1));

                stream.read(rawData);
                serial = (int) (serial + ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length) * Math.pow(SERIAL_OFF, 2));

                stream.read(rawData);
                serial = (int) (serial + ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length) * Math.pow(SERIAL_OFF, 3));

            } else if (retStatus == MAGIC_CLASS.AQM.ID) {


                //we have an AQM record
                byte[] placeHolder = new byte[31];
                // The 31 bytes after the id are handed to readAirQualityData, which reads offsets
                // 1 to 30.
                stream.read(placeHolder);
                result.aqm.add(this.readAirQualityData(placeHolder, hour));

            } else {
                // No byte is consumed here. retStatus already holds this byte, and firstTime makes
                // the vehicle loop use it instead of reading a new one.
                break;
            }

        }   // end while
        // Builds one record per pass, and stops once no unread bytes remain.
        while (stream.available() > 0) {
            HiTracVehicleRecord vehRec = new HiTracVehicleRecord(hiTracINFFile.getCompressedIndexDates().getDate(), hour);
            vehRec.temperatureSurface = temperature;
            // Only the first vehicle after a header carries the header temperature, so it is
            // cleared after that vehicle.
            temperature = 0;    //reset (because temperature only travels with first record of hour)
            recovering = false;
            axlesSet = false;
            loopFlag = false;

            // Counts up from the header serial, so a header serial of 261 gives 262 on the first
            // pass.
            serial++;
            boolean boolLoopClass = false;

            vehRec.serialNumber = serial;
            vehRec.validity = 0;


            //get first thing in for this loop iteration
            if (!firstTime) {
                // Every vehicle after the first reads its own status byte. Air-quality blocks (an
                // id byte plus 31 bytes) may sit between vehicles and are skipped over here,
                // stopping if the stream runs out.
                vehRec = new HiTracVehicleRecord(hiTracINFFile.getCompressedIndexDates().getDate(), hour);

                stream.read(rawData);
                byte byteBuffer = rawData[0];

                while (byteBuffer == MAGIC_CLASS.AQM.ID) {

                    if (stream.available() < 1) {
                        break;
                    }

                    byte[] placeHolder = new byte[31];

                    stream.read(placeHolder);
                    result.aqm.add(this.readAirQualityData(placeHolder, hour));
                    stream.read(rawData);
                    byteBuffer = rawData[0];
                }

                retStatus = (byte) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length);

            } else {
                firstTime = false;
            }


            // If class is a valid probe then is this an extended classification
            int classCode = retStatus & 0x7f;
            // The low seven bits are the class code. The high bit is kept in retStatus and later
            // selects the axle-weight resolution: 0x85 gives class 5 with 100 kg steps.
            vehRec.classIndex = classCode;

            // The provisional axle count is replaced further down by an explicit axle-count byte
            // that only this class carries.
            if (vehRec.classIndex == MAGIC_CLASS.UNCLASSIFIED_ABNORMAL.ID) {
                vehRec.setAxles(TWENTY_FIVE);
                vehRec.className = MAGIC_CLASS_NON_MT_Enum.UC.name();
                axlesSet = true;
            } else if (vehRec.classIndex <= MAGIC_CLASS.LAST_UC.ID ||
                    vehRec.classIndex == MAGIC_CLASS.BICYCLE.ID ||
                    vehRec.classIndex == MAGIC_CLASS.UNCLASSIFIED_LOOP.ID ||
                    vehRec.classIndex == MAGIC_CLASS.BICYCLE_LOOP.ID ||
                    vehRec.classIndex == MAGIC_CLASS.PEDESTRIAN.ID) {
                // Codes above LAST_ACTUAL are special classes, resolved by the fixed MAGIC_CLASS
                // values instead of the INF table.
                if (vehRec.classIndex > MAGIC_CLASS.LAST_ACTUAL.ID) {
                    if (vehRec.classIndex == MAGIC_CLASS.BICYCLE.ID) {
                        vehRec.setAxles(MAGIC_CLASS.BICYCLE.axles);
                        vehRec.className = MAGIC_CLASS.BICYCLE.NON_MT.name();
                        axlesSet = true;
                    } else if (vehRec.classIndex == MAGIC_CLASS.UNCLASSIFIED_LOOP.ID) {
                        loopFlag = false;
                        boolLoopClass = false;
                        vehRec.setAxles(MAGIC_CLASS.UNCLASSIFIED_LOOP.axles);
                        vehRec.className = MAGIC_CLASS.UNCLASSIFIED_LOOP.NON_MT.name();
                        axlesSet = true;
                    } else if (vehRec.classIndex == MAGIC_CLASS.BICYCLE_LOOP.ID) {
                        vehRec.setAxles(MAGIC_CLASS.BICYCLE_LOOP.axles);
                        vehRec.className = MAGIC_CLASS.BICYCLE_LOOP.NON_MT.name();
                    } else if (vehRec.classIndex == MAGIC_CLASS.PEDESTRIAN.ID) {
                        boolLoopClass = false;
                        vehRec.setAxles(MAGIC_CLASS.PEDESTRIAN.axles);
                        vehRec.className = MAGIC_CLASS.PEDESTRIAN.NON_MT.name();

                    } else {
                        // The axle count is derived from the distance above LAST_ACTUAL: a code of
                        // LAST_ACTUAL.ID + 2 gives 3 axles and the name "3N", and validity bit 4
                        // is set.
                        vehRec.setAxles(vehRec.classIndex - MAGIC_CLASS.LAST_ACTUAL.ID + 1);
                        vehRec.className = vehRec.axles + "N";
                        axlesSet = true;
                        vehRec.validity |= (short) 4;
                    }

                } else if (vehRec.classIndex >= MAGIC_CLASS.LOOP_CLASSES.ID) {
                    // Loop-only classes take a fixed axle count and their name from the INF table,
                    // and loopFlag stops the optional loop-timer, temperature, legal-status,
                    // weight and spacing fields from being read.
                    loopFlag = true;
                    vehRec.setAxles(MAGIC_CLASS.LOOP_CLASSES.axles);
                    boolLoopClass = true;
                    vehRec.className = hiTracINFFile.getAxleClassName().getClassName(vehRec.classIndex);
                    axlesSet = true;
                } else {
                    // An ordinary class gets its axle count from the INF table. A count of 1 or
                    // less is taken as lost alignment in the stream, so the record is dropped and
                    // recoverFromError moves the pointer.
                    int numAxlesInAxleClass = hiTracINFFile.getAxleClassName().getNumberOfAxles(vehRec.classIndex);

                    if (numAxlesInAxleClass > 1) {
                        vehRec.setAxles(numAxlesInAxleClass);
                        vehRec.className = hiTracINFFile.getAxleClassName().getClassName(vehRec.classIndex).trim();
                        axlesSet = true;
                    } else {
                        this.recoverFromError(stream, false);
                        recovering = true;
                    }

                }

            }


            // Only records whose axle count is known are parsed further; the others consume no
            // more bytes here.
            if (!recovering && axlesSet) {
                try {
                    // An empty or null class name is replaced by the UC name, so every parsed
                    // record has a name.
                    if (vehRec.className == null || vehRec.className.length() < 1) {
                        vehRec.className = MAGIC_CLASS_NON_MT_Enum.UC.name();
                    }
                } catch (Exception e) {

                }

                if (!boolLoopClass && !loopFlag) {
                    if (vehRec.axles >= 2 && vehRec.axles > TWENTY_FIVE) {
                    }
                }

                // Next 4 bytes = timestamp.
                // First byte gives lane number and time fraction
                rawData = new byte[1];
                // Status byte layout: bits 0-2 are the lane (0 to 7), bit 3 flags a temperature
                // byte, and bits 4-7 are tenths of a second. For example, 0x59 gives lane 1, the
                // flag set and 5 tenths. The masks give the same values for negative bytes.
                stream.read(rawData);
                int byteStatus = (int) rawData[0];  //can be positive or negative

                int lane = byteStatus & 7;
                vehRec.lane = lane;
                // The storage code of this lane decides which optional fields follow, and the
                // reads below must stay in this exact order to keep in step with the data.
                ConvertDataType codes = hiTracINFFile.getStorageCodes().getCode(lane);

                vehRec.setTenthsSeconds(byteStatus & 240);
                vehRec.setTenthsSeconds(vehRec.getTenthsSeconds() / 16);

                //***SPEED***
                vehRec.speedKph = 0;

                //LENGTH
                vehRec.lengthCm = 0;

                //GAP LENGTH
                vehRec.gapLengthCm = 0;

                //GROSS WEIGHTS
                vehRec.grossWeightKg = 0;

                //LEGAL STATUS
                vehRec.legalStatus = 0;


                //AXLE WEIGHTS
                for (int i = 0; i < vehRec.axleWeightKg.length; i++) {
                    vehRec.axleWeightKg[i] = 0;
                }


                for (int i = 0; i < vehRec.axleSpacingCm.length; i++) {
                    vehRec.axleSpacingCm[i] = 0;
                }

                // A temperature byte is present only if the lane stores temperature, the class is
                // not loop-only, and bit 3 of the status byte is set.
                if (codes.temperature && !loopFlag) {
                    if ((byteStatus & 8) == 8) {
                        stream.read(rawData);
                        vehRec.temperatureSurface = (int) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length) + TEMPERATURE_OFFSET;
                    }
                }

                stream.read(rawData);
                vehRec.setMinute((int) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length));

                boolean boolBikeFlag = false;

                // In the minute byte, bit 7 sets validity 128 and marks a bicycle record as a bike
                // pair. Bit 6 set means not overloaded, and clear means overloaded.
                if ((vehRec.getMinute() & 128) == 128) {
                    vehRec.validity |= (short) 128;
                    if (vehRec.classIndex == MAGIC_CLASS.BICYCLE.ID) {
                        boolBikeFlag = true;
                    }
                }
                if ((vehRec.getMinute() & 64) == 64) {
                    vehRec.setOverloaded(false);
                } else {
                    vehRec.setOverloaded(true);
                }


                // Only the low six bits hold the minute: 0xC5 gives minute 5, with both flags set.
                vehRec.setMinute(vehRec.getMinute() & 63);

                stream.read(rawData);
                vehRec.setSecond((int) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length));


                // In the second byte, bit 7 sets validity bit 1 and bit 6 marks reverse travel;
                // the low six bits are the second.
                if ((vehRec.getSecond() & 128) == 128) {
                    vehRec.validity |= (short) 1;
                }


                /*
                 * Determine direction of travel from the measurement
                 * lane and the setup lane direction assignment.
                 * Bit 6 set equals reverse direction:
                 *  if RES then bearings = 0=S, 1=N, 2=W, 3=E
                 */
                int laneCode = hiTracINFFile.getDirectionInfo().getLaneCode(vehRec.lane);
                // A reversed vehicle has its lane code turned into a compass direction (0 South, 1
                // North, 2 West, 3 East) and gets validity bit 2. Other lane codes leave
                // directionId unchanged, while a forward vehicle uses the lane code as it stands.
                if ((vehRec.getSecond() & 64) == 64) {
                    switch (laneCode) {
                        case 0:
                            vehRec.directionId = HiTracCompass.SOUTH.ordinal();
                            break;
                        case 1:
                            vehRec.directionId = HiTracCompass.NORTH.ordinal();
                            break;
                        case 2:
                            vehRec.directionId = HiTracCompass.WEST.ordinal();
                            break;
                        case 3:
                            vehRec.directionId = HiTracCompass.EAST.ordinal();
                            break;
                    }

                    vehRec.validity |= (short) 2;
                } else {
                    vehRec.directionId = laneCode;

                }

                vehRec.setSecond(vehRec.getSecond() & 63);


                // Only this class carries an extra axle-count byte, which replaces the provisional
                // count.
                if (vehRec.classIndex == MAGIC_CLASS.UNCLASSIFIED_ABNORMAL.ID) {
                    stream.read(rawData);
                    long axles = ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length);
                    vehRec.setAxles((int) axles);
                }


                //STUFF from Stored Values
                if (codes.loopTime && !loopFlag) {
                    // The loop timer is two bytes, low byte first, with the second scaled by 256:
                    // bytes 10 and 2 give 522.
                    stream.read(rawData);
                    vehRec.loopTimer = (int) rawData[0];

                    stream.read(rawData);
                    if (rawData[0] > 127) {
                        vehRec.loopTimer = 30000;
                    } else {

                        vehRec.loopTimer += rawData[0] * 256;
                    }

                }


                // Bicycle-loop records carry none of the fields below.
                if (vehRec.classIndex != MAGIC_CLASS.BICYCLE_LOOP.ID) {

                    // Legal status takes two bytes when enabled and the class is not loop-only.
                    // The first byte goes into chassis.Code, and the second may add its value
                    // times 256 to legalStatus.
                    if (codes.legalStatus && !loopFlag) {
                        stream.read(rawData);
                        vehRec.chassis.Code = rawData[0];

                        stream.read(rawData);
                        if (rawData[0] >= 128) {
                            rawData[0] = (byte) (rawData[0] - 128);
                        } else {
                            vehRec.legalStatus += rawData[0] * 256;
                        }
                    }

                    if (codes.chassisCode) {
                        //should be max 1 byte at most anyways
                        stream.read(rawData);
                        vehRec.chassis.Code = rawData[0];
                    }

                    // Speed is one byte in km/h. Below 5 sets validity bit 16 and above 200 sets
                    // bit 8, so a stored 3 gives flag 16.
                    if (codes.speed) {
                        stream.read(rawData);

                        int speed = (int) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length);

                        vehRec.speedKph = speed;


                        if (vehRec.speedKph < 5) {
                            vehRec.validity |= (short) 16;
                        }


                        if (vehRec.speedKph > 200) {
                            vehRec.validity |= (short) 8;
                        }

                    }

                    // Length is stored in units of 10 cm, so 45 gives 450 cm.
                    if (codes.length) {
                        stream.read(rawData);
                        vehRec.lengthCm = (int) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length) * 10;
                    }

                    // The gap is capped at 200.
                    if (codes.gapLength) {
                        stream.read(rawData);
                        vehRec.gapLengthCm = rawData[0];
                        if (vehRec.gapLengthCm > 200) {
                            vehRec.gapLengthCm = 200;
                        }
                    }

                    vehRec.weather.wetDry = false;
                    vehRec.weather.windDirection = "";

                    // Noise & Weather


                    if (vehRec.lane == 0) {
                        // Noise and weather data follow only on lane 0 records. The noise level is
                        // scaled by 4/10 with integer division (25 gives 10), and vibration is
                        // scaled by 4.
                        if (codes.noiseLevel) {

                            stream.read(rawData);
                            vehRec.noise.noiseLevel = (rawData[0] * 4) / 10;
                            stream.read(rawData);
                            vehRec.noise.vibration = rawData[0] * 4;
                        }

                        if (codes.weather) {

                            stream.read(rawData);
                            vehRec.weather.windSpeed = rawData[0];


                            stream.read(rawData);
                            // Wind direction is split into eight 32-wide sectors centred on
                            // multiples of 32. A value of 100 gives "South East", and values above
                            // 240 wrap around to "North".
                            int weatherByte = rawData[0] & 0xff;
                            if (weatherByte <= 16) {
                                vehRec.weather.windDirection = "North     ";
                            } else if (weatherByte <= 48) {
                                vehRec.weather.windDirection = "North East";
                            } else if (weatherByte <= 80) {
                                vehRec.weather.windDirection = "East      ";
                            } else if (weatherByte <= 112) {
                                vehRec.weather.windDirection = "South East";
                            } else if (weatherByte <= 144) {
                                vehRec.weather.windDirection = "South     ";
                            } else if (weatherByte <= 176) {
                                vehRec.weather.windDirection = "South West";
                            } else if (weatherByte <= 208) {
                                vehRec.weather.windDirection = "West      ";
                            } else if (weatherByte <= 240) {
                                vehRec.weather.windDirection = "North West";
                            } else {
                                vehRec.weather.windDirection = "North     ";
                            }

                            // Bit 7 set means dry. The low seven bits, minus 50, give
                            // airTemperature, so 0x46 (70) gives 20.
                            stream.read(rawData);
                            weatherByte = rawData[0];

                            if ((weatherByte & 128) == 128) {
                                vehRec.weather.wetDry = false;
                            } else {
                                vehRec.weather.wetDry = true;
                            }
                            vehRec.weather.airTemperature = (weatherByte & 127) - 50;


                        }


                    }


                    //read stuff left in vehicle record

                    if (boolBikeFlag) {
                        // Four axles make the loops below read two weights and one spacing for
                        // each of the two wheels' pair; the count is reduced again to 2 further
                        // down.
                        vehRec.setAxles(4);
                    }

                    // Axle weights and spacings follow only for classes that are not loop-only.
                    // Class 0 also needs its car-specific storage flags to be set.
                    if (!boolLoopClass && !loopFlag) {
                        if (vehRec.classIndex == 0) {

                            //weights
                            if (codes.weights && codes.carWeights) {
                                for (int i = 0; i < vehRec.axles; i++) {
                                    stream.read(rawData);

                                    // The high bit of the status byte selects the resolution: a
                                    // raw 50 gives 5000 kg when it is set and 500 kg when it is
                                    // clear. Each weight is added to the gross weight.
                                    if ((retStatus & 128) == 128) {
                                        vehRec.axleWeightKg[i] = 100 * (int) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length); //100 kg resolution
                                    } else {
                                        vehRec.axleWeightKg[i] = 10 * (int) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length); //10 kg resolution
                                    }

                                    vehRec.grossWeightKg += vehRec.axleWeightKg[i];

                                }
                            }


                            //spaces
                            if (codes.space && codes.carSpaces) {


                                for (int i = 0; i < vehRec.axles - 1; i++) {

                                    // There is one spacing fewer than axles. With fine resolution,
                                    // a spacing is two bytes in cm with the low byte first (44 and
                                    // 1 give 300); otherwise it is one byte in 5 cm steps.
                                    if (codes.spaceResolution) {


                                        // spacing resolution = 1 cm
                                        stream.read(rawData);
                                        vehRec.axleSpacingCm[i] = (int) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length);

                                        stream.read(rawData);
                                        vehRec.axleSpacingCm[i] = vehRec.axleSpacingCm[i] + ((int) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length) * 256);


                                    } else {

                                        // spacing resolution = 5 cm
                                        stream.read(rawData);
                                        vehRec.axleSpacingCm[i] = 5 * (int) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length);
                                    }
                                }
                            }
                        } else {

                            //weights
                            if (codes.weights) {
                                for (int i = 0; i < vehRec.axles; i++) {

                                    stream.read(rawData);

                                    if ((retStatus & 128) == 128) {
                                        vehRec.axleWeightKg[i] = 100 * (int) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length); //100 kg resolution
                                    } else {
                                        vehRec.axleWeightKg[i] = 10 * (int) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length); //10 kg resolution
                                    }

                                    vehRec.grossWeightKg += vehRec.axleWeightKg[i];
                                }
                            }


                            //spaces
                            if (codes.space) {
                                for (int i = 0; i < vehRec.axles - 1; i++) {
                                    if (codes.spaceResolution) {


                                        stream.read(rawData);
                                        vehRec.axleSpacingCm[i] = (int) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length);


                                        stream.read(rawData);
                                        vehRec.axleSpacingCm[i] = vehRec.axleSpacingCm[i] + ((int) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length) * 256);


                                    } else {
                                        stream.read(rawData);
                                        vehRec.axleSpacingCm[i] = 5 * (int) ByteUtils.bytesToLongLittleEndian(rawData, 0, rawData.length);
                                    }
                                }
                            }
                        }


                    }

                    // Loop-only records are reported as one axle after parsing.
                    if (boolLoopClass) {
                        vehRec.setAxles(1);
                    }

                    // A bike pair is stored as one two-axle record whose length is the first
                    // spacing. The extra spacings and weights read for the four axles are cleared,
                    // so both arrays must hold at least four entries.
                    if (boolBikeFlag) {

                        // Store sequential records as bicycle
                        vehRec.setAxles(2);
                        vehRec.lengthCm = vehRec.axleSpacingCm[0];
                        vehRec.axleSpacingCm[1] = 0;
                        vehRec.axleSpacingCm[2] = 0;
                        vehRec.axleWeightKg[2] = 0;
                        vehRec.axleWeightKg[3] = 0;
                    }


                }   //END if loop class #2


                // isValid checks the record against the site's lane count. Only a valid record
                // moves the re-rail point, which recoverFromError later rewinds to, one byte
                // before the saved value.
                if (vehRec.isValid(maxLanes)) {
                    result.vehicles.add(vehRec);
                    stream.setLastReRailPoint(stream.getPointer() + 2);  //we can now safely re-rail at the beginning of the next vehicle
                } else {

                    result.addInvalidRecord(vehRec);

                }

            }   //END if !recovering & axlesset

        }   //end for i all vehicles in day

    }   //end doReadHourFile


    /**
     * The 31-byte block: offset 0 is not read, offsets 1-12 hold the NO2 text, 13-24 hold the PM10
     * text, and 25-30 are kept as six raw bytes.
     */
    private HiTrac_AQM readAirQualityData(byte[] data, int hour) {
        HiTrac_AQM result = new HiTrac_AQM(hour);

        //NO2
        result.setnO2String(this.concatBytesAsString(1, 12, data));

        //PM10
        result.setpM10String(this.concatBytesAsString(13, 12, data));

        //UNKNOWN
        byte[] unknown = new byte[6];
        System.arraycopy(data, 25, unknown, 0, unknown.length);
        result.setUnknown(unknown);


        return result;
    }


    /**
     * Each byte becomes one char, and zero bytes are dropped wherever they occur: the bytes '1',
     * '2', 0 give "12".
     */
    private String concatBytesAsString(int start, int count, byte[] data) {

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {

            if (data[start + i] != 0) {
                sb.append((char) data[start + i]);
            }
        }

        return sb.toString();
    }


    /**
     * Re-aligns the stream after an unreadable class. The first call counts a derailment, treats
     * the tenth as fatal (reporting where the first one happened), and rewinds to one byte before
     * the last re-rail point. It then scans forward one byte per recursive call until two
     * consecutive bytes both lie between 0 and 60.
     */
    private boolean recoverFromError(MyByteArrayStream stream, boolean isLooping) throws Exception {

        byte[] temp = new byte[1];
        if (!isLooping) {
            stream.addDerailment();
            if (stream.countDerailments == 10) {

                throwFatalError(stream.firstDerailmentPos, null, "No further information available");

            }

            // Before any vehicle has been accepted, the re-rail point is 0, so the target becomes
            // -1, which setPointer rejects as an unreadable file.
            stream.setPointer(stream.getLastReRailPoint() - 1);

        }


        stream.read(temp);


        int val = (int) ByteUtils.bytesToLongLittleEndian(temp, 0, temp.length);
        if (val < 0 || val > 60) {
            this.recoverFromError(stream, true);
        } else {
            stream.read(temp);
            val = (int) ByteUtils.bytesToLongLittleEndian(temp, 0, temp.length);

            if (val < 0 || val > 60) {

                this.recoverFromError(stream, true);
            } else {

                // If the good byte pair starts at p, the pointer is now p + 2. That position
                // becomes the new re-rail point, and parsing resumes at p - 2.
                int ava = stream.getPointer();

                stream.setLastReRailPointToPointer();
                stream.setPointer(ava - 4);


                return true;
            }
        }

        return false;

    }


    /**
     * The station id is the name of the folder holding the file, so ".../ST01/day.inf" gives
     * "ST01".
     */
    @Override
    public String getStationId(File file) throws Exception {

        return file.getParentFile().getName();
    }

    /**
     * The date comes from the INF file name alone, as milliseconds since the epoch, without
     * opening the file.
     */
    @Override
    public long getDate(File file) throws Exception {

        HiTracInfFileName filename = HiTracBinInfFileReader.parseFileName(file);

        return filename.date.getTimeInMillis();
    }

    @Override
    public SiteFromFileIdentifier getNativeFileIdentifier() throws Exception {

        return new WholeDirectoryIdentifier(this, true);

    }


    /**
     * Twelve columns, matching the fields set in getTabularMetaData: station, date, the INF index
     * date, its valid flag, then one storage code per lane 0 to 7.
     */
    @Override
    public String[] getTabularMetaDataHeader(String language) {

        return new String[]{
                "Station ID",
                "Date",
                "Other date",
                "Validity",
                "Code Ln 1",
                "Code Ln 2",
                "Code Ln 3",
                "Code Ln 4",
                "Code Ln 5",
                "Code Ln 6",
                "Code Ln 7",
                "Code Ln 8"

        };

    }

    @Override
    public MetaDataFieldList getTabularMetaData(TabularMetaDataSession session) throws Exception {

        HiTracBinInfFile inf = new HiTracBinInfFile();
        HiTracBinInfFileReader.read(session.getCurrentFile(), inf);


        MetaDataFieldList result = new MetaDataFieldList(this.getStationId(session.getCurrentFile()), 1, session.getTabularMetaDataHeader().length - 1);
        result.setDateField(this.getDate(session.getCurrentFile()));


        result.setField(2, inf.getCompressedIndexDates());
        result.setField(3, inf.getCompressedIndexDates().getValidFlag());

        // Lanes 0 to 7 fill columns 4 to 11, the same range that the three lane bits of a status
        // byte can address.
        for (int i = 0; i < 8; i++) {

            result.setField(4 + i, inf.getStorageCodes().getCode(i).toString());
        }


        return result;
    }


    /**
     * An in-memory copy of one hourly file with a read pointer. It also keeps a re-rail point for
     * recovery and counts derailments, which recoverFromError compares against 10.
     */
    private static class MyByteArrayStream {

        private String fileName;

        private byte[] data;
        private int pointer;
        private int lastReRailPoint;

        /**
         * Set only on the first derailment, and it holds the read position at that moment.
         */
        private int firstDerailmentPos;

        public int countDerailments = 0;

        public void addDerailment() {
            if (countDerailments == 0) {
                this.firstDerailmentPos = this.pointer;
            }
            countDerailments++;
        }

        /**
         * The buffer size is taken from available() and then filled by a single read call.
         */
        public MyByteArrayStream(String fileName, InputStream inStr) throws Exception {

            this.fileName = fileName;
            this.data = new byte[inStr.available()];
            inStr.read(this.data);
            this.pointer = 0;
        }

        /**
         * All or nothing: it either copies exactly b.length bytes and advances, or returns -1 and
         * leaves b and the pointer unchanged.
         */
        public int read(byte[] b) {
            if (this.pointer + b.length <= this.data.length) {

                System.arraycopy(this.data, this.pointer, b, 0, b.length);
                this.pointer += b.length;
                return b.length;

            } else {

                return -1;

            }

        }

        public int available() {

            return this.data.length - this.pointer;

        }

        public int getPointer() {
            return this.pointer;
        }

        public int getLastReRailPoint() {
            return lastReRailPoint;
        }

        public void setLastReRailPoint(int lastReRailPoint) {
            this.lastReRailPoint = lastReRailPoint;
        }


        /**
         * Accepts only positions from 0 to length - 1. Anything else is reported through
         * ThrowWimnetException as an unreadable file, and the pointer is not changed.
         */
        public void setPointer(int pointer) throws Exception {

            if (pointer < 0 || pointer >= this.data.length) {
                ThrowWimnetException.fileWasUnreadable(new File(this.fileName), null);
            } else {
                this.pointer = pointer;

            }


        }

        public void setLastReRailPointToPointer() {
            this.lastReRailPoint = this.pointer;
        }

    }

}
