/*
 * Base for pluggable route numbering schemes, all reported under the extension name "Route
 * Numbering". Subclasses parse client ids into a RouteNumber, format numbers, list their system
 * codes and build URLs. The base class runs parse over every road in a list and filters a list by
 * system code.
 */
package com.wellalin.traffic.common;

import com.wellalin.traffic.ExtensionFrameworkComponent;

import java.util.List;

public abstract class RouteNumberingConvention implements ExtensionFrameworkComponent {
   public abstract void init(String key,String value);

   public final String getExtensionName() { return "Route Numbering"; }

   public boolean isExtended() { return true; }
   
   public abstract int getMaxID();

   public abstract String getSystemName();

   public static enum RouteParseSuccessType {
      perfect,
      partial,
      nomatch;
   }

   public abstract RouteParseSuccessType parse(String clientId,RouteNumber routeNumber) throws Exception;

   public abstract String format(RouteNumber routeNumber) throws Exception;

   /**
    * Each road with a client id is parsed into a fresh RouteNumber, and on a perfect or partial
    * match its fields are copied into the road's own route number. Exceptions are swallowed so one
    * bad id does not stop the loop; the result counts the roads updated.
    */
   public int assignRouteNumbers(RouteList routes) {
      int result=0;
      for(Road route : routes) {
         RouteNumber routeNumber = new RouteNumber();
         try {
            if(route.getClientId()!=null) {
               RouteParseSuccessType rpst=parse(route.getClientId(),routeNumber);
               if(rpst!=RouteParseSuccessType.nomatch) {
                  route.getRouteNumber().copyFrom(routeNumber);
                  result++;
               }
            }
         } catch(Exception e) { }
      }
      return result;      
   }

   public RouteList selectRoutes(RouteList fromRoutes,RoadSystemCode rsc) {
      RouteList result = new RouteList();
      for(Road route : fromRoutes) {
         if(route.getRouteNumber()!=null) {
            // Uses RouteNumber.compareTo, which checks only the system code, so passing a null rsc
            // selects the roads whose route has no system code.
            if(route.getRouteNumber().compareTo(rsc)==0) {
               result.add(route);
            }
         }
      }
      return result;
   }

   public abstract List<RoadSystemCode> getRouteCodes();

   public abstract String toURL(RouteNumber routeNumber);
}
