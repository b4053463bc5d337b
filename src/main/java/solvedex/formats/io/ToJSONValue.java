package solvedex.formats.io;

import java.util.function.Function;

/**
 * Writes a value as a JSON (or JavaScript) literal: null as null, numbers and booleans as they
 * print, anything else as a quoted, escaped string. The quote character is '"' by default; a
 * JavaScript caller may choose '\'' so the literal fits inside a double-quoted HTML attribute.
 */
public class ToJSONValue implements Function<Object, String> {

	private final char quote;

	public ToJSONValue() {
		this('"');
	}

	public ToJSONValue(char quote) {
		this.quote = quote;
	}

	@Override
	public String apply(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		String text = (value instanceof Enum) ? ((Enum<?>) value).name() : value.toString();
		StringBuilder result = new StringBuilder(text.length() + 2);
		result.append(quote);
		escape(text, quote, result);
		result.append(quote);
		return result.toString();
	}

	/**
	 * Escapes a string for use between double quotes in JSON, without adding the quotes.
	 */
	public static String toJSONString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(value.length() + 8);
		escape(value, '"', result);
		return result.toString();
	}

	private static void escape(String value, char quote, StringBuilder result) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' && quote != '"') {
				result.append("\\u0022");
				continue;
			}
			if (c == quote || c == '\\') {
				result.append('\\').append(c);
				continue;
			}
			switch (c) {
			case '\b':
				result.append("\\b");
				break;
			case '\f':
				result.append("\\f");
				break;
			case '\n':
				result.append("\\n");
				break;
			case '\r':
				result.append("\\r");
				break;
			case '\t':
				result.append("\\t");
				break;
			default:
				if (c < 0x20) {
					result.append(String.format("\\u%04x", (int) c));
				} else {
					result.append(c);
				}
			}
		}
	}
}
