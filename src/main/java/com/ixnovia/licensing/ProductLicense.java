/*
 * STAND-IN: part of a stand-in for the maker's licence library, which cannot be had here.
 * It ALWAYS REFUSES: validate() throws a LicenseException, because no licence can be verified
 * here. Nothing in it, no setting, date or entry, makes validate() pass.
 */
package com.ixnovia.licensing;

import java.util.Properties;

/**
 * The licence of one product as read from a LicenseFile: the company and owner it is issued to,
 * its modules and its other properties (limits, allowed file formats).
 */
public class ProductLicense {

	/**
	 * Matched against keys with the product prefix already removed, e.g. "module.x" from
	 * "wn3.module.x".
	 */
	private static final String MODULE_PREFIX = "module.";

	private final String product;
	private final Properties entries;

	/**
	 * A licensed module and its value, such as "true".
	 */
	public static class Module {
		private final String id;
		private final String value;

		Module(String id, String value) {
			this.id = id;
			this.value = value;
		}

		public String getId() {
			return id;
		}

		public String getValue() {
			return value;
		}
	}

	ProductLicense(String product, Properties entries) {
		this.product = product;
		// The Properties is kept as given. LicenseFile builds a new one for each call, so two
		// licences share no entries.
		this.entries = entries;
	}

	public String getCompany() {
		return entries.getProperty("company");
	}

	public String getCompanyId() {
		return entries.getProperty("companyid");
	}

	public String getOwner() {
		return entries.getProperty("owner");
	}

	/**
	 * @return the licensed product's name, or its id when the file names none
	 */
	public String getName() {
		return entries.getProperty("name", product);
	}

	/**
	 * @return the value of the named property, or null when the licence has none
	 */
	public String getProperty(String name) {
		return entries.getProperty(name);
	}

	/**
	 * @return the named module, or null when the licence does not list it
	 */
	public Module getModule(String id) {
		String value = entries.getProperty(MODULE_PREFIX + id);
		// A new Module is made on each call. The value is passed on as read; nothing checks that
		// it is "true".
		return value == null ? null : new Module(id, value);
	}

	/**
	 * Verifies the licence. The verifier of the maker's licence library is not available here, so
	 * this always refuses.
	 * @throws LicenseException always
	 */
	public void validate() throws LicenseException {
		// No entry or setting changes this, and the method never returns normally, so callers must
		// treat the licence as refused.
		throw new LicenseException("The licence for " + getName() + " cannot be verified here: this build has no licence verifier, so the licence is refused");
	}
}
