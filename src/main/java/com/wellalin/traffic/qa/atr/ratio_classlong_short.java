package com.wellalin.traffic.qa.atr;

/**
 * Class ratio - long combinations to other trucks
 */
public class ratio_classlong_short extends ratio_two_classes
{
	public ratio_classlong_short()
	{
		// Classes 10 to 13 are compared with classes 4 to 9, shown as long combinations against
		// other trucks.
		super(10, 13, 4, 9, "long combinations", "other trucks", QCBenchmarkParamEnum.lngshorttruckratio);
	}
}
