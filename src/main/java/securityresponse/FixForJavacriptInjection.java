package securityresponse;

import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

/**
 * Takes out of an HTML fragment the parts that run script, so that text which may hold user input
 * can be shown as HTML: script, iframe, object and embed elements, event handler attributes
 * (onclick=..., onerror=...), and javascript:/vbscript: URLs in attributes. Other markup is kept,
 * so formatting such as &lt;b&gt; and &lt;br&gt; still shows.
 */
public class FixForJavacriptInjection implements UnaryOperator<String> {

	/**
	 * Case-insensitive so "<SCRIPT" and "OnClick" match too; DOTALL lets ".*?" run across line
	 * breaks inside an element's content.
	 */
	private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

	/** an element whose content runs, with its content */
	private static final Pattern SCRIPT_ELEMENT = Pattern.compile("<\\s*(script|iframe|object|embed)\\b.*?(<\\s*/\\s*\\1\\s*>|$)", FLAGS);
	/** a lone start or end tag of such an element */
	private static final Pattern SCRIPT_TAG = Pattern.compile("<\\s*/?\\s*(script|iframe|object|embed)\\b[^>]*>?", FLAGS);
	/** on...= with a quoted or bare value, inside a tag */
	private static final Pattern EVENT_HANDLER = Pattern.compile("(<(?:[^>\"']|\"[^\"]*\"|'[^']*')*?)[\\s/]+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*)", FLAGS);
	/** a script URL scheme, also when spread with white space */
	private static final Pattern SCRIPT_URL = Pattern.compile("(j\\s*a\\s*v\\s*a|v\\s*b)\\s*s\\s*c\\s*r\\s*i\\s*p\\s*t\\s*:", FLAGS);

	/**
	 * @return the fragment without its script parts; null stays null
	 */
	@Override
	public String apply(String html) {
		if (html == null) {
			return null;
		}
		// Whole elements go first so their content goes with them. An element that is never closed
		// matches up to "$" and is removed to the end of the text.
		String result = SCRIPT_ELEMENT.matcher(html).replaceAll("");
		// Removes leftover tags, e.g. a stray "</script>" or a tag missing its closing '>'.
		result = SCRIPT_TAG.matcher(result).replaceAll("");
		String before;
		// Each match ends after one handler's value, so the scan goes on past the rest of that
		// tag. A tag with two handlers needs another pass; loop until a pass changes nothing.
		do {
			before = result;
			result = EVENT_HANDLER.matcher(result).replaceAll("$1");
		} while (!result.equals(before));
		// Only the scheme itself is removed; the rest of the URL stays in place.
		return SCRIPT_URL.matcher(result).replaceAll("");
	}
}
