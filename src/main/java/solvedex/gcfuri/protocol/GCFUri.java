package solvedex.gcfuri.protocol;

import solvedex.traffic.formats.GeoType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A GCF resource address, gcf://service/path?params. The path starts with the kind of request
 * (index, counts, survey) followed by the geo type and ID of the object it is about.
 */
public abstract class GCFUri {

	/**
	 * The type of the addressed object, null when the URI names none or a type outside GeoType.
	 */
	public GeoType object_type;

	/**
	 * The ID of the addressed object, null when the URI names none.
	 */
	public String object_id;

	/**
	 * Insertion order is kept, so the query comes out in a stable order; setting a name again
	 * keeps its first place.
	 */
	private final Map<String, String> params = new LinkedHashMap<>();

	protected GCFUri(GeoType objectType, String objectID) {
		this.object_type = objectType;
		this.object_id = objectID;
	}

	/**
	 * @return the type of the objects the URI returns; by default the addressed object's type
	 */
	public GeoType getEffectiveGEO() {
		return object_type;
	}

	public String getObjectID() {
		return object_id;
	}

	/**
	 * @return the path, without a leading '/', e.g. "counts/station/ABC/2020/3/15"
	 */
	public abstract String toURIPathString();

	/**
	 * @param addParams true appends the query, if any, after a '?'
	 */
	public String toURIPathString(boolean addParams) {
		String p = addParams ? getParams() : null;
		// No '?' is added when there are no parameters.
		return toURIPathString() + (p != null ? "?" + p : "");
	}

	/**
	 * @return the query, without the '?', with values URL encoded; null when there are none
	 */
	public String getParams() {
		if (params.isEmpty()) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (result.length() > 0) {
				result.append('&');
			}
			result.append(e.getKey());
			result.append('=');
			try {
				// Form encoding turns a space into '+', which URLDecoder in the parser reads back.
				// Names are written as given.
				result.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			} catch (UnsupportedEncodingException never) {
				throw new IllegalStateException(never);
			}
		}
		return result.toString();
	}

	/**
	 * @param value null removes the parameter
	 */
	protected void setParam(String name, String value) {
		if (value == null) {
			params.remove(name);
		} else {
			params.put(name, value);
		}
	}

	@Override
	public String toString() {
		return "/" + toURIPathString(true);
	}

	/**
	 * Joins the path elements with '/', stopping at the first null.
	 */
	protected static String toPath(Object... elements) {
		StringBuilder result = new StringBuilder();
		for (Object e : elements) {
			// Parts after a null are dropped even when set; an empty string is not null and gives
			// an empty part.
			if (e == null) {
				break;
			}
			if (result.length() > 0) {
				result.append('/');
			}
			result.append(e);
		}
		return result.toString();
	}
}
