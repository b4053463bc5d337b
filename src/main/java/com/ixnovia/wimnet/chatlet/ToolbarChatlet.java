/*
 * Empty subclass that places the inherited ToolbarChatlet behaviour in this package unchanged.
 */
package com.ixnovia.wimnet.chatlet;

public class ToolbarChatlet extends com.wellalin.traffic.chatlet.ToolbarChatlet 
    {
    
    }
