/*
 * Decodes a binary Mikros IMG vehicle file into Vehicle records. doProduce reads the
 * MikrosIMGHeaderRecord, then repeatedly scans forward to the next 0xFF marker byte. It parses the
 * variable-length record after each marker, converts it using the header's start time and
 * calibration, and forwards it. An exception in any single record is swallowed, and scanning
 * resumes from wherever the file pointer stopped. toString and debug format raw records, vehicles
 * or exceptions as text for diagnostic output.
 */
package com.caldelin.wim.mikros;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.PrintStream;
import java.io.RandomAccessFile;

public class MikrosIMGReader extends TrafficFileDecoder
{
    /**
     * Registers the decoder as a binary WIM vehicle source with the "mikros_img" key and
     * setChannel(1,8).
     */
    public MikrosIMGReader()
    {
        super();
        getInfo().dataTypes.setWIMStandardProperties(false);
        getInfo().key = "mikros_img";
        getInfo().description = "Mikros IMG - class";
        getInfo().setVendor(EquipmentVendor.Mikros);
        getInfo().device = "TELCOM V6+";
        getInfo().setFormatAsBinary();
        getInfo().setChannel(1,8);
    }

    /**
     * raf.read() returns an unsigned value from 0 to 255, so comparing it with 0xFF matches a
     * marker byte of 0xFF.
     */
    public static final int START_REC = 0xFF;
    private static final boolean DEBUG = false;


    @Override
    public void doProduce(String address) throws Exception 
    {
        PrintStream out = null;

        int locid = 0;
        RandomAccessFile raf = new RandomAccessFile(address,"r");
        try
        {
            MikrosIMGHeaderRecord header = new MikrosIMGHeaderRecord(raf);
            
            // Scanning starts right after the header's bytes. seek consumes the marker, so
            // readVehicle starts at the record's first byte.
            while ((raf.getFilePointer() < raf.length()) && seek(raf,START_REC))
            {
                try
                {
                    // If any step here throws, the empty catch drops this vehicle. The next seek
                    // then searches from the failure point, which may be inside the failed
                    // record's data.
                    MikrosIMGVehicleRecord rec = readVehicle(raf);
                    locid = getLocIdFromLane(rec.lane);
                    Vehicle veh = rec.toVehicle(header, locid);
                    forward(veh);
                }
                catch (Exception e)
                {
                }
            }
            
        }
        finally
        {
            raf.close();
        }
    }
    
    /**
     * Returns false without moving the pointer when the skip would reach or pass the end of the
     * file. Because the test uses >=, a skip that lands exactly at the end also returns false.
     */
    private boolean skip(RandomAccessFile raf, int number) throws Exception
    {
        if ((raf.getFilePointer() + number) >= raf.length()) return false;
        raf.skipBytes(number);
        return true;
    }
    
    /**
     * Reads one byte at a time. On true, the pointer sits just past the marker; on false, it sits
     * at the end of the file.
     */
    private boolean seek(RandomAccessFile raf, int value) throws Exception
    {
        while (raf.getFilePointer() < raf.length())
        {
            if (raf.read() == value)
                return true;
        }
        return false;
    }
    
    /**
     * After 10 fixed bytes come three groups. The mass1 and mass2 groups each hold a count byte,
     * one extra byte kept in unknownMidValues, then count 2-byte values; the spacing group has no
     * extra byte. A count of 3 reads 6 bytes. At end of file, read() returns -1, the array size
     * becomes negative, and the exception is swallowed by doProduce.
     */
    private MikrosIMGVehicleRecord readVehicle(RandomAccessFile raf) throws Exception
    {
        byte[] fixedPortion = new byte[10];
        raf.read(fixedPortion);
        MikrosIMGVehicleRecord result = new MikrosIMGVehicleRecord(fixedPortion);
        
        int count = raf.read();
        byte[] bytes = result.createMass1(count);
        result.unknownMidValues[0] = raf.read();
        if (count > 0)
            raf.read(bytes);
        
        count = raf.read();
        bytes = result.createMass2(count);
        result.unknownMidValues[1] = raf.read();
        if (count > 0)
            raf.read(bytes);
        
        count = raf.read();
        bytes = result.createSpacings(count);
        if (count > 0)
            raf.read(bytes);
        
        return result;
    }
    
    /**
     * Writes lane, axle count, speed, both temperatures and both unknown fixed values, then one
     * [mass1 mass2] pair per axle, with -1 where a mass is missing.
     */
    private static StringBuffer toString(MikrosIMGVehicleRecord r)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(r.lane);
        sb.append(' ');
        sb.append(r.naxles);
        sb.append(' ');
        sb.append(r.speed);
        sb.append(' ');
        sb.append(r.temperatures[0]);
        sb.append(' ');
        sb.append(r.temperatures[1]);
        sb.append(' ');
        sb.append(r.unknownFixedValues[0]);
        sb.append(' ');
        sb.append(r.unknownFixedValues[1]);
        sb.append(' ');
        for (int i =0; i < r.naxles;i++)
        {
            sb.append('[');
            sb.append(r.getMass(i, true,-1));
            sb.append(' ');
            sb.append(r.getMass(i, false,-1));
            sb.append(']');
            sb.append(',');
        }
        return sb;
    }
    
    /**
     * Chooses the text by runtime type: a Vehicle goes through MikrosA05Formatter, a raw record
     * through toString, and an exception gives its class, its message and a stack trace.
     */
    private static void debug(Object value, PrintStream out)
    {
        StringBuffer sb = new StringBuffer();

        if (value instanceof Vehicle)
        {
            Vehicle r = (Vehicle)value;
            MikrosA05Formatter format = new MikrosA05Formatter();
            format.format(r, 0, sb);
        }
        else if (value instanceof MikrosIMGVehicleRecord)
            sb = toString((MikrosIMGVehicleRecord)value);
        else if (value instanceof Exception)
        {
            Exception e = (Exception)value;
            sb.append(e.getClass().getName() + " : " + e.getMessage());
            e.printStackTrace(out);
        }
        else 
            sb.append(value.toString());
        out.println(sb.toString());     
    }    
}
