package bias.jsp;

/**
 * A request parameter is missing, or is not in the form it must have.
 */
public class ParameterNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String value;
	private final String format;

	/**
	 * @param value the name of the parameter
	 * @param format the form it must have, or null when the parameter is missing
	 */
	public ParameterNotFoundException(String value, String format) {
		// A null format marks the parameter as absent, so the message says it was not found
		// instead of naming a form.
		super(format == null ? "Parameter not found: " + value : "Parameter " + value + " is not a " + format);
		this.value = value;
		this.format = format;
	}

	public String getValue() {
		return value;
	}

	public String getFormat() {
		return format;
	}
}
