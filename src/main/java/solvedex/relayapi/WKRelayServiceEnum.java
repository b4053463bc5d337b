package solvedex.relayapi;

/**
 *
 * Each supported relay service, with its base URL.
 */
public enum WKRelayServiceEnum {
    __("http://localhost:8080/relay"),
    US("https://us-relay.relayhost.example/relay"),
    AU("https://au-relay.relayhost.example/relay");


    public final String URL;

    private WKRelayServiceEnum(String u) {
        URL = u;
    }

    /**
     * Matching ignores case, so "au" gives AU. Unknown or null codes give null rather than
     * throwing.
     */
    public static WKRelayServiceEnum fromCountryCode(String countryCode) {
        if (countryCode == null)
            return null;

        try {
            return valueOf(countryCode.toUpperCase());
        }
        catch (Exception e) {return null;}
    }

    /** Returns the service whose URL matches, ignoring case, or null if none does. */
    public static WKRelayServiceEnum fromURL(String url) {
        // The comparison is exact apart from case, so a trailing slash or a changed path does not
        // match.
        for(WKRelayServiceEnum r : values()) {
            if (r.URL.equalsIgnoreCase(url))
                return r;
        }

        return null;
    }
}
