/*
 * Subject areas that a classification system can belong to.
 */
package solvedex.domod;

public enum SolveDexMarkets
{
	TRANSPORTATION,
	CLIMATE,
	HEALTH,
	ENVIRONMENT,
	DEMOGRAPHICS,
	ECONOMY,
	MARKETING,
	SPORT,
	MILITARY
	;
}
