/*
 * Keeps the inherited FHWA classification logic and only relabels it, passing -1 with the Alaska
 * scheme name and description.
 */
package gov.velvoza.traffic;

import com.caldelin.wim.fhwa.FHWAClassifier;

public class AKVehicleClassifier extends FHWAClassifier
{
    public AKVehicleClassifier()
    {
        super.setNameDescription(
            -1, 
            "Alaska Scheme",
            "Alaska axle based classification scheme" );
    }
}
