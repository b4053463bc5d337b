/*
 * Collects typed byte buffers. addItem creates an item with a type id and a zero-filled array of
 * the given size, keeps it in an internal list and returns it for the caller to fill. An optional
 * label buffer is created by setLabelSize.
 */
package com.caldelin.wim.ird;

import java.util.ArrayList;
import java.util.List;

public class IRDVehicleRecordExternalData {
    private final List<ExternalDataItem> arrays = new ArrayList<ExternalDataItem>();

    /**
     * Size is a signed byte, so only 0 to 127 are usable; a negative value makes array creation
     * throw NegativeArraySizeException.
     */
    public ExternalDataItem addItem(byte typeID, byte size) {
        ExternalDataItem result = new ExternalDataItem(typeID, size);
        arrays.add(result);
        return result;
    }




    public class ExternalDataItem {
        public final byte External_Data_Type;
        public final byte[] array;
        public byte[] labelarray;

        private ExternalDataItem(byte typeID, byte size) {
            External_Data_Type = typeID;
            array = new byte[size];
        }

        public void setLabelSize(byte size) {
            labelarray = new byte[size];
        }

        /**
         * Prints the type id and a space, then the label bytes decoded with the platform charset,
         * if a label exists.
         */
        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();

            result.append(External_Data_Type);
            result.append(' ');
            if (labelarray != null) {
                result.append(new String(labelarray));
            }
            return result.toString();
        }
    }
}
