/*
 * Default US customization at version 1. It names its regional hierarchy, station business rules
 * and road section identification classes by fully qualified name, and inherits every other
 * setting from US_CustomizationDriver.
 */
package com.wellalin.traffic;

final class StateClient_US_Default extends US_CustomizationDriver {

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public String getRegionalHierarchy() {
        return NoRegionalHierarchy.class.getName();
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
