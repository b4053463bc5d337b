/*
 * Defines Indiana's regional hierarchy: six named districts and 92 counties, each county tied to
 * one district, plus where each county's image is found. All setup happens in the constructor
 * through the base class's addDistrict and addCounty calls. A shared instance is created when the
 * class loads.
 */
package gov.selvitor.traffic;

import org.selvovan.CountyDistrictRegionalHierarchy;

public class IndianaRegionalHierarchy extends CountyDistrictRegionalHierarchy {

    /**
     * Built at class load, so the full table is in place before it is read; the public constructor
     * still allows more instances.
     */
    public static final IndianaRegionalHierarchy instance = new IndianaRegionalHierarchy();

    public IndianaRegionalHierarchy(){
        // The second and third arguments equal the 92 counties and 6 districts added below.
        super(18, 92, 6, 0);
        // District numbers run from 1 to 6, and the last argument of every addCounty call below is
        // one of them.
        super.addDistrict("Crawfordsville",  1);
        super.addDistrict("Fort Wayne",  2);
        super.addDistrict("Greenfield",  3);
        super.addDistrict("LaPorte",  4);
        super.addDistrict("Seymour",  5);
        super.addDistrict("Vincennes",  6);

        // Arguments are the name, a sequence number from 1 to 92, a second number that is always
        // twice the sequence minus one (Allen: 2*2-1 = 3; Whitley: 2*92-1 = 183), and the district
        // number; a new county has to follow these patterns and keep the count passed above in
        // step.
        super.addCounty("Adams", 1, 1, 2);
        super.addCounty("Allen", 2, 3, 2);
        super.addCounty("Bartholomew", 3, 5, 5);
        super.addCounty("Benton", 4, 7, 1);
        super.addCounty("Blackford", 5, 9, 2);
        super.addCounty("Boone", 6, 11, 1);
        super.addCounty("Brown", 7, 13, 5);
        super.addCounty("Carroll", 8, 15, 4);
        super.addCounty("Cass", 9, 17, 4);
        super.addCounty("Clark", 10, 19, 5);
        super.addCounty("Clay", 11, 21, 1);
        super.addCounty("Clinton", 12, 23, 1);
        super.addCounty("Crawford", 13, 25, 6);
        super.addCounty("Daviess", 14, 27, 6);
        super.addCounty("Dearborn", 15, 29, 5);
        super.addCounty("Decatur", 16, 31, 5);
        super.addCounty("DeKalb", 17, 33, 2);
        super.addCounty("Delaware", 18, 35, 3);
        super.addCounty("Dubois", 19, 37, 6);
        super.addCounty("Elkhart", 20, 39, 2);
        super.addCounty("Fayette", 21, 41, 3);
        super.addCounty("Floyd", 22, 43, 5);
        super.addCounty("Fountain", 23, 45, 1);
        super.addCounty("Franklin", 24, 47, 5);
        super.addCounty("Fulton", 25, 49, 4);
        super.addCounty("Gibson", 26, 51, 6);
        super.addCounty("Grant", 27, 53, 2);
        super.addCounty("Greene", 28, 55, 6);
        super.addCounty("Hamilton", 29, 57, 3);
        super.addCounty("Hancock", 30, 59, 3);
        super.addCounty("Harrison", 31, 61, 5);
        super.addCounty("Hendricks", 32, 63, 1);
        super.addCounty("Henry", 33, 65, 3);
        super.addCounty("Howard", 34, 67, 3);
        super.addCounty("Huntington", 35, 69, 2);
        super.addCounty("Jackson", 36, 71, 5);
        super.addCounty("Jasper", 37, 73, 4);
        super.addCounty("Jay", 38, 75, 3);
        super.addCounty("Jefferson", 39, 77, 5);
        super.addCounty("Jennings", 40, 79, 5);
        super.addCounty("Johnson", 41, 81, 5);
        super.addCounty("Knox", 42, 83, 6);
        super.addCounty("Kosciusko", 43, 85, 2);
        super.addCounty("LaGrange", 44, 87, 2);
        super.addCounty("Lake", 45, 89, 4);
        // LaPorte is both a district name and a county name; the two are registered separately,
        // and LaPorte county sits in district 4, the LaPorte district.
        super.addCounty("LaPorte", 46, 91, 4);
        super.addCounty("Lawrence", 47, 93, 6);
        super.addCounty("Madison", 48, 95, 3);
        super.addCounty("Marion", 49, 97, 3);
        super.addCounty("Marshall", 50, 99, 4);
        super.addCounty("Martin", 51, 101, 6);
        super.addCounty("Miami", 52, 103, 2);
        super.addCounty("Monroe", 53, 105, 5);
        super.addCounty("Montgomery", 54, 107, 1);
        super.addCounty("Morgan", 55, 109, 1);
        super.addCounty("Newton", 56, 111, 4);
        super.addCounty("Noble", 57, 113, 2);
        super.addCounty("Ohio", 58, 115, 5);
        super.addCounty("Orange", 59, 117, 6);
        super.addCounty("Owen", 60, 119, 1);
        super.addCounty("Parke", 61, 121, 1);
        super.addCounty("Perry", 62, 123, 6);
        super.addCounty("Pike", 63, 125, 6);
        super.addCounty("Porter", 64, 127, 4);
        super.addCounty("Posey", 65, 129, 6);
        super.addCounty("Pulaski", 66, 131, 4);
        super.addCounty("Putnam", 67, 133, 1);
        super.addCounty("Randolph", 68, 135, 3);
        super.addCounty("Ripley", 69, 137, 5);
        super.addCounty("Rush", 70, 139, 3);
        super.addCounty("St. Joseph", 71, 141, 4);
        super.addCounty("Scott", 72, 143, 5);
        super.addCounty("Shelby", 73, 145, 3);
        super.addCounty("Spencer", 74, 147, 6);
        super.addCounty("Starke", 75, 149, 4);
        super.addCounty("Steuben", 76, 151, 2);
        super.addCounty("Sullivan", 77, 153, 6);
        super.addCounty("Switzerland", 78, 155, 5);
        super.addCounty("Tippecanoe", 79, 157, 1);
        super.addCounty("Tipton", 80, 159, 3);
        super.addCounty("Union", 81, 161, 3);
        super.addCounty("Vanderburgh", 82, 163, 6);
        super.addCounty("Vermillion", 83, 165, 1);
        super.addCounty("Vigo", 84, 167, 1);
        super.addCounty("Wabash", 85, 169, 2);
        super.addCounty("Warren", 86, 171, 1);
        super.addCounty("Warrick", 87, 173, 6);
        super.addCounty("Washington", 88, 175, 5);
        super.addCounty("Wayne", 89, 177, 3);
        super.addCounty("Wells", 90, 179, 2);
        super.addCounty("White", 91, 181, 4);
        super.addCounty("Whitley", 92, 183, 2);
    }

    /**
     * The county name goes into the path unchanged and is passed with "indot" to
     * getPublicContentURL, so "St. Joseph" gives img/St. Joseph.png.
     */
    @Override
    public String  getCountyImg(RegionalHierarchyCounty cty){
        return super.getPublicContentURL("indot","img/" + cty.getName() + ".png");
    }    
}
