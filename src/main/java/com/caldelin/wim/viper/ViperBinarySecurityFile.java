/*
 * Security file settings: an expiry date as separate day, month and year fields, plus security
 * levels, PIN, organisation and user name as strings.
 */
package com.caldelin.wim.viper;

public class ViperBinarySecurityFile extends ViperBinaryRecord {
    public int expiryDay;
    public int expiryMonth;
    public int expiryYear;
    public String securityLevels;
    public String pin;
    public String organisation;
    public String userName;
}
