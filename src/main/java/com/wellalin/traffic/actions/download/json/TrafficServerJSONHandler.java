/*
 * Base class for JSON endpoints. Each subclass fills the shared JSONInputParamDescription in
 * describe, which the base constructor runs, and produces its output in writeJSON. init must
 * supply the service before toJSON, because subclasses reach the service through the protected
 * field. toJSON picks the output format from the "fmt" parameter, which defaults to geojson, and
 * passes it to writeJSON. On any exception it writes an error object instead and returns false,
 * and the writer is closed in every case.
 */
package com.wellalin.traffic.actions.download.json;

import bias.jsp.BIASServletRequestWrapper;
import bias.jsp.WebMessageInfo;
import bias.security.User;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.ixnovia.io.json.SimpleJSONWriter;

import java.io.Writer;
import java.util.HashMap;

public abstract class TrafficServerJSONHandler {

	protected WimnetServiceImpl service;
	
	private String widgetID;
	protected final String getId() {
		return widgetID;
	}
	
	public final void init(WimnetServiceImpl svc, String wID) throws Exception {
		service = svc;
		widgetID = wID;
	}
	
	public final JSONInputParamDescription info = new JSONInputParamDescription();
	
	protected abstract void describe(JSONInputParamDescription result);
	
	public TrafficServerJSONHandler() {
		// describe runs while the superclass is being constructed, before subclass field
		// initializers, so overrides should work only on the description passed in.
		describe(info);
	}
	
	public final boolean isProtected() {
		return info.isProtected;
	}
	
	public final boolean downloadAsFile() {
		return info.downloadAsFile;
	}
	
	public static enum JSONOutputFormat {
		trafficserver,
		geojson
	}
	
	public final boolean toJSON(BIASServletRequestWrapper request, Writer writer) throws Exception {
		
		SimpleJSONWriter out = new SimpleJSONWriter(writer);
		try {
			String fmt = request.getParameter("fmt", JSONOutputFormat.geojson.name());
			// valueOf throws IllegalArgumentException for a name that is not an enum constant, for
			// example "xml", and the catch below turns that into an error object.
			JSONOutputFormat outputFormat = JSONOutputFormat.valueOf(fmt);
			writeJSON(request,outputFormat,out);
			return true;
		} catch(Exception ex) {
			printError(ex, request.getUser(),out);
			return false;
		} finally {
			out.close();
		}
	}
	
    /**
     * The exception handler interprets the exception for this user, and its message text is stored
     * under the "advice" key next to heading, details and severity.
     */
    private void printError(Exception exception, User user, SimpleJSONWriter out) {
        WebMessageInfo _info = WimnetWebHelper.getExceptionHandler().interpret(exception, user);
        HashMap<String,Object> errorData = new HashMap<String, Object>();
        errorData.put("heading", _info.getHeader());
        errorData.put("details", _info.getDetails());
        errorData.put("advice", _info.getMessage());
        errorData.put("severity", _info.getSeverity());
        
        out.writeObject(errorData);
    }
    
	public abstract void writeJSON(BIASServletRequestWrapper request,
			JSONOutputFormat outputFormat, SimpleJSONWriter json) throws Exception;


	
	/**
	 * The message is followed by ": " and the param, or by the handler's class name when param is
	 * null. For example, a null param in ViewStationJSON gives "message:
	 * com.wellalin.traffic.actions.download.json.ViewStationJSON".
	 */
	protected final void throwJSONException(String message, Object param) throws Exception {
		throw new Exception( message + ": " + (param != null ? param : getClass().getName()));
	}
	
}
