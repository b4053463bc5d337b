package solvedex;

import solvedex.traffic.formats.TimedObject;

import java.io.File;
import java.util.function.Predicate;

/**
 * Converts the raw count files of one format into the GC raw traffic data file.
 *
 * @see GCFileConverter
 * @see SolveDexRawFileConverterFactory
 */
public interface SolveDexRawFileConverter {

    /** The kind of file this converter reads, judged for the given file. */
    GenericCountFileFormat getGenericFormat(File inputFile);

    /** Whether the file is in this converter's format (the file may be opened to tell). */
    boolean canConvert(File inputFile) throws Exception;

    /** New options, with this converter's defaults, for {@link #convert}. */
    SolveDexRawFileConverterOptions createOptions();

    /**
     * Passes the raw records of the file at the given times to the receiver, as long as it
     * returns true.
     */
    void fetchRawRecords(File inputFile, Iterable<Long> times, Predicate<TimedObject> receiver) throws Exception;

    /**
     * Converts the file.
     *
     * @param inputFile the raw file
     * @param outputDir the folder the result is written in
     * @param options the settings of the conversion
     * @param shouldContinue asked as the work goes on; false stops it
     * @return the name of the file written, in outputDir
     */
    String convert(File inputFile, File outputDir, SolveDexRawFileConverterOptions options, Predicate<Object> shouldContinue) throws Exception;
}
