/*
 * Decodes a binary file of binned traffic counts in which each record starts with a type byte. A
 * 0x01 record parses a new header and starts a fresh IRDHourlyTallyRec. Records 0x91 to 0x96 and
 * 0x9F are parsed against the current header and added to that tally record. When add returns
 * tallies, goForward gives each one a per-channel location id and forwards it, and a new tally
 * record is built from the record just added. Pending tallies are flushed when a new header
 * arrives and at end of file.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.RandomAccessFile;

public class IRDTCC540FileReader extends TrafficFileDecoder {
	public IRDTCC540FileReader() {
		super();

		getInfo().dataTypes.setClassVolumeStandardProperties();
		getInfo().key = "tcc540";
		getInfo().description = "IRD TCC 540";
		getInfo().setVendor(EquipmentVendor.IRD);
		getInfo().device = "TCC540";
		getInfo().setFormatAsBinary();
		getInfo().setChannel(1, 8);

		// Registers one tally property per lane index, named snmis0 to snmis3.
		for (int i = 0; i < 4; i++)
			getInfo().tallyProps.add(SENSOR_MISS + i);
	}

	public static String SENSOR_MISS = "snmis";

	@Override
	public void doProduce(String address) throws Exception {
		RandomAccessFile reader = new RandomAccessFile(address, "r");
		try {
			doProduce(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * Data records need a 0x01 header first, because the header and currentTallyRec are only
	 * created there.
	 */
	public void doProduce(RandomAccessFile reader) throws Exception {
		IRDTCC540HeaderRec header = null;
		IRDRec nextRec = null;
		IRDHourlyTallyRec currentTallyRec = null;
		// Counts the tally arrays emitted under the current header; it is passed to each new tally
		// record and reset by the next header.
		int talliesSinceLastHeader = 0;

		while (reader.getFilePointer() < reader.length()) {
			nextRec = null;
			int next = reader.read();
			if (next == 0x01) { // Main Header Record
				header = new IRDTCC540HeaderRec();
				header.read(reader);
				// Flushes the tally built under the previous header before the new header replaces
				// it.
				if (currentTallyRec != null)
					goForward(currentTallyRec.forceConvert());
				talliesSinceLastHeader = 0;
				currentTallyRec = new IRDHourlyTallyRec(null, header, 0);

			} else if (next == 0x09) { // Just do not know
				// Type 0x09 is skipped as a fixed 115-byte body.
				byte number9Rec_IsThisSerious[] = new byte[115];
				reader.read(number9Rec_IsThisSerious);
			} else if (next == 0x91) // Axle rec
				nextRec = readAxleRec(reader, header);
			else if (next == 0x92) // Speed Rec
				nextRec = readSpeedRec(reader, header);
			else if (next == 0x93) // Length rec
				nextRec = readLengthRec(reader, header);
			else if (next == 0x94) // Gap Rec
				nextRec = readGapRec(reader, header);
			else if (next == 0x95) // Headway rec
				nextRec = readHeadwayRec(reader, header);
			else if (next == 0x96) // Speed/Length Rec
				nextRec = readLengthSpeedRec(reader, header);
			else if (next == 0x9F) // Sensor fail/miss rec
				nextRec = readSensorMissRec(reader, header);
			else if (next == 0xFF) {
				// skip forward to the next header record and step back onto it
				while (reader.getFilePointer() < reader.length()) {
					next = reader.read();
					if (next == 0x01) {
						// Stepping back one byte means the 0x01 is read as the type byte on the
						// next pass of the outer loop.
						reader.seek(reader.getFilePointer() - 1);
						break;
					}
				}
			} else
				System.out.println("UNKNOWN RECORD : " + next);

			if (nextRec != null) {

				// A non-null result means the tally record has emitted; it is then replaced by one
				// built from the record just added.
				WimnetTally wt[] = currentTallyRec.add(nextRec);
				if (wt != null) {
					goForward(wt);
					talliesSinceLastHeader++;
					currentTallyRec = new IRDHourlyTallyRec(nextRec, header, talliesSinceLastHeader);
				}
			}
		}

		// force out anything left
		if (currentTallyRec != null)
			goForward(currentTallyRec.forceConvert());
	}

	/**
	 * Array index i maps to channel i + 1, so tally[0] takes channel 1's location id.
	 */
	protected void goForward(WimnetTally[] tally) throws Exception {
		for (int i = 0; i < tally.length; i++) {
			int locid = super.getLocIdFromChannel(i + 1);
			tally[i].setLocId(locid);
			forward(tally[i]);
		}
	}

	/**
	 * Each helper builds its record type bound to the current header and reads that record's body
	 * from the reader's current position.
	 */
	private AxleRec readAxleRec(RandomAccessFile reader, IRDTCC540HeaderRec header) throws Exception {
		AxleRec result = new AxleRec(header);
		result.read(reader);
		return result;
	}

	private SpeedRec readSpeedRec(RandomAccessFile reader, IRDTCC540HeaderRec header) throws Exception {
		SpeedRec result = new SpeedRec(header);
		result.read(reader);
		return result;
	}

	private LengthRec readLengthRec(RandomAccessFile reader, IRDTCC540HeaderRec header) throws Exception {
		LengthRec result = new LengthRec(header);
		result.read(reader);
		return result;
	}

	private GapRec readGapRec(RandomAccessFile reader, IRDTCC540HeaderRec header) throws Exception {
		GapRec result = new GapRec(header);
		result.read(reader);
		return result;
	}

	private HeadwayRec readHeadwayRec(RandomAccessFile reader, IRDTCC540HeaderRec header) throws Exception {
		HeadwayRec result = new HeadwayRec(header);
		result.read(reader);
		return result;
	}

	private LengthSpeedRec readLengthSpeedRec(RandomAccessFile reader, IRDTCC540HeaderRec header) throws Exception {
		LengthSpeedRec result = new LengthSpeedRec(header);
		result.read(reader);
		return result;
	}

	private SensorMissRec readSensorMissRec(RandomAccessFile reader, IRDTCC540HeaderRec header) throws Exception {
		SensorMissRec result = new SensorMissRec(header);
		result.read(reader);
		return result;
	}
}
