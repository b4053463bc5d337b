/*
 * Filters annual publication records and reports each record whose overall value is exactly zero,
 * in the format chosen at construction, keeping a running count of the matches.
 */
package com.wellalin.traffic.actions.pau;

import com.wellalin.traffic.common.AnnualPublicationStationRecord;
import com.wellalin.traffic.filters.PAURawDataWriter;
import com.wellalin.traffic.filters.VehicleFilter;

  /**
   * Prints the publication records whose overall value is zero, either as a plain list
   * of client IDs or as PAU delete commands
   */
class PrintZeroPub extends VehicleFilter{
  private MonitorDisplay out;
  
  private int printFormat;
  private int found;
  private PAURawDataWriter writer;
 
  public PrintZeroPub(MonitorDisplay consoleOut, final int printFormat) throws Exception{
    this.out = consoleOut;
    this.printFormat = printFormat;
    
    // Only format 1 creates the writer, pointed at the console's PrintWriter. Format 0 prints
    // client IDs, and any other value only counts matches.
    if (printFormat == 1){ //PAU
      writer = new PAURawDataWriter();
      writer.setAddress(consoleOut.getPW());    
      writer.setOptions(true, false, "Deletes publications with zero values");
      writer.init(null);
    }
  }
  

  public boolean doFilterOther(final Object value) throws Exception{
    AnnualPublicationStationRecord rec = (AnnualPublicationStationRecord)value;
    if (rec.getOverallValue()==0.0d){
      found++;
      
      if (printFormat==0){
        out.println(rec.getClientID());        
      }else if (printFormat==1){
        writer.printDeletePublication(rec.getClientID(), rec.getYear());
      }
      
    }
    // True is returned for every record, whether its value is zero or not.
    return true;
  }


  /**
   * The count is written only in the PAU format, as a comment after the delete commands.
   */
  public void doClose()throws Exception{
    if (printFormat==1){
      writer.printComment(found + " were found");
    }
  }

}
