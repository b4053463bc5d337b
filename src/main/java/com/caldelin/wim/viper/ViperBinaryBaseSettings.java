/*
 * Settings shared by site and storage records: the security file, the last-change date and time
 * split into fields, and the logger site ID that toStation copies.
 */
package com.caldelin.wim.viper;

public class ViperBinaryBaseSettings extends ViperBinaryRecord {
    public ViperBinarySecurityFile securityFile;
    public int changedYear;
    public int changedMonth;
    public int changedDay;
    public int changedHour;
    public int changedMin;
    public int changedSec;
    public String siteId;
}
