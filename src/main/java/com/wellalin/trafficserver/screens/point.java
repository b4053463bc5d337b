/*
 * Looks up the point whose numeric id is the request's geo object id through PointScreenHelper,
 * titles the screen with that id and enables the Edit action.
 */
package com.wellalin.trafficserver.screens;

import com.wellalin.trafficserver.networkintersections.PointScreenHelper;

public class point extends ScreenBean
  {
  @Override
  public void exec(ScreenBeanParams request, ScreenBeanInfo result) 
  throws Exception 
  {

  long intID = Long.parseLong(request.getGeoObjectID());

  result.networkObject = PointScreenHelper.getPoint(trafficServer, intID);

  result.setTitles("Point",Long.toString(intID));

  result.editor.set("Edit").setParamsFrom(request);

  }

}
