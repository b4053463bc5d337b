package gov.fcc.api;

import bias.app.BIASConfiguration;

import com.ixnovia.io.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A client of the FCC Area API's census block lookup: finds the US census block, and so the county,
 * of a position ("census/block/find", JSON answer). The API's address is the setting fcc.api.url,
 * e.g. https://geo.fcc.gov/api/.
 */
public class CensusBlock {

	/** the setting that holds the API's base URL */
	public static final String URL_SETTING = "fcc.api.url";

	/**
	 * Looks up the census block of a position.
	 *
	 * @param time when the position held, in milliseconds; it picks the decennial census whose
	 *            blocks are used (2010 at the earliest). 0 or less leaves the choice to the server.
	 * @throws IOException when the server can't be reached or answers with a status other than OK
	 */
	public CBResponse get(double latitude, double longitude, long time) throws IOException {
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("latitude", latitude);
		params.put("longitude", longitude);
		// Without a time, the census year is left out and the server picks it.
		if (time > 0) {
			params.put("censusYear", censusYear(time));
		}
		params.put("format", "json");
		// The path is appended as is, so the configured base URL must end with a slash.
		String url = BIASConfiguration.getServerUrl(URL_SETTING, "FCC API server") + "census/block/find";
		Map<?, ?> json;
		try (InputStream in = new HttpUtils().get(url, params); Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			// A parse failure becomes an IOException, so callers handle a single failure type.
			json = (Map<?, ?>) new JSONParser().parse(r);
		} catch (ParseException e) {
			throw new IOException("Not a JSON answer from " + url, e);
		}
		Object status = json.get("status");
		// An answer without a status counts as OK.
		if (status != null && !"OK".equals(status)) {
			throw new IOException("Census block lookup of " + latitude + "," + longitude + " failed: " + status);
		}
		CBResponse result = new CBResponse();
		Object county = json.get("County");
		// Without a County object, FIPS stays null.
		if (county instanceof Map) {
			result.county.FIPS = (String) ((Map<?, ?>) county).get("FIPS");
		}
		return result;
	}

	/** the census of the decade the time falls in, e.g. 2020 for 2027 */
	static int censusYear(long time) {
		// The year is taken in UTC. For example, 2027 gives 2020, 2019 gives 2010, and 2005 is
		// raised to 2010.
		int year = Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC).getYear();
		return Math.max(2010, year - year % 10);
	}

	/**
	 * The answer of a lookup.
	 */
	public static class CBResponse {
		/** the county the position is in */
		public final County county = new County();

		public static class County {
			/** the five-digit county FIPS code (state and county), null outside the US */
			public String FIPS;
		}
	}
}
