/*
 * Parses a route identifier into a numeric route number and an optional text suffix. It exposes
 * the two parts as components 0 and 1 and formats them back into text. The system has a single
 * variant.
 */
package gov.velvoza.traffic;

import com.wellalin.traffic.common.RoadwaySectionIdentificationSystem;

import java.text.ParseException;

public class AlaskaRoadSectionIdentification extends RoadwaySectionIdentificationSystem
{
    @Override
    public String getId() {
        return "akdotcds";
    }

    @Override
    public String getDescription() {
        return "Coordinated Data System";
    }

    private int number;
    private String suffix;
    
    @Override
    public void fromLRSId( String lrsId ) throws ParseException 
    {
        //6-digit route number followed by an optional suffix
        if( lrsId.length() <= 6 ) {
            // Six characters or fewer are parsed whole as the number, and longer ids split after
            // the sixth character, e.g. "123456AB" gives 123456 and "AB". Non-digits in the number
            // part throw NumberFormatException rather than ParseException.
            number = Integer.parseInt(lrsId);
        } else {
            number = Integer.parseInt(lrsId.substring(0,6));
            suffix = lrsId.substring(6);
        }
    }

    @Override
    public Object getComponentValue( int variant, int index ) 
    {
        // The variant argument is ignored: index 0 gives the number as an Integer, index 1 gives
        // the suffix, and any other index gives null.
        switch( index ) {
            case 0: return number;
            case 1: return suffix;
            default: return null;
        }
    }

    @Override
    public String toString() 
    {
        // With a suffix the number is padded to six digits, e.g. 123 with "A" gives "000123A".
        StringBuilder result = new StringBuilder();
        // Printed without zero padding unless a suffix follows, so route 000123 shows as "123".
        if( suffix != null )
            result.append(String.format("%06d", number)).append(suffix);
        else
            result.append(number);
        return result.toString();
    }

    @Override
    public String getLRSIDTerm( int variant ) {
        return "CDS Route"; 
    }

    @Override
    public String getSegmentTerm() {
        return "Traffic Link";
    }

    @Override
    public int numberOfVariants() {
        return 1;
    }

    /**
     * The same variant instance is returned for every variant number.
     */
    private MainVariant mainVariant = new MainVariant();
    public RoadwaySectionIdVariant getVariant( int variant ) {
        return mainVariant;
    }
    
    class MainVariant extends RoadwaySectionIdentificationSystem.RoadwaySectionIdVariant
    {
        public MainVariant()
        {
            super( 
                "All roads", 
                "Number",
                "Suffix" );
            // The pattern is six number characters followed by suffix characters.
            example = "NNNNNNSS";
        }
    }
    
}
