/*
 * Renders an embedded 500x300 px map of the station passed as the widget parameter, using the
 * application's GIS widget. Nothing is written when that widget cannot embed or no station is
 * given.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.TrafficMonitoringStation;

import java.io.PrintWriter;
import java.io.Writer;

public class MapWidget extends LookAndFeelWidget
{

    @Override
    public void doInit() throws Exception
    {
    }

    @Override
    public void print(Writer writer) throws Exception
    {
        GISWidget giswidget = WimnetWebHelper.getWimnetService().getApplicationCustomizationFactory().getGISWidget();

        if (!giswidget.capabilities().embedable)
            return;

        TrafficMonitoringStation site = getSite();
        if (site == null)
            return;

        GISWidget.JavascriptAppInterface js = new GISWidget.JavascriptAppInterface(getUser());
        js.sizeX = 500;
        js.sizeY = 300;
        
        giswidget.showEmbedded(site, js, new PrintWriter(writer));
    }

    /**
     * Returns the parameter only when it is a TrafficMonitoringStation. Null or any other type
     * gives null, so print writes nothing.
     */
    protected TrafficMonitoringStation getSite()
    {
        if ((getParam() != null) && (getParam() instanceof TrafficMonitoringStation))
            return (TrafficMonitoringStation) getParam();
        else
            return null;
    }

}
