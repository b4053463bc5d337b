/*
 * Gives servlet and page code static access to the shared wimnet application, its service and its
 * exception handler, along with helpers scoped to a request or a session. init() looks up the
 * application and registers the service, or setWimnetService installs one instead. One of the two
 * must run before getRequest, which otherwise wraps requests with a null application. A
 * CentralScreenController is cached per request and a LocationContext per session, each created on
 * first use.
 */
package com.wellalin.traffic;

import bias.app.Application;
import bias.app.BIAS;
import bias.jsp.BIASServletRequestWrapper;
import bias.jsp.WebHelper;
import bias.security.User;

import com.wellalin.traffic.common.LocationContext;
import com.wellalin.traffic.tagext.laf.CentralScreenController;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.Writer;

public class WimnetWebHelper {
    /**
     * Session attribute name under which the LocationContext is cached.
     */
    private static String KEY_LOC_CONTEXT = "locationcontext";
	
	public static User getUser(HttpServletRequest req)  {
		return WebHelper.getUser(req);
	}
	
	public static UserPreferences getUserPrefs(User user)  {
		return (user!=null) ? new UserPreferences(user) : null;
	}
	
	public static CentralScreenController getScreenController(HttpServletRequest request)  {
		// Cached as a request attribute so that all callers within one request share one
		// controller.
		CentralScreenController result=(CentralScreenController) request.getAttribute("_sc");
		if(result==null) {
			result=new CentralScreenController(getUser(request));
			request.setAttribute("_sc", result);
		}
		return result;
	}

	
	// dependencies
	private static transient Application app=null;
	private static transient WimnetServiceImpl service;
	private static transient CatchWimnetException cwe;	
	
	// error reason
	public static Throwable notStartedReason=null;
	
	/**
	 * Synchronized with init so the application and the service are replaced together.
	 */
	public static synchronized void setWimnetService(WimnetServiceImpl wimnetService) {
		app=wimnetService.getApplication();
		service=wimnetService;
	}
	
	public static WimnetServiceImpl getWimnetService() {
		return service;
	}
	
	public static boolean hasInit(){
	    // Returns true only when a service was installed here and the service class also reports
	    // itself initialised.
	    if ( WimnetWebHelper.service == null ){ //not initialized
	        return false;
	    }
	    else if ( WimnetServiceImpl.hasInit()){  
	        return true;
	        
	    }
	    else { //not initialized
	        return false; 
	    }
	}
	
	public static synchronized void init() throws Throwable {
		try {
			// Looked up only when setWimnetService has not already supplied an application.
			if(app==null) app=BIAS.getApplication("wimnet");
			// register a default Wimnet Service named wimnetservice
			service= (WimnetServiceImpl)app.getServices().addService("wimnetservice",WimnetServiceImpl.class.getName());
			// initialise extensions
			service.initBIASExtensions();
			// create web message interpreter
			cwe=new CatchWimnetException(app);
		} catch(Throwable rex) {
			// remember
			service=null;
			// Keeps only the first failure, so a later retry that fails differently does not hide
			// the root cause. The service is cleared so that hasInit reports false.
			if(notStartedReason==null) notStartedReason=rex;
			throw rex;
		}
	}
	
	public static CatchWimnetException getExceptionHandler() { 
		// Falls back to a handler without an application when init has not run or has failed.
		if(cwe==null) cwe=new CatchWimnetException(null);
		return cwe; 
	}

	public static BIASServletRequestWrapper getRequest(HttpServletRequest req) throws Exception {
		return new BIASServletRequestWrapper(req,app);
	}

	public static BIASServletRequestWrapper getRequest(HttpServletRequest req, HttpServletResponse resp, Writer writer) throws Exception {
		return new BIASServletRequestWrapper(req,app,resp,writer);
	}
	
	public static LocationContext getLocationContext(HttpServletRequest request)  {
		// Creates a session when none exists, so the context survives across requests.
		HttpSession session = request.getSession(true);
		LocationContext lc = getLocationContext(session); 
        // The stored context is refreshed only when the request carries an _updatecontext
        // parameter.
        if(request.getParameter("_updatecontext") != null)
            lc.update(request);
        return lc;
	}

	public static LocationContext getLocationContext(HttpSession session)  {
	    Object loc_con_obj = session.getAttribute(KEY_LOC_CONTEXT);
	    LocationContext loc_con = null;
		if(loc_con_obj == null) {
		    // Created lazily on first access and stored in the session for later requests.
		    loc_con = new LocationContext(getWimnetService()); 
		    session.setAttribute(KEY_LOC_CONTEXT,loc_con);
		} else {
		    loc_con = (LocationContext) loc_con_obj;
		}
        
	    return loc_con;
	}
    
    public static LocationContext updateTimePlace(HttpServletRequest request)
    {
        LocationContext loc_con = getLocationContext(request.getSession());
        // Unlike getLocationContext(request), this updates the context unconditionally.
        loc_con.update(request);
        return loc_con;
    }
    
    
}
