package com.wellalin.traffic.common;

public enum LevelOfService
{
	A(167),
	B(100),
	C(67),
	D(50),
	E(38),
	F(0);

	/** the average spacing in meters */
	public final int averageSpacingM;

	LevelOfService(int spacingM)
	{
		this.averageSpacingM = spacingM;
	}
}
