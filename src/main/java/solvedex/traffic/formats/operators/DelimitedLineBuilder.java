package solvedex.traffic.formats.operators;

import java.util.function.Consumer;

/**
 * Joins the strings it is given into one delimited line, read back with toString().
 */
public class DelimitedLineBuilder {

	/**
	 * A consumer that appends each accepted string after a delimiter, and counts what it took.
	 */
	public static class ConsumerWithLength implements Consumer<String> {
		private final StringBuilder line = new StringBuilder();
		private final char delimiter;
		private final boolean skipEmpty;
		private int count = 0;

		private ConsumerWithLength(char delimiter, boolean skipEmpty) {
			this.delimiter = delimiter;
			this.skipEmpty = skipEmpty;
		}

		@Override
		public void accept(String value) {
			if (skipEmpty && (value == null || value.length() == 0)) {
				return;
			}
			// The delimiter goes before every value but the first, so the line has no leading or
			// trailing delimiter.
			if (count > 0) {
				line.append(delimiter);
			}
			// When empty values are kept, a null is written as the text "null".
			line.append(value);
			// Skipped values are not counted.
			count++;
		}

		@Override
		public String toString() {
			return line.toString();
		}
	}

	/**
	 * Every value is appended, empty ones included, e.g. "1,2,3".
	 */
	public static ConsumerWithLength createCountedFrom(char delimiter) {
		return new ConsumerWithLength(delimiter, false);
	}

	/**
	 * Only values with a length are appended, separated by single spaces, so a null or empty
	 * value leaves no double space.
	 */
	public static ConsumerWithLength createFromLengthSpaceDelimited() {
		return new ConsumerWithLength(' ', true);
	}
}
