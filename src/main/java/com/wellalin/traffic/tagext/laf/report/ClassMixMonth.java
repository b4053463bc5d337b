/*
 * Renders a year of classified volumes as an HTML table with one body row per month, one column
 * per vehicle class, then Total, Hours and ADT columns. toTable unpacks the first parameter and
 * delegates to toTableResult. That method fills the month rows first while summing volumes per
 * class. It then uses those sums, plus the year entries at index 12 of the month arrays, to fill
 * three footer rows: Total, Avg and %. Column styling is applied last, once every cell holds its
 * value.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.report.util.ClassMixMonthResult;
import com.wellalin.traffic.tagext.laf.StatusIcons;

import java.text.DecimalFormat;

public class ClassMixMonth  extends ReportHTMLDisplay {

	@Override
	public HTMLTable toTable(Object ... params) throws Exception {
		return toTableResult( (ClassMixMonthResult.ClassMixMonthOfYearResult)params[0] );
	}
	
	public HTMLTable toTableResult(ClassMixMonthResult.ClassMixMonthOfYearResult data) throws Exception {

        DecimalFormat df0 = new DecimalFormat( "0" );
        DecimalFormat df1 = new DecimalFormat( "0.0" );

        int[] hoursByMonth = data.getHoursByMonth();
        int[] monthTotal   = data.getTotalByMonth();
        // Indexed by class ID, so index 0 is unused. It sums class volumes only from months whose
        // hours are positive, because the other months are skipped below.
        int[] totalClass   = new int[data.getMaxClassID()+1];
        
		//setup column headers
		String[] header = new String[ 1 + (data.getMaxClassID()) + 3 ];
		int col = 0;
		header[col++] = "Month";
		for (int vehClass = 1; vehClass < data.getMaxClassID()+1; vehClass ++) {
			header[col++] = "Cl " + vehClass;
		}
		header[col++] = "Total";
		header[col++] = "Hours";
		header[col++] = "ADT";
		
		HTMLTable table = new HTMLTable(1,0,3,header.length);
		table.setCaption("Classified Volumes");
		
		table.getHeaderRow(0).setCellValues(header);
		table.getTableStyle().textStyle.setTextAlign(CSS_Constants.right); //default alignment right

		//setup results body...
		// row[i] = [0-January, 1-February, ... 11-December, 12-Total ]
		for (int month = 0; month < 12; month++) {

			//one row per month: volume per vehicle class
			HTMLTableRow monthrow = table.addBodyRow();
			// Month names come from consecutive message IDs starting at 176, so month 0 maps to
			// 176 and month 11 to 187.
			monthrow.getCell(0).setValue(options.getMessage( 176 + month));
			
			//optimization: leave row blank for data month if hoursByMonth[month] is zero
			if (hoursByMonth[month] > 0) {
                col = 1;
                for (int vehClass = 1; vehClass < data.getMaxClassID()+1; vehClass++) {
                    // A class absent from the data keeps its column with an empty cell; col still
                    // advances so later classes stay under their own headers.
                    if (data.hasClass(vehClass)) {
                        monthrow.getCell(col).setValue(data.getClassVolume(month, vehClass));
                        totalClass[vehClass] += data.getClassVolume(month, vehClass);
                    }
                    col++;
                }

                // The last three columns are addressed from the end of the row, so they stay
                // correct whatever the number of class columns.
                monthrow.getCell(table.numberOfColumns()-3).setValue( monthTotal[ month ] );
                monthrow.getCell(table.numberOfColumns()-2).setValue( hoursByMonth[ month ] );
                // The month ADT comes from the per-month result and is rounded to a whole number
                // by df0.
                monthrow.getCell(table.numberOfColumns()-1).setValue( df0.format( data.monthlyClass[ month ].getADT() ) );
			} 
 		} 
		
		//footer total row
		HTMLTableRow totalRow = table.getFooterRow(0);
		HTMLTableRow avgRow   = table.getFooterRow(1);
		HTMLTableRow pctRow   = table.getFooterRow(2);

		totalRow.getRowStyle().textStyle.setTextAlign(CSS_Constants.right); //default alignment right
		avgRow.getRowStyle().textStyle.setTextAlign(CSS_Constants.right); //default alignment right
		pctRow.getRowStyle().textStyle.setTextAlign(CSS_Constants.right); //default alignment right
		
		col = 0;
		totalRow.getCell(col).setValue("Total");
		avgRow.getCell(col).setValue("Avg");
		pctRow.getCell(col).setValue("%");
		col++;
		for (int vehClass = 1; vehClass < data.getMaxClassID()+1; vehClass ++) {
			// Footer class cells stay empty unless the class is present and both the year total
			// and the year hours at index 12 are positive, which keeps the divisions below away
			// from zero.
			if ( data.hasClass( vehClass )  
			    && (monthTotal[12] > 0)
			    && (hoursByMonth[12] > 0)
			) {
			    totalRow.getCell(col).setValue(totalClass[vehClass]);
				// Average daily volume scales the class total to 24 hours: 4800 vehicles over 480
				// hours gives 24.0*4800/480 = 240.
				avgRow.getCell(col).setValue(df0.format( 24.0 * totalClass[vehClass]/hoursByMonth[12]) );
				// Share of the year total as a percentage: 300 of 1200 vehicles formats as 25.0.
				pctRow.getCell(col).setValue(df1.format( 100.0 * totalClass[vehClass]/monthTotal[12]) );
			}
			col++;
		}

        totalRow.getCell( table.numberOfColumns()-3 ).setValue( monthTotal[12]  );
        totalRow.getCell( table.numberOfColumns()-2 ).setValue( hoursByMonth[12] );
        // The year ADT is written only when year hours are positive; otherwise the cell stays
        // blank.
        if (hoursByMonth[12] > 0) {
            totalRow.getCell( table.numberOfColumns()-1 ).setValue( df0.format( 24.0 * monthTotal[12]/hoursByMonth[12] ) );
        }

		StatusIcons.applyTableStyling(table,true);


		table.columnOperations(0).setBodyStyleClass("tdsubtitle"); 
		// col1 from 1 to 3 selects the ADT, Hours and Total columns, counted from the right.
		for (int col1=1; col1<4; col1++) {
			table.columnOperations(table.numberOfColumns()-col1).setBodyStyleClass("tdsubtitle1"); 
	        table.columnOperations(table.numberOfColumns()-col1).setTextAlign(CSS_Constants.right); //default alignment right
		} 

		
	    return(table);

	}
	


}
