package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableCell;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.common.LoggingPosition;
import com.wellalin.traffic.tagext.LanguageLabel;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes it easy to custruct a HTML table with maximum flexibility.  This class
 * is made for HTML reports in CSS.
 */
public class StandardReportTableBuilder {
	//css tags
	public String TABLE_CLASS = "tablelist";
	public String HEADING_CLASS = "tdtitle";
	public String DATAON_CLASS = "tddataon";
	public String DATAOFF_CLASS = "tddataoff";
	public String SUBTITLE_CLASS = "tdsubtitle";
	public String SUMMARY_CLASS = "tdsubtitle1";
	
	protected final static int GREEN_BAR_WIDTH = 12;
    
    private final int numberOfBodyRows;
    
    private int numberOfFooterRows;
    
    private int numberOfHeaderGroupRows;

    private int bodyRowColoringScheme;
    
    private String caption;
    
    protected final List<AbstractTableColumn> columns = new ArrayList<AbstractTableColumn>();
    
    private final User user;
    

    /**
     * Creates a new instance of StandardReportTableBuilder with space allocated for the number of body rows.
     * 
     * @param bodyRows The number of rows in the body of the table.
     */
    public StandardReportTableBuilder(final User user, final int bodyRows) {
        this.user = user;
        this.numberOfBodyRows = bodyRows;
    }
    

    /**
     * Sets the caption for the table as a whole.  This is optional.
     */
    public void setCaption(final String value) {
        this.caption = value;
    }
    
    
    /**
     * Adds a footer row to the table.
     * @param data The object data that will be delivered to each row; conversion to strings is done
     * later to preserve the data type. 
     */
    public void addFooterRow(final Object[] data) throws Exception {
    	addFooterRow(data, false, false);
    }
    
    /** Does the same as addFooterRow(Object[]) except that strings and integers can be passed as
     *  separate arrays.  This was done for convenience for when the string should be placed in the
     *  1st or 2nd column followed by numbers in the remaining columns.  This is the typical format
     *  for footer rows and simplifies and make the call more readable to do this.
     */
    public void addFooterRow(final String[] leftCols, final int[] data) throws Exception {
    	// Left-hand strings fill the first slots and the ints follow them. For example, leftCols
    	// {"Total"} with data {3, 4} gives {"Total", 3, 4}, and the ints are boxed to Integer.
    	Object[] values = new Object[leftCols.length + data.length];
    	int x;
    	for (x=0; x<(leftCols.length); x++) {
    		values[x] = leftCols[x];
    	}
    	for (x=0; x<(data.length); x++) {
    		values[leftCols.length+x] = data[x];
    	}
    	addFooterRow(values);
    }

    
    /**
     * Adds a footer row.  This is a row that appears after the body rows and any previously added footer rows.
     * @param overrideColumnNumberFormat if this is true then after we set the cell value, the formatted data
     * 						is set to the raw data so that the column's number formatting is not applied.
     * @param overrideComputedColumns if we should attempt to override the value of a Computed Column.  If this is
     * 						specified as by passing in a java.lang.Number, then it will immediately override the
     * 						computed value without being further computed from the specified column range.  This is 
     * 						used to add totals to a column that is computed.
     */
    public void addFooterRow(final Object[] data, final boolean overrideColumnNumberFormat,
    		final boolean overrideComputedColumns) throws Exception {
    	int i;
    	AbstractTableColumn col = null;
    	// The count is raised before the index is computed, so the row being added is the last one
    	// counted. If data has more entries than there are columns, columns.get throws.
    	this.numberOfFooterRows++;
    	// Footer rows sit right after the body rows in each column's row index, so footer row n
    	// (counting from 0) is stored at index numberOfBodyRows + n. For example, with 10 body
    	// rows the first footer row is at 10 and the second at 11.
    	int row = this.numberOfBodyRows + this.numberOfFooterRows - 1;
        for (i=0; i<data.length; i++) {
            col = this.columns.get(i);
            TableCell tc = null;
            // When overriding, the value is handed to the computed column as a Number, so a
            // non-Number entry here throws ClassCastException. No TableCell comes back on this
            // path, so the footer marking and format override below are skipped for it.
            if (overrideComputedColumns && col instanceof ComputedTableColumn) {
            	ComputedTableColumn ctc = (ComputedTableColumn)col;
            	ctc.overrideCellValue(row, (Number)data[i]);
            } else {
            	tc = col.setCellValue(row, data[i]);
            }
            if (tc != null) {
            	// Marks the cell as a footer cell rather than a body cell.
            	tc.body_or_footer = false;
            	if (overrideColumnNumberFormat) {
            		// Copying the raw value over the formatted one means the column's number
            		// formatting is not applied to this cell.
            		tc.formattedData = tc.rawData;
            	}
            }
        }
    }
    
