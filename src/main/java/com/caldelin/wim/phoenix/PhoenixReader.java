/*
 * Decodes Phoenix binary tally files into hourly per-lane WimnetTally objects. The header is read
 * first, and its lane and bin counts size every record buffer. The body is then a stream of
 * records, each an id byte followed by a body of fixed size. Only speed-by-length matrix records
 * (id 150) produce output: their five length blocks are collected in one PhoenixBinaryMatrixRec,
 * and when the fifth arrives each mapped lane's tally is forwarded and the matrix clock moves on
 * one hour.
 */
package com.caldelin.wim.phoenix;

import com.wellalin.traffic.common.WimnetTally;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class PhoenixReader extends TrafficFileDecoder {

	public PhoenixReader() {
		super();
		super.getInfo().dataTypes.setClassVolumeStandardProperties();
		super.getInfo().key = "phoenix_bin";
		super.getInfo().description = "Phoenix binary tallies";
		super.getInfo().setVendor(EquipmentVendor.DiamondTraffic);
		super.getInfo().device = "Phoenix";
		super.getInfo().setFormatAsBinary();
		super.getInfo().setChannel(1, 8);
	}

	
	/**
	 * Reads the 181-byte site header and then one 25-byte block per lane, in file order, leaving
	 * the stream at the first body record.
	 */
	protected PhoenixBinaryHeaderRec readHeader(InputStream stream) throws Exception {
		byte[] header1 = new byte[PhoenixBinaryHeaderRec.HEADER1_LENGTH];
		stream.read(header1);
		PhoenixBinaryHeaderRec result = new PhoenixBinaryHeaderRec(header1);
		for (int lane = 0; lane < result.nb_lanes; lane++) {
			byte[] header2 = new byte[PhoenixBinaryHeaderLaneRec.HEADER2_LENGTH];
			stream.read(header2);
			result.setHeader2(lane, header2);
		}
		return result;
	}

	private static int NO_POSITION_FOUND = -1;

	@Override
	public void doProduce(String address) throws Exception {
		InputStream reader = new FileInputStream(address);
		try {
			PhoenixBinaryHeaderRec header = readHeader(reader);
			// Count records hold two bytes per lane and bin, so 4 lanes and 30 speed bins give 240
			// bytes.
			byte[] lgth_rec = new byte[header.nb_lanes * header.nb_lbins*2];
			byte[] spd_rec = new byte[header.nb_lanes * header.nb_sbins*2];
			byte[] matrix_rec = new byte[header.nb_lanes * header.nb_sbins*2];
			byte[] otherRec1 = new byte[80];
			byte[] otherRec2 = new byte[66];
			byte[] otherRec3 = new byte[32];
			byte[] otherRec16 = new byte[25];
			byte[] otherRec32 = new byte[25];
			byte[] otherRec48 = new byte[25];
			byte[] otherRec64 = new byte[25];
			byte[] otherRec80 = new byte[25];
			byte[] otherRec96 = new byte[25];
			byte[] otherRec112 = new byte[25];
			byte[] otherRec128 = new byte[25];
			byte[] otherRec240 = new byte[5];
			byte[] otherRec241 = new byte[3];
			byte[] otherRec159 =  new byte[8*header.nb_lanes];
			PhoenixBinaryMatrixRec theMatrix = new PhoenixBinaryMatrixRec(header);
			// The loop runs while the stream reports bytes available and stops early on end record
			// 255.
			while (reader.available() >0) {
				int idbyte = reader.read();
				// records not used for tallies are read and skipped
				switch (idbyte) {
				case 1: reader.read(otherRec1); break;
				case 2: reader.read(otherRec2); break;
				case 3: reader.read(otherRec3); break;
				case 16: reader.read(otherRec16); break;
				case 32: reader.read(otherRec32); break;
				case 48: reader.read(otherRec48); break;
				case 64: reader.read(otherRec64); break;
				case 80: reader.read(otherRec80); break;
				case 96: reader.read(otherRec96); break;
				case 112: reader.read(otherRec112); break;
				case 128: reader.read(otherRec128); break;
				case 146: reader.read(spd_rec); break;
				case 147: reader.read(lgth_rec); break;
				case 240: reader.read(otherRec240); break;
				case 241: reader.read(otherRec241); break;
				case 159: reader.read(otherRec159); break;
				case 255: return;
				// The byte after the id is a length bin numbered 1 to 5; any other value reads no
				// block, and the loop carries on with the next byte.
				case 150:
					int lengthBin = reader.read();
					if (lengthBin > 0 && lengthBin <= PhoenixBinarySpeedsInLengthRec.LANE_BINS) {
						reader.read(matrix_rec);
						// matrix_rec is reused: the block constructor adds the counts into its own
						// arrays, so later reads do not disturb stored blocks.
						theMatrix.setLengthBlock(lengthBin-1, matrix_rec);
						if (lengthBin == PhoenixBinarySpeedsInLengthRec.LANE_BINS) {
							// Channel i takes the counts of lane index i-1.
							for (int i = 1; i <= header.nb_lanes; i++) {
								// Lanes with no logging position on their channel are skipped.
								int lpid = getLocIdFromChannel(i);
								if (lpid != NO_POSITION_FOUND) {
									WimnetTally tly = theMatrix.toTally(i - 1);
									tly.setLocId(lpid);
									super.forward(tly);
								}
							}
							// The hour advances once per full set of five blocks, whether or not
							// any lane was forwarded.
							theMatrix.addHour();
						}
					}
					break;
				// Any unrecognised id is reported through throwFatalError along with the file.
				default: throwFatalError(0L, new File(address), "unknown record identifier in file: "+idbyte);
				}
			}
		} finally {
			reader.close();
		}
	}
		
	/**
	 * Opens the named file with a temporary reader instance so the protected stream method can be
	 * used, and closes both the stream and that reader afterwards.
	 */
	public static PhoenixBinaryHeaderRec readHeader(String filename) throws Exception {
		PhoenixReader reader = new PhoenixReader();
		InputStream stream = new FileInputStream(filename);
		try {
			return reader.readHeader(stream);
		} finally {
			stream.close();
			reader.close();
		}
	}
}
