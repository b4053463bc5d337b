/*
 * Same download as its parent, except that addBanner returns true, so vbv images come back with a
 * banner.
 */
package com.wellalin.traffic.actions.download;

/**
 * @see VehicleImageDownload
 */
public class VehicleImageWithBannerDownload extends VehicleImageDownload
{

    public VehicleImageWithBannerDownload()
    {
    }

    public boolean addBanner()
    {
        return true;
    }
}
