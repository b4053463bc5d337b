/*
 * Lists the files stored for each site. Each constant builds its file name from the location ID,
 * an underscore, its suffix, a dot and its extension, and can resolve that name inside a parent
 * folder. The constant's name serves as its ID, and "suffix extension" serves as its description.
 */
package com.wellalin.traffic.mepdg;

import com.wellalin.traffic.common.NameDescriptionInterface;

import java.io.File;

/**
 * The stored files for a site. Each defines the suffix and extension
 * of its file name.
 */
public enum StoredFilesEnum implements NameDescriptionInterface {
	
	GTI_HTML( "gti", "html" ),
	VCD_HTML( "vcd", "html" ),
	APT_HTML( "apt", "html" ),
	VCD_JSON( "vcd", "json" ),
	MAF_HTML( "maf", "html" ),
	MAF_JSON( "maf", "json" ),
	ALF_HTML( "alf", "html" ),
	ALF_JSON( "alf", "json" ),
	HDF_HTML( "hdf", "html" ),
	HDF_JSON( "hdf", "json" ),
	ERR_HTML( "errors", "html" ),
	DARWIN_XML( "darwin", "xml" ),
	DARWIN_PROJ( "darwinproj", "xml" ),
	DG2002_ALF( "dg2002", "alf" ),
	DG2002_MAF( "dg2002", "maf" ),
	LTPPPLUG_MDB( "ltpp_plugdb", "mdb" ),
	DG2002_TEXT_ZIP( "dg2002text", "zip" ),
	ALL( "all", "dat" );
 
	private String desc;
	
	private final String extension;
	
	private final String suffix;
	
	private StoredFilesEnum( String suf, String ext ) {
		this.suffix = suf;
		this.extension = ext;
		this.desc=suffix + " " + extension;
	}
	
	public String getFilename( int locID) {
		// For GTI_HTML and location 12 this gives "12_gti.html".
		return locID + "_" + suffix + "." + extension;
	}
	
	public File getFile( File parent, int locID ) {
		return new File(parent, getFilename(locID));
	}

	public boolean matches( String fileName ) {
		// Only the ending is checked, so any location prefix matches: "7_dg2002.alf" matches
		// DG2002_ALF but not DG2002_MAF.
		return fileName.endsWith(suffix + "." + extension);
	}

	public String getSuffixUppercase() {
		return suffix.toUpperCase();
	}
	
	@Override
	public String getId() {
		return name();
	}
	
	@Override
	public String getDescription() {
		return desc;
	}
	
}
