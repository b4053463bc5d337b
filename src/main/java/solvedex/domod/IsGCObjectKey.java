package solvedex.domod;

/**
 * Tells numeric object keys apart from names.
 */
public final class IsGCObjectKey
{
	private IsGCObjectKey()
	{
	}

	/**
	 * @return true when the text is a positive object ID (decimal digits only, within the range of a
	 *         long), e.g. "1571050969383"; false for null, names and signed numbers
	 */
	public static boolean isID(String value)
	{
		// A long has at most 19 digits (max 9223372036854775807), so longer text cannot be an ID.
		if (value == null || value.length() == 0 || value.length() > 19) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) < '0' || value.charAt(i) > '9') {
				return false;
			}
		}
		try {
			// A 19-digit value can still exceed the long range; parseLong then throws. "0" and
			// "000" fail the > 0 test.
			return Long.parseLong(value) > 0;
		} catch (NumberFormatException tooLarge) {
			return false;
		}
	}
}
