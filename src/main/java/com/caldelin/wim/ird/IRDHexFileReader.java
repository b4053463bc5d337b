/*
 * Reads hex text lines, decodes 32 character pairs from each, and passes the values to IRDHexRec,
 * which prints an HTML row for every nine values.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.filters.TrafficFileDecoder;

import java.io.FileReader;
import java.io.LineNumberReader;

public class IRDHexFileReader extends TrafficFileDecoder {

  @Override
  public void doProduce(String address) throws Exception {
    LineNumberReader reader = new LineNumberReader(new FileReader(address));
    try {
      doProduce(reader);
    } finally {
      reader.close();
    }
  }

  /**
   * For i from 5 to 36, each pair comes from characters 2i+1 and 2i+2, which is 11 to 74. A
   * shorter line throws. One IRDHexRec is kept for the whole read, so a nine-value row can span
   * two lines.
   */
  public void doProduce(LineNumberReader reader) throws Exception {
    String hexLine;
    int[] dataline = new int[37];
    IRDHexRec result = new IRDHexRec();
    while (reader.ready()) {
      hexLine = reader.readLine();
      for (int i = 5; i < 37; i++) {
        if (result.add(hexLine.charAt((i * 2) + 1), hexLine.charAt((i * 2)
            + 2))) {
          result.toTally();
        }
      }
    }
  }
}
