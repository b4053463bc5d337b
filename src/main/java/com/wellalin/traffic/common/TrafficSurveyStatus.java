package com.wellalin.traffic.common;

public enum TrafficSurveyStatus implements Cloneable, NameDescriptionInterface, MessageLabel  {
  STATUS_UNKNOWN(1271, "Not assigned"),    // show this when a survey is not assigned
  STATUS_WAITING(1128, "In progress"),    // show this when a survey has been issued and is in progress
  STATUS_SUCCESS(504, "Count accepted"),    // the data was loaded successfully and can be processed as normal volume
  STATUS_FAILURE(1129, "Count rejected"),   // the data was loaded but was unsuitable for processing as a volume survey
  STATUS_SUSPECT(2266, "Count suspect");    // the data was loaded and some QA has been done on it, but it has not been MANUALLY accepted

  private int msgID;
  private String desc;
  TrafficSurveyStatus(int msgID, String desc)  {
    this.msgID=msgID;
    this.desc=desc;
  }

  /**
   * The status id: the position in the enum, less one.
   */
  public int getStatusId() {
    // STATUS_UNKNOWN gives -1 and STATUS_SUCCESS gives 1, so reordering the constants changes
    // stored ids.
    return this.ordinal()-1;
  }

  public boolean isFinished()  {
      // True for success, failure and suspect, the constants after STATUS_WAITING.
      return this.ordinal() > 1;
  }

  public String getId() {
      return Integer.toString(this.getStatusId());
  }

  public String getDescription()  {
      return this.desc;
  }

  public static TrafficSurveyStatus fromId(int id)   {
      // Inverse of getStatusId: an id of -1 gives STATUS_UNKNOWN, and an id outside -1 to 3
      // throws.
      return values()[id+1];
  }

  public int getMessageID()  { return msgID; }

}
