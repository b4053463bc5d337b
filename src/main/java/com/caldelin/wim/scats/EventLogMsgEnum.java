/*
 * Lists the known event log message kinds, each paired with a text fragment. fromMessage returns
 * the first constant, in declaration order, whose fragment appears anywhere in the message, and
 * unknown for null or when nothing matches. Because matching is by substring and order, an earlier
 * constant wins: " Call off" contains both "Call off" and " Call", and maps to callOff.
 */
package com.caldelin.wim.scats;

public enum EventLogMsgEnum {

    unknown("Unknown"),
    lampDimState("Lamp dim state"),
    controllerStartUpBegin("Controller Start-up begin"),
    controllerStartUpEnd("Controller Start-up end"),
    fallbackon("Intersection fallback ON"),
    fallbackoff("Intersection fallback OFF"),
    commserroron("Communication error timer set to"),
    commserroroff("Communication error timer cleared"),
    walkStarted("walk started"),
    boomsRising("Booms Rising"),
    boomsHorizontal("Booms Horizontal"),
    prereleaseOff("Prerelease off"), tlrOn("TLR ON"), tlrOff("TLR OFF"), callOff("Call off"), force(" Force"), call(" Call"),
    release(" Release"), prereleaseBm8("*BM8* - Prerelease"),
    siteValidationSuccess("SITE VALIDATION SUCCESS"),
    promImapSaveSuccess("PROM IMAP SAVE SUCCESS"),
    promImapSaveFailed("PROM IMAP SAVE FAILED"),
    promSaveSuccess("PROM SAVE SUCCESS"),
    promSaveFailed("PROM SAVE FAILED"),
    ramUpdateSuccess("RAM UPDATE SUCCESS"),
    railLinkCallReceived("RAIL LINK: CALL RECEIVED"),
    demanded(" demanded"),
    walkIncreased("Walk increased for school crossing"),
    pedCallPb("PED CALL PB");

    private String msg;

    private EventLogMsgEnum(String text) {
        msg = text;
    }

    /**
     * unknown is tested first, so any message containing "Unknown" maps to unknown.
     */
    public static EventLogMsgEnum fromMessage(String message) {
        if (message == null) {
            return unknown;
        }
        for (EventLogMsgEnum result : values()) {
            if (message.contains(result.msg)) {
                return result;
            }
        }
        return unknown;
    }
}
