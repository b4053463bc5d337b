/*
 * Chooses a raw-file converter for one input file and then hands conversion and raw-record reads
 * to it. The converter is picked either from an explicit format key or by probing every format the
 * factory offers. If the factory is null, a default factory class is loaded by name through
 * reflection. Probing tries non-Excel formats first, filtering by file name before asking the
 * converter to check the content, and leaves Excel formats to last. Options chosen at construction
 * can be adjusted before exec writes the output into the temp directory.
 */
package solvedex;

import solvedex.traffic.formats.TimedObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Predicate;

public class GCFileConverter {

    private final File tempDir;
    private SolveDexRawFileConverterFactory converterFactory;
    private final File inputFile;
    private SolveDexRawFileConverter converter;
    private SolveDexRawFileConverterOptions options;
    /**
     * Loaded reflectively through its no-argument constructor whenever a caller passes a null
     * factory.
     */
    private static final String DEFAULT_CONVERTER_CLASSNAME = "com.wellalin.solvedex.fileconverters.TrafficServerFileConverterFactory";
    private String formatKey;

    /**
     * Builds a throwaway instance only to resolve the factory, then asks for info under a null key
     * rather than any format key.
     */
    public static SolveDexRawFileConverterInfo getVersion(SolveDexRawFileConverterFactory factory) throws Exception {
        GCFileConverter c = new GCFileConverter(factory);
        return c.converterFactory.getInfo(null);
    }

    /**
     * Only the factory is set here; input, temp directory, converter and options stay unset.
     */
    private GCFileConverter(SolveDexRawFileConverterFactory factory) throws Exception {
        this.tempDir = null;
        this.converterFactory = factory;
        if (converterFactory == null) {
            converterFactory = (SolveDexRawFileConverterFactory) Class.forName(DEFAULT_CONVERTER_CLASSNAME).newInstance();
        }
        this.inputFile = null;
    }

    public GCFileConverter(
            File inputFile,
            String formatKey,
            File tempDir,
            SolveDexRawFileConverterFactory factory) throws Exception {

        this.tempDir = tempDir;
        this.converterFactory = factory;
        if (converterFactory == null) {
            converterFactory = (SolveDexRawFileConverterFactory) Class.forName(DEFAULT_CONVERTER_CLASSNAME).newInstance();
        }
        this.inputFile = inputFile;

        // An empty key is treated like null, so it triggers auto-detection instead of reaching
        // newConverter.
        if (formatKey != null && formatKey.length() == 0) {
            formatKey = null;
        }

        // With an explicit key the converter is taken as given, and canConvert is never consulted.
        if (formatKey != null) {
            this.converter = this.converterFactory.newConverter(formatKey);
            this.formatKey = formatKey;
            this.options = converter.createOptions();
            return;

        } else {
            // Records, per format key, the exception its probe threw; formats whose probe simply
            // returns false leave no entry.
            HashMap<String, Throwable> errors = new HashMap<>();
            HashMap<String, SolveDexRawFileConverter> excelConverters = new HashMap<>();

            // Formats are tried in the order of the factory's key set, so when two accept the file
            // the first one reached wins.
            for (String key : converterFactory.getFormatKeys()) {
                SolveDexRawFileConverter c = converterFactory.newConverter(key);

                if (c != null) {
                    GenericCountFileFormat fmt = c.getGenericFormat(inputFile);
                    // Excel-based formats are only tried after all other formats
                    if (fmt == GenericCountFileFormat.excel) {
                        excelConverters.put(key, c);
                        continue;
                    }

                    // A cheap check on the lowercased file name runs before the content probe in
                    // canConvert.
                    if (fmt.mightMatch(inputFile.getName().toLowerCase())) {
                        try {
                            if (c.canConvert(inputFile)) {
                                this.formatKey = key;
                                this.converter = c;
                                this.options = converter.createOptions();
                                return;
                            }
                        } catch (Throwable ex) {
                            errors.put(key, ex);
                        }
                    }
                }
            }

            // The map is a HashMap, so the order in which Excel formats are tried is not defined.
            for (Entry<String, SolveDexRawFileConverter> c : excelConverters.entrySet()) {
                try {
                    if (c.getValue().canConvert(inputFile)) {
                        this.formatKey = c.getKey();
                        this.converter = c.getValue();
                        this.options = converter.createOptions();
                        return;
                    }
                } catch (Throwable ex) {
                    errors.put(c.getKey(), ex);
                }
            }

            // Reached only when no format accepted the file; the call always throws.
            throwFormatNotRecognized(errors);
        }
    }

    /**
     * Gathers info for every format key without creating any converter.
     */
    public static Map<String, SolveDexRawFileConverterInfo> getAllFormats(SolveDexRawFileConverterFactory factory) throws Exception {
        if (factory == null) {
            factory = (SolveDexRawFileConverterFactory) Class.forName(DEFAULT_CONVERTER_CLASSNAME).newInstance();
        }
        Set<String> formats = factory.getFormatKeys();
        HashMap<String, SolveDexRawFileConverterInfo> result = new HashMap<>();
        for (String formatKey : formats) {
            SolveDexRawFileConverterInfo info = factory.getInfo(formatKey);
            result.put(formatKey, info);
        }
        return result;
    }

    public void setUnits(boolean value) {
        // Writes into the shared options object that exec later passes to the converter, so it
        // takes effect only if set before exec.
        this.options.metricOrUSCustomary = value;
    }

    public void setNativeOption(String name, String value) {
        this.options.setNative(name, value);
    }

    public SolveDexRawFileConverterOptions getOptions() {
        return options;
    }

    public void fetchRawRecords(Iterable<Long> times, Predicate<TimedObject> receiver) throws Exception {
        this.converter.fetchRawRecords(inputFile, times, receiver);
    }

    /**
     * The converter returns only a file name, which is resolved against tempDir; shouldContinue is
     * passed through unchanged.
     */
    public File exec(Predicate<Object> shouldContinue) throws Exception {
        String fileName = this.converter.convert(inputFile, tempDir, options, shouldContinue);
        return new File(tempDir, fileName);
    }

    private void throwFormatNotRecognized(Map<String, Throwable> otherErrors) throws Exception {
        // A single recorded failure that is an Exception is rethrown as is, keeping its type and
        // message; an Error or several failures fall through to the combined message.
        if (otherErrors.size() == 1) {
            Throwable e = otherErrors.entrySet().iterator().next().getValue();
            if (e instanceof Exception) {
                throw (Exception) e;
            }
        }

        // Each failure is prefixed with an HTML line break, so two failures yield "Try selecting a
        // specific format<br />a: …<br />b: …". With no failures the message is the bare prefix.
        StringBuilder listOfErrors = new StringBuilder();
        for (Entry<String, Throwable> e : otherErrors.entrySet()) {
            listOfErrors.append("<br />");
            listOfErrors.append(e.getKey());
            listOfErrors.append(": ");
            listOfErrors.append(e.getValue().toString());
        }

        throw new Exception("Try selecting a specific format" + listOfErrors.toString());
    }
}
