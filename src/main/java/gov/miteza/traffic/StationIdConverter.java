/*
 * Splits a traffic station ID string into group, county, year, series, site code, lane and
 * direction, reading fixed character positions that depend on the chosen format version. Either
 * constructor or parse fills the fields once, through exactly one parse method. After that the
 * getters only read those fields, and getStationId rebuilds a county-prefixed ID from countyId and
 * siteCodeWithSeries. Fields a format does not carry keep their defaults: countyId stays 0 in
 * IN_2002, year stays 0 outside A_2009 and UBF, and lane and dir stay '\0' outside UBF. Malformed
 * input surfaces as the NumberFormatException or StringIndexOutOfBoundsException thrown by
 * parseInt and substring.
 */
package gov.miteza.traffic;

import com.wellalin.traffic.common.NameDescriptionInterface;

/**
 * Class to convert station Ids into standard parts.
 */
public class StationIdConverter
{
    private int    groupId;
    private int    countyId;
    private int    year;
    private int    series = 0;
    private int    siteCode;
    /**
     * Holds the series digit or digits followed by the site code digits, kept as text so the site
     * code's leading zeros survive; getStationId appends it verbatim.
     */
    private String siteCodeWithSeries;
    private char   lane;
    private char   dir;
    private String codeValue;

    /**
     * Used only by parse, which then fills the fields through one of the format-specific methods.
     */
    private StationIdConverter()
    {
    }

    /**
     * Always assumes the A_2009 layout; use parse for any other format.
     */
    public StationIdConverter(String id)
    {
        this.parseA_2009(id);
    }

    /**
     * Selects the fixed-position layout that parse applies; getId returns the constant name, for
     * example "A_2009".
     */
    public enum StationIdConverterFormatVersion implements NameDescriptionInterface
    {
        A_2009("After 2009"),
        IN_2008("Interstate 2008"),
        NI_2008("Non-interstate 2008"),
        IN_2006("Interstate 2006"),
        NI_2006("Non-interstate 2006"),
        IN_2002("Interstate 2002"),
        UBF("Universal Binary Format");

        StationIdConverterFormatVersion(final String d)
        {
            this.desc = d;
        }

        @Override
        public String getId()
        {
            return name();
        }

        @Override
        public String getDescription()
        {
            return this.desc;
        }

        private String desc;
    }

    public static StationIdConverter parse(final StationIdConverterFormatVersion version,
            final String id)
    {
        // A null version falls back to A_2009, matching the public constructor; the switch covers
        // every constant, so each call runs exactly one parse method.
        final StationIdConverterFormatVersion v = (version == null) ? StationIdConverterFormatVersion.A_2009 : version;
        final StationIdConverter result = new StationIdConverter();
        switch (v)
        {
            case A_2009:
                result.parseA_2009(id);
                break;
            case IN_2008:
                result.parseIN_2008(id);
                break;
            case NI_2008:
                result.parseNI_2008(id);
                break;
            case IN_2006:
                result.parseIN_2006(id);
                break;
            case NI_2006:
                result.parseNI_2006(id);
                break;
            case IN_2002:
                result.parseIN_2002(id);
                break;
            case UBF:
                result.parseUBF(id);
                break;
        }
        return result;
    }

    private void parseA_2009(final String id)
    {
        // Layout is one group digit, two county digits, four year digits and two series digits,
        // then the site code to the end of the string, so at least ten characters are needed.
        this.codeValue = id;
        this.groupId = Integer.parseInt(this.codeValue.substring(0, 1));
        this.countyId = Integer.parseInt(this.codeValue.substring(1, 3));
        this.year = Integer.parseInt(this.codeValue.substring(3, 7));
        this.series = Integer.parseInt(this.codeValue.substring(7, 9));
        if (this.series >= 10)
        {
            // For series 10 or more, siteCode starts right after both series digits, so for
            // "10220151012345" siteCode is 12345 and siteCodeWithSeries is "1012345".
            this.siteCode = Integer.parseInt(this.codeValue.substring(9));
            this.siteCodeWithSeries = this.codeValue.substring(7);
        }
        else
        {
            // Below series 10 the first series digit is a zero and is dropped: "10220150512345"
            // gives series 5, siteCode 12345 and siteCodeWithSeries "512345".
            this.siteCode = Integer.parseInt(this.codeValue.substring(9));
            this.siteCodeWithSeries = this.codeValue.substring(8);
        }
    }

