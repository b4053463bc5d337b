package com.wellalin.traffic.chatlet;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files whose name ends in ".xml", in any case: the vehicle files a live data source
 * folder receives.
 */
public class XMLFileNameFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		if (name == null || !name.toLowerCase().endsWith(".xml"))
			return false;
		// A name that ends in .xml but is a folder is refused; with no folder given, the name
		// alone decides.
		return dir == null || !new File(dir, name).isDirectory();
	}
}
