/*
 * Subclasses TrafficServerInitServlet with an empty body, so all behaviour is inherited unchanged.
 */
package com.ixnovia.wimnet;

import com.wellalin.traffic.TrafficServerInitServlet;

public class WimnetInitServlet extends TrafficServerInitServlet 
    {

    }
