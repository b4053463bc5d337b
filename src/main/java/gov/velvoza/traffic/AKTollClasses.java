/*
 * Declares empty, non-static inner classes, one per class letter, with no fields or methods.
 */
package gov.velvoza.traffic;

/**
 * Toll vehicle classes
 */
public class AKTollClasses
{

    class Class_A {}
    class Class_B1 {}
    class Class_B2 {}
    
    class Class_C {}
    
    class Class_D {}
    class Class_E {}
    class Class_F {}
    
    class Class_G {}
}
