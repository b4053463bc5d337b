/*
 * Fixed 1400-byte raw buffer for one hourly tally block.
 */
package com.caldelin.wim.ird;

class IRD50XHourlyTally {
  byte[] data = new byte[1400];
}
