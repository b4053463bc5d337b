package com.wellalin.traffic.tagext.laf;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Base class for *Column definitions which maintain the column
 * TableCell objects.
 * Also handles NaN checking for doubles.
 */
abstract class AbstractTableColumn implements StandardReportTableBuilder.StandardTableWizardColumn
{

	protected DecimalFormat dfX;
  protected ArrayList<TableCell> headerGroupCells = new ArrayList<TableCell>();
  
  /**
   * body cells indexed by detail row number (0 is first detail row)
   */
  protected ArrayList<TableCell> allCells = new ArrayList<TableCell>();
  
  protected StandardReportTableBuilder.EnumStandardTableColumnType columnType; // readonly type.

  /**
   * Label ID if no text is defined, for example, for an explicit Station label.
   */
  private int labelId; // -1 for no label for this column
  private String labelText; // if text label is not translated for an index label, no 'labelId'
  private String labelHint; // optional.
  protected Object defaultValue = null; // same for each row - valid examples are totals.

  private String alignment = null; // set from the column type in the constructor.
  
  /** "tddata" or "tddataoff" etc. */
  protected String styleClass;
  
  public AbstractTableColumn (StandardReportTableBuilder.EnumStandardTableColumnType type)
  {
    columnType = type;
    calculateColumnAlignment_HeaderLabelId_DefaultValue();
  }
  
  
  public abstract Object getCellValue(int bodyRow, boolean typeConversion);
  /**
   * 
   * @param bodyRow only for cells.
   * @param value
   * @return new TableColumn.Cell added.
   */
  public abstract TableCell setCellValue(int bodyRow, Object value);
  
  /** 
   * Hint text.
   */
  public abstract String getCellHint(int bodyRow); // return null when no hint for the cell.
  
  public TableCell getCell(int bodyRow)
  {
    // Rows beyond the list return null, as do rows padded by ensureBodyRowCapacity that were never
    // filled.
    if (bodyRow >= allCells.size())
      return null;
    return allCells.get(bodyRow);
  }

  public TableCell addHeaderGroupCell()
  {
    TableCell result = new TableCell();
    headerGroupCells.add(result);
    return result;
  }
  
  public TableCell getHeaderGroupCell(int headerGroupRow)
  {
    if (headerGroupRow >= headerGroupCells.size())
      return null;
    return headerGroupCells.get(headerGroupRow);
  }
  
  /**
   * Copies the color code into the cell of the body row, creating the cell if needed.
   * @param bodyRow
   * @param colorCode
   * @param fontBlack_or_White
   */
  public void setCellColor(int bodyRow, char[] colorCode, boolean fontBlack_or_White)
  {
    ensureBodyRowCapacity(bodyRow);
    // A null colour code still grows the list up to bodyRow but leaves any cell untouched.
    if (colorCode != null) 
    {
      // ensures color can be over-written for each cell.
      TableCell c = allCells.get(bodyRow);
      if (c == null)
      {
        c = new TableCell();
        allCells.set(bodyRow, c); // may replace null.
      }
      // Copies into the cell's own colour array, so colorCode must not be longer than that array
      // or arraycopy throws.
      System.arraycopy(colorCode, 0, c.colorCode, 0, colorCode.length );
      c.fontBlack_or_White = fontBlack_or_White;
    }
  }

  private void ensureBodyRowCapacity(int bodyRow) 
  {
    // Pads with nulls so index bodyRow exists. Example: size 3 and bodyRow 5 add 3 entries;
    // negative counts add nothing.
    int amountNeededToResizeList = bodyRow - allCells.size() + 1;
    for (int i = 0; i < amountNeededToResizeList; i++) // could be zero
      allCells.add(null);   
  }

  public void setStyleClass(String value)
  {
    this.styleClass = value;
  }
  /**
   * Return string format only if the value is numeric valid (not NaN)
   * @param rawData
   * @param multiplier
   */
  protected String formatDouble(Object rawData, double multiplier)
  {
    // Null and NaN give null so the cell renders empty rather than as NaN.
    if (rawData == null)
    {
      return null;
    }
    if (rawData instanceof Double) // could be a double 
    {
      Double dbl = (Double)rawData;
      if (dbl.isNaN() )
      {
        return null;
      }
      return dfX.format( dbl.doubleValue() * multiplier );
    }
    else // other types are parsed from their string form
    {
      // Non-Double values are parsed from their text, so a non-numeric value throws
      // NumberFormatException.
      return dfX.format(Double.parseDouble(rawData.toString()) * multiplier);
    }
  }
  
