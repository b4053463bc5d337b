/*
 * Reader for the IRD 1067/1068 WIM format. Each record is an 11-byte fixed block. When the record
 * has axles, it is followed by 4 more fixed bytes, then 6 bytes per axle less 2, then 2
 * end-of-record bytes.
 */
package com.caldelin.wim.ird;

import java.io.InputStream;

public class IRD502FileReader extends IRD50XFileReader {
	
	public IRD502FileReader() {
		super.getInfo().key = "ird_502";
		super.getInfo().description = "IRD WIM Format 3/1067";
		super.getInfo().device = "1067-1068";
	}

	@Override
	protected void readVehicle(final InputStream reader, final IRD50XVehicleRecord veh, 
			boolean addByte, byte byteToAdd) throws Exception {
		// The cast relies on newVehicleRecord below returning an IRD502VehicleRecord.
		final IRD502VehicleRecord result = (IRD502VehicleRecord) veh;
		// When the caller has already consumed the first byte, that byte is placed at index 0 and
		// only 10 bytes are read after it.
		if (addByte) {
			// add the first byte in
			reader.read(result.fixed, 1, 10);
			result.fixed[0] = byteToAdd; 
		} else {
			reader.read(result.fixed, 0, 11);
		}
		
		if ( result.hasAxles() ) {
			this.readAxles(reader, result);
			byte[] eor = new byte[2];
			reader.read(eor);
		}
	}
	
	@Override
	public boolean canRead(byte[] data) {
		return super.canRead(data);
	}

	@Override
	protected void readAxles(final InputStream reader, final IRD50XVehicleRecord veh) throws Exception {
		final IRD502VehicleRecord result = (IRD502VehicleRecord) veh;
		reader.read(result.fixed, 11, 4);

		// For 3 axles this gives 3 * 6 - 4 + 2 = 16 bytes. The 80-byte buffer allows at most 13
		// axles, and 0 axles gives -2 and throws.
		int variableLength = result.getNaxles() * 6 - 4 + 2;
		if ( variableLength < 0 || variableLength > result.variable.length )
			throw new Exception("Invalid axle array length: " + variableLength);
		reader.read( result.variable, 0, variableLength );
	}

	@Override
	protected IRD50XVehicleRecord newVehicleRecord() {
		return new IRD502VehicleRecord();
	}
}
