/*
 * Holds a 4-by-14 integer table; getTotal sums the 14 entries in one row.
 */
package com.caldelin.wim.mikros;

class MikrosIMG30Rec {
   int strangeEnd6Number;
   int[][] class_in_lanes = new int[4][14];
   long time;
   

   public int getTotal( int lane ) {
      int result = 0;
      for( int i = 0; i < 14; i++) {
         result += class_in_lanes[ lane ][ i ];
      }
      
      return result;
   }

   
}
