/*
 * Reads the binary Armadillo dat format, a byte stream of records that each begin with a start
 * marker and a length byte, with runs of padding bytes between them. load sorts the records by
 * their type byte into vehicle platoons, tallies, errors and unknowns, linking each platoon to the
 * tally read most recently before it. doProduce expands each platoon into vehicles spaced 100 ms
 * apart and forwards each one with its time, speed and the temperature from the linked tally.
 */
package com.wellalin.traffic.codecs.houstonradar;

import com.wellalin.traffic.common.VehicleSummary;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;
import com.ixnovia.io.ByteUtils;

import solvedex.traffic.formats.TimedObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.List;

public class DatFileDecoder extends TrafficFileDecoder {

    /**
     * START_REC begins a record; PAD_REC fills the gaps between records.
     */
    public static final int START_REC = 0xAA;
    public static final int PAD_REC = 0xff;

    public DatFileDecoder() {
        this.getInfo().dataTypes.setWIMStandardProperties(false);
        this.getInfo().dataTypes.hasWeight = false;
        this.getInfo().key = "dat_bin";
        this.getInfo().description = "Armadillo Dat File";
        this.getInfo().setVendor(EquipmentVendor.HoustonRadar);
        this.getInfo().device = "Armadillo";
        this.getInfo().setFormatAsText(false);
        this.getInfo().canExtractTabularMetaData = false;
        this.getInfo().setChannel(1, 4);
    }

    /**
     * Each vehicle of each platoon goes on with its time, speed and the temperature of the tally
     * before it. The records name no channel, so they bind to a one-position station.
     */
    @Override
    public void doProduce(String s) throws Exception {
        File f = new File(s);
        // The whole file is loaded first, then vehicles are forwarded platoon by platoon in file
        // order.
        for (DatFileVehiclePlatoon platoon : load(f).vehicles) {
            for (DatFileVeh rec : platoon.getVehicles()) {
                VehicleSummary veh = new VehicleSummary();
                veh.setTime(rec.getTime());
                veh.setSpeed(rec.speedKph);
                veh.setTemperatureAir(rec.getDegreesC());
                goForward(veh);
            }
        }
    }

    public static enum DatRecTypeEnum {vehicleplatoon, tally, error, unknown}

    public static abstract class DatFileRec implements TimedObject {
        public final int ID;
        /**
         * The data array holds the full record: index 0 is the start marker, 1 the length, 2 to 5
         * the time, 6 the type byte, and the variable bytes follow.
         */
        final byte[] data;
        public final DatRecTypeEnum recType;

        /**
         * Variable bytes start after the seven-byte head, so getVariableByte(0) reads data[7].
         */
        public byte getVariableByte(int i) {
            return data[i + 7];
        }

        protected DatFileRec(int ID, byte[] d, DatRecTypeEnum rT) {
            this.data = d;
            this.ID = ID;
            this.recType = rT;
        }

        // Bytes 2-5 hold the record time in seconds, little endian
        public long getTime() {
            byte[] time = new byte[]{data[2], data[3], data[4], data[5]};
            // The seconds value is converted to milliseconds; bytes 10 00 00 00 give 16 s, which
            // is 16000 ms.
            return ByteUtils.bytesToLongLittleEndian(time) * 1000;
        }


        public int length() {
            return this.data.length;
        }
    }

    public static class DatFileVehiclePlatoon extends DatFileRec {
        protected DatFileVehiclePlatoon(int ID, byte[] d) {
            super(ID, d, DatRecTypeEnum.vehicleplatoon);
        }

        // Each vehicle takes two variable bytes: length then speed
        public DatFileVeh[] getVehicles() {
            // A record of length 11 holds (11 - 7) / 2 = 2 vehicles, and an odd trailing byte is
            // ignored. load keeps only records longer than 6 bytes, so the count is never
            // negative.
            int num = (super.length() - 7) / 2;
            DatFileVeh[] result = new DatFileVeh[num];
            for (int i = 0; i < num; i++) {
                result[i] = new DatFileVeh(i, this);
                result[i].length = ByteUtils.signedToUnsigned(this.getVariableByte(i * 2));
                // The speed and length bytes are both made unsigned.
                result[i].speedKph = ByteUtils.signedToUnsigned(this.getVariableByte((i * 2) + 1));
            }

            return result;
        }

        /**
         * Set by ArmadilloDatFile.addVehicle; it stays null when no tally came before the platoon.
         */
        private DatFileTally tally;

    }

    public static class DatFileVeh implements TimedObject {
        private final DatFileVehiclePlatoon parent;
        public final int platoonIndex;
        public int length, speedKph;

        private DatFileVeh(int platoonIndex, DatFileVehiclePlatoon p) {
            this.parent = p;
            this.platoonIndex = platoonIndex;
        }

        public boolean OK() {
            return true;
        }

        @Override
        public long getTime() {
            // Vehicles inside a platoon are spread 100 ms apart from the platoon time, so index 2
            // is 200 ms later.
            return this.parent.getTime() + (platoonIndex * 100);
        }

