/*
 * Has no members, and its private constructor stops instances being made.
 */
package com.wellalin.traffic.processor;

public class FileInfoList {
  private FileInfoList() {
  }
}