    private void parseIN_2008(final String id)
    {
        // Group is at 0, a single series digit at 2 is followed by a three-digit site code, and
        // county sits at 10-11, so the ID needs at least twelve characters.
        this.codeValue = id;
        this.groupId = Integer.parseInt(id.substring(0, 1));
        this.siteCodeWithSeries = id.substring(2, 6);
        this.series = Integer.parseInt(id.substring(2, 3));
        this.siteCode = Integer.parseInt(id.substring(3, 6));
        this.countyId = Integer.parseInt(id.substring(10, 12));
    }

    private void parseNI_2008(final String id)
    {
        // County comes right after the group digit, at 1-2, and the series/site block is at 5-8,
        // so nine characters suffice.
        this.codeValue = id;
        this.groupId = Integer.parseInt(id.substring(0, 1));
        this.countyId = Integer.parseInt(id.substring(1, 3));
        this.siteCodeWithSeries = id.substring(5, 9);
        this.series = Integer.parseInt(id.substring(5, 6));
        this.siteCode = Integer.parseInt(id.substring(6, 9));
    }

    private void parseIN_2006(final String id)
    {
        // Like IN_2008, but the series/site block starts one position earlier, at 1-4.
        this.codeValue = id;
        this.groupId = Integer.parseInt(id.substring(0, 1));
        this.siteCodeWithSeries = id.substring(1, 5);
        this.series = Integer.parseInt(id.substring(1, 2));
        this.siteCode = Integer.parseInt(id.substring(2, 5));
        this.countyId = Integer.parseInt(id.substring(10, 12));
    }

    private void parseNI_2006(final String id)
    {
        // Reads the same positions as parseIN_2008.
        this.codeValue = id;
        this.groupId = Integer.parseInt(id.substring(0, 1));
        this.siteCodeWithSeries = id.substring(2, 6);
        this.series = Integer.parseInt(id.substring(2, 3));
        this.siteCode = Integer.parseInt(id.substring(3, 6));
        this.countyId = Integer.parseInt(id.substring(10, 12));
    }

    private void parseIN_2002(final String id)
    {
        // Series is the single digit at 8 and the site code runs from 9 to the end; countyId is
        // never read and stays 0, so getStationId falls back to its default county.
        this.codeValue = id;
        this.groupId = Integer.parseInt(id.substring(0, 1));
        this.siteCodeWithSeries = id.substring(8);
        this.series = Integer.parseInt(id.substring(8, 9));
        this.siteCode = Integer.parseInt(id.substring(9));
    }

    private void parseUBF(final String id)
    {
        // Shares the A_2009 prefix, adds lane and direction characters at 7 and 8, and takes
        // series and site code from the last five characters, wherever the string ends.
        this.codeValue = id;
        this.groupId = Integer.parseInt(this.codeValue.substring(0, 1));
        this.countyId = Integer.parseInt(this.codeValue.substring(1, 3));
        this.year = Integer.parseInt(this.codeValue.substring(3, 7));
        this.lane = this.codeValue.charAt(7);
        this.dir = this.codeValue.charAt(8);
        final String seriesAndSite = this.codeValue.substring(this.codeValue.length() - 5);
        this.series = Integer.parseInt(seriesAndSite.substring(0, 2));
        if (this.series >= 10)
        {
            this.siteCode = Integer.parseInt(seriesAndSite.substring(2));
            this.siteCodeWithSeries = seriesAndSite.substring(0);
        }
        else
        {
            // A series below 10 carries a leading zero that is dropped: a tail of "05123" gives
            // series 5, siteCode 123 and siteCodeWithSeries "5123", while "12123" keeps all five
            // characters.
            this.siteCode = Integer.parseInt(seriesAndSite.substring(2));
            this.siteCodeWithSeries = seriesAndSite.substring(1);
        }
    }

    public int getGroupId()
    {
        return this.groupId;
    }

    public int getCountyId()
    {
        return this.countyId;
    }

    public int getYear()
    {
        return this.year;
    }

    public int getSeriesId()
    {
        return this.series;
    }

    public int getSiteCode()
    {
        return this.siteCode;
    }

    public char getLane()
    {
        return this.lane;
    }

    public char getDir()
    {
        return this.dir;
    }

    public String getStationId(final int defaultCountyIndex)
    {
        // A countyId of 0 is replaced by defaultCountyIndex. A county of 1-9 is zero-padded to two
        // digits, larger values are written as they are, and a county of zero or below adds no
        // prefix. For example, county 7 with siteCodeWithSeries "512345" gives "07512345".
        final StringBuilder result = new StringBuilder();
        final int cid = (this.countyId == 0) ? defaultCountyIndex : this.countyId;
        if (cid > 0)
        {
            if (cid < 10)
            {
                result.append('0');
            }
            result.append(cid);
        }
        result.append(this.siteCodeWithSeries);
        return result.toString();
    }

}
