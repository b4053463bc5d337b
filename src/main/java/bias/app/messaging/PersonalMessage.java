package bias.app.messaging;

import java.io.File;

/**
 * A message from one user to another: a header, a body of some MIME type and an optional
 * attached file.
 */
public class PersonalMessage {
	private String header;
	private String body;
	/**
	 * Default, so a message whose type is never set has an HTML body.
	 */
	private String type = "text/html";
	private File file;

	public PersonalMessage() {
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String value) {
		header = value;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String value) {
		body = value;
	}

	/**
	 * The MIME type of the body, text/html unless set.
	 */
	public String getType() {
		return type;
	}

	public void setType(String value) {
		type = value;
	}

	/**
	 * The attached file, or null.
	 */
	public File getFile() {
		return file;
	}

	public void setFile(File value) {
		file = value;
	}
}
