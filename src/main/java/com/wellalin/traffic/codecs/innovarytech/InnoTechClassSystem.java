/*
 * Lists the classes that can appear in these spreadsheets, each with the names it may be found
 * under and a hpmsvehsumpbp_id.
 */
package com.wellalin.traffic.codecs.innovarytech;

public enum InnoTechClassSystem implements ClassSystemElement {
	// the internal names must match the tabs in the Excel file
	Car(+2, "Cars","Light","Lights","Light Vehicle"),
	Truck(+5, "Trucks","Heavy","Heavies","Heavy Truck"),
	Bus(4, "Buses"),
	HeavyRigid(5, "Heavy Rigid"),
	HeavyArticulated(6, "Heavy Articulated"),
	Cyclists(8),
	Pedestrians(7);

	private final String[] names;
	public final int hpmsvehsumpbp_id;

	/**
	 * names[0] is always the constant's own name and the extra names follow, so Car gives Car,
	 * Cars, Light, Lights, Light Vehicle.
	 */
	private InnoTechClassSystem(int hpmsvehsumpbp_id,String... n) {
		names=new String[1+(n!=null?n.length:0)];
		names[0]=this.name();
		for(int i=0;i<n.length;i++)names[i+1]=n[i];
		this.hpmsvehsumpbp_id=hpmsvehsumpbp_id;
	}
	/**
	 * Ids follow declaration order, Car 1 to Pedestrians 7, so reordering the constants changes
	 * them.
	 */
	@Override
	public int getID() {return this.ordinal()+1;}

	@Override
	public String getTabName() {return this.name();}
	@Override
	public String[] getAltNames() { return names;}
}
