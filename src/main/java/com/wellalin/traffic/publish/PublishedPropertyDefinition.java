/*
 * Describes one published property: its ID and description (held by the superclass), its units,
 * whether it holds integer or double values, a low and high value range, whether it is offered for
 * ad hoc searches, and its basic measurement type. Instances come only from the static newDef
 * factories, because the constructor is private; the getters then expose the stored settings.
 */
package com.wellalin.traffic.publish;

import com.wellalin.traffic.common.MeasurementUnits.FundamentalUnitType;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;

/**
 * Definition of a published output property: its units, value range,
 * value type and basic measurement type.
 * 
 */
public class PublishedPropertyDefinition extends NameDescriptionInterfaceImpl
{
    /**
     * Index 0 is the low bound and index 1 the high bound. getRange returns this array itself, so
     * writes by a caller change the definition.
     */
    private final double[] range = new double[2];
    
    private String meaning;
    private String units;

    private boolean useInAdHoc = false;
    private boolean intOrDouble;
    
    private FundamentalUnitType measurement = FundamentalUnitType.oth;

    
    private PublishedPropertyDefinition(String id, String desc)
    {
        super(id, desc);
    }

    /**
     * Short form with these defaults: intOrDouble false, ad hoc use true, and a range from
     * Double.MIN_VALUE, the smallest positive double, to Double.MAX_VALUE.
     */
    public static PublishedPropertyDefinition newDef(String key, String unitText, 
                                                     FundamentalUnitType baseUnitType, String description) 
    {   
       return newDef(key, unitText, false, Double.MIN_VALUE, Double.MAX_VALUE, true, baseUnitType, description);
    }
    
  
    public static PublishedPropertyDefinition newDef  (String key        , 
                                                        String units      ,
                                                        boolean intOrDouble,
                                                        double lowValue   ,
                                                        double highValue  ,
                                                        boolean useInAdHoc,
                                                        FundamentalUnitType measurement       ,
                                                        String meaning
                                                       ) 
    {
        // The meaning argument becomes the description passed to the superclass.
        PublishedPropertyDefinition result = new PublishedPropertyDefinition (key, meaning);
        result.units       = units;
        result.intOrDouble = intOrDouble;
        result.useInAdHoc  = useInAdHoc;
        result.range[0]    = lowValue;
        result.range[1]    = highValue;
        // A null measurement leaves the default type oth in place.
        if( measurement!= null)
        {
            result.measurement = measurement;
        }
        return result;
    }

    public boolean isIntOrDouble()
    {      
        return intOrDouble;
    }

    public double[] getRange()
    {        
        return range;
    }

    public String getUnits()
    {
        return units ;
    }

    public boolean useInAdHocSearch()
    {
        return useInAdHoc ;
    }
    
    public FundamentalUnitType getBasicMeasurement()
    {
        return measurement;
    }
}
