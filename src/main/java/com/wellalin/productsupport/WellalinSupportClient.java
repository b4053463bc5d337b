package com.wellalin.productsupport;

import bias.app.BIASConfiguration;
import bias.security.User;

import com.ixnovia.licensing.ProductLicense;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds the links into the online support site for this installation. Each link goes to the
 * help gateway (the setting wellalin.help.url, else SupportUrl.HELP_GATEWAY_PAGE) and names the
 * product (s), the licensed company (cid), the version (vn), the page wanted (d) and, when one is
 * given, the user (u).
 */
public class WellalinSupportClient {

	private final ProductLicense license;
	private final String version;

	/**
	 * @param license the installation's licence, or null when it has none
	 */
	public WellalinSupportClient(ProductLicense license, String version) {
		this.license = license;
		this.version = version;
	}

	/**
	 * @param user may be null
	 * @return the link to the customer's home page on the support site
	 */
	public String getCustomerHome(User user) {
		return link("customerhome", user);
	}

	/**
	 * @param user may be null
	 * @return the link to the technical notes on the support site
	 */
	public String getTechnicalNotes(User user) {
		return link("technotes", user);
	}

	private String link(String page, User user) {
		StringBuilder sb = new StringBuilder(BIASConfiguration.getProperty("wellalin.help.url", SupportUrl.HELP_GATEWAY_PAGE));
		// A gateway that already has a query string gets the parameters after '&', else after '?';
		// e.g. {gateway}?x=1 becomes {gateway}?x=1&vn=...
		sb.append(sb.indexOf("?") < 0 ? '?' : '&');
		// Without a licence, s and cid are left out and the link names only the version, page and
		// user.
		if (license != null) {
			param(sb, "s", license.getName());
			param(sb, "cid", license.getCompanyId());
		}
		param(sb, "vn", version);
		param(sb, "d", page);
		if (user != null) {
			param(sb, "u", user.getName());
		}
		// Every param ends with '&', and d is always given, so this cuts the '&' after the last
		// parameter.
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	private static void param(StringBuilder sb, String name, String value) {
		// Null values are left out. Only the value is URL-encoded, as UTF-8; the names are fixed
		// and need no encoding.
		if (value != null) {
			sb.append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8)).append('&');
		}
	}
}
