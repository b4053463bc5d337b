/*
 * Builds a fixed two-level hierarchy of parks (level 0) under regions (level 1), and derives a
 * short park code for a monitoring station. The constructor first creates one region definition
 * per enum constant, then registers each park with its parent region, a numeric index and a
 * four-letter code. Parks are kept both in a list, which level-0 lookups use by position, and in a
 * map keyed by the given index. The park code lookup prefers the "Park ID" stored on a region
 * definition and falls back to cutting it out of the station's client ID.
 */
package gov.fendabex.traffic;

import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.util.ArrayList;
import java.util.HashMap;

public class NationalParkRegionalHierarchy extends RegionalHierarchy {
    
    /**
     * Created eagerly when the class loads, so the full park table exists before any static caller
     * reads it.
     */
    public static NationalParkRegionalHierarchy instance = new NationalParkRegionalHierarchy();
    
    /**
     * Declaration order matters: region and park definitions use ordinal() + 1 as the region's
     * 1-based index, so Alaska is region 1 and Southeast region 7, and reordering constants
     * renumbers every park's parent link.
     */
    public static enum NPSRegion {
        Alaska("AKRO"), Intermountain("IMRO"), Midwest("MWRO"), National_Capital("NCRO"), Northeast("NERO"), Pacific_West("PWRO"), Southeast("SERO");
        
        public final String ID;
        NPSRegion(String id) {
            this.ID = id;
        }
        
        @Override
        public String toString() {
            // Gives the display name passed to setup, e.g. National_Capital becomes "National
            // Capital".
            return this.name().replace('_', ' ');
        }
    }
    
    /**
     * Returns reg's "Park ID" when reg is non-null and has one (for a Park this is its code, e.g.
     * "ACAD"); otherwise takes two characters of the station's client ID. In that fallback a
     * client ID shorter than three characters (or two, without a leading n) makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public static String get4DigitAlphaCode(TrafficMonitoringStation station, RegionDefinition reg) {
        String result = null;
        if(reg != null)
            result = (String)reg.getPublicInformation("Park ID");
        if(result != null)
            return result;
        String clientID = station.getClientID();
        // The leading n is matched case-insensitively and skipped.
        if(clientID.toLowerCase().startsWith("n"))
            return clientID.substring(1, 3);    // example: NVIVC -> VI
        else
            return clientID.substring(0, 2);    // example: COAlBO -> CO
    }

    
    /**
     * Filled in enum order, so element i is the region with ordinal i.
     */
    private final ArrayList<NPSRegionDef> regions = new ArrayList<>();
    private final ArrayList<Park> parks = new ArrayList<>();
    /**
     * Keyed by the regionIndex given to addPark, not by list position; a repeated index would
     * replace the earlier park.
     */
    private final HashMap<Integer, Park> parksByID = new HashMap<>();
    
    public NationalParkRegionalHierarchy() {
        int parkID = 1;
        for(NPSRegion regn : NPSRegion.values()) {
            NPSRegionDef r = new NPSRegionDef(this, regn);
            regions.add(r);
        }
        
       // The order of these calls sets each park's position in the parks list, which level-0
       // getDefinition indexes; the number is the key for getParkFromID.
       addPark(NPSRegion.Northeast, 47, "ACAD", "Acadia National Park");
       addPark(NPSRegion.Midwest, 26, "BADL", "Badlands National Park");
       addPark(NPSRegion.Intermountain, 14, "ARCH", "Arches National Park");
       addPark(NPSRegion.National_Capital, 38, "BAWA", "Baltimore-Washington Memorial Parkway");
       addPark(NPSRegion.Intermountain, 56, "BIBE", "Big Bend National Park");
       addPark(NPSRegion.Northeast, 10, "BLRI", "Blue Ridge Parkway");
       addPark(NPSRegion.Southeast, 31, "CHCH", "Chickamauga and Chattanooga National Military Parks");
       addPark(NPSRegion.Northeast, 5, "COLO", "Colonial National Historic Park");
       addPark(NPSRegion.Intermountain, 1, "COLM", "Colorado National Monument");
       addPark(NPSRegion.Northeast, 45, "DEWA", "Delaware Water Gap National Recreation Area");
       addPark(NPSRegion.Southeast, 16, "EVER", "Everglades National Park");
       addPark(NPSRegion.Northeast, 58, "GATE", "Gateway National Recreation Area");
       addPark(NPSRegion.National_Capital, 60, "GWMP", "George Washington Memorial Parkway");
       addPark(NPSRegion.Northeast, 33, "GETT", "Gettysburg National Military Park");
       addPark(NPSRegion.Intermountain, 23, "GLAC", "Glacier National Park");
       addPark(NPSRegion.Intermountain, 34, "GLCA", "Glen Canyon National Recreation Area");
       addPark(NPSRegion.Intermountain, 21, "GRCA", "Grand Canyon National Park");
       addPark(NPSRegion.Intermountain, 24, "GRTE", "Grand Teton National Park");
       addPark(NPSRegion.Southeast, 4, "GRSM", "Great Smoky Mountains National Park");
       addPark(NPSRegion.Southeast, 15, "GUIS", "Gulf Islands National Seashore");
       addPark(NPSRegion.Pacific_West, 37, "HAVO", "Hawaii Volcanoes National Park");
       addPark(NPSRegion.Pacific_West, 8, "JOTR", "Joshua Tree National Park");
       addPark(NPSRegion.Pacific_West, 19, "LAKE", "Lake Mead National Recreational Area");
       addPark(NPSRegion.Southeast, 32, "MACA", "Mammoth Cave National Park");
       addPark(NPSRegion.Intermountain, 2, "MEVE", "Mesa Verde National Park");
       addPark(NPSRegion.Pacific_West, 35, "MORA", "Mount Rainier National Park");
       addPark(NPSRegion.Southeast, 42, "NATR", "Natchez Trace Parkway");
       addPark(NPSRegion.Pacific_West, 36, "OLYM", "Olympic National Park");
       addPark(NPSRegion.National_Capital, 43, "PRWI", "Prince William Forest Park");
       addPark(NPSRegion.National_Capital, 55, "ROCR", "Rock Creek Park");
       addPark(NPSRegion.Intermountain, 41, "ROMO", "Rocky Mountain National Park");
       addPark(NPSRegion.Intermountain, 9, "SAGU", "Saguaro National Park");
       addPark(NPSRegion.Pacific_West, 52, "SEKI", "Sequoia and Kings Canyon National Parks");
       addPark(NPSRegion.Northeast, 17, "SHEN", "Shenandoah National Park");
       addPark(NPSRegion.National_Capital, 53, "SUIT", "Suitland Parkway");
       addPark(NPSRegion.Northeast, 61, "VAFO", "Valley Forge National Historical Park");
       addPark(NPSRegion.Midwest, 28, "WICA", "Wind Cave National Park");
       addPark(NPSRegion.Intermountain, 27, "YELL", "Yellowstone National Park");
       addPark(NPSRegion.Pacific_West, 48, "YOSE", "Yosemite National Park");
       addPark(NPSRegion.Intermountain, 50, "ZION", "Zion National Park");
       
    }
    
