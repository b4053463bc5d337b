/*
 * A public class with no members and no behaviour.
 */
package com.wellalin.traffic.filters;

public class StandardWimnetTallyingFilter {
}
