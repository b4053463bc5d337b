package solvedex;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class StringTool2
{
	/**
	 * Throws NullPointerException when data or match is null; an empty match returns data
	 * unchanged.
	 */
	public static String replaceAll(String data, String match, String replaceWith) throws NullPointerException
	{
		StringBuilder result = new StringBuilder();
		int newPos = data.indexOf(match); // Tries searching for the match substring in the main string data 
		// The empty check must stay, as an empty match would make the loop below never advance.
		if (newPos < 0 || match.isEmpty())
			return data; // Returns the whole string, not really obvious to the user what happened 

		if (replaceWith == null)
			replaceWith = ""; 
		
		int lastPos = 0;
		while (newPos > -1) // Now that we actually have a valid position 
		{
			result.append(data.substring(lastPos, newPos)); // Grab the substring from from lastPos to newPos and dump it in the list
			result.append(replaceWith); // Dump the new value that will be replacing the one originally located at newPos in the list as well 
			// Skipping past the whole match means replaced text is never rescanned, e.g. "aaa"
			// with "aa" to "b" gives "ba".
			lastPos = newPos + match.length(); // Set the value of lastPos = newPos + length of match 
			newPos = data.indexOf(match, lastPos); // Now that the value of lastPos has been set adjust the search area
		}
		result.append(data.substring(lastPos)); // Dump the rest of the substring into the list 
		return result.toString(); // Return the result! 
	}
	
	
	public enum CharIndexData {afterDelim, inField} // State of the split parser 

	/**
	 * A quote only opens at the start of a field and quote characters are dropped from the output,
	 * e.g. a,"b,c",d gives [a, b,c, d].
	 */
	public static String[] split(String line, char DELIM) // Splits a string based given a search char that we're splitting on
	{
		List<String> fields = new ArrayList<String>(); 
		StringBuilder currentField = new StringBuilder(); 
		CharIndexData index = CharIndexData.afterDelim; // Parsing starts as if just after a delimiter
		
		boolean quoteMarksOpen = false; 
		
		for (int c = 0; c < line.length(); ++c)
		{
			char nextChar = line.charAt(c); // Returns the char at index c
			switch (index) // c is the index of the next char 
			{
			case afterDelim: 
				if (nextChar == '"') // The next character is a quotation mark
				{
					quoteMarksOpen = true; // Open a string of quoted stuff 
				}
				else if (nextChar == DELIM) // The next character is a delimiter!
				{
					index = CharIndexData.afterDelim;
					// An empty field between two delimiters is kept, e.g. "a,,b" gives three
					// fields.
					fields.add(currentField.toString()); // Add the currentField to the fields List 
					currentField = new StringBuilder(); // Instantiate a new StringBuilder here 
				}
				else 
				{
					index = CharIndexData.inField; // We're in the next field 
					currentField.append(nextChar);
				}
				break;
			case inField: 
				if (nextChar == '"')
				{
					if (quoteMarksOpen)
						quoteMarksOpen = false; 
				}
				else if (nextChar == DELIM)
				{
					if (quoteMarksOpen)
						currentField.append(nextChar); // TODO: Is there a safeGuard against someone putting a comma witin a quotation within another quotation? 
					else 
					{
						index = CharIndexData.afterDelim; // Reset the index
						fields.add(currentField.toString()); 
						currentField = new StringBuilder(); 
					}
				}
				else 
				{
					currentField.append(nextChar); // Continue adding the results
				}
				break; 
			}
		}
		
		// A trailing empty field is dropped, so "a," gives one field and "" gives none.
		if (currentField.length() > 0) // The last field has text in it 
			fields.add(currentField.toString());
		
		String[] result = new String[fields.size()]; 
		fields.toArray(result);
		return result; // Return the finished stringSplit archive 
	}
	
	/**
	 * Both arrays are matched by index and must stay the same length and order.
	 */
	private static char[] replaceHTMLChars = {'&', '<', '>', '\n', '\r', '"', '\'', '/'};
	private static String[] replaceWithChars = {"&amp;", "&lt;", "&gt;", "&#13;", "&#13;", "&quot;", "&#x27;", "&#x2F;"}; 
	public static String escapeObjectHTML(Object obj) throws UnsupportedEncodingException
	{
		if (obj == null) 
			return ""; 
		
		// Decoding first means percent escapes such as %3C are turned into characters and then
		// escaped; a stray % makes URLDecoder throw IllegalArgumentException.
		String text = decodeURI(obj); // URL-decode first so decoded characters get escaped too
		StringBuilder result = new StringBuilder(); // String builder is more conducive to strings  
		for (int i = 0; i < text.length(); ++i) // Parse the object for replacement chars
		{
			boolean didReplace = false; // Did a replacement char exist?
			for (int replaceIndex = 0; replaceIndex < replaceHTMLChars.length; ++replaceIndex)
			{
				if ( text.charAt(i) == replaceHTMLChars[replaceIndex] )
				{
					result.append(replaceWithChars[replaceIndex]);
					didReplace = true;
					break;
				}
			}
			if (!didReplace) // No replacement char matched
				result.append( text.charAt(i) );
		}
		return result.toString();
	}
	
	public static String decodeURI(Object obj) throws UnsupportedEncodingException // Decodes the URI from the object
	{
		if (obj==null) 
			return ""; 
		// Also turns '+' into a space.
		return URLDecoder.decode(obj.toString(), "UTF-8");
	}
	
	public static String humanReadableByteCount(long bytes, boolean si) 
	{
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) 
	    	return bytes + " B";
	    // Exp picks the largest unit not above the value, e.g. 1536 bytes binary gives exp 1 and
	    // "1.5 KiB".
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    // Indexes from exp-1 because the bytes case returned earlier; the prefixes stop at exa.
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre); 
	}
	
	public static String toSentenceCase(String original)
	{
		if (original == null || original.length() == 0)
			return original; // Return the original string if given null or empty
		// Length one is handled apart so substring(1) is never used on a single character.
		if (original.length() == 1) 
			return original.substring(0, 1).toUpperCase();
		return original.substring(0, 1).toUpperCase() + original.substring(1).toLowerCase(); 
	}
	
	
}
