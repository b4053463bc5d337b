/*
 * Models an HTML table as header rows, body rows and footer rows. Every row is created with the
 * table's column count. The init method builds the initial rows for all constructors, and rows
 * added later use numberOfCols. Style, actions and caption are created lazily or on request. The
 * copyBodyLess and merge methods build new tables that share row, caption, actions and style
 * objects with their sources rather than copying them. ColumnCellOperations applies a change to
 * one column across all body rows.
 */
package com.wellalin.htmlutils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class HTMLTable 
extends HTMLObject                
{
    /**
     * Column header rows
     */
    private HTMLTableRow[] headerRows;
    
    /**
     * Body rows
     */
    private ArrayList<HTMLTableRow> bodyRows;
    
    /**
     * Footer rows
     */
    private final ArrayList<HTMLTableRow> footerRows = new ArrayList<>();
    
    /**
     * The number of columns in this table (excluding column header labels)
     */
    private int numberOfCols;
        
    /**
     * Created lazily by getTableStyle, so it stays null until that is first called.
     */
    private HTMLTableStyle style;
    private HTMLObject headerObject = new _HeaderFooterHTMLObject();
    private HTMLObject footerObject = new _HeaderFooterHTMLObject();
    /**
     * Its style always exists, and fixHeaders works through it.
     */
    private HTMLTableBody bodyObject = new HTMLTableBody();
    
    private ScriptActions actions;
    private HTMLTableCaption caption;
    
    private boolean headersAreFixed = false;

    /**
     * Constructor
     * @param columnHeadings    The column headings for the table (one value for each column header)
     * @param colPx             Optional column widths in pixels
     */
    public HTMLTable(Object[] columnHeadings, int[] colPx)
    {
        // One header row is sized to the number of headings, so the table's column count equals
        // columnHeadings.length.
        init(1, 0, 0, columnHeadings.length);
        headerRows[0].setCellValues(columnHeadings);
        // colPx must not be longer than the headings, or getCell reaches past the header row; a
        // shorter array leaves the remaining widths unset.
        if (colPx != null) {
            for (int col=0; col<colPx.length; col++)
                headerRows[0].getCell(col).getCellStyle().boxStyle.setWidthPx(colPx[col]);
        }
    }

    /**
     * Constructor
     * @param columnHeadings    The column headings for the table (one value for each column header)
     */
    public HTMLTable(String...columnHeadings) {
        this(columnHeadings, null);
    }

    /**
     * Constructor
     * @param cols          The number of columns in (excluding headers)
     */
    public HTMLTable(int cols) {
        this(0, cols);
    }

    /**
     * Constructor
     * @param initialNumberOfBodyRows   The number of rows in the table body
     * @param cols                      The number of columns in (excluding headers)
     */
    public HTMLTable(int initialNumberOfBodyRows, int cols) {
        init(0, initialNumberOfBodyRows, 0, cols);
    }

    /**
     * Constructor
     * @param numberOfHeaderRows        The number of rows in the table header
     * @param initialNumberOfBodyRows   The number of rows in the table body
     * @param cols                      The number of columns in (excluding headers)
     */
    public HTMLTable(int numberOfHeaderRows, int initialNumberOfBodyRows, int cols) {
        init(numberOfHeaderRows, initialNumberOfBodyRows, 0, cols);
    }

    /**
     * Constructor
     * @param numberOfHeaderRows        The number of rows in the table header
     * @param initialNumberOfBodyRows   The number of rows in the table body
     * @param numberOfFooterRows        The number of rows in the table footer
     * @param cols                      The number of columns in (excluding headers)
     */
    public HTMLTable(int numberOfHeaderRows, int initialNumberOfBodyRows, int numberOfFooterRows, int cols) {
        init(numberOfHeaderRows, initialNumberOfBodyRows, numberOfFooterRows, cols);
    }

    /**
     * The new table has no body rows but shares this table's header rows, footer rows, caption,
     * actions and style objects, so changes to any of them show up in both tables.
     */
    public HTMLTable copyBodyLess() 
    {
        HTMLTable result = new HTMLTable((headerRows != null ? headerRows.length : 0), 0, this.footerRows.size(), this.numberOfCols);
        copyTo(result);
        if (headerRows != null)
        {
            // Replaces the fresh header rows created by the constructor with this table's own row
            // objects.
            for (int i=0; i<headerRows.length; i++)
                result.headerRows[i] = headerRows[i]; // reuse
        }
        // Drops the empty footer rows that init created and uses this table's footer rows instead.
        result.footerRows.clear();
        result.footerRows.addAll(footerRows);
        result.caption = caption;
        result.actions = actions;
        result.style = style;
        return result;
    }

    /**
     * headerRows stays null when numberOfHeaderRows is zero or less; hasHeader and
     * numberOfHeaderRows rely on that.
     */
    private void init(int numberOfHeaderRows, int initialNumberOfBodyRows, int numberOfFooterRows, int cols)
    {
        numberOfCols = cols;
        if (numberOfHeaderRows > 0) {
            headerRows = new HTMLTableRow[numberOfHeaderRows];
            for (int i=0; i<numberOfHeaderRows; i++)
                headerRows[i] = new HTMLTableRow(cols, false);
        }
        for (int i=0; i<numberOfFooterRows; i++)
            footerRows.add(new HTMLTableRow(cols, true));
        bodyRows = new ArrayList<HTMLTableRow>();
        for (int i=0; i<initialNumberOfBodyRows; i++)
            addBodyRow();
    }

    public boolean hasHeader()
    {
        return headerRows != null;
    }
    
    public boolean hasFooter()
    {
        return footerRows.size() > 0;
    }
            
    public boolean hasCaption() {return caption != null;}
    
    public HTMLTableCaption getCaption() {return caption;}
    
    public HTMLTableCaption setCaption(String textValue)
    {
        // A null text leaves any existing caption in place and returns it.
        if (textValue != null)
            caption = new HTMLTableCaption(textValue);
        return caption;
    }
    
    public boolean headersAreFixed()
    {
        return headersAreFixed;
    }
    
    /**
     * Applies a limit in pixels to the height of the body object and sets overflow-y to "scroll".
     * @param bodyHeight    Height of the body in pixels
     */
    public void fixHeaders(int bodyHeight) {
        // Limits only the body's height and sets overflow-y to scroll.
        bodyObject.getTableBodyStyle().boxStyle.setHeightPx(bodyHeight);
        bodyObject.getTableBodyStyle().boxStyle.setOverflow(null, "scroll");
    }

    /**
     * Throws NullPointerException when the table has no header, since headerRows is null then.
     */
    public HTMLTableRow getHeaderRow(int row)
    {
        return headerRows[row];
    }
        
    public void setHeaderId(String value)
    {
        headerObject.setId(value);
    }
        
    public HTMLObject getHeaderObject()
    {
        return headerObject;
    }
    
    public HTMLTableRow getFooterRow(int row) {
        return footerRows.get(row);
    }

    public void setFooterId(String value)
    {
        footerObject.setId(value);
    }
    
    public HTMLObject getFooterObject()
    {
        return footerObject;
    }
    
    public HTMLObject getBodyObject()
    {
        return bodyObject;
    }
    
    public HTMLTableRow getBodyRow(int row) {
        return bodyRows.get(row);
    }

    public int numberOfHeaderRows()
    {
        return hasHeader() ? headerRows.length : 0;
    }         

    public int numberOfFooterRows() {
        return hasFooter() ? footerRows.size() : 0;
    }

    /**
     * Adds a new row to the bottom of the footer
     * @return  The newly added footer row
     */
    public HTMLTableRow addFooterRow() {
        HTMLTableRow result = new HTMLTableRow(numberOfCols, true);
        footerRows.add(result);
        return result;
    }

    public int numberOfBodyRows()
    {
        return bodyRows.size();
    }

    public HTMLTableRow addBodyRow()
    {
        // New rows take the column count fixed at construction, whatever cells earlier rows hold.
        HTMLTableRow result = new HTMLTableRow(numberOfCols, true);
        bodyRows.add(result);
        return result;
    }
    
    /**
     * Adds the iterator's rows as they are, without resizing them to numberOfCols.
     */
    public void appendBodyRows(Iterator<HTMLTableRow> rows)
    {
        while (rows.hasNext()) bodyRows.add(rows.next());
    }
                
    public int numberOfColumns() { return numberOfCols; }
    
    /**
     * Throws IndexOutOfBoundsException when there are no body rows, because the index becomes -1.
     */
    public HTMLTableRow getLastBodyRow() {
        return bodyRows.get(bodyRows.size()-1);
    }

    
    /**
     * Each call creates a new helper bound to this table and column; no state is kept between
     * calls.
     */
    public ColumnCellOperations columnOperations(int colID)
    {
        return new ColumnCellOperations(this, colID);        
    }

    @Override
    public final Object getStyle() {
        return getTableStyle();
    }

    public final HTMLTableStyle getTableStyle() {
        if (style == null) style = new HTMLTableStyle();
        return style;
    }

    /**
     * Throws if the row or column is out of range; returns the cell so the caller can style it
     * further.
     */
    public HTMLTableCell setBodyCell(int bodyRow, int column, Object value) 
    {
        HTMLTableCell result = getBodyRow(bodyRow).getCell(column);
        result.setValue(value);
        return result;
    }
    
    /**
     * Decides what ColumnCellOperations.setBodyStyleClass does when a cell already has a style
     * class.
     */
    public enum BehaviorIfExists {
        override, 
        leave, 
        append
    }

    @Override
    public ScriptActions getActions()
    {
        // Calling getActions creates the actions object, after which hasActions reports true.
        if (actions == null) actions = new ScriptActions();        
        return actions;
    }
    
    @Override
    public boolean hasActions()
    {
        return actions != null;
    }

    /**
     * The array must not be empty, since tables[0] supplies the column count, id, style and style
     * class.
     */
    public static HTMLTable merge(HTMLTable[] tables) throws Exception
    {
        HTMLTable result = new HTMLTable(tables[0].numberOfHeaderRows(), 0, tables[0].numberOfFooterRows(), tables[0].numberOfColumns());
        // The first table's header and footer row objects are shared with the result rather than
        // copied.
        if (tables[0].numberOfHeaderRows() > 0) {
            for (int row=0; row<tables[0].headerRows.length; row++) {
                result.headerRows[row] = tables[0].headerRows[row];
            }
        }

        if (tables[0].numberOfFooterRows() > 0) {
            result.footerRows.clear();
            for (int row=0; row<tables[0].footerRows.size(); row++) {
                result.footerRows.add(tables[0].footerRows.get(row));
            }
        }

        for (int i=0; i<tables.length; i++)
        {
            // Header rows of every later table become ordinary body rows placed just before its
            // body rows. For tables A (1 header row, 2 body rows) and B (1 header row, 3 body
            // rows), the body is A1, A2, B-header, B1, B2, B3, which is 6 rows.
            if (i > 0)
            {
                for (int row=0; row<tables[i].numberOfHeaderRows(); row++) 
                {
                    result.bodyRows.add(tables[i].headerRows[row]);
                }
            }
            result.bodyRows.addAll(tables[i].bodyRows);            
        }
        result.setId(tables[0].getId());
        result.style = tables[0].style;
        result.setStyleClass(tables[0].getStyleClass());
        return result;
    }

    /**
     * True sorts ascending on the given column, false descending. Collections.sort is stable, so
     * rows that compare equal keep their order.
     */
    public void sortRows(int fieldId, boolean ascendingOrDescending) {
        _CompareHTMLRows c = new _CompareHTMLRows(fieldId, ascendingOrDescending);
        Collections.sort(this.bodyRows, c);
    }

    private class _CompareHTMLRows 
    implements Comparator<HTMLTableRow>
    {
        private int fieldId;
        private boolean ascendingOrDescending;
        
        protected _CompareHTMLRows(int fieldId, boolean ascendingOrDescending)
        {
            this.fieldId = fieldId;
            this.ascendingOrDescending = ascendingOrDescending;
        }
        
        @Override
        public int compare(HTMLTableRow o1, HTMLTableRow o2) 
        {
            // Descending order is obtained by swapping the two rows rather than negating the
            // result.
            if (ascendingOrDescending)
                return o1.compareTo(o2, fieldId);
            else
                return o2.compareTo(o1, fieldId);
        }        
    }

    /**
     * Callback for iterateCells: return false to stop visiting further cells.
     */
    public static interface CellHandler
    {
        public boolean doCell(HTMLTableCell cell);
    }
    
    public class ColumnCellOperations
    {
        private int colID;
        private HTMLTable table;
        
        private ColumnCellOperations(HTMLTable t, int ID)
        {
            table = t;
            colID = ID;
        }
        
        /**
         * A cell with no class always receives styleValue. The behaviour applies only to cells
         * that already have a class: override replaces it, append joins the two with a space (e.g.
         * "x" becomes "x y"), and leave keeps it.
         */
        public void setBodyStyleClass(String styleValue, BehaviorIfExists existsBehavior)
        {
            for (HTMLTableRow row : table.bodyRows) 
            {
                HTMLTableCell c = row.getCell(colID);
                String existing = c.getStyleClass();
                if (existing == null)
                    c.setStyleClass(styleValue);
                else
                {
                    switch (existsBehavior) 
                    {
                    case override: c.setStyleClass(styleValue); break;
                    case append: c.setStyleClass(existing + " " + styleValue); break;
                    }
                }
            }
        }
        
        public void setBodyStyleClass(String styleValue)
        {
            setBodyStyleClass(styleValue, BehaviorIfExists.override);
        }
        
        public void setValue(Object value)
        {
            for (HTMLTableRow row : table.bodyRows) 
                row.getCell(colID).setValue(value);
        }
        
        /**
         * Visits the column's cells in body-row order and stops after the first false returned.
         */
        public void iterateCells(CellHandler callback)
        {
            for (HTMLTableRow row : table.bodyRows) {
                if (callback.doCell(row.getCell(colID))==false)
                    break;
            }
        }
        
        /**
         * Each cell gets a call carrying its body-row index, e.g. name "pick" gives "pick(this,
         * 0)", "pick(this, 1)", and so on. Re-sorting the rows later does not renumber these
         * calls.
         */
        public void setBodyOnClickHandler(String jscriptMethodName)
        {
            int rowID = 0;
            for (HTMLTableRow row : table.bodyRows) 
            {
                StringBuilder sb = new StringBuilder(jscriptMethodName);
                sb.append("(this, ");
                sb.append(rowID++);
                sb.append(')');
                row.getCell(colID).getActions().setOnClick(sb.toString());
            }
        }
        
        public void setTextAlign(String value)
        {
            for (HTMLTableRow row : table.bodyRows) 
                row.getCell(colID).getCellStyle().textStyle.setTextAlign(value);
        }  
        
        /**
         * Does not use colID: every cell of the given header row gets a handler with its own
         * column index. It requires the table to have that header row.
         */
        public void setColumnOnClickHandler(int headerRow, String jscriptMethodName) {
            for (int cID=0; cID<headerRows[headerRow].numberOfColumns(); cID++) {
                HTMLTableCell cell = headerRows[headerRow].getCell(cID);
                cell.getActions().setOnClick(jscriptMethodName + "(this, " + cID + ")");
            }
        }
    }
    
    protected class _HeaderFooterHTMLObject
    extends HTMLObjectNoActions
    {
        
    }
    
    public class HTMLTableCaption
    extends HTMLObject
    {
        public String text;
        
        private HTMLTableCaption(String t)
        {
            text = t;
        }
        
        public void setText(String value) { text = value; }
        
        /**
         * Stays null, and getActions returns null, until setOnMouseDown is called.
         */
        private ScriptActions captionActions;
        
        @Override
        public ScriptActions getActions() { return captionActions; }
                
        public void setOnMouseDown(String value)
        {
            if (captionActions == null)
                captionActions = new ScriptActions();
            captionActions.setOnMouseDown(value);
        }
        
        /**
         * True means top; it only changes through setBottom.
         */
        private boolean side = true;
        
        public void setBottom()
        {
            side = false;
        }
        
        /**
         * True only after setBottom has been called, that is, when the caption is at the bottom.
         */
        public boolean hasSide()
        {
            return !side;
        }
        
        public String getSide()
        {
            return side ? "top" : "bottom";
        }
        
        @Override
        public String toString()
        {
            return text;
        }        
    } 
    
}
