/*
 * Reads a binary vehicle record file fully into memory, then hands each IRDVehicleRecord to a
 * receiver in file order. load reads the header and skips 2798-byte blocks until it sees vehicle
 * id 1, then reads pairs of id and record until no bytes remain. readIdBytes skips zero padding
 * and rejects ids that go backwards or jump by more than 200. readVehicleRec reads an 8-byte fixed
 * part and, when its last byte calls for it, a longer tail sized by the axle count.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.common.ByteUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class _IRDFileReader {

  /**
   * Byte comparison is signed, so values 0x80 to 0xFF are negative and never exceed 16. Only 0 and
   * 17 to 127 select the longer layout.
   */
  private boolean hasExtraMassSpacing(byte[] parta) {
    return (parta[7] == (byte)0 || parta[7] > (byte)16);
  }

  private boolean hasExtraEnding(byte[] ending) {
    return (ending[0] != (byte)0 || ending[1] != (byte)0);
  }

  public _IRDFileReader() {}
  
  public void read(String filename,IRDRecordReceiver receiver) throws Exception {
    List<IRDVehicleRecord> vehs = null;
    FileInputStream stream = new FileInputStream(filename);
    try {
      vehs = this.load(stream);
    } finally {
      stream.close();
    }    
    
    for(IRDVehicleRecord v : vehs) {
      receiver.consume(v);
    }
  }

  private IRDVehicleRecord readVehicleRec(FileInputStream stream,int currentid, int offsetHours) throws Exception {
    byte[] parta = new byte[8];
    byte[] OVERHANG = new byte[2];
    byte[] END_PART = new byte[2];

    stream.read(parta);

    // Position minus 10 points back at the start of the two id bytes read before these eight.
    IRDVehicleRecord result = new IRDVehicleRecord(stream.getChannel().position() - 10, currentid, parta, offsetHours);

    // Example with 3 axles: 1 + 2 + 1 + 1 + 4 spacing bytes + 12 mass bytes + 2 end bytes = 23
    // bytes, plus 12 more when the end bytes are not both zero.
    if(this.hasExtraMassSpacing(parta)) {
      // skip one byte, then overhang, speed, axle count, axle spacings and masses
      stream.read();
      stream.read(OVERHANG);
      int SPEED = stream.read();
      int NAXLES = stream.read();
      byte[] LENGTH;
      byte[] MASS;
      if(NAXLES > 0) {
        LENGTH = new byte[(NAXLES-1)*2];
        stream.read(LENGTH);
        MASS = new byte[NAXLES*4];
        stream.read(MASS);
      } else {
        LENGTH = null;
        MASS = null;
      }

      stream.read(END_PART);
      byte[] EXTRA_ENDING;
      if(this.hasExtraEnding(END_PART)) {
        EXTRA_ENDING = new byte[NAXLES*4];
        stream.read(EXTRA_ENDING);
      } else {
        EXTRA_ENDING = null;
      }

      result.addExtra(OVERHANG, SPEED, NAXLES, LENGTH, MASS, END_PART, EXTRA_ENDING);
    }

    return result;
  }

  private byte[] readHugeHeaderBlock(InputStream stream) throws Exception {
    byte[] result = new byte[2798];
    stream.read(result);
    return result;
  }

  /**
   * Each rejected id uses up its two bytes and retries with countErrors one higher, and the call
   * that arrives with 11 throws. Example: after id 5, an id of 210 is rejected and the next pair
   * is tried, while 5 to 205 are accepted.
   */
  private int readIdBytes(InputStream stream, int prevResult,int countErrors) throws Exception {
    if(countErrors > 10) {
      throw new Exception("Invalid file caused infinite loop");
    }
    byte[] result = new byte[2];
    stream.read(result);
    while(result[0] == 0 && result[1] == 0) {
      if(stream.read(result) < 0) {
        throw new Exception("Unexpected end of file while reading vehicle id");
      }
    }

    int newid = ByteUtils.convertMotorolaToIntel(result[1], result[0]);
    if(newid < prevResult || newid > (prevResult + 200)) {
      countErrors++;
      return this.readIdBytes(stream, prevResult, countErrors);
    }

    return newid;
  }
  
  private List<IRDVehicleRecord> load(FileInputStream stream) throws Exception {
    IRDHeaderRecord header = new IRDHeaderRecord();
    stream.read(header.data);

    ArrayList<IRDVehicleRecord> vehs = new ArrayList<IRDVehicleRecord>();
    IRDVehicleRecord v;
    int currentid = 1;

    byte[] idbytes = new byte[2];

    while(stream.available() > 0) {
      stream.read(idbytes);
      currentid = ByteUtils.convertMotorolaToIntel(idbytes[1], idbytes[0]);

      if(currentid == 1) {
        v = this.readVehicleRec(stream,currentid, header.getTimeOffset());
        vehs.add(v);
        break;
      }

      // not the first vehicle yet, so skip an oversized header block
      this.readHugeHeaderBlock(stream);
    }

    while(stream.available() > 0) {
      currentid = this.readIdBytes(stream, currentid, 0);
      v = this.readVehicleRec(stream,currentid, header.getTimeOffset());
      vehs.add(v);
    }

    return vehs;
  }
}
