package solvedex;

import com.ixnovia.io.json.SimpleJSONParser;

import solvedex.json.GCJSONWriter;

import java.io.File;
import java.util.Map;

/**
 * Reads JSON objects from files and text, and writes values as JSON text.
 */
public final class JSONUtils
{
	/**
	 * Not instantiable; the class has static methods only.
	 */
	private JSONUtils()
	{
	}

	/**
	 * @return the JSON object held in the file, read with the default character set
	 */
	public static Map<String, Object> fileToJSONObj(File f) throws Exception
	{
		return SimpleJSONParser.parseObject(f, null);
	}

	/**
	 * @return the JSON object in the text, or null for null text
	 */
	public static Map<String, Object> stringToJSONObj(String json) throws Exception
	{
		if (json == null) {
			return null;
		}
		// The parser takes the text as a char array.
		return SimpleJSONParser.parseObject(json.toCharArray());
	}

	/**
	 * @return the map as a JSON object, or "null" for null; nested maps, lists and arrays are
	 *         written as JSON objects and arrays
	 */
	public static String toString(Map<String, ?> value)
	{
		if (value == null) {
			// The JSON literal, so a null map still gives JSON text.
			return "null";
		}
		StringBuilder result = new StringBuilder();
		// The writer appends to result, which holds the whole text once writeMap returns.
		GCJSONWriter.create(result).writeMap(value);
		return result.toString();
	}
}
