/*
 * Holds everything needed to address one chain on one relay service: the service base URL, a
 * normalized chain ID, an optional bearer key and user agent, and the transport. The constructor
 * builds the send, receive and field-team helpers, each handed this connection. The endpoint
 * methods each return a new StringBuilder so callers can append further path parts.
 */
package solvedex.relayapi;

import solvedex.relayapi.receiving.RelayAPIReceive;
import solvedex.relayapi.sending.GCRelayTransport;
import solvedex.relayapi.sending.RelayAPIFieldTeamTracking;
import solvedex.relayapi.sending.RelayAPISend;

import java.util.HashMap;
import java.util.Map;

/**A connection entails a relay service and a chainID, with its own security key.
 *
 */
public class SupplyChainConnection implements AutoCloseable {

    public final WKRelayServiceEnum service;
    public final String chainID;
    public String securityKey;
    public String userAgent;
    public final GCRelayTransport transport;

    public final RelayAPISend send;
    public final RelayAPIReceive receive;
    public final RelayAPIFieldTeamTracking fieldTeam;

    protected SupplyChainConnection(String countryCode, String chainID, GCRelayTransport t) {
        this(WKRelayServiceEnum.fromCountryCode(countryCode), chainID, t);
    }

    protected SupplyChainConnection(WKRelayServiceEnum s, String chainID, GCRelayTransport t) {
        // A null service falls back to US, so an unknown country code still yields a working
        // connection.
        service = s != null ? s : WKRelayServiceEnum.US;
        this.transport = t;
        // Normalizes the chain ID, e.g. " ab12 " becomes "AB12"; a null chainID throws
        // NullPointerException here.
        this.chainID = chainID.trim().toUpperCase();

        // The helpers receive this while the constructor is still running; service, transport and
        // chainID are already set, but securityKey and userAgent are still null at this point.
        send = new RelayAPISend(this);
        receive = new RelayAPIReceive(this);
        fieldTeam = new RelayAPIFieldTeamTracking(this);
}

    /**
     * Builds a new map on each call; each header is added only when its field is non-null, so the
     * map is empty when neither is set.
     */
    public Map<String,String> newHeaders() {
        HashMap<String, String> result = new HashMap<String, String>();
        if (securityKey != null)
            result.put("Authorization", "Bearer " + securityKey);

        if (userAgent != null) {
            result.put("User-Agent", userAgent);
        }
        return result;
    }

    public StringBuilder getPostEndpoint() {
        // Yields service.URL + "/post/" + chainID; the delete, deliver, track and claim builders
        // below follow the same pattern.
        StringBuilder result = new StringBuilder(service.URL);
        result.append("/post/");
        result.append(chainID);
        return result;
    }
    public StringBuilder getDeleteEndpoint() {
        StringBuilder result = new StringBuilder(service.URL);
        result.append("/delete/");
        result.append(chainID);
        return result;
    }
    public StringBuilder getDeliverEndpoint() {
        StringBuilder result = new StringBuilder(service.URL);
        result.append("/deliver/");
        result.append(chainID);
        return result;
    }
    /**
     * Unlike the other builders, this one leaves out the chain ID and appends gcpath as given
     * after a single slash.
     */
    public StringBuilder getDownloadEndpoint(String gcpath) {
        StringBuilder result = new StringBuilder(service.URL);
        result.append("/");
        result.append(gcpath);
        return result;
    }
    public StringBuilder getTrackEndpoint() {
        StringBuilder result = new StringBuilder(service.URL);
        result.append("/track/");
        result.append(chainID);
        return result;
    }
    public StringBuilder getClaimEndpoint() {
        StringBuilder result = new StringBuilder(service.URL);
        result.append("/claim/");
        result.append(chainID);
        return result;
    }

    /**
     * Holds no resources of its own and does not close the shared transport.
     */
    @Override
    public void close() throws Exception {
    }
}
