/*
 * Checked exception for a record field that holds an unexpected value. getMessage builds its text
 * from the public fields when it is called, so callers fill them before throwing.
 */
package com.caldelin.wim.ecm;

public class MalformedRecordException extends Exception {
      private static final long serialVersionUID = 1L;
      public String two_bytes;
      public int pos;
      public int expectedValue;
      public int currentIndex;
      public int crashes = 0;
      @Override
      public String getMessage() {
              return "Invalid value found at pos="+pos+" index="+currentIndex+" expected="+expectedValue+" found="+two_bytes+" crashes="+crashes;
      }
}
