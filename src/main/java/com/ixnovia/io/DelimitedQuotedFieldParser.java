package com.ixnovia.io;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Splits one line of delimited text (comma by default) into its fields, honouring double
 * quotes: a field in quotes may hold the delimiter, a doubled quote inside it stands for one
 * quote, and the enclosing quotes are removed. {@code a,"b,c",,"say ""hi"""} gives
 * a / b,c / (empty) / say "hi". A line of n delimiters outside quotes gives n + 1 fields.
 */
public class DelimitedQuotedFieldParser implements Function<String, List<String>> {

	private static final char QUOTE = '"';

	private final String delimiter;

	public DelimitedQuotedFieldParser() {
		this(",");
	}

	public DelimitedQuotedFieldParser(String delimiter) {
		// An empty delimiter would match at every position without moving i, so the parsing loop
		// would never end.
		if (delimiter == null || delimiter.length() == 0) {
			throw new IllegalArgumentException("Empty delimiter");
		}
		this.delimiter = delimiter;
	}

	@Override
	public List<String> apply(String line) {
		List<String> result = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		int i = 0;
		while (i < line.length()) {
			char c = line.charAt(i);
			if (inQuotes) {
				if (c == QUOTE) {
					// Inside quotes, a doubled quote is one literal quote; only a single quote
					// closes the field.
					if (i + 1 < line.length() && line.charAt(i + 1) == QUOTE) {
						field.append(QUOTE);
						i += 2;
						continue;
					}
					// Text after the closing quote still joins the field: "a"b gives ab.
					inQuotes = false;
				} else {
					field.append(c);
				}
				i++;
			} else if (line.startsWith(delimiter, i)) {
				result.add(field.toString());
				field.setLength(0);
				i += delimiter.length();
			} else {
				// A quote anywhere outside quotes opens a quoted run: a"b,c" gives ab,c. An
				// unclosed quote takes the rest of the line.
				if (c == QUOTE) {
					inQuotes = true;
				} else {
					field.append(c);
				}
				i++;
			}
		}
		// The last field is always added, so an empty line gives one empty field.
		result.add(field.toString());
		return result;
	}
}
