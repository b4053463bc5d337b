/*
 * Holds a region type and an optional size and renders them as a short code: the type's urban or
 * rural letter and modifier, then the size letter if a size is set.
 */
package gov.quavenor.traffic;

public class ACLG {

	
	public ACLGRegionType regionType;
	public ACLGSize size;



    @Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		// regionType must be set before calling, or this line throws a NullPointerException.
		result.append(regionType.toString());
		// With no size only the type code is written; for example, Urban_Regional with size medium
		// gives "URM", and without a size gives "UR".
		if (size != null)
			result.append(size.getCode());
		return result.toString();
	}

	public static enum ACLGRegionType {
		// Urban
		Urban_Capital_City(true, "CC"),
		Urban_Development(true, "D"),
		Urban_Regional(true, "R"),
		Urban_Fringe(true, "F"),
		// Rural
		Rural_Significant_Growth(false, "SG"),
		Rural_Agricultural(false, "A"),
		Rural_Remote(false, "T");
		
		private boolean urbanRural;
		private String code;
		ACLGRegionType(boolean urbanRural, String code) {
			this.urbanRural = urbanRural;
			this.code = code;
		}
		/**
		 * 
		 * @return the "code" for the region type: U or R with a secondary modifier.
		 */
		public String toString() {
			// U or R comes from the flag, not from the constant's name prefix; Rural_Remote gives
			// "RT".
			return (urbanRural ? "U" : "R") + code;
		}
	}

	public static enum ACLGSize {
		extrasmall('X'),
		small('S'),
		medium('M'),
		large('L'),
		verylarge('V');
		
		private char code;
		ACLGSize(char code) {
			this.code = code;
		}
		public char getCode() {
			return code;
		}
	}
}
