package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.tagext.ConvertWriter;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Emits JavaScript that loads URLs by XMLHttpRequest. Each instance uses its own variable "x_<id>"
 * and loader "fnx_<id>", so several instances can share a page.
 */
public class AjaxConnAPI {

	private String uniqueName = null; // override with x_ + uniqueid
	private String loadFunction; // will be customized with x_XX
	
	/**
	 * 
	 * @param uniqueID a unique reference id in order to separate this XmlHTTPRequest-Object from any others.
	 */
	public AjaxConnAPI(long uniqueID) {
		this.uniqueName = "x_" + uniqueID;
		this.loadFunction  = "fn" + uniqueName; //fn_uniquename
	}

	private String onError = "alert"; // called with the error message as string
	private String onSuccess;

	public void setOnError(String jsFunction) {
		this.onError = jsFunction;
	}

	public void setOnSuccess(String jsFunction) {
		this.onSuccess = jsFunction;
	}

	/* ------------------------------------------------------------------- Page-Level Settings -------------------------------------------------------------------- */

	public void printJavascript(User user, boolean topOfPageOrBottom, Writer w) {
		// printJavascript with true prints the loader, with false this instance's ajaxSuccess and
		// ajaxError handlers. The loader calls both handlers, so the page needs each part once.
		PrintWriter out = ConvertWriter.toPW(w);
		if (topOfPageOrBottom)
			this.printAjaxTop(out, uniqueName, "GET");
		else
			this.printAjaxBottom(out);
		out.flush();
	}

	private void printAjaxTop(PrintWriter out, String xmlhttp, String METHOD) {
		out.println("var " + xmlhttp + " = null;");
		out.println();
		out.println("function " + loadFunction + "(url, writeToElementId, jsonCallback) {");
		out.println("  " + xmlhttp + " = null;");
		out.println("  if (window.XMLHttpRequest) {");
		out.println("    // code for IE7, Firefox, Mozilla, etc.");
		out.println("    " + xmlhttp + " = new XMLHttpRequest();");
		out.println("  } else if (window.ActiveXObject) {");
		out.println("    // code for IE5, IE6");
		out.println("    try {");
		out.println("      " + xmlhttp + " = new ActiveXObject(\"Msxml2.XMLHTTP\");");
		out.println("    } catch (err1) {");
		out.println("      try {");
		out.println("        " + xmlhttp + " = new ActiveXObject(\"Microsoft.XMLHTTP\");");
		out.println("      } catch (err2) {}");
		out.println("    }");
		out.println("  }");
		out.println("  if (" + xmlhttp + " == null) {");
		// The generated script calls ajaxError, which exists only once the bottom part has been
		// printed.
		out.println("      ajaxError_" + uniqueName + "('Your browser does not support XMLHTTP.', -1);");
		out.println("    return;");
		out.println("  }");
		out.println("  if (" + xmlhttp + ".overrideMimeType) {");
		// The response MIME type is forced to JSON when a callback is given and to XML otherwise.
		out.println("    var mt = jsonCallback == null ? \"text/xml\" : \"application/json\";");
		out.println("    " + xmlhttp + ".overrideMimeType(mt); ");
		out.println("  }");
		out.println("  var req = " + xmlhttp + ";");
		out.println("  req.onreadystatechange = function() {");
		// Only readyState 4, the finished request, is handled; any status other than 200 goes to
		// ajaxError with that status.
		out.println("    if ((req.readyState != 4)) {");
		out.println("      return;");
		out.println("    }");
		out.println("    if (req.status != 200) {");
		out.println("      ajaxError_" + uniqueName + "(\"There was an unexpected problem\", req.status);");
		out.println("      return;");
		out.println("    }");
		out.println("    if (writeToElementId != null)");
		out.println("      document.getElementById(writeToElementId).innerHTML = req.responseText;");
		out.println("    if (jsonCallback != null)");
		out.println("      jsonCallback(req.responseText);");
		out.println("    // send to the callback, passing in the response");
		// ajaxSuccess runs after the element or callback has been handled, and its errors are
		// swallowed.
		out.println("    try {");
		out.println("      ajaxSuccess_" + uniqueName + "(req.responseText);");
		out.println("    } catch (err3) {}");
		out.println("  };");
		out.println();
		out.println("  " + xmlhttp + ".open(\"" + METHOD + "\", url, true);");
		out.println("  " + xmlhttp + ".send(null);");
		out.println("}");
	}

