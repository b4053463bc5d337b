/*
 * Lists where an external link can be attached, each constant carrying a display description and
 * purposeOfPosition, a hint for what the link's position field holds. Constants built with one
 * argument get "Ignored" as that hint. getId returns the constant name, which ExternalLink stores
 * in its file and ExternalLinkManager uses as a folder name, so renaming a constant leaves
 * existing stored links unloadable.
 */
package com.wellalin.traffic;

import com.wellalin.traffic.common.NameDescriptionInterface;

public enum ExternalLinkLocationType implements NameDescriptionInterface
{
    menu("Menu system", "The name of the menu that it should appear in"),
    customdoc("Custom business process documentation"),
    screen("Screen", "The ID of the screen"),
    decoder("File decoder", "The ID of the decoder"),
    gctraffic("CountWorks Traffic", "The ID of a CountWorks Traffic site"),
    arcgisonline("ArcGIS Online"),
    googlefusiontable("Google Fusion Table"),
    wikipedia("Wikipedia Entry"),
    url("External URL"),
    udvc("Vehicle classification scheme", "The ID of the vehicle classification system"),
    rfc("Road functional classification system", "The ID of the road classification system");

    private String desc;
    public final String purposeOfPosition;

    ExternalLinkLocationType(String desc, String purposeOfPosition)
    {
        this.desc = desc;
        this.purposeOfPosition = purposeOfPosition;
    }

    ExternalLinkLocationType(String desc)
    {
        this(desc, "Ignored");
    }

    public String getDescription()
    {
        return this.desc;
    }

    public String getId()
    {
        return this.name();
    }
}
