/*
 * Builds a one-level regional hierarchy of 32 Mexican states, created once in the constructor in
 * alphabetical call order. Each state gets a 1-based region index equal to its position plus one.
 * Level-indexed queries return data only for level 0, and getDefinition turns the 1-based index
 * back into the list's 0-based position.
 */
package gov.mx.traffic;

import com.wellalin.traffic.common.RegionalHierarchy;

import java.util.ArrayList;

public class MxRegionalHierarchy extends RegionalHierarchy {

	/**
	 * Insertion order matters: position i always holds the state whose region index is i+1.
	 */
	private final ArrayList<RegionDefinition> states = new ArrayList<>();
	
	public MxRegionalHierarchy() {
		super();
		
		addState("Aguascalientes");
		addState("Baja California");
		addState("Baja California Sur");
		addState("Campeche");
		addState("Chiapas");
		addState("Chihuahua");
		addState("Ciudad de México");
		addState("Coahuila");
		addState("Colima");
		addState("Durango");
		addState("Guanajuato");
		addState("Guerrero");
		addState("Hidalgo");
		addState("Jalisco");
		addState("México");
		addState("Michoacán");
		addState("Morelos");
		addState("Nayarit");
		addState("Nuevo León");
		addState("Oaxaca");
		addState("Puebla");
		addState("Querétaro");
		addState("Quintana Roo");
		addState("San Luis Potosí");
		addState("Sinaloa");
		addState("Sonora");
		addState("Tabasco");
		addState("Tamaulipas");
		addState("Tlaxcala");
		addState("Veracruz");
		addState("Yucatán");
		addState("Zacatecas");
	}
	
	/**
	 * The index comes from the current size plus one, so the first call gives 1 (Aguascalientes)
	 * and the 32nd gives 32 (Zacatecas); reordering these calls renumbers the states.
	 */
	private void addState(String name) {
		states.add(new MxState(this, name, states.size() + 1));
	}

	@Override
	public String getStateCode() { return "MX"; }

	@Override
	public int numberOfRegionalLevels() { return 1; }

	@Override
	public int getPrimaryRegionalLevel() { return 0; }

	@Override
	public String getRegionLevelName(int levelIndex) {
		// Returns the same name for any levelIndex, including levels that have no regions.
		return "Estado";
	}

	@Override
	public int getNumberOfRegions(int levelIndex) {
		return levelIndex == 0 ? states.size() : 0;
	}

	@Override
	public String getRegionLevelNameForDisplay(RegionDefinition rd) {
		// Every state sits at level 0, so this returns null for all regions actually defined here.
		if (rd.getLevelIndex() > 0)
			return getRegionLevelName(rd.getLevelIndex());
		else
			return null;
	}

	@Override
	public RegionDefinition getDefinition(int levelIndex, int regionIndex) {
		// The regionIndex is 1-based: 1 maps to states.get(0), while 0 or anything above 32 throws
		// IndexOutOfBoundsException.
		return levelIndex == 0 ? states.get(regionIndex - 1) : null;
	}
	
	private class MxState extends RegionalHierarchy.RegionDefinition {

		public MxState(RegionalHierarchy hier, String name, int regionIndex) {
			super();
			// Placed at level 0, the only level, which matches numberOfRegionalLevels() returning
			// 1.
			super.setup(hier, 0, regionIndex, name, -1);				
		}
	}

	
}
