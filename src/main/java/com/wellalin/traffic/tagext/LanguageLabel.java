package com.wellalin.traffic.tagext;

import bias.jsp.tagext.BIASTagSupport;
import bias.security.User;

import com.wellalin.traffic.ApplicationFeature;
import com.wellalin.traffic.Configuration;
import com.wellalin.traffic.ScreensAndActionsExtension;
import com.wellalin.traffic.TrafficServerLicense;
import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.tagext.laf.lang.EncodingInformation;
import com.wellalin.traffic.tagext.laf.lang.LanguageResource;
import com.ixnovia.io.StringTool;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.JspTagException;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * JSP tag printing the localized message for labelid, with params substituted; message lookups are
 * also shared statically across the app.
 */
public class LanguageLabel extends BIASTagSupport {

	private static final long serialVersionUID = 3L;

	private static boolean DEBUG = false;

	private static Configuration conf = null;
	private static boolean hasUSASpelling = false;

	public static void init(Configuration configuration, TrafficServerLicense license) {

		conf = configuration;

		// When the debug property is true, every lookup returns the numeric id instead of the
		// text.
		DEBUG = Boolean.parseBoolean(conf.getProperty("wellalin.debuglabels", "false"));

		hasUSASpelling = license.hasFHWA();

		// Loads a language resource once at startup; message 1 is only used to trigger lazyLoad.
		getMessage(1, null);	//init language prop

	}

	/**
	 * Indexed by series, so series must be 0 to 29 or addFeatureLabels throws; arrays are handed
	 * to each LanguageResource as it is built.
	 */
	private static final String[][] FP_messages = new String[30][];

	public static void addFeatureLabels(int series, String lan, String [] labels) {
		// The lan argument is not used; labels apply to every language built after this call.
		FP_messages[series] = labels;
	}

	private int id;

	public void setLabelid(int value) { id = value; }
	public final int getLabelid() { return id; }

	private String[] params = new String[1];

	public LanguageLabel() { }

// the params are individual string values
	public void setParam(String value) { 
		// Null is ignored so the previous value stays in params[0].
		if (value != null) params[0] = value; }
	public String getParam() { return params[0];}
	/**
	 * An empty array is ignored, keeping the current params.
	 */
	public void setParam(String [] value) { if (value.length>0) params = value; }
	public void setParam(int value) { params[0] = Integer.toString(value);}
	public void setParam(Object value) { if (value != null) params[0] = value.toString();}

	public static final String ENGLISH = "en";

	public int doStartTag() throws JspTagException { 
		try {
			// On any failure the tag reports through error(ex, true) and prints nothing.
			String result = getMessage(id, getUser(), params);
			pageContext.getOut().print(result);
			if (getId() != null) {
// save result as a scripting variable
				pageContext.setAttribute(getId(), result);
			}
		} catch (Exception ex) {
			super.error(ex, true);
		}
		// The tag never evaluates its body.
		return SKIP_BODY; 
	}
	
	public static String getFPMessage(ApplicationFeature fp, int fpLocalMsgId, User user) {
		ScreensAndActionsExtension saae = fp.getScreensAndActions();
		if (saae != null) {
			return getMessage(saae.getMenus().getLabelID(fpLocalMsgId), user);
		} 
		// Null when the feature has no screens and actions extension.
		return null;
	}

	public static String getMessage(MessageLabel label, User user) {
		return getMessage(label.getMessageID(), user);
	}


	public static String getMessage(int id, User user) {
		return getMessage(id, user, (String) null);
	}
	
	public static String getMessage(int id, User user, String param) {

		String[] args;
		if (param == null) {
			// An empty array rather than null keeps MessageFormat from seeing a null argument.
			args = new String[0];
		} else {
			args = new String[1];
			args[0] = param;
		}
		
		return getMessage(id, user, args);
	}

	private static String NOT_AVAILABLE = "N/A";

	/**
	 * Cache of loaded languages keyed by language id; not synchronized, so concurrent first loads
	 * of one language may build it twice.
	 */
	private static HashMap <String, LanguageResource> langs = new HashMap <String, LanguageResource> ();

	public static LanguageResource getDefault() {
		try {
			return lazyLoad(ENGLISH);
		} catch (Exception ex) {
			return null;
		}
	}

	public static String getLanguageName(String languageID) {
		try {
			LanguageResource rez = lazyLoad(languageID);
			return rez.getLanguageName();
		} catch (Exception ex) {
			// "?" is shown for any language that fails to load.
			return "?";
		}
	}

