package com.wellalin.productsupport;

/**
 * Addresses of the product's online help and support.
 */
public final class SupportUrl {

	/**
	 * The help gateway used when the setting wellalin.help.url is not given: a placeholder
	 * address (the reserved .example domain); each installation points wellalin.help.url at the
	 * help site it uses. Pages are addressed below it, e.g. {gateway}frames.html, and queries go to
	 * it, e.g. {gateway}?d=help.
	 */
	public static final String HELP_GATEWAY_PAGE = "https://support.example/help/";

	/**
	 * No instances; the class only holds the address constant.
	 */
	private SupportUrl() {
	}
}
