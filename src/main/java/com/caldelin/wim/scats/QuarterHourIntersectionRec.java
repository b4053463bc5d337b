package com.caldelin.wim.scats;

import com.wellalin.traffic.common.ByteUtils;

/**
 * A part of a data file, representing all the recorded values for a single
 * intersection. The value -1 marks a bad reading from one of the channels.
 *
 */
public class QuarterHourIntersectionRec {

    /**
     * Value marking a bad reading.
     */
    public static final int BAD_VALUE = -1;
    /**
     * The maximum number of channels available.
     */
    public static final int MAX_CHANNELS = 32;
    /**
     * The intersection id.
     */
    public int intersectionid;
    /**
     * Whether this record ends a block.
     */
    public boolean endOfBlock = false;
    /**
     * The traffic count for each monitored channel.
     */
    private int[] channelvalues = new int[MAX_CHANNELS];
    /**
     * Used to check which channels are used.
     */
    private boolean[] availablechannels = new boolean[MAX_CHANNELS];
    /**
     * Number of channels that are used.
     */
    private int numChannels = 0;
    /**
     * The channel id is the top five bits of the second byte, 0 to 31, where 0 is ignored.
     */
    private static byte channel_shiftbits = 3;

    /**
     * Sets the intersection id of this record.
     * @param intersectionid the intersection id for this record.
     */
    public QuarterHourIntersectionRec(int intersectionid) {
        this.intersectionid = intersectionid;

        for (int i = 0; i < MAX_CHANNELS; i++) {
            availablechannels[i] = false;
        }
    }

    /**
     * Add together each channel in the specified QuarterHourIntersectionRec to
     * this instance by adding the value for this instances at the corresponding
     * channel.
     * <p/>
     * @param rec The QuarterHourIntersectionRec to add together with this
     * instance.
     */
    public void add(QuarterHourIntersectionRec rec) {

        // Only channels present in rec are summed. A -1 error marker is added like a count, so it
        // is not preserved.
        for (int i = 0; i < MAX_CHANNELS; i++) {

            if (rec.availablechannels[i]) {
                setChannelValue(i + 1, rec.getChannelValue(i + 1) + channelvalues[i]);
            }
        }
    }

    /**
     * Adds the value to this record.
     * <p/>
     * @param bytes A 2-byte array: the low byte of the count, then the channel
     * id in the upper bits with the count's ninth bit in bit 0.
     * @return the channel id decoded from the second byte (0 is ignored).
     */
    public int addChannel(byte[] bytes) {

        int value = ByteUtils.signedToUnsigned(bytes[0]);
        int test = ByteUtils.signedToUnsigned(bytes[1]);

        // Bit 0 of the second byte is the ninth bit of the count, so counts reach 511.
        int isGreaterThan256 = (test & 1);

        if (isGreaterThan256 > 0) {
            value += 256;
        }

        int channelId = test >> channel_shiftbits;
        setChannelValue(channelId, value);

        return channelId;
    }

    /**
     * Set a new valid value for a channel.
     * <p/>
     * @param channelId The channel id for the channel, ranging from 1 to
     * MAX_CHANNELS.
     * @param value The new value for the channel. Should be 0 or greater. 
     * <p/>
     * The value -1 marks an error in the traffic counter for that particular
     * channel.
     */
    public void setChannelValue(int channelId, int value) {
        // Id 0 and negative ids are ignored. Ids above 32 throw ArrayIndexOutOfBoundsException.
        if (channelId > 0) {
            channelvalues[channelId - 1] = value;

            if (!availablechannels[channelId - 1]) {
                availablechannels[channelId - 1] = true;
                // Each channel is counted only once, on its first set, so getAvailableChannels can
                // size its array.
                numChannels++;
            }
        }

    }

    /**
     * Marks a channel as having a malfunctioning counter and updates the count for
     * that channel to be -1.
     * <p/>
     * @param channelId The channel id for the channel, ranging from 1 to
     * MAX_CHANNELS.
     */
    public void setError(int channelId) {
        setChannelValue(channelId, -1);
    }

    /**
     * Marks all channels as having errors, giving each channel a value of -1.
     */
    public void setError() {
        for (int channel = 1; channel < MAX_CHANNELS + 1; channel++) {
            setError(channel);
        }
    }

    /**
     * Returns the current value of a channel.
     * <p/>
     * @param channelId The channel id for the channel, ranging from 1 to
     * MAX_CHANNELS.
     * <p/>
     * @return A value greater than or equal to 0 is the traffic count for the
     * channel, a value of -1 marks a bad reading for the channel.
     */
    public int getChannelValue(int channelId) {
        // Unset channels read 0, so a channel that was never set counts as OK.
        return channelvalues[channelId - 1];
    }

    /**
     * Returns whether the channel's value is not the error marker -1.
     * <p/>
     * @param channelId The channel id for the channel, ranging from 1 to
     * MAX_CHANNELS.
     * <p/>
     * @return True if the channel's value is not -1, otherwise false.
     */
    public boolean isOk(int channelId) {
        return getChannelValue(channelId) != -1;
    }

    /**
     * Returns true if no channel holds the error marker -1.
     * <p/>
     * @return True if all of the channel values are not -1, otherwise false.
     */
    public boolean isOk() {
        for (int channel = 1; channel < MAX_CHANNELS + 1; channel++) {
            if (!isOk(channel)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return An array of integers representing the channels that are in this
     * intersection ID. Integers that are not used are not included in the
     * returned array.
     */
    public int[] getAvailableChannels() {
        // Ids are returned in ascending order, numbered from 1.
        int[] result = new int[numChannels];
        int countchannel = 0;

        for (int i = 0; i < MAX_CHANNELS; i++) {
            if (availablechannels[i]) {
                result[countchannel] = i + 1;
                countchannel++;
            }
        }
        return result;
    }

    /**
     * @return The total traffic count for all channels that have working
     * counters. Channels with broken counters are ignored.
     */
    public int getTotal() {
        int result = 0;

        for (int i = 0; i < MAX_CHANNELS; i++) {
            if (channelvalues[i] != -1) {
                result += channelvalues[i];
            }
        }

        return result;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(intersectionid);
        result.append(": ");

        for (int i = 0; i < MAX_CHANNELS; i++) {
            result.append(channelvalues[i]);
            result.append(' ');
        }
        result.append("  ");
        result.append(getTotal());
        return result.toString();
    }
}
