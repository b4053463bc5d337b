/*
 * Parses and formats Georgia DOT traffic counter station IDs, which are made of a 3-digit FIPS
 * county code, a one-character counter type and a 3- or 4-digit TC number. set splits an incoming
 * ID into the county, counter type and TC number fields, and toStationId and getFields rebuild
 * text from those same three fields. reset restores their defaults. Static helpers build ID
 * strings directly from peek header numbers without touching any instance state.
 */
package gov.dorrira.traffic;

import bias.security.User;

import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.NameDescriptionInterfaceImpl;
import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.common.StationIdentification;

import org.selvovan.CountyDistrictRegionalHierarchy;

public class GaDOTStationIdentification extends StationIdentification {
	
	/**
	 * getFieldConstraintInformation and getFields address these entries by position (0 county, 1
	 * type, 2 TC ID), and getPrimaryRegionFieldId returns 0 to point at the county entry, so the
	 * order must stay fixed.
	 */
	private static  StationIdentificationFieldDefinition[] defs = {
		new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Primary_Region,"FIPS County",true,null,null,false),
		new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_String,"Section Type",true,CounterType.values(),true),
		new StationIdentificationFieldDefinition(StationIdentificationFieldEnum.Generic_Integer,"TC ID",true,null,null,false)
	};

	@Override
	public String getSystemName() {
		return "Georgia DOT Station Identification";
	}
	
	@Override
	public int getPrimaryRegionFieldId() {
		return 0;
	}
	
	public enum CounterType implements NameDescriptionInterface {
		perm('-',"Perm"),
		normal('0',"Normal"),
		unknown1('1',"Unknown 1"),
		unknown2('2',"Unknown 2"),
		unknown3('3',"Unknown 3"),
		unknown4('4',"Unknown 4"),
		unknown5('5',"Unknown 5"),
		unknown6('6',"Unknown 6"),
		urban7('7',"7000 Series"),
		urban8('8',"8000 Series"),
		ramp('r',"Ramp"),
		special('s',"Special project"),
		specialsig('p',"Special signal loop"),
		wim('w',"WIM");
		
		public final char c;
		private String desc;
		
		private CounterType(char c,String desc) { 
			this.c = c;
			this.desc = desc;
		}
		
		/**
		 * Both 'R' and 'r' give ramp. '0', like any character not listed, falls to the default and
		 * gives normal, so 'x' also yields normal.
		 */
		public static CounterType fromChar(char c) {
			switch (c) {
			case '-':
				return perm;
			case '1':
				return unknown1;
			case '2':
				return unknown2;
			case '3':
				return unknown3;
			case '4':
				return unknown4;
			case '5':
				return unknown5;
			case '6':
				return unknown6;
			case '7':
				return urban7;
			case '8':
				return urban8;
			case 'R':
				return ramp;
			case 'r':
				return ramp;
			case 'w':
				return wim;
			case 's':
				return special;
			case 'p':
				return specialsig;
			default:
				return normal;
			}
		}

		@Override
		public String getId() { return Character.toString(c); }

		@Override
		public String getDescription() { return desc; }

	}
	
	private CountyDistrictRegionalHierarchy.RegionalHierarchyCounty county;
	private CounterType ct = CounterType.normal;
	private int tcID;
	
	@Override
	public NameDescriptionInterface[] getDisplayFormats() {
		return new NameDescriptionInterface[] {
			new NameDescriptionInterfaceImpl(0,"Normal"),
			new NameDescriptionInterfaceImpl(1,"TPAS End Of Year File")
		};
	}
	
	@Override
	public String toStationId(int displayFormatID) {
		if (displayFormatID == 1) return toTPASEndOfYearFileStationID();
		return toNormal();
	}
	
	/**
	 * Without a county only the TC number is written, padded to 4 digits, so tcID 12 gives "0012".
	 * With county 121, type normal and tcID 5 the result is "12105" plus padding, "1210005". A
	 * perm type pads to 4 digits instead, giving "121-0005".
	 */
	private String toNormal() {
		StringBuilder result = new StringBuilder();
		if (county == null) {
			pad(tcID,4,'0',result);
		} else {
			pad(county.getFipsCode(),3,'0',result);
			result.append(ct.c);
			switch (ct) {
			case perm:
				pad(tcID,4,'0',result);
				break;
			default:
				pad(tcID,3,'0',result);
			}
		}
		return result.toString();
	}
	
	public static String toSTStationID(GaDOTPeekHeaderReader.GaDOTPeekHeaderNumber idNum) {
		StringBuilder result = new StringBuilder();
		pad(idNum.fipsCountyCode,3,'0',result);
		result.append(idNum.ct.c);
		pad(idNum.TCNumber,3,'0',result);
		return result.toString();
	}
	
	public static String toATRStationID(GaDOTPeekHeaderReader.GaDOTPeekHeaderNumber idNum) {
		StringBuilder result = new StringBuilder();
		pad(idNum.fipsCountyCode,3,'0',result);
		result.append(CounterType.perm.c);
		pad(idNum.TCNumber,4,'0',result);
		return result.toString();
	}
	
	/**
	 * Writes '-' and then 'w' before a 3-digit TC number, so county 121 with TC 7 gives
	 * "121-w007". This is the shape that set turns back into a wim type.
	 */
	public static String toWIMStationID(GaDOTPeekHeaderReader.GaDOTPeekHeaderNumber idNum) {
		StringBuilder result = new StringBuilder();
		pad(idNum.fipsCountyCode,3,'0',result);
		result.append(CounterType.perm.c);
		result.append(CounterType.wim.c);
		pad(idNum.TCNumber,3,'0',result);
		return result.toString();
	}
	
	/**
	 * Ignores ct and always writes the perm character with a 4-digit TC number. A missing county
	 * is written as 000.
	 */
	public String toTPASEndOfYearFileStationID() {
		StringBuilder result = new StringBuilder();
		pad(county != null ? county.getFipsCode() : 0,3,'0',result);
		result.append(CounterType.perm.c);
		pad(tcID,4,'0',result);
		return result.toString();
	}
	
	@Override
	public StationIdentificationUserInformation getFieldConstraintInformation() {
		StationIdentificationUserInformation result = new StationIdentificationUserInformation(null);
		result.addField(defs[0].getTitle(),"Exactly 3","zeros",1,0,null);
		result.addField(defs[1].getTitle(),"Exactly 1",null,2,2,null);
		result.addField(defs[2].getTitle(),"Exactly 3","zeros",1,1,null);
		return result;
	}
	
	@Override
	public int getMinimumNumberOfStartingCharsForSearch() {
		// Four characters is the length of the shortest accepted form, a county-less ID such as
		// "0012".
		return 4;
	}
	
	@Override
	public StationIdentificationField[] getFields(User user) {
		StationIdentificationField[] result = new StationIdentificationField[3];
		// The TC display width follows toNormal: 4 digits when there is no county and 3 digits
		// otherwise.
		result[1] = new StationIdentificationField(defs[1],ct.c,ct.getDescription());
		if (county == null) {
			result[0] = new StationIdentificationField(defs[0],null,padZeros(0,3));
			result[2] = new StationIdentificationField(defs[2],tcID,padZeros(tcID,4));
		} else {
			result[0] = new StationIdentificationField(defs[0],county,padZeros(county.getFipsCode(),3));
			result[2] = new StationIdentificationField(defs[2],tcID,padZeros(tcID,3));		
		}
		return result;
	}

	@Override
	public StationIdentificationFieldDefinition[] getFieldDefinitions(User user) {
		return defs;
	}

	@Override
	public void reset() {
		ct = CounterType.normal;
		tcID = 0;
		county = null;
	}

	@Override
	protected void set(String stationId, RegionalHierarchy hierarchy) throws Exception {
		// For example, "1234" becomes perm with tcID 1234. County is not assigned on this branch.
		if (stationId.length() < 5) {
			//ids shorter than 5 characters are permanent counters without a county
			ct = CounterType.perm;
			tcID = Integer.parseInt(stationId);
		} else {
			//3 digit FIPS county, counter type char, then the TC number
			int countyFipsID = Integer.parseInt(stationId.substring(0,3));
			county = GeorgiaRegionalHierarchy.instance.getCountyFromFIPSCode(countyFipsID);
			// Unmatched type chars come back as normal.
			ct = CounterType.fromChar(stationId.charAt(3));
			// A '-' followed by 'w' marks a WIM station with a 3-digit number in characters 5–7,
			// so "121-w007" gives wim and 7. Otherwise characters 4–7 hold 4 digits, so "121-0042"
			// gives perm and 42. Either form needs at least 8 characters, or substring throws out
			// of set.
			if (ct == CounterType.perm) {
				if (stationId.charAt(4) == 'w') {
					ct = CounterType.wim; 
					tcID = Integer.parseInt(stationId.substring(5,8));
				} else {
					tcID = Integer.parseInt(stationId.substring(4,8));
				}
			} else {
				// Everything after the type character is parsed, whatever its length, so "1210123"
				// gives normal and 123. Non-digit characters make parseInt throw.
				tcID = Integer.parseInt(stationId.substring(4));
			}
		}
	}

}
