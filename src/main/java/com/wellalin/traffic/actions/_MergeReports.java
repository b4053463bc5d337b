/*
 * Reads a list of report keys from the _key parameter, then ends through
 * ThrowWimnetException.methodNotImplemented instead of returning a result.
 */
package com.wellalin.traffic.actions;

import bias.app.Application;
import bias.jsp.BIASServletRequestWrapper;

import com.wellalin.traffic.ThrowWimnetException;
import com.wellalin.traffic.WimnetProgressMeter;

import java.util.StringTokenizer;

public class _MergeReports extends WIMNetAction {

    @Override
    public String doProcess(Application app, BIASServletRequestWrapper req, WimnetProgressMeter meter) throws Exception {
        String keysAsString = req.getParameter("_key");
        // StringTokenizer treats each '!' as its own delimiter, so any run of '!' separates keys
        // and empty keys are dropped. The array is sized from countTokens before any token is
        // read.
        StringTokenizer tok = new StringTokenizer(keysAsString, "!!!");
        String[] keys = new String[tok.countTokens()];
        int i = 0;
        while (tok.hasMoreTokens()) {
            keys[i] = tok.nextToken();
            i++;
        }

        ThrowWimnetException.methodNotImplemented(this, "doProcess");
        return null;
    }
}
