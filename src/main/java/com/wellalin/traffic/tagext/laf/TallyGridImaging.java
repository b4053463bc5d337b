/*
 * Turns an AnnualTallyGrid of day-by-hour tallies into a raw image file and also supplies hex
 * colour strings for HTML table cells. createFilmStrip writes a fixed header from getHeader, with
 * size fields patched in, followed by three identical bytes per tally, laid out as one row per day
 * or one row per week. The static getGrayScale and getRedBlueScale fill a caller-supplied six-char
 * colour array and return whether the background is dark enough to need a white font.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.traffic.adt.AnnualTallyGrid;
import com.wellalin.traffic.common.ByteUtils;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class TallyGridImaging {
    
    /**
     * When byDay is true each row is 24 pixels, one per hour of a day; otherwise each row is 168
     * pixels, seven days of 24 hours. The stream is closed in finally even when conversion throws.
     */
    public void createFilmStrip(AnnualTallyGrid atg, boolean byDay, String filename, int scale) throws Exception {
      FileOutputStream fos = new FileOutputStream(filename);            
      try {
        if(byDay) {
          convertToDailyBitmap(atg, fos);
        } else {
          convertToWeeklyBitmap(atg, fos);
        }
      } finally {
        fos.close();
      }            
    }
    
    private void convertToWeeklyBitmap(AnnualTallyGrid atg, OutputStream out) throws Exception {
      byte[] header = getHeader(168, 53);
      out.write(header);      
      out.flush();
      
      byte[] result = new byte[3];
      // Scales so that the largest tally maps to byte 0 and a zero tally to 255 through
      // convertToByte.
      double scale = 255.0/atg.max();
                      
      // write the bitmap information
      // weeks are written from the last week of the year to the first, days in order within a week
      for(int w = 52; w > -1; w--) {
        // Week w covers day indexes w*7 to w*7+6, and 53 weeks span 371 days, more than any year
        // has, so the trailing slots are written as zero volume, which converts to 255.
        for(int d = w*7; d < (w+1)*7; d++) {
          for(int h = 0; h < 24; h++) {
            if(d < atg.getDaysInYear()) {
              out.write(convertToGray(atg.getTally(d, h), scale, result));
            } else {
              // end filler values (53 weeks of 7 days)
              out.write(convertToGray(0, scale, result));
            }
          }
        }
      }
      out.flush();      
    }
    
    private void convertToDailyBitmap(AnnualTallyGrid atg, OutputStream out) throws Exception {
      byte[] header = getHeader(24, atg.getDaysInYear());
      out.write(header);
      out.flush();
      
      byte[] result = new byte[3];
      double scale = 255.0/atg.max();
                      
      // write the bitmap information
      // days are written from the last day of the year to the first
      for(int d = atg.getDaysInYear()-1; d > -1; d--) {
        for(int h = 0; h < 24; h++) {
          out.write(convertToGray(atg.getTally(d, h), scale, result));
        }
      }
                      
      out.flush();
    }
    
    /**
     * Starts from a fixed byte template and overwrites four 4-byte fields, each filled by
     * ByteUtils.convertIntegerBytes: the width at offset 18, the height at 22, the pixel data
     * length (width × height × 3) at 34, and that length plus the template length at 2. For the
     * weekly strip the pixel data length is 168 × 53 × 3 = 26712.
     */
    private byte[] getHeader(int xPixels, int yPixels) {
      byte[] header = new byte[]{0x42, 0x4D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x36, 0x00, 0x00, 0x00, 0x28, 0x00, 0x00, 0x00, 0x18, 0x00, 0x00, 0x00, 0x6D, 0x01, 0x00, 0x00, 0x01, 0x00, 0x18, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
      byte[] xResult = new byte[4];
      byte[] yResult = new byte[4];
      byte[] fileLength1 = new byte[4];
      byte[] fileLength2 = new byte[4];
      
      ByteUtils.convertIntegerBytes(xPixels, xResult);
      ByteUtils.convertIntegerBytes(yPixels, yResult);
      ByteUtils.convertIntegerBytes((xPixels*yPixels*3)+header.length, fileLength1);
      ByteUtils.convertIntegerBytes(xPixels*yPixels*3, fileLength2);
      
      // INSERT xpixel, ypixel, image size...
      for(int i=0;i<4;i++) {
        header[2+i] = fileLength1[i];
        header[34+i] = fileLength2[i];
        header[18+i] = xResult[i];
        header[22+i] = yResult[i];
      }
      
      return header;
    }
    
    /**
     * Reuses the caller's 3-byte buffer, so each returned array must be written out before the
     * next call overwrites it.
     */
    private byte[] convertToGray(double volume, double scale, byte[] result) {
      result[0] = convertToByte(volume, scale);
      result[1] = result[0];
      result[2] = result[0];
      return result;
    }
        
    /**
     * Inverts the scaled volume so heavier traffic is darker: with a max of 400 the scale is
     * 0.6375, and volume 100 gives round(255 − 63.75) = 191. Results above 127 become negative in
     * the byte cast but keep the same low eight bits.
     */
    private byte convertToByte(double volume, double scale) {
      long result = Math.round(255 - volume*scale);
      return (byte)result; 
    }

    /**
     * Values below the display floor M clamp to 0, and values at max reach 255 × brightness before
     * the clamp; the hex of 255 − val is repeated into all three channel pairs, which gives a
     * gray. Example: max 1000, min 0 and contrast 0.2 give M = 800, and value 900 with brightness
     * 1 yields round(100 / 200 × 255) = 128, colour "7f7f7f" and a return of true.
     */
    public static boolean getGrayScale(double value, double max, double min, double brightness, double contrast, char[] color) {
      if(value > 0) { // Arithmetic anomalies may occur with zero value...
    
        // hiding...
        double M = min + ((max-min)*(1-contrast)); // minimum display level
      
        // calculate grayscale...
        long val = Math.round((value-M)/(max-M)*255*brightness);
        if(val > 255) val = 255;
        if(val < 0) val = 0;
        
        // We want to manage the font color to be black or white
        // depending on cell-background colour
        //
        // Experimentally we decide that colours above the value of 127 are re-coloured.
        
        String cc = Long.toHexString(255-val); // convert into HEX...
    
        
        // Long.toHexString gives a single digit for numbers below 16, so a leading zero keeps two
        // hex digits per channel.
        if(cc.length() == 1) {
          color[0] = '0';
          color[1] = cc.charAt(0);
          color[2] = '0';
          color[3] = cc.charAt(0);
          color[4] = '0';
          color[5] = cc.charAt(0);
        } else {
          color[0] = cc.charAt(0);
          color[1] = cc.charAt(1);
          color[2] = cc.charAt(0);
          color[3] = cc.charAt(1);
          color[4] = cc.charAt(0);
          color[5] = cc.charAt(1);
        }
        
        return val > 127;
      } else {
        setWhite(color); // white...
        return false;
      }
    }
  
    private static void setWhite(char[] color) {   
      color[0] = 'f';
      color[1] = 'f';
      color[2] = 'f';
      color[3] = 'f';
      color[4] = 'f';
      color[5] = 'f';  
    }
  
    /**
     * Starts from white; for a value above average it replaces the green and blue pairs so red
     * stays full, and below average it replaces red and green so blue stays full. Strength is the
     * distance from average relative to maxradix: average 100, maxradix 50 and value 125 give
     * round(25 / 50 × 255) = 128, colour "ff7f7f" and true, while value 75 gives "7f7fff".
     */
    public static boolean getRedBlueScale(double value, double average, double maxradix, char[] color) {
      // blank space...
      setWhite(color);
      
      if(value == average) {
        return false;
      } else {
        // convert to gradient scale
        long val;
                          
        val = Math.round(Math.abs(value-average)/(maxradix)*255);      
        
        if(val > 255) val = 255;
        if(val < 0) val = 0;
                    
        String cc = Long.toHexString(255-val); // convert into HEX...
        
        if(cc.length() == 1) {
          if(value > average) { // positive
            color[2] = '0';
            color[3] = cc.charAt(0);
            color[4] = '0';
            color[5] = cc.charAt(0);
          } else { // negative
            color[0] = '0';
            color[1] = cc.charAt(0);
            color[2] = '0';
            color[3] = cc.charAt(0);
          }        
              } else {
          if(value > average) { // positive
            color[2] = cc.charAt(0);
            color[3] = cc.charAt(1);
            color[4] = cc.charAt(0);
            color[5] = cc.charAt(1);
          } else {
            color[0] = cc.charAt(0);
            color[1] = cc.charAt(1);
            color[2] = cc.charAt(0);
            color[3] = cc.charAt(1);            
          }              
        }
        
        // return font...
        return val > 127;                
      }
    }
}
