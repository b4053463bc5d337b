package com.caldelin.wim.peek;

/*
 * For some of the file formats 
 * if we fall of the rails
 * data is corrupted so bad
 * the file is unreadable
 */
class RunOffTheRailsException extends Exception {
  /**
   * Fixed so serialized forms stay compatible.
   */
  private static final long serialVersionUID = 1L;
}
