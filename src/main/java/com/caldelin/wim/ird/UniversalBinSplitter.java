/*
 * Splits a binary traffic file into pieces marked off by the ASCII marker MARLBORO, and describes
 * itself to the decoder framework as a binary format with no stations. split walks a
 * RandomAccessFile one byte at a time through checkForMARLBORO, taking markers in pairs. On each
 * closing marker, printFile copies the bytes since the end of the previous piece into a new file.
 * checkForMARLBORO and printFile both move the shared file pointer, so split seeks again after
 * each copy.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.WimnetProgressMeter;
import com.wellalin.traffic.common.StationList;
import com.wellalin.traffic.filters.EquipmentVendor;
import com.wellalin.traffic.filters.TrafficFileDecoderInfo;
import com.wellalin.traffic.processor.MultiStationTrafficFileDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class UniversalBinSplitter extends MultiStationTrafficFileDecoder {
  
  private String MARLBORO = "MARLBORO";
  
  public @Override TrafficFileDecoderInfo getInfo() {
    TrafficFileDecoderInfo result = new TrafficFileDecoderInfo(this);

    result.setFormatAsBinary();
    result.key = "diamond_ubf_splitter";
    result.description = "Universal Binary Format Splitter";
    
    result.dataTypes.setWIMStandardProperties(true);
    
    result.setVendor(EquipmentVendor.DiamondTraffic);
    result.device = "Various";
    
    result.setChannel(1, 6);
    
    return result;
  }
  
  /**
   * Example: for the bytes MARLBOROabcMARLBORO, the first marker only clears isFirst. The second
   * writes bytes 0 to 11 (MARLBOROabc) to the file named after the input plus 0, so each piece
   * keeps its opening marker but not its closing one. Bytes after the last closing marker, or
   * after an opening marker with no partner, are never written. The return value is the number of
   * pieces written.
   */
  public @Override int split(File rawTrafficDataFile, File destinationFolder, WimnetProgressMeter.MeterCounter meter) throws Exception {
    int count = 0;
    long lastStart = 0;
    boolean isFirst = true;
    
    RandomAccessFile raf = new RandomAccessFile(rawTrafficDataFile, "r");
    try {
      while (raf.getFilePointer() < raf.length()) {
        if(this.checkForMARLBORO(raf, MARLBORO)) {
          if(!isFirst) {
            // every second marker closes a segment, which is written to its own file
            File dest = new File(destinationFolder, rawTrafficDataFile.getName() + Integer.toString(count));
            long markerEnd = raf.getFilePointer();
            this.printFile(raf, lastStart, markerEnd - MARLBORO.length(), dest);
            // printFile leaves the pointer where its read ended, so this seek resumes scanning
            // right after the closing marker.
            raf.seek(markerEnd);
            
            count++;
            lastStart = raf.getFilePointer();
            isFirst = true;
          } else {
            isFirst = false;
          }
        }        
      }
    } finally {
      raf.close();
    }
    return count;
  }
  
  /**
   * Compares bytes against the marker one at a time and stops at the first mismatch. A failed
   * check leaves the file pointer one byte past where the check began, so it still moves on.
   */
  private boolean checkForMARLBORO(RandomAccessFile raf, String MARLBORO) throws Exception {
    long start = raf.getFilePointer();
    for (int i=0; i<MARLBORO.length(); i++) {
      byte c = raf.readByte();
      if(c != MARLBORO.charAt(i)) {
        raf.seek(start + 1);
        return false;
      }
    }
    return true;
  }

  public @Override StationList readStations(File rawTrafficDataFile) throws Exception {
    StationList result = new StationList();

    return result;
  }

  private void printFile(RandomAccessFile raf, long from, long to, File dest) throws IOException {
    FileOutputStream fos = new FileOutputStream(dest);
    try {
      byte data[] = new byte[(int) (to - from)];
      raf.seek(from);
      raf.read(data);
      fos.write(data);
    } finally {
      fos.flush();
      fos.close();
    }
  }
}
