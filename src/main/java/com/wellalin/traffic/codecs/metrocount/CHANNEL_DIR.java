/*
 * Maps the ten lettered direction pairs to channels 1 to 10 in declaration order, with the first
 * of each pair forward.
 */
package com.wellalin.traffic.codecs.metrocount;

public enum CHANNEL_DIR {

      AB(true)
    , BA(false)
    , CD(true)
    , DC(false)
    , EF(true)
    , FE(false)
    , GH(true)
    , HG(false)
    , IJ(true)
    , JI(false)
    ;

    public final boolean isForwardDirection;
    CHANNEL_DIR(boolean isForwardDir) {
        isForwardDirection = isForwardDir;
    }

    /**
     * Case-insensitive lookup; unknown text or null returns null.
     */
    public static CHANNEL_DIR fromDir(String dir) {
        try {
            return valueOf(dir.toUpperCase());
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static CHANNEL_DIR fromChannelID(int ch) {
        if (ch < 1)
            return null;
        // Channel 1 gives AB and 2 gives BA; a channel above 10 throws.
        return values()[ch-1];
    }

    public int getChannelID() { return this.ordinal()+1; }
}
