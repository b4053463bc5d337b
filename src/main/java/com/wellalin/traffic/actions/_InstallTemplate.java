/*
 * Installs a report template from request parameters. It renames and strips parameters first, then
 * installs either a normal template or one under a system template key.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;
import bias.security.User;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.templates.Template;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class _InstallTemplate extends WIMNetAction {

    @Override
    public String doProcess(Application app, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {
        request.updateTimePlace();
        // Installs coming from a request are always normal templates, and the action answers with
        // the new template's key.
        return install(request.getUser(), request.getParameterMap(),false, null).getKey();
    }

    /**
     * Changes otherProps in place: reportname becomes name, _description becomes definition, and
     * system is set from the flag. The action id, date range and systemname entries are dropped
     * before the map goes to the template manager.
     */
    public Template install(User user, Map otherProps, boolean isSystemOrNormal, String systemTemplateKey ) throws Exception  {
        switchNames(otherProps, "reportname","name");
        switchNames(otherProps, "_description","definition");

        otherProps.put("system",Boolean.toString(isSystemOrNormal));
        otherProps.remove("actionid");
        otherProps.remove("_yearto");
        otherProps.remove("_monthto");
        otherProps.remove("_dayto");
        otherProps.remove("_yearfrom");
        otherProps.remove("_monthfrom");
        otherProps.remove("_dayfrom");
        otherProps.remove("systemname");
        
        if (isSystemOrNormal) {
            return getWimnetService().getTemplateManager().install(otherProps, systemTemplateKey);
        } else {
            // Only normal installs get key_ entries copied to unprefixed names.
            changeKeyNames(otherProps);
            return getWimnetService().getTemplateManager().install(otherProps);
        }
    }

    // copies every "key_" prefixed entry under its name without the prefix
    private void changeKeyNames(Map<String,String> otherProps) {
        // For example, key_site=5 also adds site=5, and the prefixed entry stays in the map.
        Map<String,String> toAdd = new HashMap<String,String>();
        Iterator<Map.Entry<String,String>> it = otherProps.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String,String> e = it.next();
            String n = e.getKey().toString();
            if (n.startsWith("key_")) {
                toAdd.put(n.substring(4), e.getValue());
            }
        }
        otherProps.putAll(toAdd);
    }

    private void switchNames(Map<String,String> otherProps, String fromName, String toName) {
        String fromValue = otherProps.get(fromName);
        // A missing source name leaves the map unchanged; otherwise its value replaces any entry
        // already under toName.
        if (fromValue == null) return;
        otherProps.put(toName, fromValue);
        otherProps.remove(fromName);
    }
    
}
