package com.wellalin.traffic.queries;

import bias.app.contman.ContentManagementService;
import bias.app.contman.ContentTopic;
import bias.jsp.queries.BIASQuery;
import bias.security.User;

import com.wellalin.traffic.WimnetServiceImpl;
import com.wellalin.traffic.WimnetWebHelper;
import com.wellalin.traffic.tagext.LanguageLabel;

/**
 * Base class for Wimnet queries.
 * Maintains a reference to the WimnetServiceImpl used by the query.
 */
public abstract class WimnetQuery
    extends BIASQuery {

    /**
     * Stays null if construction failed in init, so callers then fail on first use.
     */
    private WimnetServiceImpl service;

    /**
     * Errors are swallowed silently here, unlike the constructor that takes a service, which
     * prints them.
     */
    public WimnetQuery() {
        try {
            this.init(WimnetWebHelper.getWimnetService());
        } catch (Exception ex) {
        }
    }

    public WimnetQuery(WimnetServiceImpl s) {
        try {
            init(s);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must run before any use of app, since the content service calls go through it.
     */
    protected void init(WimnetServiceImpl s) throws Exception {
        this.service = s;
        super.app = this.service.getApplication();
    }

    /**
     * Override to load or initialize required entities after class has been
     * constructed and initialized.
     * @throws java.lang.Exception
     */
    public void afterInit() throws Exception {}

    /**
     * Returns the content topic id for given name, or -1 if there is none.
     * @throws java.lang.Exception
     */
    protected int getContentTopicId(String topicName) throws Exception {
        // Returns the topic id, or -1 when the lookup gives null.
        ContentManagementService cms = this.app.getServices().
            getContentManagementService();
        ContentTopic ct = cms.getTopic(topicName);
        if (ct != null) {
            return ct.getId();
        }
        return -1;
    }

    /**
     * Returns the Wimnet app service.
     * @return WimnetServiceImpl
     */
    protected WimnetServiceImpl getWimnetService() {
        return this.service;
    }


    /**
     * Returns user context.
     * @return User
     */
    protected User getUser() {
        return super.user;
    }

    /**
     * Returns an internationalized message.
     */
    protected String getMessage(int id) {
        return LanguageLabel.getMessage(id, super.user);
    }
}
