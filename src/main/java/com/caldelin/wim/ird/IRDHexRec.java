/*
 * Collects nine byte values decoded from hex character pairs and prints them to System.out as one
 * HTML table row, with each cell's background gray level taken from its value.
 */
package com.caldelin.wim.ird;

import com.wellalin.traffic.tagext.laf.TallyGridImaging;

import java.io.PrintStream;

class IRDHexRec {
  private PrintStream out;

  /**
   * low should be to the right of the high: the final result is a 8-bit value:
   * convertHexChars('f', 'f') returns 255.
   */
  private static int convertHexChars(char high, char low) {
    // Character.digit returns -1 for a non-hex character, so the result can be negative: 'g','0'
    // gives -16.
    int result = java.lang.Character.digit(low, 16);
    result = result + (java.lang.Character.digit(high, 16) * 16);
    return result;
  }

  /**
   * Gives a 16-bit value: '0','1','0','2' gives 258.
   */
  private static int convertHexChars(char a, char b, char c, char d) {
    return (256 * convertHexChars(a, b)) + convertHexChars(c, d);
  }

  public IRDHexRec() {
    this.out = System.out;
  }

  private int pos = 0;
  int[] data = new int[9];

  public boolean add(char high, char low) {
    data[pos] = convertHexChars(high, low);
    pos++;
    // Returns true on the ninth value. toTally must run before the next add, or data[9] is out of
    // range.
    return pos == 9;
  }

  public void toTally() {
    out.print("<tr>");
    for (int i = 0; i < data.length; i++) {
      printCell(data[i]);
    }
    out.println("</tr>");
    out.flush();
    // Resetting pos lets the next add start a new row.
    pos = 0;
  }

  private void printCell(int value) {
    char[] color = new char[6];
    // Fills the six color characters for the cell background.
    TallyGridImaging.getGrayScale(value, 300D, 0D, 1D, 1D, color);
    out.print("<td bgcolor=\"");
    out.print(new String(color));
    out.print("\">");
    out.print(value);
    out.print("</td>");
  }
}
