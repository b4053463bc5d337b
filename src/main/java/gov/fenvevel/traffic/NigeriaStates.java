/*
 * Builds a one-level hierarchy of 37 Nigerian states in its constructor. Each addState call
 * creates a NigeriaState, attaches its 2006 population and area, and stores it in the states array
 * at its 1-based index minus one. The lookup methods then read that array by index and cast
 * definitions back to NigeriaState to reach the extra image and website fields. getDefinition
 * relies on every index from 1 to 37 having been filled by the constructor.
 */
package gov.fenvevel.traffic;

import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.thirdparty.wikipedia.Wikipedia;

/**
 * Single-level regional hierarchy of the Nigerian states, with area, 2006 population,
 * Wikipedia map thumbnail and website where known.
 */
public class NigeriaStates extends RegionalHierarchy
{    
    /**
     * Inner class, so each state also holds a reference to its enclosing NigeriaStates instance.
     */
    public class NigeriaState extends RegionalHierarchy.RegionDefinition
    {
        private String thumbImg;
        private String website;
        
        private NigeriaState(NigeriaStates hierarchy, int regionIndex1Based, String name, String img, String website)
        {
            // Every state is placed on level 0, the only level this hierarchy reports. The final
            // -1 is handed to setup as is.
            super.setup(hierarchy, 0, regionIndex1Based, name, -1);
            this.thumbImg = img;
            if(website != null)
                this.website = "http://" + website;
        }
    }
    
    /**
     * Fixed at 37 slots, one for each regionIndex1Based from 1 to 37. getNumberOfRegions reports
     * this length whether or not every slot has been filled.
     */
    private NigeriaState[] states = new NigeriaState[37];
    
    public NigeriaStates()
    {
        // The slot is chosen by the first argument, not by call order. For example, Enugu is added
        // 15th but lands in states[2] because its index is 3. Each of the 37 indices is used
        // exactly once, so the array ends up full with no overwrites.
        addState(1,     "Federal Capital Territory", "Abuja",            "NG.FC",  7569,   1405201,  "/f/f8/Nigeria_Federal_Capital_Territory_map.png/250px-Nigeria_Federal_Capital_Territory_map.png", "fct.gov.ng");
        addState(6,     "Abia",                      "Umuahia",          "NG.AB",  4857,   2833999,  "/2/27/Nigeria_Abia_State_map.png/250px-Nigeria_Abia_State_map.png", "abiastate.gov.ng");
        addState(5,     "Adamawa",                   "Yola",             "NG.AD",  37957,  3168101,  null, null);
        addState(4,     "Akwa Ibom",                 "Uyo",              "NG.AK",  6788,   3920208,  "/9/9a/Nigeria_Akwa_Ibom_State_map.png/250px-Nigeria_Akwa_Ibom_State_map.png", null);
        addState(2,     "Anambra",                   "Awka",             "NG.AN",  4761,   4182032,  "/f/fc/Nigeria_Anambra_State_map.png/250px-Nigeria_Anambra_State_map.png", null);
        addState(7,     "Bauchi",                    "Bauchi",           "NG.BA",  48197,  4676465,  null, null);
        addState(8,     "Bayelsa",                   "Yenagoa",          "NG.BY",  9363,   1703358,  null, null);
        addState(9,     "Benue",                     "Makurdi",          "NG.BE",  30755,  4219244,  null, null);
        addState(10,    "Borno",                     "Maiduguri",        "NG.BO",  72767,  4151193,  null, null);
        addState(11,    "Cross River",               "Calabar",          "NG.CR",  22112,  2888966,  null, null);
        addState(12,    "Delta",                     "Asaba",            "NG.DE",  17095,  4098391,  null, null);
        addState(13,    "Ebonyi",                    "Abakaliki",        "NG.EB",  6342,   2173501,  null, null);
        addState(14,    "Edo",                       "Benin City",       "NG.ED",  19584,  3218332,  null, null);
        addState(15,    "Ekiti",                     "Ado-Ekiti",        "NG.EK",  5797,   2384212,  null, null);
        addState(3,     "Enugu",                     "Enugu",            "NG.EN",  7560,   3257298,  "/b/b3/Nigeria_Enugu_State_map.png/250px-Nigeria_Enugu_State_map.png", null);
        addState(16,    "Gombe",                     "Gombe",            "NG.GO",  17428,  2353879,  null, null);
        addState(17,    "Imo",                       "Owerri",           "NG.IM",  5135,   3934899,  null, null);
        addState(18,    "Jigawa",                    "Dutse",            "NG.JI",  23415,  4348649,  null, null);
        addState(19,    "Kaduna",                    "Kaduna",           "NG.KD",  44217,  6066562,  null, null);
        addState(20,    "Kano",                      "Kano",             "NG.KN",  20389,  9383682,  null, null);
        addState(21,    "Katsina",                   "Katsina",          "NG.KT",  23822,  5792578,  null, null);
        addState(22,    "Kebbi",                     "Birnin Kebbi",     "NG.KE",  36320,  3238628,  null, null);
        addState(23,    "Kogi",                      "Lokoja",           "NG.KO",  29063,  3278487,  null, null);
        addState(24,    "Kwara",                     "Ilorin",           "NG.KW",  33792,  2371089,  null, null);
        addState(25,    "Lagos",                     "Ikeja",            "NG.LA",  3475,   9013534,  null, null);
        addState(26,    "Nasarawa",                  "Lafia",            "NG.NA",  26633,  1863275,  null, null);
        addState(27,    "Niger",                     "Minna",            "NG.NI",  72065,  3950249,  null, null);
        addState(28,    "Ogun",                      "Abeokuta",         "NG.OG",  16850,  3728098,  null, null);
        addState(29,    "Ondo",                      "Akure",            "NG.ON",  15019,  3441024,  null, null);
        addState(30,    "Osun",                      "Oshogbo",          "NG.OS",  8585,   3423535,  null, null);
        addState(31,    "Oyo",                       "Ibadan",           "NG.OY",  27036,  5591589,  "/f/fc/Nigeria_Oyo_State_map.png/250px-Nigeria_Oyo_State_map.png", "oyostate.gov.ng");
        addState(32,    "Plateau",                   "Jos",              "NG.PL",  26539,  3178712,  null, null);
        addState(33,    "Rivers",                    "Port Harcourt",    "NG.RI",  10361,  5185400,  null, null);
        addState(34,    "Sokoto",                    "Sokoto",           "NG.SO",  32146,  3696999,  null, null);
        addState(35,    "Taraba",                    "Jalingo",          "NG.TA",  59180,  2300736,  null, null);
        addState(36,    "Yobe",                      "Damaturu",         "NG.YO",  44880,  2321591,  null, null);
        addState(37,    "Zamfara",                   "Gusau",            "NG.ZA",  33667,  3259846,  null, null);
    }
    
