/*
 * Holds one vehicle from an IMG file: fixed fields unpacked from a 10-byte block, plus raw mass
 * and spacing byte arrays. The arrays are sized by the create methods and then filled by
 * MikrosIMGReader. toVehicle builds a Vehicle from these fields, using the header's start time and
 * calibration to turn raw masses into compensated axle masses.
 */
package com.caldelin.wim.mikros;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.Vehicle;

public class MikrosIMGVehicleRecord 
{
    int lane;
    int time;
    int speed;
    int vehclass;
    int naxles;
    
    int[] temperatures = new int[2];
    int[] unknownMidValues = new int[2];
    int[] unknownFixedValues = new int[2];
    
    byte[] mass1;
    byte[] mass2;
    byte[] spacing;
    
    /**
     * Byte 0 holds the lane in its high nibble and bits 16 and up of the time in its low nibble,
     * and bytes 1-2 hold the low 16 bits of the time. For byte 0 = 0x21, the lane is 2 and the
     * time starts at 65536. Byte 3 is speed, bytes 5 and 8 are temperatures, byte 7 is class, byte
     * 9 is axle count, and bytes 4 and 6 are kept without interpretation.
     */
    public MikrosIMGVehicleRecord(byte[] fixedPortion)
    {
        lane = ByteUtils.getHighHalf(fixedPortion[0]);
        time = ByteUtils.getLowHalf(fixedPortion[0]) * 256 * 256;  
        time += ByteUtils.convertMotorolaToIntel(fixedPortion[1], fixedPortion[2]);
        speed = ByteUtils.signedToUnsigned(fixedPortion[3]);
        
        temperatures[0] =  ByteUtils.signedToUnsigned(fixedPortion[5]);
        temperatures[1] =  ByteUtils.signedToUnsigned(fixedPortion[8]);
        vehclass = ByteUtils.signedToUnsigned(fixedPortion[7]);
        naxles = ByteUtils.signedToUnsigned(fixedPortion[9]);
        
        unknownFixedValues[0] = ByteUtils.signedToUnsigned(fixedPortion[4]);
        unknownFixedValues[1] = ByteUtils.signedToUnsigned(fixedPortion[6]);
        
    }
    
    /**
     * A count above 100 is passed to vehicleIOCorruptRecordException. The array holds two bytes
     * per value, so a count of 5 gives 10 bytes.
     */
    public byte[] createMass1(int size) throws Exception
    {
        if (size > 100)
            ThrowWimnetException.vehicleIOCorruptRecordException(this, null);
        mass1 = new byte[2*size];
        return mass1; 
    }
    public byte[] createMass2(int size) throws Exception
    {
        if (size > 100)
            ThrowWimnetException.vehicleIOCorruptRecordException(this, null);
        mass2 = new byte[2*size];
        return mass2;
    }
    
    public byte[] createSpacings(int size) throws Exception
    {
        if (size > 100)
            ThrowWimnetException.vehicleIOCorruptRecordException(this, null);
        spacing = new byte[2*size];
        return spacing;
    }
    
    public Vehicle toVehicle(MikrosIMGHeaderRecord header, int locid)
    {
        Vehicle result = new Vehicle(naxles);
        result.setLocId(locid);
        result.setSpeed(speed);
        // The time is counted in tenths of a second from the header start, so 600 adds 60,000 ms.
        result.setTime(header.getStartTime() + (time * 100));
        result.setVehicleClass(vehclass);

        // Spacing i is assigned to axle i+1, so axle 0 gets none. A raw value of 250 becomes 2.5.
        for (int i=0; i < naxles-1; i++)
        {
            int sp = ByteUtils.convertMotorolaToIntel(spacing[i*2], spacing[(i*2)+1]);
            result.getAxle(i+1).setSpacing((double)sp/100 );
        }
            
        for (int i = 0; i < naxles;i++)
            result.getAxle(i).setMass(getMass(i, header.calibration));
        
        return result;
    }

    /**
     * side true selects mass1. Any exception, such as a null array or an index past the data read,
     * returns defaultValue instead.
     */
    public int getMass(int i, boolean side, int defaultValue)
    {
        try
        {
            return (side) ? ByteUtils.convertMotorolaToIntel(mass1[i*2], mass1[(i*2)+1]):ByteUtils.convertMotorolaToIntel(mass2[i*2], mass2[(i*2)+1]); 
        }
        catch (Exception ex) {}
        return defaultValue;
    }
    
    /**
     * Both raw values, -1 when absent, go to compensate together with the first temperature and a
     * flag that is true only for axle 0.
     */
    private double getMass(int i, MikrosCalibrationFactors calibration)
    {
        int m1 = getMass(i,true,-1);
        int m2 = getMass(i,false,-1);
        return calibration.compensate(m1,m2, temperatures[0], i==0);
    }
 }
