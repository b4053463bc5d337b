/*
 * Empty subclass that places the inherited VehicleXMLFileSource behaviour in this package
 * unchanged.
 */
package com.ixnovia.wimnet.chatlet;

public class VehicleXMLFileSource extends com.wellalin.traffic.chatlet.VehicleXMLFileSource
    {
    
    }
