/*
 * Kind of physical quantity a value is measured in, or none.
 */
package solvedex.domod;

public enum UnitOfMeasure {
    none,
    length,
    weight,
    time,
    temperature
}
