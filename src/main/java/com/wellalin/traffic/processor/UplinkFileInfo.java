package com.wellalin.traffic.processor;

/**
 * Details recorded when data was uplinked from the field.
 */
public interface UplinkFileInfo {

    /**
     * Gets the field technician who uplinked the data
     */
    public String fieldTech();

    /**
     * Any comments entered by the field tech.
     */
    public String fieldTechComments();

    /**
     * Gets the Batch ID to which the data was uplinked.
     */
    public long batchID();
}
