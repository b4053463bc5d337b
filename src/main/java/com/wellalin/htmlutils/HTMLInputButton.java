/*
 * A button-type input with a label that can be any object and styling grouped in an inner style
 * holder. The holder has its own font, background and box styles but borrows the text style from
 * the enclosing input. So setSimpleStyle puts the font and background into the holder and the
 * foreground colour into that shared text style.
 */
package com.wellalin.htmlutils;

public class HTMLInputButton extends HTMLInput {

    public HTMLInputButtonStyle getButtonStyle()
    {
        return btnstyle;
    }

    public void setSimpleStyle(String fontFamily, int fontSizePx, String backgroundColor, String foregroundColor)
    {
        if(fontFamily!=null)
            btnstyle.fontStyle.setFontFamily(fontFamily);

        // Font size is always set, even when every other argument is null, because an int has no
        // value that means leave it unchanged.
        btnstyle.fontStyle.setFontSizePx(fontSizePx);

        if(backgroundColor!=null)
            btnstyle.backgroundStyle.setBackgroundColor(backgroundColor);

        if(foregroundColor!=null)
            getTextStyle().setColor(foregroundColor);
    }

    public Object getLabel()
    {
        return label;
    }
    
    public void setLabel(Object value)
    {
        label = value;
    }
    
    public class HTMLInputButtonStyle {
        private CSSFontStyle fontStyle = new CSSFontStyle();
        private CSSBackgroundStyle backgroundStyle = new CSSBackgroundStyle();
        private CSSBoxStyle boxStyle = new CSSBoxStyle();
        private HTMLInputButton parent;

        private HTMLInputButtonStyle(HTMLInputButton parent) {
            this.parent = parent;
        }

        public CSSFontStyle getFontStyle()
        {
            return fontStyle;
        }

        public CSSBackgroundStyle getBackgroundStyle()
        {
            return backgroundStyle;
        }
        
        public CSSBoxStyle getBoxStyle()
        {
            return boxStyle;
        }
        
        public CSSTextStyle getTextStyle()
        {
            return parent.getTextStyle();
        }

    }
    
    public HTMLInputButton() {
        setType(HTMLInputType.BUTTON);
    }
    
    private Object label;
    
    /**
     * Passing this links the holder to its button, so the holder's getTextStyle returns the
     * button's own text style rather than a copy.
     */
    private final HTMLInputButtonStyle btnstyle = new HTMLInputButtonStyle(this);
    
}
