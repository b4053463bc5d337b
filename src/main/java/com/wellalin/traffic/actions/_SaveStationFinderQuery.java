package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.tagext.laf.StationFinderStoredQuery;

/**
 * <p>
 * Saves the request parameters as a new station finder query and clears the cached menus.
 * </p>
 */
public class _SaveStationFinderQuery extends WIMNetAction {

    public _SaveStationFinderQuery() {
        // Fixes the action id and the default result used by the base action.
        super.setActionId("save_sfquery");
        super.setDefaultResult(2053, "sitefinder");
    }

    @Override
    public String doProcess(Application application, BIASServletRequestWrapper request, WimnetProgressMeter meter) throws Exception {

        StationFinderStoredQuery.saveAsNewQuery(request.getUser(), request.getParameterMap());
        // Cached menus are cleared so the new query shows up in them.
        super.getWimnetService().getReporter().getCache().deleteAllMenus();

        return "ok";
    }

}
