/*
 * Names the bracketed block markers of a QTDF file and tests whether a line opens one; "[BEGIN]"
 * and "[BEGIN] extra" both match BEGIN.
 */
package com.wellalin.traffic.codecs.qtdf;

public enum QTDFBlockEnum{
    QTDF{},
    HEADER{},
    BEGIN{},
    END{};

    public boolean match(String line){
        if(line.length() <name().length() +2)
            return false;
        if(line.charAt(0) =='[' && line.charAt(1 +name().length()) ==']'){
            String n =line.substring(1,1 +name().length());
            return(n.equals(name()));
        }
        return false;

    }
}
