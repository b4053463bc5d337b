/*
 * Names other data record codes: 0xF0 to 0xFC stand alone, while a first byte of 0xFF needs a
 * second byte to pick the record. Callers test the static needsSecondCode(first) before choosing
 * fromFirstCode or fromSecondCode.
 */
package com.caldelin.wim.ird.ubf;

public enum EnumOtherDataRecordType {
	Current_Date(0xF0),
	Current_Time(0xF1),
	Current_Environment(0xF2),
	SYSTEM_SETUP(0xF3),
	Bluetooth_Address(0XF4),
	A_D_Input_Signature(0XF5),
	Generic_Block_Text_Module(0XFC),
	Last_Study_Variables(0XFF,0X01),
	Last_Study_Variables_Bike(0XFF,0X03),
	Current_GPS_Location(0XFF,0X02),
	Current_GPS_Location_Time(0XFF,0X05),
	SMS_Message_Sent(0XFF,0X04),
	Titan_II_Study_Setup(0XFF,0X10),
	End_of_Data(0xFF,0xFF)
	;
	public final int firstCode, secondCode;
	private EnumOtherDataRecordType(int code) {
		this(code,0);
	}
	private EnumOtherDataRecordType(int code1, int code2) {
		firstCode = code1;
		secondCode = code2;
	}
	
	public boolean needsSecondCode() {
		return (secondCode > 0);
	}

	/**
	 * For 0xFF this returns Last_Study_Variables, the first declared 0xFF entry, whatever the
	 * second byte is.
	 */
	public static EnumOtherDataRecordType fromFirstCode(int c) {
		for(EnumOtherDataRecordType v:EnumOtherDataRecordType.values()) {
			if(v.firstCode == c) {
				return v;
			}
		}
		return null;
	}

	public static EnumOtherDataRecordType fromSecondCode(int c) {
		for(EnumOtherDataRecordType v:EnumOtherDataRecordType.values()) {
			if(v.needsSecondCode() && v.secondCode == c) {
				return v;
			}
		}
		return null;
	}
	
	public static boolean needsSecondCode(int first) {
		return (first == 0xFF);

	}
}
