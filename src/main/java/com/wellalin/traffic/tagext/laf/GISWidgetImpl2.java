/*
 * Extends the base map widget with station groups: it turns on showGroup and renders a group as an
 * iframe centered on the group's stations, and it routes embedded group views to the same code.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.common.SiteGroup;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.ps.PsSiteSearchKey;

import java.io.Writer;

public class GISWidgetImpl2 extends GISWidgetImpl
{
  public GISWidgetImpl2()
  {
    super();
    capabilities.showGroup = true;
  }

  
  protected void doShowStationGroup( SiteGroup stationGroup, JavascriptAppInterface scriptApp, Writer writer) throws Exception
  {
    StationList stations = new StationList();
    WimnetWebHelper.getWimnetService().getPs().getPsSite().getStations(
        PsSiteSearchKey.BY_STATIONGROUP, stationGroup.getName(), false, false, -1, stations);
    
    // The map is centered on the center of the loaded stations, with a fixed zoom of 14 and the
    // group description as the marker text.
    double latlong[] = stations.getCenter();
    int zoom = 14;

    String url = getGoogleUrl(GOOGLE_MAP_ENDPOINT, OP_SHOW_GEOXMLLINK,
        latlong[0], latlong[1], stationGroup.getDescription(), null, null, null, 
        scriptApp.sizeX, scriptApp.sizeY, zoom, false, null, scriptApp.user);

    // The frame is 10 px wider and taller than the requested map size.
    writer.write("<iframe border=\"1\" vspace=\"0\" hspace=\"0\" src=\"" + url + "\" width=\"" + (scriptApp.sizeX + 10) + "\" height=\"" + (scriptApp.sizeY + 10) + "\"></iframe>");
      
  }
  
  protected void doShowEmbedded(SiteGroup stationGroup, JavascriptAppInterface scriptApp, Writer writer) throws Exception
  {
    // Embedded group views reuse the group iframe instead of the base no-op.
    doShowStationGroup(stationGroup, scriptApp, writer);
  }

  
  public String getName() {
    return "Google Maps 2";
  }
}
