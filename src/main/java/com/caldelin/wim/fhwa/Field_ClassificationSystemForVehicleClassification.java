/*
 * Lists the allowed values of the classification-system field, each with its numeric code, number
 * of classes and description; fromCode maps a number back to a constant.
 */
package com.caldelin.wim.fhwa;

import com.wellalin.traffic.common.NameDescriptionInterface;

public enum Field_ClassificationSystemForVehicleClassification implements NameDescriptionInterface {
    C01(1,1,"One class: total volume"),
    C02(2,2,"Two classes: non-commercial (classes 1-3) and commercial (classes 4-13) vehicles"),
    C03(3,3,"Three classes"),
    C04(4,4,"Four classes"),
    C05(5,5,"Five classes"),
    C06(6,6,"Six classes"),
    C13(13,13,"FHWA's standard 13 class system"),
    C14(14,14,"FHWA's 13 class system plus a class 14"),
    C15(15,15,"FHWA's 13 class system plus classes 14 and 15");

    private int codeAsInt;
    private String desc;
    private int numberOfClasses;

    private Field_ClassificationSystemForVehicleClassification(int codeAsInt, int numberOfClasses, String desc) {
        this.codeAsInt = codeAsInt;
        this.desc = desc;
        this.numberOfClasses = numberOfClasses;
    }

    public int getNumberOfClasses() {
        return this.numberOfClasses;
    }

    /**
     * Linear search over the constants, so fromCode(14) gives C14; codes with no constant, such as
     * 0 or 7 to 12, return null.
     */
    public static Field_ClassificationSystemForVehicleClassification fromCode(int code) {
        for (Field_ClassificationSystemForVehicleClassification f : Field_ClassificationSystemForVehicleClassification.values()) {
            if (f.codeAsInt == code) {
                return f;
            }
        }
        return null;
    }

    /**
     * The id is the constant's name, such as C13, not its numeric code.
     */
    @Override
    public String getId() {
        return name();
    }

    @Override
    public String getDescription() {
        return this.desc;
    }
}
