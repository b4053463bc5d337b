/*
 * Lists the switch codes that WellalinHPMSTrafficFileOptions.setFilters looks for as "+code" or
 * "-code". Each code has a description and an edit that stores one boolean option, and setFilters
 * calls edit with true for "+" and false for "-". Most codes store the value as given, but ad and
 * os store its opposite.
 */
package gov.selvovan.hpms;

import com.wellalin.traffic.common.NameDescriptionInterface;
import gov.selvovan.hpms.WellalinHPMSTrafficFile.WellalinHPMSTrafficFileOptions;

public enum WellalinHPMSTrafficFileSwitchCodes implements NameDescriptionInterface {
    rs("Use route or section IDs") {

        @Override
        public void edit(WellalinHPMSTrafficFileOptions options, boolean toggle) {
            options.useRouteIDOrSectionID = toggle;
        }

    },
    id("Output sections having no IDs") {

        @Override
        public void edit(WellalinHPMSTrafficFileOptions options, boolean toggle) {
            options.useSectionsWithNoID = toggle;
        }

    },
    ln("Output sections having no length") {

        @Override
        public void edit(WellalinHPMSTrafficFileOptions options, boolean toggle) {
            options.useSectionsWithNoLength = toggle;
        }

    },
    df("Use distance from origin even if a segment has no length") {

        @Override
        public void edit(WellalinHPMSTrafficFileOptions options, boolean toggle) {
            options.useDFOWhenSectionHasNoLength = toggle;
        }

    },
    ed("Automatically adjust data to fit inside HPMS expected limits") {

        @Override
        public void edit(WellalinHPMSTrafficFileOptions options, boolean toggle) {
            options.editData = toggle;
        }

    },
    af("Output all sections or only sections that fail QC") {

        @Override
        public void edit(WellalinHPMSTrafficFileOptions options, boolean toggle) {
            options.allSegmentsOrFailed = toggle;
        }
    },
    /**
     * Stored inverted: "+ad" clears filterSegmentsWithNoAADT, so sections with no AADT pass
     * keepRecord, and "-ad" sets it, so they are dropped.
     */
    ad("Output sections with no AADT") {

        @Override
        public void edit(WellalinHPMSTrafficFileOptions options, boolean toggle) {
            options.filterSegmentsWithNoAADT = !toggle;
        }

    },
    /**
     * Also inverted: "+os" sets addOffsystem false and "-os" sets it true.
     */
    os("Add Off System segments") {

        @Override
        public void edit(WellalinHPMSTrafficFileOptions options, boolean toggle) {

            options.addOffsystem = !toggle;
        }

    },
    sn("Add customer segment IDs") {

        @Override
        public void edit(WellalinHPMSTrafficFileOptions options, boolean toggle) {
            options.addCustomerSegmentsIDs = toggle;
        }

    };

    private final String desc;

    WellalinHPMSTrafficFileSwitchCodes(String description) {
        this.desc = description;

    }

    public abstract void edit(WellalinHPMSTrafficFileOptions options, boolean toggle);

    /**
     * The id is the constant name, which is the text setFilters searches for, so renaming a
     * constant changes the switch users must type.
     */
    @Override
    public String getId() {
        return name();
    }

    @Override
    public String getDescription() {
        return this.desc;
    }
}
