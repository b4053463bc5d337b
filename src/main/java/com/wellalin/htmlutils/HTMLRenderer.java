/*
 * Turns a tree of HTMLObject values into HTML markup written through an XMLWriter, and turns
 * HTMLTable values into CSV through HTMLRenderer_TableCSV. The public render and toString entry
 * points wrap a File or Writer in an XMLWriter, reusing the writer when it already is one, then
 * hand each object to renderXML. renderXML asks lookupDelegate for a per-type HTMLRendererDelegate
 * and flushes after it. Delegates fill attribute maps from the object's getters, use
 * HTMLStyleConverter to turn style objects into inline "key:value; " strings, and call renderXML
 * again for nested objects such as form contents, cell values, button labels and anchor bodies.
 * Three delegates are static fields shared by every call; the others are built anew on each
 * lookup.
 */
package com.wellalin.htmlutils;

import com.ixnovia.io.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Renders HTML objects as a stream into a writer or file.
 * 
 *
 */
public class HTMLRenderer {

    /**
     * Given a list of HTMLObjects and a file object this will write the objects to the file as a series
     * of nested HTML tags.
     * 
     * @param f
     * @param object
     * @throws IOException
     */
    public static void render(File f, List<? extends HTMLObject> object) throws IOException {
        // The file is written through a FileWriter, so the platform default charset applies; pw is
        // closed in the finally block on both normal and exceptional exit from render.
        XMLWriter pw = new XMLWriter(new FileWriter(f));
        try {
            render(pw, object);
        } finally {
            pw.close();
        }
    }

    /**
     * Given a list of HTMLObjects and a writer this will write the objects to the writer as a series
     * of nested HTML tags.
     * 
     * @param pw
     * @param objects
     */
    public static void render(Writer pw, List<? extends HTMLObject> objects) {
        // An XMLWriter passed in is used directly rather than wrapped again, so callers that
        // already hold one keep writing to that instance.
        XMLWriter out = pw instanceof XMLWriter ? (XMLWriter) pw : new XMLWriter(pw);
        // render all style objects first
        for (int i = 0; i < objects.size(); i++) {
            // First of two passes over the list: only HTMLStyleTag entries are rendered here, in
            // list order, so style blocks always come before other content. For example [table,
            // style, anchor] is written as style, table, anchor.
            HTMLObject o = objects.get(i);
            if (o instanceof HTMLStyleTag) {
                renderXML(out, o);
            }
        }
        // now render all objects
        for (int i = 0; i < objects.size(); i++) {
            // Second pass renders every non-style object in its original order; the instanceof
            // test keeps style tags from being written twice.
            HTMLObject o = objects.get(i);
            // skip these since they are already rendered
            if (!(o instanceof HTMLStyleTag)) {
                renderXML(out, o);
            }
        }
    }

    /**
     * Given an object stream containing rows, this routine renders them as table rows in a print Writer.
     * NOTE: It does not render a table, just the rows within the table.
     * 
     * @param pw
     * @param rows
     */
    public static void renderTableRows(Writer pw, Iterable<HTMLTableRow> rows) {
        // One row renderer serves every row, and passing true makes every cell a td; a null row in
        // the iterable is skipped by renderRow.
        HTMLTableRowRenderer delegate = new HTMLTableRowRenderer();
        XMLWriter xml = pw instanceof XMLWriter ? (XMLWriter) pw : new XMLWriter(pw);
        for (HTMLTableRow row : rows) {
            delegate.renderRow(xml, row, true);
        }
    }

    /**
     * Render a single object.
     * 
     * @param f
     * @param object
     * @throws IOException
     */
    public static void render(File f, HTMLObject object) throws IOException {
        // PrintWriter(File) creates or truncates the file and throws FileNotFoundException, an
        // IOException, when it cannot be opened; the call below resolves to the single-object
        // Writer overload.
        PrintWriter pw = new PrintWriter(f);
        try {
            render(pw, object);
        } finally {
            pw.close();
        }
    }

