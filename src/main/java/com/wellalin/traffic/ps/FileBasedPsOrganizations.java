/*
 * Keeps organization branding as one properties file per organization id in the configured
 * branding directory, so init must run before any other method. Reads load every
 * OrganizationProperty from a file into a CoBranding. Writes load the file, change one key and
 * store the whole file again. getBrandFile checks ids so that they cannot resolve outside the
 * directory.
 */
package com.wellalin.traffic.ps;

import com.wellalin.traffic.ApplicationCustomizationFactory;
import com.wellalin.traffic.CoBranding;
import com.wellalin.traffic.PropertiesIO;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.common.OrganizationProperty;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class FileBasedPsOrganizations implements PsOrganizations {

	private File brandingDir;

	@Override
	public void init(WimnetServiceImpl service) throws Exception {
		brandingDir = service.getConfiguration().getBrandingDir(); 
	}

	@Override
	public void start() throws Exception {
	}

	@Override
	public void programOptionsSet(ApplicationCustomizationFactory customizations) throws Exception {
	}

	@Override
	public String[] getOrgIDs() {
		//this is an unordered array
		return brandingDir.list();
	}

	/**
	 * Used only when a lookup asks for a default and finds no file. Its id is empty.
	 */
	private CoBranding getDefaultBranding() {
		CoBranding result = new CoBranding("", true);
		result.companyHomepage = "www.examplecorp.example";
		result.companyName = "Examplecorp";
		result.companyLogo_Url = WimnetKeys.RES_DIR + "wellalin-small.png";
		result.companySlogan = "Travel Monitoring Transformed";
		result.twitterUsername = "examplecorp";
		result.companyFavIcon = WimnetKeys.RES_DIR + "wellalin-stripes.ico";
		result.companyLogo_DisplaysName = true;
		result.countryCode = "USA";
		return result;
	}

	@Override
	public CoBranding getOrganizationFromName(String name) {
		// Loads every organization file in turn and compares company names after trimming,
		// ignoring case. The first match wins.
		name = name.trim();
		for (String orgID : getOrgIDs()) {
			CoBranding org = getOrganization(orgID);
			if (org != null && org.companyName.equalsIgnoreCase(name)) {
				return org;
			}
		}
		return null;
	}

	@Override
	public CoBranding getOrganization(String orgID, boolean useDefaultIfNotFound) {
		CoBranding result = getOrganization(orgID);
		if (useDefaultIfNotFound && result == null) {
			result = getDefaultBranding();
		}
		return result;
	}

	public CoBranding getOrganization(String orgID) {
		if (orgID == null) {
			// An empty id resolves to the branding directory itself, which the isFile check
			// rejects, so the result is null.
			orgID = "";
		}

		CoBranding result = null;

		File orgFile;
		try {
			orgFile = getBrandFile(orgID);
		} catch (IOException ex) {
			return null;
		}
		// Unreadable files and load errors are swallowed and give null, which the two-argument
		// overload can replace with the default branding.
		if (orgFile.isFile() && orgFile.exists()) {
			try {
				result = load(orgFile);
			} catch (Exception ex) {
			}
		} 
		return result;
	}

	@Override
	public void setOrganizationProperty(String brandId, String propertyName, String value) throws Exception {
		File brandFile = getBrandFile(brandId);
		// A new id first gets a file holding every property from a fresh CoBranding, then the
		// requested key is changed.
		if (!brandFile.exists()) {
			CoBranding c = new CoBranding(brandId, false);
			save(brandFile, c);
		}
		setProperty(brandFile, propertyName, value);
	}

	@Override
	public boolean removeOrganization(String brandId) throws Exception {
		File brandFile = getBrandFile(brandId);
		return brandFile.delete();
	}

	/**
	 * Throws IOException for an escaping id. getOrganization turns it into null, and the other
	 * callers pass it on.
	 */
	private File getBrandFile(String brandId) throws IOException {
		File result = new File(brandingDir, brandId);
		String base = brandingDir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!result.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid organization id: " + brandId);
		}
		return result;
	}

	private CoBranding load(File brandFile) throws Exception {
		Properties p = PropertiesIO.load(brandFile);
		CoBranding result = new CoBranding(brandFile.getName(), false);
		for (OrganizationProperty prop : OrganizationProperty.values()) {
			prop.set(p.getProperty(prop.getId()), result);
		}
		return result;
	}

	private void save(File brandFile, CoBranding org) throws Exception {
		Properties p = new Properties();
		for (OrganizationProperty prop : OrganizationProperty.values()) {
			setProperty(p, prop, prop.getAsString(org));
		}
		PropertiesIO.store(p, brandFile);
	}

	private void setProperty(File brandFile, String field, String value) throws Exception {
		// The field must be an exact OrganizationProperty constant name, or valueOf throws
		// IllegalArgumentException.
		OrganizationProperty f = OrganizationProperty.valueOf(field);
		Properties p = PropertiesIO.load(brandFile);
		setProperty(p, f, value);
		PropertiesIO.store(p, brandFile);
	}

	private static void setProperty(Properties p, OrganizationProperty field, Object value) {
		// A null value is stored as an empty string, because Properties cannot hold null.
		if (value != null) {
			p.setProperty(field.name(), value.toString());
		} else {
			p.setProperty(field.name(), "");
		}
	}

}
