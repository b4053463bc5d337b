/*
 * Passes class ranges 14 to 15 and 1 to 13, their labels and the errorratio benchmark to
 * ratio_two_classes, which performs the comparison.
 */
package com.wellalin.traffic.qa.atr;

public class errorratio extends ratio_two_classes
{

	public errorratio()
	{
		super(14,15,1,13,"error classes","all other vehicles",QCBenchmarkParamEnum.errorratio);
	}
	
	
	public void getAlgorithm(AlgorithmInfo result)
	{
		result.addSingleQCRef(QCBenchmarkParamEnum.errorratio); 
		
		result.lines.add("This check is made on the full day of data");
		result.lines.add("Error classes for FHWA Scheme F are Class 14 and 15");	
	}
}
