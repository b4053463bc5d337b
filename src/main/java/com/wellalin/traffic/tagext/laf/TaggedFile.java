package com.wellalin.traffic.tagext.laf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Replaces <code>{$set:variable extra}</code> tags in template lines with the values
 *  given by a {@link TagListener}.
 */
public class TaggedFile {
	public static final String TAG_OPEN = "{$";
	public static final char TAG_CLOSE = '}';
	
	/**
	 * Read a template Tagged template file and reperatively call listener
	 *  to convert each tag. 
	 *  
	 * <p>Use TagData to retrieve the parameters related to that call.
	 * 
	 * @see TagData
	 * @param templateFile Input File
	 * @param listener Listener callback
	 * @return Returns a list of parsed lines from a file
	 * @throws IOException
	 */
	public static List<String> parseTemplate(File templateFile, TagListener listener) throws IOException {
		List<String> result=new ArrayList<String>();
		TaggedFile parser=new TaggedFile();
		parser.parseTemplate(templateFile, listener, result);
		
		return(result);
	}
	
	public void parseTemplate(File templateFile, TagListener listener, List<String> result) throws IOException {
		BufferedReader br=new BufferedReader(new FileReader(templateFile));
		try {
			// ready() stops at the first point where no input is buffered, and each readLine()
			// result becomes one output line.
			while(br.ready()) {
				String line=convertLine(br.readLine(), listener);
				result.add(line);
			}
		} finally {
			br.close();
		}
	}
	
	public List<String> parseTemplate(List<String> raw, TagListener listener) {
		List<String> result=new ArrayList<String>();
		
		for(String l : raw) {
			result.add(convertLine(l, listener));
		}
		return(result);
	}
	
	/**
	 * @param rawLine raw line to process
	 * @param listener listner which takes care of all tag handling
	 */
	private String convertLine(String rawLine, TagListener listener) {
		// Each pass replaces the first remaining tag and then searches again from the start of the
		// line, so text returned by the listener that itself contains "{$" is expanded in turn,
		// and a listener that always returns a tag never ends.
		int pos=rawLine.indexOf(TAG_OPEN);
		if(pos==-1) {
			return(rawLine);
		} else {
			while(pos!=-1) {
				int endPos=rawLine.indexOf(TAG_CLOSE, pos);
				if(endPos==-1) {
					// A tag opener with no closing '}' after it leaves the rest of the line
					// unchanged, including any earlier replacements already made.
					return(rawLine);
				} else {
					// The text between "{$" and '}' is trimmed before parsing, so "{$ a:b }" reads
					// the same as "{$a:b}".
					TagData tagData=null;
					Object converted=null;
					try {
						tagData=convertTagToData(rawLine.substring(pos+2, endPos).trim());
						converted=listener.onTag(tagData);
					} catch(Exception ex) {
						// An exception thrown by the listener does not stop parsing; its message
						// is written into the output in place of the tag.
						converted=formatError(ex);
					}
					if(converted!=null) {
						rawLine=rawLine.substring(0, pos) + converted.toString()  + rawLine.substring(endPos+1);
					} else {
						// A null result is written as an HTML comment naming the variable, so the
						// tag still disappears from the output.
						rawLine=rawLine.substring(0, pos) + formatNullData(tagData)  + rawLine.substring(endPos+1);
					}
				}
				pos=rawLine.indexOf(TAG_OPEN);
			}
		}
		return(rawLine);
	}
	
	private String formatError(Exception ex) {
		return(ex.getMessage());
	}

	private String formatNullData(TagData tagData) {
		return("<!-- null value of " + tagData.variable + " -->");
	}
	
	private TagData convertTagToData(String tag) {
		// A tag with no ':' gives -1 here, and substring(0, -1) below throws
		// StringIndexOutOfBoundsException.
		int IDLength=tag.indexOf(':');
		TagData result=new TagData();
		result.set=tag.substring(0, IDLength);
		// The first space in the whole tag splits variable from extra data, so a space before the
		// ':' gives a variable substring with end before start.
		int pos=tag.indexOf(' ');
		if(pos>-1) {
			result.variable=tag.substring(IDLength+1, pos);
			// Without a space extraData stays null, and getExtraDataAsInt then throws
			// NumberFormatException.
			result.extraData=tag.substring(pos+1);
		} else {
			result.variable=tag.substring(IDLength+1);
		}
		return(result);
	}
	
	public class TagData {
		public String set;
		public String variable;
		public String extraData;
		
		public int getExtraDataAsInt() {
			return(Integer.parseInt(extraData));
		}
	}

	public interface TagListener {
		Object onTag(TagData tag) throws Exception;
	}
}
