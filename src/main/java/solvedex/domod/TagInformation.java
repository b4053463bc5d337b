/*
 * Pairs an integer tag value with its description text.
 */
package solvedex.domod;

public class TagInformation {
    public int value;
    public String description;
}
