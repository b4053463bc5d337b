package solvedex.gctraffic.segmentcomp;

/**
 * Supplies the data access, math and progress services that one segment computation runs with.
 * An implementation is named by class and built by GCSegmentComputationService, which calls init
 * once before any other method.
 */
public interface ComputationFactory {

    /**
     * @param data implementation specific set up data (a directory, a data store ...)
     */
    void init(Object data) throws Exception;

    /**
     * Creates the context of one computation.
     * 
     * @param title name of the task, shown in progress messages
     * @param param implementation specific data for the progress reporting
     */
    ComputationalContext createContext(String title, Object param) throws Exception;

    /**
     * Data access objects are made per context, one set for each computation.
     */
    SegmentPubComputerChangeData createPsChange(ComputationalContext context);

    SegmentPubComputerSelectData createPsSelect(ComputationalContext context);

    /**
     * Unlike the data access objects, this takes no context and so is not tied to one computation.
     */
    MathAndCodes createMathAndCodes();
}
