/*
 * Holds the fields of one ECM carriage record, decoded from fixed character positions in its
 * HEADER_SIZE header block, and turns them into a Vehicle. Pairs of decimal digit characters carry
 * the date, time, axle count and class, four digits carry the speed, and the format value is two
 * hexadecimal characters.
 */
package com.caldelin.wim.ecm;

import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.common.Vehicle;

import java.util.GregorianCalendar;

public class ECMCarriageRecord {
	public static int HEADER_SIZE = 57;
	public int year;
	public int month;
	public int day;
	public int hour;
	public int minute;
	public int second;
	int format;
	int speed;
	int lane;
	int vehClass;
	int[] masses;
	int[] lengths;
	public ECMCarriageRecord(){
		
	}
		
	/**
	 * Total record length in characters, derived from the format value: format 30 gives 69.
	 */
	public int estimateSize(){
		return 9 + 2*format;
	}

	public void addVariable(char[] data) {
		
	}
	
	 

	public void addHeader(char[] data) throws Exception {
		// A format of 34 is rejected with an exception, which the reader treats as a failed
		// record.
		format = convertHex(data[2], data[3]);		
		if (format == 34)
			throw new Exception("34");
		// Month is stored as written; toVehicle subtracts one from it when building the calendar.
		month=convertDec(data[6],data[7]);
		day=convertDec(data[8],data[9]);	
		//read year
		int _year=convertDec(data[10],data[11]);		
		year=TimeUtils.fixY2K(_year);
		hour=convertDec(data[12], data[13]);
		minute=convertDec(data[14], data[15]);
		second=convertDec(data[16], data[17]);
		// Lane is always 1 here.
		lane=1;
		int numAxles=convertDec(data[20],data[21]);
		// The per-axle arrays are sized from the axle count in characters 20–21.
		masses=new int[numAxles];
		lengths=new int[numAxles];
		vehClass=convertDec(data[36],data[37]);	
		speed=convertDec(data[44],data[45],data[46],data[47]);			
	}

	public Vehicle toVehicle(){
		
		GregorianCalendar cal = TimeUtils.newCalendar(year, month - 1, day,
				hour, minute, second, 0);
		Vehicle result = new Vehicle(masses.length);
		result.setLocId(-1);
		result.setTime(cal.getTimeInMillis());
		// Speed and each axle's spacing and mass are scaled by fixed factors before being set on
		// the Vehicle.
		result.setSpeed(speed*1.6);
		result.setVehicleClass(vehClass);
		for (int i = 0; i < masses.length; i++) {
			result.getAxle(i).setSpacing(lengths[i] / 254.0);
			result.getAxle(i).setMass(masses[i]/22.0);
		}
		
		return result;

	}
	
	private int convert(int a,int b){
		return a*10+b;
	}

	/**
	 * Each digit character minus '0' gives its value; for example, '4','7' gives 47.
	 */
	private int convertDec(char a, char b) {
		return convert((a - '1'+1),(b - '1'+1));
	}
	
	/**
	 * Reads four digits as two pairs; for example, '0','1','2','3' gives 1*100 + 23 = 123.
	 */
	private int convertDec(char a,char b,char c,char d){
		int first = convertDec(a, b);
		int second = convertDec(c,d);
		return first*100+second;
	}
	
	/**
	 * A leading digit is multiplied by 16, and the trailing character is read as 0–9 or A–F; for
	 * example, '2','F' gives 32 + 15 = 47.
	 */
	private int convertHex(char a,char b){
		int Sixteens=(a-'A'+1);
		if (Character.isDigit(a))
			Sixteens= (1+(a-'1'))*16;
		int Ones= 0;
		if (Character.isDigit(b))
			Ones=(b-'1')+1;
		else
			Ones=(b-'A')+10;
		return Sixteens+Ones;
	}

	private void print(char[] array) {
		for (int i = 0; i < array.length; i++) {
		}

	}
	private void println(char[] array) {
		print(array);

	}
}
