/*
 * Creates connections that all share one transport and one relay service. init loads a transport
 * class by name through reflection, initializes it with httpUtils, and resolves the service from a
 * country code; connect then builds a connection for one chain.
 */
package solvedex.relayapi;

import com.ixnovia.io.HttpUtils;

import solvedex.relayapi.sending.GCRelayTransport;

public class SupplyChainConnectionFactory {

    private GCRelayTransport transport;
    private WKRelayServiceEnum service;

    public static final int VERSION = 5;

    private SupplyChainConnectionFactory(GCRelayTransport t) {
        transport = t;
    }

    private static final String DEFAULT_IMPL = "solvedex.relayapi.impl.HttpUtilsForGCRelayTransport";

    public static SupplyChainConnectionFactory initDefault(HttpUtils httpUtils, String countryCode) throws Exception {
        return init(null, httpUtils, countryCode);
    }

    public static SupplyChainConnectionFactory init(String transportClassname, HttpUtils httpUtils, String countryCode) throws Exception {
        if (transportClassname == null)
            transportClassname = DEFAULT_IMPL;

        // The named class needs a public no-argument constructor and must implement
        // GCRelayTransport, or a ClassCastException is thrown.
        SupplyChainConnectionFactory instance = new SupplyChainConnectionFactory((GCRelayTransport) Class.forName(transportClassname).newInstance());
        instance.transport.init(null, httpUtils);
        // An unrecognized or null country code leaves service null, which the connection
        // constructor turns into US.
        instance.service = WKRelayServiceEnum.fromCountryCode(countryCode);
        return instance;
    }

    public GCRelayTransport transport() {
        return transport;
    }

    public SupplyChainConnection connect(String chainID, String securityKey, String userAgent_App, String userAgent_Version) {
        SupplyChainConnection result = new SupplyChainConnection(service, chainID, transport);
        result.securityKey = securityKey;
        if (userAgent_App != null) {
            // Forms "App/Version"; a null version gives "App/null", while a null app name leaves
            // userAgent unset.
            result.userAgent = userAgent_App + "/" + userAgent_Version;
        }
        return result;
    }

}
