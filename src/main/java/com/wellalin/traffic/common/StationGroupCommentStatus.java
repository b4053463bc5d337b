package com.wellalin.traffic.common;

/**
 * If an error or other code is part of a station group comment, the
 * first character of the comment field will be an '@'. All following characters will
 * be considered to be a integer format code, up until the next space character. 
 * For example
 * "@1 Not the right category" the code is 1, and the associated comment is "Not the right category"
 *
 * Basically provide interfaces for the comment field. Can be a text comment or a
 * code.
 * 
 */
 
public class StationGroupCommentStatus {
  /**
   * -1 means no code, so a literal "@-1" is indistinguishable from having no code.
   */
  public int code = -1;
  public String comment = null;

  public StationGroupCommentStatus(String value) {
    if (value==null)return;
    value = value.trim();
    if (value.length() == 0)return;
    try {
      if (value.charAt(0) == '@') {
        int posOfSpace = value.indexOf(' ');
        if (posOfSpace == -1) {
          this.code = Integer.parseInt(value.substring(1));
        } else {
          // Text between '@' and the first space must parse as an int, e.g. "@12 late" gives code
          // 12 and comment "late".
          this.code = Integer.parseInt(value.substring(1, posOfSpace));
          this.comment = value.substring(posOfSpace + 1).trim();
        }
      } else {
        this.comment = value;
      }
    } catch (Exception ex) {this.comment = value;}
  }

  public boolean hasCode(){return this.code!=-1;}
  public boolean hasComment(){return this.comment!=null;}
  public String getCommentAsJavascript() {
    if (this.comment == null)return "";
    // Commas and single quotes become spaces so the text can sit inside a quoted JavaScript list.
    return this.comment.replace(',', ' ').replace('\'', ' ');
  }

}