	private void printAjaxBottom(PrintWriter out) {
		out.println("function ajaxSuccess_" + uniqueName + "(respText) {");
		// With no success handler set, ajaxSuccess is printed with an empty body.
		if(this.onSuccess != null){
			out.println("// send to the callback, passing in the response");
      out.println("  " + this.onSuccess + "(respText);");
		}
		out.println("};");
		out.println("function ajaxError_" + uniqueName + "(msg, status) {");
		if(this.onError != null){
			out.println("  " + this.onError + "(msg);");
		}
		out.println("};");
	}
	
	/* -----------------------------------------------------------------------------------------------------------------------------------------
	 *                                                 utility functions to build javascript POST/GET jscript lines
	 * ----------------------------------------------------------------------------------------------------------------------------------------- */

	/**
	 * this will make a url stream with post-method hence things within parentheses will be variables and have to be <em>INCLUDED IN QUOTES</em>
	 * each parenthesies of command-stream will be <em>CONCATENATED</em> onto the url using the '&' symbol
	 * e.g. "postFunction('beginsearch', 'x='+x+'&y='+y+)";
	 */
	private String toPostURL(String actionId, String otherURLParams) {
		StringBuilder result = new StringBuilder();
		result.append(WimnetKeys.OPERATION_JSP);
		// The text ends up inside a single-quoted JS string, so "' + Math.random() + '" breaks out
		// to add a random _foc value to each URL and keep responses from being cached.
		result.append("?_foc=' + Math.random() + '&asxml=true&actionid=");
		result.append(actionId);
		result.append('&');
		result.append(otherURLParams);
		return result.toString();
	}

	private String toXMLGetURL(String actionId, String otherURLParams) {
		StringBuilder result = new StringBuilder();
		result.append(WimnetKeys.CONNECTOR_JSP);
		result.append("?_foc=' + Math.random() + '&actionid=");
		result.append(actionId);
		result.append("&");
		result.append(otherURLParams);
		return result.toString();
	}

	private String toJSONGetFunction(String wid, String otherURLParams, String functionToCall) {
		StringBuilder url = new StringBuilder();
		url.append(WimnetKeys.EXPORT_JSP);
		// wid and otherURLParams are put in as they are, with no encoding, so a quote in either
		// ends the JS string.
		url.append("?_foc=' + Math.random() + '&source=json&wid=" + wid + "&");
		url.append(otherURLParams);
		StringBuilder result = new StringBuilder(loadFunction);
		result.append("('");
		result.append(url);
		result.append("', null, ");
		// The element argument is always null here, so a JSON request only reaches the callback
		// and ajaxSuccess.
		result.append(functionToCall != null ? functionToCall : "null");
		result.append(");");
		return result.toString();
	}

	/* ---------------------------------------------------------------------------------------------------------*
	 * 
	 *                                                               Public API
	 * the strings returned from these methods are javascript lines for use in the page and do not add to the page itself! 
	 * an html request to the operation page
	 */
	public String postFunction(String actionId, String otherURLParams, String elementIdForInnerHTML) {
		String url = toPostURL(actionId, otherURLParams);
		// Only two arguments are passed, so jsonCallback is undefined in the script. Undefined ==
		// null holds in JS, so the callback is skipped.
		return loadFunction + "('" + url + "', '" + elementIdForInnerHTML + "');";
	}