    private NigeriaState addState(int regionIndex1Based, String name, String capital, String code, int areaSqKm, int population2006, String img, String website)
    {
        // A repeated index would silently replace the earlier state. An index below 1 or above 37
        // throws ArrayIndexOutOfBoundsException.
        NigeriaState state = new NigeriaState(this, regionIndex1Based, name, img, website);
        // Only population, its year (fixed at 2006) and area are supplied here. The remaining
        // statistics are zero.
        state.setupStatistics(population2006, 2006, areaSqKm, 0.0, 0.0, 0.0, 0.0, 0);
        states[regionIndex1Based-1] = state;
        return state;
    }
    
    public String getStateCode()
    {
        return "ng";
    }

    public int numberOfRegionalLevels()
    {
        return 1;
    }
    
    public int getPrimaryRegionalLevel()
    {
        return 0;
    }
    
    public String getUrl(RegionDefinition def)
    {
        // The cast throws ClassCastException for any definition not created by this hierarchy.
        NigeriaState state = (NigeriaState)def;
        return state.website;
    }
    
    public String getThumbnailImg(RegionDefinition def)
    {
        NigeriaState state = (NigeriaState)def;
        // Six states carry an image path: FCT, Abia, Akwa Ibom, Anambra, Enugu and Oyo. The rest
        // return null here without creating a Wikipedia object.
        if(state.thumbImg == null)
            return null;
        Wikipedia wiki = new Wikipedia();
        // The thumbnail is resolved through a new Wikipedia object on every call rather than being
        // cached.
        return wiki.getUploadThumb(state.thumbImg);
    }
    
    public String getRegionLevelName(int levelIndex)
    {
        // The same label is returned for any levelIndex.
        return "State";
    }

    public int getNumberOfRegions(int levelIndex)
    {
        // levelIndex is ignored, so every level reports 37 regions.
        return states.length;
    }

    public RegionDefinition getDefinition(int levelIndex, int regionIndex)
    {
        // regionIndex is 1-based. Passing 1 yields the Federal Capital Territory, and passing 0
        // throws ArrayIndexOutOfBoundsException.
        return states[regionIndex-1];
    }
}
