/*
 * Changes a site's coordinate in the site store and in each application feature that offers
 * station management, and can undo those changes. request applies every change at once and records
 * in a shared TxnStatus the previous coordinate and which targets it changed; commit does nothing,
 * and rollback writes the previous coordinate back to just those targets.
 */
package com.wellalin.traffic.ps;

import bias.security.User;

import com.wellalin.traffic.ApplicationFeature;
import com.wellalin.traffic.ApplicationFeatureManager;

/**
 * Commits a change in coordinate to the PS and the application features
 * 
 */
public class PsStationCoordinateChangeCommit implements PsCoordinateChangeTransaction {

    private User user;
    private ApplicationFeatureManager afm;
    private int siteID;
    private PsSite psSite;
    private final TxnStatus status = new TxnStatus();

    public PsStationCoordinateChangeCommit(int _siteID, ApplicationFeatureManager features, PsSite psSite, User user) throws Exception {
        afm = features;
        this.user = user;
        siteID = _siteID;
        this.psSite = psSite;
    }

    @Override
    public void request(double[] previousLatLng, double[] newLatLng) throws Exception {
        status.previousLatLng = previousLatLng;
        if (psSite != null) {
            psSite.modifyStationCoordinate(user, siteID, newLatLng);
            // Set only after the update returns, so a failed site update is not reverted.
            status.updatedSites = true;
        }
        
        for (ApplicationFeature f : afm) {
            final ApplicationFeature.AFStationManagement sm = f.getStationManagement();
            if (sm != null) {
                sm.changeCoordinate(user, siteID, newLatLng);
                // Recorded after each successful change; if a later feature throws, rollback still
                // reverts the earlier ones.
                status.featuresThatUpdated.add(sm);
            }
        }
    }

    @Override
    public void commit() {
        /* no op */
    }

    @Override
    public void rollback() throws Exception {
        // Only true when psSite was non-null during request.
        if (status.updatedSites) {
            psSite.modifyStationCoordinate(user, siteID, status.previousLatLng);
        }
        for (ApplicationFeature.AFStationManagement sm : status.featuresThatUpdated) {
            sm.changeCoordinate(user, siteID, status.previousLatLng);
        }
    }
}
