package com.wellalin.traffic.common;

/**
 * Ratings are ordered by index, and Precise through Fair (1 to 4) count as measured, so reordering
 * constants or indexes changes wasMeasured and isMeasured.
 */
public enum AnnualPublicationAccuracy {
    NOT_RATED(0, 0, 0),
    Precise(1, 32, 366),
    Optimal(2, 7, 32),
    Good(3, 1, 7),
    Fair(4, 0, 0),
	Poor(5, 0, 0),
	Guess(6, 0, 0),
	CompleteGuess(7, 0, 0);

    private int ratingIndex;
    private int minDays;
    private int maxDays;

    private AnnualPublicationAccuracy(int index, int min, int max) {
        this.ratingIndex = index;
        this.minDays = min;
        this.maxDays = max;
    }

    /**
     * @return true is the related data set was actually measured
     */
    public boolean wasMeasured(){
    	// Fair counts as measured even though getMeasuredRatings lists only Precise, Optimal and
    	// Good.
    	return ratingIndex >= Precise.ratingIndex && ratingIndex <= Fair.ratingIndex;
    }

    public static boolean isMeasured(int ratingIndex){
    	return ratingIndex >= Precise.ratingIndex && ratingIndex <= Fair.ratingIndex;    	
    }

    /**
     * @return true is the related data was estimated rather that measured directly
     */
    public boolean wasEstimated(){
    	return !wasMeasured();
    }

    public static boolean isEstimated(int ratingIndex){
    	return !isMeasured(ratingIndex);
    }

    public int getMinDays() {
        return this.minDays;
    }

    public int getMaxDays() {
        return this.maxDays;
    }

    public int getIndex() {
        return this.ratingIndex;
    }

    public static AnnualPublicationAccuracy getBestEstimate(){
    	return Poor;
    }

    public final static int[] getMeasuredRatings(){
    	return new int[]{Precise.getIndex(), Optimal.getIndex(), Good.getIndex()};
    }
    
    public final static int[] getEstimatedRatings(){
    	return new int[]{Poor.getIndex(), Guess.getIndex(), CompleteGuess.getIndex()};
    }
    
    /**
     * Gets Accuracy based on Recorded Days in the monthly record.
     * @param daysOfData float value even if it is a single day
     *     as there are different ways to calculate day / possible averages
     * @return accuracy rating matching the number of days
     */
    public static AnnualPublicationAccuracy getRating(double daysOfData) {

        // see if it would be precise
        if (daysOfData >= AnnualPublicationAccuracy.Precise.getMinDays()) {
            return AnnualPublicationAccuracy.Precise;
        }

        // if not Precise, see if it would be Optimal
        if (daysOfData >= AnnualPublicationAccuracy.Optimal.getMinDays()) {
            return AnnualPublicationAccuracy.Optimal;
        }

        // if not Optimal, see if it would be Good
        if (daysOfData >= AnnualPublicationAccuracy.Good.getMinDays()) {
            return AnnualPublicationAccuracy.Good;
        }

        // if not Good, it is Poor
        return AnnualPublicationAccuracy.Poor;
    }
}
