/*
 * Collects the raw text of a continuation line, whose card letter is blank; text from the
 * constructor and each append is concatenated in order, and toString returns it.
 */
package com.caldelin.wim.fhwa;

public class FHWACard7ContinuationRecord extends FHWACardRecord {

    @Override
    public char getCard() {
        return ' ';
    }

    public StringBuilder dataLine = new StringBuilder();
    public FHWACard7ContinuationRecord(String data) {
        dataLine.append(data);
    }

    public FHWACard7ContinuationRecord(FHWACard7ContinuationRecord parent) {
        dataLine.append(parent.dataLine.toString());
    }

    public void append(String data) {
        dataLine.append(data);
    }

    @Override
    public String toString() {
        return this.dataLine.toString();
    }
}
