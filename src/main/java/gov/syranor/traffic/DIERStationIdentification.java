/*
 * Parses and rebuilds station IDs made of a 5-character road number, a 3-character count site, an
 * optional one-letter station type and, for short-term stations only, a trailing off-ramp number.
 * set splits an ID into the four fields, toStationId joins them back together, and reset returns
 * them to their empty state. getFields pairs the current values with the static field definitions,
 * adding a road owner derived from the first character of the road number.
 */
package gov.syranor.traffic;

import bias.security.User;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.StationIdentification;
import com.wellalin.traffic.tagext.LanguageLabel;

public class DIERStationIdentification extends StationIdentification {
	private String departmentalRoadNumber;
	private String countSiteNumber;
	/**
	 * -1 means no off-ramp number was parsed; isOnOffRamp and toStationId both test against it.
	 */
	private int offRampNumber=-1;
	private StationType stationType = null;
	
	public static enum StationType implements NameDescriptionInterface {
		shortTermClass('S', "Short term class"), permanent('P', "Permanent"), wim('W', "Weigh-In-Motion");
		
		public final char Code;
		private final String description;
		
		StationType(char c, String desc) {
			Code = c;
			description = desc;
		}
		
		/**
		 * Accepts the upper-case code or its lower-case form, so 'p' and 'P' both give permanent.
		 * Any other character gives null.
		 */
		public static StationType fromCode(char c) {
			if ((c == shortTermClass.Code) || (c=='s')) { 
				return shortTermClass;
			} else if ((c == permanent.Code) || (c=='p')){
				return permanent;
			} else if ((c == wim.Code) || (c=='w')){
				return wim;
			} else {
				return null;
			}
		}
		
		@Override
		public String toString() {
			// The single code character is also the ID returned by getId.
			return Character.toString(Code);
		}

		@Override
		public String getId() {
			return toString();
		}

		@Override
		public String getDescription() {
			return description;
		}
	}
	
	public DIERStationIdentification() {
	}

	@Override
	public String getSystemName() {
		return "State Growth Station Numbering";
	}
	
	/**
	 * True only when offRampNumber is non-negative, meaning a number was parsed.
	 */
	public boolean isOnOffRamp() {
		return (offRampNumber>=0);
	}
	
	@Override
	public StationIdentificationUserInformation getFieldConstraintInformation() {
		return new StationIdentificationUserInformation(null);
	}
	
	
	@Override
	public int getMinimumNumberOfStartingCharsForSearch() {
		return 3;
	}

	@Override
	public void reset() {
		departmentalRoadNumber=null;
		countSiteNumber=null;
		offRampNumber = -1;
		stationType = null;
	}
	
	@Override
	public String toStationId(int displayFormatID) {
		StringBuilder result = new StringBuilder();
		if (departmentalRoadNumber != null) result.append(departmentalRoadNumber);
		if (countSiteNumber != null) result.append(countSiteNumber);
		if (stationType != null) result.append(stationType.Code);
		if (offRampNumber > -1) result.append(offRampNumber);
		return result.toString();
	}
	
	/**
	 * substring throws StringIndexOutOfBoundsException for IDs shorter than 8 characters. This
	 * method never clears stationType or offRampNumber, so values from an earlier ID remain unless
	 * reset runs first.
	 */
	@Override
	protected void set(String stationId, RegionalHierarchy hierarchy) throws Exception {
		// 5 chars road number, 3 chars count site, then optional type code and off-ramp number
		departmentalRoadNumber = stationId.substring(0,5);
		countSiteNumber = stationId.substring(5,8);
		if (stationId.length() > 8) {
			char c = stationId.charAt(8);
			stationType = StationType.fromCode(c);
			// A number after the type is read only when the type is 'S' or 's'. Non-digit text
			// there makes parseInt throw NumberFormatException. With an unknown type character,
			// stationType becomes null and the rest of the ID is ignored.
			if ((stationType==StationType.shortTermClass) && (stationId.length() > 9)) {
				offRampNumber = Integer.parseInt(stationId.substring(9, stationId.length()));
			}
		}
	}
	
	/**
	 * The array order matches the slots in getFields: road owner, road number, count site,
	 * off-ramp number, then station type.
	 */
	private static StationIdentificationFieldDefinition defs[] = new StationIdentificationFieldDefinition[] {
		new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_String, LanguageLabel.getMessage(1255,null), true, null, null, true),
		new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_String, LanguageLabel.getMessage(1256,null), true, null, null, true),
		new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_String, LanguageLabel.getMessage(1253,null), true, null, null, true),
		new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_Integer, LanguageLabel.getMessage(1258,null), true, null, null, true),
		new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_String, "Station type", true, StationType.values(), false),
	};
	
	@Override
	public StationIdentificationField[] getFields(User user) {
		StationIdentificationField[] result = new StationIdentificationField[5];
		result[0] = new StationIdentificationField(defs[0], getRoadOwnerID(), getRoadOwner());
		result[1] = new StationIdentificationField(defs[1], departmentalRoadNumber, null);
		result[2] = new StationIdentificationField(defs[2], countSiteNumber, null);
		// isOnOffRamp is true only when an off-ramp number was parsed; otherwise the slot is
		// left null.
		if (isOnOffRamp()) {
			result[3] = new StationIdentificationField(defs[3], offRampNumber, (offRampNumber > -1) ? Integer.toString(offRampNumber) : "N/A");
		} else {
			result[3] = null;
		}
		result[4] = new StationIdentificationField(defs[4], stationType, (stationType != null) ? stationType.getDescription() : null);
		return result;
	}
	
	/**
	 * Returns the char value 0 when the road number is null or empty, otherwise its first
	 * character.
	 */
	public char getRoadOwnerID() {
		if (departmentalRoadNumber == null) {
			return 0;
		} else if (departmentalRoadNumber.length()==0) {
			return 0;
		}
		else {
			return departmentalRoadNumber.charAt(0);
		}
	}
	
	public String getRoadOwner() {
		char roadOwnerID = getRoadOwnerID();
		// Only 'A' or 'a' means State. Every other value, including 0 for a missing road number,
		// reports Council.
		if ((roadOwnerID == 'a') || (roadOwnerID == 'A')) {
			return "State";
		} else {
			return "Council";
		}
	}
	
	@Override
	public int getPrimaryRegionFieldId() {
		return -1;
	}
	
	@Override
	public StationIdentificationFieldDefinition[] getFieldDefinitions(User user) {
		return defs;
	}
}
