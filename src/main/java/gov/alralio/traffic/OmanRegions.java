/*
 * Builds a fixed two-level regional hierarchy for Oman, with governorates above wilayats, and
 * exposes it through the RegionalHierarchy overrides. The constructor fills two arrays in one
 * pass, adding each governorate and then its wilayats, so each wilayat can link to a parent that
 * already exists. Lookups then read those arrays: level 0 means wilayats and level 1 means
 * governorates. Region indexes, both handed out and accepted, are 1-based. Each region can carry
 * an Arabic label that replaces the default label when present, and governorates can also carry a
 * thumbnail image string and a subdivision code.
 */
package gov.alralio.traffic;

import com.wellalin.traffic.common.RegionalHierarchy;
import com.wellalin.traffic.thirdparty.wikipedia.Wikipedia;

/**
 * Governorates of Oman
 */
public class OmanRegions extends RegionalHierarchy {
    /**
     * Sized to match the constructor exactly: eleven addGovernorate calls fill indexes 0 to 10.
     * getNumberOfRegions reports this length, so adding a governorate means growing the array too.
     */
    private OmanGovernorate[] governorates = new OmanGovernorate[11];
    /**
     * The constructor adds 8+3+6+6+3+4+6+5+10+6+4 = 61 wilayats, filling every slot. An extra
     * addWilayat call would throw ArrayIndexOutOfBoundsException, and a missing one would leave a
     * null slot that getDefinition could return.
     */
    private OmanWilayat[] wilayats = new OmanWilayat[61];

    public OmanRegions() {
        // The initial 0 is overwritten by the first addGovernorate call, which returns the index
        // it was given.
        int governorateIndex = 0;
        // Advanced by one after each addWilayat call, so wilayats are numbered in the order
        // listed, running on across all governorates without restarting.
        int wilayatIndex = 0;
        Wikipedia wiki = new Wikipedia();

        // Each block adds a governorate first and then its wilayats, because OmanWilayat reads the
        // parent's region index in its constructor; a null governorate slot there would throw
        // NullPointerException.
        governorateIndex = addGovernorate(0, 0, "Ad Dakhiliyah", "\u0645\u0646\u0637\u0642\u0629 \u0627\u0644\u062f\u0627\u062e\u0644\u064a\u0629", wiki.getUploadThumb("/5/5a/Oman_Ad_Dakhiliyah.png/250px-Oman_Ad_Dakhiliyah.png"));
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Nizwa", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Samail", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Bahla", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Adam", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Al Hamra", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Manah", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Izki", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Bid Bid", null);

        governorateIndex = addGovernorate(1, 0, "Ad Dhahirah", "\u0627\u0644\u0638\u0627\u0647\u0631\u0629\u200e", wiki.getUploadThumb("/5/55/Oman_Ad_Dhahirah.png/250px-Oman_Ad_Dhahirah.png"));
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Ibri", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Yankul", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Dhank", null);

        // A null Arabic name makes getLabel fall back to the base label, and a null image makes
        // getThumbnailImg return null for this governorate.
        governorateIndex = addGovernorate(2, 0, "Al Batinah North", null, null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Sohar", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Shinas", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Liwa", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Saham", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Al Khaboura", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Al Suwaiq", null);

        governorateIndex = addGovernorate(3, 0, "Al Batinah South", null, null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Rustaq", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Al Awabi", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Nakhl", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Wadi al Maawil", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Barka", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Musannah", null);

        governorateIndex = addGovernorate(4, 0, "Al Buraimi", "\u0627\u0644\u0628\u0631\u064a\u0645\u064a\u200e", wiki.getUploadThumb("/9/91/Oman_location_map.svg/300px-Oman_location_map.svg.png"));
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Al Buraymi", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Mahdah", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Al Sunaynah", null);

