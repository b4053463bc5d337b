/*
 * Names three hour windows, each with a message id, and tests whether an hour falls inside one,
 * with both end hours included.
 */
package com.wellalin.traffic.common;

public enum PeakPeriod implements MessageLabel {
    none(906, 5, 19), morn(907, 5, 9), even(908, 16, 19);
    private int msgID;
    public final int startHour, endHour;

    PeakPeriod(int msgID, int startHour, int endHour) {
        this.msgID = msgID;
        this.startHour = startHour;
        this.endHour = endHour;
    }

    public boolean isInside(int hr) {
        // For morn, hour 9 is inside and hour 10 is not.
        return (hr >= startHour && hr <= endHour);
    }

    @Override
    public int getMessageID() {
        return this.msgID;
    }
}
