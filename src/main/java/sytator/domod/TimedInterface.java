/*
 * Contract for objects that expose a single long timestamp.
 */
package sytator.domod;

public interface TimedInterface 
    {
    long getTime();
    }
