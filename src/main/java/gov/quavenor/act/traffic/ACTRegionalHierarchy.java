/*
 * Builds a one-level hierarchy of eight fixed Australian Capital Territory regions, each with a
 * name, a latitude and longitude, and a page name used to form its reference URL. Every region
 * sits on level 0, the only level this hierarchy reports. Region indices are 1-based: index n maps
 * to array slot n-1. getUrl builds a URL only for regions created here and returns null for any
 * other definition.
 */
package gov.quavenor.act.traffic;

import com.wellalin.traffic.common.RegionalHierarchy;

import gov.quavenor.traffic.AUSStates;

public class ACTRegionalHierarchy extends RegionalHierarchy {
	
	private final ACTRegion[] regions;

	public ACTRegionalHierarchy() {

		
		// Eight slots hold region indices 1 to 8 in order, so slot i always holds index i+1, which
		// getDefinition relies on.
		regions = new ACTRegion[8];
		regions[0] = new ACTRegion(this, 1, "North Canberra", -35.259778, 149.165075, "North_Canberra");
		regions[1] = new ACTRegion(this, 2, "South Canberra", -35.326108, 149.125433, "South_Canberra");
		regions[2] = new ACTRegion(this, 3, "Woden Valley", -35.372066, 149.100149, "Woden_Valley");
		regions[3] = new ACTRegion(this, 4, "Belconnen", -35.236373, 149.075318, "Belconnen");
		regions[4] = new ACTRegion(this, 5, "Weston Creek", -35.354239, 149.036262, "Weston_Creek");
		regions[5] = new ACTRegion(this, 6, "Tuggeranong", -35.454405, 149.093660, "Tuggeranong");
		regions[6] = new ACTRegion(this, 7, "Gungahlin", -35.179537, 149.133562, "Gungahlin");
		regions[7] = new ACTRegion(this, 8, "Molonglo Valley", -35.288146, 149.061813, "Molonglo_Valley");
	}

	static class ACTRegion extends RegionDefinition {
		private final String wikiName;

		public ACTRegion(ACTRegionalHierarchy parent, int regionIndex, String name, double lat,
				double lng, String wikiName) {
			// Each region is placed on level 0 and passes -1 as its parent region id.
			super.setup(parent, 0, regionIndex, name, -1);
			super.setLatLng(lat, lng);
			this.wikiName = wikiName;
		}

	}

    @Override
    public String getUrl(RegionDefinition def) {

        // Other RegionDefinition types carry no page name, so they fall through to null.
        if (def instanceof ACTRegion r) {
            return "https://en.wikipedia.org/wiki/" + r.wikiName;
        }

        return null;
    }

    @Override
	public String getStateCode() {
		return AUSStates.act.getId();
	}

	@Override
	public int numberOfRegionalLevels() {
		return 1;
	}

	@Override
	public int getPrimaryRegionalLevel() {
		return 0;
	}

	@Override
	public String getRegionLevelName(int levelIndex) {
		return "Region";
	}

	@Override
	public int getNumberOfRegions(int levelIndex) {
		if (levelIndex == 0)
			return regions.length;
		return 0;
	}

	@Override
	public RegionDefinition getDefinition(int levelIndex, int regionIndex) {
		// Indices start at 1, so 0 and negative values return null; for example, index 3 on level
		// 0 returns regions[2], Woden Valley.
		if (regionIndex < 1)
			return null;
		if (levelIndex == 0)
			return regions[regionIndex -1 ];
		return null;
	}

}
