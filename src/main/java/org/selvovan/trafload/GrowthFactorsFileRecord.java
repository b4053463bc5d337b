package org.selvovan.trafload;

// Simple "struct" bean holding one record of the GrowthFactors txt file.
class GrowthFactorsFileRecord
{
	String blockId;
	String siteId;
	String siteName;
	int vehclass;
	int direction;
	int modeltypenumber;
	String modeltypeabbr;
	int inputtype;
	double rateparameter;
}
