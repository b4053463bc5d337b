/*
 * Lists the data items written to HPMS section records, each pairing a numeric item ID with the
 * number format used to print its value, so every item of a kind is rendered the same way.
 */
package gov.selvovan.hpms;

public enum HPMSDataItem {
    F_System(1, HPMSDataItemFormat.INTEGER_CODE),
    Urban_Code(2, HPMSDataItemFormat.INTEGER_CODE),
    Through_Lanes(7, HPMSDataItemFormat.INTEGER),
    HOV_Type(8, HPMSDataItemFormat.INTEGER_CODE),
    HOV_Lanes(9, HPMSDataItemFormat.INTEGER),
    AADT(21, HPMSDataItemFormat.INTEGER),
    AADT_Single_Unit(22, HPMSDataItemFormat.FLOAT_3),
    Pct_Peak_Single(23, HPMSDataItemFormat.FLOAT_3),
    AADT_Combination(24, HPMSDataItemFormat.FLOAT_3),
    Pct_Peak_Combination(25, HPMSDataItemFormat.FLOAT_3),
    K_Factor(26, HPMSDataItemFormat.FLOAT_3),
    Dir_Factor(27, HPMSDataItemFormat.FLOAT_3),
    Future_AADT(28, HPMSDataItemFormat.INTEGER);
    public final int ID;
    private final HPMSDataItemFormat format;
    
    HPMSDataItem(int ID, HPMSDataItemFormat fmt) {
        this.ID = ID;
        this.format = fmt;
    }

    /**
     * Delegates to the item's format, so INTEGER and INTEGER_CODE items come out as rounded whole
     * numbers and FLOAT_3 items get three decimals.
     */
    public String format(double value) {
        return format.format(value);
    }

    
}
