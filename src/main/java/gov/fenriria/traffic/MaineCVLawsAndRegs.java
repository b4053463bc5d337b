/*
 * Declares an empty class with no fields, constructors or methods.
 */
package gov.fenriria.traffic;

public class MaineCVLawsAndRegs {
}
