/*
 * Wraps a BIASServletRequest held in a final field and passes nearly every call straight through
 * to it. The calls cover parameter reads with defaults or assertions, uploaded files, the response
 * output and the session's user and application. The constructors either take an existing
 * BIASServletRequest or build one from the servlet request and application, optionally with a
 * response and writer. Location context is read from the HTTP session and is updated from this
 * wrapper's parameters only when asked.
 */
package bias.jsp;

import bias.app.Application;
import bias.app.PlainApplication;
import bias.security.User;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.LocationContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class BIASServletRequestWrapper {
	/**
	 * Never reassigned; all request, session and response access goes through this object.
	 */
	private final BIASServletRequest request;

	public BIASServletRequestWrapper(BIASServletRequest r) {
		request = r;
	}

	public BIASServletRequestWrapper(HttpServletRequest r, PlainApplication app) throws Exception {
		this(new BIASServletRequest(r, app));
	}

	/**
	 * out() and getResponseOutputStream() read the wrapped request's out and response fields
	 * directly rather than through accessors.
	 */
	public BIASServletRequestWrapper(HttpServletRequest r, PlainApplication app, HttpServletResponse response, Writer writer) throws Exception {
		this(new BIASServletRequest(r, app, response, writer));
	}

	public HttpServletRequest getHttpRequest() {
		return request.getHttpRequest();
	}

	public BIASServletRequest getBIASServletRequest() {
		return request;
	}

	/**
	 * The user comes from the BIAS session, not from the HttpSession attributes.
	 */
	public User getUser() throws Exception {
		return request.getBIASSession().getUser();
	}

	public HttpSession getSession() {
		return request.getSession();
	}

	public LocationContext getLocationContext() {
		// The context is only updated when the request carries an _updatecontext parameter, so a
		// plain read leaves it as it is.
		LocationContext lc = WimnetWebHelper.getLocationContext(request.getSession());
		if ( request.getParameter("_updatecontext") != null ) {
			//update based on parameters ...
			lc.update(this);
		}
		return lc;
	}

	public LocationContext updateTimePlace() {
		// If _updatecontext is present, getLocationContext has already updated the context, so
		// update runs twice with the same parameters.
		LocationContext result = getLocationContext();
		result.update(this);
		return result;

	}

	/**
	 * The assert methods throw ParameterNotFoundException instead of falling back to a default.
	 */
	public String assertString(String name) throws ParameterNotFoundException {
		return request.assertString(name);
	}
	public boolean assertBoolean(String name) throws ParameterNotFoundException {
		return request.assertBoolean(name);
	}
	/**
	 * The type of the default picks the overload: getParameter("n", 0) returns int, 0L returns
	 * long, 0.0 returns double and false returns boolean.
	 */
	public boolean getParameter(String name, boolean defaultValue) {
		return request.getParameter(name, defaultValue);
	}
	public int getParameter(String name, int defaultValue) {
		return request.getParameter(name, defaultValue);
	}
	public long getParameter(String name, long defaultValue) {
		return request.getParameter(name, defaultValue);
	}
	public double getParameter(String name, double defaultValue) {
		return request.getParameter(name, defaultValue);
	}
	public void setParameter(String name, String value) {
		request.setParameter(name, value);
	}
	public void setParameter(String name, int value) {
		request.setParameter(name, value);
	}
	public String getParameter(String name) {
		return request.getParameter(name);
	}
	public String getParameter(String name, String defaultValue) {
		return request.getParameter(name, defaultValue);
	}
	public int assertInt(String name) throws ParameterNotFoundException {
		return request.assertInt(name);
	}
	public long assertLong(String name) throws ParameterNotFoundException {
		return request.assertLong(name);
	}
	public double assertDouble(String name) throws ParameterNotFoundException {
		return request.assertDouble(name);
	}
	public String[] getParameters(String param) {
		return request.getParameters(param);
	}
	public Iterator<String> getParameterNames() {
		return request.getParameterNames();
	}
	public Map<String, String> getParameterMap() throws Exception {
		return request.getParameterMap();
	}
	public Map<String, String> getParameterMap(String prefix, boolean removePrefix) {
		return request.getParameterMap(prefix, removePrefix);
	}

	public Properties paramsToProps() throws Exception {
		return request.paramsToProps();
	}

	public Writer out() {
		return request.out;
	}

	public Date assertDate(String param, String format) throws ParameterNotFoundException {
		return request.assertDate(param, format);
	}

	public Enumeration<String> getFileNames() throws Exception {
		return request.getFileNames();
	}

	public File getFile(String filename) throws Exception {
		return request.getFile(filename);
	}

	public OutputStream getResponseOutputStream() throws IOException {
		// Under the servlet API, getOutputStream throws IllegalStateException if the response's
		// writer has already been obtained.
		return request.response.getOutputStream();
	}

	public OutputStream createWorkAroundForIllegalStateExceptionBug() {
		return request.createWorkAroundForIllegalStateExceptionBug();
	}

	public Application getApplication() throws Exception {
		// The cast fails with ClassCastException if the session's application is not an
		// Application.
		return (Application) request.getBIASSession().getApplication();
	}
}
