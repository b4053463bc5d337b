package bias.jsp;

import bias.app.Application;
import bias.security.User;

import java.sql.SQLException;

/**
 * Turns exceptions that no application-specific interpreter knows into messages for a page.
 */
public class ExceptionInterpreter {

	public ExceptionInterpreter() {
	}

	/**
	 * Header: the kind of exception; details: its message (with its cause's, if any); advice:
	 * where it happened.
	 */
	public void interpret(Throwable exception, Application app, User user, WebMessageInfo info) {
		info.setUser(user);
		info.setException(exception);
		if (exception == null) {
			info.setHeader("Unknown error");
			info.setMessage("");
			return;
		}
		info.setHeader("Error: " + exception.getClass().getSimpleName() + (app == null ? "" : " in " + app.getName()));
		StringBuilder details = new StringBuilder();
		details.append(exception.getMessage() == null ? exception.toString() : exception.getMessage());
		// The guard keeps an exception that names itself as its cause from being written twice.
		if (exception.getCause() != null && exception.getCause() != exception)
			details.append(" (").append(exception.getCause()).append(')');
		info.setDetails(details.toString());
		StackTraceElement[] trace = exception.getStackTrace();
		// Only the top frame is shown; an exception without a stack trace gives an empty message.
		info.setMessage(trace.length > 0 ? "At " + trace[0] : "");
	}

	/**
	 * A database error: its message, SQL state and vendor code, every chained one included.
	 */
	public void interpretSQL(SQLException exception, WebMessageInfo info, User user) {
		info.setUser(user);
		info.setException(exception);
		info.setHeader("Database error");
		StringBuilder details = new StringBuilder();
		// Walks the chain of getNextException, so every error of a batch is listed, joined by ";
		// ".
		for (SQLException e = exception; e != null; e = e.getNextException()) {
			if (details.length() > 0)
				details.append("; ");
			details.append(e.getMessage());
			// The vendor code is written only alongside a SQL state.
			if (e.getSQLState() != null)
				details.append(" [SQLState ").append(e.getSQLState()).append(", code ").append(e.getErrorCode()).append(']');
		}
		info.setDetails(details.toString());
		info.setMessage("Check that the database is running and that its connection settings are right");
	}
}
