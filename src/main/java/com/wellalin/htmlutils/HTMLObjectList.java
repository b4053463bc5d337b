/*
 * A container element that holds child objects in insertion order and writes them as XML, wrapped
 * in an open and close tag when a tag is set. Builder methods add children such as text, labels,
 * breaks, rules, headers, divs and spans, and return them for further changes. selfRender writes
 * the wrapper tag with id, class and title, then passes each child through a type switch. Text,
 * rules, breaks and labels are written directly, nested lists recurse through their own
 * selfRender, and any other object goes to the shared HTML renderer. The inner span and div types
 * use the same child list and rendering loop.
 */
package com.wellalin.htmlutils;

import com.ixnovia.io.StringTool;
import com.ixnovia.io.XMLWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class HTMLObjectList extends HTMLObject.HTMLObjectNoActions implements Iterable<HTMLObject> {

    /**
     * Puts a one-space text between neighbours, e.g. three objects give object, space, object,
     * space, object; no objects give an empty list with no tag.
     */
    public static HTMLObjectList createAsSpaced(HTMLObject ... objects)
    {
        HTMLObjectList result = new HTMLObjectList();
        for(int i=0;i<objects.length;i++) {
            if(i>0)
                result.addSpacer();
            result.addHTML(objects[i]);
        }
        return result;
    }

    public static HTMLObjectList newFieldSet() {
        HTMLObjectList result = new HTMLObjectList("fieldset");
        return result;
    }
    
    public static HTMLObjectList newDiv() {
        HTMLObjectList result = new HTMLObjectList("div");
        return result;
    }
    
    /**
     * With no tag the list writes only its children and no wrapper element.
     */
    public HTMLObjectList()
    {
    }

    public HTMLObjectList(String tag)
    {
        setTag(tag);
    }

    public void setTag(String value)
    {
        tagName = value;
    }
    
    /**
     * The title is kept in this class's own field rather than the base one, and selfRender writes
     * it as the title attribute.
     */
    @Override
    public void setTitle(String value)
    {
        title = value;
    }

    @Override
    public String getTitle()
    {
        return title;
    }



    @Override
    public Iterator<HTMLObject> iterator()
    {
        return objects.iterator();
    }

    public int size()
    {
        return objects.size();
    }

    /**
     * A label tied to a control id, written as a label element with a for attribute.
     */
    public class HTMLLabel extends HTMLObjectNoActions {

        public String forControl;
        public String text;

        @Override
        public String toString()
        {
            return text;
        }


    }

    public class HR extends HTMLObjectNoActions {

        /**
         * The colour goes to both background and text colour, the pixel width becomes the box
         * height, and the border is cleared.
         */
        public void setStyle(int widthPx, String color) {
            HTMLTableStyle s = getHRStyle();
            s.backgroundStyle.setBackgroundColor(color);
            s.textStyle.setColor(color);
            s.boxStyle.setHeightPx(widthPx);
            s.boxStyle.borderStyle.noBorder();
        }

        /**
         * Created on first use, so getStyle never returns null for a rule and selfRender always
         * asks the converter for an inline style.
         */
        public HTMLTableStyle getHRStyle() {
            if(style==null)
                style = new HTMLTableStyle();
            return style;
        }

        @Override
        public Object getStyle() {
            return getHRStyle();
        }

        private HTMLTableStyle style;

    }

    /**
     * A marker type with no state; rendering recognises it and writes an empty br element.
     */
    private class BR extends HTMLObjectNoActions {
    }

    public void selfRender(XMLWriter out)
    {
        // A null tag skips both the open and the close tag, leaving only the children.
        if(tagName!=null) {
            HashMap<String,String> props = new HashMap<String, String>();
            if(super.getId()!=null)
                props.put("id", super.getId());
            if(super.getStyleClass()!=null)
                props.put("class", super.getStyleClass());
            if(title!=null)
                props.put("title", title);
            out.writeOpenTag(tagName, props);
        }

        renderIterator(out,objects.iterator());

        if(tagName!=null) {
            out.writeCloseTag(tagName);
        }
    }

    protected void renderIterator(XMLWriter out, Iterator<HTMLObject> it)
    {
        while(it.hasNext()) {
            HTMLObject o = it.next();
            selfRender(out,o);
            // Flushed after each child, so output reaches the writer as each child is finished.
            out.flush();
        }
    }

    private void selfRender(XMLWriter out, HTMLObject o)
    {
        // HTMLDiv and HTMLSpan extend this class, so they fall into the HTMLObjectList branch
        // below, where the call goes to HTMLSpan's own selfRender override.
        if(o instanceof HTMLText) {
            HTMLText t = (HTMLText)o;
            // A true filterText sends the data through print; false writes it as given through
            // writeNoFilter.
            if(t.filterText)
                out.print(t.data);
            else
                out.writeNoFilter(t.data);
        }
        else if(o instanceof HR) {
            String styleF = new HTMLRenderer.HTMLStyleConverter().toInlineStyleString(o.getStyle());
            // The whole tag is written unfiltered, so the style text is passed through
            // StringTool.toXML before it goes inside the quoted attribute.
            out.writeNoFilter(styleF==null ? "<hr/>" : "<hr style=\"" + StringTool.toXML(styleF) + "\"/>");
        }
        else if(o instanceof BR) {
            out.writeNoFilter("<br/>");
        }
        else if(o instanceof HTMLLabel) {
            HTMLLabel lbl = (HTMLLabel)o;
            HashMap<String,String> props = new HashMap<String, String>();
            if(lbl.getId()!=null)
                props.put("id", lbl.getId());
            if(lbl.getStyleClass()!=null)
                props.put("class", lbl.getStyleClass());
            // String.valueOf turns a null control id or text into the word null instead of leaving
            // it out.
            props.put("for", String.valueOf(lbl.forControl));
            out.writeOpenTag("label", props);
            out.print(String.valueOf(lbl.text));
            out.writeCloseTag("label");
        }
        else
        if(o instanceof HTMLObjectList) {
            HTMLObjectList d = (HTMLObjectList)o;
            d.selfRender(out);
        }
        else {
            HTMLRenderer.renderXML(out, o);
        }

    }

    public void addHTML(HTMLObject object)
    {
        // Adding the list to itself is ignored, since writing it would recurse without end; the
        // same other object may still be added more than once.
        if(object!=this)
            objects.add(object);
    }

    public HTMLText addText(String text)
    {
        HTMLText result = new HTMLText(text);
        addHTML(result);
        return result;
    }

    public void addSpacer() {
        addText(" ");
    }

    public HTMLLabel addLabel(String forControl, String text)
    {
        HTMLLabel result = new HTMLLabel();
        result.forControl = forControl;
        result.text = text;
        addHTML(result);
        return result;
    }

    public HTMLObject addBR()
    {
        BR result = new BR();
        addHTML(result);
        return result;
    }
     
    public HR addHR()
    {
        HR result = new HR();
        addHTML(result);
        return result;
    }
     
    
    /**
     * The level is joined to "h" unchecked, e.g. 2 gives an h2 list holding the text, with no id.
     */
    public HTMLObject addHeader(int level, String text)
    {
        return addTag("h"+level,null, new HTMLText(text));
    }
    
    public HTMLDiv addDIV(String id, String insideText) {
        return addDIV(id, insideText!=null?new HTMLText(insideText):null);
    }
    
    public HTMLDiv addDIV(String id, HTMLObject insideObject)
    {
        HTMLDiv result = new HTMLDiv(insideObject);
        result.setId(id);
        addHTML(result);
        return result;
    }

    /**
     * Unlike the one-argument addText, this wraps the text in a span so bold and italic go on the
     * span's font style. With both flags false, getFontStyle is never called, the span keeps no
     * style and is written without a style attribute.
     */
    public HTMLSpan addText(String text, boolean isBold, boolean isItalic)
    {
        HTMLSpan result = addSPAN(null, text);
        if(isBold)
            result.getFontStyle().setBold();
        if(isItalic)
            result.getFontStyle().setItalic();
        return result;
    }
    
    public HTMLSpan addSPAN(String id, String text)
    {
        return addSPAN(id, new HTMLText(text));
    }
    
    public HTMLSpan addSPAN(String id, HTMLObject obj)
    {
        HTMLSpan result = new HTMLSpan(obj);
        result.setId(id);
        addHTML(result);
        return result;
    }

    private HTMLObjectList addTag(String tagName, String id, HTMLObject insideObject)
    {
        HTMLObjectList d = new HTMLObjectList(tagName);
        d.setId(id);
        if(insideObject!=null)
            d.addHTML(insideObject);
        addHTML(d);
        return d;
    }
    
    /**
     * A div created with one child; more children can be added through the inherited methods.
     */
    public class HTMLDiv extends HTMLObjectList {
        public HTMLDiv(HTMLObject value)
        {
            super("div");
            super.addHTML(value);
        }

        public void addPageBreak(boolean afterOrBefore)
        {
        }
    }
    
    /**
     * Created on first use by the span getters; once either part is asked for, both exist.
     */
    private class HTMLSpanStyle {
        private CSSFontStyle fontStyle = new CSSFontStyle();
        private CSSBackgroundStyle backgroundStyle = new CSSBackgroundStyle();        
    }
    
    public class HTMLSpan extends HTMLObjectList {
        
        private HTMLSpanStyle style;
        
        public HTMLSpan(HTMLObject value)
        {
            super("span");
            super.addHTML(value);
        }
        
        @Override
        public Object getStyle() {
            return style;
        }

        public CSSFontStyle getFontStyle() {
            if(style==null)
                style = new HTMLSpanStyle();
            return style.fontStyle;
        }

        public CSSBackgroundStyle getBackgroundStyle() {
            if(style==null)
                style = new HTMLSpanStyle();
            return style.backgroundStyle;
        }
        
        

        /**
         * True once a font or background getter has run, even if nothing was changed on the style
         * it returned.
         */
        @Override
        public boolean hasStyle() {
            return style!=null;
        }

        @Override
        public void selfRender(com.ixnovia.io.XMLWriter out) {
            HashMap<String,String> props = new HashMap<String, String>();
            addStandardProps(props);
            if(hasStyle()) {
                HashMap<String,String> styleProps = new HashMap<String, String>();
                HTMLRenderer.HTMLStyleConverter styleConverter = new HTMLRenderer.HTMLStyleConverter();
                // Both parts go into one property map so that a single inline style attribute is
                // written; getFontStyle creates nothing here because hasStyle means the style
                // already exists.
                styleConverter.addFontStyleProperties(styleProps, getFontStyle());
                styleConverter.addBackgroundStyleProperties(styleProps, style.backgroundStyle);
                String styleF = styleConverter.toInlineStyleString(styleProps);
                if(styleF!=null)
                    props.put("style", styleF);
            }
            out.writeOpenTag("span", props);
            {

                // Uses the outer class's child list and loop, so the span's children go through
                // the same type switch as any list's children.
                renderIterator(out,HTMLSpan.super.objects.iterator());

            }

            out.writeCloseTag("span");
        }

        public boolean filterText = true;

        private void addStandardProps(HashMap<String, String> props) {
            if(getId()!=null)
                props.put("id", getId());
            if(getTitle()!=null)
                props.put("title", getTitle());
            if(hasStyleClass())
                props.put("class", getStyleClass());
        }

    }

    private String tagName;
    /**
     * Children in insertion order, written in that order; duplicates are kept.
     */
    private final ArrayList<HTMLObject> objects = new ArrayList<HTMLObject>();
    private String title;

}
