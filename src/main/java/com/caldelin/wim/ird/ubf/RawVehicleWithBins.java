package com.caldelin.wim.ird.ubf;

import com.wellalin.traffic.common.Vehicle;
import com.ixnovia.io.ByteUtils;

import java.io.RandomAccessFile;
import java.util.GregorianCalendar;

public class RawVehicleWithBins extends UniversalVehicleRecord
{
	private byte laneByte;
	private int axleClassNumber;
	private int speedBinClassNumber;
	private int lengthBinClassNumber;
	private int gapBinClassNumber;
	private int headwayBinClassNumber;
	
	public RawVehicleWithBins(byte laneByte)
	{
		super(EnumRecordType.RAW_VEHICLE_WITHBINS);
		this.laneByte = laneByte;
	}
	
	public RawVehicleWithBins()
	{
		super(EnumRecordType.RAW_VEHICLE_WITHBINS);
	}

	@Override
	public void read(RandomAccessFile raf, TCCStationHeader header) throws Exception
	{
		byte[] first = new byte[3];
		raf.read(first);
		int firstInt = (int) ByteUtils.bytesToLongBigEndian(first);
		
		super.time=readTime(firstInt);
		setLaneShift(firstInt);
		setNumAxles(firstInt);
		
		// The variable part is two bytes per axle spacing, or one two-byte total length when no
		// axles are reported, so a 3-axle record reads 6 + 6 = 12 bytes.
		int len = 6 + ((numAxles==0)?2:(numAxles*2));
		byte[] data = new byte[len];
		raf.read(data);
		int pointer=0;

		// Each of these fields is a single byte; the speed is read unsigned, while class numbers
		// above 127 come out negative.
		speed = data[pointer++] & 0xff;
		axleClassNumber = data[pointer++];
		speedBinClassNumber = data[pointer++];
		lengthBinClassNumber = data[pointer++];
		gapBinClassNumber = data[pointer++];
		headwayBinClassNumber = data[pointer++];
	    
		if (numAxles!=0)
		{
			axleSpace= new int[numAxles];
			for (int idx = 0; idx < numAxles; idx++)
			{
				axleSpace[idx] = (int) ByteUtils.bytesToLongLittleEndian(data,pointer, 2);
				pointer += 2;
				// With axles present, length is the running sum of the spacings and is never read
				// from the record.
				length+=axleSpace[idx];
			}
		}
		else
		{
			length = (int) ByteUtils.bytesToLongLittleEndian(data,pointer, 2);
			pointer += 2;
		}
	}

	@Override
	public Vehicle toVehicle(GregorianCalendar gc, TCCStationHeader stationSetup)
	{
		TCCBinaryHeader header = stationSetup.header;
		
		Vehicle veh = new Vehicle(numAxles);
		
		veh.setSpeed(toSpeed(header, this.speed));
		
		veh.setLength(toLength(header, this.length));
		
		// The length bin class number, not the axle class number, becomes the vehicle class.
		veh.setVehicleClass(lengthBinClassNumber);
		veh.setChannel(getVehLaneNumber());
		veh.setTime(combineTime(gc));
		
		for (int idx = 0; idx < numAxles; idx++)
			veh.getAxle(idx).setSpacing( toLength(header, axleSpace[idx]));
		
		return veh;
	}


	public void setLaneShift(int value)
	{
		// Bit 14 of the 24-bit first word is the lane shift flag.
		this.laneShifter = readSubBitsAsInt(value, 15, 1)==1;
	}
	

	///binaryDataRecord:= 24-bit record of, a) timecode, b) onebit flag field, this flag field is a 0 or 1 depending on whether this data record represents a sequential lane shift or not, c) the lower 6-bits of this 24-bit record represents the number of axles. 
	public void setNumAxles(int value)
	{
		// The low 6 bits, 0 to 63, give the axle count.
		this.numAxles=readSubBitsAsInt(value, 6, 6);
	}
	
	//TODO: add this to super
	public int getVehLaneNumber()
	{
		// The lane number sits in the high nibble of the lane byte, so 0x30 gives lane 3.
		return (this.laneByte & 0xF0) >> 4;
	}

	
	public double toLength(TCCBinaryHeader header, int length)
	{
		double result;
		switch (header.numberFormat)
		{
		case US:
			// length = feet value * 10
			result = ((length/10.0)*12)*0.0254;
			return result;
		case METRIC:
			if(hasUnitBug(header))
			{
				// affected Phoenix builds store metric lengths as feet * 10
				result = ((length/10.0)*12)*0.0254;
				return result;
			}
			else return (double)length/100;// length = meters*100
			
		default:return (double)length/100;
		}
	}


	public double toSpeed(TCCBinaryHeader header, int sp)
	{
		double result;
		switch(header.numberFormat)
		{
		case US:
			// speed is stored in feet per second; /1.467 gives mph
			result = (((double)sp/1.467) * 1.609344); //1.609344 = kmh per mph
			return result;
		case ALL_VALUES_STORED_IN_CMKPH:
			return sp;
		case METRIC:
			if(hasUnitBug(header))
			{
				// affected Phoenix builds store metric speeds as "ft/s"
				// speed/1.467 converts from "ft/s" to "mph", and the other part converts to KM/H
				result = ((sp/1.467) * 1.609344); 
				return result;
			}
			else
				return sp;
		}
		// Reached for any number format not listed above.
		return 0;
	}
	
	@Override
	public boolean hasUnitBug(TCCBinaryHeader header) // Phoenix-range creating units code
	{
		return header.unitType==EnumCreatingUnitIDNumber.PHOENIX && effectedVersion(header.creatingUnitVersionNumber);
	}

	@Override
	public boolean effectedVersion(int version)
	{
		// Only these two build numbers of the Phoenix unit count as affected.
		int[] versions = new int[]{244,245}; // builds with the unit bug
		for (int v : versions) 
			if (version==v) return true;
		
		return false;		
	}
}
