package bias.app.log;

import java.util.Date;

/**
 * One entry of the application log: who or what sent it, when, its category and its text.
 */
public class ApplicationEvent {
	/**
	 * The user name of a user event, null for an application event; the XML export writes it as
	 * the user attribute.
	 */
	private String sender;
	private Date time;
	private String message;
	private String category;

	public ApplicationEvent() {
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String value) {
		sender = value;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date value) {
		time = value;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		message = value;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String value) {
		category = value;
	}
}
