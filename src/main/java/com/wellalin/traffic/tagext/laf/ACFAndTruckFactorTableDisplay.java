/*
 * Builds HTML tables of traffic statistics for each road functional class and writes them to a
 * Writer. One entry point runs an annual publications report for a station group and year range.
 * It hands the report result to VehClassFactorsByRFCAnalyzer and renders the vehicle volume, class
 * share and axle correction factor rows. The other entry point fills twenty records from a single
 * template result through ACFAnalyzer and renders only the correction factor rows. Both feed the
 * shared private builder, which lays out two label columns, one column per class index and a
 * closing column of sample-weighted averages.
 */
package com.wellalin.traffic.tagext.laf;

import bias.security.User;

import com.wellalin.htmlutils.CSS_Constants;
import com.wellalin.htmlutils.HTMLAnchor;
import com.wellalin.htmlutils.HTMLRenderer;
import com.wellalin.htmlutils.HTMLTable;
import com.wellalin.traffic.adt.ACFAnalyzer;
import com.wellalin.traffic.adt.VehClassFactorsByRFCAnalyzer;
import com.wellalin.traffic.report.impl._ClassPub;
import com.wellalin.traffic.report.util.AnnualPublicationsReportResult;
import com.wellalin.traffic.tagext.LanguageLabel;
import com.wellalin.traffic.templates.TemplateResult;

import java.io.Writer;
import java.text.DecimalFormat;

public class ACFAndTruckFactorTableDisplay 
{
  /**
   * Used to look up the numbered labels and passed to the report run.
   */
  private final User user;
  
  public ACFAndTruckFactorTableDisplay(User user) 
  {
    this.user = user;
  }
  
