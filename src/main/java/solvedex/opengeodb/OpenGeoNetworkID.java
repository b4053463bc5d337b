/*
 * Parses and formats network ID strings of the form orgID_state_country. It keeps the organisation
 * number and holds the state and country as a lowercase domain.
 */
package solvedex.opengeodb;

import solvedex.gcfuri.protocol.GCFDomain;

/**
 * Identifies a road network by organisation id and state/country domain.
 */
public class OpenGeoNetworkID {

    public final GCFDomain domain;
    public final long orgID;
    public String localGovID;

    /**
     * @param orgID
     * @param state_country
     */
    private OpenGeoNetworkID(long orgID, String state_country) {
        super();
        this.orgID = orgID;
        // Lowercasing first makes VIC.AU and vic.au give the same domain.
        this.domain = GCFDomain.parse(state_country.toLowerCase());
    }

    /**
     * Takes network ID string eg 1571050969383_vic_au
     * 
     * @param parameter
     */
    public static OpenGeoNetworkID fromString(String parameter) {
        // Only the first underscore splits off the org id, and the remaining underscores become
        // dots. So 1571050969383_vic_au gives org 1571050969383 and domain vic.au.
        final int pos1 = parameter.indexOf('_');
        if (pos1 == -1)
            throw new RuntimeException("Network ID must have three parts. Eg 1571050969383_vic_au");
        final String orgIDStr = parameter.substring(0, pos1);
        final String state_country = parameter.substring(pos1 + 1).replace('_', '.');
        return new OpenGeoNetworkID(Long.parseLong(orgIDStr), state_country);
    }

    /**
     * @param region state_country code (eg 'vic.au')
     */
    public static OpenGeoNetworkID fromRegionCode(String region) {
        // vic.au becomes 0_vic_au, which is parsed as org 0.
        return fromString("0_" + region.replace('.', '_'));
    }

    public String getStateID() {
        // Turns the dots in the domain's string form back into underscores, the reverse of the
        // mapping in fromString.
        return domain.toString().replace('.', '_');
    }

    public String getNetworkID() {
        return orgID + "_" + getStateID();
    }

    public String getLocalGovID() {
        return localGovID + "_" + getStateID();
    }

    @Override
    public String toString() {
        return getNetworkID();
    }
}
