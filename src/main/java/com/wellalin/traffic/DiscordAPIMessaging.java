/*
 * Posts a message to the webhook configured under hookID, naming the sender by numeric user ID
 * when positive, otherwise by altUserName. Returns false without sending when no webhook is
 * configured for that hookID.
 */
package com.wellalin.traffic;

import com.discord.DiscordAPI;
import com.discord.WebHooks;

public class DiscordAPIMessaging {

    private final WimnetServiceImpl service;

    DiscordAPIMessaging(WimnetServiceImpl s) {
        this.service = s;
    }

    public boolean sendMessage(String hookID, long userID, String altUserName, String msg) throws Exception {
        final String webhookID = this.service.getConfiguration().getSurveyImagesDiscordWebhook(hookID);
        if (webhookID == null)
            return false;

        final DiscordAPI discord = new DiscordAPI(this.service.newHttpUtils());
        final WebHooks wh = discord.getWebHooks(webhookID);

        String userName = userID > 0 ? Long.toString(userID) : altUserName;
        WebHooks.WebHooksFormParams params = wh.newFormParams(userName, msg);
        // For a user ID of zero or less the avatar is null, as getDevicePhotoUrl returns null
        // then.
        params.avatar_url = this.getDevicePhotoUrl(userID);
        wh.doExecute(params);

        return true;
    }

    public String getDevicePhotoUrl(long userID) {
        if (userID <= 0)
            return null;
        else
            return "https://countworks.example/crm/publicshared/user/" + userID+"/img";
    }



}
