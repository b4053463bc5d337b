package com.ixnovia.io.rss;

import com.ixnovia.io.StringTool;

/**
 * RSS 2.0 helpers.
 */
public final class RSS2Writer {

	private RSS2Writer() {
	}

	/**
	 * The HTML link element that announces an RSS 2.0 feed to browsers and feed readers, for
	 * the page head.
	 */
	public static String linkURL(String title, String url) {
		// Title and URL are both escaped, so a quote or ampersand in them cannot end the attribute
		// value early.
		return "<link rel=\"alternate\" type=\"application/rss+xml\" title=\"" + StringTool.toXML(title)
				+ "\" href=\"" + StringTool.toXML(url) + "\">";
	}
}
