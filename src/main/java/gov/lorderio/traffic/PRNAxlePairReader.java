package gov.lorderio.traffic;

import com.caldelin.wim.peek.TDPDailyDataFileFormat;

/** Class for reading state modified Peek TDP daily data files.
* Uses the normal Peek TDP format, registered under its own key and description.
*/
public class PRNAxlePairReader extends TDPDailyDataFileFormat
{
   public PRNAxlePairReader()
   {
      // Only the registration key and description change; parsing is inherited unchanged from the
      // Peek TDP format.
      super.getInfo().key = "peek_mdot";
      super.getInfo().description = "Peek TDP (State Modified)";
   }
}
