/*
 * Builds a county-and-district hierarchy holding one district and 39 counties, which
 * CustomizationDriver names through getRegionalHierarchy. The constructor passes fixed numbers to
 * the superclass, adds district "Washington" with id 1, then adds the counties in alphabetical
 * order. Each county goes through the private six-argument addCounty, which registers it with the
 * superclass, completes its image path from a fixed base address and records its population and
 * size figures. County ids come from a running counter, while the fips codes are written out and
 * run through the odd numbers 1 to 77.
 */
package gov.velvenia.traffic;

import org.selvovan.CountyDistrictRegionalHierarchy;

public class VelveNiaRegionalHierarchy extends CountyDistrictRegionalHierarchy{
  
  /**
   * Order fixes the ids: i++ gives the first county id 1 and each later one an id one higher, so
   * inserting, removing or reordering a line renumbers every county after it, whereas each line's
   * fips argument stays as written.
   */
  public VelveNiaRegionalHierarchy(){
    super(53, 39, 1, 0);
    // The district id 1 here is the same number the six-argument addCounty passes as the last
    // argument of super.addCounty for every county.
    addDistrict("Washington", 1);
    int i = 1;
    // The post-increment hands 1 to this call and leaves i at 2 for the next line.
    addCounty("Adams", i++, 1, 18728, 4986, "/3/34/Map_of_Washington_highlighting_Adams_County.svg/100px-Map_of_Washington_highlighting_Adams_County.svg.png");
    addCounty("Asotin", i++, 3, 21623, 1647, "/7/74/Map_of_Washington_highlighting_Asotin_County.svg/100px-Map_of_Washington_highlighting_Asotin_County.svg.png");
    addCounty("Benton", i++, 5, 175177, 4411, "/5/55/Map_of_Washington_highlighting_Benton_County.svg/100px-Map_of_Washington_highlighting_Benton_County.svg.png");
    addCounty("Chelan", i++, 7, 72453, 7568, "/b/bf/Map_of_Washington_highlighting_Chelan_County.svg/100px-Map_of_Washington_highlighting_Chelan_County.svg.png");
    addCounty("Clallam", i++, 9, 71404, 4520, "/e/e8/Map_of_Washington_highlighting_Clallam_County.svg/100px-Map_of_Washington_highlighting_Clallam_County.svg.png");
    addCounty("Clark", i++, 11, 425363, 1627, "/a/a8/Map_of_Washington_highlighting_Clark_County.svg/100px-Map_of_Washington_highlighting_Clark_County.svg.png");
    addCounty("Columbia", i++, 13, 4078, 2251, "/d/da/Map_of_Washington_highlighting_Columbia_County.svg/100px-Map_of_Washington_highlighting_Columbia_County.svg.png");
    addCounty("Cowlitz", i++, 15, 102410, 2950, "/9/9b/Map_of_Washington_highlighting_Cowlitz_County.svg/100px-Map_of_Washington_highlighting_Cowlitz_County.svg.png");
    addCounty("Douglas", i++, 17, 38431, 4716, "/6/6f/Map_of_Washington_highlighting_Douglas_County.svg/100px-Map_of_Washington_highlighting_Douglas_County.svg.png");
    addCounty("Ferry", i++, 19, 7551, 5708, "/f/f0/Map_of_Washington_highlighting_Ferry_County.svg/100px-Map_of_Washington_highlighting_Ferry_County.svg.png");
    addCounty("Franklin", i++, 21, 78163, 3217, "/2/24/Map_of_Washington_highlighting_Franklin_County.svg/100px-Map_of_Washington_highlighting_Franklin_County.svg.png");
    addCounty("Garfield", i++, 23, 2266, 1839, "/8/83/Map_of_Washington_highlighting_Garfield_County.svg/100px-Map_of_Washington_highlighting_Garfield_County.svg.png");
    addCounty("Grant", i++, 25, 89120, 6944, "/3/3b/Map_of_Washington_highlighting_Grant_County.svg/100px-Map_of_Washington_highlighting_Grant_County.svg.png");
    addCounty("Grays Harbor", i++, 27, 72797, 4965, "/9/96/Map_of_Washington_highlighting_Grays_Harbor_County.svg/100px-Map_of_Washington_highlighting_Grays_Harbor_County.svg.png");
    addCounty("Island", i++, 29, 78506, 541, "/d/d6/Map_of_Washington_highlighting_Island_County.svg/100px-Map_of_Washington_highlighting_Island_County.svg.png");
    addCounty("Jefferson", i++, 31, 29872, 4685, "/a/a6/Map_of_Washington_highlighting_Jefferson_County.svg/100px-Map_of_Washington_highlighting_Jefferson_County.svg.png");
    addCounty("King", i++, 33, 1931249, 5506, "/6/6d/Map_of_Washington_highlighting_King_County.svg/100px-Map_of_Washington_highlighting_King_County.svg.png");
    addCounty("Kitsap", i++, 35, 251133, 1026, "/b/bc/Map_of_Washington_highlighting_Kitsap_County.svg/100px-Map_of_Washington_highlighting_Kitsap_County.svg.png");
    addCounty("Kittitas", i++, 37, 40915, 5949, "/5/51/Map_of_Washington_highlighting_Kittitas_County.svg/100px-Map_of_Washington_highlighting_Kittitas_County.svg.png");
    addCounty("Klickitat", i++, 39, 20318, 4848, "/6/6d/Map_of_Washington_highlighting_Klickitat_County.svg/100px-Map_of_Washington_highlighting_Klickitat_County.svg.png");
    addCounty("Lewis", i++, 41, 75455, 6237, "/b/b8/Map_of_Washington_highlighting_Lewis_County.svg/100px-Map_of_Washington_highlighting_Lewis_County.svg.png");
    addCounty("Lincoln", i++, 43, 10570, 5985, "/2/2f/Map_of_Washington_highlighting_Lincoln_County.svg/100px-Map_of_Washington_highlighting_Lincoln_County.svg.png");
    addCounty("Mason", i++, 45, 60699, 2489, "/e/e9/Map_of_Washington_highlighting_Mason_County.svg/100px-Map_of_Washington_highlighting_Mason_County.svg.png");
    addCounty("Okanogan", i++, 47, 41120, 13644, "/6/61/Map_of_Washington_highlighting_Okanogan_County.svg/100px-Map_of_Washington_highlighting_Okanogan_County.svg.png");
    addCounty("Pacific", i++, 49, 20920, 2525, "/c/cc/Map_of_Washington_highlighting_Pacific_County.svg/100px-Map_of_Washington_highlighting_Pacific_County.svg.png");
    addCounty("Pend Oreille", i++, 51, 13001, 3626, "/7/7a/Map_of_Washington_highlighting_Pend_Oreille_County.svg/100px-Map_of_Washington_highlighting_Pend_Oreille_County.svg.png");
    addCounty("Pierce", i++, 53, 795225, 4341, "/0/0d/Map_of_Washington_highlighting_Pierce_County.svg/100px-Map_of_Washington_highlighting_Pierce_County.svg.png");
    addCounty("San Juan", i++, 55, 15769, 453, "/6/69/Map_of_Washington_highlighting_San_Juan_County.svg/100px-Map_of_Washington_highlighting_San_Juan_County.svg.png");
    addCounty("Skagit", i++, 57, 116901, 4494, "/9/91/Map_of_Washington_highlighting_Skagit_County.svg/100px-Map_of_Washington_highlighting_Skagit_County.svg.png");
    addCounty("Skamania", i++, 59, 11066, 4289, "/5/5e/Map_of_Washington_highlighting_Skamania_County.svg/100px-Map_of_Washington_highlighting_Skamania_County.svg.png");
    addCounty("Snohomish", i++, 61, 713335, 5413, "/d/d9/Map_of_Washington_highlighting_Snohomish_County.svg/100px-Map_of_Washington_highlighting_Snohomish_County.svg.png");
    addCounty("Spokane", i++, 63, 471221, 4569, "/1/1f/Map_of_Washington_highlighting_Spokane_County.svg/100px-Map_of_Washington_highlighting_Spokane_County.svg.png");
    addCounty("Stevens", i++, 65, 43531, 6418, "/6/66/Map_of_Washington_highlighting_Stevens_County.svg/100px-Map_of_Washington_highlighting_Stevens_County.svg.png");
    addCounty("Thurston", i++, 67, 252264, 1883, "/8/8f/Map_of_Washington_highlighting_Thurston_County.svg/100px-Map_of_Washington_highlighting_Thurston_County.svg.png");
    addCounty("Wahkiakum", i++, 69, 3978, 684, "/c/c6/Map_of_Washington_highlighting_Wahkiakum_County.svg/100px-Map_of_Washington_highlighting_Wahkiakum_County.svg.png");
    addCounty("Walla Walla", i++, 71, 58781, 3289, "/2/28/Map_of_Washington_highlighting_Walla_Walla_County.svg/100px-Map_of_Washington_highlighting_Walla_Walla_County.svg.png");
    addCounty("Whatcom", i++, 73, 201140, 5491, "/f/f4/Map_of_Washington_highlighting_Whatcom_County.svg/100px-Map_of_Washington_highlighting_Whatcom_County.svg.png");
    addCounty("Whitman", i++, 75, 44776, 5592, "/3/35/Map_of_Washington_highlighting_Whitman_County.svg/100px-Map_of_Washington_highlighting_Whitman_County.svg.png");
    // Yakima is the 39th call, so it gets id 39 and i ends at 40.
    addCounty("Yakima", i++, 77, 243231, 11127, "/2/2e/Map_of_Washington_highlighting_Yakima_County.svg/100px-Map_of_Washington_highlighting_Yakima_County.svg.png");
  }

  /**
   * Overloads the superclass addCounty with statistics and an image path. The super prefix makes
   * the four-argument superclass method the target, and the created county is returned even though
   * the constructor does not keep it.
   */
  private RegionalHierarchyCounty addCounty(String name, int id, int fips,  int pop, int sizekm, String imgUrl){
    RegionalHierarchyCounty v = super.addCounty(name, id, fips, 1);
    // The base address and imgUrl are joined with no separator, so each imgUrl must start with
    // "/", as every path in the constructor does.
    v.img = "http://upload.wikimedia.org/wikipedia/commons/thumb" + imgUrl;
    // pop and sizekm go in the first and third argument positions; every other argument is a fixed
    // value shared by all counties.
    v.setupStatistics(pop, 2010, sizekm, 0, 0, 0, 0, 0);
    return v;
  }  
}
