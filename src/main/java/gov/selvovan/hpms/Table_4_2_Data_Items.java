/*
 * Holds a section's AADT, K and D factors, projected AADT and peak and design hour truck
 * percentages, and derives truck volumes from them. The single-unit and combination volumes
 * multiply AADT by percentages read from the owning section's vehicle_summaries, so that table
 * must be filled first. setFromSchemeF divides hourly class counts by AADT and K_Factor, so both
 * must be set before it is called.
 */
package gov.selvovan.hpms;

import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

/*
 Traffic data items of a section: AADT, peak and design hour truck percentages,
 K and D factors and projected AADT.
 */
public class Table_4_2_Data_Items {
    /**
     * Owning section; only its vehicle_summaries is read here.
     */
    private final HPMSTrafficSectionData segment;
    public double AADT;
    public double Pct_Peak_Single;
    public double Pct_Design_Single;
    public double Pct_Peak_Combination;
    double Pct_Design_Combination;
    public double K_Factor;
    public double D_Factor;
    public double Future_AADT; // Projected AADT for the Traffic Projection Year
    public int forecastAADTYear;

    protected Table_4_2_Data_Items(HPMSTrafficSectionData section) {
        segment = section;
    }

    /**
     * Buses count as single unit here: AADT 20000 with 4 percent single unit trucks and 1 percent
     * buses gives 1000.
     */
    public double AADT_Single_Unit() // AAD_SG
    {
        double pctSingle_IncBus = segment.vehicle_summaries.Pct_SU_Trucks + segment.vehicle_summaries.Pct_Buses;
        return AADT * pctSingle_IncBus / 100.0;
    }

    /**
     * AADT_Single_Unit is AADT times the percentage over 100, so whenever AADT is positive this
     * reduces to the bus plus single unit truck percentage.
     */
    public double getPctSingle_Unit() {
        if (AADT > 0) {
            return AADT_Single_Unit() / AADT * 100.0;
        }
        return 0;
    }

    public double AADT_Peak_Single() // DHV_SG
    {
        return AADT * Pct_Peak_Single / 100.0;
    }

    public double AADT_Combination() // AAD_CB
    {
        return AADT * segment.vehicle_summaries.Pct_CU_Trucks / 100.0;
    }

    public double AADT_Peak_Combination()// DHV_CB Design Hour Combination Truck
    // Volume
    {
        return AADT * Pct_Peak_Combination / 100.0;
    }

    public double getPctCombination() {
        return segment.vehicle_summaries.Pct_CU_Trucks;
    }

    public double Peak_Trucks() {
        return AADT * (Pct_Peak_Single + Pct_Peak_Combination) / 100.0;
    }

    /**
     * Runs only when vehicleClass_peak is non-null and AADT is positive. vehicleClass_design is
     * then indexed for the same classes, 1 through getNumberOfClasses(). Counts are added onto the
     * current percentage fields before they are converted.
     */
    public void setFromSchemeF(double[] vehicleClass_peak,
                               double[] vehicleClass_design, VehicleClassifier vehicleClassifier) {

        if (vehicleClass_peak != null && AADT > 0) {

            for (int vc = 1; vc < vehicleClassifier.getNumberOfClasses() + 1; vc++) {
                VehicleClassificationSuperType type = vehicleClassifier.getVehicleClassType(vc);
                if (type == VehicleClassificationSuperType.buses
                        || type == VehicleClassificationSuperType.single_unit_trucks) {
                    Pct_Peak_Single += vehicleClass_peak[vc];
                    Pct_Design_Single += vehicleClass_design[vc];
                } else if (type == VehicleClassificationSuperType.combination_trucks) {
                    Pct_Peak_Combination += vehicleClass_peak[vc];
                    Pct_Design_Combination += vehicleClass_design[vc];
                }
            }
            // Peak counts become a percent of AADT, and design counts a percent of the design hour
            // volume, K_Factor times AADT. For example, AADT 10000, K_Factor 0.1 and a design
            // count of 50 give 5 percent.
            Pct_Peak_Single = Pct_Peak_Single / AADT * 100;
            Pct_Design_Single = Pct_Design_Single / (K_Factor * AADT) * 100;
            Pct_Peak_Combination = Pct_Peak_Combination / AADT * 100;
            Pct_Design_Combination = Pct_Design_Combination / (K_Factor * AADT)
                    * 100;
        }

    }

    /**
     * Design-hour percentages and the owning section are left as they are on this object.
     */
    public void copyFrom(Table_4_2_Data_Items source) {
        Pct_Peak_Single = source.Pct_Peak_Single;
        Pct_Peak_Combination = source.Pct_Peak_Combination;
        AADT = source.AADT;
        K_Factor = source.K_Factor;
        D_Factor = source.D_Factor;
        Future_AADT = source.Future_AADT;
        forecastAADTYear = source.forecastAADTYear;
    }

    @Override
    public String toString() {
        return AADT + " " + AADT_Single_Unit() + " " + Pct_Peak_Single;
    }

}
