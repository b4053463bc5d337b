/*
 * Builds links to the product web site and its feeds from the shared service's configuration and
 * license. getSiteRef appends the screen-help base address, then the query parameters s (license
 * name), cid (company id) and vn (version), then the optional d and extra params. The
 * String-returning methods wrap it in a fresh buffer.
 */
package com.wellalin.traffic.tagext;

import bias.security.User;

import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.WimnetWebHelper;
import com.ixnovia.io.rss.RSS2Writer;

public class ProductWebSite {

	public ProductWebSite() {
	}
	
	public static String getHelpPage(User user, String helpid) throws Exception {
		StringBuffer sb = new StringBuffer();
		// For helpid 42 this appends &d=help&helpid=42 after the base query.
		getSiteRef(sb, "help", "helpid="+helpid);
		return sb.toString();

	}


	
	public static String getSiteRef(String dest, String params) throws Exception {
		StringBuffer result = new StringBuffer();
		getSiteRef(result, dest, params);
		return result.toString();
	}
	
	public static void getSiteRef(StringBuffer sb, String dest, String params) throws Exception {
		sb.append(WimnetWebHelper.getWimnetService().getConfiguration().getScreenHelp());
		sb.append("?s="+WimnetWebHelper.getWimnetService().getLicense().getName());
		sb.append("&cid="+WimnetWebHelper.getWimnetService().getLicense().getCompanyId());
		sb.append("&vn="+WimnetWebHelper.getWimnetService().getVersion());
		if (dest != null) sb.append("&d="+dest);
		// params is appended as is after an ampersand, so it must already be a query fragment such
		// as a=1&b=2.
		if (params != null) { sb.append("&"); sb.append(params);}
	}

	
	public static String getRSSNews() throws Exception {
		WimnetWebHelper.getWimnetService().getConfiguration();
		return RSS2Writer.linkURL("Wellalin News Channel", Configuration.getRSSNews(true));
	}

	/**
	 * The Knowledge base search tool OpenSearch definition: link type="application/opensearchdescription+xml"
	 * @return the HTML link element for the search definition
	 */
	public static String getKnowledgeBase() {
		return "<link rel=\"search\" type=\"application/opensearchdescription+xml\" title=\"Wellalin Knowledge Base\" href=\""+WimnetWebHelper.getWimnetService().getConfiguration().getKBSearch()+"\">";	
		
	}
}
