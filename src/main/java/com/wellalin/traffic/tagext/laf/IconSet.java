/*
 * Fixed set of eight named icon categories.
 */
package com.wellalin.traffic.tagext.laf;

public enum IconSet
{
	 city,
	 dataloader,
	 qcprocess,
	 region,
	 report,
	 route,
	 station,
	 stationgroup;
}
