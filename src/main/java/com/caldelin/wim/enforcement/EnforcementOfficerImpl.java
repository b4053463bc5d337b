/*
 * Declares no members and implements no interface.
 */
package com.caldelin.wim.enforcement;

public class EnforcementOfficerImpl {
}