    /**
     * Render this object into a HTML string.
     * 
     * @param object
     * @return
     */
    public static String toString(HTMLObject object) {
        // Bytes are collected in memory and decoded by bos.toString() with the platform default
        // charset.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(bos);
        try {
            render(pw, object);
            return bos.toString();
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so the empty catch exists only
                // because close declares IOException.
                bos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Render an object out into an XML output.
     *
     * @param out
     * @param object
     */
    public static void renderXML(XMLWriter out, HTMLObject object) {
        // A null object matches no delegate, so it falls through to the comment branch and is
        // written as "Unknown HTML Object: null".
        HTMLRendererDelegate delegate = lookupDelegate(object);
        if (delegate != null) {
            delegate.render(out, object);
        } else {
            // Unknown types still leave a trace in the output as an XML comment built from the
            // object's toString, instead of throwing.
            out.writeComment("Unknown HTML Object: " + object);
        }
        // The flush runs after every object, including each nested object that a delegate sends
        // back through renderXML.
        out.flush();
    }


    /**
     * Render an object as an actual HTML print stream.
     * 
     * @param w
     * @param object
     */
    public static void render(Writer w, HTMLObject object) {
        // Same wrapping rule as the list overload; no style-first ordering is needed because only
        // one object is rendered.
        XMLWriter xml = w instanceof XMLWriter ? (XMLWriter) w : new XMLWriter(w);
        renderXML(xml, object);
	}

    /**
     * Render a table as a CSV into a file
     * 
     * @param f
     * @param table
     * @param encloseTextInQuotes
     * @throws IOException
     */
    public static void renderTableAsCSV(File f, HTMLTable table, boolean encloseTextInQuotes) throws IOException {
        // CSV written to a file never gets section breaks; the PrintWriter is closed in finally
        // even if rendering throws.
        PrintWriter out = new PrintWriter(f);
        try {
            renderTableAsCSV(out, table, encloseTextInQuotes, false);
        } finally {
            out.close();
        }
    }

    public static void renderTableAsCSV(PrintWriter out, HTMLTable table, boolean encloseTextInQuotes,
            boolean addBreakBetweenSections) {
        // A fresh HTMLRenderer_TableCSV is built per call, so the two option values set on it here
        // do not carry over to any other call.
        HTMLRenderer_TableCSV r = new HTMLRenderer_TableCSV(out);
        r.options.encloseTextInQuotes = encloseTextInQuotes;
        r.options.addBreakBetweenSections = addBreakBetweenSections;
        r.render(table, true, true);
    }

    /**
     * All tables share one renderer and one output, so their CSV follows one another in list
     * order. Entries that are not HTMLTable are skipped without a trace, encloseTextInQuotes is
     * not set here, and an empty list still leaves an empty file because the PrintWriter creates
     * it before the loop.
     */
    public static void renderTablesAsCSV(File f, List<HTMLObject> tables) throws IOException {
        PrintWriter out = new PrintWriter(f);
        try {
            HTMLRenderer_TableCSV r = new HTMLRenderer_TableCSV(out);
            r.options.addBreakBetweenSections = false;
            for ( HTMLObject table : tables ) {
                if ( table instanceof HTMLTable ) {
                    r.render((HTMLTable) table, true, true);
                }
            }
        } finally {
            out.close();
        }
    }
    
    
    //
    // Here is the implementation code for the various objects.
    //

    private static HTMLAnchorRenderer anchorRenderer = new HTMLAnchorRenderer();
    /**
     * The anchor, edit-field and table delegates are single static instances shared by every
     * render call; they hold only converters and a row renderer, with no per-call state in the
     * code shown.
     */
    private static HTMLEditFieldRenderer editRenderer = new HTMLEditFieldRenderer();
    private static HTMLTableRenderer tableRenderer = new HTMLTableRenderer();

    /**
     * Delegate used to write out objects to HTML.
     * 
     *
     */
    public static interface HTMLRendererDelegate {
        /**
         * Every implementation casts o to its own type, so a delegate must only receive objects of
         * the type lookupDelegate paired it with, or a ClassCastException follows.
         */
        public void render(XMLWriter out, HTMLObject o);
    }

    
    /**
     * Return the delegate for the correct renderer for this object
     * 
     * @param object
     * @return
     */
    public static HTMLRendererDelegate lookupDelegate(HTMLObject object) {
        // Tests run top to bottom and the first match wins, so an object that is an instance of
        // two listed types gets the earlier delegate, and a new type that subclasses a listed one
        // must be tested above it. Only anchor, table and input return shared instances; every
        // other branch constructs a new delegate on each call.
        if (object instanceof HTMLAnchor) {
            return anchorRenderer;
        } else if (object instanceof HTMLTableRow) {
            return new HTMLTableRowRenderer();
        } else if (object instanceof HTMLTable) {
            return tableRenderer;
        } else if (object instanceof HTMLForm) {
            return new HTMLFormRenderer();
        } else if (object instanceof HTMLVideo) {
            return new HTMLVideoRenderer();
        } else if (object instanceof HTMLImage) {
            return new HTMLImageRenderer();
        } else if (object instanceof HTMLStyleTag) {
            return new HTMLStyleTagRenderer();
        } else if (object instanceof HTMLInput) {
            return editRenderer;
        } else if (object instanceof HTMLTextArea) {
            return new HTMLTextAreaRenderer();
        } else if (object instanceof HTMLIFrame) {
            return new HTMLIFrameRenderer();
        } else if (object instanceof HTMLSelect) {
            return new HTMLSelectRenderer();
        } else if (object instanceof HTMLScriptlet) {
            return new HTMLScriptletRenderer();
        } else if (object instanceof HTMLObjectList) {
            return new HTMLObjectListRenderer();
        } else if (object instanceof HTMLList) {
            return new HTMLListRenderer();
        } else if (object instanceof HTMLCanvas) {
            return new HTMLCanvasRenderer();
        } else if (object instanceof HTMLText) {
            return new HTMLTextRenderer();
        } else {
            // Null is returned for any unlisted type and for a null object; renderXML turns that
            // into a comment.
            return null;
        }
    }

    /**
     * Add the actions into the property list.
     * 
     *
     */
    static class ScriptActionPropertyAdder {
        /**
         * All renderers copy script actions into the attribute map through this one method; since
         * the same map also takes ordinary attributes, whichever put for a key comes later wins.
         */
        public static void add(ScriptActions actions, Map<String, String> props) {
            actions.addToProperties(props);
        }
    }

    /**
     * Converts style properties into a format that can be put into an HTML tag.
     * 
     *
     */
    static class HTMLStyleConverter {

        /**
         * Suffix handed to the int overload of addStyleElement for pixel values, e.g. 12 becomes
         * "12px".
         */
        private static String PIXELS = "px";

        /**
         * Inside the switch, PIXELS and PERCENT are CSS_Base.UNITS constants, not the String field
         * above. Any other unit yields "", so a width of 3 in such a unit is written as "3"; units
         * must not be null, because switching on a null enum throws NullPointerException.
         */
        private String getUnits(CSS_Base.UNITS units) {
            switch (units) {
                case PIXELS:
                    return "px";
                case PERCENT:
                    return "%";
                default:
                    return "";
            }
        }

        /**
         * Nothing is added when the style is unmodified; otherwise each string property is added
         * only if non-null and font-size only if non-negative.
         */
        public void addFontStyleProperties(Map<String, String> result, CSSFontStyle style) {
            if (!style.modified()) {
                return;
            }
            addStyleElement(result, "font-family", style.fontFamily());
            // A size of 14 becomes "font-size":"14px"; a negative size is dropped by
            // addStyleElement.
            addStyleElement(result, "font-size", style.fontSizePx(), PIXELS);
            addStyleElement(result, "font-style", style.fontStyle());
            addStyleElement(result, "font-variant", style.fontVariant());
            addStyleElement(result, "font-weight", style.fontWeight());
        }

        
        /**
         * Width and height carry their own units, e.g. width 50 with PERCENT gives "width":"50%".
         * Padding and margin are expanded per side in pixels.
         */
        private void addBoxStyleProperties(Map<String, String> result, CSSBoxStyle boxStyle) {
            if (boxStyle.modified()) {
                if (boxStyle.hasWidth()) {
                    addStyleElement(result, "width", boxStyle.width(), getUnits(boxStyle.getWidthUnits()));
                }
                if (boxStyle.hasHeight()) {
                    addStyleElement(result, "height", boxStyle.height(), getUnits(boxStyle.getHeightUnits()));
                }
                set4Sides(result, boxStyle.paddingPx(), "padding", "", PIXELS);
                set4Sides(result, boxStyle.marginPx(), "margin", "", PIXELS);
                // A non-null overflow shorthand wins, and overflow-x and overflow-y are then
                // ignored even if set.
                if ( boxStyle.getOverflow() != null ) {
                    addStyleElement(result, "overflow", boxStyle.getOverflow());
                } else {
                    if ( boxStyle.getOverflowX() != null ) {
                        addStyleElement(result, "overflow-x", boxStyle.getOverflowX());
                    }
                    if ( boxStyle.getOverflowY() != null ) {
                        addStyleElement(result, "overflow-y", boxStyle.getOverflowY());
                    }
                }
            }
            // Border properties are added even when the box style is unmodified, because this call
            // sits outside the modified check; the border style applies its own check instead.
            addBorderStyleProperties(result, boxStyle.borderStyle);
        }

        /**
         * Side widths become keys such as "border-top-width". Because the int overload also drops
         * negatives, a border spacing of -1 or any other negative value is never written.
         */
        private void addBorderStyleProperties(Map<String, String> result, CSSBorderStyle borderStyle) {
            if (!borderStyle.modified()) {
                return;
            }
            set4Sides(result, borderStyle.borderWidth(), "border", "-width", PIXELS);
            addStyleElement(result, "border-color", borderStyle.borderColor());
            addStyleElement(result, "border-style", borderStyle.borderStyle());
            if (borderStyle.borderSpacing() != -1) {
                addStyleElement(result, "border-spacing", borderStyle.borderSpacing(), PIXELS);
            }
            if (borderStyle.borderCollapse() != null) {
                addStyleElement(result, "border-collapse", borderStyle.borderCollapse());
            }
        }

        /**
         * Cursor, display and visibility depend on the image style being modified, but the nested
         * box style is always processed.
         */
        private void addImageStyleProperties(Map<String, String> result, CSSImageStyle imgStyle) {
            if (imgStyle.modified()) {
                addStyleElement(result, "cursor", imgStyle.cursor());
                addStyleElement(result, "display", imgStyle.display());
                addStyleElement(result, "visibility", imgStyle.visibility());
            }
            addBoxStyleProperties(result, imgStyle.boxStyle);
        }

        public void addBackgroundStyleProperties(Map<String, String> result, CSSBackgroundStyle bgStyle) {
            if (!bgStyle.modified()) {
                return;
            }
            addStyleElement(result, "background-color", bgStyle.backgroundColor());
            addStyleElement(result, "background-attachment", bgStyle.backgroundAttachment());
            addStyleElement(result, "background-image", bgStyle.backgroundImage());
            addStyleElement(result, "background-position", bgStyle.backgroundPosition());
            addStyleElement(result, "background-repeat", bgStyle.backgroundRepeat());
        }

        /**
         * Skipped entirely when unmodified. text-indent and word-spacing get px, while
         * letter-spacing is passed as a string unchanged.
         */
        private void addTextStyleProperties(Map<String, String> result, CSSTextStyle textStyle) {
            if (!textStyle.modified()) {
                return;
            }
            addStyleElement(result, "color", textStyle.color());
            addStyleElement(result, "direction", textStyle.direction());
            addStyleElement(result, "letter-spacing", textStyle.letterSpacing());
            addStyleElement(result, "text-align", textStyle.textAlign());
            addStyleElement(result, "text-decoration", textStyle.textDecoration());
            addStyleElement(result, "text-indent", textStyle.textIndent(), PIXELS);
            addStyleElement(result, "text-shadow", textStyle.textShadow());
            addStyleElement(result, "text-transform", textStyle.textTransform());
            addStyleElement(result, "vertical-align", textStyle.verticalAlign());
            addStyleElement(result, "white-space", textStyle.whiteSpace());
            addStyleElement(result, "word-spacing", textStyle.wordSpacing(), PIXELS);
            // line-height gets no unit suffix, so a value of 2 is written as "2", a multiplier
            // rather than pixels.
            addStyleElement(result, "line-height", textStyle.lineHeight(), "");
        }

        /**
         * Unlike the other groups there is no modified check here; each string is still dropped
         * when null.
         */
        private void addGeneralStyleProperties(Map<String, String> result, CSSGeneralStyle generalStyle) {
            addStyleElement(result, "cursor", generalStyle.cursor());
            addStyleElement(result, "table-layout", generalStyle.tableLayout());
            addStyleElement(result, "display", generalStyle.display());
            addStyleElement(result, "visibility", generalStyle.visibility());
            addStyleElement(result, "position", generalStyle.position());
            // top and left are written only when non-zero and, through addStyleElement,
            // non-negative: 0 and -5 are both omitted, 10 becomes "10px".
            if ( generalStyle.getTopPx() != 0 ) {
                addStyleElement(result, "top", generalStyle.getTopPx(), PIXELS);
            }
            if ( generalStyle.getLeftPx() != 0 ) {
                addStyleElement(result, "left", generalStyle.getLeftPx(), PIXELS);
            }
        }

        /**
         * box holds top, right, bottom, left at indexes 0 to 3 and needs at least four entries; a
         * negative side is unset. For example margin {0,-1,4,-1} gives "margin-top":"0px" and
         * "margin-bottom":"4px". A null textRight is treated as "".
         */
        private void set4Sides(Map<String, String> result, int[] box, String textLeft, String textRight, String UNITS) {
            if (box[0] > -1) {
                addStyleElement(result, textLeft + "-top" + (textRight != null ? textRight : ""), box[0], UNITS);
            }
            if (box[1] > -1) {
                addStyleElement(result, textLeft + "-right" + (textRight != null ? textRight : ""), box[1], UNITS);
            }
            if (box[2] > -1) {
                addStyleElement(result, textLeft + "-bottom" + (textRight != null ? textRight : ""), box[2], UNITS);
            }
            if (box[3] > -1) {
                addStyleElement(result, textLeft + "-left" + (textRight != null ? textRight : ""), box[3], UNITS);
            }
        }

        /**
         * A null value adds no key, so unset properties never appear; a second put for the same
         * name replaces the first.
         */
        private void addStyleElement(Map<String, String> result, String name, String value) {
            if (value == null) {
                return;
            }
            result.put(name, value);
        }

        /**
         * Negative numbers mean unset and are skipped, but 0 is written, e.g. "0px".
         */
        private void addStyleElement(Map<String, String> result, String name, int value, String units) {
            if (value < 0) {
                return;
            }
            result.put(name, Integer.toString(value) + units);
        }

        /**
         * Builds a HashMap, so the order of properties in the final inline string is not fixed.
         * Checks run in order and the first match wins; an unrecognised type, or null, yields
         * null.
         */
        private Map<String, String> toProperties(Object css) {
            HashMap<String, String> result = new HashMap<String, String>();
            // HTMLTableStyle combines box, font, background, text and general groups, all merged
            // into the same map.
            if (css instanceof HTMLTableStyle) {
                HTMLTableStyle style = (HTMLTableStyle) css;
                addBoxStyleProperties(result, style.boxStyle);
                addFontStyleProperties(result, style.fontStyle);
                addBackgroundStyleProperties(result, style.backgroundStyle);
                addTextStyleProperties(result, style.textStyle);
                addGeneralStyleProperties(result, style.generalStyle);
            } else if (css instanceof CSSImageStyle) {
                addImageStyleProperties(result, (CSSImageStyle) css);
            } else if (css instanceof CSSBoxStyle) {
                addBoxStyleProperties(result, (CSSBoxStyle) css);
            } else if (css instanceof CSSFontStyle) {
                addFontStyleProperties(result, (CSSFontStyle) css);
            } else if (css instanceof CSSBackgroundStyle) {
                addBackgroundStyleProperties(result, (CSSBackgroundStyle) css);
            } else if (css instanceof CSSTextStyle) {
                addTextStyleProperties(result, (CSSTextStyle) css);
            } else if (css instanceof CSSBorderStyle) {
                addBorderStyleProperties(result, (CSSBorderStyle) css);
            } else if (css instanceof CSSGeneralStyle) {
                addGeneralStyleProperties(result, (CSSGeneralStyle) css);
            } else {
                // Null here makes both toInlineStyleString overloads return null, which callers
                // read as "no style attribute".
                return null;
            }
            return result;
        }

        /**
         * Chosen when the argument's static type is not CSS_Base or a Map; behaves the same as the
         * CSS_Base overload.
         */
        public String toInlineStyleString(Object style) {
            Map<String, String> styleProps = toProperties(style);
            if (styleProps == null)
                return null;
            return toInlineStyleString(styleProps);
        }

        /**
         * Selected at compile time when the argument is typed as CSS_Base; it takes the same path
         * through toProperties.
         */
        public String toInlineStyleString(CSS_Base style) {
            Map<String, String> styleProps = toProperties(style);
            if (styleProps == null)
                return null;
            return toInlineStyleString(styleProps);
        }

        /**
         * Returns the properties as a string in the form "key:value; "
         * 
         * @param props
         * @return
         */
        public String toInlineStyleString(Map<String, String> props) {
            // An empty map returns null instead of "", so callers can skip the style attribute
            // altogether.
            if (props.size() == 0) {
                return null;
            }
            Iterator<Map.Entry<String, String>> it = props.entrySet().iterator();
            return toInlineStyleString(it);
        }

        /**
         * Unlike the Map overload, an empty iterator gives "" rather than null. For {color=red,
         * width=10px} the result is "color:red; width:10px; " in the map's iteration order, always
         * ending with "; ".
         */
        public String toInlineStyleString(Iterator<Map.Entry<String, String>> it) {
            StringBuilder result = new StringBuilder();
            while (it.hasNext()) {
                Map.Entry<String, String> e = it.next();
                result.append(e.getKey());
                result.append(':');
                result.append(e.getValue());
                result.append("; ");
            }
            return result.toString();
        }
    }


    /**
     * Base renderer used for delegates for renderers.
     * 
     *
     */
    private static class HTMLTableObjectBaseRenderer {

        /**
         * Shared by the table and row renderers; the converter keeps no state between calls.
         */
        private HTMLStyleConverter styleConverter = new HTMLStyleConverter();

        /**
         * Attributes go in as id, class, title, actions, then style, so a style computed last
         * replaces any "style" key that the actions put in.
         */
        protected void addStandardTableAttributes(HTMLObject htmlObject, Map<String, String> props) {
            if (htmlObject.getId() != null) {
                props.put("id", htmlObject.getId());
            }
            if (htmlObject.hasStyleClass()) {
                props.put("class", htmlObject.getStyleClass());
            }
            if (htmlObject.getTitle() != null) {
                props.put("title", htmlObject.getTitle());
            }
            if (htmlObject.hasActions()) {
                ScriptActionPropertyAdder.add(htmlObject.getActions(), props);
            }
            addStyle(props, htmlObject);
        }

        /**
         * Nothing is added when the object reports no style, or when the converter returns null
         * for an unknown style type or an empty property set.
         */
        protected void addStyle(Map<String, String> result, HTMLObject htmlObject) {
            if (!htmlObject.hasStyle()) {
                return;
            }
            String style = styleConverter.toInlineStyleString(htmlObject.getStyle());
            if (style == null) {
                return;
            }
            result.put("style", style);
        }

    }

    /**
     * Form rendering.
     * 
     *
     */
    private static class HTMLFormRenderer implements HTMLRendererDelegate {

        @Override
        public void render(XMLWriter out, HTMLObject obj) {
            render(out, (HTMLForm) obj);
        }

        /**
         * Output order is the form open tag, one hidden input per hidden field, the inner object,
         * then the close tag. The form gets no style attribute from this code.
         */
        public void render(XMLWriter out, HTMLForm form) {
            HashMap<String, String> props = new HashMap<String, String>();
            addFormAttributes(form, props);
            out.writeOpenTag("form", props);

            // Hidden fields follow the iteration order of the map that getHiddenFields returns.
            Iterator<Map.Entry<String, String>> it = form.getHiddenFields().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> e = it.next();
                HTMLInput inp = HTMLInput.newHidden(e.getKey(), e.getValue());
                editRenderer.render(out, inp);
            }

            // The inner object goes back through renderXML, so any supported type, including a
            // table or object list, can fill the form.
            if (form.innerObject != null) {
                renderXML(out, form.innerObject);
            }

            out.writeCloseTag("form");
        }

        /**
         * Actions are added first, so an id, class, action or other attribute with the same name
         * set below replaces them.
         */
        private void addFormAttributes(HTMLForm form, Map<String, String> props) {
            ScriptActionPropertyAdder.add(form.getActions(), props);

            if (form.getId() != null) {
                props.put("id", form.getId());
            }
            if (form.hasStyleClass()) {
                props.put("class", form.getStyleClass());
            }
            if (form.getAction() != null) {
                props.put("action", form.getAction());
            }
            if (form.getMethod() != null) {
                props.put("method", form.getMethod());
            }
            if (form.getName() != null) {
                props.put("name", form.getName());
            }
            if (form.getEnctype() != null) {
                props.put("enctype", form.getEnctype().toString());
            }
            if (form.getTitle() != null) {
                props.put("title", form.getTitle());
            }
            if (form.getTarget() != null) {
                props.put("target", form.getTarget());
            }
            if (form.getAcceptCharset() != null) {
                props.put("accept-charset", form.getAcceptCharset());
            }
        }

    }

    /**
     * Table rendering.
     * 
     *
     */
    private static class HTMLTableRenderer extends HTMLTableObjectBaseRenderer implements HTMLRendererDelegate {

        /**
         * Each table renderer owns one row renderer; because tableRenderer is static, every table
         * uses the same pair.
         */
        private HTMLTableRowRenderer rowRenderer = new HTMLTableRowRenderer();

        @Override
        public void render(XMLWriter pw, HTMLObject table) {
            render(pw, (HTMLTable) table);
        }

        /**
         * Sections are written as caption, thead, tfoot, then the body rows. Header rows use th
         * cells, while footer and body rows use td.
         */
        public void render(XMLWriter out, HTMLTable table) {
            HashMap<String, String> tableProps = new HashMap<String, String>();
            addStandardTableAttributes(table, tableProps);
            out.writeOpenTag("table", tableProps);

            // The caption gets id, class, actions and a side; the side is written directly as
            // "caption-side: X" rather than going through the style converter.
            if (table.hasCaption()) {
                HashMap<String, String> p = new HashMap<String, String>();
                if (table.getCaption().getId() != null) {
                    p.put("id", table.getCaption().getId());
                }
                if (table.getCaption().hasStyleClass()) {
                    p.put("class", table.getCaption().getStyleClass());
                }
                if (table.getCaption().hasSide()) {
                    // If the caption's actions also set "style", they replace this value, since
                    // they are added afterwards.
                    p.put("style", "caption-side: " + table.getCaption().getSide());
                }
                if (table.getCaption().hasActions()) {
                    ScriptActionPropertyAdder.add(table.getCaption().getActions(), p);
                }
                out.writeTag("caption", p, table.getCaption().text);
            }

            // thead carries only an id; with no id, p stays null and the tag is opened without an
            // attribute map.
            if (table.hasHeader()) {
                HashMap<String, String> p = null;
                if (table.getHeaderObject().getId() != null) {
                    p = new HashMap<String, String>();
                    p.put("id", table.getHeaderObject().getId());
                }
                out.writeOpenTag("thead", p);
                for (int row = 0; row < table.numberOfHeaderRows(); row++) {
                    HTMLTableRow tr = table.getHeaderRow(row);
                    rowRenderer.renderRow(out, tr, false);
                }
                out.writeCloseTag("thead");
            }

            // The footer is written before the body rows, and its rows use td cells.
            if (table.hasFooter()) {
                HashMap<String, String> p = null;
                if (table.getFooterObject().getId() != null) {
                    p = new HashMap<String, String>();
                    p.put("id", table.getFooterObject().getId());
                }
                out.writeOpenTag("tfoot", p);
                for (int row = 0; row < table.numberOfFooterRows(); row++) {
                    HTMLTableRow tr = table.getFooterRow(row);
                    rowRenderer.renderRow(out, tr, true);
                }
                out.writeCloseTag("tfoot");
            }

            // A tbody wrapper appears only when a header or footer exists. Its standard attributes
            // are added only if the body has an id, so a body with a class but no id still gives a
            // plain tbody tag.
            if (table.hasHeader() || table.hasFooter()) {
                HashMap<String, String> p = null;
                if (table.getBodyObject().getId() != null) {
                    p = new HashMap<String, String>();
                    addStandardTableAttributes(table.getBodyObject(), p);
                }
                out.writeOpenTag("tbody", p);
            }

            // With neither header nor footer, body rows sit directly inside the table tag.
            for (int row = 0; row < table.numberOfBodyRows(); row++) {
                HTMLTableRow tr = table.getBodyRow(row);
                rowRenderer.renderRow(out, tr, true);
            }

            if (table.hasHeader() || table.hasFooter()) {
                out.writeCloseTag("tbody");
            }
            out.writeCloseTag("table");
        }
    }

    /**
     * Single table row rendering.
     * 
     *
     */
    public static class HTMLTableRowRenderer extends HTMLTableObjectBaseRenderer implements HTMLRendererDelegate {

        @Override
        public void render(XMLWriter out, HTMLObject obj) {
            renderRow(out, (HTMLTableRow) obj, true);
        }

        /**
         * TdOrTh true gives td cells and false gives th cells; a null row writes nothing at all,
         * not even an empty tr.
         */
        public void renderRow(XMLWriter out, HTMLTableRow tr, boolean TdOrTh) {
            if (tr == null)
                return;
            String tag = TdOrTh ? "td" : "th";

            HashMap<String, String> trProps = new HashMap<String, String>();
            addStandardTableAttributes(tr, trProps);
            out.writeOpenTag("tr", trProps);
            for (int col = 0; col < tr.numberOfColumns(); col++) {
                HTMLTableCell td = tr.getCell(col);
                // A cell with a column span of 0 or less gets no tag. For a three-cell row with
                // spans 2, 0, 1 the output is two cells, the first with colspan="2".
                if (td.colSpan() <= 0) {
                    continue;
                }

                HashMap<String, String> tdProps = new HashMap<String, String>();
                addStandardTableAttributes(td, tdProps);
                // colspan and rowspan are written only above 1, since 1 is the HTML default.
                if (td.colSpan() > 1) {
                    tdProps.put("colspan", Integer.toString(td.colSpan()));
                }
                if (td.rowSpan() > 1) {
                    tdProps.put("rowspan", Integer.toString(td.rowSpan()));
                }
                out.writeOpenTag(tag, tdProps);
                // A cell holding an HTMLObject is rendered recursively through renderXML;
                // otherwise its string form is written, and a null string leaves the cell empty.
                if (td.containsHTMLObject()) {
                    renderXML(out, td.getValueObject());
                } else {
                    String t = td.getValueAsString();
                    if (t != null) {
                        // written as-is, without escaping
                        out.writeNoFilter(t);
                    }
                }
                out.writeCloseTag(tag);
            }
            out.writeCloseTag("tr");
        }
    }

    /**
     * Style tag rendering.
     * 
     *
     */
    private static class HTMLStyleTagRenderer implements HTMLRendererDelegate {

        @Override
        public void render(XMLWriter out, HTMLObject obj) {
            renderStyle(out, (HTMLStyleTag) obj);
        }

        /**
         * Writes a style block with one rule per fragment, each built as the fragment id, " {",
         * its property line, one line per attached CSS object, then " }". For fragment "h1" with
         * color red the text is "h1 {", "color:red; ", " }".
         */
        public void renderStyle(XMLWriter out, HTMLStyleTag styles) {
            HTMLStyleConverter converter = new HTMLStyleConverter();

            out.writeOpenTag("style");
            out.println();
            Iterator<HTMLStyleTag.CSSFragment> it = styles.iterator();
            while (it.hasNext()) {
                HTMLStyleTag.CSSFragment fragment = it.next();
                // The fragment id is printed as the selector; the converter output beneath
                // supplies the declarations.
                out.print(fragment.getId());
                out.println(" {");
                String props = converter.toInlineStyleString(fragment.properties());
                if (props != null) {
                    out.println(props);
                }

                // Each CSS object converts separately, and one that yields null, being an unknown
                // type or empty, adds no line.
                Iterator<CSS_Base> css_objects = fragment.objects();
                while (css_objects.hasNext()) {
                    props = converter.toInlineStyleString(css_objects.next());
                    if (props != null) {
                        out.println(props);
                    }
                }
                out.println(" }");
            }
            out.writeCloseTag("style");
        }
    }

    /**
     * Image tag rendering.
     * 
     *
     */
    private static class HTMLImageRenderer implements HTMLRendererDelegate {

        /**
         * Image rendering does not extend the table base renderer, so it keeps its own converter
         * and addStyle.
         */
        private HTMLStyleConverter styleConverter = new HTMLStyleConverter();

        @Override
        public void render(XMLWriter pw, HTMLObject table) {
            render(pw, (HTMLImage) table);
        }

        /**
         * Height and width are written when zero or greater, so 0 appears as "0" and a negative
         * value is omitted.
         */
        public void render(XMLWriter out, HTMLImage img) {
            Map<String, String> props = new HashMap<String, String>();
            if (img.getSrc() != null) {
                props.put("src", img.getSrc());
            }
            if (img.getHeight() >= 0) {
                props.put("height", "" + img.getHeight());
            }
            if (img.getWidth() >= 0) {
                props.put("width", "" + img.getWidth());
            }
            ScriptActionPropertyAdder.add(img.getActions(), props);
            if (img.hasStyleClass()) {
                props.put("class", img.getStyleClass());
            }
            if (img.getId() != null) {
                props.put("id", img.getId());
            }
            if (img.getTitle() != null) {
                props.put("title", img.getTitle());
            }
            if (img.getAlt() != null) {
                props.put("alt", img.getAlt());
            }
            if (img.getUseMap() != null) {
                props.put("usemap", img.getUseMap());
            }
            // ismap and the other flag attributes take their own name as value, the XHTML form of
            // a boolean attribute.
            if (img.isMap()) {
                props.put("ismap", "ismap");
            }
            if (img.crossOrigin != null ) {
                props.put("crossorigin", img.crossOrigin);
            }
            if (img.getRole() != null ) {
                props.put("role", img.getRole());
            }
            addStyle(props, img);
            // The third argument is true here, as for input tags, where no close tag follows; the
            // renderers that call writeCloseTag afterwards pass false.
            out.writeOpenTag("img", props, true);
        }

        /**
         * Checks getStyle() against null instead of hasStyle(), unlike the base renderer's
         * addStyle.
         */
        protected void addStyle(Map<String, String> result, HTMLObject htmlObject) {
            if (htmlObject.getStyle() == null) {
                return;
            }
            String style = styleConverter.toInlineStyleString(htmlObject.getStyle());
            if (style == null) {
                return;
            }
            result.put("style", style);
        }

    }

    /**
     * Edit field rendering.
     * 
     *
     */
    private static class HTMLEditFieldRenderer implements HTMLRendererDelegate {

        private HTMLStyleConverter sc = new HTMLStyleConverter();

        @Override
        public void render(XMLWriter pw, HTMLObject input) {
            // The type checks come before the HTMLInputButton test, so a button object whose type
            // is CHECKBOX, IMAGE or RADIO is rendered as that input kind. Every other input, such
            // as text or hidden, goes to renderEdit.
            HTMLInput i = (HTMLInput) input;
            if (i.getType() == HTMLInputType.CHECKBOX) {
                renderCheckbox(pw, i);
            } else if (i.getType() == HTMLInputType.IMAGE) {
                renderImage(pw, i);
            } else if ( i.getType() == HTMLInputType.RADIO ) {
                renderRadio(pw, i);
            } else if ( i instanceof HTMLInputButton )  {
                renderButton(pw, (HTMLInputButton) i);
            } else {
                renderEdit(pw, i);
            }
        }

        /**
         * For an image input the name becomes src and the value becomes alt; class and style are
         * not written.
         */
        public void renderImage(XMLWriter out, HTMLInput input) {
            HashMap<String, String> props = new HashMap<String, String>();
            props.put("type", input.getType().toString());
            if (input.getName() != null) {
                props.put("src", input.getName());
            }
            if (input.getId() != null) {
                props.put("id", input.getId());
            }
            if (input.getTitle() != null) {
                props.put("title", input.getTitle());
            }
            if (input.getValue() != null) {
                props.put("alt", input.getValue().toString());
            }
            ScriptActionPropertyAdder.add(input.getActions(), props);
            out.writeOpenTag("input", props, true);
        }

        /**
         * The checked attribute appears only when getChecked() is true; its absence means
         * unchecked.
         */
        public void renderCheckbox(XMLWriter out, HTMLInput input) {
            HashMap<String, String> props = new HashMap<String, String>();
            addStandardProps(props, input);
            if (input.getChecked()) {
                props.put("checked", "checked");
            }
            ScriptActionPropertyAdder.add(input.getActions(), props);
            out.writeOpenTag("input", props, true);
        }

        /**
         * Radio output follows the same rules as checkbox output; the difference lies only in the
         * type attribute from addStandardProps.
         */
        public void renderRadio(XMLWriter out, HTMLInput input) {
            HashMap<String, String> props = new HashMap<String, String>();
            addStandardProps(props, input);
            if (input.getChecked()) {
                props.put("checked", "checked");
            }
            ScriptActionPropertyAdder.add(input.getActions(), props);
            out.writeOpenTag("input", props, true);
        }

        /**
         * maxlength appears only when positive. Text style properties and any button width are
         * gathered in a separate map and joined into one style attribute, which replaces any
         * "style" set through extra properties.
         */
        public void renderEdit(XMLWriter out, HTMLInput input) {
            HashMap<String, String> props = new HashMap<String, String>();
            addStandardProps(props, input);
            if (input.getMaxLength() > 0) {
                props.put("maxlength", Integer.toString(input.getMaxLength()));
            }
            HashMap<String, String> styleProps = new HashMap<String, String>();
            sc.addTextStyleProperties(styleProps, input.getTextStyle());
            // Buttons need to be explicitly sized via the style
            if (input.getSize() > 0) {
                // For BUTTON and SUBMIT types a size of 80 becomes "width:80px; " in the style;
                // for other types it is the size attribute, measured in characters.
                if ( input.getType() == HTMLInputType.BUTTON || input.getType() == HTMLInputType.SUBMIT ) {
                    styleProps.put("width", Integer.toString(input.getSize()) + "px");
                } else {
                    props.put("size", Integer.toString(input.getSize()));
                }
            }
            String style = sc.toInlineStyleString(styleProps);
            if (style != null) {
                props.put("style", style);
            }
            ScriptActionPropertyAdder.add(input.getActions(), props);
            out.writeOpenTag("input", props, true);
        }

        /**
         * Button style groups for text, font, background and box are merged into one map before
         * the width is applied.
         */
        public void renderButton(XMLWriter out, HTMLInputButton button) {
            HashMap<String, String> props = new HashMap<String, String>();
            addStandardProps(props, button);

            HashMap<String, String> styleProps = new HashMap<String, String>();
            sc.addTextStyleProperties(styleProps, button.getButtonStyle().getTextStyle());
            sc.addFontStyleProperties(styleProps, button.getButtonStyle().getFontStyle());
            sc.addBackgroundStyleProperties(styleProps, button.getButtonStyle().getBackgroundStyle());
            sc.addBoxStyleProperties(styleProps, button.getButtonStyle().getBoxStyle());

            // Buttons need to be explicitly sized via the style
            if (button.getSize() > 0) {
                // The put replaces any width from the box style, so a box width of 50% with size
                // 120 gives "width:120px".
                styleProps.put("width", Integer.toString(button.getSize()) + "px");
            }
            String style = sc.toInlineStyleString(styleProps);
            if (style != null) {
                props.put("style", style);
            }

            ScriptActionPropertyAdder.add(button.getActions(), props);
            out.writeOpenTag("button", props, false);
            // An HTMLObject label is rendered recursively inside the button; any other non-null
            // label is written without filtering.
            if (button.getLabel() instanceof HTMLObject) {
                renderXML(out, (HTMLObject) button.getLabel());
            } else if (button.getLabel() != null) {
                out.writeNoFilter(button.getLabel());
            }
            out.writeCloseTag("button");
        }

        /**
         * getType() must be non-null, since its toString is always called. Extra properties are
         * added last, so they replace any attribute of the same name, e.g. an extra "type" entry
         * overrides the input type; extra entries with null values are skipped.
         */
        private void addStandardProps(HashMap<String, String> props, HTMLInput input) {
            props.put("type", input.getType().toString());
            if (input.getName() != null) {
                props.put("name", input.getName());
            }
            if (input.getId() != null) {
                props.put("id", input.getId());
            }
            if (input.getTitle() != null) {
                props.put("title", input.getTitle());
            }
            if (input.getValue() != null) {
                props.put("value", input.getValue());
            }
            if (input.hasStyleClass()) {
                props.put("class", input.getStyleClass());
            }
            if (input.isDisabled()) {
                props.put("disabled", "disabled");
            }
            if (input.isReadOnly()) {
                props.put("readonly", "readonly");
            }
            // Values are turned into strings with toString, so non-string extras such as numbers
            // are accepted.
            if (input.hasExtraProperties()) {
                for (Map.Entry<String, Object> e : input.otherProperties()) {
                    if (e.getValue() != null) {
                        props.put(e.getKey(), e.getValue().toString());
                    }
                }
            }
        }
    }

    /**
     * Render an IFrame.
     * 
     *
     */
    private static class HTMLIFrameRenderer implements HTMLRendererDelegate {

        private HTMLStyleConverter sc = new HTMLStyleConverter();

        @Override
        public void render(XMLWriter out, HTMLObject obj) {
            renderIFrame(out, (HTMLIFrame) obj);
        }

        /**
         * Height and width of 0 or more are written; the iframe style goes through the converter
         * and is omitted when it converts to null.
         */
        public void renderIFrame(XMLWriter out, HTMLIFrame iframe) {
            Map<String, String> props = new HashMap<String, String>();
            // src is put even when null, unlike the other attributes here, which are guarded.
            props.put("src", iframe.getSrc());
            if (iframe.getHeight() >= 0) {
                props.put("height", "" + iframe.getHeight());
            }
            if (iframe.getWidth() >= 0) {
                props.put("width", "" + iframe.getWidth());
            }
            if (iframe.hasStyleClass()) {
                props.put("class", iframe.getStyleClass());
            }
            if (iframe.getIFrameStyle() != null) {
                String style = sc.toInlineStyleString(iframe.getIFrameStyle());
                if (style != null) {
                    props.put("style", style);
                }
            }
            if (iframe.getId() != null) {
                props.put("id", iframe.getId());
            }
            if (iframe.getTitle() != null) {
                props.put("title", iframe.getTitle());
            }
            if (iframe.getName() != null) {
                props.put("name", iframe.getName());
            }
            // Written as an open and close tag pair rather than a single empty tag.
            out.writeOpenTag("iframe", props, false);
            out.writeCloseTag("iframe");
        }
    }

    /**
     * Render a text area.
     * 
     *
     */
    private static class HTMLTextAreaRenderer implements HTMLRendererDelegate {

        @Override
        public void render(XMLWriter out, HTMLObject obj) {
            renderArea(out, (HTMLTextArea) obj);
        }

        /**
         * Attributes are name, id, title, class, the disabled and readonly flags, actions, and
         * cols and rows only when positive.
         */
        public void renderArea(XMLWriter out, HTMLTextArea input) {
            HashMap<String, String> props = new HashMap<String, String>();
            if (input.getName() != null) {
                props.put("name", input.getName());
            }
            if (input.getId() != null) {
                props.put("id", input.getId());
            }
            if (input.getTitle() != null) {
                props.put("title", input.getTitle());
            }
            if (input.hasStyleClass()) {
                props.put("class", input.getStyleClass());
            }
            if (input.isDisabled()) {
                props.put("disabled", "disabled");
            }
            if (input.isReadOnly()) {
                props.put("readonly", "readonly");
            }
            ScriptActionPropertyAdder.add(input.getActions(), props);

            if (input.getCols() > 0) {
                props.put("cols", Integer.toString(input.getCols()));
            }
            if (input.getRows() > 0) {
                props.put("rows", Integer.toString(input.getRows()));
            }
            // The value becomes the element body; a null value is replaced by "", so the element
            // is still written with an empty body.
            out.writeTag("textarea", props, input.getValue() != null ? input.getValue() : "");
        }
        
    }

    /**
     * Render a HTML select element.
     * 
     *
     */
    private static class HTMLSelectRenderer implements HTMLRendererDelegate {

        @Override
        public void render(XMLWriter out, HTMLObject obj) {
            renderSelect(out, (HTMLSelect) obj);
        }

        /**
         * Attributes come from addStandardProps, then actions, then size when positive and
         * multiple when multiselect is on; items follow in index order.
         */
        public void renderSelect(XMLWriter out, HTMLSelect select) {
            HashMap<String, String> props = new HashMap<String, String>();
            addStandardProps(props, select);
            ScriptActionPropertyAdder.add(select.getActions(), props);
            if (select.getSize() > 0) {
                props.put("size", Integer.toString(select.getSize()));
            }
            if (select.getMultiselect()) {
                // multiple is written with the value "true".
                props.put("multiple", "true");
            }
            out.writeOpenTag("select", props);
            for (int i = 0; i < select.numberOfItems(); i++) {
                renderHTMLSelectItem(out, select.get(i));
            }
            out.writeCloseTag("select");
        }

        /**
         * Option groups recurse back into this method for their items, so nested groups are
         * written depth-first in item order.
         */
        private void renderHTMLSelectItem(XMLWriter out, HTMLSelect.HTMLSelectItem item) {
            if (item instanceof HTMLSelect.HTMLOptGroup) {
                renderOptGroup(out, (HTMLSelect.HTMLOptGroup) item);
            } else {
                renderSimpleOption(out, item);
            }
        }

        /**
         * A null value is written as value="", so every option carries a value attribute. Option
         * text is written without filtering.
         */
        private void renderSimpleOption(XMLWriter out, HTMLSelect.HTMLSelectItem item) {
            String v = item.getValue();
            if (v == null) {
                v = "";
            }
            // Properties is a Hashtable, which rejects null values with NullPointerException; that
            // is why each setProperty below sits behind a null check or a default.
            Properties props = new Properties();
            props.setProperty("value", v);
            String title = item.getTitle();
            if (title != null) {
                props.setProperty("title", title);
            }
            if (item.selected()) {
                props.setProperty("selected", "selected");
            }
            if (item.getStyleClass() != null) {
                props.setProperty("class", item.getStyleClass());
            }
            if (item.getId() != null) {
                props.setProperty("id", item.getId());
            }
            out.writeOpenTag("option", props);
            if (item.getText() != null) {
                out.writeNoFilter(item.getText());
            }
            out.writeCloseTag("option");
        }

        private void renderOptGroup(XMLWriter out, HTMLSelect.HTMLOptGroup optGroup) {
            Properties props = new Properties();
            // label is put without a null check, so getText() must be non-null here, or the
            // Hashtable throws NullPointerException.
            props.put("label", optGroup.getText());
            if (optGroup.getStyleClass() != null) {
                props.setProperty("class", optGroup.getStyleClass());
            }
            if (optGroup.getId() != null) {
                props.setProperty("id", optGroup.getId());
            }
            out.writeOpenTag("optgroup", props);
            for (int i = 0; i < optGroup.numberOfItems(); i++) {
                renderHTMLSelectItem(out, optGroup.getItems().get(i));
            }
            out.writeCloseTag("optgroup");
        }

        private void addStandardProps(HashMap<String, String> props, HTMLSelect input) {
            if (input.getName() != null) {
                props.put("name", input.getName());
            }
            if (input.getId() != null) {
                props.put("id", input.getId());
            }
            if (input.getTitle() != null) {
                props.put("title", input.getTitle());
            }
            if (input.hasStyleClass()) {
                props.put("class", input.getStyleClass());
            }
        }
    }

    /**
     * Render a JavaScript Script tag.
     * 
     *
     */
    private static class HTMLScriptletRenderer implements HTMLRendererDelegate {

        @Override
        public void render(XMLWriter out, HTMLObject obj) {
            render(out, (HTMLScriptlet) obj);
        }

        /**
         * Script body order is fixed: variables, then functions, then the remaining code lines.
         * type and src are written only when set.
         */
        private void render(XMLWriter out, HTMLScriptlet obj) {
            HashMap<String, String> props = new HashMap<String, String>();
            if (obj.type != null) {
                props.put("type", obj.type);
            }
            if (obj.src != null) {
                props.put("src", obj.src);
            }
            out.writeOpenTag("script", props);

            for (HTMLScriptlet.HTMLScriptletVariable v : obj.variables) {
                renderVariable(out, v);
            }
            for (HTMLScriptlet.HTMLScriptletFunction fn : obj.functions) {
                renderFunction(out, fn);
            }
            // Each line in otherCode is emitted as given, in list order.
            for (String ln : obj.otherCode) {
                // write the line verbatim
                out.writeNoFilter(ln);
            }
            out.writeCloseTag("script");
        }

        /**
         * With initTo "0" and name "count" the output is "var count = 0;"; with no initTo it is
         * "var count;".
         */
        private void renderVariable(XMLWriter out, HTMLScriptlet.HTMLScriptletVariable v) {
            if (v.initTo != null) {
                out.writeNoFilter("var " + v.name + " = " + v.initTo + ";");
            } else {
                out.writeNoFilter("var " + v.name + ";");
            }
        }

        private void renderFunction(XMLWriter out, HTMLScriptlet.HTMLScriptletFunction fn) {
            out.println();
            if (fn.comment != null) {
                out.writeNoFilter("/** ");
                out.writeNoFilter(fn.comment);
                out.writeNoFilter(" */");
                out.println();
            }
            out.writeNoFilter("function " + fn.functionName + "(");
            if (fn.hasParams()) {
                out.writeNoFilter(fn.getFunctionParams());
            }
            out.writeNoFilter(") {");
            out.println();
            for (int i = 0; i < fn.body.size(); i++) {
                out.writeNoFilter(fn.body.get(i));
                out.println();
            }
            out.writeNoFilter("}");
            out.println();
        }

    }

    /**
     * Video delegate: only attributes that are set are written, and optional alt text goes between
     * the tags.
     */
    public static class HTMLVideoRenderer implements HTMLRendererDelegate {

        @Override
        public void render(XMLWriter out, HTMLObject obj) {
            HTMLVideo video = (HTMLVideo) obj;
            renderVideo(out, video);
        }

        /**
         * Height and width are written when zero or greater; controls, autoplay, loop and muted
         * are flag attributes whose value repeats the name.
         */
        public void renderVideo(XMLWriter out, HTMLVideo video) {
            Map<String, String> props = new HashMap<String, String>();
            if (video.getSrc() != null) {
                props.put("src", video.getSrc());
            }
            if (video.getHeight() >= 0) {
                props.put("height", "" + video.getHeight());
            }
            if (video.getWidth() >= 0) {
                props.put("width", "" + video.getWidth());
            }
            ScriptActionPropertyAdder.add(video.getActions(), props);
            if (video.hasStyleClass()) {
                props.put("class", video.getStyleClass());
            }
            if (video.getId() != null) {
                props.put("id", video.getId());
            }
            if (video.controls) {
                props.put("controls", "controls");
            }
            if (video.autoplay) {
                props.put("autoplay", "autoplay");
            }
            if (video.loop) {
                props.put("loop", "loop");
            }
            if (video.muted) {
                props.put("muted", "muted");
            }
            if (video.getPreload() != null) {
                // preload uses the enum constant's name() exactly as spelled in the enum.
                props.put("preload", video.getPreload().name());
            }
            if ( video.getPoster() != null ) {
                props.put("poster", video.getPoster());
            }
            out.writeOpenTag("video", props, false);
            // The alt text is the element body, placed between the video open and close tags.
            if (video.getAlt() != null) {
                out.write(video.getAlt());
            }
            out.writeCloseTag("video");
        }
    }

    public static class HTMLAnchorRenderer implements HTMLRendererDelegate {

        private HTMLStyleConverter styleConverter = new HTMLStyleConverter();

        @Override
        public void render(XMLWriter out, HTMLObject obj) {
            HTMLAnchor a = (HTMLAnchor) obj;
            renderAnchor(out, a);
        }

        /**
         * The anchor's style attribute holds only the font style properties, and it is omitted
         * when none are set.
         */
        private void renderAnchor(XMLWriter out, HTMLAnchor a) {
            HashMap<String, String> props = new HashMap<String, String>();
            // href is always present; a null href falls back to "#".
            props.put("href", a.getHref() != null ? a.getHref() : "#");
            if (a.getTarget() != null) {
                props.put("target", a.getTarget());
            }
            if (a.getName() != null) {
                props.put("name", a.getName());
            }
            ScriptActionPropertyAdder.add(a.getActions(), props);
            
            // A separate map is used so the font properties can be joined into a single style
            // string before going into props.
            HashMap<String,String> styleProps = new HashMap<String,String>();
            styleConverter.addFontStyleProperties(styleProps, a.getFontStyle());
            String style = styleConverter.toInlineStyleString(styleProps);
            if (style != null) {
                props.put("style", style);
            }

            if (a.hasStyleClass()) {
                props.put("class", a.getStyleClass());
            }
            if (a.getTitle() != null) {
                props.put("title", a.getTitle());
            }
            // Null text gives an empty a element through writeTag; an HTMLObject text is rendered
            // recursively between the tags; any other text is written without filtering.
            if (a.getText() == null) {
                out.writeTag("a", props, "", false);
            } else if (a.getText() instanceof HTMLObject) {
                HTMLObject o = (HTMLObject) a.getText();
                out.writeOpenTag("a", props);
                renderXML(out, o);
                out.writeCloseTag("a");
            } else {
                out.writeOpenTag("a", props);
                if (a.getText() != null) {
                    out.writeNoFilter(a.getText());
                }
                out.writeCloseTag("a");
            }
        }
    }

    public static class HTMLObjectListRenderer implements HTMLRendererDelegate {

        @Override
        public void render(XMLWriter out, HTMLObject obj) {
            // The list writes itself through selfRender; this delegate only casts and forwards.
            HTMLObjectList objects = (HTMLObjectList) obj;
            objects.selfRender(out);
        }

    }

    public static class HTMLListRenderer implements HTMLRendererDelegate {

        @Override
        public void render(XMLWriter out, HTMLObject obj) {
            HTMLList objects = (HTMLList) obj;
            printList(out, objects);
        }

        /**
         * No list tag is written here; the items object is passed to an object-list renderer,
         * which casts it to HTMLObjectList, so getItems must return one.
         */
        private void printList(XMLWriter out, HTMLList list) {
            HTMLObjectListRenderer sr = new HTMLObjectListRenderer();
            sr.render(out, list.getItems());
        }

    }

    public static class HTMLTextRenderer implements HTMLRendererDelegate {

        @Override
        public void render(XMLWriter out, HTMLObject o) {
            // filterText true sends data through print; false sends it through writeNoFilter
            // unchanged.
            HTMLText t = (HTMLText) o;
            if (t.filterText) {
                out.print(t.data);
            } else {
                out.writeNoFilter(t.data);
            }
        }
    }

    public static class HTMLCanvasRenderer implements HTMLRendererDelegate {
        
        @Override
        public void render(XMLWriter out, HTMLObject obj) {
            // Width and height are put as raw values through Hashtable.put rather than
            // setProperty, so they need not be strings. A value of 0 is written, and -1 or lower
            // omits the attribute.
            HTMLCanvas canvas = (HTMLCanvas) obj;
            Properties props = new Properties();
            if ( canvas.getId() != null ) {
                props.put("id", canvas.getId());
            }
            if ( canvas.hasStyleClass() ) {
                props.put("class", canvas.getStyleClass());
            }
            if ( canvas.getTitle() != null ) {
                props.put("title", canvas.getTitle());
            }
            if ( canvas.widthPx > -1 ) {
                props.put("width", canvas.widthPx);
            }
            if ( canvas.heightPx > -1 ) {
                props.put("height", canvas.heightPx);
            }
            out.writeTag("canvas", props, "", false);
        }
    }

}
