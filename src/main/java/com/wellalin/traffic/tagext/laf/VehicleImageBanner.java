/*
 * Abstract base whose single method takes an input file, an output file, a logging position and a
 * vehicle. Each instance carries font name, size and line-spacing options.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.common.Vehicle;

import java.io.File;

public abstract class VehicleImageBanner
{
	public VehicleImageBannerOptions options = new VehicleImageBannerOptions();

	public abstract void addBanner(File inFile, File outfile, LoggingPosition lp, Vehicle vehicle) throws Exception;



	public class VehicleImageBannerOptions
	{
		public String fontName = "Verdana";
		public int fontSize = 12;
		public int lineSpacing = 2;


	}
}
