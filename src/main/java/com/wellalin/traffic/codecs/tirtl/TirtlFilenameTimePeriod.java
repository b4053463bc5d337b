/*
 * Period codes; fromChar maps 'm', 'h' and 'd' and returns null for any other character.
 */
package com.wellalin.traffic.codecs.tirtl;

public enum TirtlFilenameTimePeriod {
  m, h, d
  ;
  
  public static TirtlFilenameTimePeriod fromChar(char c) {
    switch (c) {
    case 'm': return m;
    case 'h': return h;
    case 'd': return d;
    }
    return null;
  }
}
