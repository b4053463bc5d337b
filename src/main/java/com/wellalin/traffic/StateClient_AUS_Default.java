/*
 * Supplies the default Australian customization at version 1. It returns empty custom publication
 * lists for download, upload and statistics, and it names its regional hierarchy, station
 * identification, business rules and road section identification classes by their fully qualified
 * names from Class.getName().
 */
package com.wellalin.traffic;

final class StateClient_AUS_Default extends AUS_CustomizationDriver {

    @Override
    public int getVersion() {
        return 1;
    }

    /**
     * A new empty array is returned on each call rather than null, so callers can loop over it
     * without a null check.
     */
    @Override
    public String[] getCustomPubsDownload() {
        return new String[0];
    }

    @Override
    public String[] getCustomPubsUpload() {
        return new String[0];
    }

    @Override
    public String[] getCustomPubsStats() {
        return new String[0];
    }

    @Override
    public String getRegionalHierarchy() {
        return NoRegionalHierarchy.class.getName();
    }

    @Override
    public String getStationIdentification() {
        return SimpleStationIdentification.class.getName();
    }

    @Override
    public String getStationBusinessRules() {
        return DefaultStationBusinessRules.class.getName();
    }

    @Override
    public String getRoadSectionIdentification() {
        return SimpleRoadwaySectionIdentification.class.getName();
    }
}
