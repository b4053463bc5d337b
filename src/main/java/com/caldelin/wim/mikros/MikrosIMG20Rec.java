/*
 * Holds only a four-by-ten integer table, with no methods.
 */
package com.caldelin.wim.mikros;

class MikrosIMG20Rec {
   
   int[][] speed_in_lanes = new int[4][10];

}
