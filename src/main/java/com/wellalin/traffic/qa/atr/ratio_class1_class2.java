package com.wellalin.traffic.qa.atr;

/**
 * Class Ratio - class 1 to class 2
 */
public class ratio_class1_class2 extends ratio_two_classes
{
	public ratio_class1_class2()
	{
		// Ratio of class 1 to class 2, labeled as motorcycles to cars.
		super(1, 2, "motorcycles", "cars", QCBenchmarkParamEnum.mcyclecarratio);
	}
}
