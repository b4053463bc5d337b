/*
 * Turns per-class vehicle volumes into the share of total traffic held by six vehicle groups, kept
 * as percentages in public fields. Either setFromSchemeF or setFromCounts fills the fields;
 * getPctTrucks, copyFrom and toString then read them. setFromSchemeF maps numbered classes through
 * a VehicleClassifier, while setFromCounts takes the six group values directly. setFromSchemeF
 * adds onto the current field values, so it expects them to start at zero, as they do on a new
 * object.
 */
package gov.selvovan.hpms;

import com.wellalin.traffic.common.VehicleClassificationSuperType;
import com.wellalin.traffic.filters.VehicleClassifier;

/*
 3.12 Vehicle Summaries

 Percent of daily traffic represented in each vehicle class group.
 */
public class Table_3_12_Vehicle_Summaries {
    public double Pct_MC; // Percent Daily Motorcycles
    public double Pct_Cars; // Percent Daily Cars
    public double Pct_Lgt_Trucks; // Percent Daily Light Trucks
    public double Pct_Buses; // Percent Daily Buses
    public double Pct_SU_Trucks; // Percent Daily Single Unit Trucks
    public double Pct_CU_Trucks; // Percent Daily Combination Trucks

    protected Table_3_12_Vehicle_Summaries() {
    }

    /**
     * Classes are numbered from 1, so vehclass is indexed by class number up to
     * getNumberOfClasses() inclusive, and slot 0 is never read. The total counts every class whose
     * type is not error, including one with a null type or a type outside the six groups, but only
     * the six listed types add to a group. For example, motorcycles 10, cars 890 and single unit
     * trucks 100 give a total of 1000 and 1.0, 89.0 and 10.0 percent.
     */
    public void setFromSchemeF(double[] vehclass,
                               VehicleClassifier vehicleClassifier) {
        double dailyMiles = 0;

        for (int cls = 1; cls < vehicleClassifier.getNumberOfClasses() + 1; cls++) {
            if (vehicleClassifier.getVehicleClassType(cls) != VehicleClassificationSuperType.error) {
                dailyMiles += vehclass[cls];
            }
            VehicleClassificationSuperType type = vehicleClassifier.getVehicleClassType(cls);
            if (type != null) {
                switch (type) {
                    case motorcycles:
                        Pct_MC += vehclass[cls];
                        break;
                    case passenger_cars:
                        Pct_Cars += vehclass[cls];
                        break;
                    case light_goods:
                        Pct_Lgt_Trucks += vehclass[cls];
                        break;
                    case buses:
                        Pct_Buses += vehclass[cls];
                        break;
                    case single_unit_trucks:
                        Pct_SU_Trucks += vehclass[cls];
                        break;
                    case combination_trucks:
                        Pct_CU_Trucks += vehclass[cls];
                        break;
                    default:
                        // ignore
                        break;
                }
            }
        }

        // With a zero total the fields keep the raw summed values instead of percentages.
        if (dailyMiles > 0) {
            Pct_MC = Pct_MC * 100.0 / dailyMiles;
            Pct_Cars = Pct_Cars * 100.0 / dailyMiles;
            Pct_Lgt_Trucks = Pct_Lgt_Trucks * 100.0 / dailyMiles;
            Pct_Buses = Pct_Buses * 100.0 / dailyMiles;
            Pct_SU_Trucks = Pct_SU_Trucks * 100.0 / dailyMiles;
            Pct_CU_Trucks = Pct_CU_Trucks * 100.0 / dailyMiles;
        }
    }

    /**
     * The six values are rescaled so they sum to 100: inputs 4, 156, 20, 2, 10 and 8 (total 200)
     * become 2, 78, 10, 1, 5 and 4. A zero total returns before any field is written, so earlier
     * values stay in place.
     */
    public void setFromCounts(double MC, double Cars, double Lgt_Trucks,
                              double Buses, double SU_Trucks, double CU_Trucks) {
        double dailyMiles = MC + Cars + Lgt_Trucks + Buses + SU_Trucks + CU_Trucks;
        if (dailyMiles == 0)
            return;
        double coef = 100.0 / dailyMiles;
        Pct_MC = coef * MC;
        Pct_Cars = coef * Cars;
        Pct_Lgt_Trucks = coef * Lgt_Trucks;
        Pct_Buses = coef * Buses;
        Pct_SU_Trucks = coef * SU_Trucks;
        Pct_CU_Trucks = coef * CU_Trucks;
    }

    /**
     * Covers every group except motorcycles and cars: light trucks 10, buses 1, single unit 5 and
     * combination 4 give 20.
     */
    public double getPctTrucks() {
        return Pct_Lgt_Trucks + Pct_Buses + Pct_SU_Trucks + Pct_CU_Trucks;
    }

    public void copyFrom(Table_3_12_Vehicle_Summaries summ) {
        Pct_MC = summ.Pct_MC;
        Pct_Cars = summ.Pct_Cars;
        Pct_Lgt_Trucks = summ.Pct_Lgt_Trucks;
        Pct_Buses = summ.Pct_Buses;
        Pct_SU_Trucks = summ.Pct_SU_Trucks;
        Pct_CU_Trucks = summ.Pct_CU_Trucks;
    }

    @Override
    public String toString() {
        return "%MC=" + Pct_MC + " %Cars=" + Pct_Cars + " %Lgt_Trucks="
                + Pct_Lgt_Trucks + " %Lgt_Buses=" + Pct_Buses + " %SU_Trucks="
                + Pct_SU_Trucks + " %CU_Trucks=" + Pct_CU_Trucks;
    }

}
