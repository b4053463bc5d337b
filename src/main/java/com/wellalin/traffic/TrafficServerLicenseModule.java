/*
 * Lists the modules a product license can grant. Each constant's name is the key checked in the
 * license. Its number selects a localized description through LanguageLabel, and its details hold
 * fixed English text.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.MessageLabel;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.tagext.LanguageLabel;

public enum TrafficServerLicenseModule implements NameDescriptionInterface,MessageLabel
{
    
    /**
     * The first argument is a message id used by getDescription; the second is returned unchanged
     * by getDetails.
     */
    uman(1650,"Functions to manage multiple users in an enterprise environment"),
    udvc(1652,"Language to support detailed queries on per-vehicle (WIM) data"),
    vbms(1653,"XML-based reports and information to support a Service Oriented Architecture (SOA)"),
    trep(1654,"Functions to generate reports on raw data as a batch job"),
    aadt(1656,"Functions to compute and publish annual statistics"),
    vbvr(1657,"Functions and reports to support Weigh-In-Motion (WIM) systems"),
    trar(1659,"Reports on publications of traffic data"),
    surv(1660,"Functions to support scheduling of short term surveys"),
    culb(1661,"Culway WIM system calibration - Australia only"),
    gisr(1662,"Embedded maps and other functions to support spatial referencing"),
    fhwa(1665,"Functionality specific to the USA"),
    culr(1664,"Functionality specific to Australia"),
    rsa(1666,"Functionality specific to South Africa"),
    test(1667,"Proposed / unsupported functionality");

    private int descId;
    private String details;
    
    TrafficServerLicenseModule(int msgId,String details)
    {
        this.descId = msgId;
        this.details = details;
    }

    @Override
    public String getId() {
        // Returns the constant's name, so renaming a constant changes which license module is
        // read.
        return name();
    }
    @Override
    public int getMessageID() {
        return descId;
    }
    @Override
    public String getDescription() {
        // Looked up by id on each call rather than stored.
        return LanguageLabel.getMessage(descId,null);
    }   
    
    public String getDetails() {return details;}
    
}
