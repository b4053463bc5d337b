/*
 * Maps each supported download file type to its mime identifier, label number, optional icon,
 * image/document/binary flags and the file extensions it accepts. The static lookups find a type
 * from a constant name, a file name, an extension or a mime identifier. The extension and mime
 * lookups scan the constants in declaration order and return the first match, so the order of the
 * constants decides ties.
 */
package com.wellalin.traffic.actions.download;

import com.wellalin.traffic.common.NameDescriptionInterface;

public enum MimeInfo implements NameDescriptionInterface {
	MIME_ZIP		("application/x-zip-compressed",		2004,	null,		false,		false,		true, 	"zip"),
	MIME_KML		("application/vnd.google-earth.kml+xml",2003,	"geotag_16.gif", false, 	false,		false, 	"kml"),
	MIME_KMZ		("application/vnd.google-earth.kmz",	2003,	"geotag_16.gif", false, 	false,		true, 	"kmz"),
	MIME_PDF		("application/pdf",						2005,	null,		false,		true,		true, 	"pdf"),
	MIME_XPS		("application/vnd.ms-xpsdocument",		-1, 	null,		false,		true,		true, 	"xps"),
	MIME_DBF		("application/dbase",					-1, 	null,		false,		false,		true, 	"dbf"),
	MIME_DOC		("application/msword",					1999,	null,		false,		true,		true, 	"doc", "docx", "docm"),
	MIME_XLS		("application/vnd.ms-excel",			2000,	null,		false,		true,		true, 	"xls", "xlsm", "xlsb"),
	MIME_XLSX		("application/vnd.ms-excel",			2000,	null,		false,		true,		true, 	"xlsx", "xlsm", "xlsb"),
	MIME_PPT		("application/vnd.ms-powerpoint",		2000,	null,		false,		true,		true, 	"ppt", "pptx", "pptm"),
	MIME_ACC		("application/msaccess",				2001,	null,		false,		false,		true, 	"mdb"),
	MIME_HTML		("text/html",							2002,	null,		false,		true,		false, 	"html", "htm"),
	MIME_XML		("text/xml",							2006,	null,		false,		false,		false, 	"xml"),
	MIME_JSON		("application/json",					2071,	null,		false,		false,		false, 	"json"),
	MIME_CSV		("text/csv",							2007,	null,		false,		false,		false, 	"csv"),
	MIME_TXT		("text/plain",							-1, 	"download.gif",		false,		false,		false, "txt", "prn"),
	MIME_JPG		("image/jpeg",							-1, 	null, 		true,		false,		true, 	"jpg", "jpeg"),
	MIME_MP4		("video/mp4",							-1, 	null,		false,		false,		true, 	"mp4"),
	MIME_AVI		("video/x-msvideo",						-1, 	null,		false,		false,		true, 	"avi"),
	MIME_WMV		("video/x-ms-wmv",						-1, 	null,		false,		false,		true,	"wmv"),
	MIME_PNG		("image/png",							-1, 	null,		true,		false,		true,	"png"),
	MIME_TIF		("image/tiff",							-1, 	null,		true,		false,		true, 	"tif", "tiff"),
	MIME_CSS		("text/css",							-1, 	null,		false,		false,		false, 	"css"),
	MIME_VCARD		("text/vcard",							-1, 	null,		false,		false,		false, 	"ics"),
	MIME_BAT		("application/x-bat",					2008,	null,		false,		false,		false, 	"bat"),
	MIME_PAU		("application/vnd.tai-pauscript",		1554,	"pau_btn.png",		false,		false,		false,"pau"),
	MIME_SHP		("application/x-zipped-shp",			1107,	"shp_file_download.png", false,		true,		true,	"zip"),
	MIME_DG2K		("application/dg2k2",					1532,	null,		false,		false,		true,  "dgp"),
	MIME_UNKNOWN	("application/unknown",					2009,	null,		false,		false,		true,		"dat");

	private int labelId;
	private String icon;
	private boolean isBinary;
	private String id;
	public final boolean isImage;
	public final boolean isDocument;

	private String[] allExt;
	private String ext;

	private MimeInfo(String id, int labelId, String icon, boolean isImage, boolean isDocument, boolean isBinary, String... ext) {
		this.id = id;
		this.labelId = labelId;
		this.icon = icon;
		this.isBinary = isBinary;
		// The first extension given is the primary one, returned by both getDescription and
		// getExtension; every constant supplies at least one, since an empty list would fail here.
		this.ext = ext[0];
		this.allExt = ext;
		this.isImage = isImage;
		this.isDocument= isDocument;
	}

	/** Mime type that servlet webapp thinks this is. For internal use. */
	@Override
	public String getId() {
		return id;
	}
	@Override
	public String getDescription() {
		return ext;
	}
	public int getLabelID() {
		return labelId;
	}
	public String getIcon() { return icon; 	}
	@Override
	public String toString() {
		// Printing or concatenating a constant yields its mime identifier, not its enum name.
		return getId();
	}
	/** @return true if this is one of the binary file types */
	public boolean isBinary() {
		return isBinary;
	}
	public String getExtension() {
		return ext;
	}
	public boolean matchExt(String extLowerCase) {
		for (String extension : allExt) {
			// Matching uses endsWith rather than equality, and the argument must already be lower
			// case. For example, "shtml" matches MIME_HTML through "html".
			if (extLowerCase.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}
	
	// --------------------------------------
	static public MimeInfo fromName(String name) {
		// Expects the enum constant name such as "MIME_PDF", not a mime identifier; valueOf throws
		// IllegalArgumentException for any other text.
		return MimeInfo.valueOf(name);
	}
	/** Identify file type of this file by its extension */ 
	static public MimeInfo fromFilename(String fileName) {
		// Index 1 of the split result holds the extension; when it is null, fromExtension falls
		// back to MIME_CSV.
		String[] nameExt = DownloadableItem.splitNameAndExt(fileName);
		return MimeInfo.fromExtension(nameExt[1]);
	}

	static public MimeInfo fromExtension(String extension) {
		if (extension==null) return MIME_CSV; // (Default for unknown file type, if no extension was given.)
		extension = extension.toLowerCase();
		for (MimeInfo mi : MimeInfo.values()) {
			// Declaration order matters for overlaps: "xlsm" is claimed by MIME_XLS before
			// MIME_XLSX is checked, and "zip" always yields MIME_ZIP, never MIME_SHP.
			if (mi.matchExt(extension)) return mi;
		}
		// An extension that matches no constant yields MIME_UNKNOWN rather than null.
		return MIME_UNKNOWN;
	}
	/** Identify file type using mime identifier string like "application/zip" */ 
	static public MimeInfo fromID(String ID) {
		if (ID==null) return MIME_CSV; // (Default for unknown file type, if no mime identifier was given.)
		ID = ID.toLowerCase();
		for (MimeInfo mi : MimeInfo.values()) {
			// This is an exact comparison against the lower-cased input. MIME_XLS and MIME_XLSX
			// share the identifier "application/vnd.ms-excel", so that identifier always returns
			// MIME_XLS.
			if (mi.id.equals(ID)) return mi;
		}
		return MIME_UNKNOWN;
	}
}
