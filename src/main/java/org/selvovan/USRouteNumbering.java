/*
 * Maps route numbers onto four US road systems (interstate, US highway, state highway, county
 * road) and renders them as text and as Wikipedia links. Each system's default prefix, separator
 * and zero-padding width live in the USRoadSystem enum. JurisdictionRouteNumberingFormat clones
 * those defaults when it is built, and init may then overwrite the clones from a pipe-delimited
 * token string. parse relies on SiteDemangler to recognise the text and then attaches the matching
 * system code; format and toURL both branch on the route's type. Calling format before init, or
 * after init with null tokens, uses the cloned enum defaults.
 */
package org.selvovan;

import com.wellalin.traffic.common.RoadSystemCode;
import com.wellalin.traffic.common.RouteIdType;
import com.wellalin.traffic.common.RouteNumber;
import com.wellalin.traffic.common.RouteNumberingConvention;
import com.wellalin.traffic.common.SiteDemangler;
import com.wellalin.traffic.thirdparty.wikipedia.Wikipedia;
import com.ixnovia.io.StringTool;

import java.util.ArrayList;
import java.util.List;

/**
 * US Route numbering scheme.
 */
public class USRouteNumbering extends RouteNumberingConvention
{
    ///////////////////////////////////////////////
    //    data
    //////////////////////////////////////////////
    
    private final JurisdictionRouteNumberingFormat rnf = new JurisdictionRouteNumberingFormat();    
    
    
    ////////////////////////////////////////////
    /// Init
    ///////////////////////////////////////////

    @Override
    public String getSystemName()
    {
        return "US Route numbering";
    }

    @Override
    public void init(String stateId, String formatTokens)
    {
        // stateId is not used; a null token string leaves the current formats untouched.
        rnf.fromString(formatTokens);
    }
    
    @Override
    public List<RoadSystemCode> getRouteCodes()
    {
        // A new list is built on every call, in enum declaration order, so callers may modify it
        // freely.
        ArrayList<RoadSystemCode> result = new ArrayList<RoadSystemCode>();
        
        for (USRoadSystem rs : USRoadSystem.values())
            result.add(rs.code);
        
        return result;
    }
    
    @Override
    public final String getExtensionDescription()
    {
        return getSystemName();
    }

    @Override
    public int getMaxID()
    {
        return 4;
    }

    ////////////////////////////////////////////
    /// Parse & Format
    ///////////////////////////////////////////
    
    @Override
    public RouteParseSuccessType parse(String number, RouteNumber result) throws Exception
    {
        boolean success = SiteDemangler.deMangleRoute(number, result);
        
        // The result is perfect whenever the demangler succeeds, even when the type maps to none
        // of the four systems and no code is attached.
        if (success)
        {
            USRoadSystem rsc = getSystem(result.getType());
            if (rsc != null)
                result.set(rsc.code, result.getType());  
            
            return RouteParseSuccessType.perfect;
        }
        else
            return RouteParseSuccessType.nomatch;
    }
    
    @Override
    public String format(RouteNumber rn) throws Exception
    {
        if (rn.getType() == null)
            return null;
        USRoadSystem us = getSystem(rn.getType());
        if (us != null)
        {
            // This formats with the per-jurisdiction copy loaded by init, not the enum's shared
            // default format.
            return rnf.systemFormats[us.ordinal()].toString(rn);
        }
        else
        {
            // Route types without a US system, including a null result from getSystem, fall back
            // to the raw id with no prefix or padding.
            return rn.getId();
        }
    }
    
    private USRoadSystem getSystem(RouteIdType rid)
    {
        if (rid == null)
            return null;
        
        // Every RouteIdType outside these four cases maps to null, which format and parse treat as
        // "no US system".
        switch(rid)
        {
            case interstate:
                return USRoadSystem.interstate;
            case us_highway:
                return USRoadSystem.usHighway;
            case state_highway:
                return USRoadSystem.stateHighway;
            case county_road:
                return USRoadSystem.countyRoad;
            default:
                return null;
        }
    }

    ////////////////////////////////////////////
    /// URL
    ///////////////////////////////////////////
    
    private Wikipedia wiki = new Wikipedia();
    
    @Override
    public String toURL(RouteNumber route)
    {
        if (route.getType() == null)
            return null;
        
        // Only interstates and US routes have a page-name pattern; for example, interstate number
        // 95 yields the English page "Interstate_95". State and county roads return null.
        switch (route.getType())
        {
            case interstate:
                return wiki.getEnglishURL("Interstate_" + route.getNumber());
            case us_highway:
                return wiki.getEnglishURL("U.S._Route_" + route.getNumber());
            default:
                return null;
        }
    }

    ///////////////////////////////////////////////
    //    inner classes
    //////////////////////////////////////////////
    