    /**
     * Creates a new header group row.  This method can be called as many times as desired and results in
     * the creation of another header row group.
     */
    public void addHeaderGroupRow() throws Exception {
    	AbstractTableColumn col = null;
    	this.numberOfHeaderGroupRows++;
    	int i;
        for (i=0; i<this.columns.size(); i++) {
            col = this.columns.get(i);
            TableCell tc = col.addHeaderGroupCell();
            // Each new group cell starts with an empty label, so columns that are never grouped
            // still show a blank cell.
            tc.rawData = "";
        }
    }
    
    
    
    /**
     * Sets a header group label spanning the given number of columns in the first header group row.
     */
    public void setHeaderGroup(final int column, final int columnsToGroup, final String label) {
    	int c;
    	AbstractTableColumn col = null;
    	int numColumns = columnsToGroup;
    	// A span below 1 is treated as 1, so the label always occupies at least its own column.
    	if (numColumns < 1) {
    		numColumns = 1;
    	}
    	col = this.columns.get(column);
        // Only the first header group row (index 0) is set, so addHeaderGroupRow must have been
        // called at least once before this.
        TableCell tc = col.getHeaderGroupCell(0);
        tc.colspan = numColumns;
        tc.rawData = label;
        tc.formattedData = label;
    	for (c=column+1; c< column + numColumns; c++) {
    		col = this.columns.get(c);
            tc = col.getHeaderGroupCell(0);
            // Cells covered by the span get colspan 0 and null data so they do not add extra cells
            // next to the spanning one. For example, column 2 with a span of 3 blanks columns 3
            // and 4. The span must not run past the last column, or columns.get throws.
            tc.colspan = 0;
            tc.rawData = null;
            tc.formattedData = null;
    	}
    }
    
    
    /**
     * Sets the coloring scheme for each body row.  The default is 0 (none).
     */
    public void setBodyRowColoringScheme(final int value) {
    	this.bodyRowColoringScheme = value;
    }
    
    
    /**
     * This is convenience method for addStandardColumn(colType, null);
     */
    public StandardTableWizardColumn addStandardColumn(final EnumStandardTableColumnType colType) {
    	return addStandardColumn(colType, null);
    }
    
