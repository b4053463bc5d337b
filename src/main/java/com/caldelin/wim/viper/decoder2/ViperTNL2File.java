/*
 * Loads a piezo temperature-calibration table of 17 piezos, each with one entry per whole degree
 * from -40 to 80. The file starts with a 2-byte header, followed by each piezo's two leading bytes
 * and its per-degree 14-byte records. Only the first 8 bytes of each record are decoded, as four
 * little-endian 16-bit values. The whole file is read into memory first, and offsets are tracked
 * by hand in pos.
 */
package com.caldelin.wim.viper.decoder2;

import com.ixnovia.apputils.CopyUtils;

import java.io.File;
import java.io.IOException;

public class ViperTNL2File {
	public final ViperTNL2Piezo[] piezos = new ViperTNL2Piezo[17]; // 17 piezo
	
	/**
	 * Joins a high and a low byte into a signed 16-bit value; for example, 0x01 and 0x2C give 300,
	 * and 0xFF and 0xFF give -1.
	 */
	public static short  bytesToInt16(byte hb, byte lb) {
        return (short) ((hb & 0xFF) << 8 | (lb & 0xFF));
    }
	
	
	public static ViperTNL2File load(File f) throws IOException {
		byte[] b= CopyUtils.loadBytes(f);
		
		// Inclusive range, so each piezo gets 80 - (-40) + 1 = 121 degree entries.
		ViperTNL2File result= new ViperTNL2File(-40, 80);
		
		int pos=0;
		
		byte[] fileHeader = new byte[2];
		System.arraycopy(b, pos, fileHeader, 0, fileHeader.length);
		pos+=fileHeader.length;
		
		// Taken from piezo 0, which is valid because the constructor gives every piezo the same
		// range.
		int numDegrees=result.numberOfDegrees();
		
		for (int p=0; p<result.piezos.length; p++) {
			
			int piezoID=b[pos]; pos++;
			
			int unknownNumber=b[pos]; pos++;
			
			// one 14-byte little-endian record per degree
			for (int c=0; c<numDegrees; c++) {
				byte[] data= new byte[14];			
				System.arraycopy(b, pos, data, 0, data.length);
				pos+=data.length;
				
				ViperTNL2Temperature t = result.piezos[p].temperature[c];
				
				// Because the data is little-endian, the later byte is passed as the high byte;
				// the decoded degrees replaces the value set by the constructor.
				t.degrees=bytesToInt16( data[1],  data[0]);
				t.factor1=bytesToInt16( data[3],  data[2]);
				t.samples1=bytesToInt16( data[5],  data[4]);
				t.factor2=bytesToInt16( data[7],  data[6]);
			}
		}
		
		pos+=4+2;
		
		return result;
	}
	
	public static class ViperTNL2Temperature {
		public long degrees;
		public long factor1;
		public long samples1;
		public long factor2;
		
		private ViperTNL2Temperature(int d) {
			degrees=d;
		}
		
		/**
		 * Signed difference; with negative factors the result can also be negative.
		 */
		public long factorDiff() {
			return factor2-factor1;
		}
	}
	
	public static class ViperTNL2Piezo {
		public int index;
		
		public final ViperTNL2Temperature[] temperature;
		
		private ViperTNL2Piezo(int ind,int degFrom, int degTo) {
			this.index=ind;
			// Inclusive bounds, so -40 to 80 gives 121 slots, each created with its own degree
			// value.
			temperature= new ViperTNL2Temperature[degTo-degFrom+1];
			for (int c=0; c<temperature.length; c++)
				temperature[c] = new ViperTNL2Temperature(degFrom+c);
		}
		
		public int numberOfDegrees() {
			return temperature.length;
		}
	}
	
	public ViperTNL2File(int degFrom, int degTo) {
		for (int i=0; i<piezos.length; i++) {
			piezos[i] = new ViperTNL2Piezo(i, degFrom, degTo);
		}
	}
	
	public int numberOfPiezos() {
		return piezos.length;
	}

	public int numberOfDegrees() {
		return piezos[0].numberOfDegrees();
	}

	/**
	 * degreesC is used directly as an array index, not as a temperature; with load's range, index
	 * 0 holds -40 and index 40 holds 0.
	 */
	public long getFactor(int piezoID, int degreesC) {
		return piezos[piezoID].temperature[degreesC].factor1;
	}
	
}
