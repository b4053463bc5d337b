/*
 * Starts the application inside the servlet container and records why startup failed. Each init
 * variant catches its own errors and passes them to storeThrowable. storeThrowable saves a
 * non-null error in WimnetWebHelper.notStartedReason and returns it. The configuration variant
 * calls WimnetWebHelper.init only after the base initialisation succeeds. destroy cleans up the
 * service before the base teardown.
 */
package com.wellalin.traffic;

import bias.app.BIASConfiguration;
import bias.jsp.InitServlet;

import jakarta.servlet.ServletException;

public class TrafficServerInitServlet extends InitServlet
{
// ----------------------------------------------------------------------------    

    public static final long serialVersionUID = 4;
    
// ----------------------------------------------------------------------------    

    @Override
    public Throwable init(String inifile) throws ServletException
    {
        Exception res = null;
        try
        {
            super.init(inifile);
        }
        catch(ServletException se)
        {
            // The root cause is preferred because it names the underlying failure; when it is
            // absent or not an Exception, the wrapper is kept.
            Throwable th = se.getRootCause();
            if(th instanceof Exception)
                res = (Exception) th;
            else
                res = se;
        }
        
        catch(Exception ex)
        {
            res = ex;
        }
                
        return storeThrowable(res);
    }

    
    @Override
    public Throwable init(BIASConfiguration conf)
    {
        Throwable res = null;
        try
        {
            res = super.init(conf);
            // A non-null result from the base init means it failed, so the helper is not
            // initialised.
            if(res == null)
                WimnetWebHelper.init();
        }        
        catch(Throwable ex)
        {            
            res = ex;
        }        
        
        return storeThrowable(res);
    }        

    private Throwable storeThrowable(Throwable biasError)
    {
        // A null error leaves any reason stored earlier in place.
        if(biasError != null)
        {
            WimnetWebHelper.notStartedReason = biasError;
            return biasError;
        }
        else
            return null;
    }
    
// ----------------------------------------------------------------------------    

  /** Called to de-init the servlet in the web app server. */
  @Override
  public void destroy()
  {
      // Cleanup failures are ignored so that super.destroy still runs.
      try
      {
          WimnetWebHelper.getWimnetService().cleanup();
      }
      catch(Exception ex)
      {
      }

    super.destroy();
  }
    
// ----------------------------------------------------------------------------    

  /** Called to obtain information about the servlet. */
    @Override
  public String getServletInfo()
  {
    return "Wellalin Traffic initialization servlet";
  }        
    
// ----------------------------------------------------------------------------    

}