	private String getXMLFunction(String actionId, String otherURLParams, String elementIdForInnerHTML, String jsonReturnFunction) {
		String url = toXMLGetURL(actionId, otherURLParams);
		StringBuilder result = new StringBuilder(loadFunction);
		result.append("('");
		result.append(url);
		result.append("'");
		if (elementIdForInnerHTML != null) {
			result.append(", '");
			result.append(elementIdForInnerHTML);
			result.append("', ");
		} else
			result.append(", null, ");
		result.append(jsonReturnFunction != null ? jsonReturnFunction : "null");
		result.append(");");
		return result.toString();
	}

	/**
	 * return CONNECTOR.JSP command stream against widget
	 * 
	 * @param widgetId
	 * @param otherURLParams
	 *            command stream string of TAG=VALUE pairs
	 * @param destinationWindow
	 *            id of the element to write to, or <em>INFO_WINDOW</em> followed
	 *            by an optional title to show an infowindow
	 */
	public String getHTMLWidget(String widgetId, String otherURLParams, String destinationWindow) {
		StringBuilder result = new StringBuilder();
		destinationWindow = convertDestWindow(destinationWindow, result);
		result.append(getXMLFunction("widget", "wid=" + widgetId + "&" + otherURLParams, destinationWindow, null));
		return result.toString();
	}
	
	/**
	 * "INFO_WINDOW" plus an optional title adds a showInfoBox call before the request and sends
	 * the output to "infowindowbody". For "INFO_WINDOW Speeds" the title is "Speeds". Other values
	 * are returned as they are.
	 */
	private String convertDestWindow(String destinationWindow, StringBuilder result){
		if (destinationWindow != null) {
			final String INFO_WINDOW_CONSTANT = "INFO_WINDOW";
			if (destinationWindow.startsWith(INFO_WINDOW_CONSTANT)) {
				String infoWindowTitle = "";
				if (destinationWindow.length() > INFO_WINDOW_CONSTANT.length())
					infoWindowTitle = destinationWindow.substring(INFO_WINDOW_CONSTANT.length()).trim();
				getShowInfoWindow(infoWindowTitle, result);
				destinationWindow = "infowindowbody";
			}
		}
		return destinationWindow;		
	}
	
	private void getShowInfoWindow(String title, StringBuilder result){
		// The title is put inside double quotes with no escaping.
		result.append("showInfoBox(\"");
		result.append(title);
		result.append("\", null);\n");
	}

	/**
	 * Joins entries as key=value with '&'. A null value gives "key=". A value such as "'lane'"
	 * becomes "' + lane + '", so the JS variable is joined into the quoted URL.
	 */
	private String toURLParams(Map<String, ? extends Object> otherURLParams) {
		StringBuilder otherP = new StringBuilder();
		int i = 0;
		for (java.util.Map.Entry<String, ? extends Object> e : otherURLParams.entrySet()) {
			if (i > 0)
				otherP.append('&');
			otherP.append(e.getKey());
			otherP.append('=');
			if (e.getValue() != null) {
				String v = e.getValue().toString();
				// search for string-indicator that this is a variable
				if (v.length() > 1 && v.charAt(0) == '\'' && v.charAt(v.length() - 1) == '\'') {
					StringBuilder jscriptVariable = new StringBuilder();
					jscriptVariable.append("' + ");
					jscriptVariable.append(v.substring(1, v.length() - 1));
					jscriptVariable.append(" + '");
					v = jscriptVariable.toString();
				}
				otherP.append(v);
			}
			i++;
		}
		return otherP.toString();
	}

	/**
	 * return CONNECTOR.JSP command stream against widget. This method is an
	 * extension of the base method that can take a map of named parameters to
	 * pass through on the Ajax call
	 * 
	 * @param widgetId
	 * @param otherURLParams
	 *            named parameters; a value enclosed in single quotes is
	 *            treated as a javascript variable
	 * @param destinationWindow
	 *            id of the element to write to, or <em>INFO_WINDOW</em> followed
	 *            by an optional title to show an infowindow
	 */
	public String getHTMLWidget(String widgetId, Map<String, ? extends Object> otherURLParams, String destinationWindow) {
		String otherP = toURLParams(otherURLParams);
		return getHTMLWidget(widgetId, otherP.toString(), destinationWindow);
	}

