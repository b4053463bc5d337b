/*
 * Static helpers that build unsigned integers from separate bytes and convert int, float and
 * double values to and from little-endian byte arrays, with index 0 holding the lowest byte.
 */
package com.wellalin.traffic.common;

public class ByteUtils {


	/**
	 * Each byte is masked to 0..255 before shifting so negative bytes add no sign bits. highest
	 * goes to bits 24-31 and is held in a long, so results above Integer.MAX_VALUE stay positive.
	 */
	public static long convertMotorolaToIntel( byte lowest, byte low, byte high, byte highest ){
		long h = (long)signedToUnsigned(highest) << 24;
		int m = signedToUnsigned(high) << 16;
		int l = signedToUnsigned(low) << 8;
		int lo = signedToUnsigned(lowest);
		
		return h + m + l + lo;
	}
	
	/**
	 * Example: bytes 0x12 and 0x34 give 0x1234, which is 4660.
	 */
	public static int convertMotorolaToIntel( byte highOrderByte,byte lowOrderByte ){
		int h = signedToUnsigned(highOrderByte) << 8;
		int l = signedToUnsigned(lowOrderByte);
		return  h + l;
	}
	
	public static int signedToUnsigned(byte b){
		return (int)b & 0xFF;
	}
	
	public static int getLowHalf(byte b){
		return (int)b & 0xF;
	}
	
	/**
	 * Example: byte 0xAB gives 10 here and 11 from getLowHalf.
	 */
	public static int getHighHalf(byte b){
		return ((int)b & 0xF0) >> 4;
	}
	
	/**
	 * result must have at least 4 elements.
	 */
	public static void convertIntegerBytes(int val,byte result[]){
		result[0] = (byte)(val >>> 0);
		result[1] = (byte)(val >>> 8);
		result[2] = (byte)(val >>> 16);
		result[3] = (byte)(val >>> 24);
	}

	/**
	 * result must have at least 8 elements.
	 */
	public static void convertDoubleBytes(double val,byte result[]){
		long j = Double.doubleToLongBits(val);
		result[0] = (byte) (j >>>  0);
		result[1] = (byte) (j >>>  8);
		result[2] = (byte) (j >>> 16);
		result[3] = (byte) (j >>> 24);
		result[4] = (byte) (j >>> 32);
		result[5] = (byte) (j >>> 40);
		result[6] = (byte) (j >>> 48);
		result[7] = (byte) (j >>> 56);
		
	}
	
	public static double convertDoubleBytes(byte input[]){
		long j = 
			((input[0] & 255L) << 0) +
			((input[1] & 255L) << 8) +
			((input[2] & 255L) << 16) +
			((input[3] & 255L) << 24) +
			((input[4] & 255L) << 32) +
			((input[5] & 255L) << 40) +
			((input[6] & 255L) << 48) +
			(((long)input[7] & 255L) << 56);
		return Double.longBitsToDouble(j);
	}	

	public static double convertFloatBytes(byte input[]){
		int j = 
			((input[0] & 0xFF) << 0) +
			((input[1] & 0xFF) << 8) +
			((input[2] & 0xFF) << 16) +
			((input[3] & 0xFF) << 24);
		return Float.intBitsToFloat(j);
	}	
}
