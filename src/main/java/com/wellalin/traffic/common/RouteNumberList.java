/*
 * Exposes four route number slots of a traffic monitoring station through one index-based API.
 * Slot 0 keeps its number inside its item object. Slot 1 stores its number as a station property,
 * and slots 2 and 3 store theirs as station reference properties keyed by slot index. Each slot's
 * system table order also lives on the station: 2001TMG properties for slots 0 and 1, reference
 * properties for slots 2 and 3. A slot counts as present only while its number is non-null, and
 * the getters return null or -1 for absent slots.
 */
package com.wellalin.traffic.common;

import com.caldelin.wim.fhwa.StationRecordFieldEnum;

import java.io.Serializable;

public class RouteNumberList implements Serializable {
   private static final long serialVersionUID=1L;

   /**
    * Always four slots, filled once by the constructor; the array position is the routeIndex used
    * by every accessor.
    */
   private RouteNumberListItem items[] = new RouteNumberListItem[4];

   protected RouteNumberList(TrafficMonitoringStation station) {
      items[0] = new PostedRouteNumber(station);
      items[1] = new ConcurrentRouteNumber(station);
      items[2] = new OtherRouteNumber(station,2);
      items[3] = new OtherRouteNumber(station,3);
   }

   public String getRouteNumber(int routeIndex) { 
      // The index must be 0 to 3, or array access throws. exists() itself calls get(), so a
      // present number is fetched twice.
      return items[routeIndex].exists()?items[routeIndex].get():null; 
   }

   public void setRouteNumber(int routeIndex,String value) {
      // A null value goes through clear, which resets both the number and its system order to -1,
      // instead of just storing null.
      if(value==null) {
         clear(routeIndex);
         return;
      }
      items[routeIndex].set(value);
   }

   public int getRouteSystemTableOrder(int routeIndex) {
      return items[routeIndex].exists()?items[routeIndex].getSystemTableOrder():-1;
   }

   public void setRouteSystemTableOrder(int routeIndex,int orderValue) {
      // The order is dropped silently when the slot has no number, so set the number first.
      if(items[routeIndex].exists()) {
         items[routeIndex].setSystemTableOrder(orderValue);
      }
   }

   public String getPrimaryRouteNumber() { 
      return getRouteNumber(0); 
   }

   public void setPrimaryRouteNumber(String value) {
      setRouteNumber(0,value);
   }

   public int getPrimaryRouteSystemTableOrder() {
      return getRouteSystemTableOrder(0);
   }

   private void clear(int index) {
      // Out-of-range high indices are ignored here, so setRouteNumber(5, null) does nothing, while
      // a non-null value at that index would throw.
      if(index>=items.length) { return; }
      items[index].set(null,-1);
      if(index==items.length-1) { return; }
   }

   public String getSecondaryRouteNumber() {
      return getRouteNumber(1);
   }

   /**
    * Represents one route from the list. Of these there are several, represented
    * using separate class/interface below.
    */
   public abstract class RouteNumberListItem implements Serializable,Comparable<RouteNumberListItem> {
      private static final long serialVersionUID=1L;

      private int userOrder;
      protected String _roadSystem;

      protected final boolean exists() { return get()!=null; }

      public abstract String get();
      public abstract void set(String number);
      public abstract int getSystemTableOrder();
      public abstract void setSystemTableOrder(int orderValue);
      public final void set(String number,int systemTableOrder) {
         set(number);
         setSystemTableOrder(systemTableOrder);
      }

      /**
       * @return Value for ordering among all route #s, if relative to system's standard ordering takes equal precedence.
       */
      public int getUserOrder() { return userOrder; }

      public String getSystem() { return _roadSystem; }

      public final String toString() {
         return get();
      }

      /**
       * Empty slots sort before filled ones. Among filled slots, the higher system table order
       * comes first, then the lower userOrder, then the number text. For example, orders 5 and 2
       * give 2-5 = -3, so the order-5 item sorts first.
       */
      public final int compareTo(RouteNumberListItem o) {
         if(!o.exists()) {
            if(!exists()) { return 0; }
            return 1; // exists!
         }
         if(!exists()) { return -1; }
         int result = o.getSystemTableOrder()-getSystemTableOrder();
         if(result!=0) { return result; }
         result = userOrder-o.userOrder;
         if(result!=0) { return result; }
         return get().compareTo(o.get());
      }
   }

   /**
    * These collectively make up the 2001TMG route numbers in the
    * (probably) generic Route List.
    */
   private class PostedRouteNumber extends RouteNumberListItem {
      private static final long serialVersionUID=1L;

      private final TrafficMonitoringStation station;
      /**
       * The only slot whose number is held in this object instead of on the station, so it is not
       * read back from station properties.
       */
      private String rtValue;

      private PostedRouteNumber(TrafficMonitoringStation s) {
         station = s;
      }

      public void set(String route) {
         rtValue=route;
      }

      public String get() {
         return rtValue;
      }

      /**
       * The order is read from and written to the station's 2001TMG Posted_Route_Signing field.
       */
      public int getSystemTableOrder() { return station.get2001TMGProperty(StationRecordFieldEnum.Posted_Route_Signing); }

      public void setSystemTableOrder(int value) { station.set2001TMGProperty(StationRecordFieldEnum.Posted_Route_Signing,value); }
   }

   private class ConcurrentRouteNumber extends RouteNumberListItem { 
      private static final long serialVersionUID=1L;

      private final TrafficMonitoringStation station;

      private ConcurrentRouteNumber(TrafficMonitoringStation s) {
         station = s;
      }

      public void set(String value) {
         station._setProperty(TrafficMonitoringStation.TAG_ROUTEALT1,value);
      }

      public String get() {
         return station.getProperty(TrafficMonitoringStation.TAG_ROUTEALT1); 
      }

      public int getSystemTableOrder() { return station.get2001TMGProperty(StationRecordFieldEnum.Concurrent_Route_Signing); }

      public void setSystemTableOrder(int value) { station.set2001TMGProperty(StationRecordFieldEnum.Concurrent_Route_Signing,value); }
   }

   private class OtherRouteNumber extends RouteNumberListItem { 
      private static final long serialVersionUID=1L;

      private final TrafficMonitoringStation station;
      private final int orderIndex;

      private OtherRouteNumber(TrafficMonitoringStation s,int index) {
         station = s;
         orderIndex = index;
      }

      public void set(String value) {
         // The property key is built from the slot index, so slot 2 uses "roadno2" for its number
         // and "roadnosign2" for its order.
         station.setReferenceProperty("roadno"+orderIndex,value);
      }

      public String get() {
         return station.getReferenceProperty("roadno"+orderIndex);
      }

      public int getSystemTableOrder() { 
         String result = station.getReferenceProperty("roadnosign"+orderIndex);
         // The order is stored as text: a missing property yields -1, and non-numeric text throws
         // NumberFormatException.
         return result!=null?Integer.parseInt(result):-1;

      }
      public void setSystemTableOrder(int value) {
         station.setReferenceProperty("roadnosign"+orderIndex,value);
      }
   }
}
