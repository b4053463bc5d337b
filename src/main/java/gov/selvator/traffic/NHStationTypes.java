/*
 * Lists the New Hampshire station types. Each constant's name is "_" followed by its two-digit
 * code, and fromCode, asInt and getId convert between that name and the code.
 */
package gov.selvator.traffic;

import com.wellalin.traffic.common.NameDescriptionInterface;

public enum NHStationTypes implements NameDescriptionInterface
{
    _01("Permanent 1 Dir"),
    _02("Permanent Combined"),
    _21("Type 21 1 Dir"),
    _22("Type 22 Combined"),
    _61("Type 61 1 Dir"),
    _62("Type 62 Combined"),
    _71("Type 71 1 Dir"),
    _72("Type 72 Combined"),
    _81("Type 81 1 Dir"),
    _82("Type 82 Combined");
    
    private String desc;
    
    private NHStationTypes(String d)
    {
        desc = d;
    }
    
    @Override
    public String toString()
    {
        return getId();
    }
    
    public int asInt()
    {
        // Drops the leading underscore and parses the rest, so _02 gives 2.
        return Integer.parseInt(name().substring(1));
    }
    
    public static NHStationTypes fromCode(int code)
    {
        // Pads single digits with one zero: fromCode(2) looks up "_02". A code with no constant,
        // such as 5, makes valueOf throw IllegalArgumentException.
        String cn = (code < 10 ? "0" : "") + code;
        return NHStationTypes.valueOf("_" + cn);
    }

    public String getId()
    {
        return name().substring(1);
    }
    
    public String getDescription()
    {
        return desc;
    }
}
