package bias.app;

import com.caldelin.chat.server.ChatServer;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.JdbcManager;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The framework: its configuration, its clock, its data sources, its chat server and the
 * applications it runs.
 *
 * Data sources are configured as database.name.{alias} = {JDBC URL}, with database.{alias}.type
 * (a JdbcManager.DBTYPE name, postgresql by default), .driver, .username, .password,
 * .description and .timeout (milliseconds). The clock runs bias.clock.offset milliseconds ahead
 * of the machine's and keeps local time in bias.clock.timezone (the machine's zone by default).
 */
public class BIAS {
	private static final String DATABASE_KEY = "database.name.";

	private static BIASConfiguration configuration;
	private static Clock clock;
	private static ChatServer chatServer;
	private static final Map<String, Application> applications = new HashMap<String, Application>();

	/**
	 * Starts the framework with a configuration: registers its data sources, sets its clock and
	 * starts its chat server. Applications are opened when first asked for.
	 */
	public static synchronized void init(BIASConfiguration conf) throws Exception {
		// Names come sorted, so data sources are registered in alias order.
		for (String name : conf.propertyNames()) {
			if (!name.startsWith(DATABASE_KEY))
				continue;
			String alias = name.substring(DATABASE_KEY.length());
			String prefix = "database." + alias + ".";
			// Settings are read statically from the configuration last read, which is conf when
			// conf was just built.
			JdbcManager jdbc = new JdbcManager(alias,
				BIASConfiguration.getProperty(prefix + "description", alias),
				JdbcManager.DBTYPE.valueOf(BIASConfiguration.getProperty(prefix + "type", "postgresql")),
				BIASConfiguration.getProperty(prefix + "driver"),
				BIASConfiguration.getProperty(name),
				BIASConfiguration.getProperty(prefix + "username"),
				BIASConfiguration.getProperty(prefix + "password"),
				Long.parseLong(BIASConfiguration.getProperty(prefix + "timeout", "0")),
				false);
			DataSourceManager.addJdbc(jdbc);
		}
		String zone = BIASConfiguration.getProperty("bias.clock.timezone");
		clock = new Clock(Long.parseLong(BIASConfiguration.getProperty("bias.clock.offset", "0")),
			zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
		Map<String, String[]> rooms = new LinkedHashMap<String, String[]>();
		for (String name : conf.propertyNames()) {
			if (name.startsWith("chat.") && name.endsWith(".rooms")) {
				String value = BIASConfiguration.getProperty(name).trim();
				// Cuts "chat." (5 chars) and ".rooms" (6 chars). For example, "chat.shop.rooms =
				// lobby, sales" gives house "shop" with rooms lobby and sales. An empty value
				// gives no rooms.
				rooms.put(name.substring(5, name.length() - 6), value.length() == 0 ? new String[0] : value.split("\\s*,\\s*"));
			}
		}
		chatServer = new ChatServer(rooms);
		// A re-init drops open applications; they are reopened with the new settings when next
		// asked for.
		applications.clear();
		// Set last, so until the first init finishes, getConfiguration and everything that calls
		// it throw.
		configuration = conf;
	}

	/**
	 * @throws IllegalStateException before init
	 */
	public static BIASConfiguration getConfiguration() {
		if (configuration == null)
			throw new IllegalStateException("The framework has not been initialised");
		return configuration;
	}

	/**
	 * The application of that name, opened when first asked for.
	 */
	public static synchronized Application getApplication(String name) throws Exception {
		// Called only for its check before init.
		getConfiguration();
		Application result = applications.get(name);
		if (result == null) {
			result = new Application(name);
			applications.put(name, result);
		}
		return result;
	}

	public static Clock getClock() {
		getConfiguration();
		return clock;
	}

	public static ChatServer getChatserver() {
		// Null before init; unlike getClock, this does not check.
		return chatServer;
	}

	/**
	 * The framework's time: the machine's time plus an offset, with the time zone of local time.
	 */
	public static class Clock {
		private final long offset;
		private final TimeZone localTimeZone;
		/**
		 * Taken when init builds the clock, without the offset.
		 */
		private final Date initTime = new Date();

		Clock(long offset, TimeZone localTimeZone) {
			this.offset = offset;
			this.localTimeZone = localTimeZone;
		}

		/**
		 * Milliseconds the framework's time is ahead of the machine's.
		 */
		public long getOffset() {
			return offset;
		}

		public TimeZone getLocalTimeZone() {
			return localTimeZone;
		}

		/**
		 * When the framework started, by the machine's time.
		 */
		public Date getInitTime() {
			return initTime;
		}

		/**
		 * The framework's time now.
		 */
		public Date getTime() {
			// The offset may be negative. For example, 3600000 is one hour ahead. The time zone
			// does not change the Date.
			return new Date(System.currentTimeMillis() + offset);
		}
	}
}
