/*
 * Raw 16-byte header whose byte 1 is read as a signed time offset.
 */
package com.caldelin.wim.ird;

public class IRDHeaderRecord {
  public byte[] data = new byte[16];

  public int getTimeOffset() {
    return (int) data[1];
  }
}
