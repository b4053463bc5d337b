package com.caldelin.wim.scats;

/**
 * A part of a data file, representing all the recorded values for a single
 * intersection.
 *
 */
public class IntersectionRec {

    /**
     * The Id of the intersection that this record applies to.
     */
    public int intersectionid;
    /**
     * The sequence number of this record amongst all those that apply to its
     * intersection.
     */
    public int sequence;
    /**
     * Whether this record ends a block.
     */
    public boolean endOfBlock = false;
    /**
     * The traffic count for each monitored channel.
     */
    public int[] channelvalues = new int[32];

    /**
     * The channel index sits in the upper five bits of the second byte, giving 0 to 31.
     */
    private static byte channel_shiftbits = 3;

    /**
     * Construct an intersection record from supplied data.
     * @param intersectionid the intersection id for this record.
     * @param sequence the sequence number of this record amongst all those that 
     * apply to this intersection.
     */
    public IntersectionRec(byte intersectionid, int sequence) {
        this.intersectionid = convertUnsigned(intersectionid);
        this.sequence = sequence;
    }
    int numberOfParts = 0;

    /**
     * Add to this record, the data from a supplied binary blob.
     * @param bytes a 2-byte array.
     * @param partid the part id (unused).
     * @return the channel index that was set (in the range of 0 to 31).
     */
    public int addPart(byte[] bytes, int partid) {
        // The channel comes from the top five bits of bytes[1]. The count is only bytes[0], so the
        // low bits of bytes[1] are dropped.
        int test = convertUnsigned(bytes[1]);
        int channel = test >> channel_shiftbits;
        numberOfParts++;
        this.channelvalues[channel] = convertUnsigned(bytes[0]);
        return channel;
    }

    /**
     * Maps a signed byte to 0 to 255, for example -1 becomes 255.
     */
    private int convertUnsigned(byte value) {
        if (value < 0) {
            return 256 + value;
        } else {
            return value;
        }

    }
}
