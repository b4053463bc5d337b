package bias.jsp;

/**
 * Throws the exceptions of the web tier.
 */
public class ThrowException {

	/**
	 * A required text parameter is missing.
	 */
	public static void assertStringFailed(String name) throws ParameterNotFoundException {
		// The null format marks the parameter as missing, not malformed.
		throw new ParameterNotFoundException(name, null);
	}
}
