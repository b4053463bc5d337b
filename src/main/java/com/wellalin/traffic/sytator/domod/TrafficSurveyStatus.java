/*
 * Office status of a survey, with a message ID and a label per constant.
 */
package com.wellalin.traffic.sytator.domod;

public enum TrafficSurveyStatus {

	STATUS_UNKNOWN(1271, "Not assigned"),

	STATUS_WAITING(1128, "In progress"),

	STATUS_SUCCESS(504, "Count accepted"),

	STATUS_FAILURE(1129, "Count rejected");

	private int msgID;
	private String desc;

	TrafficSurveyStatus(final int msgID, final String desc) {
		this.msgID = msgID;
		this.desc = desc;
	}

	/**
	 * IDs run from -1 for STATUS_UNKNOWN to 2 for STATUS_FAILURE, and fromId reverses this by
	 * adding one back.
	 */
	public int getStatusId() {
		return this.ordinal() - 1;
	}

    /**
     * True only for STATUS_SUCCESS and STATUS_FAILURE.
     */
    public boolean isFinished() {
    	return this.ordinal() > 1;
    }

    public static TrafficSurveyStatus fromId(int id) {
    	return values()[id + 1];
    }

}
