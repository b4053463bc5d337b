package solvedex.domod;

/**
 * Scales of measurement a classification system can use; none means no scale is set.
 */
public enum ClassificationSystemMeasureScale {
    none, 
    /**
     * nominal (unordered)
     */
    nominal, 
    /**
     * ordinal (these classes are in size/weight order)
     */
    ordinal, 
    /**
     * interval (diff between endpoints)
     */
    interval, 
    /**
     * ratio (interval plus 0 exists on scale)
     */
    ratio
}
