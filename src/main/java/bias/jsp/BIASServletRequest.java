package bias.jsp;

import bias.app.PlainApplication;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.Part;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A request to an application: its parameters (form fields of a multipart request included, and
 * values set by the program, which take precedence), the files it posted, and the login of its
 * session. Posted files are saved to a temporary folder, each no larger than the configuration's
 * posted file size limit.
 */
public class BIASServletRequest {
	/**
	 * When set, a parameter given several values reads as all of them joined by commas; otherwise
	 * as its first value.
	 */
	public static boolean USE_MULTISELECT = false;

	private final HttpServletRequest request;
	private final PlainApplication application;
	final HttpServletResponse response;
	final Writer out;
	private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
	private final Map<String, File> files = new LinkedHashMap<String, File>();

	public BIASServletRequest(HttpServletRequest request, PlainApplication app) throws Exception {
		this(request, app, null, null);
	}

	public BIASServletRequest(HttpServletRequest request, PlainApplication app, HttpServletResponse response, Writer out) throws Exception {
		this.request = request;
		this.application = app;
		this.response = response;
		this.out = out;
		// Parameters taken from the container come first; readParts below adds only names not
		// already present.
		parameters.putAll(request.getParameterMap());
		String contentType = request.getContentType();
		if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data"))
			readParts();
	}

	/**
	 * Saves the posted files and reads the other parts as parameters.
	 */
	private void readParts() throws Exception {
		// Without an application there is no configuration to read, so posted files have no size
		// limit.
		long limit = application == null ? Long.MAX_VALUE : application.getConfiguration().getPostedFileSizeLimit();
		File folder = null;
		// The temporary folder is created only when a file is posted, and once per request.
		for (Part part : request.getParts()) {
			String fileName = part.getSubmittedFileName();
			if (fileName == null) {
				// A name already present keeps its value, so of several form fields with one name
				// only the first is read.
				if (!parameters.containsKey(part.getName())) {
					InputStream in = part.getInputStream();
					try {
						parameters.put(part.getName(), new String[] { new String(in.readAllBytes(), StandardCharsets.UTF_8) });
					} finally {
						in.close();
					}
				}
				continue;
			}
			// An empty file name is a file field posted without a file; it is skipped.
			if (fileName.length() == 0)
				continue;
			// Checked before anything is written, so an oversized file is never saved; files saved
			// before it stay in the folder.
			if (part.getSize() > limit)
				throw new IOException("The file " + fileName + " is larger than the limit of " + limit + " bytes");
			if (folder == null)
				folder = Files.createTempDirectory("bias-upload").toFile();
			// only the last path element of what the browser sent names the file
			String name = new File(fileName.replace('\\', '/')).getName();
			File f = new File(folder, name);
			InputStream in = part.getInputStream();
			try {
				// Two posted files with one name share one path: the later replaces the earlier,
				// on disk and in the map.
				Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				in.close();
			}
			// Files are keyed by their file name, not by the name of the form field.
			files.put(name, f);
		}
	}

	public HttpServletRequest getHttpRequest() {
		return request;
	}

	public HttpSession getSession() {
		return request.getSession();
	}

	/**
	 * The login of the request's session; without one, a session without a user for the
	 * request's application.
	 */
	public BiasSession getBIASSession() {
		// getSession(false), so reading the login never creates an HTTP session.
		HttpSession session = request.getSession(false);
		BiasSession result = session == null ? null : (BiasSession) session.getAttribute(BiasSession.KEY);
		// The session without a user is made anew on each call and not stored in the HTTP session.
		return result != null ? result : new BiasSession(null, application);
	}

	// ------------------------------------------------------------------ parameters

