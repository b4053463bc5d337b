package bias.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The framework's settings, read from its ini file: one "name = value" line per setting; empty
 * lines, lines starting with '#' or ';' and [section] lines are skipped. The settings of the last
 * configuration read are the ones in force, so they are read statically.
 */
public class BIASConfiguration {
	/**
	 * Static: every instance and the static getters share the settings of the configuration last
	 * read.
	 */
	private static Properties properties = new Properties();

	/**
	 * Reads the ini file and makes its settings the ones in force.
	 */
	public BIASConfiguration(File iniFile) throws Exception {
		Properties p = new Properties();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(iniFile), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				// Sections are ignored, so the same name in two sections is one setting.
				if (line.length() == 0 || line.startsWith("#") || line.startsWith(";") || line.startsWith("["))
					continue;
				int eq = line.indexOf('=');
				// Rejects a line without '=' (-1) and one with an empty name (0).
				if (eq < 1)
					throw new Exception(iniFile + ": not a setting: " + line);
				// Splits at the first '=': "a = b=c" gives a = "b=c". A later line of the same
				// name replaces an earlier one.
				p.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		} finally {
			in.close();
		}
		// Put in force only once the whole file parsed, so a failing file leaves the previous
		// settings in force.
		properties = p;
	}

	/**
	 * The setting, or null when it is not set.
	 */
	public static String getProperty(String name) {
		return properties.getProperty(name);
	}

	public static String getProperty(String name, String defaultValue) {
		return properties.getProperty(name, defaultValue);
	}

	/**
	 * Sets a value while the configuration is built, such as a default the servlet container
	 * knows.
	 */
	public void setProperty(String name, String value) {
		// Writes to the shared settings in force, which the next configuration read replaces.
		properties.setProperty(name, value);
	}

	/**
	 * The names of all settings, sorted.
	 */
	public Set<String> propertyNames() {
		// A sorted copy; changing it changes no setting.
		return new TreeSet<String>(properties.stringPropertyNames());
	}

	/**
	 * The URL that a setting gives for an outside server, ending in '/'.
	 *
	 * @param server what the server is, as the error names it
	 * @throws IllegalStateException when the setting is not set
	 */
	public static String getServerUrl(String name, String server) {
		String url = getProperty(name);
		if (url == null || url.trim().isEmpty())
			throw new IllegalStateException("No " + server + " is set: give its URL in the setting " + name);
		url = url.trim();
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * The folder of the web application's pages (bias.presentationdir).
	 */
	public String getPresentationDir() {
		return getProperty("bias.presentationdir");
	}

	/**
	 * The URL that the framework's own pages are served under, ending in '/'
	 * (bias.resourceurl, by default the root).
	 */
	public String getBiasResourceUrl() {
		String result = getProperty("bias.resourceurl", "/");
		return result.endsWith("/") ? result : result + "/";
	}

	/**
	 * The largest file a request may post, in bytes (bias.postedfilesizelimit, 100 MB by default).
	 */
	public long getPostedFileSizeLimit() throws Exception {
		// 104857600 = 100 × 1024 × 1024. A value that is not a number throws
		// NumberFormatException.
		return Long.parseLong(getProperty("bias.postedfilesizelimit", "104857600"));
	}
}
