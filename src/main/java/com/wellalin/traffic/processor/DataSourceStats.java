/*
 * Declares an empty class in the processor package, with no members.
 */
package com.wellalin.traffic.processor;

public class DataSourceStats {
    
}
