/*
 * Lists the kinds of HTML input, each with a fixed two-letter short identifier that the
 * constructor sets once and that can be read through a public final field.
 */
package com.wellalin.htmlutils;

public enum HTMLInputType {
    COLOR("cl"),
    DATE("da"),
    DATETIME("dt"),
    TIME("tm"),
    MONTH("mo"),
    WEEK("wk"),
    SEARCH("se"),
    EMAIL("em"),
    TEL("tl"),
    URL("ur"),
    NUMBER("no"),
    SUBMIT("sb"),
    INPUT("in"),
    CHECKBOX("cb"),
    RADIO("ra"),
    HIDDEN("hi"),
    BUTTON("bn"),
    IMAGE("im"),
    PASSWORD("pw"),
    FILE("fi"),
    ;
    
    public final String shortID;

    HTMLInputType(String sid) {
        this.shortID = sid;
    }
   
}
