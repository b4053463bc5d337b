/*
 * Declares an empty public class with no fields or methods.
 */
package com.wellalin.traffic.actions.upload;

public class TMGOverlay {

}
