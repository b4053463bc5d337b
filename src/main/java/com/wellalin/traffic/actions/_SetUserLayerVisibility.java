package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.WimnetProgressMeter;

/**
 * Saves the visibiltiy state of a GIS state map layer for a user
 * @jsp-param _username optional
 * @jsp-param mapstatekey mandatory
 * @jsp-param statevaue mandatory
 * @jsp-order-by
 * @jsp-filter-where
 */
public class _SetUserLayerVisibility extends WIMNetAction
{
    /**
     * doProcess.
     *
     * @param application a {@link bias.app.Application} object.
     * @param request a {@link bias.jsp.BIASServletRequestWrapper} object.
     * @param meter a {@link com.wellalin.traffic.WimnetProgressMeter} object.
     * @return a {@link java.lang.String} object.
     * @throws java.lang.Exception if any.
     */
    @Override
    public String doProcess(
            Application application,
            BIASServletRequestWrapper request,
            WimnetProgressMeter meter) throws Exception
    {
        // Without "_username" the preference is saved for the requesting user; with it, the named
        // user is looked up in the application's realm and updated instead.
        String un = request.getParameter("_username");

        User usr = null;
        if(un == null)
        {
        	usr = request.getUser();
        }else
        {
        	usr = application.getRealm().getElementManager().getUser(un);
        }

        String key = request.getParameter("mapstatekey");
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
        // misspelled value hides the layer.
        boolean value = Boolean.parseBoolean(request.getParameter("statevaue"));

        UserPreferences pref = new UserPreferences(usr);
        pref.setGISLayer(key, value);

        return "ok";
    }

    /**
     * This prevents any log entries or counting of this action.
     *
     * @return a boolean.
     */
    @Override
    protected boolean isSilent()
    {
        // Returning true keeps this frequently called action out of the log and the action counts.
        return true;
    }

}
