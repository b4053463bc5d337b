package solvedex;

/**
 * The broad kind of a raw count file, as a converter declares it. {@link GCFileConverter} uses it
 * to decide, from the file name alone, whether a converter is worth probing, and to probe the
 * spreadsheet converters only after all the others.
 */
public enum GenericCountFileFormat {

    /** delimited text: comma, tab or other separated values */
    delimited(".csv", ".txt", ".tsv", ".prn", ".dat"),
    /** a spreadsheet workbook */
    excel(".xls", ".xlsx", ".xlsm"),
    /** XML text */
    xml(".xml"),
    /** JSON text */
    json(".json", ".geojson"),
    /** a zip archive of other files */
    zip(".zip"),
    /** any other text layout, whatever the file is named */
    text(),
    /** a binary layout, whatever the file is named */
    binary();

    /**
     * Lower-case endings with their dot; empty for text and binary.
     */
    private final String[] extensions;

    private GenericCountFileFormat(String... extensions) {
        this.extensions = extensions;
    }

    /**
     * True when a file of this name may hold this format: always for the formats that have no
     * fixed ending, otherwise when the name ends with one of them.
     *
     * @param lowerCaseFileName the file name, in lower case
     */
    public boolean mightMatch(String lowerCaseFileName) {
        // text and binary have no fixed ending, so they match every name, null included.
        if (extensions.length == 0)
            return true;
        // A null name matches only the formats without endings.
        if (lowerCaseFileName == null)
            return false;
        // endsWith is case-sensitive, so the name must already be lower case: "DATA.CSV" would not
        // match ".csv".
        for (String e : extensions)
            if (lowerCaseFileName.endsWith(e))
                return true;
        return false;
    }
}
