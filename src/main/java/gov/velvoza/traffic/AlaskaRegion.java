/*
 * Lists three regions, each carrying a short key, a key city and a display description. getId and
 * getDescription expose the key and description through NameDescriptionInterface. fromName
 * resolves a region from a name.
 */
package gov.velvoza.traffic;

import com.wellalin.traffic.common.NameDescriptionInterface;

public enum AlaskaRegion implements NameDescriptionInterface
{
    /**
     * Anchorage
     */
    CENTRAL( "c", "Anchorage", "Central" ),
    
    /**
     * Fairbanks
     */
    NORTHERN( "n", "Fairbanks", "Northern" ),
    
    /**
     * Juneau
     */
    SOUTHCOAST( "se", "Juneau", "South Coast" );
    
    public final String key;
    public final String keyCity;
    public final String description;
    AlaskaRegion( String k, String city, String description ) 
    {
        key = k;
        keyCity = city;
        this.description = description;
    }

    public String getId() {
        return key;
    }
 
    public String getDescription() {
        return description;
    }

    public static AlaskaRegion fromName( String name )
    {
        // Only the first character matters, case-insensitively: "South Coast" and "se" both give
        // SOUTHCOAST, and any first letter other than c, n or s gives null.
        char c = Character.toLowerCase( name.charAt( 0 ) );
        if( c == 'c' )
            return CENTRAL;
        else 
        if( c == 'n' )
            return NORTHERN;
        else 
        if( c == 's' )
            return SOUTHCOAST;
        else return null;
    }
}
