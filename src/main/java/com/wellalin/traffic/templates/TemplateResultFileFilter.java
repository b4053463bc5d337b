/*
 * Accepts only directories whose names start with "rep_", the prefix execute gives each result.
 */
package com.wellalin.traffic.templates;

import java.io.File;
import java.io.FileFilter;

class TemplateResultFileFilter implements FileFilter {
	public TemplateResultFileFilter() {
	}

	public boolean accept(File f) {
		return f.isDirectory() && f.getName().startsWith("rep_");
	}
}