    /**
     * Adds a standard lane for header, pass an compute the header label based on the logging position
     * @param lp The logging position
     * @param colType the type of column
     * @param showChannelsInReports when TRUE, the channel numbers are displayed as part of the lane names
     */
    public StandardTableWizardColumn addStandardColumn(final LoggingPosition lp, final EnumStandardTableColumnType colType,
    		final boolean hasFHWA, final boolean showChannelsInReports) {
    	String label = showChannelsInReports ? LocationLabeling.getLaneDirStringPlusChannel(lp, hasFHWA, this.user) :
    			LocationLabeling.getLaneDirString(lp, hasFHWA, this.user);
    	StandardTableWizardColumn col = addStandardColumn(colType);
    	col.setColumnHeaderLabelText(label);
    	col.setColumnHeaderLabelHint(lp.getDescription());
    	return col;
    }
    
    
    /**
     * Adds a standard column to the table.
     * @see EnumStandardTableColumnType for lists if different columns that can be used.
     * @param colType The type of column.
     * @param auxData Auxillillary data that is specific to the column type.
     */
    public StandardTableWizardColumn addStandardColumn(final EnumStandardTableColumnType colType, final Object auxData) {
    	StandardTableColumn col = new StandardTableColumn(colType, auxData);
    	this.columns.add(col);
    	return col;
    }
    
    
    /**
     * Gets an existing column by index to allow configuration settings.
     * @param colIndex The index of the column to retrieve.  The 1st column is at 0.
     */
    public StandardTableWizardColumn getColumn(final int colIndex) {
    	return this.columns.get(colIndex);
    }
    
    
    /**
     * Adds a computed column to the table.  
     * @see EnumStandardTableColumnType for lists if different columns that can be used.
     * @param colType The type of column.
     * @param rangeFromCol The 1st column that should be used in summing or computing the column values.
     * @param rangeNumCols The number of columns that should be used in summing or computing the column values.
     */
    public StandardTableWizardColumn addComputedColumn(final EnumStandardTableColumnType colType, final int rangeFromCol, final int rangeNumCols) {
    	// The range end is exclusive: from column 2 with 3 columns, the range covers indexes 2 to
    	// 4 and the stored end is 5.
    	AbstractTableColumn col = new ComputedTableColumn(colType, this, rangeFromCol, rangeFromCol + rangeNumCols);
    	this.columns.add(col);
    	return col;
    }
    
    
    /**
     * Sets the value for a cell in the body of a table, not to be confused with a cell in the header or footer.
     * @return The cell that was set.
     */
    public TableCell setBodyCellValue(final int bodyRow, final int col, final Object value) {
		return this.columns.get(col).setCellValue(bodyRow, value);
    }
    

