/*
 * Builds a fixed table of seven districts and 159 counties on top of the
 * CountyDistrictRegionalHierarchy base class, and overrides two base methods to supply a district
 * page address and a county image path. The constructor first registers each district by name and
 * index. It then sends every county through a private helper, which hands the county to the base
 * class's own addCounty, stamps it with a geolocation ID from a running counter, and records its
 * statistics with two decimal figures converted by the miles-to-kilometres factor. Because the
 * counter advances once per call, each county's geolocation ID depends on where its call sits in
 * the list. A shared, eagerly built instance is exposed as a static field.
 */
package gov.dorrira.traffic;

import org.selvovan.CountyDistrictRegionalHierarchy;

/**
 * The districts, counties and statistics all live in the base class, filled in through its
 * addDistrict and addCounty methods; the only field declared here is the static instance.
 */
public class GeorgiaRegionalHierarchy extends CountyDistrictRegionalHierarchy
{
    
    /**
     * Created when the class is initialized, so the full county table is built once, on first use
     * of the class, and any caller can share it instead of rebuilding 159 counties. The
     * constructor is still public, so nothing limits the program to this single object.
     */
    public static final GeorgiaRegionalHierarchy instance = new GeorgiaRegionalHierarchy();
    
    /**
     * Takes no input and runs the same fixed setup every time, so every instance ends up with
     * identical districts, counties and statistics.
     */
    public GeorgiaRegionalHierarchy()
    {
        // Four fixed values for the base constructor. The second and third equal the 159 counties
        // and 7 districts registered below, so adding or removing an entry means checking these
        // numbers as well.
        super(13, 159, 7, 0);

        // Districts are added before any county and each gets an index from 1 to 7. The second
        // argument of every addCounty call below is passed on as the district index. For example,
        // Appling passes 5, the index given to Jesup here.
        addDistrict("Gainesville", 1);
        addDistrict("Tenille", 2);
        addDistrict("Thomaston", 3);
        addDistrict("Tifton", 4);
        addDistrict("Jesup", 5);
        addDistrict("Cartersville", 6);
        // Chamblee takes index 7, the highest registered; getDistrictUrl returns null for any
        // index above this one.
        addDistrict("Chamblee", 7);
        // Running ID counter. The post-increment in each call hands out 508 first and then one
        // more per county, so the nth call in the list gets 507 + n, which for this list also
        // equals 507 plus the county's index argument. Inserting, removing or reordering a call
        // shifts the geolocation ID of every county after it.
        int geolocid = 508;
        // Worked example: Appling gets geolocation ID 508. Its last two values become 119.39 ×
        // 1.609344 ≈ 192.14 and (119.39 + 835.67) × 1.609344 = 955.06 × 1.609344 ≈ 1537.02 in
        // setupStatistics. The values 17419, 2000 and 1318 pass through unchanged.
        addCounty(geolocid++, 5, "Appling", 1, 1, 17419, 2000, 1318, 119.39, 835.67); // District
                                                                                         // 5
        addCounty(geolocid++, 4, "Atkinson", 2, 3, 7609, 2000, 875, 81.25, 368.12); // District
                                                                                       // 4
        addCounty(geolocid++, 5, "Bacon", 3, 5, 10103, 2000, 738, 57.95, 491.16); // District
                                                                                     // 5
        addCounty(geolocid++, 4, "Baker", 4, 7, 4074, 2000, 888, 77.09, 271.38); // District
                                                                                    // 4
        addCounty(geolocid++, 2, "Baldwin", 5, 9, 44700, 2000, 668, 92.23, 358.31); // District
                                                                                       // 2
        addCounty(geolocid++, 1, "Banks", 6, 11, 14422, 2000, 606, 107.73, 310.32); // District
                                                                                       // 1
        addCounty(geolocid++, 1, "Barrow", 7, 13, 46144, 2000, 420, 94.01, 326.84); // District
                                                                                       // 1
        addCounty(geolocid++, 6, "Bartow", 8, 15, 76019, 2000, 1191, 168.08, 814.71); // District
                                                                                         // 6
        addCounty(geolocid++, 4, "Ben Hill", 9, 17, 17484, 2000, 653, 89.18, 332.82); // District
                                                                                         // 4
        addCounty(geolocid++, 4, "Berrien", 10, 19, 16235, 2000, 1171, 117.58, 639.51); // District
                                                                                           // 4
        addCounty(geolocid++, 3, "Bibb", 11, 21, 153887, 2000, 647, 142.86, 590.04); // District
                                                                                         // 3
        addCounty(geolocid++, 2, "Bleckley", 12, 23, 11666, 2000, 562, 72.69, 311.35); // District
                                                                                          // 2
        addCounty(geolocid++, 5, "Brantley", 13, 25, 14629, 2000, 1150, 95.32, 501.20); // District
                                                                                           // 5
        addCounty(geolocid++, 4, "Brooks", 14, 27, 16450, 2000, 1279, 114.34, 591.58); // District
                                                                                          // 4
        addCounty(geolocid++, 5, "Bryan", 15, 29, 23417, 2000, 1145, 116.16, 265.27); // District
                                                                                         // 5
        addCounty(geolocid++, 5, "Bulloch", 16, 31, 55983, 2000, 1769, 178.52, 1165.35); // District
                                                                                            // 5 
        addCounty(geolocid++, 2, "Burke", 17, 33, 22243, 2000, 2152, 205.07, 794.37); // District
                                                                                         // 2
        addCounty(geolocid++, 3, "Butts", 18, 35, 19522, 2000, 484, 61.16, 310.45); // District
                                                                                       // 3
        addCounty(geolocid++, 4, "Calhoun", 19, 37, 6320, 2000, 725, 98.85, 212.92); // District
                                                                                    // 4
        addCounty(geolocid++, 5, "Camden", 20, 39, 43664, 2000, 1632, 125.92, 283.69); // District
                                                                                          // 5
        addCounty(geolocid++, 5, "Candler", 21, 43, 9577, 2000, 640, 81.64, 366.32); // District
                                                                                        // 5
        addCounty(geolocid++, 6, "Carroll", 22, 45, 87268, 2000, 1292, 186.53, 950.62); // District
                                                                                           // 6
        addCounty(geolocid++, 6, "Catoosa", 23, 47, 53282, 2000, 420, 62.87, 403.82); // District
                                                                                         // 6
        addCounty(geolocid++, 5, "Charlton", 24, 49, 10282, 2000, 2023, 120.26, 265.06); // District
                                                                                             // 5
        addCounty(geolocid++, 5, "Chatham", 25, 51, 232048, 2000, 1140, 164.67, 312.63); // District
                                                                                             // 5 
        addCounty(geolocid++, 3, "Chattahoochee", 26, 53, 14882, 2000, 645, 30.43, 70.15); // District
                                                                                                // 3
        addCounty(geolocid++, 6, "Chattooga", 27, 55, 25470, 2000, 813, 77.85, 409.35); // District
                                                                                           // 6
        addCounty(geolocid++, 6, "Cherokee", 28, 57, 141903, 2000, 1098, 133.7, 1036.98); // District
                                                                                             // 6
        addCounty(geolocid++, 1, "Clarke", 29, 59, 101489, 2000, 313, 50.72, 0.51); // District
                                                                                       // 1
        addCounty(geolocid++, 4, "Clay", 30, 61, 3357, 2000, 505, 52.99, 183.98); // District
                                                                                     // 4
        addCounty(geolocid++, 7, "Clayton", 31, 63, 236517, 2000, 370, 103.87, 819.23); // District
                                                                                            // 7
        addCounty(geolocid++, 4, "Clinch", 32, 65, 6878, 2000, 2095, 151.34, 381.71); // District
                                                                                         // 4
        addCounty(geolocid++, 7, "Cobb", 33, 67, 607751, 2000, 881, 159.21, 2261.61); // District
                                                                                          // 7
        addCounty(geolocid++, 4, "Coffee", 34, 69, 37413, 2000, 1551, 172.99, 879.68); // District
                                                                                          // 4
        addCounty(geolocid++, 4, "Colquitt", 35, 71, 42053, 2000, 1430, 142.47, 847.21); // District
                                                                                            // 4
        addCounty(geolocid++, 2, "Columbia", 36, 73, 89288, 2000, 751, 124.15, 650.35); // District
                                                                                           // 2
        addCounty(geolocid++, 4, "Cook", 37, 75, 15771, 2000, 593, 70.29, 372.16); // District
                                                                                      // 4
        addCounty(geolocid++, 3, "Coweta", 38, 77, 89215, 2000, 1147, 152.63, 933.86); // District
                                                                                           // 3
        addCounty(geolocid++, 3, "Crawford", 39, 79, 12495, 2000, 842, 69.69, 334.43); // District
                                                                                          // 3
        addCounty(geolocid++, 4, "Crisp", 40, 81, 21996, 2000, 710, 94.83, 482.8); // District
                                                                                      // 4
        addCounty(geolocid++, 6, "Dade", 41, 83, 15154, 2000, 451, 91.94, 228.95); // District
                                                                                      // 6
        addCounty(geolocid++, 1, "Dawson", 42, 85, 15999, 2000, 546, 81.45, 267.40); // District
                                                                                        // 1
        addCounty(geolocid++, 4, "Decatur", 43, 87, 28240, 2000, 1546, 223.64, 637.35); // District
                                                                                            // 4
        addCounty(geolocid++, 7, "DeKalb", 44, 89, 665865, 2000, 694, 185.09, 1659.97); // District
                                                                                            // 7
        addCounty(geolocid++, 2, "Dodge", 45, 91, 19171, 2000, 1298, 149.88, 683.24); // District
                                                                                         // 2
        addCounty(geolocid++, 3, "Dooly", 46, 93, 11525, 2000, 1018, 131.39, 565.4); // District
                                                                                        // 3
        addCounty(geolocid++, 4, "Dougherty", 47, 95, 96065, 2000, 855, 107.79, 164.94); // District
                                                                                            // 4
        addCounty(geolocid++, 7, "Douglas", 48, 97, 92174, 2000, 515, 92.64, 675.13); // District
                                                                                         // 7
        addCounty(geolocid++, 4, "Early", 49, 99, 12354, 2000, 1323, 150.92, 508.01); // District
                                                                                         // 4
        addCounty(geolocid++, 4, "Echols", 50, 101, 3754, 2000, 1046, 91.79, 163.50); // District
                                                                                         // 4
        addCounty(geolocid++, 5, "Effingham", 51, 103, 37535, 2000, 1243, 102.94, 557.49); // District
                                                                                              // 5
        addCounty(geolocid++, 1, "Elbert", 52, 105, 20511, 2000, 956, 93.44, 530.60); // District
                                                                                         // 1
        addCounty(geolocid++, 2, "Emanuel", 53, 107, 21837, 2000, 1777, 224.18, 872.54); // District
                                                                                            // 2
        addCounty(geolocid++, 5, "Evans", 54, 109, 10495, 2000, 479, 61.19, 258.20); // District
                                                                                        // 5
        addCounty(geolocid++, 6, "Fannin", 55, 111, 19798, 2000, 1000, 64.97, 485.17); // District
                                                                                          // 6
        addCounty(geolocid++, 3, "Fayette", 56, 113, 91263, 2000, 510, 78.52, 458.05); // District
                                                                                          // 3
        addCounty(geolocid++, 6, "Floyd", 57, 115, 90565, 2000, 1329, 143.33, 740.17); // District
                                                                                          // 6
        addCounty(geolocid++, 1, "Forsyth", 58, 117, 98407, 2000, 585, 104.2, 743.13); // District
                                                                                          // 1
        addCounty(geolocid++, 1, "Franklin", 59, 119, 20285, 2000, 681, 168.9, 417.44); // District
                                                                                           // 1
        addCounty(geolocid++, 7, "Fulton", 60, 121, 816006, 2000, 1370, 388.98, 574.07); // District
                                                                                             // 7
        addCounty(geolocid++, 6, "Gilmer", 61, 123, 23456, 2000, 1106, 79.63, 428.12); // District
                                                                                          // 6
        addCounty(geolocid++, 2, "Glascock", 62, 125, 2556, 2000, 373, 40.89, 176.95); // District
                                                                                          // 2
        addCounty(geolocid++, 5, "Glynn", 63, 127, 67568, 2000, 1093, 128.42, 464.38); // District
                                                                                          // 5
        addCounty(geolocid++, 6, "Gordon", 64, 129, 44104, 2000, 919, 144.07, 544.55); // District
                                                                                          // 6
        addCounty(geolocid++, 4, "Grady", 65, 131, 23659, 2000, 1186, 108.42, 601.42); // District
                                                                                          // 4
        addCounty(geolocid++, 2, "Greene", 66, 133, 14406, 2000, 1005, 98.7, 394.87); // District
                                                                                         // 2
        addCounty(geolocid++, 1, "Gwinnett", 67, 135, 757104, 2000, 1121, 215.35, 2353.63); // District
                                                                                               // 1
        addCounty(geolocid++, 1, "Habersham", 68, 137, 35902, 2000, 720, 117.07, 476.46); // District
                                                                                             // 1
        addCounty(geolocid++, 1, "Hall", 69, 139, 139277, 2000, 1020, 233.72, 1062.45); // District
                                                                                           // 1
        addCounty(geolocid++, 2, "Hancock", 70, 141, 10076, 2000, 1225, 75.15, 499.14); // District
                                                                                           // 2
        addCounty(geolocid++, 6, "Haralson", 71, 143, 25690, 2000, 730, 92.5, 460.57); // District
                                                                                          // 6
        addCounty(geolocid++, 3, "Harris", 72, 145, 23695, 2000, 1202, 179.87, 491.87); // District
                                                                                            // 3
        addCounty(geolocid++, 1, "Hart", 73, 147, 22997, 2000, 601, 92.89, 527.71); // District
                                                                                       // 1
        addCounty(geolocid++, 3, "Heard", 74, 149, 11012, 2000, 767, 68.81, 350.13); // District
                                                                                        // 3
        addCounty(geolocid++, 3, "Henry", 75, 151, 119341, 2000, 837, 132.26, 1149.30); // District
                                                                                            // 3
        addCounty(geolocid++, 3, "Houston", 76, 153, 110765, 2000, 976, 155.4, 473.57); // District
                                                                                            // 3
        addCounty(geolocid++, 4, "Irwin", 77, 155, 9931, 2000, 925, 84.78, 467.59); // District
                                                                                       // 4
        addCounty(geolocid++, 1, "Jackson", 78, 157, 41589, 2000, 886, 189.68, 614.42); // District
                                                                                            // 1
        addCounty(geolocid++, 2, "Jasper", 79, 159, 11426, 2000, 958, 110.45, 450.24); // District
                                                                                          // 2
        addCounty(geolocid++, 5, "Jeff Davis", 80, 161, 12684, 2000, 862, 64.7, 531.44); // District
                                                                                            // 5
        addCounty(geolocid++, 2, "Jefferson", 81, 163, 17266, 2000, 1368, 186.52, 537.96); // District
                                                                                               // 2
        addCounty(geolocid++, 2, "Jenkins", 82, 165, 8575, 2000, 906, 84.67, 413.89);
        // From here on the calls carry no trailing district note, but the district is still the
        // second argument, so Johnson goes under index 2, Tenille.
        addCounty(geolocid++, 2, "Johnson", 83, 167, 8560, 2000, 787, 91.27, 415.90);
        addCounty(geolocid++, 3, "Jones", 84, 169, 23639, 2000, 1020, 87.34, 448.99);
        addCounty(geolocid++, 3, "Lamar", 85, 171, 15912, 2000, 479, 50.71, 316.49);
        addCounty(geolocid++, 4, "Lanier", 86, 173, 7241, 2000, 484, 90.4, 216.09);
        addCounty(geolocid++, 2, "Laurens", 87, 175, 44874, 2000, 2106, 284.48, 1137.11);
        addCounty(geolocid++, 4, "Lee", 88, 177, 24757, 2000, 922, 93.36, 303.85);
        addCounty(geolocid++, 5, "Liberty", 89, 179, 61610, 2000, 1344, 127.24, 205.93);
        addCounty(geolocid++, 2, "Lincoln", 90, 181, 8348, 2000, 546, 75.89, 256.98);
        addCounty(geolocid++, 5, "Long", 91, 183, 10304, 2000, 1039, 60.94, 254.21);
        addCounty(geolocid++, 4, "Lowndes", 92, 185, 92115, 2000, 1305, 175.64, 811.46);
        addCounty(geolocid++, 1, "Lumpkin", 93, 187, 21016, 2000, 736, 82.81, 408.11);
        // Only the geolocation ID comes from list position; the index and the fifth argument are
        // given literally. Macon passes 193 here, while McDuffie, three calls later, passes 189.
        addCounty(geolocid++, 3, "Macon", 94, 193, 14074, 2000, 1044, 128.72, 400.21);
        addCounty(geolocid++, 1, "Madison", 95, 195, 25730, 2000, 736, 108.25, 547.04);
        addCounty(geolocid++, 3, "Marion", 96, 197, 7144, 2000, 951, 127.21, 314.81);
        addCounty(geolocid++, 2, "McDuffie", 97, 189, 21231, 2000, 673, 88.5, 359.21);
        addCounty(geolocid++, 5, "McIntosh", 98, 191, 10847, 2000, 1124, 84.0, 234.67);
        addCounty(geolocid++, 3, "Meriwether", 99, 199, 22534, 2000, 1303, 171.32, 576.32);
        addCounty(geolocid++, 4, "Miller", 100, 201, 6383, 2000, 733, 72.56, 370.33);
        addCounty(geolocid++, 4, "Mitchell", 101, 205, 23932, 2000, 1326, 177.02, 628.81);
        addCounty(geolocid++, 3, "Monroe", 102, 207, 21757, 2000, 1026, 155.32, 461.74);
        addCounty(geolocid++, 5, "Montgomery", 103, 209, 8270, 2000, 635, 74.41, 318.50);
        addCounty(geolocid++, 2, "Morgan", 104, 211, 15457, 2000, 906, 93.83, 412.72);
        addCounty(geolocid++, 6, "Murray", 105, 213, 36506, 2000, 891, 100.01, 431.19);
        // A last value of 0 makes the converted total equal the converted first figure. Here 96.91
        // × 1.609344 ≈ 155.96 is passed as both the fourth and the fifth statistic.
        addCounty(geolocid++, 3, "Muscogee", 106, 215, 186291, 2000, 559, 96.91, 0);
        addCounty(geolocid++, 2, "Newton", 107, 217, 62001, 2000, 715, 130.51, 721.19);
        addCounty(geolocid++, 1, "Oconee", 108, 219, 32808, 2000, 482, 69.63, 377.70);
        addCounty(geolocid++, 2, "Oglethorpe", 109, 221, 12635, 2000, 1142, 77.11, 456.18);
        addCounty(geolocid++, 6, "Paulding", 110, 223, 81678, 2000, 813, 102.05, 873.36);
        addCounty(geolocid++, 3, "Peach", 111, 225, 23668, 2000, 391, 68.17, 225.80);
        addCounty(geolocid++, 6, "Pickens", 112, 227, 22983, 2000, 601, 74.14, 380.97);
        addCounty(geolocid++, 5, "Pierce", 113, 229, 15636, 2000, 888, 74.77, 584.34);
        addCounty(geolocid++, 3, "Pike", 114, 231, 13688, 2000, 565, 67.61, 328.98);
        addCounty(geolocid++, 6, "Polk", 115, 233, 38127, 2000, 805, 79.48, 523.13);
        addCounty(geolocid++, 3, "Pulaski", 116, 235, 9588, 2000, 640, 106.55, 260.54);
        addCounty(geolocid++, 2, "Putnam", 117, 237, 18812, 2000, 891, 84.95, 424.81);
        addCounty(geolocid++, 4, "Quitman", 118, 239, 2598, 2000, 394, 41.33, 131.72);
        addCounty(geolocid++, 1, "Rabun", 119, 241, 15050, 2000, 961, 63.32, 358.93);
        addCounty(geolocid++, 4, "Randolph", 120, 243, 7791, 2000, 1111, 87.12, 383.92);
        // Same zero case as Muscogee: with 0.0 added, both converted statistics come out as 144.79
        // × 1.609344 ≈ 233.02.
        addCounty(geolocid++, 2, "Richmond", 121, 245, 199775, 2000, 839, 144.79, 0.0);
        // One of the few counties assigned to index 7, Chamblee; Clayton, Cobb, DeKalb, Douglas
        // and Fulton above are the others.
        addCounty(geolocid++, 7, "Rockdale", 122, 247, 70111, 2000, 339, 53.37, 522.38);
        addCounty(geolocid++, 3, "Schley", 123, 249, 3766, 2000, 435, 56.71, 167.56);
        addCounty(geolocid++, 2, "Screven", 124, 251, 15374, 2000, 1678, 130.95, 614.34);
        addCounty(geolocid++, 4, "Seminole", 125, 253, 9369, 2000, 616, 84.42, 341.99);
        addCounty(geolocid++, 3, "Spalding", 126, 255, 58417, 2000, 513, 63.17, 493.30);
        addCounty(geolocid++, 1, "Stephens", 127, 257, 25435, 2000, 464, 71.22, 341.89);
        addCounty(geolocid++, 3, "Stewart", 128, 259, 5252, 2000, 1189, 105.54, 280.43);
        addCounty(geolocid++, 3, "Sumter", 129, 261, 33200, 2000, 1256, 170.03, 502.35);
        addCounty(geolocid++, 3, "Talbot", 130, 263, 6498, 2000, 1018, 133.29, 309.65);
        addCounty(geolocid++, 2, "Taliaferro", 131, 265, 2077, 2000, 505, 58.09, 164.69);
        addCounty(geolocid++, 5, "Tattnall", 132, 267, 22305, 2000, 1254, 144.47, 710.22);
        addCounty(geolocid++, 3, "Taylor", 133, 269, 8815, 2000, 979, 136.47, 392.90);
        addCounty(geolocid++, 5, "Telfair", 134, 271, 11794, 2000, 1142, 138.0, 392.24);
        addCounty(geolocid++, 4, "Terrell", 135, 273, 10970, 2000, 870, 93.09, 361.37);
        addCounty(geolocid++, 4, "Thomas", 136, 275, 42737, 2000, 1419, 166.44, 552.23);
        addCounty(geolocid++, 4, "Tift", 137, 277, 38407, 2000, 686, 91.63, 527.14);
        addCounty(geolocid++, 5, "Toombs", 138, 279, 26067, 2000, 951, 150.63, 509.65);
        addCounty(geolocid++, 1, "Towns", 139, 281, 9319, 2000, 430, 55.68, 224.26);
        addCounty(geolocid++, 2, "Treutlen", 140, 283, 6854, 2000, 521, 117.01, 268.83);
        addCounty(geolocid++, 3, "Troup", 141, 285, 58779, 2000, 1072, 175.62, 521.57);
        addCounty(geolocid++, 4, "Turner", 142, 287, 9504, 2000, 741, 100.52, 394.11);
        addCounty(geolocid++, 3, "Twiggs", 143, 289, 10590, 2000, 932, 107.45, 306.21);
        addCounty(geolocid++, 1, "Union", 144, 291, 17289, 2000, 837, 87.25, 459.71);
        addCounty(geolocid++, 3, "Upson", 145, 293, 27597, 2000, 844, 74.76, 456.24);
        addCounty(geolocid++, 6, "Walker", 146, 295, 61053, 2000, 1155, 174.26, 635.33);
        addCounty(geolocid++, 1, "Walton", 147, 297, 60687, 2000, 852, 101.53, 718.93);
        addCounty(geolocid++, 5, "Ware", 148, 299, 35483, 2000, 2339, 134.13, 700.96);
        addCounty(geolocid++, 2, "Warren", 149, 301, 6336, 2000, 741, 92.88, 307.03);
        addCounty(geolocid++, 2, "Washington", 150, 303, 21176, 2000, 1761, 166.76, 696.64);
        addCounty(geolocid++, 5, "Wayne", 151, 305, 26565, 2000, 1671, 108.58, 740.04);
        addCounty(geolocid++, 3, "Webster", 152, 307, 2390, 2000, 544, 51.32, 204.92);
        addCounty(geolocid++, 5, "Wheeler", 153, 309, 6179, 2000, 772, 79.52, 305.80);
        addCounty(geolocid++, 1, "White", 154, 311, 19944, 2000, 627, 107.93, 282.55);
        addCounty(geolocid++, 6, "Whitfield", 155, 313, 83525, 2000, 751, 99.35, 662.51);
        addCounty(geolocid++, 4, "Wilcox", 156, 315, 8577, 2000, 984, 113.38, 466.42);
        addCounty(geolocid++, 2, "Wilkes", 157, 317, 10687, 2000, 1220, 103.78, 408.42);
        addCounty(geolocid++, 2, "Wilkinson", 158, 319, 10220, 2000, 1158, 121.05, 316.82);
        // The 159th and last call, so Worth takes geolocation ID 666 and leaves the counter at
        // 667, which is never read again. Its index argument, 159, equals the second value passed
        // to the base constructor.
        addCounty(geolocid++, 4, "Worth", 159, 321, 21967, 2000, 1476, 155.77, 773.42);
    }

