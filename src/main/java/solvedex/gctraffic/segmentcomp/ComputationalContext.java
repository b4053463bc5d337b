package solvedex.gctraffic.segmentcomp;

/**
 * The state shared by the parts of one computation: for now the meter that its progress goes to.
 * Factories extend it to carry their own per computation objects.
 */
public abstract class ComputationalContext {

    /**
     * Set once, so a context reports to one meter for its whole life. The constructor does not
     * check for null.
     */
    public final ComputationProgressMeter meter;

    protected ComputationalContext(ComputationProgressMeter meter) {
        this.meter = meter;
    }
}
