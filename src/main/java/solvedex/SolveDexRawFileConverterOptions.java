package solvedex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of one conversion: the units of the output and the options that belong to the
 * converter of one format only ("native" options, by name).
 */
public class SolveDexRawFileConverterOptions {

    /** true writes metric units, false US customary units */
    public boolean metricOrUSCustomary = true;

    /**
     * Keeps options in the order first set; setting a name again keeps its place.
     */
    private final Map<String, String> nativeOptions = new LinkedHashMap<String, String>();

    /** Sets a format's own option; a null value removes it. */
    public void setNative(String name, String value) {
        // No null is ever stored, so a null from getNative always means not set.
        if (value == null)
            nativeOptions.remove(name);
        else
            nativeOptions.put(name, value);
    }

    /** The format's own option, or null when it is not set. */
    public String getNative(String name) {
        return nativeOptions.get(name);
    }
}
