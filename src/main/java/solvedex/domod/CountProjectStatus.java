package solvedex.domod;

/**
 * the optional status for a project
 * 
 */
public enum CountProjectStatus {
    /**
     * Inline notes describe each state; lost and cancel close a project without completing it.
     */
    exists, // truly optional
    rfq, // request for quotes
    rfqeval, // proposal reviewed
    awarded, // state for acceptance
    active, // in the cycle
    completed, // closed out the project and awaiting a feedback
    lost,
    cancel
    
}
