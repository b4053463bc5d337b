package bias.jsp;

import bias.security.User;

/**
 * A message for a page: a header, details, advice (the message) and where to go next, with the
 * user it is for and the exception it tells of.
 */
public class WebMessageInfo {
	private String header;
	private String details;
	private String message;
	private String nextUrl;
	private User user;
	private Throwable exception;

	/**
	 * Every field starts null; a page sets only what it shows.
	 */
	public WebMessageInfo() {
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String value) {
		header = value;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String value) {
		details = value;
	}

	/**
	 * The advice.
	 */
	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		message = value;
	}

	public String getNextUrl() {
		return nextUrl;
	}

	public void setNextUrl(String value) {
		nextUrl = value;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User value) {
		user = value;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable value) {
		exception = value;
	}

	/**
	 * "error" for a message about an exception, else "info".
	 */
	public String getSeverity() {
		// Severity depends only on the exception, so a message with a header but no exception is
		// still info.
		return exception != null ? "error" : "info";
	}
}
