/*
 * Decodes PicoCount text files that list raw axle hits into the hits list of a PicoCountFile. It
 * registers its own key and description and turns each body line into one PicoCountHoseHit.
 */
package com.wellalin.traffic.codecs.vehiclecounts;

import com.ixnovia.io.StringTool;

import java.io.File;
import java.io.LineNumberReader;

public class PicoCountTextAxleHitsDecoder extends PicoCountTextDecoder {

  public PicoCountTextAxleHitsDecoder(){
    super.getInfo().dataTypes.setAxleCountStandardProperties();
    super.getInfo().key = "pc_picotxt3";
    super.getInfo().description = "PicoCount Axle Hits";
  }

  @Override
  protected void goForward(PicoCountFile pico, File rawFile) throws Exception{
  }

  @Override
  protected void loadBody(LineNumberReader reader, PicoCountFile result) throws  Exception{
    // Reads while the reader reports ready input; every line is parsed as a hit, so a malformed
    // line stops the load with an exception.
    while (reader.ready()){
      PicoCountFile.PicoCountHoseHit rec = parseAxleHit(reader.readLine(), result.header);
      result.hits.add(rec);
    }
  }

  private PicoCountFile.PicoCountHoseHit parseAxleHit(String line, PicoCountHeader header) throws Exception{
    //11,B
    String[] fields = StringTool.split(line,',');
    PicoCountFile.PicoCountHoseHit result = new PicoCountFile.PicoCountHoseHit();
    //seconds since the header start date
    double timeSecs = Double.parseDouble(fields[0]);
    // Fractional seconds are kept to the millisecond, e.g. 11.5 adds 11500 ms; the header date is
    // reparsed for each line.
    result.timestamp = header.getDate() + (long)(timeSecs*1000);
    //A or B
    result.A_or_B = fields[1].indexOf('A') > -1;
    return result;
  }
}