    /**
     * Only the district's region index is used to choose the result; its name is ignored.
     */
    @Override
    public String getDistrictUrl(RegionalHierarchyDistrict inDistrict)
    {
        // Indices above 7 lie past the last district added in the constructor, so they get null
        // rather than an address, and callers must handle a null return.
        if (inDistrict.getRegionIndex() > 7)
        {
            // No page exists for these indices, so null is returned rather than a fallback
            // address.
            return null;
        }
        // The index is joined in by string concatenation between a fixed prefix and a fixed page
        // suffix, so district 3 produces a page name ending in District3 followed by that suffix.
        return "http://www.dot.state.ga.us/aboutGeorgiadot/districts/Pages/District" + inDistrict.getRegionIndex() + ".aspx";
    }

    /**
     * Derives the image file name entirely from the county name, so two counties whose names
     * differ only in case or in spaces versus underscores would map to the same file.
     */
    @Override
    public String getCountyImg(RegionalHierarchyCounty inCounty)
    {
        // The name is lower-cased and its spaces turned into underscores, then wrapped as
        // img/<name>.png and resolved with the "gdot" key by the base's getPublicContentURL. For
        // example, "Ben Hill" gives img/ben_hill.png and "DeKalb" gives img/dekalb.png.
        return super.getPublicContentURL("gdot", "img/"+inCounty.getName().toLowerCase().replace(' ', '_')+".png");
    }

