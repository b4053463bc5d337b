package org.osm;

import bias.app.BIASConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A client of a Nominatim geocoding server (the OpenStreetMap search API): finds places by name
 * (search) and by position (reverse), asking for answers in the jsonv2 format. The server's
 * address is the setting osm.nominatim.url, e.g. http://localhost:8080/ for a server of one's own;
 * the requests go to its search and reverse endpoints.
 */
public class Nominatim {

	/** the setting that holds the server's base URL */
	public static final String URL_SETTING = "osm.nominatim.url";

	private final Function<String, File> download;

	/**
	 * @param download fetches a URL and returns the file holding the answer
	 */
	public Nominatim(Function<String, File> download) {
		this.download = download;
	}

	/**
	 * Looks up places by free text.
	 *
	 * @param topLeftLatLng with bottomRightLatLng, the box to search in; null for anywhere
	 * @param limit the most places to return
	 */
	public List<NominatimResultItem> query(String text, double[] topLeftLatLng, double[] bottomRightLatLng, int limit) throws Exception {
		StringBuilder url = new StringBuilder(BIASConfiguration.getServerUrl(URL_SETTING, "Nominatim server"));
		// URLEncoder writes a space as '+', which a query string reads back as a space.
		url.append("search?format=jsonv2&q=").append(URLEncoder.encode(text, StandardCharsets.UTF_8));
		url.append("&limit=").append(limit);
		// Both corners are needed; with only one given, the search is not limited to a box.
		if (topLeftLatLng != null && bottomRightLatLng != null) {
			// viewbox=<x1>,<y1>,<x2>,<y2>: longitude and latitude of two opposite corners
			url.append("&viewbox=").append(number(topLeftLatLng[1])).append(',').append(number(topLeftLatLng[0]))
					.append(',').append(number(bottomRightLatLng[1])).append(',').append(number(bottomRightLatLng[0]));
			// Without bounded=1, the viewbox only ranks places inside it higher and does not
			// exclude places outside it.
			url.append("&bounded=1");
		}
		Object answer = fetch(url.toString());
		List<NominatimResultItem> result = new ArrayList<>();
		// An answer that is not an array gives an empty list rather than an error.
		if (answer instanceof JSONArray) {
			for (Object o : (JSONArray) answer) {
				// Each element must be an object, or the cast throws ClassCastException.
				result.add(toItem((JSONObject) o));
			}
		}
		return result;
	}

	/**
	 * Finds the place at a position.
	 *
	 * @return the place, or an empty list when the server finds none there
	 */
	public List<NominatimResultItem> reverse(double latitude, double longitude) throws Exception {
		String url = BIASConfiguration.getServerUrl(URL_SETTING, "Nominatim server") + "reverse?format=jsonv2&lat=" + number(latitude) + "&lon=" + number(longitude);
		Object answer = fetch(url);
		List<NominatimResultItem> result = new ArrayList<>();
		// a position with nothing near gives {"error": "Unable to geocode"}
		if (answer instanceof JSONObject && !((JSONObject) answer).containsKey("error")) {
			result.add(toItem((JSONObject) answer));
		}
		return result;
	}

	// -----------------------------------------------------------------
	// Private part
	// -----------------------------------------------------------------

	private Object fetch(String url) throws IOException, ParseException {
		File f = download.apply(url);
		// An empty file counts as no answer, so the caller gets an IOException that names the URL
		// instead of a parse error.
		if (f == null || f.length() == 0) {
			throw new IOException("No answer from " + url);
		}
		try (Reader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			return new JSONParser().parse(in);
		}
	}

	/**
	 * jsonv2 gives osm_id as a number, lat and lon as strings.
	 */
	private static NominatimResultItem toItem(Map<?, ?> json) {
		NominatimResultItem item = new NominatimResultItem();
		Object id = json.get("osm_id");
		if (id != null) {
			// The value is read through toString, so a number and a numeric string both work. A
			// place without osm_id keeps 0.
			item.osm_id = Long.parseLong(id.toString());
		}
		item.display_name = (String) json.get("display_name");
		// lat and lon must be present, or this throws NullPointerException.
		item.point.latitude = Double.parseDouble(json.get("lat").toString());
		item.point.longitude = Double.parseDouble(json.get("lon").toString());
		return item;
	}

	private static String number(double value) {
		// This never writes an exponent. For example, 0.0001 gives "0.00010", where
		// Double.toString gives "1.0E-4".
		return BigDecimal.valueOf(value).toPlainString();
	}
}
