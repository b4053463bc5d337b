package com.wellalin.traffic.ps;

import bias.app.contman.WebContentList;
import bias.security.User;

import com.wellalin.traffic.common.EstimationProfile;
import com.wellalin.traffic.common.EstimationProfileList;

/**
 * PS interface to handle the Traffic Estimation Factors subsystem
 */
public interface PsTrafficFactorsAndBands extends PsInitializable {

    /**
     * Deletes a single period by its ID
     */
    public void deletePeriod(User user, String id) throws Exception;

    /**
     * Deletes an entire set of periods by its set ID
     */
    public void delete(User user, String profileName) throws Exception;

    /**
     * Replaces the stored values of one period.
     */
    public void update(User user, EstimationProfile period) throws Exception;

    /**
     * Returns the profiles for the given site version.
     */
    public EstimationProfileList getByStationGroup(String siteVersion) throws Exception;

    public EstimationProfileList getByYear(int year) throws Exception;

    /**
     * Will throw runtime exception if period versions with same name already exist
     */
    public void add(User user, EstimationProfileList items, boolean validateNew) throws Exception;

    /**
     * Single-item form of the list add.
     */
    public void add(User user, EstimationProfile item, boolean validateNew) throws Exception;

    public EstimationProfileList getAll() throws Exception;

    /**
     * Returns all profiles of one factor type.
     */
    public EstimationProfileList getProfiles(EstimationProfile.FactorType type) throws Exception;

    /**
     * Same as above, limited to one year.
     */
    public EstimationProfileList getProfilesForYear(EstimationProfile.FactorType type, int year) throws Exception;

    public WebContentList getAllAsContent() throws Exception;

    public EstimationProfile get(String id) throws Exception;

    /**
     * Returns one profile, by id, as web content.
     */
    public WebContentList getAsContent(String id) throws Exception;
}
