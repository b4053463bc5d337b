/*
 * Contract for objects that expose an identifier and a human-readable description.
 */
package sytator.domod;

public interface IdDescInterface 
    {
    Object getId();
    String getDescription();
    }