    /**
     * Used only by the constructor. It takes the arguments positionally, so each call must keep
     * the order: geolocation ID, district index, name, index, the value passed as fipsCode, then
     * the three integers and two decimals passed on to setupStatistics.
     */
    private void addCounty(int geolocid, int districtIndex, String name, int index, int fipsCode, int year, int populationYear, int boundary, double sh, double cnt)
    {
        // The super prefix reaches the base class's four-argument addCounty, which registers the
        // county and returns its object. Note that the base takes the district index last, while
        // this helper takes it second.
        final RegionalHierarchyCounty county = super.addCounty(name, index, fipsCode, districtIndex);
        // Set only after registration, because it needs the county object the base just returned;
        // the value is the counter handed in by the constructor.
        county.setGeoLocationID(geolocid);
        // Both decimals are summed first and then scaled by 1.609344, the miles-to-kilometres
        // factor. For Lamar, 50.71 + 316.49 = 367.2, and 367.2 × 1.609344 ≈ 590.95.
        final double totalBoundariesKm = (sh + cnt) * 1.609344;
        // The three integers pass through unchanged. The fourth value is the first decimal
        // converted on its own, the fifth is the converted sum from above, and the last three are
        // -1 for every county built here.
        county.setupStatistics(year, populationYear, boundary, sh * 1.609344, totalBoundariesKm, -1, -1, -1);
    }
}
