/*
 * Registers a text-format decoder under the key "cttruck". Its doProduce reads a file line by
 * line, parses each line into one reused CTTruckRecord, and forwards the resulting Vehicle. A line
 * that fails to parse or convert is forwarded as an exception instead, and reading continues with
 * the next line.
 */
package gov.pelnoren.wimnet;

import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.FileReader;
import java.io.LineNumberReader;

public class TruckRecordFormatProducer
    extends TrafficFileDecoder

{
    public TruckRecordFormatProducer()
    {
        super.getInfo().dataTypes.setWIMStandardProperties(false);
        
        super.getInfo().key         = "cttruck";
        super.getInfo().description = "Pelnoren truck weight";
        super.getInfo().setVendor(EquipmentVendor.PelnoRen);
        super.getInfo().device      = "various";

        super.getInfo().setFormatAsText(true);
        super.getInfo().setChannel(1,99);

    }

      @Override
      public void doProduce(String address) throws Exception
      {
          final LineNumberReader reader = new LineNumberReader(new FileReader(address));
          try
          {
              // One record serves every line. convert resets numaxles each time, so axle entries
              // left over from a longer earlier line are not read by toVehicle.
              final CTTruckRecord rec = new CTTruckRecord();
              
              // The loop ends once the reader reports no more ready input. The null check below
              // guards a readLine that still hits the end.
              while(reader.ready())
              {
                  final String nextLine = reader.readLine();
                  
                  if( nextLine != null )
                  {
                      try
                      {
                        TruckRecordFormat.convert(nextLine,rec);
                        goForward(rec.toVehicle());
                      }
                      catch(Exception ex)
                      {
                        // The failure goes downstream instead of aborting the file, so one bad
                        // line costs only that vehicle.
                        super.forward(ex);
                      }
                  }
              }
          }
          finally
          {
              // Closing in finally releases the file even when a forwarded exception escapes the
              // loop.
              reader.close();
          }
      }

}