	public static EncodingInformation getEncoding(HttpServletRequest req) {

		User user = WimnetWebHelper.getUser(req);
		if (user != null) {
			String language = (String) user.getProfile().get("_language");
			LanguageResource rez = langs.get(language);
			if (rez != null) return rez.character_encoding;
		}

		// Falls back to English when there is no user, no loaded resource for the profile
		// language, or the language was never loaded.
		return getDefault().character_encoding;
	}
/**
 * @param id the message id that is being loaded
 * @param user used to determine language choice
 * @param params any params for the messsage (token in the msg will be replaced with the String params)
 * @param styleFormat the fomat to provide message in (use parameter to alter the style of format for display - eg. HTML)
 * @return the written message in the given language with params substituted for tokens, in given text/style format
 */
	public static String getMessage(int id, User user, String[] params, StyleFormat styleFormat) {
		String language = ENGLISH;
		try {
			// Any failure reading the preference keeps English.
			language = UserPreferences.getLanguage(user);	
		} catch (Exception ex) { }
		return getMessage(id, language, params, styleFormat);
	}
	
	public static String getMessage(int id, User user, String[] params) {
	
		return getMessage(id, user, params, null);
	}
	
	public static String getMessage(int id, String language, String[] params) {

		return getMessage(id, language, params, null);
	}
	
	private static LanguageResource lazyLoad(String language) throws Exception {
		LanguageResource rez = langs.get(language);
// if not found load the language from the server's resources
		if (rez == null) {
// lazy load in the adequate language resource file for the user
			File userDefinedFile = null;
			try {
				userDefinedFile = conf.getClientLanguageFile(language);
			} catch (NullPointerException ex) {	// ie. there is undefined client resources file for the given user.
			}
			// A null file means only the server resources are used for this language.
			rez = LanguageResource.build(language, userDefinedFile, hasUSASpelling, FP_messages);

			langs.put(language, rez);
		}
		return rez;
	}

	public static String getMessage(int id, String language, String[] params, StyleFormat styleFormat) {
		
		// Checked before lazyLoad, so debug mode loads no language file for message lookups.
		if (DEBUG) return Integer.toString(id);	//help debugging

		try {
// if not found load the language from the server's resources
			LanguageResource rez = lazyLoad(language);
			String message = convertStyle(rez, id, styleFormat);
			
			// Message text follows MessageFormat rules: {0} is replaced by params[0] and a single
			// quote starts quoted text.
			return MessageFormat.format(message, (Object []) params);
		} catch (Exception ex) {
			// Any failure, including a missing message id, yields e.g. "N/A [42]" for id 42.
			StringBuilder result = new StringBuilder(NOT_AVAILABLE);
			result.append(" [");
			result.append(id);
			result.append(']');
			return result.toString();
		}
	}

	public enum StyleFormat { FORMAT_HTML, FORMAT_HTTP, FORMAT_TEXT, FORMAT_JSCRIPT, FORMAT_JSCRIPT_CONTINUE };

	private static String convertStyle(LanguageResource rez, int messid, StyleFormat styleFormat) {
		String message = rez.get(messid);
		// A null format returns the raw text; a missing message returns null, which makes
		// MessageFormat throw and the caller show N/A.
		if (styleFormat == null || message == null) return message;

		switch (styleFormat) {
		case FORMAT_HTML :
			return StringTool.replaceAll(message, "\n", "<br />");
		case FORMAT_HTTP :
			return StringTool.replaceAll(message, "\n", "%0A"); 
		case FORMAT_TEXT :
			return StringTool.replaceAll(message, "\n", "\r\n");
		case FORMAT_JSCRIPT :
			// Matches the two characters backslash and n in the message, not a line break, and
			// doubles the backslash.
			return StringTool.replaceAll(message, "\\n", "\\\\n");
		case FORMAT_JSCRIPT_CONTINUE :
// protect the ' with a \ as otherwise the translator will interpret incorrectly the supposed end of the string value creating a fault in the js function used for this.
			String x = StringTool.replaceAll(message, "\\n", "\\\\n");
			// Each ' becomes \'' so, after MessageFormat turns '' into ', the output holds \'
			// inside a quoted JavaScript string.
			x = StringTool.replaceAll(x, "\'", "\\'\'");
			StringBuilder sb = new StringBuilder(x);
			// Appends an escaped line break, the language's continue prompt and a question mark,
			// e.g. for a confirm dialog.
			sb.append("\\n");
			sb.append(rez.getContinueMessage());
			sb.append('?');
			return sb.toString();
		}
		return null;
	}
}