  private DecimalFormat newDecimalFormat(int decimalPlaces)
  {
    // Example: 2 decimal places build "0.00"; 0 or fewer build "0".
    StringBuffer formatString = new StringBuffer("0");
    if (decimalPlaces > 0)
    {
      formatString.append('.');
      for (int i = 0; i < decimalPlaces; i++)
        formatString.append('0');
    }
    return new DecimalFormat(formatString.toString());
  }
  
  
  /**
   * Set alignment attribute from the known type, assign label ID if known.
   */
  protected void calculateColumnAlignment_HeaderLabelId_DefaultValue()
  {
    // Types that do not set a label or decimal places keep whatever labelId and dfX held before,
    // so dfX may be null for DATE, TIME, BARGRAPH and STRING.
    defaultValue = null;
    switch (columnType) {
      case VEHCOUNT: // used for 'all vehicles' in (DATA GROUP) and (HOUR).
        alignment = "right";
        labelId = 173;
        setNumberOfDecimalPlaces(0);
        break;
      case VEHCLASS:  // used for all FHWA classes in a (DATA GROUP)
        alignment = "center";
        labelId = 940;
        setNumberOfDecimalPlaces(0);
        break;
      case INTEGER_SCALE: // all Integer Scale values.
        alignment = "right";
        setNumberOfDecimalPlaces(0);
        break;
      case DATE:
        alignment = "left";
        labelId = 732;
        break;
      case TIME:
        alignment = "right";
        labelId = 521;
        break;
      case PERCENT:
        alignment = "right";
        labelId = 941;
        defaultValue = null; // not Double.NaN;

        setNumberOfDecimalPlaces(1);
        break;
      case DOUBLE:
        alignment = "right";
        labelId = -1;
        defaultValue = null; // not Double.NaN;
        setNumberOfDecimalPlaces(1);
        break;
      case BARGRAPH:
        alignment = "left";
        labelId = -1;
        break;
      case STRING:
        alignment = "left";
        labelId = -1;
        break;
      case COMPUTED_SUM:    // not necessarily integer, e.g. OverspeedLocalTtlNonOverweight
        alignment = "right";
        labelId = 174;
        setNumberOfDecimalPlaces(1); 
        break;
      case COMPUTED_AVG:
        alignment = "right";     
        labelId = 736;
        setNumberOfDecimalPlaces(1);
        break;
    }
  }

	/**
	 * 
	 * @param labelId
	 * @see #getColumnHeaderLabelId()
	 */
	@Override
	public void setColumnHeaderLabelId(int labelId)
	{
		this.labelId = labelId;
	}

	/**
	 * @see #setColumnHeaderLabelId(int)
	 * @return -1 to show message Text or just letter index label.
	 * 
	 */
	public final int getColumnHeaderLabelId()
	{
	  return labelId;
	}
	
	/**
	 * 
	 * @param value
	 * @see #getColumnHeaderLabelText()
	 */
	@Override
	public void setColumnHeaderLabelText(String value)
	{
		this.labelText = value;
	}
	
	/**
	 * @return text, which is optional to override localized string for the column header
	 * @see #setColumnHeaderLabelText(String)
	 */
	public String getColumnHeaderLabelText()
	{
	  return labelText;
	}
	
	/**
	 * 
	 * @param value optional hint to show in HTML pages.
	 */
	@Override
	public void setColumnHeaderLabelHint(String value)
	{
		this.labelHint = value;
	}
	
	/**
	 * @return null or the hint to show in HTML pages for a user since the
	 * hint is mouse over and will not appear on PDF files and printout,
	 * 
	 */
	public String getColumnHeaderLabelHint()
	{
		return labelHint;
	}
	
  /**
   * The cell can have the complete value text of the header.
   * @param headerGroupRow
   */
  public TableCell getColumnGroupHeaderCell(int headerGroupRow)
  {
	  // Unlike getHeaderGroupCell, an index past the end throws instead of returning null.
	  return headerGroupCells.get(headerGroupRow);
  }

  public boolean useTextLabel()
  {
    return labelText != null;
  }
  
	/**
	 * @return false means "we use the index label like 'A' required in PDF
	 * which does not use a column span". 
	 */
	public final boolean getShowHeader()
	{
	  // A label id of 0 counts as a header; only negative ids without text suppress it.
	  return labelId > -1 || labelText != null;
	}
	
	/**
	 * @return the text-align css value set from the column type
	 */
  public final String getTextAlign()
  {
    return alignment;
  }
    
  @Override
  public final void setNumberOfDecimalPlaces(int value)
  {
    dfX = newDecimalFormat( value );
  }

  /**
   * Sums the numeric values of the body_or_footer cells, skipping NaN.
   */
  @Override
  public double getSum()
  {
    double result = 0;
    
    for ( int i = 0; i < allCells.size(); i++ ) 
    {
      TableCell tc = allCells.get(i);
      if (tc == null)
        continue;
      
      // Only cells marked body_or_footer count, and null padding cells are skipped.
      if (! tc.body_or_footer)
        continue;
      
      double v = StandardReportTableBuilder.convertToDouble(tc.rawData);
      if (Double.isNaN(v))
        continue;
      
      result += v;
    }
    
    return result;
  }

}
