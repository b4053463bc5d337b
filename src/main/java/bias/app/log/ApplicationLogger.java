package bias.app.log;

import com.caldelin.bias.impl.SQL;
import com.ixnovia.apputils.StackTrace;
import com.ixnovia.apputils.jdbc.DataSourceManager;
import com.ixnovia.apputils.jdbc.PooledConnection;

import java.sql.PreparedStatement;

/**
 * The log of one application. Events go to the applog table of the "logservice" data source:
 * application events without a user name, user events (see logUser) with one. Categories are
 * stored in lower case, as the log queries ask for them. Debug messages only go to the console.
 * A log entry that cannot be stored is printed to the console instead, so logging never breaks
 * the work being logged.
 */
public class ApplicationLogger {
	/** the data source alias of the log table */
	public static final String DATASOURCE = "logservice";

	/**
	 * Ordered levels: log treats anything at or below DEBUG as a debug message.
	 */
	public static final int DEBUG = 0, INFO = 1, ERROR = 2;

	private final String appName;
	private final boolean debug;

	/**
	 * @param debug whether debug messages are printed
	 */
	public ApplicationLogger(String appName, boolean debug) throws Exception {
		this.appName = appName;
		this.debug = debug;
		// The log tables are created on construction; if that fails, the constructor throws and no
		// logger exists.
		SQL.createTables(this, DATASOURCE, SQL.LOG_TABLES);
	}

	public void debug(Object sender, String message) {
		if (debug)
			System.out.println("[" + appName + "] " + sender + ": " + message);
	}

	public void info(Object sender, String event, String message) {
		log(INFO, sender, event, message, null);
	}

	public void error(Object sender, Throwable exception, Object context) {
		log(ERROR, sender, "error", context, exception);
	}

	/**
	 * Logs at a level: debug messages to the console, others to the application log. The text is
	 * the sender, the context and the exception with its stack trace.
	 */
	public void log(int level, Object sender, String category, Object context, Throwable exception) {
		StringBuilder text = new StringBuilder();
		text.append(sender);
		if (context != null)
			text.append(": ").append(context);
		if (exception != null)
			text.append('\n').append(StackTrace.toString(exception));
		// Debug text goes to the console only when the logger was built with debug set; otherwise
		// it is dropped.
		if (level <= DEBUG) {
			debug(sender, text.toString());
			return;
		}
		// A null user name is what marks an application event apart from a user event in the log
		// queries.
		store(null, category, text.toString());
	}

	/**
	 * Adds an event of a user to the log.
	 */
	public void logUser(String userName, String category, String info) {
		store(userName, category, info);
	}

	private void store(String userName, String category, String info) {
		try {
			PooledConnection pc = SQL.connect(this, DATASOURCE);
			PreparedStatement ps = null;
			try {
				ps = pc.prepareStatement(SQL.SQL_ADD_LOG);
				ps.setString(1, appName);
				ps.setString(2, userName);
				// Stored as milliseconds since the epoch, the unit the export queries compare and
				// read back.
				pc.setLong(ps, 3, System.currentTimeMillis());
				ps.setString(4, info);
				// Lower-cased so that categories logged as "Error" and "error" are found by the
				// same query.
				ps.setString(5, category == null ? null : category.toLowerCase());
				ps.executeUpdate();
			} finally {
				// Released in finally, so the pooled connection goes back even when the insert
				// fails.
				DataSourceManager.release(pc, ps, null);
			}
		} catch (Exception ex) {
			System.err.println("[" + appName + "] " + category + " " + info + " (not logged: " + ex + ")");
		}
	}
}
