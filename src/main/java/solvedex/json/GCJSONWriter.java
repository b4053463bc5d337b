/*
 * Streams JSON text into an Appendable and keeps a stack of open elements, so that commas and
 * closing brackets come out in the right order. Callers can open objects and arrays by hand, add
 * named values and end each with closeLast. They can also hand a whole value to writeValue, which
 * recurses through lists, iterators, arrays and maps. Every open or named write pushes one stack
 * entry and every closeLast pops one, so the calls must pair up. The static helpers at the end
 * convert loosely typed values to strings, numbers and booleans.
 */
package solvedex.json;

import solvedex.formats.io.ToJSONValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A simple json string writer. Maintains a stack of open elements so that closeLast() writes the
 * matching closing character.
 */
public class GCJSONWriter {

    /**
     * The val and com entries are never written as containers. Their closer is a space, which
     * closeLast skips, so pushing them only shields nested writes from writeComma.
     */
    public enum JSONElement {

        obj('{', '}'), arr('[', ']'), val(':', ' '), com(',', ' ');
        public final char opener;
        public final char closer;

        JSONElement(char opener, char closer) {
            this.opener = opener;
            this.closer = closer;
        }
    }

    private class StackElement {
        /**
         * Number of children written directly into this entry. writeComma emits a comma only when
         * it is above zero, so the first child gets none.
         */
        public int count;
        private final JSONElement element;
        private StackElement(JSONElement e) {
            element = e;
        }

        public char closer() {
            return element.closer;
        }

        @Override
        public String toString() {
            return element.name() + "[" + count + "]";
        }
    }

    /**
     * The first element is the innermost open element. An empty stack means top level, where
     * writeComma writes nothing.
     */
    private final Deque<StackElement> openStack = new ArrayDeque<>();

    private Appendable _json;

    /**
     * Generic way to write to unspecified stream/string builder/appendable
     */
    public static GCJSONWriter create(Appendable sb) {
        final GCJSONWriter result = new GCJSONWriter();
        // A class such as PrintStream is both an OutputStream and an Appendable. It is wrapped in
        // a writer using the platform default encoding rather than appended to directly.
        if (sb instanceof OutputStream) {
            result._json = new OutputStreamWriter((OutputStream) sb);
        } else
            result._json = sb;
        return result;
    }

    /**
     * Writes to the output stream using the platform default encoding
     */
    public static GCJSONWriter createFromOS(OutputStream out) {
        final GCJSONWriter result = new GCJSONWriter();
        result._json = new OutputStreamWriter(out);
        return result;
    }

