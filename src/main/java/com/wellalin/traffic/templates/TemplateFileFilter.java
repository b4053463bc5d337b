/*
 * Accepts only directories that contain a def.txt file; plain files and directories without one
 * are rejected.
 */
package com.wellalin.traffic.templates;

import java.io.File;
import java.io.FileFilter;

class TemplateFileFilter implements FileFilter {
	public TemplateFileFilter() {
	}

	public boolean accept(File f) {
		if (f.isDirectory()) {
			File def = new File(f, Template.FILE_DEF);
			return def.exists();
		}
		else {
			return false;
		}
	}
}