    /**
     * Looks up by the number given to addPark, e.g. 47 returns Acadia; an unknown number returns
     * null.
     */
    public Park getParkFromID(int id) {
        return parksByID.get(id);
    }
    
    @SuppressWarnings("unused")
    private static enum ParkType {
        Historic_Site, National_Monument, National_Park, Historical_Park, National_Memorial, Recreation_Area,
        National_Preserve, Battlefield, National_Seashore, Other_Designation, Military_Park, Battlefield_Park,
        Scenic_River, Lakeshore, Scenic_Trail, Scenic_Riverway, Historic_Trail,
        National_River, National_Parkway, Wild_River, Historical_Reserve, National_Reserve, Recreational_River;
        
        /**
         * Lowercases the name, turns spaces into underscores and returns the first constant, in
         * declaration order, whose lowercased name is a prefix or suffix; e.g. "Acadia National
         * Park" becomes "acadia_national_park", which ends with "national_park". Returns null when
         * nothing matches.
         */
        public static ParkType fromName(String parkFullName) {
            String suffix = parkFullName.toLowerCase().replace(' ', '_');
            for(ParkType pt : ParkType.values())
                if(suffix.startsWith(pt.name().toLowerCase()) || suffix.endsWith(pt.name().toLowerCase())) {
                    return pt;
                }
            return null;
        }
    }
    
    private void addPark(NPSRegion region, int regionIndex, String parkID, String parkFullName) {
        ParkType park = ParkType.fromName(parkFullName);
        // The area is passed as 0, so the park's statistics carry no area.
        Park p = new Park(this, region, regionIndex, parkID, parkFullName, 0);
        parks.add(p);
        parksByID.put(regionIndex, p);
    }
    
    @Override
    public String getStateCode() {
        return "NPS";
    }

    @Override
    public int numberOfRegionalLevels() {
        return 2;
    }

    @Override
    public int getPrimaryRegionalLevel() {
        return 0;
    }

    @Override
    public String getRegionLevelName(int levelIndex) {
        // Level 0 is the park level and level 1 the region level; any other index yields null.
        switch(levelIndex) {
        case 0: return "National Park";
        case 1: return "Region";
        default: return null;
        }
    }

    @Override
    public int getNumberOfRegions(int levelIndex) {
        if(levelIndex == 0)
            return parks.size();
        if(levelIndex == 1)
            return regions.size();
        // -1 marks an unknown level.
        return -1;
    }

    @Override
    public RegionDefinition getDefinition(int levelIndex, int regionIndex) {
        if(levelIndex == 0) {
            // Indexes are 1-based: 1 gives the first park added; 0 or a value past the list size
            // throws IndexOutOfBoundsException.
            return parks.get(regionIndex - 1);
        }
        if(levelIndex == 1) {
            // Index n gives the region with ordinal n - 1, matching the index each NPSRegionDef
            // gives itself.
            return regions.get(regionIndex - 1);
        }
        return null;
    }
    
    // +++++++++++++++++++

    private static class NPSRegionDef extends RegionDefinition {
        private NPSRegion reg;
        
        private NPSRegionDef(RegionalHierarchy hierarchy, NPSRegion r) { 
            // Regions sit on level 1 and pass -1 where a Park passes its parent region index.
            super.setup(hierarchy, 1, r.ordinal() + 1, r.toString(), -1);
            this.reg = r;
        }

        @Override
        public String getLabel() {
            // The label is the short ID, while the name given to setup is the spaced display name.
            return reg.ID;
        }
    }
    
    // +++++++++++++++++++

    protected static class Park extends RegionDefinition {
        private final String fullName;

        public Park(RegionalHierarchy hierarchy, NPSRegion parent, int regionIndex, String parkID, String fullName, double areaSqKm) { 
            // Parent index ordinal() + 1 equals the index its region was set up with.
            super.setup(hierarchy, 0, regionIndex, fullName, parent.ordinal() + 1);
            super.setupStatistics(0, 0, areaSqKm, 0, 0, 0, 0, 0);
            this.fullName = fullName;
            // Stored under the same "Park ID" key that get4DigitAlphaCode and PARK_ID read back.
            super.addPublicInformation("Park ID", parkID);
        }

        @Override
        public String getLabel() {
            return fullName;
        }
        
        public String PARK_ID() {
            return (String)super.getPublicInformation("Park ID");
        }
    }

}
