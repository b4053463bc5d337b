/*
 * Applies one default speed limit to every vehicle regardless of time. Its settings round-trip as
 * the single "limit_default" property in kph, and logging-position data supplies its overall
 * default limit.
 */
package com.wellalin.traffic.common;

import bias.security.User;

import com.ixnovia.apputils.TProperties;
import com.ixnovia.apputils.TProperty;
import com.ixnovia.apputils.TPropertyType;

public class SimpleSpeedLimit extends SpeedLimiter { 
   private static final long serialVersionUID=1L;

   public SimpleSpeedLimit() { }

   @Override public double getLimit(Vehicle vehicle) {
      return super.getDefaultLimit();
   }

   @Override public String getName(User user) { return "Simple speed limit"; }

   @Override public TProperties getData() { 
      TProperties result = new TProperties();
      TProperty p = new TProperty("limit_default","Speed limit default",Double.toString(super.getDefaultLimit()));
      p.setUnits(TPropertyType.kph);
      result.put(p);
      return result;
   }

   @Override public void setData(TProperties value) throws Exception { 
      // Unlike the school zone limiter, no fallback value is given here for a missing
      // "limit_default" property.
      setDefaultLimit(value.getProperty("limit_default").asDouble());
   }

   public void setData(LoggingPosition.SpeedLimitData sld) {
      setDefaultLimit(sld.getOverallDefaultLimit());
   }
}
