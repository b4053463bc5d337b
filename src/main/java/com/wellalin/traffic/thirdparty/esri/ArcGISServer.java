/*
 * Sends query and schema requests to a map server over HTTP and parses each reply as one JSON
 * object. query uses either GET, with the parameters in the URL, or POST, with them sent as a map
 * to the layer's query endpoint. querySchema fetches a layer's description as JSON.
 */
package com.wellalin.traffic.thirdparty.esri;

import com.ixnovia.io.HttpUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ArcGISServer
{
 
 protected static JSONObject doQuery(String url,Map<String,String> map,boolean getOrPost) throws Exception
 {
  InputStreamReader isr = null;
  HttpUtils http = new HttpUtils();
  InputStream in = getOrPost ? http.get(url,map) : http.post(url,map);
  try
  {
    JSONParser parser = new JSONParser();
    isr = new InputStreamReader(in);
    JSONObject obj = (JSONObject)parser.parse(isr);
    return obj;
  }
  finally
  {
    isr = null;
    in.close();
  }
 }

 public static JSONObject query(String server,ArcGISQuery qry,boolean getOrPost) throws Exception
 {
  if (getOrPost)
    return doQuery(server+"/query?"+qry.toURLParamsAsString(),null,true);
  return doQuery(server+"/query",qry.toURLParams(),false);
 }
 
 public static JSONObject querySchema(String server,int layer) throws Exception
 {
  String url = server+"/"+layer+"?f=json";
  return doQuery(url,null,true);
 }

}
