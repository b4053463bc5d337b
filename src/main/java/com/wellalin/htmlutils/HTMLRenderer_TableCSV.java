/*
 * Writes a table as comma-separated text to a print writer: optional header rows, then body rows,
 * then optional footer rows, each row on its own line. Cells holding an anchor or an image are
 * written as its text or alt value, and other cells as their string value, quoted when the options
 * ask for it. The public options object can be changed any time before render is called.
 */
package com.wellalin.htmlutils;

import java.io.PrintWriter;
import java.util.List;

public class HTMLRenderer_TableCSV {

    private final PrintWriter out;

    public HTMLRenderer_TableCSV(PrintWriter pw) {
        this.out = pw;
    }
    
    public void render(HTMLTable table, boolean renderHeader, boolean renderFooter)
    {
        if(renderHeader) {
            for(int row=0;row<table.numberOfHeaderRows();row++) {
                renderRow(table.getHeaderRow(row));
            }

            // The blank separator line is written only when the header has rows, so an empty
            // header adds no gap.
            if(options.addBreakBetweenSections)
                if(table.numberOfHeaderRows()>0)
                    out.println();
        }
        
        for(int row=0;row<table.numberOfBodyRows();row++) {
            renderRow(table.getBodyRow(row));
        }
        
        if(renderFooter) {
            // Likewise, a blank line comes before the footer only when it has rows.
            if(options.addBreakBetweenSections)
                if(table.numberOfFooterRows()>0)
                    out.println();
            for(int row=0;row<table.numberOfFooterRows();row++) {
                renderRow(table.getFooterRow(row));
            }
        }
        out.flush();
    }

    public void renderRows(List<HTMLTableRow> rows)
            throws Exception {
        for(HTMLTableRow row : rows)
            renderRow(row);
    }

    private void renderRow(HTMLTableRow tr) {
        for(int col=0;col<tr.numberOfColumns();col++) {
            HTMLTableCell td = tr.getCell(col);
            if(td.containsHTMLObject()) {
                Object text = null;
                if(td.getValueObject() instanceof HTMLAnchor) {
                    HTMLAnchor a = (HTMLAnchor)td.getValueObject();
                    text = a.getText();
                }
                else if(td.getValueObject() instanceof HTMLImage) {
                    HTMLImage i = (HTMLImage)td.getValueObject();
                    text = i.getAlt();
                }
                // HTML objects other than anchors and images, or ones with no text, show as a
                // single question mark; anchor and image text is never quoted.
                if(text==null)
                    out.print('?');
                else
                    out.print(text);
            }
            else {
                String value = td.getValueAsString();
                // A null value becomes an empty, unquoted field; with quoting on, say "hi" becomes
                // "say ""hi""".
                if(value==null)
                    value = "";
                else if(options.encloseTextInQuotes)
                    // embedded quotes are doubled as CSV requires
                    value = "\""+value.replace("\"", "\"\"")+"\"";
                out.print(value);
            }
            // Every cell, including the last, is followed by a comma, so a three-cell row ends
            // with a trailing comma.
            out.print(',');
        }
        out.println();
        out.flush();
    }

    public class HTMLRenderer_TableCSVOptions {
        public boolean encloseTextInQuotes = true;
        public boolean addBreakBetweenSections = false;
    }

    public final HTMLRenderer_TableCSVOptions options = new HTMLRenderer_TableCSVOptions();
}
