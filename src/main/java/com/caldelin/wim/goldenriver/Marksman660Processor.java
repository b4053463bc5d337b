/*
 * Declares a class with no fields, methods or behaviour.
 */
package com.caldelin.wim.goldenriver;

public class Marksman660Processor {
}
