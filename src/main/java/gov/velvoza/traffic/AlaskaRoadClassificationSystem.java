/*
 * Reuses the inherited functional classification unchanged, overriding only the id, description
 * and reference link this system reports.
 */
package gov.velvoza.traffic;

import gov.selvovan.hpms.HPMSRoadFunctionalClass;

/**
 * The Alaska Highway Functional Classification System
 */
public class AlaskaRoadClassificationSystem extends HPMSRoadFunctionalClass
{
    @Override
    public String getDescription() {
        return "Alaska Functional Classification";
    }

    @Override
    public String getId() {
        return "akdotrfc";
    }

    @Override
    public String getReference() {
        return "http://www.dot.state.ak.us/stwdplng/fclass/";
    }
}