        governorateIndex = addGovernorate(5, 0, "Al Wusta", "\u0627\u0644\u0648\u0633\u0637\u0649", wiki.getUploadThumb("/d/db/Oman_Al_Wusta.png/250px-Oman_Al_Wusta.png"));
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Haima", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Duqm", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Mahout", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Al Jazer", null);

        governorateIndex = addGovernorate(6, 0, "Ash Sharqiyah North", null, null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Ibra", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Al Mudhaibi", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Bidiya", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Al Kabil", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Wadi Bani Khalid", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Dima W'attayeen", null);

        governorateIndex = addGovernorate(7, 0, "Ash Sharqiyah South", null, null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Sur", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Al Kamil W'al Wafi", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Jaalan Bani Bu Hassan", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Jaalan Bani Bu Ali", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Masirah", null);

        // Dhofar is the only governorate given a nonzero code here, so get_ISO3166_2 returns "211"
        // for it and "0" for every other governorate.
        governorateIndex = addGovernorate(8, 211, "Dhofar", "\u0645\u062d\u0627\u0641\u0638\u0629 \u0638\u0641\u0627\u0631", wiki.getUploadThumb("/2/22/Oman_Zufar.png/250px-Oman_Zufar.png"));
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Al-Mazyona", "\u0627\u0644\u0645\u0632\u064a\u0648\u0646\u0629");
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Dhalkut", "\u0636\u0644\u0643\u0648\u062a");
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Mirbat", "\u0645\u0631\u0628\u0627\u0637");
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Muqshin", "\u0645\u0642\u0634\u0646");
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Rakhyut", "\u0631\u062e\u064a\u0648\u062a");
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Sadah", "\u0633\u062f\u062d");
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Salalah", "\u0635\u0644\u0627\u0644\u0629");
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Shalim and the Hallaniyat Islands", "\u0634\u0644\u064a\u0645 \u0648\u062c\u0632\u0631 \u0627\u0644\u062d\u0644\u0627\u0646\u064a\u0627\u062a");
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Taqah", "\u0637\u0627\u0642\u0629");
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Thumrait", "\u062b\u0645\u0631\u064a\u062a");

        governorateIndex = addGovernorate(9, 0, "Masqat", null, wiki.getUploadThumb("/4/46/Oman_Masqat.png/250px-Oman_Masqat.png"));
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Al Amarat", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Bawshar", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Muscat", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Muttrah", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Qurayyat", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Al Seeb", null);

        governorateIndex = addGovernorate(10, 0, "Musandam", "\u0645\u062d\u0627\u0641\u0638\u0629 \u0645\u0633\u0646\u062f\u0645", wiki.getUploadThumb("/9/9c/Musandam_in_Oman.svg/300px-Musandam_in_Oman.svg.png"));
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Khasab", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Bukha", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Dibba Al-Baya", null);
        addWilayat(wilayatIndex++, governorates[governorateIndex], "Madha", null);

    }

    /**
     * Stores at the zero-based index but gives the region the 1-based number index + 1. For
     * example, index 8 becomes region 9, which getDefinition(1, 9) maps back to slot 8. Returns
     * the index so the caller can pick up the new governorate for its wilayats.
     */
    private int addGovernorate(int index, int iso3166_2Code, String nameEnglish, String nameArabic, String img) {
        governorates[index] = new OmanGovernorate(this, index + 1, Integer.toString(iso3166_2Code), nameEnglish, nameArabic, img);
        return index;
    }

    /**
     * Uses the same 1-based numbering as governorates: the first wilayat, Nizwa at index 0,
     * becomes region 1, and the last, at index 60, becomes region 61.
     */
    private void addWilayat(int index, OmanGovernorate governorate, String nameEnglish, String nameArabic) {
        wilayats[index] = new OmanWilayat(this, governorate, index + 1, nameEnglish, nameArabic);
    }

    @Override
    public String getDescription() {
        return "Governorates of Oman";
    }

    @Override
    public String getStateCode() {
        return "OMAN";
    }

    /**
     * @return how many levels of regions are defined (1 for a simple District-like layout)
     */
    @Override
    public int numberOfRegionalLevels() {
        // Two levels: 0 for wilayats and 1 for governorates, matching the level numbers passed to
        // setup in the nested classes.
        return 2;
    }

    @Override
    public int getPrimaryRegionalLevel() {
        // Level 1, so governorates rather than wilayats are reported to callers as the primary
        // level.
        return 1;
    }

    /**
     * @return the text describing the regions at this level (wilayat or governorate, in Arabic)
     * @param levelIndex index of the regional level
     */
    @Override
    public String getRegionLevelName(int levelIndex) {
        // Level names are returned as escaped strings; any level other than 0 or 1 gives null.
        switch (levelIndex) {
            case 0: {
                return "\u0648\u0644\u0627\u064a\u0629\u200e";
            }
            case 1: {
                return "\u0645\u062d\u0627\u0641\u0638\u0629\u200e";
            }
        }

        return null;
    }

    /**
     * @param levelIndex index of the regional level, 0 for wilayats and 1 for governorates
     * @return Number of administrative regions at this level
     */
    @Override
    public int getNumberOfRegions(int levelIndex) {
        // Lengths come from the arrays, which the constructor fills completely. An out-of-range
        // level gives 0 rather than throwing.
        switch (levelIndex) {
            case 0: {
                return wilayats.length;
            }
            case 1: {
                return governorates.length;
            }
        }

        return 0;
    }

    /**
     * @param levelIndex  index of the regional level, 0 for wilayats and 1 for governorates
     * @param regionIndex from 1 to #of Regions for this particular Level
     */
    @Override
    public RegionDefinition getDefinition(int levelIndex, int regionIndex) {
        // regionIndex is converted from 1-based to the array slot, so 0 or anything above the
        // level's count throws ArrayIndexOutOfBoundsException. An unknown level returns null
        // instead.
        switch (levelIndex) {
            case 0: {
                return wilayats[regionIndex - 1];
            }
            case 1: {
                return governorates[regionIndex - 1];
            }
        }

        return null;
    }

    /**
     * @param region a governorate or wilayat
     * @return if set, the thumbnail image URL
     */
    @Override
    public String getThumbnailImg(RegionDefinition region) {
        // Reads the field directly from the concrete type. A wilayat's imgUrl is never assigned by
        // its constructor, so wilayats yield null, as does any other RegionDefinition.
        if (region instanceof OmanGovernorate) {
            return ((OmanGovernorate) region).imgUrl;
        } else if (region instanceof OmanWilayat) {
            return ((OmanWilayat) region).imgUrl;
        }

        return null;
    }

    /**
     * Shared state for both levels: imgUrl and arabicName are set by the subclass constructors,
     * not by setup.
     */
    private abstract class OmanLocation extends RegionDefinition {
        protected String imgUrl;
        protected String arabicName;

        @Override
        public String getLabel() {
            // Prefers the Arabic name when one was supplied; otherwise uses whatever label the
            // base class derives from the setup arguments.
            return arabicName != null ? arabicName : super.getLabel();
        }
    }

    private class OmanGovernorate extends OmanLocation {
        private String iso3166_2Code;

        private OmanGovernorate(OmanRegions oman, int regionIndex, String iso3166_2Code, String name, String arabic, String img) {
            // Level 1 with a parent index of -1, so governorates sit at the top of the hierarchy
            // with no parent region.
            super.setup(oman, 1, regionIndex, name, -1);
            // Kept as the decimal string of the int passed to addGovernorate.
            this.iso3166_2Code = iso3166_2Code;
            imgUrl = img;
            arabicName = arabic;
        }

        /**
         * @return ISO 3166-2 subdivision code
         */
        @Override
        public String get_ISO3166_2() {
            return iso3166_2Code;
        }
    }

    private class OmanWilayat extends OmanLocation {
        private OmanWilayat(OmanRegions oman, OmanGovernorate governorate, int regionIndex, String name, String arabic) {
            // Level 0, with the parent governorate's region index as parent, which ties each
            // wilayat to the block it was added in.
            super.setup(oman, 0, regionIndex, name, governorate.getRegionIndex());
            arabicName = arabic;
        }
    }
}
