package solvedex.traffic.formats.operators;

import java.util.function.UnaryOperator;

/**
 * Operators that normalise one string.
 */
public enum UnaryStringOperators implements UnaryOperator<String> {
	/**
	 * Trims and upper-cases; null or an all-blank string gives null.
	 */
	uppercaseTrimNullify {
		@Override
		public String apply(String value) {
			if (value == null) {
				return null;
			}
			String result = value.trim();
			// Trimming comes first, so an all-blank string gives null. toUpperCase uses the
			// default locale.
			return result.isEmpty() ? null : result.toUpperCase();
		}
	};
}
