/*
 * Builds a fixed two-level regional hierarchy, with a table of local government areas at level 0
 * and ten enum regions at level 1. The constructor fills the LGA array once. Each entry gets a
 * 1-based index in call order and the region number 1 + ordinal of its enum constant. Callers
 * query by level and index. Level 0 lookups return the stored LGA objects, while level 1 lookups
 * build a new region definition from the enum on each call. Both levels use 1-based region
 * indices, so index n maps to array slot n - 1.
 */
package gov.zaltato.traffic;

import com.wellalin.traffic.common.RegionalHierarchy;

import gov.quavenor.traffic.AUSStates;
import gov.quavenor.traffic.LGA;

public class MRWARegionalHierarchy extends RegionalHierarchy
{
	/**
	 * Declaration order fixes each region's number as 1 + ordinal, from Great_Southern = 1 to
	 * Metro = 10. The LGA table stores these numbers, so reordering or inserting constants
	 * silently moves every LGA to a different region.
	 */
	public static enum MRWARegion
	{
		Great_Southern, Pilbara, Goldfields, South_West, Wheatbelt, Gascoyne, Kimberley, Mid_West, Peel, Metro;

		/**
		 * Builds a fresh definition on each call and swaps underscores for spaces in the display
		 * name, so South_West becomes "South West" with number 4.
		 */
		public RegionDefinition createRegionDefinition(MRWARegionalHierarchy h)
		{
			return new MRWARegionDefinition(h, 1 + ordinal(), name().replace('_', ' '));
		}
	}

	/**
	 * Field initializers run before the constructor body, so both arrays exist when addLGA starts
	 * writing. Regions keeps the enum's order, which the 1-based lookup in getDefinition relies
	 * on.
	 */
	private MRWARegion[] regions = MRWARegion.values();
	/**
	 * Sized to exactly the 138 addLGA calls in the constructor. One more call would throw
	 * ArrayIndexOutOfBoundsException, and one fewer would leave a null slot that
	 * getNumberOfRegions still counts and getDefinition would return.
	 */
	private LGA[] lgas = new LGA[138];

