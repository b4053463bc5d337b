/*
 * Decodes a binary Mikros IMG class file into per-lane vehicle tallies. doProduce reads a
 * _MikrosHeader first and then walks the rest of the file one record-ID byte at a time, skipping a
 * fixed-length body for most IDs. Each 0x70 record fills one reused MikrosIMG30Rec, gets a time
 * from its position in the sequence, and is forwarded as one WimnetTally per lane. The header's
 * lane count, start time, period length and speed bins set every record size and timestamp.
 */
package com.caldelin.wim.mikros;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.RandomAccessFile;

/**
 * Reads a Mikros IMG file with class tallies and maps to the normalized model
 * 
 *
 */
public class MikrosIMGClassReader extends TrafficFileDecoder {

    /**
     * Registers the decoder's metadata: class-volume data types, the "mikros_img" key, binary
     * format, and setChannel(1,8).
     */
    public MikrosIMGClassReader()
    {
        super();
        getInfo().dataTypes.setClassVolumeStandardProperties();
        getInfo().key = "mikros_img";
        getInfo().description = "Mikros IMG - class";
        getInfo().setVendor(EquipmentVendor.Mikros);
        getInfo().device = "TELCOM V6+";
        getInfo().setFormatAsBinary();
        getInfo().setChannel(1,8);
        getInfo().dataTypes.fromString("-v-c-------");
    }

    @Override
    public void doProduce(String address) throws Exception {
        // The finally block closes the file even when a header or record read throws.
        RandomAccessFile raf = new RandomAccessFile(address, "r");
        try
        {
            _MikrosHeader header = new _MikrosHeader(raf);
            MikrosIMG30Rec img30Rec = new MikrosIMG30Rec();
            MikrosIMG20Rec img20Rec = new MikrosIMG20Rec();

            // Counts only 0x70 records, and the count is post-incremented, so the first class
            // record gets period 0 and the header start time.
            int period = 0;
            byte recId;
            while (raf.getFilePointer()< raf.length())
            {
                recId = raf.readByte();
                // Only speed (0x64) and class (0x70) records are decoded; other record bodies are skipped
                switch (recId) 
                {
                
                // ID 0 has no body, so the next byte is read as a new record ID.
                case 0:
                    break;
                case 0x03:
                    raf.skipBytes(6);
                    break;
                case 0x06:
                    raf.skipBytes(1);
                    break;
                case 0x09:
                    raf.skipBytes(11);
                    break;
                case 0x11:
                    raf.skipBytes(19);
                    break;
                case 0x40:
                    raf.skipBytes(2);
                    break;
                case 0x64:
                    readMikrosIMG20Rec(img20Rec, header, raf);
                    break;
                case 0x6D:
                    raf.skipBytes(4);
                    break;
                case 0x70:
                    // The same MikrosIMG30Rec is overwritten for each class record, so it has to
                    // be forwarded before the next 0x70 record is read.
                    readMikrosIMG30Rec(img30Rec, period++, header, raf);
                    forward(img30Rec, header);
                    break;
                // Any unlisted ID is treated as having a 4-byte body, and every record after it
                // depends on that length being correct.
                default:
                    raf.skipBytes(4);
                    break;
                }
            }
        }
        finally
        {
            raf.close();
        }
    }
    
    /**
     * Every lane's tally shares the record's time, and the zero-based lane index is used both for
     * the count row and for getLocIdFromLane.
     */
    private void forward(MikrosIMG30Rec value, _MikrosHeader header) throws Exception
    {
        for (int lane = 0; lane < header.numLanes; lane++)
        {
            WimnetTally tly = new WimnetTally();
            tly.setTime(value.time);
            tly.setVehCount(value.getTotal(lane));
            tly.setVehClassCounts(value.class_in_lanes[lane],1);
            
            tly.setLocId(getLocIdFromLane(lane));
            forward(tly);
        }
    }

    /**
     * With period 2 and 15-minute periods, the time is startTime + 2*15*60000 = startTime +
     * 1,800,000 ms. The body holds 14 big-endian unsigned 16-bit counts per lane, lane after lane,
     * so it is numLanes*28 bytes long.
     */
    private void readMikrosIMG30Rec(MikrosIMG30Rec result, int period, _MikrosHeader header, RandomAccessFile raf) throws Exception
    {
        result.time = header.startTime + (period * header.minutesInPeriod *  60000);
        
        for (int lane = 0; lane < header.numLanes; lane++)
        {
            for (int vehclass = 0; vehclass < 14; vehclass++) 
            {
                result.class_in_lanes[lane][vehclass] = raf.readUnsignedShort();
            }
        }
    }

    /**
     * Each lane holds speedBins.length unsigned 16-bit values followed by 5 skipped bytes, so the
     * body is numLanes*(2*bins+5) bytes.
     */
    private void readMikrosIMG20Rec(MikrosIMG20Rec result, _MikrosHeader header, RandomAccessFile raf) throws Exception
    {
        for (int lane = 0; lane < header.numLanes ; lane++)
        {
            for (int speedclass = 0; speedclass < header.speedBins.length; speedclass++)
            {
                result.speed_in_lanes[lane][speedclass] = raf.readUnsignedShort();
            }
            raf.skipBytes(5);
        }
    }
}
