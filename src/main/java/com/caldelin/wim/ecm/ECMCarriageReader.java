/*
 * Decodes ECM carriage records from text lines that follow a 16-line header. Each record is
 * assembled in two chunks: a fixed HEADER_SIZE block, whose format field sets the length of the
 * variable block after it. readChunk builds both chunks; it skips spaces, expands letters a–m into
 * runs of '0', and moves to the next line when a record crosses a line end. Decoded records are
 * forwarded as vehicles with a location looked up from the lane. On any failure the reader scans
 * for the 212a marker and resumes there; the shared line field and the returned position carry the
 * read point between these methods.
 */
package com.caldelin.wim.ecm;

import com.wellalin.traffic.common.Vehicle;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ECMCarriageReader extends TrafficFileDecoder {

	/**
	 * The line being read; readChunk and findRecord move it on when a record crosses a line end.
	 */
	private String line;

	public ECMCarriageReader(){
		
	}

	public void doProduce(String address) throws Exception {
		FileInputStream reader = new FileInputStream(address);
		try {
			doProduce(reader);
		} finally {
			reader.close();
			}
	}
	
	/**
	 * linePos is the index in line of the next unread character; it is threaded through readChunk
	 * and findRecord.
	 */
	public void doProduce(InputStream reader) throws Exception {
		BufferedReader br = new BufferedReader(new InputStreamReader(reader));		
		int linePos = 0;
		int crashes = 0;
		readHeader(br);
		Vehicle veh = null;				
		line = br.readLine();
		while (line != null) {
			try {
				ECMCachedCarriageRecord fixed = new ECMCachedCarriageRecord(ECMCarriageRecord.HEADER_SIZE);
				linePos = readChunk(linePos, br, fixed);
				
					ECMCarriageRecord rec = new ECMCarriageRecord();
					rec.addHeader(fixed.getData());
					
					// The variable chunk is estimateSize() minus HEADER_SIZE characters; for
					// example, format 30 gives 9 + 60 - 57 = 12. A size of zero or less reads
					// nothing.
					ECMCachedCarriageRecord variable = new ECMCachedCarriageRecord(rec.estimateSize()-ECMCarriageRecord.HEADER_SIZE);
					linePos = readChunk(linePos, br, variable);
					
					rec.addVariable(variable.getData());					
					
					veh = rec.toVehicle();
					veh.setLocId(getLocIdFromLane(rec.lane));
					forward(veh);
			}catch (Exception ex){
				crashes++;
				// At end of input findRecord returns -1 with line null, which ends the loop.
				linePos=findRecord(br, linePos);				
			}
			
		}
	}

	
	/**
	 * Slides a four-character window along line, looking for the marker without regard to case.
	 * When fewer than four characters remain, the window is completed from the next line, and the
	 * remaining tail minus its first character is prepended to that line so the window can
	 * straddle a line end.
	 */
	private int findRecord(BufferedReader reader,
			int linePos) throws Exception {
		
		String EOR_MARKER="212a";
		String EOR = line.substring(linePos);
		linePos++;
		if (EOR.length() > 4) 
			EOR=EOR.substring(0,4);
		else {
			int EORLength=EOR.length();
			String end=EOR.substring(1, EORLength);
			line = reader.readLine();		
			linePos = 0;
			if (line == null)
				return -1;
			EOR = EOR+line.substring(0,4-EORLength);
			line=end+line;
		} 
		while (line != null){
			if (EOR.equalsIgnoreCase(EOR_MARKER)){
				return linePos+1;
			} else {
				EOR = line.substring(linePos);
				if (EOR.length() > 4) 
					EOR=EOR.substring(0,4);
				else {					
					int EORLength=EOR.length();
					String end=EOR.substring(1, EORLength);
					line = reader.readLine();		
					linePos = 0;
					if (line == null)
						return -1;
					EOR = EOR+line.substring(0,4-EORLength);
					line=end+line;
				} 
			} 
			linePos++;
		}
		return -1;
	}

	/**
	 * Consumes up to 16 lines and returns them concatenated as bytes; fewer lines are accepted.
	 */
	private byte[] readHeader(BufferedReader br) throws Exception {
		String result = "";
		String line = br.readLine();
		int i = 0;
		while (i < 16 && line != null) {
				result = result + line;
			i++;
			line = i < 16 ? br.readLine() : null;
		}
		return result.getBytes();
	}

	/**
	 * Pushes characters until rec is full. Fullness is checked only between characters, so a zero
	 * run can overshoot the limit. After the last character of a line, the next line is read and
	 * the position set to 0.
	 */
	private int readChunk(int linePos,
			BufferedReader reader, ECMCachedCarriageRecord rec) throws Exception {		
			char c;
			while (rec.isFull() == false) {
				c = line.charAt(linePos);
				if (c == ' '){
					
				}//skip spaces
				else {				
					int zerosToUnpack = countZerostoUnpack(c);
					if (zerosToUnpack > 0) 
							linePos = pad(line, rec, zerosToUnpack, linePos);
								
					else 
							rec.push(c);									
				}
				if (linePos == line.length() - 1) {
					// -1 becomes 0 after the increment below.
					linePos = -1;
					line = reader.readLine();
				}
				linePos++;
			}			
			return linePos;
	}

	private int pad(String line, ECMCachedCarriageRecord rec, int zerosToUnpack, int linePos) {		
		int leftOvers = 0;
		rec.pushZeros(zerosToUnpack);
		if (leftOvers > 0) {
			linePos++;
			String right = line.substring(linePos);
			line = line.substring(0, linePos);
			for (int j = 0; j < leftOvers; j++)
				line += "0";
			line += right;
		}
		return linePos;
	}

	class ECMCachedCarriageRecord{
		private StringBuffer _data = new StringBuffer();
		private int currentAmount=0;
		private int maxLength;
		
		public ECMCachedCarriageRecord(int maxLength){
			this.maxLength = maxLength;
		}
		
		/**
		 * Counts zeros from runs as well as pushed characters.
		 */
		public boolean isFull(){
			return (_data.length() >= maxLength);
		}
		
		public void pushZeros(int numberToAdd){			
			for (int i=0;i<numberToAdd;i++)
				_data.append('0');
		}
		
		public void push(char input){
			_data.append(input);
			currentAmount++;
		}
		
		public char[] getData(){
			return _data.toString().toCharArray();
		}
	}
	private int countZerostoUnpack(char aChar) {
		// 'a' to 'm' give runs of 1 to 13; other characters are taken literally.
		if (aChar > '`' && aChar < 'n')
			return (aChar - '`');
		else
			return 0;
	}
	
	
	
}