	public MRWARegionalHierarchy()
	{
		// Indices start at 1 and follow call order, so Albany gets 1 and Wanneroo gets 138.
		// Inserting or moving a line renumbers every LGA after it.
		int index = 1;
		addLGA(index++, 0, "Albany", MRWARegion.Great_Southern, 36262);
		addLGA(index++, 0, "Ashburton", MRWARegion.Pilbara, 10959);
		addLGA(index++, 0, "Augusta-Margaret River", MRWARegion.South_West, 13168);
		addLGA(index++, 0, "Beverley", MRWARegion.Wheatbelt, 1566);
		addLGA(index++, 0, "Boddington", MRWARegion.Peel, 2471);
		addLGA(index++, 0, "Boyup Brook", MRWARegion.South_West, 1738);
		addLGA(index++, 0, "Bridgetown-Greenbushes", MRWARegion.South_West, 4513);
		addLGA(index++, 0, "Brookton", MRWARegion.Wheatbelt, 992);
		addLGA(index++, 0, "Broome", MRWARegion.Kimberley, 17251);
		addLGA(index++, 0, "Broomehill-Tambellup", MRWARegion.Great_Southern, 1167);
		addLGA(index++, 0, "Bruce Rock", MRWARegion.Wheatbelt, 996);
		addLGA(index++, 0, "Bunbury", MRWARegion.South_West, 33623);
		addLGA(index++, 0, "Busselton", MRWARegion.South_West, 34290);
		addLGA(index++, 0, "Capel", MRWARegion.South_West, 16447);
		addLGA(index++, 0, "Carnamah", MRWARegion.Mid_West, 550);
		addLGA(index++, 0, "Carnarvon", MRWARegion.Gascoyne, 6139);
		addLGA(index++, 0, "Chapman Valley", MRWARegion.Mid_West, 1214);
		addLGA(index++, 0, "Chittering", MRWARegion.Wheatbelt, 4996);
		addLGA(index++, 0, "Collie", MRWARegion.South_West, 9692);
		addLGA(index++, 0, "Coolgardie", MRWARegion.Goldfields, 4324);
		addLGA(index++, 0, "Coorow", MRWARegion.Mid_West, 1085);
		addLGA(index++, 0, "Corrigin", MRWARegion.Wheatbelt, 1099);
		addLGA(index++, 0, "Cranbrook", MRWARegion.Great_Southern, 1101);
		addLGA(index++, 0, "Cuballing", MRWARegion.Wheatbelt, 878);
		addLGA(index++, 0, "Cue", MRWARegion.Mid_West, 298);
		addLGA(index++, 0, "Cunderdin", MRWARegion.Wheatbelt, 1302);
		addLGA(index++, 0, "Dalwallinu", MRWARegion.Wheatbelt, 1295);
		addLGA(index++, 0, "Dandaragan", MRWARegion.Wheatbelt, 3325);
		addLGA(index++, 0, "Dardanup", MRWARegion.South_West, 13791);
		addLGA(index++, 0, "Denmark", MRWARegion.Great_Southern, 5748);
		addLGA(index++, 0, "Derby-West Kimberley", MRWARegion.Kimberley, 10047);
		addLGA(index++, 0, "Donnybrook-Balingup", MRWARegion.South_West, 5753);
		addLGA(index++, 0, "Dowerin", MRWARegion.Wheatbelt, 672);
		addLGA(index++, 0, "Dumbleyung", MRWARegion.Wheatbelt, 608);
		addLGA(index++, 0, "Dundas", MRWARegion.Goldfields, 1182);
		addLGA(index++, 0, "East Pilbara", MRWARegion.Pilbara, 12960);
		addLGA(index++, 0, "Esperance", MRWARegion.Goldfields, 14242);
		addLGA(index++, 0, "Exmouth", MRWARegion.Gascoyne, 2570);
		addLGA(index++, 0, "Gingin", MRWARegion.Wheatbelt, 5248);
		addLGA(index++, 0, "Gnowangerup", MRWARegion.Great_Southern, 1303);
		addLGA(index++, 0, "Goomalling", MRWARegion.Wheatbelt, 976);
		addLGA(index++, 0, "Greater Geraldton", MRWARegion.Mid_West, 40448);
		addLGA(index++, 0, "Halls Creek", MRWARegion.Kimberley, 3940);
		addLGA(index++, 0, "Harvey", MRWARegion.South_West, 25924);
		addLGA(index++, 0, "Irwin", MRWARegion.Mid_West, 3780);
		addLGA(index++, 0, "Jerramungup", MRWARegion.Great_Southern, 1085);
		addLGA(index++, 0, "Kalgoorlie-Boulder", MRWARegion.Goldfields, 33763);
		addLGA(index++, 0, "Karratha", MRWARegion.Pilbara, 25907);
		addLGA(index++, 0, "Katanning", MRWARegion.Great_Southern, 4407);
		addLGA(index++, 0, "Kellerberrin", MRWARegion.Wheatbelt, 1227);
		addLGA(index++, 0, "Kent", MRWARegion.Great_Southern, 528);
		addLGA(index++, 0, "Kojonup", MRWARegion.Great_Southern, 2022);
		addLGA(index++, 0, "Kondinin", MRWARegion.Wheatbelt, 1042);
		addLGA(index++, 0, "Koorda", MRWARegion.Wheatbelt, 431);
		addLGA(index++, 0, "Kulin", MRWARegion.Wheatbelt, 834);
		addLGA(index++, 0, "Lake Grace", MRWARegion.Wheatbelt, 1370);
		addLGA(index++, 0, "Laverton", MRWARegion.Goldfields, 1357);
		addLGA(index++, 0, "Leonora", MRWARegion.Goldfields, 2764);
		addLGA(index++, 0, "Mandurah", MRWARegion.Peel, 80683);
		addLGA(index++, 0, "Manjimup", MRWARegion.South_West, 9427);
		addLGA(index++, 0, "Meekatharra", MRWARegion.Mid_West, 1521);
		addLGA(index++, 0, "Menzies", MRWARegion.Goldfields, 422);
		addLGA(index++, 0, "Merredin", MRWARegion.Wheatbelt, 3300);
		addLGA(index++, 0, "Mingenew", MRWARegion.Mid_West, 486);
		addLGA(index++, 0, "Moora", MRWARegion.Wheatbelt, 2535);
		addLGA(index++, 0, "Morawa", MRWARegion.Mid_West, 906);
		addLGA(index++, 0, "Mount Magnet", MRWARegion.Mid_West, 711);
		addLGA(index++, 0, "Mount Marshall", MRWARegion.Wheatbelt, 471);
		addLGA(index++, 0, "Mukinbudin", MRWARegion.Wheatbelt, 491);
		addLGA(index++, 0, "Murchison", MRWARegion.Mid_West, 127);
		addLGA(index++, 0, "Murray", MRWARegion.Peel, 16304);
		addLGA(index++, 0, "Nannup", MRWARegion.South_West, 1316);
		addLGA(index++, 0, "Narembeen", MRWARegion.Wheatbelt, 810);
		addLGA(index++, 0, "Narrogin", MRWARegion.Wheatbelt, 4430);
		addLGA(index++, 0, "Narrogin", MRWARegion.Wheatbelt, 884);
		addLGA(index++, 0, "Ngaanyatjarraku", MRWARegion.Goldfields, 1543);
		addLGA(index++, 0, "Northam", MRWARegion.Wheatbelt, 11730);
		addLGA(index++, 0, "Northampton", MRWARegion.Mid_West, 3379);
		addLGA(index++, 0, "Nungarin", MRWARegion.Wheatbelt, 228);
		addLGA(index++, 0, "Perenjori", MRWARegion.Mid_West, 924);
		addLGA(index++, 0, "Pingelly", MRWARegion.Wheatbelt, 1195);
		addLGA(index++, 0, "Plantagenet", MRWARegion.Great_Southern, 5182);
		addLGA(index++, 0, "Port Hedland", MRWARegion.Pilbara, 16472);
		addLGA(index++, 0, "Quairading", MRWARegion.Wheatbelt, 1094);
		addLGA(index++, 0, "Ravensthorpe", MRWARegion.Goldfields, 2288);
		addLGA(index++, 0, "Sandstone", MRWARegion.Mid_West, 116);
		addLGA(index++, 0, "Serpentine-Jarrahdale", MRWARegion.Peel, 21162);
		addLGA(index++, 0, "Shark Bay", MRWARegion.Gascoyne, 928);
		addLGA(index++, 0, "Tammin", MRWARegion.Wheatbelt, 401);
		addLGA(index++, 0, "Three Springs", MRWARegion.Mid_West, 632);
		addLGA(index++, 0, "Toodyay", MRWARegion.Wheatbelt, 4886);
		addLGA(index++, 0, "Trayning", MRWARegion.Wheatbelt, 342);
		addLGA(index++, 0, "Upper Gascoyne", MRWARegion.Gascoyne, 262);
		addLGA(index++, 0, "Victoria Plains", MRWARegion.Wheatbelt, 921);
		addLGA(index++, 0, "Wagin", MRWARegion.Wheatbelt, 1975);
		addLGA(index++, 0, "Wandering", MRWARegion.Wheatbelt, 438);
		addLGA(index++, 0, "Waroona", MRWARegion.Peel, 3843);
		addLGA(index++, 0, "West Arthur", MRWARegion.Wheatbelt, 887);
		addLGA(index++, 0, "Westonia", MRWARegion.Wheatbelt, 272);
		addLGA(index++, 0, "Wickepin", MRWARegion.Wheatbelt, 750);
		addLGA(index++, 0, "Williams", MRWARegion.Wheatbelt, 928);
		addLGA(index++, 0, "Wiluna", MRWARegion.Mid_West, 1279);
		addLGA(index++, 0, "Wongan-Ballidu", MRWARegion.Wheatbelt, 1586);
		addLGA(index++, 0, "Woodanilling", MRWARegion.Great_Southern, 429);
		addLGA(index++, 0, "Wyalkatchem", MRWARegion.Wheatbelt, 519);
		addLGA(index++, 0, "Wyndham-East Kimberley", MRWARegion.Kimberley, 8652);
		addLGA(index++, 0, "Yalgoo", MRWARegion.Mid_West, 445);
		addLGA(index++, 0, "Yilgarn", MRWARegion.Wheatbelt, 1698);
		addLGA(index++, 0, "York", MRWARegion.Wheatbelt, 3581);
		// Every entry from here to the end uses the Metro region, number 10.
		addLGA(index++, 0, "Armadale", MRWARegion.Metro, 73725);
		addLGA(index++, 0, "Bassendean", MRWARegion.Metro, 15923);
		addLGA(index++, 0, "Bayswater", MRWARegion.Metro, 69493);
		addLGA(index++, 0, "Belmont", MRWARegion.Metro, 40083);
		addLGA(index++, 0, "Cambridge", MRWARegion.Metro, 27997);
		addLGA(index++, 0, "Canning", MRWARegion.Metro, 96356);
		addLGA(index++, 0, "Claremont", MRWARegion.Metro, 10359);
		addLGA(index++, 0, "Cockburn", MRWARegion.Metro, 103351);
		addLGA(index++, 0, "Cottesloe", MRWARegion.Metro, 8572);
		addLGA(index++, 0, "East Fremantle", MRWARegion.Metro, 7736);
		addLGA(index++, 0, "Fremantle", MRWARegion.Metro, 30321);
		addLGA(index++, 0, "Gosnells", MRWARegion.Metro, 121252);
		addLGA(index++, 0, "Joondalup", MRWARegion.Metro, 167623);
		addLGA(index++, 0, "Kalamunda", MRWARegion.Metro, 59716);
		addLGA(index++, 0, "Kwinana", MRWARegion.Metro, 34413);
		addLGA(index++, 0, "Melville", MRWARegion.Metro, 106335);
		addLGA(index++, 0, "Mosman Park", MRWARegion.Metro, 9506);
		addLGA(index++, 0, "Mundaring", MRWARegion.Metro, 39796);
		addLGA(index++, 0, "Nedlands", MRWARegion.Metro, 22918);
		addLGA(index++, 0, "Peppermint Grove", MRWARegion.Metro, 1681);
		addLGA(index++, 0, "Perth", MRWARegion.Metro, 20285);
		addLGA(index++, 0, "Rockingham", MRWARegion.Metro, 120859);
		addLGA(index++, 0, "South Perth", MRWARegion.Metro, 46113);
		addLGA(index++, 0, "Stirling", MRWARegion.Metro, 223317);
		addLGA(index++, 0, "Subiaco", MRWARegion.Metro, 19693);
		addLGA(index++, 0, "Swan", MRWARegion.Metro, 124782);
		addLGA(index++, 0, "Victoria Park", MRWARegion.Metro, 37682);
		addLGA(index++, 0, "Vincent", MRWARegion.Metro, 36692);
		addLGA(index++, 0, "Wanneroo", MRWARegion.Metro, 178438);
	}

