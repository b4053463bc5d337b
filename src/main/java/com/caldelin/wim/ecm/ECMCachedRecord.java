/*
 * Accumulates one ECM record from two-character pairs and decodes it into an ECMRecord. push walks
 * a fixed layout by index: a 0x20 start byte, then two hex bytes giving the data length, then that
 * many data pairs read as decimal digits 00–99, then a checksum byte and a 0x21 end byte, after
 * which it returns false. toVehicle then reads fields from the data array in the order given by a
 * DecomECMSchema.
 */
package com.caldelin.wim.ecm;

import com.wellalin.traffic.common.ByteUtils;

public class ECMCachedRecord {
	/**
	 * Index of the pair last pushed; it is -1 before the first push.
	 */
	private int currentIndex=-1;
	/**
	 * Stored through a byte cast, so values above 0x7F become negative.
	 */
	private int checkSum=-1;
	private byte[] startBytes = new byte[3];
	/**
	 * Allocated at the third push; it is null before that.
	 */
	public int[] vehicleData;
	
	public ECMCachedRecord(){}
	
		
		public boolean push(String two_bytes) throws Exception {
			boolean result = true;
			currentIndex++;
			switch (currentIndex){
				case 0:
					int b=Integer.parseInt(two_bytes, 16);	
					if (b!= 32)
						throwMalformedRecord(two_bytes, 32);	
					startBytes[0] = (byte) b;
					break;
				case 1:
					b=Integer.parseInt(two_bytes, 16);;	
					startBytes[1] = (byte) b;
					break;
				case 2:
					b=Integer.parseInt(two_bytes, 16);;	
					startBytes[2] = (byte) b;
					
					int recLength = ByteUtils.convertMotorolaToIntel(
							startBytes[2],
							startBytes[1]);
					// The length comes from the two bytes after the start byte, combined by
					// ByteUtils.
					vehicleData=new int[recLength];
					break;
				default:
					// Pairs 0–2 are the prefix, so the data index is currentIndex minus 3. For a
					// length of 5, indexes 3–7 are data, 8 is the checksum and 9 the end marker;
					// any later push throws.
					int indexOfData=currentIndex-3;
					if (indexOfData==vehicleData.length){
						b=Integer.parseInt(two_bytes, 16);;	
						checkSum=(byte) b;
						break;
					} else if (indexOfData==(vehicleData.length+1)){
						b=Integer.parseInt(two_bytes, 16);;
						if (b!=33)
							throwMalformedRecord(two_bytes, 33);
						result=false;
						break;
					}else if (indexOfData < vehicleData.length)
						vehicleData[indexOfData]=Integer.parseInt(two_bytes);
					else
						throw new Exception("Index of data is greater than vehicle record length: "+vehicleData.length);
			}
			return result;			
		}
	
		public int lengthOfVehicleData(){
			if (vehicleData==null)
				return -1;
			else
				return vehicleData.length;
		}
		
		public int getChecksum(){
			return checkSum;
		}
		
		private void throwMalformedRecord(String two_bytes, int expectedValue) throws Exception {
			MalformedRecordException ex = new MalformedRecordException();
			ex.two_bytes = two_bytes;
			ex.expectedValue = expectedValue;
			ex.currentIndex = currentIndex;
			throw ex;
		}
	/**
	 * Vehicle fields are consumed first, in schema order. buildAxleRecords must run before
	 * getAxle, and then each axle reads every axle field in turn. All fields are taken from one
	 * running position.
	 */
	public ECMRecord toVehicle(DecomECMSchema schema, boolean metricOrUSC) {
		int currentPosition=0;
		ECMRecord result = new ECMRecord(metricOrUSC);

		for (int fieldId = 0; fieldId < schema.numberOfVehicleInfoFields(); fieldId++) {
			DecomECMSchema.ECM_FIELD field = schema.getVehicleField(fieldId);
			int fieldValue = getFieldValue(currentPosition, field.SIZE);
			field.setVehicleFieldValue(fieldValue, result);
			currentPosition += field.SIZE;
		}

		result.buildAxleRecords();

		int numberOfAxles = result.getNumAxles();

		int numberOfAxleFields = schema.numberOfAxleInfoFields();
		if (numberOfAxles > 0)
			for (int axleId = 0; axleId < numberOfAxles; axleId++)
				for (int fieldId = 0; fieldId < numberOfAxleFields; fieldId++) {
					DecomECMSchema.ECM_FIELD field = schema
							.getAxleField(fieldId);
					int fieldValue = getFieldValue(currentPosition, field.SIZE);
					ECMRecord.ECMAxleRecord axleRec = result.getAxle(axleId);
					field.setAxleFieldValue(fieldValue, axleRec);
					currentPosition += field.SIZE;

				}// for field
		return result;
	}

	/**
	 * Combines SIZE consecutive pairs in base 100 with the lowest pair first; for example, pairs
	 * 34 and 12 with size 2 give 34 + 100*12 = 1234. Sizes outside 1–4, or fields that run past
	 * the data, give 0.
	 */
	private int getFieldValue(int starting, int length) {
		try {
			switch (length) {
			case 1:
				return vehicleData[starting];
			case 2:
				return vehicleData[starting] + 100 * vehicleData[starting + 1];
			case 3:
				return vehicleData[starting] + 100 * vehicleData[starting + 1]
						+ 10000 * vehicleData[starting + 2];
			case 4:
				return vehicleData[starting] + 100 * vehicleData[starting + 1]
						+ 10000 * vehicleData[starting + 2] + 1000000
						* vehicleData[starting + 3];
			default:
				return 0;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		return 0;
	}
}
