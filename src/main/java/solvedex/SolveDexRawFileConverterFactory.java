package solvedex;

import java.util.Set;

/**
 * The set of formats a converter library can read, by key.
 *
 * @see GCFileConverter
 */
public interface SolveDexRawFileConverterFactory {

    /** The keys of the formats, in the order they should be tried. */
    Set<String> getFormatKeys() throws Exception;

    /** A new converter for the format, or null when the key is not known. */
    SolveDexRawFileConverter newConverter(String formatKey) throws Exception;

    /** What is known of the format; with a null key, of the factory itself (its version). */
    SolveDexRawFileConverterInfo getInfo(String formatKey) throws Exception;
}
