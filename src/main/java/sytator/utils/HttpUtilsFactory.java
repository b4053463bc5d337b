/*
 * Builds HttpUtils instances that take the shared static proxy settings through copyFrom, but only
 * when that proxy is active at the moment of creation.
 */
package sytator.utils;

import com.ixnovia.io.HttpUtils;
import com.ixnovia.io.ProxyConfiguration;

public class HttpUtilsFactory 
    {
    public static final ProxyConfiguration proxy = new ProxyConfiguration();
    
    public static HttpUtils createHttpUtils() 
        { final HttpUtils result = new HttpUtils();
          if (proxy.isActive())
             result.proxy.copyFrom(proxy);
          return result;
        }
    }
