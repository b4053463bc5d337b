package bias.app;

/**
 * An application of the framework as the web tier sees it: its name, description and URL, and the
 * configuration it runs with. Its settings are app.{name}.description and app.{name}.url.
 */
public class PlainApplication {
	private final String name;

	public PlainApplication(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		// Read at every call, so a newly read configuration takes effect. Without the setting, the
		// name is the description.
		return BIASConfiguration.getProperty("app." + name + ".description", name);
	}

	public String getUrl() {
		return BIASConfiguration.getProperty("app." + name + ".url");
	}

	public BIASConfiguration getConfiguration() {
		// The same configuration for every application; it throws before init.
		return BIAS.getConfiguration();
	}

	@Override
	public String toString() {
		return name;
	}
}
