/*
 * Pairs a count key with one count value per class, sized at construction.
 */
package solvedex.domod;

public class CountDataItem {
    
    public CountDataItem(int classes) { this.countValues = new double[classes]; }

    public final CountDataIndex index = new CountDataIndex();

    public final double[] countValues;
}
