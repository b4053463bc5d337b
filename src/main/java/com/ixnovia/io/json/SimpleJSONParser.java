package com.ixnovia.io.json;

import java.io.CharArrayReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Parses JSON text with json-simple. Objects come back as Maps, arrays as Lists, whole numbers
 * as Long, other numbers as Double.
 */
public class SimpleJSONParser {

	/**
	 * Only static methods; never instantiated.
	 */
	private SimpleJSONParser() {
	}

	/**
	 * Parses a file holding one JSON object.
	 * @param charsetName the file's encoding, or null for UTF-8
	 */
	public static Map<String, Object> parseObject(File f, String charsetName) throws IOException, ParseException {
		// This overload closes the file. The stream overload it calls leaves streams open.
		try (InputStream in = new FileInputStream(f)) {
			return parseObject(in, charsetName);
		}
	}

	/**
	 * Parses a stream holding one JSON object; the stream is not closed.
	 * @param charsetName the stream's encoding, or null for UTF-8
	 */
	public static Map<String, Object> parseObject(InputStream in, String charsetName) throws IOException, ParseException {
		// An unknown charset name throws UnsupportedCharsetException. A malformed name throws
		// IllegalCharsetNameException.
		Charset charset = charsetName == null ? StandardCharsets.UTF_8 : Charset.forName(charsetName);
		// The reader is not closed, so the caller keeps control of the stream.
		return toObject(parse(new InputStreamReader(in, charset)));
	}

	public static Map<String, Object> parseObject(char[] json) throws IOException, ParseException {
		return toObject(parse(new CharArrayReader(json)));
	}

	/** Parses text holding one JSON array. */
	public static List<Object> parseStringAsArray(String json) throws IOException, ParseException {
		Object result = parse(new StringReader(json));
		if (!(result instanceof List)) {
			// Text holding an object or a single value, rather than an array, is reported as a
			// ParseException carrying that value.
			throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN, result);
		}
		@SuppressWarnings("unchecked")
		List<Object> list = (List<Object>) result;
		return list;
	}

	private static Object parse(Reader in) throws IOException, ParseException {
		// A new parser on each call, so no parser state is shared between calls or threads.
		return new JSONParser().parse(in);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> toObject(Object parsed) throws ParseException {
		if (!(parsed instanceof Map)) {
			throw new ParseException(ParseException.ERROR_UNEXPECTED_TOKEN, parsed);
		}
		// Unchecked cast that relies on json-simple object keys being Strings.
		return (Map<String, Object>) parsed;
	}
}