	/**
	 * get a WIDGET in JSON form<br>
	 * otherURLParams is a set of URL TAG=VALUE pairs that will be rendered onto
	 * the WIDGET call. This is not checked for syntax.
	 * 
	 * @param wid
	 *            WIDGETID, usually all CAPS
	 * @param otherURLParams
	 *            named parameters; a value enclosed in single quotes is
	 *            treated as a javascript variable
	 * @param functionToCall
	 *            Callback function that receives the response text
	 * @return javascript line issuing the request
	 */
	public String getJSONWidget(String wid, Map<String, ? extends Object> otherURLParams, String functionToCall) {
		String otherP = toURLParams(otherURLParams);
		return toJSONGetFunction(wid, otherP, functionToCall);
	}

	/**
	 * get a WIDGET in JSON form<br>
	 * otherURLParams is a set of TAG=VALUE& pairs that will be rendered onto
	 * the WIDGET call. This is not checked for syntax.<br>
	 * No callback is passed
	 * 
	 * @param wid
	 *            WIDGETID, usually all CAPS
	 * @param otherURLParams
	 *            Javascript string of TAG=VALUE& segments
	 * @return javascript line issuing the request
	 */
	public String getJSONWidget(String wid, String otherURLParams) {
		return toJSONGetFunction(wid, otherURLParams, null);
	}

	/**
	 * return PAU command stream
	 * 
	 * @param cmd
	 * @param params
	 *            parameter values. A value starting with ' has its first and
	 *            last character stripped and is used as a javascript expression
	 * @param destinationWindow
	 *            id of the element to write to, or <em>INFO_WINDOW</em> followed
	 *            by an optional title to show an infowindow
	 */
	public String getPAU(String cmd, String[] params, String destinationWindow, String returnFunction) {
		// The info window call, if any, is added before the request so the box is open when the
		// response arrives.
		StringBuilder cmdLine = new StringBuilder();
		destinationWindow = convertDestWindow(destinationWindow, cmdLine);
		if (params != null) {
			StringBuilder _params = new StringBuilder();
			for (int i = 0; i < params.length; i++) {
				if (i > 0)
					_params.append(" + ',' + ");
				// An empty parameter string makes charAt(0) throw. A value starting with a quote
				// always loses its first and last characters.
				if (params[i].charAt(0) == '\'') {
					String x = params[i].substring(1, params[i].length() - 1); //strip quotes
					_params.append(x);
				} else {
					_params.append('\'');
					_params.append(params[i]);
					_params.append('\'');
				}
			}
			cmdLine.append(getXMLFunction("pau", "cmd=" + cmd + "&p=' + " + _params.toString() + " + '", destinationWindow, returnFunction));
		} else
			cmdLine.append(getXMLFunction("pau", "cmd=" + cmd + "&p=", destinationWindow, returnFunction));
		return cmdLine.toString();
	}

	/**
	 * writes a call to the load function with the given url to a named ID
	 * within your page. A url enclosed in single quotes is treated as a
	 * javascript variable.
	 * 
	 * @param url
	 * @param elementIdForInnerHTML
	 * @return line containing function call
	 */
	public String getAjaxFunction(String url, String elementIdForInnerHTML) {
		// An empty url makes charAt(0) throw.
		if (url.charAt(0) == '\'') {
			url = url.substring(1, url.length() - 1); // strip the two
														// ''-signs of a c-p
														// string!
			return loadFunction + "(" + url + ", '" + elementIdForInnerHTML + "');";
		} else
			return loadFunction + "('" + url + "', '" + elementIdForInnerHTML + "');";
	}

}
