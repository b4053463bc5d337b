/*
 * A report table column that keeps one TableCell per body row and formats each raw value once,
 * when it is stored, according to the column type. param holds the type-specific helper, such as a
 * SimpleDateFormat for DATE or a VehicleClassifier for VEHCLASS. Reads fall back to defaultValue
 * and run Doubles through dfX when that format is present.
 */
package com.wellalin.traffic.tagext.laf;

import com.wellalin.htmlutils.HTMLImage;
import com.wellalin.traffic.WimnetKeys;
import com.wellalin.traffic.common.TimeUtils;
import com.wellalin.traffic.filters.VehicleClassifier;

import java.text.SimpleDateFormat;
import java.util.Date;

class StandardTableColumn extends AbstractTableColumn {
	
	private Object param;
	
	public StandardTableColumn(StandardReportTableBuilder.EnumStandardTableColumnType type, Object param) {
		super(type);
		this.param = param;
	}

	/**
	 * Only VEHCLASS columns with a classifier give hints, and body row 0 maps to vehicle class 1.
	 */
	@Override
	public String getCellHint( int bodyRow ) 
	{
		switch (columnType) {
		case VEHCLASS:
			if ( this.param != null  &&  this.param instanceof VehicleClassifier ) {
				VehicleClassifier vc = (VehicleClassifier)this.param;
				return vc.getVehicleDescription( bodyRow+1 );
			}
			break;
		default:
			break;
		}
		
		// default 
		return null;
	}
	
	@Override
	public Object getCellValue(int bodyRow, boolean formattedOrRaw)
	{
		Object result = null;
		try {
			// A row beyond the list, or an empty slot, makes this lookup fail or give null, so
			// defaultValue is used.
			result = formattedOrRaw ? allCells.get(bodyRow).formattedData : allCells.get(bodyRow).rawData;			
		} catch (Exception e) {}
		if (result==null) {
			result = defaultValue;
		}
		if ( result != null  &&  this.dfX != null  &&  
				   result instanceof Double  &&  ! ((Double)result).isNaN() ) 
		{
			return dfX.format( ((Double)result).doubleValue() );
		} else {
			return result;			
		}
	}
	
	@Override
	public TableCell setCellValue(int bodyRow, Object rawData)
	{
		// NaN is stored as an empty cell. The list is padded with nulls so that bodyRow becomes a
		// valid index: for example, size 2 and bodyRow 4 adds 3 entries.
		if ( rawData instanceof Double  &&  ((Double)rawData).isNaN() ) {
			rawData = null;
		}
		int amountNeededToResizeList = bodyRow - this.allCells.size()+1;
		for (int i=0; i<amountNeededToResizeList; i++) {
			allCells.add( null );
		}
		if ( rawData == null ) {
			allCells.set( bodyRow, null );
			return null;
		} 
		
		Object formattedData = rawData;
		switch (columnType) {
		case DATE:
			if ( this.param instanceof SimpleDateFormat ) {
				SimpleDateFormat sdf = (SimpleDateFormat)this.param;
				if ( rawData instanceof Date ) {
					formattedData = sdf.format( (Date)rawData );
				}
			}
			break;

		case TIME:
			if ( rawData instanceof Number ) {
				Number minutes = (Number)rawData;
				// The value is taken as minutes since midnight: 135 gives 2 hours and 15 minutes.
				int hours = (int)Math.floor( minutes.intValue() / 60.0 );
				int mins = minutes.intValue() - hours*60;
				formattedData = TimeUtils.AM_PM_Time( hours, mins );
			} else {
				formattedData = rawData;
			}
			break;
			
		case PERCENT:
			formattedData = formatDouble( rawData, 100.0 ) +" %" ;
			break;

		case BARGRAPH:
		{
			// The value is truncated to whole pixels for the bar width. A value whose text is not
			// numeric makes parseDouble throw.
			Double d = Double.parseDouble( rawData.toString() );
			int width = d.intValue();
			HTMLImage img = new HTMLImage();
			img.setSrc(WimnetKeys.RES_DIR + "graph_bar.gif");
			img.setWidth(width);
			img.setHeight(12);
			formattedData = img; 
		}				
		break;
		default:	
			break;
		}
		TableCell c = new TableCell( );
		c.rawData = rawData;
		c.formattedData = formattedData;
		c.body_or_footer = true;
		allCells.set( bodyRow, c );
		return c;
	}

}
