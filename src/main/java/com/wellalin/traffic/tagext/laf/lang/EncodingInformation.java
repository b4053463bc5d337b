/*
 * Pairs the character set used for JSP responses with the one used in HTML meta tags. fromMeta
 * finds a constant by exact, case-sensitive match of its meta charset and returns null when none
 * matches.
 */
package com.wellalin.traffic.tagext.laf.lang;

public enum EncodingInformation
{
	ISO8859_1("ISO-8859-1", "ISO-8859-1"),
	UTF_8("UTF-8", "UTF-8"),
	UTF_16("UTF-16", "UTF-16");

	public final String jspResponseContentTypeCharSet,
		    htmlMetaContentTypeCharSet;

	// construction
	private EncodingInformation(String jsp, String meta)
	{
		this.jspResponseContentTypeCharSet = jsp;
		this.htmlMetaContentTypeCharSet = meta;
	}

	public static EncodingInformation fromMeta(String metaCharset)
	{
		for (EncodingInformation enc : EncodingInformation.values())
		{
			if (enc.htmlMetaContentTypeCharSet.equals(metaCharset))
				return enc;
		}
		return null;
	}
}