    /**
     * Describes each system of road in a jurisdiction and it's formatting
     * convention.
     */
    class JurisdictionRouteNumberingFormat
    {
        ////////////////////////////////////////////
        /// Init
        ///////////////////////////////////////////
        
        private RouteNumberingFormat[] systemFormats = null;
        
        /**
         * Each default is cloned because enum constants are shared by every instance; fromString
         * mutates these copies in place, and editing the originals would change formatting for all
         * jurisdictions.
         */
        public JurisdictionRouteNumberingFormat()
        {
            //list of roads and their formatting conventions
            systemFormats = new RouteNumberingFormat[USRoadSystem.values().length];
            
            for (USRoadSystem rs : USRoadSystem.values())
                systemFormats[rs.ordinal()] = rs.getFormat().clone();
        }
        
        @Override
        public String toString()
        {
            StringBuilder result = new StringBuilder();
            
            // Writes three fields per system in ordinal order, each followed by '|', which is the
            // same order fromString reads them back.
            for (RouteNumberingFormat format : systemFormats)
            {
                result.append(format.Prefix);
                result.append('|');
                result.append(format.Separator);
                result.append('|');
                result.append(format.FixedFieldWidth);
                result.append('|');
            }
            
            return result.toString();
        }
        
        public void fromString(String value)
        {
            if (value == null)
                return;
            
            try
            {
                // Expects three tokens per system in enum ordinal order: prefix, separator (first
                // character only) and width, e.g. "I|-|2|US| |-1|SH| |-1|CO| |-1|".
                String[] args = StringTool.split(value, '|');
                int index = 0;
                // Systems are overwritten one at a time. If a token is missing, is empty (charAt
                // throws) or is not an integer, the catch below stops the loop, so earlier systems
                // keep their new values and later ones keep their old values.
                for (RouteNumberingFormat format : systemFormats)
                {
                    format.Prefix = args[index++];
                    format.Separator = args[index++].charAt(0);
                    format.FixedFieldWidth = Integer.parseInt(args[index++]);
                }
            }
            catch(Exception ex)
            {
                //ignore: this just means that we can't reload the state.
                //Process will continue without error.
            }
        }
    }

    /**
     * Describes how routes of a particular system are formatted
     */
    public static class RouteNumberingFormat
    {
        public String Prefix;
        public char Separator;
        public int    FixedFieldWidth;
        
        public RouteNumberingFormat(String pre, char sep, int numPad)
        {
            Prefix = pre;
            Separator = sep;
            FixedFieldWidth = numPad;
        }
        
        public String toString(RouteNumber rn)
        {
            StringBuilder result = new StringBuilder();
            
            result.append(Prefix);
            
            // The '*' separator means none is written, so with prefix "US" the number 66 becomes
            // "US66", whereas ' ' gives "US 66".
            if (Separator != '*')
                result.append(Separator);
            
            padNumber(rn.getNumber(), result);
            
            // The direction is appended directly after the digits with no space, e.g. "I-5"
            // followed by "N" gives "I-5N".
            if (rn.getDirection() != null)
                result.append(rn.getDirection());
            
            return result.toString();    
        }        
        
        private void padNumber(int value, StringBuilder result)
        {
            // A width of zero or less means no padding; every enum default uses -1.
            if (FixedFieldWidth <= 0)
            {
                result.append(value);
                return;
            }
            
            String v = Integer.toString(value);
            // Zeros fill the field up to the width, and longer numbers are never cut: width 3
            // turns 7 into "007", while 1234 stays "1234".
            for (int i = v.length(); i < FixedFieldWidth; i++)
                result.append('0');            
            result.append(v);
        }

        @Override
        public RouteNumberingFormat clone() 
        {
            // Returns an independent copy; the fields are a String, a char and an int, so the copy
            // shares no mutable state with the original.
            return new RouteNumberingFormat(Prefix, Separator, FixedFieldWidth);
        }
        
    }
    
    /**
     * Conventions for road name formatting.
     */
    public static enum USRoadSystem
    {
        /**
         * The prefix serves both as the formatting prefix and as the RoadSystemCode identifier, so
         * changing it changes both the displayed text and the code reported by getRouteCodes and
         * parse.
         */
        interstate("I", '-', -1, "Interstate"),
        usHighway("US", ' ', -1, "US Highway"),
        stateHighway("SH", ' ', -1, "State Highway"),
        countyRoad("CO", ' ', -1, "County Road");
        
        private String description;   
        private RouteNumberingFormat routeNumberingFormat;
        public final RoadSystemCode code;

        USRoadSystem(String pre, char sep, int numPad, String desc)
        {
            routeNumberingFormat = new RouteNumberingFormat(pre, sep, numPad);
            code = new RoadSystemCode(pre, desc);
            description = desc;
        }
        
        public RouteNumberingFormat getFormat()
        {
            return routeNumberingFormat;
        }
        
        public String getDescription()
        {
            return description;
        }
    }
}
