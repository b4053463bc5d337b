/*
 * Maps numeric survey series codes to a description and a short code. getId gives the code as
 * text, and fromId turns a stored number back into a constant.
 */
package gov.miteza.traffic;

import com.wellalin.traffic.common.NameDescriptionInterface;

public enum SurveySeries implements NameDescriptionInterface
{
    HPMS_Coverage(1, "HPMS coverage (old)", "HPMS_OLD"),
    Network_Counts_Urban(2, "Network counts Urban (old)", "URBAN_OLD"),
    Coverage(3, "Coverage, HPMS, Urban", "COVERAGE"),
    Not_Used_4(4, "Turning Movement", "TURNMOV"),
    Not_Used_5(5, "Interstate", "IS"),
    Count_2005(6, "Count year 2011, 14, etc", "6000"),
    Count_2006(7, "Count year 2012, 15, etc", "7000"),
    Count_2007(8, "Count year 2013, 16, etc", "8000"),
    Not_Used_9(9, "Series not used 9", "ERROR"),
    MainLineAndRamps(10, "Highway Mainlines and Ramps", "ML_RP"),
    MPO(14, "MPO Counts", "MPO"),
    Speed(15, "Speed Surveys", "SPD"),
    Requested(20, "Requested Counts (TM and MCC)", "REQ_TM_MCC");

    private SurveySeries(int firstid, String desc, String shortDesc)
    {
        this._seriesid = firstid;
        this.desc = desc;
        this.shortDesc = shortDesc;
    }

    @Override
    public String getId()
    {
        return Integer.toString(this._seriesid);
    }

    @Override
    public String getDescription()
    {
        return this.desc;
    }

    /**
     * Series codes are not contiguous: 11-13 and 16-19 have no constant.
     */
    private int    _seriesid;
    private String desc;
    private String shortDesc;

    public int getIdAsInt()
    {
        return this._seriesid;
    }

    public static String getDescription2(int survey_series, int tm_year)
    {
        // Returns the series description when the number matches. Otherwise a positive tm_year is
        // returned as text, and null is returned when neither applies.
        SurveySeries ss = fromId(survey_series);
        if (ss != null)
        {
            return ss.getDescription();
        }
        if (tm_year > 0)
        {
            return Integer.toString(tm_year);
        }
        return null;
    }

    public static SurveySeries fromId(int index)
    {
        // Searches the constants one by one. 0 is no constant's code but maps to Requested, whose
        // code is 20; any other unmatched number gives null.
        for (SurveySeries ss : values())
        {
            if (ss._seriesid == index)
            {
                return ss;
            }
        }
        if (index == 0)
        {
            return Requested;
        }
        return null;
    }

    public String getShortDesc()
    {
        return shortDesc;
    }

}
