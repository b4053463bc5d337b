package com.wellalin.traffic.actions.pau;

import java.io.File;

/**
 * Called once for each matching line found during a PAU script search.
 */
public interface PAUScriptSearchListener {
    /** return true to keep looking */
    public boolean found(File pauFile, int lineID, String line);
}
