/*
 * Maps an interval in seconds to the shortest listed interval at least that long, capping at 60
 * minutes; 420 s gives min10, 2000 s gives min60.
 */
package com.wellalin.traffic.codecs.wavetronix;

public enum SupportedIntervalEnum {
    min01(1),
    min02(2),
    min04(4),
    min05(5),
    min06(6),
    min10(10),
    min12(12),
    min15(15),
    min20(20),
    min30(30),
    min60(60);
    public final int seconds;

    SupportedIntervalEnum(int mins) {
        this.seconds = mins * 60;
    }

    public static SupportedIntervalEnum get(int intervalSec) {
        if (intervalSec > min30.seconds) {
            return min60;
        }
        for (SupportedIntervalEnum e : SupportedIntervalEnum.values()) {
            if (intervalSec <= e.seconds) {
                return e;
            }
        }
        return min60;
    }
}
