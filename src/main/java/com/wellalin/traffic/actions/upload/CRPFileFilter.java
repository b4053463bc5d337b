/*
 * Accepts file names ending in crp in any letter case, by upper-casing both sides; the directory
 * argument is ignored.
 */
package com.wellalin.traffic.actions.upload;

import java.io.File;
import java.io.FilenameFilter;

class CRPFileFilter implements FilenameFilter
{

	public boolean accept ( File f, String name )
	{
		return accept( name );
	}

	static public boolean accept ( String name )
	{
		if( name.toUpperCase().endsWith("crp".toUpperCase() ) )
			return true;
		else
			return false;
	}
	
}
