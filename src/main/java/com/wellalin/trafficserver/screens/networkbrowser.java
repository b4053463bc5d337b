package com.wellalin.trafficserver.screens;

  /**
    * Network browser screen; only sets the screen titles.
    */
  public class networkbrowser extends ScreenBean
    {
    /**
      * the main method -- screen command processing.
      * 
      * @param request Traffic screen request parameters.
      * @param result Traffic screen properties (GCNetworkObject).
      */
    @Override
    public void exec(ScreenBeanParams request, ScreenBeanInfo result) 
      throws Exception 
    {
    
    // A null subtitle; no objects or map data are attached.
    result.setTitles("Network Browser", null);
        
    }
  }
