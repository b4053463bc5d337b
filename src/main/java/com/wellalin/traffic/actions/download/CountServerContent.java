package com.wellalin.traffic.actions.download;

/*
                        C O U N T   S E R V E R   C O N T E N T
*/
public class CountServerContent extends SiteImageDownload {

    /**
     * Reuses the SiteImageDownload info and only lifts the user requirement.
     */
    @Override
    protected DownloadableItemInfo getInfo() throws Exception {
        DownloadableItemInfo result = super.getInfo();
        result.setRequiresUser(false); // no logged-on user is required for this download
        return result;
    }
    
}
