/*
 * Reads DAW 100 South African data, where vehicles come packed in type 7 blocks, so
 * convertToVehicle yields null and convertBlock7 does the decoding. Each record has a 13-byte
 * fixed part, then the spacings, then the masses when the mass flag is set. The day correction
 * keeps the previous record's time in a field, so records must be decoded in stream order.
 */
package com.caldelin.wim.pat;

import com.wellalin.traffic.common.ByteUtils;
import com.wellalin.traffic.common.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class DAW100SAReader extends DAWReader {

	public DAW100SAReader() {
		super("daw_1sa", true, "DAW 100", "PAT DAW 100 South Africa" );
        getInfo().dataTypes.setWIMStandardProperties(false);
	}

	@Override
	protected DAWVehicleRecord convertToVehicle(byte []data, DAWBinaryBlock header) throws Exception {
		return null;
	}	

	
	/**
	 * Corrected time of the previous record; 0 means there is none yet, so the first record is
	 * never moved.
	 */
	private long lastBlockBugFix_Msec = 0;

	/**
	 * moves a record back by one day when it lies more than a day
	 * after the previous record.
	 * @param veh
	 * @param msecs
	 * @return true if the record was moved back
	 */
	private boolean workAroundFinalBockError(DAWVehicleRecord veh, long msecs) {
		boolean result = false;
        
		long currentTime = veh.getTime();
		
        // Example: a record at 23:59 on the 5th followed by one decoding as 00:01 on the 7th is
        // more than a day apart, so the second is moved to the 6th and keeps its time of day.
        if ((lastBlockBugFix_Msec > 0) && (currentTime - lastBlockBugFix_Msec > TimeUtils.MSEC_IN_DAY))
        {
			GregorianCalendar gc = TimeUtils.newCalendar(currentTime);
            gc.add(Calendar.DAY_OF_MONTH, -1);              		
            currentTime = gc.getTimeInMillis();
             
			veh.setTime(
					gc.get(Calendar.YEAR),
					gc.get(Calendar.MONTH),
					gc.get(Calendar.DAY_OF_MONTH),
					msecs);
             
             result = true;
         }
         lastBlockBugFix_Msec = currentTime;
         
		return result;
	}
	
	
	@Override
	protected List<DAWVehicleRecord> convertBlock7(DAWBinaryBlock block) throws Exception
	{
		List<DAWVehicleRecord> result = new ArrayList<DAWVehicleRecord>();
		
		byte []fixedPartOfRec7 = new byte[13];
		
		int startPointer = 0;
		
		do 
		{
			System.arraycopy(block.getData(), startPointer, fixedPartOfRec7, 0, fixedPartOfRec7.length);
			if (fixedPartOfRec7[0]==0)
				return result;
			
			DAWVehicleRecord veh = new DAWVehicleRecord(isMetricUnits());
			
			// Byte 1 holds the axle count in its high nibble and a zero-based lane in its low
			// nibble.
			int numAxles = ByteUtils.getHighHalf(fixedPartOfRec7[1]);
			
			veh.setNumaxles(numAxles);
			boolean hasMass = hasMass(fixedPartOfRec7[0]);
			// time is stored as a number of 10 mSec periods
			long msecs = ByteUtils.convertMotorolaToIntel(
					fixedPartOfRec7[3], 
					fixedPartOfRec7[4],
					fixedPartOfRec7[5],
					(byte)0) * 10L;			
			
			// One is taken off the month to match the zero-based Calendar month that
			// workAroundFinalBockError passes to the same setTime.
			veh.setTime(block.getYear(), block.getMonth() - 1, block.getDay(), msecs);
			
			workAroundFinalBockError(veh, msecs);			
			veh.speed = 100 * ByteUtils.signedToUnsigned(fixedPartOfRec7[10]);
			veh.lane = ByteUtils.getLowHalf(fixedPartOfRec7[1])+1;
			veh.vehclass = getEmbeddedClass1(fixedPartOfRec7[0]);
			veh.vehclass2 = getEmbeddedClass1(fixedPartOfRec7[12]);
			veh.violation = fixedPartOfRec7[2];
			veh.LENGTH = decodeAbsurdLengthField(fixedPartOfRec7[6], fixedPartOfRec7[7]);
			veh.height = decodeAbsurdHeightField(fixedPartOfRec7[9], fixedPartOfRec7[7]);
			
			// start point of axle table
			startPointer += fixedPartOfRec7.length;

			// first axle has no spacing
			veh.setSpacing(0, 0);			
			
			// A record with n axles takes 13 + 2(n-1) bytes, plus 2n more with mass, so 3 axles
			// with mass use 13+4+6 = 23 bytes.
			for (int i=0;i<numAxles-1;i++) {
				veh.setSpacing(i+1,
						ByteUtils.convertMotorolaToIntel(
								block.getData()[startPointer+1], 
								block.getData()[startPointer]));
				startPointer += 2;
			}			

			if (hasMass) {
				for (int i=0;i<numAxles;i++)
				{
					int mass = ByteUtils.convertMotorolaToIntel(
							block.getData()[startPointer+1],
							block.getData()[startPointer]);
	            
					veh.setMass(i,mass/2,mass/2);
					startPointer += 2;
				} 	            
			}     

			fix(veh);
			result.add(veh);
			
		} while (startPointer < block.getData().length - fixedPartOfRec7.length);

		return result;
	}
	



/**
 * Resets a primary class above 17 to 0 and raises a length below the wheelbase to one unit beyond
 * it.
 */
private void fix(DAWVehicleRecord veh) {
    if (veh.vehclass > 17)
    	veh.vehclass = 0;
    if (veh.vehclass2 > 4)
    	veh.vehclass = 0;
    if (veh.LENGTH < veh.getWheelBase())
    	veh.LENGTH = veh.getWheelBase()+1;
}
	
	
	@Override
	protected DAWBinaryBlockType2 convertToBlock2(DAWBinaryBlock toconvert) throws Exception {
		return new DAWBinaryBlockType2SA(toconvert);
	}
	


/**
 * Example: byte 9 = 0x40 gives (0x40>>4)&0xc = 4 and byte 7 = 0x40 gives (0x40>>6)&0x3 = 1, so
 * (4|1)<<3 = 40.
 */
private int decodeAbsurdHeightField(byte low, byte high) {
    int big = 0x3 & (high >> 6);
    int little = 0xc & (low >> 4);
    return (little | big) << 3;
}

private int decodeAbsurdLengthField(byte low, byte high) {
    ByteUtils.getHighHalf(high);
    int lowPart = ByteUtils.getLowHalf(high);
    return ByteUtils.convertMotorolaToIntel((byte)lowPart, low);
}

/**
 * The low five bits give classes 0 to 31, and the top bits of byte 0 carry flags such as the 0x40
 * mass flag.
 */
private int getEmbeddedClass1(byte value) {
	return (value) & 0x1F;			
}

private boolean hasMass(byte value) {
    return (value & 0x40) > 0;
}

}
