/*
 * Keeps a lane's direction code, read as text from bytes 23 and 24 of its 25-byte header block.
 */
package com.caldelin.wim.phoenix;

public class PhoenixBinaryHeaderLaneRec {
	
	String dir;
	
	protected static int HEADER2_LENGTH = 25;
	
	public PhoenixBinaryHeaderLaneRec(byte[] data) {
		dir = new String(data, 23, 2);
	} 
	
	public String getDir() {
		return dir;
	}
}
