/*
 * Same export as VehiclesDownload, except that isZipped returns false, so the file is served
 * uncompressed.
 */
package com.wellalin.traffic.actions.download;

public class VehiclesDownloadNoZip extends VehiclesDownload
{

    public VehiclesDownloadNoZip()
    {
    }

    public boolean isZipped()
    {
        return false;
    }

}
