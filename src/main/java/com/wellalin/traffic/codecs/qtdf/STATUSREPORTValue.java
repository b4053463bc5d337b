/*
 * A status-report line: raw field values laid out by a STATUSREPORT header, plus an optional typed
 * form in wkValue that QTDFileHeader.applySRValues fills.
 */
package com.wellalin.traffic.codecs.qtdf;

public class STATUSREPORTValue extends QTDFileHeader.ExtraDataValue {
    public STATUSREPORTValue(QTDFileHeader.STATUSREPORT h) {
        super(h);
    }
    public QTDFileHeader.STATUSREPORT getHeader() {
        return (QTDFileHeader.STATUSREPORT) this.header;
    }
    public WK_SRValue wkValue;
    
    /** Generic representation of a STATUSREPORT value
     * 
     */
    public interface WK_SRValue {
        public void setValues(String[] values) throws Exception;
        public long getTime();
        
        public String toEventString();
    }
    
}
