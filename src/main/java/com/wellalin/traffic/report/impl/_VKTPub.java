/*
 * Publication report registered as "vkt" that reuses _AnnualRoadUsePub, supplying only its own
 * info and the property names it needs.
 */
package com.wellalin.traffic.report.impl;

import com.wellalin.traffic.report.ReportInfo;
import com.wellalin.traffic.report.ReportRequest;

public class _VKTPub extends _AnnualRoadUsePub
{
   public _VKTPub()
   {
   }

   @Override
   public ReportInfo getInfo()
   {
      ReportInfo result = ReportInfo.createForPubs( "vkt", "2",
               true, false, false, true,
               244, 245 );
      return result;
   }

   @Override
   protected String[] getProperties( ReportRequest request )
   {
      // The request is not consulted: every call returns the same two names, "aadt" and "linklen".
      return new String[]
             {
                "aadt","linklen"
             };
   }
}
