/*
 * Builds web addresses for the online map viewer, item details, explorer and user pages by
 * appending one query parameter to a base address. The bases are public fields, so callers can
 * point them elsewhere. Arguments are concatenated unchanged and must already be URL-safe.
 */
package com.wellalin.traffic.thirdparty.esri;

public class ArcGISOnline
{
 public String viewerURL = "http://www.arcgis.com/home/webmap/viewer.html";
 public String viewerEmbeddedURL = "http://www.arcgis.com/home/webmap/embedViewer.html";
 public String dataDetailsURL = "http://www.arcgis.com/home/item.html";
 public String explorerURL = "http://www.arcgis.com/explorer/";
 public String userProfileURL = "https://www.arcgis.com/home/user.html";
 public String searchItems = "http://www.arcgis.com/home/search.html";
 public String printUtility= "https://utility.arcgisonline.com/arcgis/rest/services/Utilities/PrintingTools/GPServer/Export%20Web%20Map%20Task/execute";
 
 public String getWebMap(String webmap)
 {
  return viewerURL+"?webmap="+webmap;
 }
 
 public String getEmbeddedWebMap(String webmap)
 {
  return viewerEmbeddedURL+"?webmap="+webmap;
 }

 public String getDataDetails(String webmap)
 {
  return dataDetailsURL+"?id="+webmap;
 }
 
 public String getExplorer(String open)
 {
  return explorerURL+"?open="+open;
 }

 public String layerIndex()
 {
  // Returns a fixed address that does not depend on any of the fields.
  return "http://gis.example:8399/arcgis/rest/services/Test/Test_srvLayer/MobileServer";
 }

 public String getUserProfile(String userName)
 {
  return userProfileURL+"?user="+userName;
 }
 
 public String getUserItems(String userName)
 {
  // Searches for items whose owner equals the given user name.
  return searchItems+"?q=owner:"+userName;
 }
}
