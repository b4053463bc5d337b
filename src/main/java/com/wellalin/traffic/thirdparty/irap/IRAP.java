/*
 * Declares an empty class in the irap package.
 */
package com.wellalin.traffic.thirdparty.irap;

public class IRAP {
}
