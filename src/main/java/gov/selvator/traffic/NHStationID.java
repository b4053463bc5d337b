/*
 * Holds one parsed New Hampshire station ID as three parts: a station type, a town number and a
 * station code. set splits an incoming ID into those parts, toStationId rebuilds the text in one
 * of two display formats, and getFields exposes each part against the shared static field
 * definitions. reset clears the parts back to null and zero.
 */
package gov.selvator.traffic;

import bias.security.User;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.StationIdentification;
import com.wellalin.traffic.tagext.LanguageLabel;

/**
 * Station IDs are 8 digits:
 * First two characters are station type
 * Next three digits are town ID
 * Final three digits are station code
 */
public class NHStationID extends StationIdentification
{
    private NHStationTypes st;
    private int town, code;
    
    /**
     * Static and shared by every instance. The "Type" field is limited to the values of
     * NHStationTypes.
     */
    private static StationIdentificationFieldDefinition[] defs = new StationIdentificationFieldDefinition[] {
        new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_String,  "Type",                                     false, NHStationTypes.values(), true),
        new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_Integer, "Town ID",                                  true,  null, null, true),
        new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_Integer, LanguageLabel.getMessage(1253, null),       true,  null, null, false)
    };
    
    @Override
    public String getSystemName()
    {
        return "New Hampshire Station ID";
    }
    
    public int getPrimaryRegionFieldId()
    {
        return -1;
    }
    
    public String toStationId(int displayFormatID)
    {
        // Display format 1 puts a space after the type, and any other id leaves it out. A missing
        // type is shown as "--".
        if(displayFormatID == 1)
            return (st != null ? st.toString() : "--") + " " + getPaddedTown() + getPaddedCode();
        else
            return (st != null ? st.toString() : "--") + getPaddedTown() + getPaddedCode();
    }

    private String getPaddedTown()
    {
        return padZeros(town, 3);
    }
    
    private String getPaddedCode()
    {
        return padZeros(code, 3);
    }

    @Override
    public StationIdentificationUserInformation getFieldConstraintInformation()
    {
        // The sample "02133021" parses in set to type _02, town 133 and code 21.
        StationIdentificationUserInformation result = new StationIdentificationUserInformation(new String[]{"02133021"});
        result.addField("Type", "Exactly 2", "zeros", 1, 0, null);
        result.addField("Town ID", "Exactly 3", "zeros", 1, 0, null);
        result.addField(LanguageLabel.getMessage(1253, null), "Exactly 3", "zeros", 1, 0, null);
        return result;
    }
    
    @Override
    public int getMinimumNumberOfStartingCharsForSearch()
    {
        return 2;
    }
    
    @Override
    public StationIdentificationField[] getFields(User user)
    {
        // With no type set, both the value and the description of the first field are null.
        StationIdentificationField[] result = new StationIdentificationField[3];
        result[0] = new StationIdentificationField(defs[0], st, st != null ? st.getDescription() : null);
        result[1] = new StationIdentificationField(defs[1], town, getPaddedTown());
        result[2] = new StationIdentificationField(defs[2], code, getPaddedCode());
        return result;
    }
    
    @Override
    public StationIdentificationFieldDefinition[] getFieldDefinitions(User user)
    {
        return defs;
    }
    
    @Override
    public void reset()
    {
        st = null;
        town = 0;
        code = 0;
    }
    
    @Override
    protected void set(String stationId, RegionalHierarchy hierarchy) throws Exception
    {
        //Full ID is TT TTT CCC (type, town, code); anything else is taken as the code alone
        if(stationId.length() == 8)
        {
            // Any two-digit code without a matching enum constant, such as 05, throws
            // IllegalArgumentException from valueOf. Non-digits throw NumberFormatException.
            st = NHStationTypes.fromCode(Integer.parseInt(stationId.substring(0, 2)));
            town = Integer.parseInt(stationId.substring(2, 5));
            code = Integer.parseInt(stationId.substring(5));
        }
        else
        {
            // Only code changes on this path. The type and town are left as they were, so call
            // reset first if stale values must not carry over.
            code = Integer.parseInt(stationId);
        }
    }

    @Override
    public NameDescriptionInterface[] getDisplayFormats() 
    {
        // Ids 0 and 1 match the displayFormatID that toStationId tests for.
        return new NameDescriptionInterface[] { new NameDescriptionInterfaceImpl(0, "NOrmal view"), new NameDescriptionInterfaceImpl(1, "Separated view") };
    }

    
}