	/**
	 * The value of the parameter (see USE_MULTISELECT), or null.
	 */
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		// A name set to an empty array reads as missing.
		if (values == null || values.length == 0)
			return null;
		if (!USE_MULTISELECT || values.length == 1)
			return values[0];
		// Example: values {"a", "b"} read as "a,b".
		return String.join(",", values);
	}

	public String getParameter(String name, String defaultValue) {
		String result = getParameter(name);
		return result == null ? defaultValue : result;
	}

	/**
	 * True for "true", "on", "yes" and "1" (any case); the default when the parameter is missing.
	 */
	public boolean getParameter(String name, boolean defaultValue) {
		String value = getParameter(name);
		return value == null ? defaultValue : isTrue(value);
	}

	/**
	 * The literal decides the overload: 5 calls this method, 5L the long one.
	 */
	public int getParameter(String name, int defaultValue) {
		try {
			// A missing parameter throws NullPointerException here, caught like a number that will
			// not parse; surrounding spaces are allowed.
			return Integer.parseInt(getParameter(name).trim());
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public long getParameter(String name, long defaultValue) {
		try {
			return Long.parseLong(getParameter(name).trim());
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public double getParameter(String name, double defaultValue) {
		try {
			return Double.parseDouble(getParameter(name).trim());
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	private static boolean isTrue(String value) {
		String v = value.trim().toLowerCase();
		return v.equals("true") || v.equals("on") || v.equals("yes") || v.equals("1");
	}

	/**
	 * All values of the parameter, or null.
	 */
	public String[] getParameters(String name) {
		return parameters.get(name);
	}

	public void setParameter(String name, String value) {
		// Replaces all values of the name, which is why values set by the program take precedence.
		parameters.put(name, new String[] { value });
	}

	public void setParameter(String name, int value) {
		setParameter(name, Integer.toString(value));
	}

	public Iterator<String> getParameterNames() {
		// A copy, so parameters may be set while iterating without a
		// ConcurrentModificationException.
		return new ArrayList<String>(parameters.keySet()).iterator();
	}

	/**
	 * Every parameter with its value.
	 */
	public Map<String, String> getParameterMap() {
		return getParameterMap("", false);
	}

	/**
	 * The parameters whose name starts with the prefix, under their name with or without it.
	 */
	public Map<String, String> getParameterMap(String prefix, boolean removePrefix) {
		// An empty prefix matches every name; e.g. prefix "opt." with removePrefix gives
		// "opt.color" as "color".
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String name : parameters.keySet()) {
			if (name.startsWith(prefix))
				result.put(removePrefix ? name.substring(prefix.length()) : name, getParameter(name));
		}
		return result;
	}

	public Properties paramsToProps() {
		Properties result = new Properties();
		for (Map.Entry<String, String> e : getParameterMap().entrySet()) {
			// Properties does not take null values, so a parameter that reads as null is left out.
			if (e.getValue() != null)
				result.setProperty(e.getKey(), e.getValue());
		}
		return result;
	}

	// ------------------------------------------------------------------ asserted parameters

	/**
	 * @throws ParameterNotFoundException when the parameter is missing or empty
	 */
	public String assertString(String name) throws ParameterNotFoundException {
		String result = getParameter(name);
		// An empty value counts as missing.
		if (result == null || result.length() == 0)
			ThrowException.assertStringFailed(name);
		return result;
	}

	public boolean assertBoolean(String name) throws ParameterNotFoundException {
		return isTrue(assertString(name));
	}

	public int assertInt(String name) throws ParameterNotFoundException {
		try {
			// A value that is not a whole number is reported as ParameterNotFoundException naming
			// the expected type.
			return Integer.parseInt(assertString(name).trim());
		} catch (NumberFormatException ex) {
			throw new ParameterNotFoundException(name, "int");
		}
	}

	public long assertLong(String name) throws ParameterNotFoundException {
		try {
			return Long.parseLong(assertString(name).trim());
		} catch (NumberFormatException ex) {
			throw new ParameterNotFoundException(name, "long");
		}
	}

	public double assertDouble(String name) throws ParameterNotFoundException {
		try {
			return Double.parseDouble(assertString(name).trim());
		} catch (NumberFormatException ex) {
			throw new ParameterNotFoundException(name, "double");
		}
	}

	/**
	 * The parameter read as a date of the SimpleDateFormat pattern, the whole value used.
	 */
	public Date assertDate(String name, String format) throws ParameterNotFoundException {
		String value = assertString(name);
		SimpleDateFormat fmt = new SimpleDateFormat(format);
		// Not lenient, so an out-of-range field such as month 13 fails instead of rolling into the
		// next year.
		fmt.setLenient(false);
		try {
			return fmt.parse(value.trim());
		} catch (ParseException ex) {
			throw new ParameterNotFoundException(name, format);
		}
	}

	// ------------------------------------------------------------------ files and output

	/**
	 * The names of the files the request posted.
	 */
	public Enumeration<String> getFileNames() {
		// A copy of the names, so the enumeration is unaffected by later changes.
		return Collections.enumeration(new ArrayList<String>(files.keySet()));
	}

	/**
	 * The saved copy of the posted file of that name, or null.
	 */
	public File getFile(String name) {
		return files.get(name);
	}

	/**
	 * An output stream for a page that has already taken the response's writer (where the
	 * response's stream can no longer be had): bytes written to it go to that writer, decoded in
	 * the response's character set, each time it is flushed or closed. Without a writer, the
	 * response's own stream.
	 */
	public OutputStream createWorkAroundForIllegalStateExceptionBug() {
		if (out == null) {
			try {
				return response.getOutputStream();
			} catch (IOException ex) {
				// Wrapped because the method declares no checked exception.
				throw new IllegalStateException(ex);
			}
		}
		String encoding = response == null ? null : response.getCharacterEncoding();
		final Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
		return new OutputStream() {
			// Bytes are held until flush or close; nothing reaches the writer before then.
			private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			@Override
			public void write(int b) {
				buffer.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				buffer.write(b, off, len);
			}

			@Override
			public void flush() throws IOException {
				out.write(new String(buffer.toByteArray(), charset));
				// Reset after each transfer so that no bytes are written twice.
				buffer.reset();
				out.flush();
			}

			@Override
			public void close() throws IOException {
				flush();
			}
		};
	}
}