    /**
     * Sets the CSS class for each cell of a particular column based on an absolute column index.
     */
    public void setBodyCellsInColumnStyle(final int col, final String styleClass) {
    	this.columns.get(col).setStyleClass(styleClass);
    }
    
    
    /**
     * Options used by addContouring(...) to shade the cells.
     */
    public static class ContouringOptions {
    	public double brightness = 0.75;
    	public double contrast = 0.75;
		public double ceiling = Double.NaN;
		/**
		 * Chosen with the floorCalculated methods. The contouring switch treats any unknown mode
		 * the same as 0.
		 */
		private int floorCalculationMode = 0; //0=calculate from min, 1=calculate from zero, 2=calculate to be at delta x% the range
		private double floorFractionDiff = 0;
    	public ContouringOptions() {
    	}
    	public void floorCalculatedFromMinimum() {
    		this.floorCalculationMode = 0;
    	}
    	public void floorCalculatedFromZero(final double _ceiling) {
    		this.floorCalculationMode = 1;
    		this.ceiling = _ceiling;
    	}
    	public void floorCalculatedFromRange(final double _floorAtFraction) {
    		this.floorCalculationMode = 2;
    		this.floorFractionDiff = _floorAtFraction;
    	}
    	public double calculateFractionAmount(final double min, final double max, final double value) {
    		return 1;
    	}
    }
    
    
    /**
     * Interface for configuring a standard column
     */
    public interface StandardTableWizardColumn {
    	/**
    	 * Gets the sum of the column data.
    	 */
    	public double getSum();
    	/**
    	 * Convenience method sets the column header label text given a language label id number
    	 * @see com.wellalin.traffic.tagext.LanguageLabel
    	 */
    	public void setColumnHeaderLabelId(final int labelId);
    	/**
    	 * Sets the column header label text, e.g. "Lane 1" instead of a language id. 
    	 */
    	public void setColumnHeaderLabelText(final String text);
    	/**
    	 * Sets the mouse hover title for the header cell.  Leave this blank for none.
    	 */
    	public void setColumnHeaderLabelHint(final String hint);
    	/**
    	 * Sets the number of decimal places shown for the column values.
    	 */
    	public void setNumberOfDecimalPlaces(final int iMax);
    }
    
    
    /**
     * Types of columns; first a group for all in which it can be used, then one that
     * is specific for bar graphs.
     */
    public enum EnumStandardTableColumnType { VEHCOUNT, VEHCLASS, INTEGER_SCALE, DATE, TIME, PERCENT, DOUBLE, 
    	BARGRAPH, //specific to bar graphs
    	STRING, COMPUTED_SUM, COMPUTED_AVG} //generic
    
    
    /**
     * Adds a cell contour (shades the cell color) on the portion of the table that is selected.
     * The color range is mapped bases on the min and max of the contained column cell values.
     */
    public void addContouring(final int R1, final int C1, final int R2, final int C2, ContouringOptions contourOptions) {
    	int row = 0, col = 0;
    	if (contourOptions == null) {
    		contourOptions = new ContouringOptions(); //create default one
    	} 
    	//Step1: get minimum and maximum
    	double min = Double.MAX_VALUE;
    	// Double.MIN_VALUE is the smallest positive double, not the most negative one, so max only
    	// moves when a positive value turns up.
    	double max = Double.MIN_VALUE;
    	Object oneColumnCellValue = null;
    	AbstractTableColumn column = null;
    	double v = Double.NaN;
    	// Both row and column bounds are inclusive. Cells whose value converts to NaN, such as
    	// non-numeric text or null, are left out of both the min/max scan and the shading.
    	for (col=C1; col<=C2; col++) {
    		column = this.columns.get(col);
    		for (row=R1; row<=R2; row++) {
    			oneColumnCellValue = column.getCellValue(row, false);
    			v = StandardReportTableBuilder.convertToDouble(oneColumnCellValue);
    			if (!Double.isNaN(v)) {
    				if (v < min) {
    					min = v;
    				}
    				if (v > max) {
    					max = v;
    				}
    			}
    		}
    	}
    	// This test relies on min, not max: min stays at MAX_VALUE when no cell parses as a
    	// number. The check compares min against MIN_VALUE, so it only returns early when the
    	// smallest value found equals that tiny positive number.
    	if (min == Double.MIN_VALUE) {
    		return; //no values
    	}
    	//Step2: adjust min and max based on floor calculation method
    	switch (contourOptions.floorCalculationMode) {
	    	default:
	    	case 0: //leave min as is
	    		break;
	    	case 1: //calculate from zero
	    		// With mode 1 the floor is fixed at zero, and the ceiling replaces the observed
	    		// max only when one was given (it is not NaN).
	    		min = 0;
	    		if (!Double.isNaN(contourOptions.ceiling)) {
	    			max = contourOptions.ceiling;
	    		}
	    		break;
	    	case 2: //calculate using and adjustment range amount
				// The range is widened by the fraction on both sides. For example, min 10, max 30
				// and a fraction of 0.25 give an increment of 5, so the range becomes 5 to 35.
				double inc = contourOptions.floorFractionDiff*(max - min);
				max += inc;
				min -= inc;
	    		break;
    	}
    	//Step3: loop through and contour each cell
    	char[] colorChars = new char[6];
    	for (col=C1; col<=C2; col++) {
    		column = this.columns.get(col);
    		for (row=R1; row<=R2; row++) {
    			oneColumnCellValue = column.getCellValue(row, false);
    			v = StandardReportTableBuilder.convertToDouble(oneColumnCellValue);
    			if (!Double.isNaN(v)) {
    				// getGrayScale fills colorChars, and its boolean result is passed on to
    				// setCellColor as that method's final argument.
    				if (TallyGridImaging.getGrayScale(v, max, min, 
    						contourOptions.brightness, contourOptions.contrast, colorChars)) {
    					column.setCellColor(row, colorChars, false);
    				} else {
    					column.setCellColor(row, colorChars, true);
    				}
    			}
    		}
    	}
    }
    
    
    /**
     * Does the same as the addContouring(...) except that the selection region is the body of the table
     * and the column range is connected.
     * @param C1 The index of the starting column (0 is column 1).
     * @param C2 The index of the ending column (0 is column 1).
     */
    public void addBodyContouring(final int C1, final int C2, final ContouringOptions contourOptions) {
    	// The body occupies rows 0 to numberOfBodyRows - 1.
    	addContouring(0, C1, this.numberOfBodyRows - 1, C2, contourOptions);
    }
    
