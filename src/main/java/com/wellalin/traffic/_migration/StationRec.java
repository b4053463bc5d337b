/*
 * Holds a station id with its site id, a list of locids, and two boolean flags that start as
 * false.
 */
package com.wellalin.traffic._migration;

import java.util.ArrayList;

class StationRec {

    public String stationid;
    public int site_id;

    public StationRec() {
    }

    public ArrayList<Integer> locids = new ArrayList<>();
    public boolean shouldUpdate = false;
    public boolean hasBeenEntered = false;
}
