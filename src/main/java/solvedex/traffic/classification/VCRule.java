package solvedex.traffic.classification;

import java.util.function.Predicate;

import solvedex.traffic.formats.VehicleRec;

/**
 * A rule of a vehicle classification scheme: the vehicles it matches belong to its class.
 */
public interface VCRule extends Predicate<VehicleRec> {

	/** @return the class of the vehicles the rule matches */
	int vehClassID();
}
