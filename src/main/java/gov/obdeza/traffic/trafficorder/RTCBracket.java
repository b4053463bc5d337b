/*
 * Unpacks one bracket's compressed bytes into eight integer values. The bytes become a bit array,
 * most significant bit first, which is cut into eight equal fields whose width in bits equals the
 * byte count. Each decoded value passes the given checker before it is stored, and decoding stops
 * early at the end marker.
 */
package gov.obdeza.traffic.trafficorder;

public class RTCBracket
{
	public void setData(byte[] compressedData, InvalidDataChecker idChecker) throws RTCCorruptDataException
	{
		// A single zero byte means an empty bracket, so all eight values stay 0.
		if (compressedData.length == 1 && compressedData[0] == 0)
			return;

		boolean[] bytes = getBitsFromByteArray(compressedData);

		for (int i=0;i<8;i++)
		{
			// The field width equals compressedData.length; e.g. bytes 0xFF,0x00 give 16 bits read
			// as eight 2-bit fields: 3,3,3,3,0,0,0,0.
			int value = getByte(i, compressedData.length, bytes);
			if (value == END_OF_BRACKET) break;
			// If the checker throws, the slots already stored stay filled.
			idChecker.assertBracketIsValid(compressedData, i, value);
			this.uncompressedData8[i] = value;
		}
	}
	private final int uncompressedData8[] = new int[8];
	private final int END_OF_BRACKET = 65535;
	
	public int[] getDataArray() 
	{
		// Returns the internal array itself, so a caller's changes alter this bracket.
		return uncompressedData8;
	}
	
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		for (int idx =0;idx<8;idx++)
			{ result.append(uncompressedData8[idx]); result.append(','); }
		return result.toString();
	}

	private boolean[] getBitsFromByteArray(byte[] compressedData){
		boolean[] result = new boolean[8 * compressedData.length];
		int totalBits = 0;
		for (byte valByte : compressedData)
		{
			for (int posBit = 0; posBit < 8; posBit++)
			{
				int valInt = (valByte >> (8-(posBit+1)) & 1);
				if (valInt > 0) result[totalBits] = true;
				totalBits++;
			}
		}
		return result;
	}

	private int getByte(int index, int bitsPerByte, boolean[] bits)
	{
		int startBit = index * bitsPerByte;
		int result = 0, bitValue = 1;
		for (int bitIndex=startBit+bitsPerByte-1;bitIndex>=startBit;bitIndex--)
		{
			if (bits[bitIndex]) result += bitValue;
			bitValue *= 2;
		}
		return result;
	}

}
