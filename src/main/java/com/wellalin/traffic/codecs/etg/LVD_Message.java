/*
 * A contract for a message that has an id and a fixed byte length.
 */
package com.wellalin.traffic.codecs.etg;

public interface LVD_Message {
    int getMessageId();
    int fixedLength();
}
