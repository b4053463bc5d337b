package solvedex;

/**
 * What a converter factory tells about one of its formats, or about itself when asked for no
 * format in particular.
 */
public class SolveDexRawFileConverterInfo {

    /** the key the factory knows the format by; null for the factory's own info */
    public String formatKey;

    /** a name to show for the format */
    public String description;

    /** the version of the converter or factory */
    public String version;

    /** the kind of file the format is */
    public GenericCountFileFormat genericFormat;

    /**
     * For filling the public fields one by one.
     */
    public SolveDexRawFileConverterInfo() {
    }

    public SolveDexRawFileConverterInfo(String formatKey, String description, String version, GenericCountFileFormat genericFormat) {
        this.formatKey = formatKey;
        this.description = description;
        this.version = version;
        this.genericFormat = genericFormat;
    }

    @Override
    public String toString() {
        // E.g. "[csv] Comma text 2.1". The factory's own info has no key and shows no brackets,
        // and a null version is left out.
        return (formatKey != null ? "[" + formatKey + "] " : "") + description + (version != null ? " " + version : "");
    }
}
