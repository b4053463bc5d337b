/*
 * Maps each organization branding setting to a field on a CoBranding object. Every constant
 * supplies its own get and set bodies, so callers can read and write settings generically by
 * constant. Text setters go through toString(Object), which turns null and empty input into null.
 * Numeric and boolean constants accept either typed values or strings and parse them. getAsString
 * wraps get for callers that need text.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.CoBranding;
import com.ixnovia.io.StringTool;

import java.util.List;

public enum OrganizationProperty implements NameDescriptionInterface {

	/**
	 * Unlike the other constants, this one's second argument is null rather than an empty string.
	 */
	company_name("Name of the organization", null) {
		@Override
		public Object get(CoBranding target) {
			return target.companyName;
		}

		@Override
		public void set(Object value, CoBranding target) {
			target.companyName = toString(value);
		}
	},

	company_homepage("Homepage URL. Do not enter 'http://'", "") {
		@Override
		public Object get(CoBranding target) {
			return target.companyHomepage;
		}

		@Override
		public void set(Object value, CoBranding target) {
			target.companyHomepage = toString(value);
		}
	},

	company_homepagetitle("Homepage title", "") {
		@Override
		public Object get(CoBranding target) {
			return target.getCompanyHomepageTitle();
		}

		@Override
		public void set(Object value, CoBranding target) {
			target.companyHomepageTitle = toString(value);
		}
	},

	company_info("Information about the organization such as its mission statement", "") {
		@Override
		public Object get(CoBranding target) {
			return target.companyInfo;
		}

		@Override
		public void set(Object value, CoBranding target) {
			target.companyInfo = toString(value);
		}
	},

	traffic_objectives("Objectives of the collection of traffic data or the use of Traffic Server", "") {
		@Override
		public Object get(CoBranding target) {
			// This call resolves to the private two-argument toString below, not the inherited
			// toString(Object).
			return toString(target.trafficObjectives, '|');
		}

		@Override
		public void set(Object value, CoBranding target) {

			// Clears the list before parsing, so a set replaces rather than appends and a null
			// value leaves the list empty; the list is filled in place, so it must already exist.
			target.trafficObjectives.clear();
			if(value == null) {
				return;
			}

			parse(value.toString(), '|', target.trafficObjectives);
		}

		// Split the string by the delimiter
		private void parse(String data, char delim, List<String> result) {
			String[] lines = StringTool.split(data, delim);

			for(String e : lines) {
				result.add(e);
			}
		}

		// Join the non-null entries with the delimiter
		private String toString(List<String> data, char delim) {
			// An empty list reads back as null, the same value the text setters store for empty
			// input.
			if(data.size() == 0) {
				return null;
			}

			StringBuilder result = new StringBuilder();

			// i counts the entries actually written, so skipped nulls never cause a leading or
			// doubled delimiter; ["a", null, "b"] gives "a|b".
			int i = 0;
			for(String s : data) {
				if(s == null) {
					continue;
				}

				if(i > 0) {
					result.append(delim);
				}
				result.append(s);
				i++;
			}

			return result.toString();
		}
	},

	company_logo_url("URL of the logo", "") {
		@Override
		public Object get(CoBranding target) {
			return target.companyLogo_Url;
		}

		@Override
		public void set(Object value, CoBranding target) {
			target.companyLogo_Url = toString(value);
		}
	},

	company_logo_height("Scaled height of the logo", "No scale applied") {
		@Override
		public Object get(CoBranding target) {
			return target.companyLogo_Height;
		}

		@Override
		public void set(Object value, CoBranding target) {
			if(value == null) {
				// Null resets the height to 0, while a value that is neither a Number nor a String
				// leaves the current height untouched.
				target.companyLogo_Height = 0;
				return;
			}

			if(value instanceof Number) {
				Number n = (Number) value;
				// intValue truncates fractional numbers, so 48.9 becomes 48.
				target.companyLogo_Height = n.intValue();
			} else if(value instanceof String) {
				// Non-numeric text such as "auto" makes parseInt throw NumberFormatException,
				// which leaves the old height in place.
				target.companyLogo_Height = Integer.parseInt(value.toString());
			}
		}
	},

	company_logo_hasname("Whether the logo contains the name of the organization", "false") {
		@Override
		public Object get(CoBranding target) {
			return target.companyLogo_DisplaysName;
		}

		@Override
		public void set(Object value, CoBranding target) {
			// Defaults to false, so null, unsupported types and any string other than "true" in
			// any letter case all end as false.
			Boolean b = false;

			if(value != null) {
				if(value instanceof Boolean) {
					b = ((Boolean) value).booleanValue();
				} else if(value instanceof String) {
					b = Boolean.parseBoolean(value.toString());
				}
			}

			target.companyLogo_DisplaysName = b;
		}
	},

	company_slogan("The corporate slogan", "") {
		@Override
		public Object get(CoBranding target) {
			return target.companySlogan;
		}

		@Override
		public void set(Object value, CoBranding target) {
			target.companySlogan = toString(value);
		}
	},

	company_favicon("URL to a 'favicon'", "") {
		@Override
		public Object get(CoBranding target) {
			return target.companyFavIcon;
		}

		@Override
		public void set(Object value, CoBranding target) {
			target.companyFavIcon = toString(value);
		}
	},
	
	country_code("Country code", "") {
		@Override
		public Object get(CoBranding target) {
			return target.countryCode;
		}
	
		@Override
		public void set(Object value, CoBranding target) {
			target.countryCode = toString(value);
		}
	},

	font_color("Color used for the main font", "") {
		@Override
		public Object get(CoBranding target) {
			return target.fontColor;
		}

		@Override
		public void set(Object value, CoBranding target) {
			target.fontColor = toString(value);
		}
	},

	background_color("Color used as a background", "") {
		@Override
		public Object get(CoBranding target) {
			return target.backgroundColor;
		}

		@Override
		public void set(Object value, CoBranding target) {
			target.backgroundColor = toString(value);
		}
	},

	facebook_page("Facebook page", "") {
		@Override
		public Object get(CoBranding target) {
			return target.facebookPage;
		}

		@Override
		public void set(Object value, CoBranding target) {
			target.facebookPage = toString(value);
		}
	},

	twitter_user("Twitter user name", "") {
		@Override
		public Object get(CoBranding target) {
			return target.twitterUsername;
		}

		@Override
		public void set(Object value, CoBranding target) {
			target.twitterUsername = toString(value);
		}
	},

	twitter_widget("Twitter widget", "") {
		@Override
		public Object get(CoBranding target) {
			return target.twitterWidget;
		}

		@Override
		public void set(Object value, CoBranding target) {
			target.twitterWidget = toString(value);
		}
	},
	
	solvedex_id("SOLVEDEX Identifier", "") {
		@Override
		public Object get(CoBranding target) {
			return target.solvedexID;
		}

		@Override
		public void set(Object value, CoBranding target) {
			
			if(value == null) {
				target.solvedexID = 0L;
				return;
			}
			
			if(value instanceof String) {
				// Text must parse as a long, or NumberFormatException propagates.
				target.solvedexID = Long.parseLong((String) value);
				return;
			}
			
			// Any value that is not null, a String or a Number fails this cast with
			// ClassCastException.
			Number n = (Number) value;
			target.solvedexID = n.longValue();
		}
	},
	
	count_calendar("Counting calendar - the ID of a time filter", "") {
		@Override
		public Object get(CoBranding target) {
			return target.countCalendar;
		}

		@Override
		public void set(Object value, CoBranding target) {
			
			if(value == null) {
				target.countCalendar = null;
				return;
			}
						
			// Unlike the text setters that use toString(Object), this stores an empty string as is
			// rather than converting it to null, and it stores any non-string value as its
			// toString form.
			target.countCalendar = value.toString();
		}
		
	};
	

	private String	desc;
	private String	defaultValue;

	private OrganizationProperty(String desc, String defaultValue) {
		this.desc = desc;
		this.defaultValue = defaultValue;
	}

	@Override
	public String getId() {
		return name();
	}

	@Override
	public String getDescription() {
		return desc;
	}

	/**
	 * Shared helper for the text setters: null input and a zero-length result both become null, so
	 * clearing a field and blanking it store the same value.
	 */
	protected String toString(Object value) {
		if(value == null)
			return null;
		String result = value.toString();
		if(result.length() == 0)
			return null;
		return result;
	}

	public abstract Object get(CoBranding target);

	/**
	 * A null-safe text form of get; numbers and booleans come back as their toString text, e.g. a
	 * height of 48 becomes "48".
	 */
	public final String getAsString(CoBranding target) {
		Object result = get(target);
		return result != null ? result.toString() : null;
	}

	public abstract void set(Object value, CoBranding target);
}
