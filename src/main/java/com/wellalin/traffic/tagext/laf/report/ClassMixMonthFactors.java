/*
 * Renders monthly factors per vehicle class: each body cell is the fraction a month contributes
 * for that class, and a footer row sums each column. toTable unpacks the data, the first class to
 * show, and a flag that fills months even when they have zero hours. When contouring is enabled, a
 * second pass over the same month and class loops colours the cells filled by the first pass. Both
 * passes must therefore keep the same row and column order.
 */
package com.wellalin.traffic.tagext.laf.report;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.htmlutils.HTMLTableRow;
import com.wellalin.traffic.report.util.ClassMixMonthResult;
import com.wellalin.traffic.tagext.laf.StandardReportTableBuilder;
import com.wellalin.traffic.tagext.laf.StatusIcons;
import com.wellalin.traffic.tagext.laf.TallyGridImaging;

import java.text.DecimalFormat;

public class ClassMixMonthFactors extends ReportHTMLDisplay {
	
	@Override
	public HTMLTable toTable(Object ... params) throws Exception {
		return toTableResult( (ClassMixMonthResult.ClassMixMonthOfYearResult)params[0], 
				              (Integer)params[1], 
				              (Boolean)params[2] );
	} 

	public HTMLTable toTableResult(ClassMixMonthResult.ClassMixMonthOfYearResult data, 
								   int startVehClass, 
								   boolean ignoreHoursIfZero) throws Exception {
		
        DecimalFormat df2 = new DecimalFormat( "0.00" );
        DecimalFormat df3 = new DecimalFormat( "0.000" );


		// Class columns run from startVehClass to getMaxClassID inclusive; a start of 4 and a
		// maximum of 13 give 10 class columns plus the label column.
		int numClasses = (data.getMaxClassID() - startVehClass) + 1;
		
		String[] header = new String[ 1 + numClasses ];
		int col = 0;
		header[col++] = options.getMessage(170);
		for (int vehClass = startVehClass; vehClass < data.getMaxClassID()+1; vehClass ++) {
			header[col++] = "Cl " + vehClass;
		}
		
		HTMLTable table = new HTMLTable(1,0,1,header.length);
		table.setCaption(options.getMessage(2147));
		
		table.getHeaderRow(0).setCellValues(header);
		table.getTableStyle().textStyle.setTextAlign(CSS_Constants.right); //default alignment right

		// Indexed by class ID. Entries below startVehClass and entries for absent classes stay 0,
		// so their footer cells read 0.00.
		double[] sums = new double[ data.getMaxClassID()+1 ];
		int[] hoursByMonth = data.getHoursByMonth();
		
		for (int month = 0; month < 12; month++) {
 			HTMLTableRow monthrow = table.addBodyRow();
			monthrow.getCell(0).setValue(options.getMessage(176+month));
			
			//optimization: leave row blank for data month if hoursByMonth[month] is zero
			if (ignoreHoursIfZero || (hoursByMonth[month] > 0)) {
				col = 1;
				for (int vehClass = startVehClass; vehClass < data.getMaxClassID()+1; vehClass ++) {
					if ( data.hasClass( vehClass )  ) {
					    // Each fraction is shown with three decimals, while the running sum adds
					    // the unrounded value.
					    double fraction = data.monthlyClass[ month ].getMonthFraction( vehClass );
			            sums[ vehClass ] += fraction;
				        monthrow.getCell(col).setValue( df3.format( fraction ) );				        
					}
					col++;
				}
			}
  		}
	
		HTMLTableRow row = table.getFooterRow(0);
	
		col = 0;
		row.getCell(col++).setValue("Sum");
		for (int vehClass = startVehClass; vehClass < data.getMaxClassID()+1; vehClass ++) {
			row.getCell(col++).setValue(df2.format( sums[ vehClass ] ));
		}
	
		if (options.addContouring) {
			char[] c = new char[6];
			StandardReportTableBuilder.ContouringOptions contouringOptions = new StandardReportTableBuilder.ContouringOptions();
            contouringOptions.floorCalculatedFromRange(0.2);

			for (int month = 0; month < 12; month++) {
				if (ignoreHoursIfZero || (hoursByMonth[month] > 0)) {
					col = 1;
					for (int vehClass = startVehClass; vehClass < data.getMaxClassID()+1; vehClass ++) {
						if ( data.hasClass( vehClass )  ) {
							// getRedBlueScale writes the background colour into c, and its boolean
							// result picks white or black text; c is reused for every cell.
							boolean font = TallyGridImaging.getRedBlueScale(data.monthlyClass[month].getMonthFraction(vehClass), 1.0, 0.8, c);
							// The body row index equals month because exactly one body row was
							// added per month, in order, above.
							table.getBodyRow(month).getCell(col).getCellStyle().backgroundStyle.setBackgroundColor(c);
							table.getBodyRow(month).getCell(col).getCellStyle().textStyle.setColor( font ? "white" : "black" );
						}
						col++;
					}
				}
			}
		}

		StatusIcons.applyTableStyling(table,true);


		table.columnOperations(0).setBodyStyleClass("tdsubtitle"); 

	    return(table);
	}


}
