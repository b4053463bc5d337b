/*
 * Lists target vehicle types of two kinds. Named axle configurations carry negative ids, axle and
 * group counts and a text picture. Numbered classes use the short constructor, which gives them
 * zero counts and no picture. hasVehicleClass tells the two kinds apart by the sign of the id.
 */
package com.wellalin.traffic.common;

public enum TargetSteerAxleVehicle implements NameDescriptionInterface
{
	FiveAxleSemi  (-1 , "5 Axle Semi" , 5, 3, "o---oo------oo"),
	SixAxleSemi   (-2 , "6 Axle Semi" , 6, 3, "o---oo-----ooo"),
	SevenAxleMulti(-3 , "7 Axle Multi", 7, 4, "o--oo-----oo-----oo"),
	NineAxleMulti (-4 , "9 Axle Multi", 9, 4, "o--oo-----ooo-----ooo"),

	Class09(9),
	Class10(10),
	Class15(15),
	Class16(16),
	Class17(17);

	private final int    vehId;
	private final String className;
	private final String picture;
	private final int    numAxles;
	private final int    numGroups;

	TargetSteerAxleVehicle(int vc, String className, int naxles, int ngroups, String picture)
	{
		this.vehId = vc;
		this.className = className;
		this.picture   = picture;
		this.numAxles  = naxles;
		this.numGroups = ngroups;
	}

	public String getClassName()
	{
		return this.className;
	}

	public String getPicture()
	{
		return this.picture;
	}

	/**
	 * Example: Class09(9) gets the class name "Class 9", zero axles and groups, and a null
	 * picture.
	 */
	TargetSteerAxleVehicle(int vc)
	{
		this(vc, "Class " + vc, 0, 0, null);
	}

	/**
	 * Matches the constant name, not the numeric id, so "Class09" is found but "9" throws a plain
	 * Exception.
	 */
	public static TargetSteerAxleVehicle fromVehId(String vehId) throws Exception
	{
		for (TargetSteerAxleVehicle veh : values())
		{
			if (veh.name().equals(vehId))
			{
				return veh;
			}
		}

		throw (new Exception("Not found: " + vehId));
	}

	/**
	 * True only for the numbered classes; the configurations with ids -1 to -4 return false.
	 */
	public boolean hasVehicleClass()
	{
		return (this.vehId > 0);
	}

	public int getNumAxles()
	{
		return this.numAxles;
	}

	public int getNumAxleGroups()
	{
		return this.numGroups;
	}

	public int getVehicleClass()
	{
		return this.vehId;
	}

	@Override
	public String getId()
	{
		return this.name();
	}

	@Override
	public String getDescription()
	{
		return getClassName();
	}
}
