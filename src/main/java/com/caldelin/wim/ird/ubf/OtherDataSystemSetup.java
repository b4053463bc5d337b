/*
 * Reads a system setup record: a 4-byte little-endian header with a version and a block length,
 * then the setup block itself, kept raw in SetupData. The block's length selects a decoder, which
 * walks SetupData with a running offset and fills the per-lane info objects and the station-wide
 * settings. Blocks of 127 and 163 bytes are decoded with the same 109-byte layout, so only their
 * first 109 bytes are interpreted. Any other length leaves every decoded field at its default.
 */
package com.caldelin.wim.ird.ubf;

import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;

public class OtherDataSystemSetup extends UniversalOtherDataRecord {

    public OtherDataSystemSetup() {
        super(EnumOtherDataRecordType.SYSTEM_SETUP);
        // Creates the four lane objects up front, because the decoders only assign their fields
        // and expect them to exist.
        for (int i = 0; i < this.laneInfo.length; i++) {
            laneInfo[i] = new OtherDataSystemSetupLaneInfo();
        }
    }

    @Override
    public void read(RandomAccessFile raf, TCCStationHeader header) throws Exception {
        byte[] data = new byte[4];
        raf.read(data);
        VersionNo = (int) ByteUtils.bytesToLongLittleEndian(data, 0, 2);
        // Bytes 0-1 hold the version and bytes 2-3 hold the number of setup bytes that follow.
        int SetupDataLength = (int) ByteUtils.bytesToLongLittleEndian(data, 2, 2);
        SetupData = new byte[SetupDataLength];
        raf.read(SetupData);
        // The block length is the only key used to choose a layout; VersionNo is stored but not
        // consulted here.
        if (this.SetupData.length == 109) {
            decode_V100_109(header);
        } else if (this.SetupData.length == 127) {
            decode_V101_127(header);
        } else if (this.SetupData.length == 163) {
            decode_V102_163(header);
        }
    }
    public int VersionNo;
    public byte[] SetupData;
    public static class OtherDataSystemSetupLaneInfo {

        public OtherDataChannelType channelType;
        public int timeoutMSecs;

        /**
         * String 15 <br/>
         * Lane 1 to 4 info
         */
        public String info;

        public int PerVehicleSensorSpacing_cm;
        public int PerVehicleSensorWidth_cm;
        public boolean PerVehicleDirectionalMode;
        public boolean VolumeMode_DivideBy2;
    }
    /**
     * Index 0 to 3 stands for lanes 1 to 4.
     */
    public final OtherDataSystemSetupLaneInfo[] laneInfo = new OtherDataSystemSetupLaneInfo[4];
    public int Lane_1_2_Volume_Mode;
    public int Lane_3_4_Volume_Mode;
    public int Lane_1_2_PerVehicle_Mode;
    public int A_D_Sensor_Processing_Sample_Rate;
    public int A_D_Sensor_Processing_Sensitivity;
    boolean SnMis_3_To_Vehicle;
    int SnMis_Display;
    int Maximum_Axle_Spacing_cm;
    int Date_Format;
    int Number_Format;
    public static class Tailgating_Vehicle {

        public boolean Enable;
        public final int[] Spacing_1 = new int[2];
        public final int[] Spacing_2 = new int[2];
    }
    public final Tailgating_Vehicle tailGating = new Tailgating_Vehicle();
    public int Record_Interval_Length_Mins;

