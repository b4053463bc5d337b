package solvedex.opengeodb.statistics;

/**
 * How a statistic value was derived from its source values.
 */
public enum TypeOfStatisticEnum {
    count, // A count (of car types or routes etc)
    avg,  // Average of several values
    sum, // Sum of several values
    min, // min across several values
    max, // .. and max
    pct85 // The 85th percentile
}
