/*
 * Holds two messaging clients built from the same service; sendMessage uses only the discord
 * client, with the fixed key "surveyimages.webhookid", and returns that client's result.
 */
package com.wellalin.traffic;

public class TSAlertSystem {
    
    public final DiscordAPIMessaging discord;
    public final MSTeamsAPIMessaging msteams;

    public TSAlertSystem(WimnetServiceImpl trafficServer) {
        discord = new DiscordAPIMessaging(trafficServer);
        msteams = new MSTeamsAPIMessaging(trafficServer);
    }
    
    /**
     * Sends the message through the Discord webhook configured under "surveyimages.webhookid".
     */
    public boolean sendMessage(long id, String name, String body) throws Exception {
        
        return discord.sendMessage("surveyimages.webhookid", id, name, body);
    }
}
