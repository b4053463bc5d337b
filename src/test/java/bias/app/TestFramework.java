package bias.app;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Starts the framework for tests on fresh tables of the PostgreSQL test database
 * (127.0.0.1:5432/test), with the framework's three data sources pointing there.
 */
public class TestFramework {
	static final String URL = "jdbc:postgresql://127.0.0.1:5432/test";

	public static Application start(File dir) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "root", "");
			Statement st = c.createStatement()) {
			// Every start begins without these tables, so rows from earlier tests never carry
			// over.
			for (String t : new String[] { "bias_users", "bias_userattributes", "bias_groups", "bias_usergroups", "bias_resources",
				"bias_permissions", "bias_topics", "bias_topicprofile", "bias_messages", "bias_messagekeys", "applog" })
				st.execute("DROP TABLE IF EXISTS " + t);
		}
		StringBuilder ini = new StringBuilder();
		// All three data sources point at the same test database.
		for (String alias : new String[] { "logonservice", "messages", "logservice" }) {
			ini.append("database.name.").append(alias).append(" = ").append(URL).append('\n');
			ini.append("database.").append(alias).append(".driver = org.postgresql.Driver\n");
			ini.append("database.").append(alias).append(".username = root\n");
		}
		// RealmTest logs in as admin with this password.
		ini.append("bias.security.adminpassword = secret\n");
		// Stored blobs go into the test's temporary directory.
		ini.append("bias.contman.storeblobsinfiles = ").append(dir.getAbsolutePath()).append('\n');
		File f = new File(dir, "bias.ini");
		Files.writeString(f.toPath(), ini);
		BIAS.init(new BIASConfiguration(f));
		return BIAS.getApplication("testapp");
	}

	/**
	 * Joins a service to the application, as addService does before it starts the service.
	 */
	public static void join(ServiceImplBase service, Application app) {
		// Only the application is set. The service is not started.
		service.setApplication(app);
	}
}
