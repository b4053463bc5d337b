/*
 * Four compass directions with their numbers on an eight-point scale.
 */
package com.caldelin.wim.hitrac;

public enum HiTracCompass {
    NORTH(1), SOUTH(5), EAST(3), WEST(7);
    public final int compass8;
    HiTracCompass(int c){
        compass8 = c;
    }
};
