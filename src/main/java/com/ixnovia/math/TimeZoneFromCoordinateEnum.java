package com.ixnovia.math;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import bias.app.BIASConfiguration;

import com.ixnovia.io.HttpUtils;
import com.ixnovia.io.json.SimpleJSONParser;

/**
 * Services that name the time zone of a position.
 */
public enum TimeZoneFromCoordinateEnum {
	/**
	 * The Google Maps Time Zone API, at the address of the setting "google.timezone.url"; props
	 * give "google.map.key".
	 */
	google {
		@Override
		public String getZone(double latitude, double longitude, long time, Map<String, String> props) throws Exception {
			// The address is read on every call, and nothing is sent when it is not set.
			String url = BIASConfiguration.getProperty("google.timezone.url");
			if (url == null)
				throw new IllegalStateException("No time zone service is set: give its URL in the setting google.timezone.url");
			Map<String, Object> params = new LinkedHashMap<>();
			// The location goes as "latitude,longitude", latitude first.
			params.put("location", latitude + "," + longitude);
			// The service takes seconds since the epoch. For example, 1700000000500 ms is sent as
			// 1700000000. A time of 0 or less means now.
			params.put("timestamp", (time > 0 ? time : System.currentTimeMillis()) / 1000L);
			params.put("key", props.get("google.map.key"));
			Map<String, Object> reply;
			try (InputStream in = new HttpUtils().get(url, params)) {
				reply = SimpleJSONParser.parseObject(in, "UTF-8");
			}
			// Any status but "OK" throws, a missing status too, so timeZoneId is read only from an
			// OK reply.
			if (!"OK".equals(reply.get("status"))) {
				throw new Exception("Time zone lookup failed: " + reply.get("status")
						+ (reply.get("errorMessage") != null ? " " + reply.get("errorMessage") : ""));
			}
			return (String) reply.get("timeZoneId");
		}
	};

	/**
	 * The time zone id, such as "Australia/Melbourne", at the position and time (milliseconds;
	 * 0 or less for now).
	 */
	public abstract String getZone(double latitude, double longitude, long time, Map<String, String> props) throws Exception;
}