    /**
     * Only the stream is closed; the writer wrapper is flushed after the value is written, so
     * nothing is left buffered when the stream closes.
     */
    public static void write(Object data, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            GCJSONWriter writer = createFromOS(out);
            // The stack is empty here, so the top-level value gets no leading comma.
            writer.writeValue(data);
            ((Flushable) writer._json).flush();
            out.flush();
        } finally {
            out.close();
        }
    }

    private GCJSONWriter() {
    }

    public void openObject() {
        writeComma();
        write(JSONElement.obj.opener);
        openStack.addFirst(new StackElement(JSONElement.obj));
    }

    public void openArray() {
        writeComma();
        write(JSONElement.arr.opener);
        openStack.addFirst(new StackElement(JSONElement.arr));
    }

    /**
     * Writes "name":{ as one member of the enclosing object. The name is appended as given, not
     * passed through toJSONString.
     */
    public void openNamedObject(String name) {
        writeComma();
        write('\"');
        write(name);
        write('\"');
        write(JSONElement.val.opener);
        write(JSONElement.obj.opener);
        openStack.addFirst(new StackElement(JSONElement.obj));
    }

    public void openNamedArray(String name) {
        writeComma();
        write('\"');
        write(name);
        write('\"');
        write(JSONElement.val.opener);
        write(JSONElement.arr.opener);
        openStack.addFirst(new StackElement(JSONElement.arr));
    }

    /**
     * Use with care. SImplest case is with simple values.
     * 
     * @param name
     * @param value
     */
    public void write(String name, Object value) {
        writeComma();
        write('\"');
        write(name);
        write('\"');
        write(JSONElement.val.opener);
        // Pushing val gives a map or list inside value a fresh entry with count 0, so its
        // openObject or openArray writes no comma after the colon, e.g. "a":{...}. The finally
        // pops it even if writing fails.
        openStack.addFirst(new StackElement(JSONElement.val));
        try {
            writeValue(value);
        } finally {
            closeLast();
        }
    }

    /**
     * Lists are walked through their iterator. Enums are written by name(), so a toString override
     * is ignored. Anything unmatched is written as its toString, escaped and quoted.
     */
    private void writeValue(Object value) {
        if (value == null)
            write("null");
        else if (value instanceof Number)
            write(value.toString());
        else if (value instanceof Boolean)
            write(value.toString());
        else if (value instanceof List)
            writeArray(((List<?>) value).iterator());
        else if (value instanceof Iterator)
            writeArray((Iterator) value);
        else if (value instanceof double[])
            writeArray((double[]) value);
        else if (value instanceof int[])
            writeArray((int[]) value);
        else if (value instanceof Object[])
            writeArray((Object[]) value);
        else if (value instanceof Map)
            writeMap((Map<String, ? extends Object>) value);
        else if (value instanceof Enum) {
            write('\"');
            write(ToJSONValue.toJSONString(((Enum) value).name()));
            write('\"');
        } else {
            write('\"');
            write(ToJSONValue.toJSONString(value.toString()));
            write('\"');
        }
    }

    /**
     * Delegates to ToJSONValue.toJSONString
     */
    public static String toJSONString(String value) {
        return ToJSONValue.toJSONString(value);
    }

    public void writeMap(final Map<String, ? extends Object> m) {
        // Each entry goes through write(name, value), whose writeComma counts against this
        // object's entry. That gives {"a":1,"b":2}: no comma before the first key and one before
        // each later key.
        openObject();
        try {
            for (final Map.Entry<String, ? extends Object> e : m.entrySet())
                write(e.getKey(), e.getValue());
        } finally {
            closeLast();
        }
    }

    public void writeArray(Iterator<? extends Object> data) {
        openArray();
        int i = 0;
        try {
            while (data.hasNext()) {
                // From the second element on, the comma is written here and a com entry is pushed.
                // A nested object or array then checks com (count 0) rather than the array, and
                // does not add a second comma.
                if (i > 0) {
                    write(JSONElement.com.opener);
                    openStack.addFirst(new StackElement(JSONElement.com));
                    try {
                        writeValue(data.next());
                    } finally {
                        closeLast();
                    }
                } else
                    writeValue(data.next());
                i++;
            }
        } finally {
            closeLast();
        }
    }

    /**
     * Writes only the literal null, with no separator and no stack change. Any comma before it is
     * up to the caller.
     */
    public void writeArrayNullElement() {
        writeValue(null);
    }

    public void writeArray(Object[] data) {
        openArray();
        int i = 0;
        try {
            for (; i < data.length; i++) {
                if (i > 0) {
                    write(JSONElement.com.opener);
                    openStack.addFirst(new StackElement(JSONElement.com));
                    try {
                        writeValue(data[i]);
                    } finally {
                        closeLast();
                    }
                } else
                    writeValue(data[i]);
            }
        } finally {
            closeLast();
        }
    }

    public void writeArray(int[] data) {
        // Boxing each int to Integer lets writeValue treat it as a Number, so {1,2} gives [1,2]
        // through the Object[] path.
        Object[] arr = new Object[data.length];
        for (int i = 0; i < arr.length; i++)
            arr[i] = data[i];
        writeArray(arr);
    }

    public void writeArray(double[] data) {
        openArray();
        int i = 0;
        try {
            for (; i < data.length; i++) {
                if (i > 0) {
                    write(JSONElement.com.opener);
                    openStack.addFirst(new StackElement(JSONElement.com));
                    try {
                        // Each double is boxed and written by Double.toString, e.g. 2.0 gives 2.0
                        // and 1e-7 gives 1.0E-7.
                        writeValue(data[i]);
                    } finally {
                        closeLast();
                    }
                } else {
                    writeValue(data[i]);
                }
            }
        } finally {
            closeLast();
        }
    }

    public void closeLast() {
        // ArrayDeque.removeFirst throws NoSuchElementException when nothing is open, so each
        // closeLast must match an earlier open or named write.
        final char c = openStack.removeFirst().closer();
        if (c != ' ')
            write(c);
        // Flushing after every close pushes text buffered in an OutputStreamWriter to the stream.
        // A StringBuilder is not Flushable and is left alone.
        if (_json instanceof Flushable) {
            Flushable f = (Flushable) _json;
            try {
                f.flush();
            } catch (IOException e) {
                onError(e);
            }
        }
    }

    /**
     * Applies only to elements entered through openObject, openArray, the named opens and
     * write(name, value). Bare scalars inside arrays are separated by the com logic instead.
     */
    private void writeComma() {
        if (openStack.size() == 0)
            return;
        if (openStack.peekFirst().count > 0)
            write(',');
        openStack.peekFirst().count++;
    }

    private void write(char value) {
        try {
            _json.append(value);
        } catch (IOException e) {
            onError(e);
        }
    }

    private void write(String value) {
        try {
            _json.append(value);
        } catch (IOException e) {
            onError(e);
        }
    }

    private void onError(Exception e) {

    }

    /**
     * Write a String already prepared for JSON. This can be faster if the String has already been
     * converted to JSON format
     * 
     * @param value
     * @throws IOException
     */
    public void writeRaw(StringBuilder value) throws IOException {
        // Appends straight to the output, bypassing the stack and comma handling, and lets
        // IOException reach the caller instead of onError.
        _json.append(value);
    }

    /**
     * @return defaultValue when obj is null
     */
    public static String toString(Object obj, String defaultValue) {
        return obj != null ? obj.toString() : defaultValue;
    }

    /**
     * @return 0 when obj is null
     */
    public static int toInt(Object obj) {
        // Text that is not an integer, such as "1.5", throws NumberFormatException.
        return obj != null ? Integer.parseInt(obj.toString()) : 0;
    }

    public static long toLong(Object obj) {
        // There is no null check here, so a null obj fails in toString rather than giving a
        // default.
        return Long.parseLong(obj.toString());
    }

    /**
     * @return defaultValue when no valid value
     */
    public static long toLong(Object obj, long defaultValue) {
        try {
            // Both null and unparsable text such as "12x" end up as defaultValue.
            return obj != null ? Long.parseLong(obj.toString()) : defaultValue;
        } catch (Exception ex) {

        }
        return defaultValue;
    }

    /**
     * @return 0 when obj is null
     */
    public static double toDouble(Object obj) {
        return obj != null ? Double.parseDouble(obj.toString()) : 0;
    }

    public static Boolean toBoolean(Object obj, boolean defaultValue) {
        // Boolean.parseBoolean gives true only for "true" in any letter case; "yes" or "1" give
        // false.
        return obj != null ? Boolean.parseBoolean(obj.toString()) : defaultValue;
    }

}
