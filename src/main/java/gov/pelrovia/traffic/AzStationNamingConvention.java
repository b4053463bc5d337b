/*
 * Splits a station id into a six-character section id, four single-digit codes and a two-character
 * tail, and rebuilds the id from those parts. set fills the fields, and the private setters turn
 * each digit into an enum, falling back to ERROR. toStationId concatenates the parts again, and
 * getFields pairs each part with the static definition at the same index. The header reader
 * decodes a site id with a fresh instance and keeps only the section id.
 */
package gov.pelrovia.traffic;

import bias.security.User;

import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.StationIdentification;
import com.wellalin.traffic.tagext.LanguageLabel;

public class AzStationNamingConvention extends StationIdentification
{
	/**
	 * Shared by every instance and returned as is by getFieldDefinitions; its order must match the
	 * indexes getFields uses.
	 */
	private static StationIdentificationFieldDefinition[] defs = null;
	static
	{
		defs = new StationIdentificationFieldDefinition[] 
		{ 
				new StationIdentificationFieldDefinition
				(
					StationIdentificationFieldEnum.Generic_String, 
					LanguageLabel.getMessage(314, null), 
					true, 
					null,
					null,
		  			true
				),
				new StationIdentificationFieldDefinition
				(
					StationIdentificationFieldEnum.Generic_Integer, 
					LanguageLabel.getMessage(1246, null), 
					true, 
					null,
					null,
		  			true
				),
				new StationIdentificationFieldDefinition
				(
					StationIdentificationFieldEnum.Generic_Integer, 
					LanguageLabel.getMessage(1247, null), 
					true, 
					null,
					null,
		  			true
				),
				new StationIdentificationFieldDefinition
				(
					StationIdentificationFieldEnum.Generic_Integer, 
					LanguageLabel.getMessage(1248, null), 
					true, 
					null,
					null,
		  			true
				),
				new StationIdentificationFieldDefinition
				(
					StationIdentificationFieldEnum.Generic_Integer, 
					LanguageLabel.getMessage(1251, null), 
					true, 
					null,
					null,
		  			true
				)
		};
	}
	
	private String  sectionID;
	/**
	 * The enum fields start at ERROR, the same values reset restores.
	 */
	private AzCounterType typeCounter = AzCounterType.ERROR;
	private AzCardNonCardDirection typeCardNonCard = AzCardNonCardDirection.ERROR; 
	private AzHighwaySignDirection typeHighwaySign = AzHighwaySignDirection.ERROR; 
	private int numberOfLanesInPositive;
	private String unknownRest;

	
	@Override
	public String getSystemName() 
	{
		return "Arizona station naming convention";
	}

	/**
	 * True for every counter type except TUBE and ERROR.
	 */
	public boolean submitToTVT()
	{
		return typeCounter == AzCounterType.ATR
				|| typeCounter == AzCounterType.C_ATR
				|| typeCounter == AzCounterType.LOOP
				|| typeCounter == AzCounterType.M_ATR
				|| typeCounter == AzCounterType.WIM
				;
	}
	
	public boolean usesFactors()
	{
		return submitToTVT();
	}
	
	/**
	 * A non-numeric digit makes parseInt throw and gives ERROR, and a numeric one with no matching
	 * id gives ERROR through the enum lookup; the other two setters behave the same way.
	 */
	private void setCounterType( String id )
	{
		try 
		{
			typeCounter = typeCounter.set( Integer.parseInt(id) );
		}
		catch ( Exception e)
		{
			typeCounter = AzCounterType.ERROR;
			
		}
	}
	public AzCounterType getCounterType() { return typeCounter; }

	private void setCardNonCardDirection( String id )
	{
		try 
		{
			typeCardNonCard = typeCardNonCard.set( Integer.parseInt(id) );
		}
		catch ( Exception e)
		{
			typeCardNonCard = AzCardNonCardDirection.ERROR;
			
		}
	}
	public AzCardNonCardDirection getCardNonCardDirection() { return typeCardNonCard; }
	
