/*
 * Lifecycle states of a task; BusinessProcessTask starts at NOT_STARTED.
 */
package com.wellalin.traffic.bp;

public enum BusinessProcessStatus
{
    NOT_STARTED,
    IN_PROGRESS,
    WAITING_FOR_INPUT,
    COMPLETED,
    ERROR


}
