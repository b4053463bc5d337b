/*
 * Splits a directory name into a lowercased station ID and lane tokens.
 */
package com.caldelin.wim.flir;

import com.ixnovia.io.StringTool;

import java.io.File;

public class TraficonDataFilename {
    public String stationID;
    public String[] lanes;

    /**
     * The name needs a space, else substring throws. Example: Data12 L 1 L 2 gives stationID 12
     * and tokens l 1 l 2, so lanes is {1, 2}; two tokens keep only the second, and any other count
     * gives no lanes.
     */
    public void set(String dirName) {
        int pos = dirName.indexOf(' ');
        String stationID_part = dirName.substring(0, pos).toLowerCase();
        String lane_part = dirName.substring(pos + 1).toLowerCase();
        if (stationID_part.startsWith("data")) {
            stationID = stationID_part.substring(4);
        } else stationID = stationID_part;
        String[] laneParts = StringTool.split(lane_part, ' ');
        switch (laneParts.length) {
            case 2:
                lanes = new String[]{laneParts[1]}; //ramp detection.
                break;
            case 4:
                lanes = new String[]{laneParts[1], laneParts[3]};
                break;
            default:
                lanes = new String[]{};
        }
    }

    /**
     * A file takes its parent directory's name.
     */
    public void set(File f) {
        if (f.isFile()) set(f.getParentFile().getName());
        else set(f.getName());
    }
}
