package com.caldelin.wim.jamar;

import com.ixnovia.io.StringTool;

/**
 * Utility to parse a JAMAR JCD file name into various components.
 * 
 */
public class JCDFilename {
   public JCDFilename(String fileName) {
      /*
       * Makes a huge assumption that file name always looks like this: 
       * 00_01462_SITECODE_2011-07-19.jcd
       */
      /* remove the extension */
      fileName = fileName.substring(0, fileName.indexOf('.'));

      String[] parts = StringTool.split(fileName, '_');

      // Needs four underscore-separated parts, otherwise the array index throws; parts[1] must be
      // an integer, so 01462 becomes 1462.
      unknown1 = parts[0];
      unknown2 = Integer.parseInt(parts[1]);
      siteCode = parts[2];
      y_m_d = StringTool.splitInt(parts[3], "-");
   }

   public String unknown1;
   public int unknown2;
   public String siteCode;
   public final int[] y_m_d; // year, month, day of file
}
