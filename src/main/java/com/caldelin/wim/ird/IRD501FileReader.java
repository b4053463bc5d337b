/*
 * Reads IRD iSINC WIM binary files. canRead checks the file header and the first vehicle's
 * timestamp. readVehicle then reads each record in stream order: the fixed block, optional
 * external data and, only for error-free records of a known type, the axle section. When a
 * timestamp falls outside the accepted range, getBackOnRails scans forward for a byte pair that
 * lastGoodVehicle accepts as a time and rebuilds the fixed block from the bytes ending there.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class IRD501FileReader extends IRD50XFileReader {

	public IRD501FileReader() {
		super.getInfo().key = "ird_501";
		super.getInfo().description = "IRD iSINC WIM";
		super.getInfo().vendorCodeClassname = ISincErrorCode.class.getName();
	}
	
	@Override
	public boolean canRead(byte[] data) {
		IRD50XHeader header = new IRD50XHeader();
		int pos = 0;
		// Needs data to hold at least the header plus one vehicle's fixed block; a shorter array
		// makes System.arraycopy throw instead of the method returning false.
		System.arraycopy(data, pos, header.headerBytes, 0, header.headerBytes.length); pos += header.headerBytes.length;
		System.arraycopy(data, pos, header.Not_Assigned, 0, header.Not_Assigned.length); pos += header.Not_Assigned.length;
		header.init();
		
		// Only system types 1 and 2 with version 10 are accepted.
		if (!(header.systemType==1 || header.systemType==2) ||
				header.version != 10)
			return false;
		
		// examine the first bytes
		IRD50XVehicleRecord firstveh = new IRD50XVehicleRecord();
		System.arraycopy(data, pos, firstveh.fixed1, 0, firstveh.fixed1.length);
		
		return (!this.timeStampIsInvalid( firstveh.getTime() ));
	}

	@Override
	protected void readVehicle(final InputStream reader, final IRD50XVehicleRecord result, boolean addByte, byte byteToAdd) throws Exception {
		read(reader, result.fixed1);

		long time = result.getTime();
		if (timeStampIsInvalid(time)) {
			// go off and try to do optimistic recovery
			int didGetBack = getBackOnRails(reader, result, 1 );
			// A return of 0 also counts as recovered. That happens when only zero bytes remained
			// or no good vehicle has been seen yet, and the record then keeps its invalid time.
			if (didGetBack < 0) throw new Exception("Unrecoverable error in file: time stamp was " + time);
			else result.bytesSkippedInRecovery = didGetBack;
		}
			
		int NumberOfExternalDataItems = result.getNumberOfExternalDataItems();
		if (NumberOfExternalDataItems > 0) {
			result.externalData = readExternalData(reader, NumberOfExternalDataItems);
		}
		
    	try {
    		// A record with an error code, or whose error code cannot be decoded, stops after its
    		// fixed block and external data, so no record type or axle bytes are read for it.
    		if (result.getErrorCode() != ISincErrorCode.No_Errors) {
    			return;
    		}
    	} catch(Exception ex) {
    		return;
    	}

		result.recordTypeFieldValue = read(reader);
		ISincRecordType recType = result.getRecordType();
		// An unknown record type aborts reading, while an Error record ends here without axles,
		// like the error-code case.
		if (recType == ISincRecordType.Unknown) {
			throw new Exception("Unknown record type " + result.recordTypeFieldValue);
		} else if (recType == ISincRecordType.Error) {
			return;
		}
		this.readAxles(reader, result);
	}
	
	/**
	 * Each external data item: type id byte, size byte, item data,
	 * label length byte, label bytes.
	 */
	private IRDVehicleRecordExternalData readExternalData(final InputStream reader, int NumberOfExternalDataItems) throws Exception {
		IRDVehicleRecordExternalData ext = new IRDVehicleRecordExternalData();
		for(int idx=0;idx<NumberOfExternalDataItems;idx++) {
			byte typeID = (byte)read(reader);
			byte size = (byte) read(reader);
			// The size byte is signed, so stored sizes 128 to 255 appear negative and are
			// rejected; item sizes are limited to 0 to 127.
			if (size < 0)
				throw new Exception("Invalid size found in External Data " + size);
			IRDVehicleRecordExternalData.ExternalDataItem item = ext.addItem(typeID, size);
			read(reader, item.array);

			byte labelSize = (byte)read(reader);
			item.setLabelSize(labelSize);
			read(reader, item.labelarray); 
		}
		return ext;
	}

	@Override
	protected void readAxles(final InputStream reader, final IRD50XVehicleRecord result) throws Exception {
		read(reader, result.fixed2);
    
		int numberOfWeightsPerAxle = result.getNumberOfWeightsPerAxle();
		int numberOfAxles = result.getNaxles();

		if (numberOfAxles < 0)
			throw new Exception("Number of axles is "+numberOfAxles + ": " + 
					toString( result.fixed1 ) + " bytes read: " + readBytes );

		// Zero must be rejected here, because the spacing array below would otherwise get length 2
		// * (0 - 1) = -2.
		if (numberOfAxles == 0)
			throw new Exception("Number of axles is 0: " + toString( result.fixed2 ) + " bytes read: " + readBytes );

	    // Each value takes two bytes: n axles have n - 1 spacings and numberOfWeightsPerAxle
	    // weights each. So 3 axles with 2 weights need 4 spacing bytes and 12 weight bytes.
	    result.axleSpacings = new byte[2 * (numberOfAxles - 1)];   
	    read(reader, result.axleSpacings); 		
		
	    result.axleWeights = new byte[2 * numberOfWeightsPerAxle * numberOfAxles]; 
	    result.maxAxleWeights = new byte[2 * numberOfAxles]; 
	    result.axleWeightViolations = new byte[2 * numberOfAxles]; 
	    result.axleGroup = new byte[numberOfAxles]; 
	    result.axleTireFootprint = new byte[numberOfAxles]; 
	    
	    if (numberOfWeightsPerAxle > 0)
	    	read(reader, result.axleWeights); 

	    // These reads must stay in this order, since each one consumes the next bytes of the
	    // stream with no markers between fields.
	    read(reader, result.maxAxleWeights); 
	    read(reader, result.axleWeightViolations); 
	    read(reader, result.axleGroup); 
	    read(reader, result.axleTireFootprint); 
	    read(reader, result.GVW); 
	    read(reader, result.ESAL); 
	    
	    result.VehicleType = read(reader); 
	    read(reader, result.maximumGVW);
	    read(reader, result.maximumLength);
	}
	
	private boolean timeStampIsInvalid(long time) {
		// valid time stamps are epoch milliseconds between 2001 and 2033
		return (time < 1000000000000L) || (time > 2000000000000L);		
	}
	
	protected int getBackOnRails(final InputStream reader, final IRD50XVehicleRecord vehicle, int attempt) throws Exception {
		
		// The first call passes attempt 1, so at most three scans run before -1 is returned.
		if (attempt > 3)
			return -1;
		
		int skippedBytes = 0;
		byte previous = (byte) read(reader);
		skippedBytes++;

		// Skip all 0 bytes
		while(previous == 0) {
			// Reaching the end of the stream inside zero padding returns 0 and leaves fixed1 as it
			// was read.
			if (reader.available() == 0)
				return 0;
			previous = (byte) read(reader);
			skippedBytes++;
		}
		
		if (lastGoodVehicle == null) {
			return 0;
		} else {			
			
			// The queue is a sliding window holding the last 14 bytes read, ending at the byte
			// pair that matchesTime accepts.
			LinkedBlockingQueue<Byte> queue = new LinkedBlockingQueue<Byte>();
			byte current = 0;
			while( reader.available() > 0 ) {
				current = (byte) read(reader);  skippedBytes++;
				queue.add(current);
				if (queue.size() > 14)
					queue.take();
				
				if ( lastGoodVehicle.matchesTime(previous, current) ) {
					break;
				}
				previous = current;
			}
			
			// Fewer than 14 bytes before the match or the end of the stream means no full block
			// can be rebuilt.
			if (queue.size() != 14)
				return -1;
			
			// The window bytes become fixed1[0] to fixed1[13], and the next four reads complete
			// indexes 14 to 17.
			int i=0;
			while(queue.size() > 0)
				vehicle.fixed1[i++] = queue.take();
			
			// read the 4 additional bytes
			vehicle.fixed1[14] = (byte) read(reader);
			vehicle.fixed1[15] = (byte) read(reader);
			vehicle.fixed1[16] = (byte) read(reader);
			vehicle.fixed1[17] = (byte) read(reader); skippedBytes += 4;
			
			// Bytes consumed beyond one fixed block count as skipped. With an 18-byte fixed1, one
			// leading byte, 20 scanned bytes and 4 trailing bytes give 25 - 18 = 7.
			int result = skippedBytes - vehicle.fixed1.length;
			// If the rebuilt time is still invalid, the scan repeats from the current stream
			// position and its count is added.
			if (this.timeStampIsInvalid( vehicle.getTime() )) {
				attempt++;
				result += getBackOnRails(reader, vehicle, attempt);
			}
			return result;
		}
	}

	@Override
	protected IRD50XVehicleRecord newVehicleRecord() {
		return new IRD50XVehicleRecord();
	}
	
	@Override
    public TrafficMonitoringStation createStation(File oFile) throws Exception {
		TrafficMonitoringStation result = super.createStation(oFile);

		return result;
	}

}