	private void setHighwaySign( String id )
	{
		try 
		{
			typeHighwaySign = typeHighwaySign.set( Integer.parseInt(id) );
		}
		catch ( Exception e)
		{
			typeHighwaySign = AzHighwaySignDirection.ERROR;
			
		}
	}
	public AzHighwaySignDirection getHighwaySign() { return typeHighwaySign; }

	public int getNumberofLanesPosDir() { return numberOfLanesInPositive; }
	
    public String getSectionId()
    {
        return sectionID;
    }

    
	@Override
	public String toStationId( int displayFormatID ) 
	{
		// Ids are appended as decimal text, so the result can differ in length from the decoded
		// id: an ERROR counter or cardinal direction appends -1, and ten or more lanes append two
		// digits. For example section 123456, counter 1, codes 2 and 3, lanes 2 and tail 00 give
		// 1234561232 followed by 00.
		StringBuilder sb = new StringBuilder();
		if ( sectionID != null )
			sb.append( sectionID );
		sb.append( typeCounter.getId() );
		sb.append( getCardNonCardDirection().getId() );
		sb.append( getHighwaySign().getId() );
		sb.append( numberOfLanesInPositive );
		if ( unknownRest != null )
			sb.append( unknownRest );
		
		return sb.toString();
	}


	@Override
	public StationIdentificationUserInformation getFieldConstraintInformation() 
	{
		return new StationIdentificationUserInformation(null);
	}

	
	@Override
	public int getMinimumNumberOfStartingCharsForSearch()
	{
		return 4;
	}

	@Override
	public void reset() 
	{
		typeCardNonCard = AzCardNonCardDirection.ERROR; 
		sectionID = null;
		typeCounter = AzCounterType.ERROR;  
		typeCardNonCard = AzCardNonCardDirection.ERROR; 
		typeHighwaySign = AzHighwaySignDirection.ERROR;
		numberOfLanesInPositive = 0;
		unknownRest = null;
	}
	
	/**
	 * The section id is cut outside the try, so a null value or one shorter than six characters
	 * throws to the caller. Inside the try the first failure silently stops the remaining steps: a
	 * ten-character value sets everything up to the lane count and keeps whatever tail was there
	 * before, since set does not reset it.
	 */
	@Override
	protected void set(String value, RegionalHierarchy region)
			throws Exception 
	{
		// layout: 6 char section id, counter type, cardinal direction,
		// sign direction, lanes in positive direction, 2 trailing chars
		sectionID = value.substring(0,6);
		try
		{
			setCounterType( value.substring( 6, 7 ) );
			setCardNonCardDirection( value.substring( 7, 8 ) );
			setHighwaySign( value.substring( 8, 9 ) );
			// Besides a value that is too short, only this parse can reach the outer catch,
			// because the three setters catch their own parse errors.
			numberOfLanesInPositive = Integer.parseInt( value.substring( 9, 10 ) );
			unknownRest = value.substring( 10, 12 );
		}
		catch(Exception e) 
		{
			
		}
	}

	
	/**
	 * Builds a new array on each call and ignores the user; the section id and lane count carry no
	 * display name, while the enum fields pass both id and label.
	 */
	@Override
	public StationIdentificationField[] getFields(User user) 
	{
		StationIdentificationField[] result = new StationIdentificationField[5];
		
		result[0] = new StationIdentificationField( defs[0], sectionID, null );
		result[1] = new StationIdentificationField( defs[1], typeCounter.getId(), typeCounter.getName() );
		result[2] = new StationIdentificationField( defs[2], typeCardNonCard.getId(), typeCardNonCard.getName() );
		result[3] = new StationIdentificationField( defs[3], typeHighwaySign.getId(), typeHighwaySign.getName() );
		result[4] = new StationIdentificationField( defs[4], numberOfLanesInPositive, null );

		return result;
	}
	
	/**
	 * Returns -1, which is not an index into the field definitions.
	 */
	@Override
	public int getPrimaryRegionFieldId() 
	{
		return -1;
	}

	@Override
	public StationIdentificationFieldDefinition[] getFieldDefinitions(User user) 
	{
		return defs;
	}

}
