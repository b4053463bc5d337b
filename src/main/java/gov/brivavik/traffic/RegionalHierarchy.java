/*
 * Describes a region as one level of 12 divisions. getDefinition builds a division for each index
 * and labels it with a two-digit number. getUrl builds a document link from the division's code
 * for these divisions only. init does nothing, so the fixed values need no configuration.
 */
package gov.brivavik.traffic;

/** Divisions within the region. */
public class RegionalHierarchy extends com.wellalin.traffic.common.RegionalHierarchy {

	@Override
	public final String getStateCode() { return "qld"; }

	@Override
	public int numberOfRegionalLevels() {
		return 1;
	}
	
	@Override
	public int getPrimaryRegionalLevel() {
		return 0;
	}
	
	@Override
	public String getRegionLevelName(int ignored) {
		return "Division";
	}
	
	@Override
	public int getNumberOfRegions(int ignored_regional_level_index) {
		return 12;
	}
	
	@Override
	public RegionDefinition getDefinition(int ignored, int region_index) {
		return new MBRCDivision(this, region_index);
	}
	
	@Override
	public void init(RegionalHierarchyConf conf) throws Exception {
	}
	
	@Override
	public String getUrl(RegionDefinition rd_) {
		// Definitions from other hierarchies get null, not a link.
		if( rd_ instanceof MBRCDivision ) {
			MBRCDivision rd = (MBRCDivision)rd_;
			String imgUrl =
				"http://www.moretonbay.qld.gov.au/uploadedFiles/"
				+ "moretonbay/council/councillors/"
				+ "Moreton%20Bay%20Regional%20Council%20-%20Division%20" + rd.getCode() + ".pdf";
			return imgUrl;
		}
		return null;
	}

	class MBRCDivision extends RegionDefinition {
		public MBRCDivision(RegionalHierarchy h, int divn) {
			// The label is zero-padded to two digits, so index 3 gives "Division 03" and 12 gives
			// "Division 12".
			super.setup( h, 0, divn, "Division " + (divn < 10 ? "0" : "") + divn, 0 );
		}
	}
}
