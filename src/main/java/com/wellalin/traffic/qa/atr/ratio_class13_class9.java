package com.wellalin.traffic.qa.atr;

/**
 * Class Ratio - class 13 to class 9
 */
public class ratio_class13_class9 extends ratio_two_classes
{
	public ratio_class13_class9()
	{
		// Ratio of vehicle class 13 to class 9, with its own benchmark.
		super(13, 9, "class 13", "class 9", QCBenchmarkParamEnum.class13class9ratio);
	}
}
