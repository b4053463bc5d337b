package com.wellalin.traffic.filters;

/**
 * The delimited vehicle writer without the channel and direction columns; a "printdirandchannel"
 * property still overrides this default.
 */
public class VehicleDelimitedBasicWriter
    extends
    VehicleDelimitedWriter
{
	public VehicleDelimitedBasicWriter( )
	{
		// This sets the default only; a printdirandchannel property can still override it.
		options.printDirAndChannel = false;
	}
}
