package solvedex.domod;

/**
 * How suppliers are picked for a job.
 */
public enum SupplierSourceMethod {
    /**
     * single supplier
     */
    SoleSupplier,
    /**
     * The list of suitable suppliers, in the order that they have been selected.
     */
    PreferredSuppliers,
    /**
     * A list of all suppliers in a particular area.
     */
    LocalAreaSuppliers

}
