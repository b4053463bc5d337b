/*
 * Builds the Pennsylvania hierarchy entirely in the constructor. It registers eleven districts by
 * name and index, then sixty-seven counties that each name one of those district indices. Each
 * county goes through the private seven-argument addCounty, which derives a FIPS code from the
 * county id and registers the county through the inherited four-argument addCounty. It then fills
 * the county's statistics, with the year fixed at 2011 and miles converted to kilometres, and sets
 * the county's map thumbnail from a Wikipedia upload path. The private addDistrict forwards only
 * its first number as the district index, so a county's district column must match that first
 * number.
 */
package gov.zaldevia.traffic;

import com.wellalin.traffic.thirdparty.wikipedia.Wikipedia;

import org.selvovan.CountyDistrictRegionalHierarchy;

/**
 * Penn Dot state/region/area hierarchy.
 */

public class PENNRegionalHierarchy extends CountyDistrictRegionalHierarchy {

	public PENNRegionalHierarchy() {
		super(42,67,11,0);
		// The first number is the index that counties refer to. The second number is not passed on
		// by addDistrict below, so editing it changes nothing in the hierarchy.
		addDistrict( 1,  1, "Oil City");
		addDistrict( 2,  2, "Clearfield");
		addDistrict( 3,  3, "Montoursville");
		addDistrict( 4,  4, "Dunmore");
		addDistrict( 5,  5, "Allentown");
		addDistrict( 6,  6, "King of Prussia");
		// The two numbers part ways here: Harrisburg is index 7 although its second argument is 8.
		// Counties with district 7, such as Adams, Cumberland and York, land in Harrisburg.
		addDistrict( 7,  8, "Harrisburg");
		addDistrict( 8,  9, "Hollidaysburg");
		addDistrict( 9, 10,"Indiana");
		addDistrict(10,11,"Bridgeville");
		// Uniontown holds the highest index, 11. Only Fayette, Greene, Washington and Westmoreland
		// use it.
		addDistrict(11,12,"Uniontown");

		// name, id, district, population, area (sq km), ZaldeVia linear miles, Wikipedia map thumbnail path
		addCounty("Adams",1,7,101407,1352,543.69,"/6/69/Map_of_Pennsylvania_highlighting_Adams_County.svg/100px-Map_of_Pennsylvania_highlighting_Adams_County.svg.png");
		// Each row carries its id explicitly, so reordering rows does not change any county's id
		// or FIPS code. For Allegheny, id 2 gives FIPS 3, and district 10 is Bridgeville. Its
		// 1177.25 linear miles are stored as about 1894.60 km.
		addCounty("Allegheny",2,10,1223348,1930,1177.25,"/a/ad/Map_of_Pennsylvania_highlighting_Allegheny_County.svg/100px-Map_of_Pennsylvania_highlighting_Allegheny_County.svg.png");
		addCounty("Armstrong",3,9,68941,1720,655.75,"/d/de/Map_of_Pennsylvania_highlighting_Armstrong_County.svg/100px-Map_of_Pennsylvania_highlighting_Armstrong_County.svg.png");
		addCounty("Beaver",4,10,170539,1150,603.81,"/0/09/Map_of_Pennsylvania_highlighting_Beaver_County.svg/100px-Map_of_Pennsylvania_highlighting_Beaver_County.svg.png");
		addCounty("Bedford",5,8,49762,2629,794.8,"/4/47/Map_of_Pennsylvania_highlighting_Bedford_County.svg/100px-Map_of_Pennsylvania_highlighting_Bedford_County.svg.png");
		addCounty("Berks",6,5,411442, 2243,876.17,"/f/fb/Map_of_Pennsylvania_highlighting_Berks_County.svg/100px-Map_of_Pennsylvania_highlighting_Berks_County.svg.png");
		addCounty("Blair",7,8,127089,1365,462.7,"/9/9e/Map_of_Pennsylvania_highlighting_Blair_County.svg/100px-Map_of_Pennsylvania_highlighting_Blair_County.svg.png");
		addCounty("Bradford",8,3,62622,3007,896.12,"/5/51/Map_of_Pennsylvania_highlighting_Bradford_County.svg/100px-Map_of_Pennsylvania_highlighting_Bradford_County.svg.png");
		addCounty("Bucks",9,6,625249,1611,959.15,"/8/87/Map_of_Pennsylvania_highlighting_Bucks_County.svg/100px-Map_of_Pennsylvania_highlighting_Bucks_County.svg.png");
		addCounty("Butler",10,9,183862,2059,653.69,"/9/90/Map_of_Pennsylvania_highlighting_Butler_County.svg/100px-Map_of_Pennsylvania_highlighting_Butler_County.svg.png");
		addCounty("Cambria",11,8,143679,1795,672.72,"/1/18/Map_of_Pennsylvania_highlighting_Cambria_County.svg/100px-Map_of_Pennsylvania_highlighting_Cambria_County.svg.png");
		addCounty("Cameron",12,2,5085,1033,109.46,"/b/bb/Map_of_Pennsylvania_highlighting_Cameron_County.svg/100px-Map_of_Pennsylvania_highlighting_Cameron_County.svg.png");
		addCounty("Carbon",13,5,65249,1002,268.65,"/6/66/Map_of_Pennsylvania_highlighting_Carbon_County.svg/100px-Map_of_Pennsylvania_highlighting_Carbon_County.svg.png");
		addCounty("Centre",14,2,153990, 2880,587.57,"/3/35/Map_of_Pennsylvania_highlighting_Centre_County.svg/100px-Map_of_Pennsylvania_highlighting_Centre_County.svg.png");
		addCounty("Chester",15,6,498886, 1968,1018.81,"/3/3e/Map_of_Pennsylvania_highlighting_Chester_County.svg/100px-Map_of_Pennsylvania_highlighting_Chester_County.svg.png");
		addCounty("Clarion",16,9,39988, 1577,469.04,"/3/38/Map_of_Pennsylvania_highlighting_Clarion_County.svg/100px-Map_of_Pennsylvania_highlighting_Clarion_County.svg.png");
		addCounty("Clearfield",17,2,81642, 2989, 797.98,"/d/db/Map_of_Pennsylvania_highlighting_Clearfield_County.svg/100px-Map_of_Pennsylvania_highlighting_Clearfield_County.svg.png");
		addCounty("Clinton",18,2,39238, 2326,295.59,"/d/df/Map_of_Pennsylvania_highlighting_Clinton_County.svg/100px-Map_of_Pennsylvania_highlighting_Clinton_County.svg.png");
		addCounty("Columbia",19,3,67295, 1269,490.86,"/5/57/Map_of_Pennsylvania_highlighting_Columbia_County.svg/100px-Map_of_Pennsylvania_highlighting_Columbia_County.svg.png");
		// Crawford has id 20, which gives FIPS 39. Its district 1 is Oil City.
		addCounty("Crawford",20,1,88765, 2688,910.52,"/2/2c/Map_of_Pennsylvania_highlighting_Crawford_County.svg/100px-Map_of_Pennsylvania_highlighting_Crawford_County.svg.png");
		addCounty("Cumberland",21,7,235406, 1427,556.55,"/b/bc/Map_of_Pennsylvania_highlighting_Cumberland_County.svg/100px-Map_of_Pennsylvania_highlighting_Cumberland_County.svg.png");
		addCounty("Dauphin",22,7,268100, 1445,556.78,"/e/ef/Map_of_Pennsylvania_highlighting_Dauphin_County.svg/100px-Map_of_Pennsylvania_highlighting_Dauphin_County.svg.png");
		addCounty("Delaware",23,6,558979, 495,448.51,"/0/04/Map_of_Pennsylvania_highlighting_Delaware_County.svg/100px-Map_of_Pennsylvania_highlighting_Delaware_County.svg.png");
		addCounty("Elk",24,2,31946, 2155,294.28,"/f/f1/Map_of_Pennsylvania_highlighting_Elk_County.svg/100px-Map_of_Pennsylvania_highlighting_Elk_County.svg.png");
		addCounty("Erie",25,1,280566, 4035,779.53,"/1/16/Map_of_Pennsylvania_highlighting_Erie_County.svg/100px-Map_of_Pennsylvania_highlighting_Erie_County.svg.png");
		addCounty("Fayette",26,11,136606, 2067,758.72,"/9/96/Map_of_Pennsylvania_highlighting_Fayette_County.svg/100px-Map_of_Pennsylvania_highlighting_Fayette_County.svg.png");
		addCounty("Forest",27,1,7716, 1116,201.1,"/7/7b/Map_of_Pennsylvania_highlighting_Forest_County.svg/100px-Map_of_Pennsylvania_highlighting_Forest_County.svg.png");
		addCounty("Franklin",28,7,149618, 1997,613.72,"/a/ad/Map_of_Pennsylvania_highlighting_Franklin_County.svg/100px-Map_of_Pennsylvania_highlighting_Franklin_County.svg.png");
		addCounty("Fulton",29,8,14845, 1134,342.33,"/5/5c/Map_of_Pennsylvania_highlighting_Fulton_County.svg/100px-Map_of_Pennsylvania_highlighting_Fulton_County.svg.png");
		addCounty("Greene",30,11,38686, 1497,573.54,"/7/76/Map_of_Pennsylvania_highlighting_Greene_County.svg/100px-Map_of_Pennsylvania_highlighting_Greene_County.svg.png");
		addCounty("Huntingdon",31,8,45913,2302,598.54,"/9/9a/Map_of_Pennsylvania_highlighting_Huntingdon_County.svg/100px-Map_of_Pennsylvania_highlighting_Huntingdon_County.svg.png");
		addCounty("Indiana",32,9,88880, 2160,798.75,"/7/7a/Map_of_Pennsylvania_highlighting_Indiana_County.svg/100px-Map_of_Pennsylvania_highlighting_Indiana_County.svg.png");
		addCounty("Jefferson",33,9,45200, 1702,555.47,"/d/dd/Map_of_Pennsylvania_highlighting_Jefferson_County.svg/100px-Map_of_Pennsylvania_highlighting_Jefferson_County.svg.png");
		// Juniata has id 34, which gives FIPS 67. Its district 2 is Clearfield.
		addCounty("Juniata",34,2,24636, 1020,354.69,"/b/be/Map_of_Pennsylvania_highlighting_Juniata_County.svg/100px-Map_of_Pennsylvania_highlighting_Juniata_County.svg.png");
		addCounty("Lackawanna",35,4,214437, 1204,557.54,"/4/4d/Map_of_Pennsylvania_highlighting_Lackawanna_County.svg/100px-Map_of_Pennsylvania_highlighting_Lackawanna_County.svg.png");
		addCounty("Lancaster",36,7,519445,2549,1039.67,"/8/84/Map_of_Pennsylvania_highlighting_Lancaster_County.svg/100px-Map_of_Pennsylvania_highlighting_Lancaster_County.svg.png");
		addCounty("Lawrence",37,10,91108, 940,385.0,"/a/ae/Map_of_Pennsylvania_highlighting_Lawrence_County.svg/100px-Map_of_Pennsylvania_highlighting_Lawrence_County.svg.png");
		addCounty("Lebanon",38,7,133568,940,369.67,"/1/19/Map_of_Pennsylvania_highlighting_Lebanon_County.svg/100px-Map_of_Pennsylvania_highlighting_Lebanon_County.svg.png");
		addCounty("Lehigh",39,5,349497, 904,535.84,"/3/3a/Map_of_Pennsylvania_highlighting_Lehigh_County.svg/100px-Map_of_Pennsylvania_highlighting_Lehigh_County.svg.png");
		addCounty("Luzerne",40,4,320918,2349,852.78,"/5/5f/Map_of_Pennsylvania_highlighting_Luzerne_County.svg/100px-Map_of_Pennsylvania_highlighting_Luzerne_County.svg.png");
		addCounty("Lycoming",41,3,116111, 3222,716.59,"/0/0d/Map_of_Pennsylvania_highlighting_Lycoming_County.svg/100px-Map_of_Pennsylvania_highlighting_Lycoming_County.svg.png");
		addCounty("McKean",42,2,43450, 2549,381.69,"/6/68/Map_of_Pennsylvania_highlighting_McKean_County.svg/100px-Map_of_Pennsylvania_highlighting_McKean_County.svg.png");
		addCounty("Mercer",43,1,116638,1769,741.0,"/f/f5/Map_of_Pennsylvania_highlighting_Mercer_County.svg/100px-Map_of_Pennsylvania_highlighting_Mercer_County.svg.png");
		addCounty("Mifflin",44,2,46682, 1075,238.22,"/8/83/Map_of_Pennsylvania_highlighting_Mifflin_County.svg/100px-Map_of_Pennsylvania_highlighting_Mifflin_County.svg.png");
		addCounty("Monroe",45,5,169842, 1598,518.68,"/1/12/Map_of_Pennsylvania_highlighting_Monroe_County.svg/100px-Map_of_Pennsylvania_highlighting_Monroe_County.svg.png");
		addCounty("Montgomery",46,6,799874,1261,768.46,"/2/2e/Map_of_Pennsylvania_highlighting_Montgomery_County.svg/100px-Map_of_Pennsylvania_highlighting_Montgomery_County.svg.png");
		addCounty("Montour",47,3,18267, 342,172.12,"/7/7a/Map_of_Pennsylvania_highlighting_Montour_County.svg/100px-Map_of_Pennsylvania_highlighting_Montour_County.svg.png");
		addCounty("Northampton",48,5,297735, 976,499.21,"/b/bd/Map_of_Pennsylvania_highlighting_Northampton_County.svg/100px-Map_of_Pennsylvania_highlighting_Northampton_County.svg.png");
		addCounty("Northumberland",49,3,94528, 1235,524.01,"/5/52/Map_of_Pennsylvania_highlighting_Northumberland_County.svg/100px-Map_of_Pennsylvania_highlighting_Northumberland_County.svg.png");
		addCounty("Perry",50,7,45969,1440,417.27,"/0/03/Map_of_Pennsylvania_highlighting_Perry_County.svg/100px-Map_of_Pennsylvania_highlighting_Perry_County.svg.png");
		// Philadelphia has id 51, which gives FIPS 101, and its district 6 is King of Prussia. It
		// has the largest population in the list but a small area of 370. Its 327.44 miles become
		// about 526.96 km.
		addCounty("Philadelphia",51,6,1526006, 370,327.44,"/f/f5/Map_of_Pennsylvania_highlighting_Philadelphia_County.svg/100px-Map_of_Pennsylvania_highlighting_Philadelphia_County.svg.png");
		addCounty("Pike",52,4,57369, 1469,435.83,"/c/ca/Map_of_Pennsylvania_highlighting_Pike_County.svg/100px-Map_of_Pennsylvania_highlighting_Pike_County.svg.png");
		addCounty("Potter",53,2,17457, 2800,597.79,"/2/2b/Map_of_Pennsylvania_highlighting_Potter_County.svg/100px-Map_of_Pennsylvania_highlighting_Potter_County.svg.png");
		addCounty("Schuylkill",54,5,148289, 2015,299.72,"/9/9f/Map_of_Pennsylvania_highlighting_Schuylkill_County.svg/100px-Map_of_Pennsylvania_highlighting_Schuylkill_County.svg.png");
		addCounty("Snyder",55,3,39702, 860,880.98,"/a/ac/Map_of_Pennsylvania_highlighting_Snyder_County.svg/100px-Map_of_Pennsylvania_highlighting_Snyder_County.svg.png");
		addCounty("Somerset",56,8,77742, 2800,243.83,"/0/0c/Map_of_Pennsylvania_highlighting_Somerset_County.svg/100px-Map_of_Pennsylvania_highlighting_Somerset_County.svg.png");
		addCounty("Sullivan",57,3,6428,1171,793.16,"/9/94/Map_of_Pennsylvania_highlighting_Sullivan_County.svg/100px-Map_of_Pennsylvania_highlighting_Sullivan_County.svg.png");
		addCounty("Susquehanna",58,4,43356,2155,629.19,"/7/75/Map_of_Pennsylvania_highlighting_Susquehanna_County.svg/100px-Map_of_Pennsylvania_highlighting_Susquehanna_County.svg.png");
		addCounty("Tioga",59,3,41981, 2945,280.89,"/4/4c/Map_of_Pennsylvania_highlighting_Tioga_County.svg/100px-Map_of_Pennsylvania_highlighting_Tioga_County.svg.png");
		addCounty("Union",60,3,44947, 821,528.86,"/5/5a/Map_of_Pennsylvania_highlighting_Union_County.svg/100px-Map_of_Pennsylvania_highlighting_Union_County.svg.png");
		addCounty("Venango",61,1,54984, 1769,528.83,"/c/c4/Map_of_Pennsylvania_highlighting_Venango_County.svg/100px-Map_of_Pennsylvania_highlighting_Venango_County.svg.png");
		addCounty("Warren",62,1,41815,  2326,1091.2,"/c/c7/Map_of_Pennsylvania_highlighting_Warren_County.svg/100px-Map_of_Pennsylvania_highlighting_Warren_County.svg.png");
		addCounty("Washington",63,11,207820, 2230,717.09,"/d/da/Map_of_Pennsylvania_highlighting_Washington_County.svg/100px-Map_of_Pennsylvania_highlighting_Washington_County.svg.png");
		addCounty("Wayne",64,4,52822,1945,1189.83,"/4/4a/Map_of_Pennsylvania_highlighting_Wayne_County.svg/100px-Map_of_Pennsylvania_highlighting_Wayne_County.svg.png");
		addCounty("Westmoreland",65,11,365169, 2683,365.01,"/2/24/Map_of_Pennsylvania_highlighting_Westmoreland_County.svg/100px-Map_of_Pennsylvania_highlighting_Westmoreland_County.svg.png");
		addCounty("Wyoming",66,4,28276, 1049,1134.38,"/0/0b/Map_of_Pennsylvania_highlighting_Wyoming_County.svg/100px-Map_of_Pennsylvania_highlighting_Wyoming_County.svg.png");
		// York is the last row: id 67 gives the largest FIPS code, 133. Its district 7 resolves to
		// Harrisburg.
		addCounty("York",67,7,434972, 2357,360.44,"/1/15/Map_of_Pennsylvania_highlighting_York_County.svg/100px-Map_of_Pennsylvania_highlighting_York_County.svg.png");
	}
	
