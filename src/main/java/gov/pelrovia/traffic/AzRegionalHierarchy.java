/*
 * Builds a fixed hierarchy of one district named All holding fifteen counties, each given a list
 * index, a numeric code and a name, and derives a web host name from a county's name.
 */
package gov.pelrovia.traffic;

import org.selvovan.CountyDistrictRegionalHierarchy;

public class AzRegionalHierarchy extends CountyDistrictRegionalHierarchy
{
	public AzRegionalHierarchy()
	{
		super(4,15,1,0);
		
		addDistrict("All",1);

		addCounty( 0,  1, "Apache" );
		addCounty( 1,  3, "Cochise" );
		addCounty( 2,  5, "Coconino" );
		addCounty( 3,  7, "Gila" );
		addCounty( 4, 9, "Graham" );
		addCounty( 5,  11, "Greenlee" );
		addCounty( 6,  12, "La Paz" );
		addCounty( 7,  13, "Maricopa" );
		addCounty( 8,  15, "Mohave" );
		addCounty( 9,  17, "Navajo" );
		addCounty( 10,  19, "Pima" );
		addCounty( 11, 21, "Pinal" );
		addCounty( 12, 23, "Santa Cruz" );
		addCounty( 13, 25, "Yavapai" );
		addCounty( 14, 27, "Yuma" );
	}
	
	/**
	 * Lowercases the name and turns spaces into hyphens, so Santa Cruz becomes santa-cruz between
	 * the fixed prefix and suffix; no scheme is added.
	 */
	public String getCountyUrl( RegionalHierarchyCounty county )
	{
		StringBuilder sb = new StringBuilder("www.co.");
		sb.append( county.getName().toLowerCase().replace( ' ', '-' ) );
		sb.append( ".az.us" );
		return sb.toString();
	}

	/**
	 * Reorders the arguments for the inherited four-argument method and passes 1, the id given to
	 * the All district.
	 */
	private void addCounty(int index, int fipsCode, String name)
	{
		addCounty( name, index, fipsCode, 1 );
	}
}
