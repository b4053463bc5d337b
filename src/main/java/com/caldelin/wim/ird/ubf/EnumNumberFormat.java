/*
 * Decodes the number format from bits 1 and 2 of a code, e.g. 0x04 gives 2,
 * ALL_VALUES_STORED_IN_CMKPH; the value 3 returns null.
 */
package com.caldelin.wim.ird.ubf;

public enum EnumNumberFormat{
	
	  US(0), METRIC(1), ALL_VALUES_STORED_IN_CMKPH(2); 
	  
	public final int  key;
	  
	  private EnumNumberFormat(int key) {
		    this.key = key;
		  }
	  
	  public static EnumNumberFormat decodeFromInt(int code){
			int decodedCodeNum = (code & 0b00000110)>>1;
			for (EnumNumberFormat value : EnumNumberFormat.values()) {
				if (value.key == decodedCodeNum) {
					return value;
				}
			}
			return null;
		}
}
