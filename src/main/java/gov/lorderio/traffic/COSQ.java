/*
 * Parses and formats six-digit station IDs made of a two-digit county number and a four-digit
 * sequence number. set splits the text and looks the county up in a
 * CountyDistrictRegionalHierarchy, turning the 1-based ID into a 0-based index. It also reads a
 * collection type from the third character. toStationId rebuilds the ID from the county's region
 * ID and the sequence number. getFields exposes county, sequence and collection type as three
 * fields, using the static definitions at the same indexes.
 */
package gov.lorderio.traffic;

import bias.security.User;

import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.StationIdentification;
import com.wellalin.traffic.tagext.LanguageLabel;

import org.selvovan.CountyDistrictRegionalHierarchy;

/** Represents MDOT location IDs. The 'Collection Type' (3rd digit in the ID)
 * is optionally supported by the class. */
public class COSQ extends com.wellalin.traffic.common.StationIdentification {
	/**
	 * Null until set succeeds; toStationId dereferences it, so it needs a prior successful set.
	 */
	private CountyDistrictRegionalHierarchy.RegionalHierarchyCounty county = null;
	private int sequenceNumber = 0;
	/**
	 * Left null by its declaration until reset or set runs, which is why getFields checks it.
	 */
	private CollectionType collType;

	@Override
	public String getSystemName() {
		return "County/Sequence Number (COSQ)";
	}

	@Override
	public void reset() {
		county = null;
		sequenceNumber = 0;
		collType = CollectionType.allothers;
	}

	@Override
	protected void set( String value, RegionalHierarchy hierarchy ) throws Exception {
		// Worked example "012010": county ID 1 gives getCounty(0). The sequence is 2010. The
		// character at index 2 is '2', so the type is allothers. The collection-type digit also
		// counts as the first digit of the sequence number.
		try {
			CountyDistrictRegionalHierarchy regions = (CountyDistrictRegionalHierarchy)hierarchy;
			int countyId = Integer.parseInt( value.substring( 0, 2 ) );
			county = regions.getCounty( countyId-1 );
			sequenceNumber = Integer.parseInt( value.substring( 2, 6 ) );
			collType = CollectionType.fromIndex( value.charAt( 2 ) );
		}
		catch( Exception nfe ) {
			// Any failure clears all fields before rethrowing, so a half-parsed value is never
			// kept. Such failures include a string shorter than six characters, non-digits, or a
			// hierarchy of another type.
			reset();
			collType = CollectionType.allothers;
			throw nfe;
		}
	}

	@Override
	public String toStationId( int displayFormatID) {
		StringBuilder sb = new StringBuilder();
		sb.append( county.getRegionIdAs2DigitString() );
		// Width 4 with fill '0', matching the four digits read by set.
		pad( Integer.toString( sequenceNumber ), 4, '0', sb );
		return sb.toString();
	}

	@Override
	public StationIdentification.StationIdentificationUserInformation getFieldConstraintInformation() {
		StationIdentification.StationIdentificationUserInformation result =
			new StationIdentification.StationIdentificationUserInformation( new String[] { "012010" } );
		result.addField( "County", "Exactly 2", "zeros", 1,0, null );
		result.addField( "Sequence Number", "Exactly  4", "zeros", 1,0, null );
		return result;
	}

	@Override
	public int getMinimumNumberOfStartingCharsForSearch() {
		return 3;
	}

	
	/**
	 * The order here fixes the field indexes used by getFields: region, then sequence integer,
	 * then collection type. Collection type is the only one passed false in the required position.
	 * Its keys and descriptions follow the enum's declaration order.
	 */
	private static StationIdentification.StationIdentificationFieldDefinition[] defs = {
		new StationIdentification.StationIdentificationFieldDefinition(
			StationIdentification.StationIdentificationFieldEnum.Primary_Region,
			LanguageLabel.getMessage( 1252, null ), true, null, null, false ),

		new StationIdentification.StationIdentificationFieldDefinition(
			StationIdentification.StationIdentificationFieldEnum.Generic_Integer,
			LanguageLabel.getMessage( 1253, null ), true, null, null, true ),

		new StationIdentification.StationIdentificationFieldDefinition(
			StationIdentification.StationIdentificationFieldEnum.Generic_String,
			"Collection type", false, CollectionType.toKeys(), CollectionType.toDescriptions(), true )
	};
	
	@Override
	public StationIdentification.StationIdentificationFieldDefinition[] getFieldDefinitions( User user ) {
		return defs;
	}
	
	@Override
	public StationIdentification.StationIdentificationField[] getFields( User user ) {
		StationIdentification.StationIdentificationField[] result = new StationIdentification.StationIdentificationField[3];
		result[0] = new StationIdentification.StationIdentificationField( defs[0], county, null );
		if( county != null )
			result[0].setHRef( county.getUrl(), "County Highway Map" );
		result[1] = new StationIdentification.StationIdentificationField( defs[1], sequenceNumber, null );

		// The type is stored as its one-character id with its description as display text.
		if( collType != null )
			result[2] = new StationIdentification.StationIdentificationField( defs[2], collType.getId(),
				collType.getDecription() );
		else
			result[2] = new StationIdentification.StationIdentificationField( defs[2], null, null );
		return result;
	}

	
	/** Returns 0.*/
	@Override
	public int getPrimaryRegionFieldId() {
		return 0;
	}
	
	
	/**
	 * Keys are single characters; '-' stands for every value other than '9' or '8'.
	 */
	enum CollectionType {
		localvols( '9', "Local volumes" ),
		ramps( '8', "Ramps" ),
		allothers( '-', "All others" );
		
		private char id;
		private String desc;
		CollectionType( char id, String desc ) {
			this.id = id;
			this.desc = desc;
		}
		
		public char getId() {
			return id;
		}
		
		public String getDecription() {
			return desc;
		}
		
		/** Returns keys as a string array. */
		public static String[] toKeys() {
			CollectionType[] ct = values();
			String[] result = new String[ct.length];
			for( int i=0; i < ct.length; i++ )
				result[i] = Character.toString( ct[i].id );
			return result;
		}

		/**
		 * Any character other than '9' or '8', including digits, maps to allothers.
		 */
		public static CollectionType fromIndex( char value ) {
			if( value == localvols.id )
				return localvols;
			else
			if( value == ramps.id )
				return ramps;
			else
				return allothers;
		}
		
		/** Returns values as a string array. */
		public static String[] toDescriptions() {
			CollectionType[] ct = values();
			String[] result = new String[ct.length];
			for( int i=0; i < ct.length; i++ )
				result[i] = ct[i].desc;
			return result;
		}
	}
}
