package gov.dortavan.traffic;

import org.selvovan.USRouteNumbering;

/**
 * Uses the default US route numbering convention.
 */
public class DortaVanRouteNumbering extends USRouteNumbering {
}
