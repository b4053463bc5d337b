/*
 * Empty subclass that places the inherited VehicleFinder behaviour in this package unchanged.
 */
package com.ixnovia.wimnet.chatlet;

public class VehicleFinder extends com.wellalin.traffic.chatlet.VehicleFinder 
    {
    
    }
