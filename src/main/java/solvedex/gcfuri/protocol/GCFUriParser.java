/*
 * Turns a GCF URI, or a path with its query, into the matching GCFUri subclass. parse strips the
 * scheme and service name and splits off the query. The string-query overload decodes name=value
 * pairs into a map. The map overload picks the index, counts or survey class by the first path
 * item. Each branch reads only the parameter names its class defines and ignores any others.
 * Unknown enum names and unparsable numbers surface as IllegalArgumentException, since
 * NumberFormatException is a subclass of it.
 */
package solvedex.gcfuri.protocol;

import solvedex.traffic.formats.GeoType;
import solvedex.traffic.formats.TallyDurationEnum;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads GCF URIs, either whole (gcf://service/path?params) or as a path with its parameters.
 */
public final class GCFUriParser {

	static final String SCHEME = "gcf://";

	private GCFUriParser() {
	}

	/**
	 * @param uri e.g. "gcf://abc.supplier/counts/station/X1/2020?td=hr"
	 * @throws IllegalArgumentException when the text is not a GCF URI
	 */
	public static GCFUri parse(String uri) {
		if (uri == null || !uri.regionMatches(true, 0, SCHEME, 0, SCHEME.length())) {
			throw new IllegalArgumentException("Not a GCF URI: " + uri);
		}
		int pathStart = uri.indexOf('/', SCHEME.length());
		if (pathStart < 0) {
			throw new IllegalArgumentException("GCF URI has no path: " + uri);
		}
		String pathAndQuery = uri.substring(pathStart);
		int q = pathAndQuery.indexOf('?');
		if (q < 0) {
			// The cast picks the String overload, because a bare null would be ambiguous between
			// String and Map.
			return parsePathAndParams(pathAndQuery, (String) null);
		}
		return parsePathAndParams(pathAndQuery.substring(0, q), pathAndQuery.substring(q + 1));
	}

	/**
	 * @param path the path; when query is null it may end with "?" and the query
	 * @param query name=value pairs joined by '&amp;', URL encoded; may be null
	 */
	public static GCFUri parsePathAndParams(String path, String query) {
		// Splitting only when no separate query is given keeps an explicit query from being mixed
		// with one left in the path.
		if (query == null && path != null && path.indexOf('?') >= 0) {
			int q = path.indexOf('?');
			query = path.substring(q + 1);
			path = path.substring(0, q);
		}
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			// Empty pairs, as from "&&", are skipped; a pair without '=' gets an empty value, and
			// a repeated name keeps its last value.
			for (String pair : query.split("&")) {
				if (pair.length() == 0) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				try {
					params.put(name, URLDecoder.decode(value, "UTF-8"));
				} catch (UnsupportedEncodingException never) {
					throw new IllegalStateException(never);
				}
			}
		}
		return parsePathAndParams(path, params);
	}

	/**
	 * @param path e.g. "/index/region/VIC/segment"; the leading '/' is optional
	 * @param params parameter values by name; may be null
	 * @throws IllegalArgumentException for an unknown kind of request or a malformed path
	 */
	public static GCFUri parsePathAndParams(String path, Map<String, ?> params) {
		if (path == null) {
			throw new IllegalArgumentException("GCF path is null");
		}
		// Only one leading and one trailing '/' are removed. The -1 limit keeps inner empty items,
		// so "index//ABC" yields an empty item that item turns into null.
		String p = path.startsWith("/") ? path.substring(1) : path;
		if (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		String[] items = p.split("/", -1);
		switch (items[0]) {
			case GCFIndexUri.PATH:
				if (items.length > 4) {
					throw new IllegalArgumentException("Index path too long: " + path);
				}
				return new GCFIndexUri(item(items, 1), item(items, 2), item(items, 3));
			case GCFCountsSelectedPeriodUri.PATH:
				return toCounts(items, params, path);
			case GCFCountsSurveyUri.PATH: {
				if (items.length != 3) {
					throw new IllegalArgumentException("Survey path needs a geo type and an ID: " + path);
				}
				GCFCountsSurveyUri result = new GCFCountsSurveyUri(GeoType.valueOf(items[1]), items[2]);
				String obs = param(params, GCFCountsSurveyUri.PARAM_OBSERVATIONS);
				if (obs != null) {
					result.setObservations(ResponseObservationsEnum.valueOf(obs));
				}
				return result;
			}
			default:
				throw new IllegalArgumentException("Unknown GCF request: " + path);
		}
	}

	private static GCFCountsSelectedPeriodUri toCounts(String[] items, Map<String, ?> params, String path) {
		// Three items select all data, four a year, five a month and six a day. setMonth and
		// setDay reject out-of-range values, so "counts/station/X1/2020/13" throws.
		if (items.length < 3 || items.length > 6) {
			throw new IllegalArgumentException("Counts path needs a geo type, an ID and at most year, month, day: " + path);
		}
		GCFCountsSelectedPeriodUri result = new GCFCountsSelectedPeriodUri(GeoType.valueOf(items[1]), items[2]);
		if (items.length == 4) {
			result.setYear(Integer.parseInt(items[3]));
		} else if (items.length == 5) {
			result.setMonth(Integer.parseInt(items[3]), Integer.parseInt(items[4]));
		} else if (items.length == 6) {
			result.setDay(Integer.parseInt(items[3]), Integer.parseInt(items[4]), Integer.parseInt(items[5]));
		}
		String duration = param(params, GCFCountsSelectedPeriodUri.PARAM_DURATION);
		if (duration != null) {
			result.setDuration(Integer.parseInt(duration));
		}
		String td = param(params, GCFCountsSelectedPeriodUri.PARAM_TALLYDURATION);
		if (td != null) {
			result.responseTD = TallyDurationEnum.valueOf(td);
		}
		return result;
	}

	private static String item(String[] items, int i) {
		// A missing or empty item becomes null, which marks an absent path level.
		return i < items.length && items[i].length() > 0 ? items[i] : null;
	}

	private static String param(Map<String, ?> params, String name) {
		if (params == null) {
			return null;
		}
		Object value = params.get(name);
		// toString lets callers pass maps with non-string values, such as an Integer duration.
		return value != null ? value.toString() : null;
	}
}
