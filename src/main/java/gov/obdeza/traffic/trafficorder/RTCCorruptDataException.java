/*
 * Reports a bracket value rejected during decoding, keeping bracket id, bad value and raw bytes;
 * the message shows the byte count, and the index argument is not kept.
 */
package gov.obdeza.traffic.trafficorder;

public class RTCCorruptDataException extends Exception
{
	private static final long serialVersionUID = 1L;
	public final int invalidValue;
	public final int bracketID;
	private final byte[] compressedData;


	public RTCCorruptDataException(int bracketID, byte[] compressedData, int index, int invalidValue)
	{
		this.bracketID = bracketID;
		this.compressedData = compressedData; 
		this.invalidValue = invalidValue;
	}

	@Override
	public String getMessage() { 
		return "Bracket " + bracketID + " [" + compressedData.length + "] value was " + invalidValue;
	}

}
