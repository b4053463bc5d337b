/*
 * Resolves Miovision direction names to one of eight compass directions, each carrying a
 * travel-bound code and a leg code. Constants run clockwise in 45-degree steps from Westbound, so
 * getOpposite is the ordinal plus four, modulo eight. fromName accepts enum names or plain compass
 * words. It reverses the result for names that end in "approach" and do not contain "bound".
 */
package com.wellalin.traffic.codecs.miovision;

import solvedex.traffic.formats.ChannelDirEnum;

public enum ApproachBoundDir
{
    Westbound(7,3,new String[]{"West"}),
    Northwestbound(8,4,new String[]{"NorthWest"}),
    Northbound(1,5,new String[]{"North"}),
    Northeastbound(2,6,new String[]{"NorthEast"}),
    Eastbound(3,7,new String[]{"East"}),   
    Southeastbound(4,8,new String[]{"SouthEast"}),
    Southbound(5,1,new String[]{"South"}),  
    Southwestbound(6,2,new String[]{"SouthWest"});  

    public final ChannelDirEnum legCompassDir;
    public final ChannelDirEnum boundCompassDir;
    private final String[] namesUsed;
        
    /**
     * Each leg code equals the bound code of the opposite constant; for example Westbound is 7,3
     * and Eastbound is 3,7.
     */
    ApproachBoundDir (int boundDir, int legDir, String[] d)
    {
        boundCompassDir = ChannelDirEnum.fromCode(boundDir);
        legCompassDir = ChannelDirEnum.fromCode(legDir);
        namesUsed = d;
    }
    
    public static ApproachBoundDir fromName (String value) throws Exception
    {
        boolean reverse = false;
        if (value.toLowerCase().endsWith("approach") && !value.toLowerCase().contains("bound"))
            reverse = true;
        
        // Only the text before the first space is matched. For example, "North Approach" gives
        // "North", which fails valueOf, matches Northbound's name and, being an approach, is
        // reversed to Southbound.
        int posOfSpace = value.indexOf(' ');
        if (posOfSpace > 0)
            value = value.substring(0, posOfSpace);
        
        try
        {
            ApproachBoundDir result = valueOf(value);
            
            if (!reverse)
                return result;
            return result.getOpposite();
        }
        catch (Exception ex)
        {
            // search names used
            for (ApproachBoundDir e : values())
                for (String s : e.namesUsed)
                {
                    if (value.equalsIgnoreCase(s))  // exact match
                    {
                        if (reverse)
                            return e.getOpposite();
                        return e;
                    }
                }
            // Rethrows the valueOf exception when neither the constant names nor the listed names
            // match.
            throw ex;   // not resolvable
        }
    }
    
    public ApproachBoundDir getOpposite()   // 180 degrees
    {
        // Example: Southbound is ordinal 6, and 6 + 4 = 10, which wraps to 2, Northbound.
        int result = ordinal()+4;
        if (result > 7)
            result -= 8;
        return values()[result];
    }
}