    /**
     * Same as the calling addBodyContouring(colIndex, colIndex)
     */
    public void addBodyColumnContouring(final int col, final ContouringOptions contourOptions) {
    	addBodyContouring(col, col, contourOptions);
    }
    
    /**
     * Does the same a addContouring(...) except that the selection region in the footer area of the table
     * and the column range is connected.
     * @param footerRow references the n-th row where 0 is the top row.
     * @param C1 The index of the first column (0 is column 1).
     * @param C2 The index of the second column (0 is column 1).
     */
    public void addFooterContouring(final int footerRow, final int C1, final int C2, final ContouringOptions contourOptions) {
    	// A single footer row is both the first and last row of the region, so the min and max
    	// come from that row alone.
    	addContouring(this.numberOfBodyRows + footerRow, C1, this.numberOfBodyRows + footerRow, C2, contourOptions);
    }
    
    
    /**
     * Convenience method for getting a language label value associated with a particular language label id number.
     */
    private String getLabel(final int labelid) {
    	return LanguageLabel.getMessage(labelid, this.user);
    }
    
    
    /**
     * Creates an HTML table object based on the information and properties that were specified
     * for the object.  After the table is create, methods of the HTMLTable class itself can be
     * called for furthur configuration.
     * @return An HTMLTable object.
     */
    public HTMLTable generateHTMLTable() {
        final int total_number_of_rows = this.numberOfHeaderGroupRows + this.numberOfBodyRows + this.numberOfFooterRows;
    	// The header has one row per header group plus the column label row, so the column labels
    	// sit at header index numberOfHeaderGroupRows.
    	HTMLTable result = new HTMLTable(this.numberOfHeaderGroupRows + 1, this.numberOfBodyRows, this.numberOfFooterRows, this.columns.size());
    	result.setStyleClass(this.TABLE_CLASS);
    	if (this.caption != null) {
    		result.setCaption(this.caption).setStyleClass(this.HEADING_CLASS);
    	}
    	HTMLTableCell td = null;
    	HTMLTableRow tr = null;
    	AbstractTableColumn col = null;
    	int rowIndex, colIndex;
    	
    	//Header group rows, only if any exist
    	for (rowIndex=0; rowIndex<this.numberOfHeaderGroupRows; rowIndex++) {
    		tr = result.getHeaderRow(rowIndex);
    		tr.setStyleClass(this.SUBTITLE_CLASS);
    		for (colIndex=0; colIndex<this.columns.size(); colIndex++) {
    			col = this.columns.get(colIndex);
    			td = tr.getCell(colIndex);
    			TableCell cell = col.getColumnGroupHeaderCell(rowIndex);
    			td.setColSpan(cell.colspan);
    			td.setValue(cell.formattedData);
    		}
    	}
    	
    	//Header Setup
    	tr = result.getHeaderRow(this.numberOfHeaderGroupRows);
		tr.setStyleClass(this.SUBTITLE_CLASS);
    	for (colIndex=0; colIndex<this.columns.size(); colIndex++) {
    		col = this.columns.get(colIndex);
    		td = tr.getCell(colIndex);
    		if (col.getShowHeader()) {
    			String label = null;
	    		if (col.useTextLabel()) {
	    			label = col.getColumnHeaderLabelText();
	    		} else {
	    			label = getLabel(col.getColumnHeaderLabelId());
	    		}
	    		td.setValue(label);
	    		if (col.getColumnHeaderLabelHint() != null) {
	    			td.setTitle(col.getColumnHeaderLabelHint());
	    		}
    		}
    	}
    	
    	//Body Setup
    	boolean rowToggle = true;
    	// This loop runs over the body rows and then the footer rows, using the same row index the
    	// columns store them under.
    	for (int bodyRowIndex=0; bodyRowIndex<(total_number_of_rows - this.numberOfHeaderGroupRows); bodyRowIndex++) {
    		// The toggle is flipped before its first use, so the first body row gets false, which
    		// is the "off" class in the alternating scheme.
    		rowToggle = !rowToggle;
    		boolean isBodyOrFooter = bodyRowIndex < this.numberOfBodyRows;
    		if (isBodyOrFooter) {
    			tr = result.getBodyRow(bodyRowIndex);
    			tr.setStyleClass(this.getRowStyleClass(rowToggle));
    		} else {
    			tr = result.getFooterRow(bodyRowIndex - this.numberOfBodyRows);
    			tr.setStyleClass(this.SUMMARY_CLASS);
    		}
	    	for (colIndex=0; colIndex<this.columns.size(); colIndex++) {
	    		col = this.columns.get(colIndex);
				Object cellValue = col.getCellValue(bodyRowIndex, true);
	    		td = tr.getCell(colIndex);
	    		td.setValue(cellValue);
	    		TableCell cl = col.getCell(bodyRowIndex);
	    		if (cl != null) {
	    			// A colour code whose first character is zero means no colour was set, and the
	    			// cell keeps its default background.
	    			if (cl.colorCode[0] != 0) { //an empty color code implies no color change to the original
			    		td.getCellStyle().backgroundStyle.setBackgroundColor(cl.colorCode);
			    		td.getCellStyle().textStyle.setColor(cl.fontBlack_or_White ? "black" : "white");
	    			}
	    			if (cl.cellStyle != null) {
	    				td.setStyleClass(cl.cellStyle);
	    			}
		    	}
	    		td.getCellStyle().textStyle.noWrap();
	    		td.getCellStyle().textStyle.setTextAlign(col.getTextAlign());
	    		// A column-level class is applied only when the cell has no class of its own, and
	    		// computed columns always get the summary class. Cells with no TableCell keep the
	    		// row's class.
	    		if (cl != null && cl.cellStyle == null) {
	    			if (col instanceof ComputedTableColumn) {
	    				td.setStyleClass(this.SUMMARY_CLASS);
	    			} else if (col.styleClass != null) {
	    				td.setStyleClass(col.styleClass);
	    			}
	    		}
    		}
    	}
    	
    	for (int footerRowIndex=0; footerRowIndex<this.numberOfFooterRows; footerRowIndex++) {
    	}
    	
    	return result;
	}
	

	private String getRowStyleClass(final boolean onOff) {
		// Scheme 0 and any unknown value give null, so the row gets no class of its own.
		switch (this.bodyRowColoringScheme) {
			case 0: //none
				return null;
			case 1: //turn off
				return this.DATAOFF_CLASS;
			case 2: //alternate
				return onOff ? this.DATAON_CLASS : this.DATAOFF_CLASS;
		}
		return null;
	}
	
	
	/**
	 * Specifically works for an amount, either a String or Number object.  Otherwise, NaN is returned.
	 */
	protected static double convertToDouble(final Object rawValue) {
		if (rawValue instanceof Number) {
			return ((Number)rawValue).doubleValue();
		} else if (rawValue instanceof String) {
			try {
				return Double.parseDouble((String)rawValue);
			} catch (Exception e) {
				return Double.NaN;
			}
		} else {
			return Double.NaN;
		}
	}

}