        public int getDegreesC() {
            // Gives 0 when the platoon has no preceding tally.
            return (parent.tally != null) ? parent.tally.getDegreesC() : 0;
        }
    }

    public static class DatFileTally extends DatFileRec {
        protected DatFileTally(int ID, byte[] d) {
            super(ID, d, DatRecTypeEnum.tally);
        }

        public int getDegreesC() {
            // This reads data[11] as a signed byte, so the tally must be at least 12 bytes long
            // and the result ranges from -128 to 127.
            return this.getVariableByte(4);
        }

        public int getVolts() {
            // The raw signed byte at data[14] is returned with no scaling.
            return this.getVariableByte(7);
        }
    }

    public static class DatFileError extends DatFileRec {
        protected DatFileError(int ID, byte[] d) {
            super(ID, d, DatRecTypeEnum.error);
        }
    }

    public static class DatFileUnknown extends DatFileRec {
        protected DatFileUnknown(int ID, byte[] d) {
            super(ID, d, DatRecTypeEnum.unknown);
        }
    }

    /**
     * Groups the records by type. Records must be added in file order, because each platoon takes
     * the last tally added before it.
     */
    public static class ArmadilloDatFile {
        public final List<DatFileRec> otherrecs = new ArrayList<DatFileRec>();
        public final List<DatFileTally> tallies = new ArrayList<DatFileTally>();
        public final List<DatFileVehiclePlatoon> vehicles = new ArrayList<DatFileVehiclePlatoon>();

        private DatFileTally lastTally = null;

        public void addVehicle(DatFileVehiclePlatoon rec) {
            rec.tally = this.lastTally;
            this.vehicles.add(rec);
        }

        public void addTally(DatFileTally rec) {
            this.lastTally = rec;
            this.tallies.add(rec);
        }

        public void addUnknown(DatFileRec rec) {
            this.otherrecs.add(rec);
        }

        public void addError(DatFileRec rec) {
            this.otherrecs.add(rec);
        }

        /**
         * The first time comes from the first tally, not from the first platoon, and is 0 when
         * there are no tallies.
         */
        public long getFirstTime() {
            if (tallies.size() > 0)
                return tallies.get(0).getTime();
            else
                return 0;
        }

        public long getLastTime() {
            // The last platoon's time plus one second, or 0 when there are no platoons.
            return (vehicles.size() > 0) ? vehicles.get(vehicles.size() - 1).getTime() + 1000 : 0;
        }
    }

    public ArmadilloDatFile load(File rawFile) throws Exception {

        ArmadilloDatFile result = new ArmadilloDatFile();

        // The pushback buffer of 8 matches the eight bytes unread after a padding run.
        PushbackInputStream reader = new PushbackInputStream(new FileInputStream(rawFile), 8);
        try {

            // ID counts every start-marked record, including those too short to keep, so the IDs
            // of kept records can skip numbers.
            int ID = 0;
            while (reader.available() > 0) {
                int b = reader.read();

                // A byte that is neither a start marker nor padding falls through both branches
                // and is discarded.
                if (b == START_REC) {
                    // The byte after the start marker is the total record length
                    int len = reader.read();
                    // The length counts the marker and length bytes too, so only len - 2 more
                    // bytes are read.
                    byte[] data = new byte[len];
                    data[0] = (byte) b;
                    data[1] = (byte) len;
                    reader.read(data, 2, data.length - 2);

                    // A record of 6 bytes or fewer has no type byte and is not stored.
                    if (data.length > 6) {
                        DatFileRec rec = null;
                        if (data[6] == (byte) 0x1C) {
                            rec = new DatFileVehiclePlatoon(ID, data);
                            result.addVehicle((DatFileVehiclePlatoon) rec);
                        } else if (data[6] == (byte) 0x0C) {
                            rec = new DatFileTally(ID, data);
                            result.addTally((DatFileTally) rec);
                        } else if (data[6] == (byte) 0x0D) {
                            rec = new DatFileError(ID, data);
                            result.addError(rec);
                        } else {
                            rec = new DatFileUnknown(ID, data);
                            result.addUnknown(rec);
                        }
                    }

                    ID++;
                } else if (b == PAD_REC) {
                    int padchars = 0;
                    // Skips the padding run. The eight bytes after it, starting with the byte that
                    // ended the run, are read and pushed back, so a following start marker is kept.
                    while (b == PAD_REC) {
                        padchars++;
                        b = reader.read();
                    }

                    int[] endOfPadding = new int[8];
                    endOfPadding[0] = b;
                    for (int x = 1; x < 8; x++)
                        endOfPadding[x] = reader.read();
                    // Bytes are unread in reverse so the byte that ended the run is read first; -1
                    // values from end of stream are not pushed back.
                    for (int x = 7; x >= 0; x--)
                        if (endOfPadding[x] != -1)
                            reader.unread(endOfPadding[x]);
                }

            }


        } finally {
            reader.close();
        }

        return result;
    }
}
