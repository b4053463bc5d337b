/*
 * Turns on the optional motorcycle and bicycle classes of the base Ixdalin 94 scheme and leaves
 * crane trucks off. The base class reads these getters when counting classes and, for motorcycles,
 * when classifying two-axle vehicles.
 */
package org.ixdalin.wimnet;

public class ARXClassifier extends IxdalinClassifier
{
	/**
	 * With these defaults the base getNumberOfClasses gives 13 + 1 + 1 + 0 = 15.
	 */
	private boolean useMotorcycles = true;
	private boolean useCranes= false;
	private boolean useBicycles = true;
	public ARXClassifier() {
		setNameDescription(17, "Ixdalin extended", super.getDescription());
		initVehClasses();
	}
	@Override
	public long getGCID() {
		return 1462771861580L;
	}
	
	@Override
	public boolean getUsesMotorcycles() {
		return useMotorcycles;
		
	}

	@Override
	public boolean getUsesCraneTrucks() {
		return useCranes;
	}

	@Override
	public boolean getUsesBicycles() {
		return useBicycles;
	}

	@Override
	public String getDescription(){
		StringBuilder result = new StringBuilder("Ixdalin 94");
		// Example: with the defaults the description reads "Ixdalin 94 + MC + BI".
		if (getUsesMotorcycles()) result.append(" + MC");
		if (getUsesCraneTrucks()) result.append(" + CT");
		if (getUsesBicycles()) result.append(" + BI");
		return result.toString();
	}
	
	
}
