/*
 * Names hosted map services; getUrl builds each service's MapServer address from the constant's
 * own name, so constant names must match the service names exactly.
 */
package com.wellalin.traffic.thirdparty.esri;

public enum ArcGISOnlineService
{
  ESRI_Imagery_World_2D,       // 1
  ESRI_StreetMap_World_2D,     // 2
  I3_Imagery_Prime_World,      // 3
  NASA_CloudCover_World,       // 4
  NatGeo_World_Map,            // 5
  NGS_Topo_US_2D,              // 6
  Ocean_Basemap,               // 7
  USA_Topo_Maps,               // 8
  World_Imagery,               // 9
  World_Physical_Map,          // 10
  World_Shaded_Relief,         // 11
  World_Street_Map,            // 12
  World_Terrain_Base,          // 13
  World_Topo_Map,              // 14
  World_Light_Gray_Base("Canvas"),             // 15
  World_Boundaries_and_Places("Reference"),    // 16
  World_Boundaries_and_Places_Alternate("Reference"), // 17
  World_Transportation("Reference"),            // 18
  ESRI_Elevation_World("Elevation"),            // 19
  USGS_Elevation_US("Elevation");               // 20
  
  private String folder;
  ArcGISOnlineService() { }
  ArcGISOnlineService(String folder)
  {
    this.folder = folder;
  }

  public String getUrl()
  {
    StringBuilder result = new StringBuilder("https://services.arcgisonline.com/ArcGIS/rest/services/");
    // Constants built without a folder leave it null and sit directly under services. For example,
    // World_Transportation yields Reference/World_Transportation/MapServer after the base, and
    // World_Street_Map yields World_Street_Map/MapServer.
    if (folder!=null)
    {
      result.append(folder);
      result.append("/");
    }
    result.append(name());
    result.append("/MapServer");
    return result.toString();
  }
}
