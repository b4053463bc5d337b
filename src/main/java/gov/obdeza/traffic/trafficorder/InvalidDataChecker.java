/*
 * Checks each value of a compressed bracket, counting brackets and throwing
 * RTCCorruptDataException, tagged with that count, on bad input.
 */
package gov.obdeza.traffic.trafficorder;

public class InvalidDataChecker {

    private final int CORRUPT_DATA_1 = 4096;
    private final int CORRUPT_DATA_3 = 64999;

    public int brackets = 0;

    public void assertBracketIsValid(byte[] compressedData, int index, int dataValue) throws RTCCorruptDataException{
        if(index == 0)brackets++;// a new bracket starts at index 0

        // Arrays longer than 16 bytes fail whatever the value.
        if (compressedData.length>16)throw new RTCCorruptDataException(brackets, compressedData, index, dataValue);

        if(dataValue < 0)throw new RTCCorruptDataException(brackets, compressedData, index, dataValue);
        // Accepted values therefore run from 0 to 64998 inclusive.
        if(dataValue >= CORRUPT_DATA_3)throw new RTCCorruptDataException(brackets, compressedData, index, dataValue);
    }


}
