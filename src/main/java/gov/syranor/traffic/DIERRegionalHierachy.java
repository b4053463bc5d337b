/*
 * Defines a regional hierarchy with a single level of 29 local government areas, all registered by
 * the constructor into a fixed array. Callers reach the areas through getDefinition and
 * getNumberOfRegions, which answer only for level 0 and return null or 0 for any other level.
 * getDefinition expects a 1-based regionIndex and converts it to the 0-based array slot.
 */
package gov.syranor.traffic;

import com.wellalin.traffic.common.RegionalHierarchy;

import gov.quavenor.traffic.AUSStates;
import gov.quavenor.traffic.LGA;

public class DIERRegionalHierachy extends RegionalHierarchy {

	/**
	 * The array has exactly one slot per addLGA call in the constructor. Adding an area without
	 * enlarging it makes addLGA throw ArrayIndexOutOfBoundsException.
	 */
	private DIERLGA[] lgas = new DIERLGA[29];
	
	public DIERRegionalHierachy() {
		//-----------------------------------------------------------
		// Here is where default LGA's can be specified
		//-----------------------------------------------------------

		int idx = 1;
		// idx starts at 1 and is stored at slot index-1, so Break O Day sits in slot 0 and West
		// Tamar in slot 28.
		addLGA (idx++,60210,"www.bodc.tas.gov.au" ,"Break O Day","RAL"); 
		addLGA (idx++,60410,"www.brighton.tas.gov.au" ,"Brighton","URS"); 
		addLGA (idx++,60610,"www.burnie.net" ,"Burnie","URS"); 
		addLGA (idx++,60810,"www.centcoast.tas.gov.au" ,"Central Coast","URS"); 
		addLGA (idx++,61010,"www.centralhighlands.tas.gov.au" ,"Central Highlands","RAM"); 
		addLGA (idx++,61210,"www.circularhead.tas.gov.au" ,"Circular Head","RAL"); 
		addLGA (idx++,61410,"www.ccc.tas.gov.au" ,"Clarence","URM"); 
		addLGA (idx++,61510,"www.derwentvalley.tas.gov.au" ,"Derwent Valley","RAV"); 
		addLGA (idx++,61610,"www.dcc.tas.gov.au" ,"Devonport","URS"); 
		addLGA (idx++,61810,"www.dorset.tas.gov.au" ,"Dorset","RAL"); 
		addLGA (idx++,62010,"www.flinders.tas.gov.au" ,"Flinders","RAS"); 
		addLGA (idx++,62210,"www.georgetown.tas.gov.au" ,"George Town","RAL"); 
		addLGA (idx++,62410,"www.gsbc.tas.gov.au" ,"Glamorgan-Spring Bay","RAM"); 
		addLGA (idx++,62610,"www.gcc.tas.gov.au" ,"Glenorchy","URM"); 
		addLGA (idx++,62810,"www.hobartcity.com.au" ,"Hobart","UCC"); 
		addLGA (idx++,63010,"www.huonvalley.tas.gov.au" ,"Huon Valley","RAV"); 
		addLGA (idx++,63210,"www.kentish.tas.gov.au" ,"Kentish","RAL"); 
		addLGA (idx++,63410,"www.kingisland.tas.gov.au" ,"King Island","RAS"); 
		addLGA (idx++,63610,"www.kingborough.tas.gov.au" ,"Kingborough","URS"); 
		addLGA (idx++,63810,"www.latrobe.tas.gov.au" ,"Latrobe","RAL"); 
		addLGA (idx++,64010,"www.launceston.tas.gov.au" ,"Launceston","URM"); 
		addLGA (idx++,64210,"www.mvc.tas.gov.au" ,"Meander Valley","RAV"); 
		addLGA (idx++,64610,"www.northernmidlands.tas.gov.au" ,"Northern Midlands","RAV"); 
		addLGA (idx++,64810,"www.sorell.tas.gov.au" ,"Sorell","RSG"); 
		addLGA (idx++,65010,"www.southernmidlands.tas.gov.au" ,"Southern Midlands","RAL"); 
		addLGA (idx++,65210,"www.tasman.tas.gov.au" ,"Tasman","RAM"); 
		addLGA (idx++,65410,"www.warwyn.tas.gov.au" ,"Waratah-Wynyard","RAV"); 
		addLGA (idx++,65610,"www.westcoast.tas.gov.au" ,"West Coast","RAL"); 
		addLGA (idx++,65810,"www.wtc.tas.gov.au" ,"West Tamar","UFS"); 
	}
	
	@Override
	public final String getStateCode() {
		return AUSStates.tas.getId();
	}

	private void addLGA(int index, int asgc, String url, String councilName, String typ) {
		DIERLGA lga = new DIERLGA(this, asgc, index, councilName, LGA.LGACode.City, "http://"+url);
		lgas[index-1] = lga;
	}
	
	/**
	 * The class is non-static, so each instance is tied to an enclosing hierarchy. After the
	 * parent constructor runs, it overwrites the inherited code field with the given LGA code.
	 */
	public class DIERLGA extends LGA {
		public DIERLGA(RegionalHierarchy hierarchy, int asgc, int regionIndex, String name, LGACode lgaCode, String webAddress) {
			super(hierarchy, 0, regionIndex, name, -1, AUSStates.tas, asgc, webAddress);
			code = lgaCode; 
		}
	}
	
	@Override
	public RegionDefinition getDefinition(int levelIndex, int regionIndex) {
		// An index below 1 returns null rather than reaching slot -1. An index above 29 still
		// throws ArrayIndexOutOfBoundsException.
		if (regionIndex < 1) return null;
		if (levelIndex == 0) {
			return lgas[regionIndex-1];
		} else {
			return null;
		}
	}

	@Override
	public int getNumberOfRegions(int levelIndex) {
		if (levelIndex == 0) {
			// Returns 29, the array length, whether or not every slot was filled.
			return lgas.length;
		} else {
			return 0;
		}
	}

	@Override
	public int getPrimaryRegionalLevel() {
		return 0;
	}

	@Override
	public String getRegionLevelName(int levelIndex) {
		if (levelIndex == 0) {
			return "LGA";
		} else {
			return null;
		}
	}

	@Override
	public int numberOfRegionalLevels() {
		return 1;
	}
}
