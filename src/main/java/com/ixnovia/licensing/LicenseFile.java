/*
 * STAND-IN: part of a stand-in for the maker's licence library, which cannot be had here.
 * It reads the licence file's entries, but the licences it gives always refuse validation:
 * ProductLicense.validate() throws a LicenseException whatever the file holds.
 */
package com.ixnovia.licensing;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A licence file, read as a properties file whose entries are grouped by product:
 * "&lt;product&gt;.company", "&lt;product&gt;.companyid", "&lt;product&gt;.owner",
 * "&lt;product&gt;.name", "&lt;product&gt;.module.&lt;module id&gt;" and any other
 * "&lt;product&gt;.&lt;property&gt;".
 */
public class LicenseFile {

	private final Properties entries = new Properties();

	public LicenseFile() {
	}

	/**
	 * Reads the licence file, adding its entries to those already read.
	 */
	public void load(String filename) throws IOException {
		// A key read again, by this or a later load, replaces the earlier value.
		try (InputStream in = new FileInputStream(filename)) {
			entries.load(in);
		}
	}

	/**
	 * @param product the product (edition) id, such as "wn3"
	 * @return the entries of that product; they are not verified until ProductLicense.validate()
	 * @throws LicenseException when the file has no entry for the product
	 */
	public ProductLicense getProductLicense(String product) throws LicenseException {
		if (product == null) {
			throw new LicenseException("No product named to look up in the licence file");
		}
		String prefix = product + ".";
		Properties productEntries = new Properties();
		// stringPropertyNames skips any entry whose key or value is not a String.
		for (String key : entries.stringPropertyNames()) {
			if (key.startsWith(prefix)) {
				// The product prefix is cut off, so "wn3.owner" is stored as "owner".
				productEntries.setProperty(key.substring(prefix.length()), entries.getProperty(key));
			}
		}
		// The dot is part of the prefix, so "wn" does not pick up the entries of "wn3".
		if (productEntries.isEmpty()) {
			throw new LicenseException("The licence file holds no licence for " + product);
		}
		return new ProductLicense(product, productEntries);
	}
}
