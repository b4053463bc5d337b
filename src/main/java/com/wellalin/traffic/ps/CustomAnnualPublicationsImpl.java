/*
 * Stores each published property definition as a plain-text file in a home directory, and the file
 * name is the definition id. register writes seven lines in a fixed order and loadDefinition reads
 * them back in the same order, so the two must change together. getDefFile resolves every key, and
 * it rejects keys whose canonical path leaves the home directory.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.common.MeasurementUnits;
import com.wellalin.traffic.publish.PublishedPropertyDefinition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

class CustomAnnualPublicationsImpl implements PsPublications.CustomAnnualPublications {
	
	private File homeDir;

	public CustomAnnualPublicationsImpl(File homeDir) {
		this.homeDir = homeDir;
	}
	
	@Override
	public List<PublishedPropertyDefinition> getAllDefinitions() throws Exception {
		List<PublishedPropertyDefinition> result = new ArrayList<PublishedPropertyDefinition>();
		// Every regular file counts as a definition. An exception from one malformed file aborts
		// the whole listing.
		for (File f : homeDir.listFiles()) {
			if (f.isFile()) {
				PublishedPropertyDefinition def = loadDefinition(f);
				result.add(def);
			} 
		}
		return result;
	}

	@Override
	public PublishedPropertyDefinition getDefinition(String key) throws Exception {
		return loadDefinition(getDefFile(key));
	}
	
	private PublishedPropertyDefinition loadDefinition(File f) throws Exception {
		// The expected line order is description, measurement type, units, int-or-double flag, low
		// value, high value and ad hoc flag.
		BufferedReader br = new BufferedReader(new FileReader(f));
		try {
			String meaning = br.readLine();
			MeasurementUnits.FundamentalUnitType measurement = MeasurementUnits.FundamentalUnitType.valueOf(br.readLine());
			String units = br.readLine();
			boolean intOrDouble = Boolean.parseBoolean(br.readLine());
			double lowValue = Double.parseDouble(br.readLine());
			double highValue = Double.parseDouble(br.readLine());
			// parseBoolean returns true only for "true", ignoring case. Anything else, including a
			// missing line, reads as false.
			boolean useInAdHocReport = Boolean.parseBoolean(br.readLine());
			PublishedPropertyDefinition result =  PublishedPropertyDefinition.newDef(
					f.getName(), units, intOrDouble, lowValue, highValue, useInAdHocReport, measurement, meaning);
			return result;
		} finally {
			br.close();
		}
		
	}

	@Override
	public void register(User user, PublishedPropertyDefinition def) throws Exception {
		PrintWriter out = new PrintWriter(getDefFile(def.getId()));
		try { 
			// A null description is stored as "Unknown" and null units as an empty line, so a
			// read-back never sees null for these.
			out.println(notNull(def.getDescription(), "Unknown"));
			out.println(def.getBasicMeasurement());
			out.println(notNull(def.getUnits(), ""));
			out.println(def.isIntOrDouble());
			out.println(def.getRange()[0]);
			out.println(def.getRange()[1]);
			out.println(def.useInAdHocSearch());
			out.flush();
		} finally {
			out.close();
		}
	}

	private String notNull(String value, String defaultValue) {
		return value == null ? defaultValue : value;
	}
	
	@Override
	public boolean remove(User user, String key) throws Exception {
		// Returns false when the file is missing or cannot be deleted.
		return getDefFile(key).delete();
	}

	private File getDefFile(String key) {
		File result = new File(homeDir, key);
		try {
			String base = homeDir.getCanonicalPath();
			// The trailing separator stops a sibling with the same prefix from passing. For
			// example, "/defs2/x" does not start with "/defs/". A key such as "../x" is also
			// rejected.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			if (!result.getCanonicalPath().startsWith(base)) {
				throw new IllegalArgumentException("Invalid definition key: " + key);
			}
		} catch (IOException ex) {
			throw new IllegalArgumentException("Invalid definition key: " + key, ex);
		}
		return result;
	}

}