	/**
	 * Stores the LGA at slot index - 1 and converts the enum region to its 1-based number. For
	 * example, Albany (index 1, Great_Southern) lands in lgas[0] with region 1. The asgc argument
	 * passes straight through, and every caller here gives 0.
	 */
	private void addLGA(int index, int asgc, String name, MRWARegion region, int pop2013)
	{
		lgas[index - 1] = new LGA(this, 0, index, name, 1 + region.ordinal(), AUSStates.wa, asgc, null);
		// Records the population against the year passed alongside it, with every other statistic
		// set to zero. It runs on the object that the line above just stored.
		lgas[index - 1].setupStatistics(pop2013, 2013, 0.0, 0.0, 0.0, 0.0, 0.0, 0);
	}


	@Override
	public String getStateCode()
	{
		// Uses the same AUSStates constant that each LGA is built with.
		return AUSStates.wa.getId();
	}

	@Override
	public int numberOfRegionalLevels()
	{
		// Matches the two levels that the switches below handle: 0 for LGAs and 1 for regions.
		return 2;
	}

	@Override
	public int getPrimaryRegionalLevel()
	{
		// The LGA table at level 0 is the primary level.
		return 0;
	}

	@Override
	public String getRegionLevelName(int levelIndex)
	{
		switch(levelIndex)
		{
		case 0:
			return "LGA";
		case 1:
			return "Region";
		// A level other than 0 or 1 yields null rather than an exception.
		default:
			return null;
		}
	}