    /**
     * Decodes the 109-byte layout, little-endian throughout. It has 4 channel-type bytes, 4
     * two-byte timeouts, lanes 1-2 at 21 bytes each, a mode byte, lanes 3-4 at 16 bytes each, and
     * then 22 bytes of station settings: 4+8+42+1+32+1+22 = 110 minus the unused final offset
     * step, which gives the 109 bytes consumed.
     */
    private void decode_V100_109(TCCStationHeader header) throws Exception {
        int pos = 0;
        for (int i = 0; i < 4; i++) {
            // Each channel byte is 1-based; a zero byte makes OtherDataChannelType.get throw.
            laneInfo[i].channelType = OtherDataChannelType.get(this.SetupData[pos]);
            pos++;
        }
        for (int i = 0; i < 4; i++) {
            // The raw count is scaled by 0.0305 and truncated, so a stored 1000 becomes 30.
            laneInfo[i].timeoutMSecs = (int) (ByteUtils.bytesToLongLittleEndian(this.SetupData, pos, 2) * 0.0305);
            pos += 2;
        }
        // Lanes 1 and 2 each carry a 15-byte name, sensor spacing, sensor width, a directional
        // flag and a divide-by-2 flag, for 21 bytes per lane.
        for (int LN = 0; LN < 2; LN++) {
            laneInfo[LN].info = UniversalBinRecord.readBlockAsString(this.SetupData, pos, 15, false);
            pos += 15;
            laneInfo[LN].PerVehicleSensorSpacing_cm = (int) ByteUtils.bytesToLongLittleEndian(this.SetupData, pos, 2);
            pos += 2;
            laneInfo[LN].PerVehicleSensorWidth_cm = (int) ByteUtils.bytesToLongLittleEndian(this.SetupData, pos, 2);
            pos += 2;
            laneInfo[LN].PerVehicleDirectionalMode = this.SetupData[pos] != 0;
            pos++;
            laneInfo[LN].VolumeMode_DivideBy2 = this.SetupData[pos] != 0;
            pos++;
        }
        Lane_1_2_Volume_Mode = this.SetupData[pos];
        Lane_1_2_PerVehicle_Mode = this.SetupData[pos];
        pos++;
        // Lanes 3 and 4 carry only the 15-byte name and the divide-by-2 flag, for 16 bytes per
        // lane.
        for (int LN = 2; LN < 4; LN++) {
            laneInfo[LN].info = UniversalBinRecord.readBlockAsString(this.SetupData, pos, 15, false);
            pos += 15;
            laneInfo[LN].VolumeMode_DivideBy2 = this.SetupData[pos] != 0;
            pos++;
        }
        Lane_3_4_Volume_Mode = this.SetupData[pos];
        pos++;
        A_D_Sensor_Processing_Sample_Rate = (int) ByteUtils.bytesToLongLittleEndian(this.SetupData, pos, 2);
        pos += 2;
        A_D_Sensor_Processing_Sensitivity = (int) ByteUtils.bytesToLongLittleEndian(this.SetupData, pos, 2);
        pos += 2;
        SnMis_3_To_Vehicle = this.SetupData[pos] != 0;
        pos++;
        SnMis_Display = this.SetupData[pos];
        pos++;
        Maximum_Axle_Spacing_cm = (int) ByteUtils.bytesToLongLittleEndian(this.SetupData, pos, 2);
        pos += 2;
        Date_Format = this.SetupData[pos];
        pos++;
        Number_Format = this.SetupData[pos];
        pos++;
        // Unlike the other flags, which accept any non-zero byte, this one is true only for the
        // value 1.
        tailGating.Enable = this.SetupData[pos] == 1;
        pos++;
        tailGating.Spacing_1[0] = (int) ByteUtils.bytesToLongLittleEndian(this.SetupData, pos, 2);
        pos += 2;
        tailGating.Spacing_1[1] = (int) ByteUtils.bytesToLongLittleEndian(this.SetupData, pos, 2);
        pos += 2;
        tailGating.Spacing_2[0] = (int) ByteUtils.bytesToLongLittleEndian(this.SetupData, pos, 2);
        pos += 2;
        tailGating.Spacing_2[1] = (int) ByteUtils.bytesToLongLittleEndian(this.SetupData, pos, 2);
        pos += 2;
        Record_Interval_Length_Mins = (int) ByteUtils.bytesToLongLittleEndian(this.SetupData, pos, 2);
        pos += 2;
    }

    /**
     * The 127-byte layout is decoded exactly as the 109-byte one.
     */
    private void decode_V101_127(TCCStationHeader header) throws Exception {
        decode_V100_109(header);
    }

    /**
     * The 163-byte layout is decoded through the 127-byte path, which is the 109-byte decoder.
     */
    private void decode_V102_163(TCCStationHeader header) throws Exception {
        decode_V101_127(header);
    }

}