  /**
   * Utility for HTML UI to create ACF tables for various ROAD FC roads.
   * Using a list of annual results, create the ACF tables.
   * @return the per road functional class statistics that were printed
   */
  public VehClassFactorsByRFCAnalyzer.StationTruckFactorStatRec[] print(Writer out, 
                                                                        boolean printACF,
                                                                        String stationGroupName,
                                                                        int yearFrom, 
                                                                        int yearTo) throws Exception
  {
    // Runs the report over the station group and the yearFrom to yearTo range. The analyzer then
    // reduces its result to one statistics record per road functional class, and those records are
    // both rendered and returned to the caller.
    _ClassPub report = new _ClassPub();
    report.setShortOrLongVersionOfClassProperties(true);
    AnnualPublicationsReportResult result = report.report(stationGroupName, yearFrom, yearTo, user);
    VehClassFactorsByRFCAnalyzer analyzer = new VehClassFactorsByRFCAnalyzer( result.getResult() );
    VehClassFactorsByRFCAnalyzer.StationTruckFactorStatRec[] stats = analyzer.calculate();
    HTMLTable table = print( stats, null, true, printACF, stationGroupName );  
    HTMLRenderer.render(out, table);
    // Appends the analyzer's missingRecords value inside an HTML comment, so it travels with the
    // page source without showing on screen.
    out.write("<!-- " + analyzer.missingRecords + " -->");
    return stats;
  }

  
  public void printACFOnly(Writer out, TemplateResult templateResult) throws Exception
  {
    // The analyzer and the stats array are both sized for 20 road functional classes, so indices 0
    // to 19 line up between them.
    ACFAnalyzer analyzer = new ACFAnalyzer(20);
    analyzer.addResult(templateResult);
    VehClassFactorsByRFCAnalyzer.StationTruckFactorStatRec[] stats = new VehClassFactorsByRFCAnalyzer.StationTruckFactorStatRec[20];
    for (int rfc = 0; rfc < stats.length; rfc++)
    {
      stats[rfc] = new VehClassFactorsByRFCAnalyzer.StationTruckFactorStatRec(rfc);
      // Each record takes its sample count and year from the analyzer and the template for that
      // class index. It then hands the vehicle, axle, motorcycle, truck and short truck counts to
      // setDataFromCounts.
      stats[rfc].numberOfSamples = analyzer.numberOfStations( rfc );
      stats[rfc].year = templateResult.year;
      stats[rfc].setDataFromCounts(analyzer.vehicles(rfc), analyzer.axles(rfc),
                                   analyzer.getMCyclesByRoadFC(rfc), 
                                   analyzer.getTrucksByRoadFC(rfc), analyzer.getShortTrucksyRoadFC(rfc));  
    }
    // Passing printTrucks false and printACF true gives a four-row body: the Samples row plus the
    // three correction factor rows. With a null group name, no sample links are built.
    HTMLTable table = print(stats, "View One Result: " + templateResult.getDescription(), false, true, null); 
    HTMLRenderer.render(out, table);  
  }
  /**
   * Builds the table with one column per road functional class plus an overall column.
   * @param stats
   * @param printTitle optional caption
   * @param printTrucks adds the volume and truck fraction rows
   * @param printACF adds the axle correction factor rows
   * @param stationGroupName when not null, sample counts link to the station search
   */
  private HTMLTable print(
        VehClassFactorsByRFCAnalyzer.StationTruckFactorStatRec[] stats, 
        String printTitle,
        boolean printTrucks,
        boolean printACF,
        String stationGroupName 
        ) throws Exception
  {

    // Volumes print as whole numbers, percentages with two decimals and correction factors with
    // three.
    DecimalFormat df0 = new DecimalFormat( "0" ); 
    DecimalFormat df2 = new DecimalFormat( "0.00" );
    DecimalFormat df3 = new DecimalFormat( "0.000" );
    // The body has one Samples row, ten volume and class share rows (an Avg and a StdDev row for
    // each of five measures) and three correction factor rows. With both flags set that is 14
    // rows, and the factors sit in rows 11 to 13. With only printACF it is 4 rows, and they sit in
    // rows 1 to 3.
    int rows = (printTrucks? 11 : 1) + (printACF? 3 : 0);

    // Columns 0 and 1 hold row labels, columns 2 to stats.length + 1 hold one class each, and the
    // last column, stats.length + 2, holds the overall values. With 20 classes that is 23 columns.
    HTMLTable table = new HTMLTable( 1,     // header
                                     rows, // body
                                     stats.length + 3 );

    table.setStyleClass( "tablelist" );

    if (printTitle != null)
    {
      table.setCaption( printTitle ).setStyleClass( "tdtitle" );
    }
    int currentHeaderRow = 0;
    table.getHeaderRow( currentHeaderRow ).setStyleClass( "tdsubtitle" );

    table.getHeaderRow( currentHeaderRow ).setColSpan( 0, 2, LanguageLabel.getMessage( 388, user ) ); // road functional class
    table.getHeaderRow( currentHeaderRow ).getCell( stats.length + 2 ).setValue( "Overall" );

    for (int rfc = 0; rfc < stats.length; rfc++)
    {
      // The header shows the class index itself, shifted right by the two label columns.
      table.getHeaderRow( currentHeaderRow ).getCell( rfc + 2 ).setValue( rfc ); // road functional class
      table.getHeaderRow( currentHeaderRow ).getCell( rfc + 2 ).getCellStyle().boxStyle.setWidthPx( 35 ); // road functional class
    } 

    // body labels
    table.getBodyRow( 0 ).getCell( 1 ).setValue( "Samples" ); // screen samples in the selected region with RFC valid data
    
    if (printTrucks)
    {
      table.getBodyRow( 1 ).getCell( 0 ).setValue( "Vol" ); // number of vehs for volume
      table.getBodyRow( 3 ).getCell( 0 ).setValue( "%Truck" ); // truck fraction
      table.getBodyRow( 5 ).getCell( 0 ).setValue( "%MCycle" ); // motorcycles
      table.getBodyRow( 7 ).getCell( 0 ).setValue( "%Short" ); // short trucks
      table.getBodyRow( 9 ).getCell( 0 ).setValue( "%Combination" ); // combination trucks

      table.getBodyRow( 1 ).getCell( 1 ).setValue( "Avg" ); // number of vehs for volume
      table.getBodyRow( 2 ).getCell( 1 ).setValue( "StdDev" ); // number of vehs
      table.getBodyRow( 3 ).getCell( 1 ).setValue( "Avg" ); // truck fraction
      table.getBodyRow( 4 ).getCell( 1 ).setValue( "StdDev" ); // truck fraction
      table.getBodyRow( 5 ).getCell( 1 ).setValue( "Avg" ); // motorcycles
      table.getBodyRow( 6 ).getCell( 1 ).setValue( "StdDev" ); // motorcycles
      table.getBodyRow( 7 ).getCell( 1 ).setValue( "Avg" ); // short trucks
      table.getBodyRow( 8 ).getCell( 1 ).setValue( "StdDev" ); // short trucks
      table.getBodyRow( 9 ).getCell( 1 ).setValue( "Avg" ); // combination trucks
      table.getBodyRow( 10 ).getCell( 1 ).setValue( "StdDev" ); // combination trucks
    }

    if (printACF)
    {
      // Addressing these rows from the end keeps them last whether or not the volume and share
      // rows are present.
      table.getBodyRow( rows - 3 ).getCell( 0 ).setValue( "Axle" );
      table.getBodyRow( rows - 2 ).getCell( 0 ).setValue( "Correction" );
      table.getBodyRow( rows - 1 ).getCell( 0 ).setValue( "Factors" );

      table.getBodyRow( rows - 3 ).getCell( 1 ).setValue( LanguageLabel.getMessage( 1093, user ) );
      table.getBodyRow( rows - 2 ).getCell( 1 ).setValue( "(" + LanguageLabel.getMessage( 1381, user ) + ")" );
      table.getBodyRow( rows - 1 ).getCell( 1 ).setValue( "(" + LanguageLabel.getMessage( 1382, user ) + ")" );
    }

    if (printTrucks)
    {
      table.getBodyRow( 1 ).setStyleClass( "tddataon" );
      table.getBodyRow( 2 ).setStyleClass( "tddataon" );
      table.getBodyRow( 3 ).setStyleClass( "tddataoff" );
      table.getBodyRow( 4 ).setStyleClass( "tddataoff" );
      table.getBodyRow( 5 ).setStyleClass( "tddataon" );
      table.getBodyRow( 6 ).setStyleClass( "tddataon" );
      table.getBodyRow( 7 ).setStyleClass( "tddataoff" );
      table.getBodyRow( 8 ).setStyleClass( "tddataoff" );
      table.getBodyRow( 9 ).setStyleClass( "tddataon" );
      table.getBodyRow( 10 ).setStyleClass( "tddataon" );
    }

    if (printACF)
    {
      table.getBodyRow( rows - 3 ).setStyleClass( "tddataoff" );
      table.getBodyRow( rows - 2 ).setStyleClass( "tddataoff" );
      table.getBodyRow( rows - 1 ).setStyleClass( "tddataoff" );
    }

    for (int br = 0; br < rows; br++)
    {
			// Every body row is right aligned for the numbers, while the two label cells get the
			// subtitle style.
			table.getBodyRow( br ).getRowStyle().textStyle.setTextAlign( CSS_Constants.right );
      table.getBodyRow( br ).getCell( 0 ).setStyleClass( "tdsubtitle" );
      table.getBodyRow( br ).getCell( 1 ).setStyleClass( "tdsubtitle" );
    }

    // Each sum adds a class value times that class's sample count, so dividing by countOf later
    // gives a sample-weighted mean. Example: class 1 with 4 samples at truck fraction 0.10 and
    // class 2 with 1 sample at 0.20 give sumOf[0] = 0.6 and countOf = 5, so the overall cell shows
    // 12.00.
    double[] sumOf = new double[ 7 ]; //  sum {truck fraction, mcycles, short trucks, combination trucks, acf, acf-correction, axles per vehicle}
    double countOf = 0.0;

    for (int rfc = 0; rfc < stats.length; rfc++)
    {
      int samples = stats[ rfc ].numberOfSamples;
      // When stationGroupName is given, a positive sample count becomes a link to the station
      // search for that group and class.
      if (samples > 0)
      {
        if (stationGroupName != null)
        {
          String url = StationFinderSelectionForm.getSimpleLinkForSearchByOtherGroupAndRFC( stationGroupName, rfc );
          HTMLAnchor anchor = new HTMLAnchor( url, Integer.toString( samples ) );
          table.getBodyRow( 0 ).getCell( rfc + 2 ).setValue( anchor );
        }
      }
        
      table.getBodyRow( 0 ).setStyleClass( "tddataoff" );
      if (samples > 0)
      {
        // rowIndex starts after the Samples row and walks the rows in the same order the labels
        // were written. When printTrucks is false, the three factor values fall into rows 1 to 3,
        // which equal rows - 3 to rows - 1 in the four-row case.
        int rowIndex = 1;
        if (printTrucks)
        {
          table.getBodyRow( rowIndex++ ).getCell( rfc + 2 ).setValue( df0.format( stats[ rfc ].AADTAvg ) ); // veh avg
          table.getBodyRow( rowIndex++ ).getCell( rfc + 2 ).setValue( df0.format( stats[ rfc ].AADTStdDev ) ); // veh stddev
          table.getBodyRow( rowIndex++ ).getCell( rfc + 2 ).setValue( df2.format( stats[ rfc ].ccf.getFractionTrucks() * 100.0 ) ); // truck fraction
          table.getBodyRow( rowIndex++ ).getCell( rfc + 2 ).setValue( df2.format( stats[ rfc ].FractionTrucksStdDev * 100.0 ) ); // truck fraction
          table.getBodyRow( rowIndex++ ).getCell( rfc + 2 ).setValue( df2.format( stats[ rfc ].ccf.getMCycles() * 100.0 ) ); // motorcycles
          table.getBodyRow( rowIndex++ ).getCell( rfc + 2 ).setValue( df2.format( stats[ rfc ].FractionMCyclesStdDev * 100.0 ) ); // motorcycles
          table.getBodyRow( rowIndex++ ).getCell( rfc + 2 ).setValue( df2.format( stats[ rfc ].ccf.getShortTrucks() * 100.0 ) ); // short trucks
          table.getBodyRow( rowIndex++ ).getCell( rfc + 2 ).setValue( df2.format( stats[ rfc ].FractionShortTrucksStdDev * 100.0 ) ); // short trucks
          table.getBodyRow( rowIndex++ ).getCell( rfc + 2 ).setValue( df2.format( stats[ rfc ].ccf.getComboTrucks() * 100.0 ) ); // combination trucks
          table.getBodyRow( rowIndex++ ).getCell( rfc + 2 ).setValue( df2.format( stats[ rfc ].FractionCombinationTrucksStdDev * 100.0 ) ); // combination trucks
        }
        if (printACF)
        {
          table.getBodyRow( rowIndex++ ).getCell( rfc + 2 ).setValue( df3.format( stats[ rfc ].ccf.getACF().getValue() ) );
          table.getBodyRow( rowIndex++ ).getCell( rfc + 2 ).setValue( df3.format( stats[ rfc ].ccf.getACF().getACFAsPairs() ) );
          table.getBodyRow( rowIndex++ ).getCell( rfc + 2 ).setValue( df3.format( stats[ rfc ].ccf.getACF().getAxlesPerVehicle() ) );
        }

        // overall
        countOf += samples; // overall
        // Only classes with samples reach these sums, so empty classes neither add weight nor
        // dilute the averages.
        sumOf[ 0 ] += stats[ rfc ].ccf.getFractionTrucks() * samples;
        sumOf[ 1 ] += stats[ rfc ].ccf.getMCycles() * samples;
        sumOf[ 2 ] += stats[ rfc ].ccf.getShortTrucks() * samples;
        sumOf[ 3 ] += stats[ rfc ].ccf.getComboTrucks() * samples;
        sumOf[ 4 ] += stats[ rfc ].ccf.getACF().getValue() * samples;
        sumOf[ 5 ] += stats[ rfc ].ccf.getACF().getACFAsPairs() * samples;
        sumOf[ 6 ] += stats[ rfc ].ccf.getACF().getAxlesPerVehicle() * samples;
      }
    }

    // The total sample count is written even when it is zero.
    table.getBodyRow( 0 ).getCell( stats.length + 2 ).setValue( (int) countOf );
    // Skipping the division when no class had samples avoids 0/0 and the NaN text it would print.
    // The overall column gets values only in the Avg share rows and the factor rows, never in the
    // volume or StdDev rows.
    if (countOf > 0)
    {
      if (printTrucks)
      {
        table.getBodyRow( 3 ).getCell( stats.length + 2 ).setValue( df2.format( sumOf[ 0 ] / countOf * 100 ) ); // overall truck fraction
        table.getBodyRow( 5 ).getCell( stats.length + 2 ).setValue( df2.format( sumOf[ 1 ] / countOf * 100 ) ); // overall motorcycles
        table.getBodyRow( 7 ).getCell( stats.length + 2 ).setValue( df2.format( sumOf[ 2 ] / countOf * 100 ) ); // overall short trucks
        table.getBodyRow( 9 ).getCell( stats.length + 2 ).setValue( df2.format( sumOf[ 3 ] / countOf * 100 ) ); // overall combination trucks
      }
      if (printACF)
      {
        table.getBodyRow( rows - 3 ).getCell( stats.length + 2 ).setValue( df3.format( sumOf[ 4 ] / countOf ) );
        table.getBodyRow( rows - 2 ).getCell( stats.length + 2 ).setValue( df3.format( sumOf[ 5 ] / countOf ) );
        table.getBodyRow( rows - 1 ).getCell( stats.length + 2 ).setValue( df3.format( sumOf[ 6 ] / countOf ) );
      }
    }

    // style the overall column.
    table.columnOperations( stats.length+2 ).setBodyStyleClass( "tdsubtitle1" );
    return table;
  }
}