	@Override
	public int getNumberOfRegions(int levelIndex)
	{
		switch(levelIndex)
		{
		case 0:
			// Counts array slots (138), not filled entries; the constructor fills all of them.
			return lgas.length;
		case 1:
			// Ten, one per enum constant.
			return regions.length;
		default:
			return 0;
		}
	}

	@Override
	public String getRegionLevelNameForDisplay(RegionDefinition rd)
	{
		// Only level 1 gets a display name ("Region"). LGA definitions at level 0 get null.
		if(rd.getLevelIndex() > 0)
			return getRegionLevelName(rd.getLevelIndex());
		return null;
	}

	@Override
	public RegionDefinition getDefinition(int levelIndex, int regionIndex)
	{
		// Region indices are 1-based. An index of 0, or one above the level's count, throws
		// ArrayIndexOutOfBoundsException, whereas an unknown level returns null.
		switch(levelIndex)
		{
		case 0:
			// Returns the same stored object on every call.
			return lgas[regionIndex - 1];
		case 1:
			// Creates a new definition each time, so two lookups of the same region give distinct
			// objects.
			return regions[regionIndex - 1].createRegionDefinition(this);
		default:
			return null;
		}
	}

	/**
	 * Because the constructor is private, region-level definitions are created only through
	 * MRWARegion.createRegionDefinition.
	 */
	public static class MRWARegionDefinition extends RegionDefinition
	{
		private MRWARegionDefinition(MRWARegionalHierarchy hier, int regionIndex, String name)
		{
			// Passes level 1 to the inherited setup so these definitions report the region level.
			// The regionIndex argument arrives as 1 + ordinal, matching the region numbers stored
			// in each LGA.
			super.setup(hier, 1, regionIndex, name, -1);
		}
	}
}
