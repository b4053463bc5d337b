/*
 * Describes Kuwait as a single-level regional hierarchy of six governorates. The constructor fills
 * a fixed six-slot array through addGovernorate. Each Governorate registers itself with this
 * hierarchy together with its 1-based region number, English name, and 2005 population and area
 * statistics. Region lookups, the region count and thumbnails all read that array, while labels
 * show the Arabic name.
 */
package gov.brararex.traffic;

import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.thirdparty.wikipedia.Wikipedia;

public class KuwaitRegions extends RegionalHierarchy {

    /**
     * Slot i holds region number i+1, and the array length is what getNumberOfRegions reports, so
     * the length must match the addGovernorate calls.
     */
    private Governorate[] governorates = new Governorate[6];

    public KuwaitRegions() {
        addGovernorate(0, "Al Ahmadi", "الاحمدي", "Al Ahmadi",
                 0.0, 0.0, 5120, 393861, "/9/98/Kuwait-Al_Ahmadi.png");
        addGovernorate(1, "Al Asimah", "العاصمه", "Al Kuwait",
                 0.0, 0.0, 200, 261013, "/e/e7/Kuwait-Al_Kuwayt.png");
        addGovernorate(2, "Al Farwaniyah", "الفروانية", "Al Farwaniyah",
                 29.277, 47.959, 190, 622123, "/5/59/Kuwait-Al_Farwaniyah.png");
        addGovernorate(3, "Al Jahra", "الجهراء", "Al Jahra",
                 29.337, 47.658, 12130, 272373, "/c/c6/Kuwait-Al_Jahra.png");
        addGovernorate(4, "Hawalli", "حولي", "Hawalli District",
                 29.333, 48.029, 84, 487514, "/6/6d/Kuwait-Hawalli.png");
        addGovernorate(5, "Mubarak Al-Kabeer", "مبارك الكبير", "Mubarak Al-Kabeer",
                 29.257, 48.057, 94, 176519, "/3/36/Kuwait-Mubarak_Al-Kabeer.png");
    }

    /**
     * Passes the relative image path through the Wikipedia helper's getUploadCommons before
     * storing it, and sets coordinates after construction; an index outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException.
     */
    private void addGovernorate(int index, String nameEn, String nameAr, String Capital, double lat, double lng, int Areakm2, int Population2005, String imgUrl) {
        Wikipedia links = new Wikipedia();
        governorates[index] = new Governorate(this, index + 1, nameEn, nameAr, Capital, Areakm2, Population2005, links.getUploadCommons(imgUrl));
        governorates[index].setLatLng(lat, lng);
    }

    @Override
    public String getDescription() {
        return "Governorates of Kuwait";
    }

    @Override
    public String getStateCode() {
        return "KWT";
    }

    @Override
    public int numberOfRegionalLevels() {
        return 1;
    }

    @Override
    public int getPrimaryRegionalLevel() {
        return 0;
    }

    @Override
    public String getRegionLevelName(int levelIndex) {
        return "محافظات";
    }

    @Override
    public int getNumberOfRegions(int levelIndex) {
        return governorates.length;
    }

    @Override
    public RegionDefinition getDefinition(int levelIndex, int regionIndex) {
        // Region numbers are 1-based, so regionIndex 1 reads slot 0 (Al Ahmadi) and 6 reads slot
        // 5; levelIndex is ignored because there is only one level.
        return governorates[regionIndex - 1];
    }

    @Override
    public String getThumbnailImg(RegionalHierarchy.RegionDefinition reg) {
        // The cast assumes reg came from this hierarchy, and any other RegionDefinition subtype
        // throws ClassCastException.
        Governorate gv = (Governorate)reg;
        return gv.imgUrl;
    }

    class Governorate extends RegionalHierarchy.RegionDefinition {

        private String arabicName;
        public final String imgUrl;

        public Governorate(KuwaitRegions kuwait, int regionIndex, String nameEnglish, String nameArabic, String Capital, int areaSqKm, int Population2005, String imgUrl) {
            super.setup(kuwait, 0, regionIndex, nameEnglish, -1);
            super.setupStatistics(Population2005, 2005, areaSqKm, 0.0, 0.0, 0.0, 0.0, 0);
            arabicName = nameArabic;
            this.imgUrl = imgUrl;
        }
        
        @Override
        public String getLabel() {
            // Labels use the Arabic name, while the English name goes to setup.
            return arabicName;
        }        
    }

}