	/**
	 * Registers a county with its derived FIPS code, its statistics and a map thumbnail.
	 * population, areaSqKm and zaldeViaLinearMiles feed setupStatistics; imgSrc is the path passed
	 * to Wikipedia.getUploadThumb.
	 */
	private void addCounty(String name,int id,int regionID,final int population, final int areaSqKm, final double zaldeViaLinearMiles,final String imgSrc) {
		// FIPS code is the odd number id*2-1; linear miles are converted to kilometers
		final RegionalHierarchyCounty cty=addCounty(name, id, id*2-1, regionID);
		// The year is always 2011 whatever the row says. The last four statistics are always zero.
		// Adams's 543.69 miles reach the county as about 874.98 km.
		cty.setupStatistics(population, 2011, areaSqKm, zaldeViaLinearMiles*1.609344, 0.0, 0.0, 0.0, 0);
		// A new Wikipedia object is created for every county, so building the hierarchy creates
		// sixty-seven of them.
		final Wikipedia w=new Wikipedia();
		// The thumbnail path from the row is passed unchanged. Whatever getUploadThumb returns is
		// written straight into the county's img field.
		cty.img=w.getUploadThumb(imgSrc);
	}
	
	/**
	 * Forwards the name and index in the base method's order, (name, index). stateIdx does not
	 * reach the base class.
	 */
	private void addDistrict(final int index,final int stateIdx,final String name) {
		super.addDistrict(name,index);
	}

}
