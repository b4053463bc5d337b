package com.wellalin.traffic.actions.download.fieldsheets;

import com.wellalin.traffic.UserPreferences;
import com.wellalin.traffic.common.NameDescriptionInterface;
import com.wellalin.traffic.common.TrafficMonitoringStation;
import com.wellalin.traffic.common.TrafficSurvey;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A printer writes through one Writer opened by init. init must be called before any println or
 * close.
 */
public abstract class FieldSheetPrinter implements NameDescriptionInterface, Closeable {
  private Writer out;

  /**
   * Returns the options of this printer.
   * Subclasses may override updateOptions to fill them in
   * 
   * @return
   */
  public final FieldSheetPrinterOptions getOptions() {
    // A new options object is built on every call, so subclasses can fill it from their own state.
    // FormattedFieldSheet also sets desc as a side effect.
    FieldSheetPrinterOptions result = new FieldSheetPrinterOptions();

    updateOptions(result);

    return result;
  }

  /**
   * Initializes the printer for output to the given file
   * 
   * @throws IOException
   *           if there is a problem opening/creating the file for writing
   */
  public final void init(File outputFile) throws Exception {
    // FileWriter replaces any existing content of the file.
    out = new FileWriter(outputFile);
  }

  
  protected void updateOptions(FieldSheetPrinterOptions options) {
    
  }
  
  /**
   * Override this to send out the page header. This should include
   * the doctype and opening html tags and things like scripts and css
   * 
   * @param pageData
   * @throws IOException
   */
  public void printPageHeader(PageData pageData) throws Exception {
    
  }

  /**
   * Prints the footer of a page. This should include </html> for example. But also
   * page number information
   * 
   * @param pageData
   * @throws IOException
   */
  public void printPageFooter(PageData pageData) throws Exception {
    
  }

  /**
   * Print a survey body. remember to flush the writer.
   * 
   * @param survey
   * @throws IOException
   */
  public abstract void printSurvey(TrafficSurvey survey, TrafficMonitoringStation station, UserPreferences fieldTech, PageData pageData) throws Exception;

  
  /**
   * Write a line of output, also flushes the stream
   * 
   * @param value
   * @throws Exception
   */
  protected final void println(String value) throws Exception {
    out.write(value);
    // Every line ends with CR LF whatever the platform, and is flushed at once so partial output
    // reaches the file.
    out.write("\r\n"); // add in the invisible CR LF
    out.flush();
  }
  
  /**
   * Converts an object to a string, replacing null with an empty string
   * 
   * @param value
   * @return
   */
  protected final String notNull(Object value) {
    // A null value prints as an empty string, so templates never show the word "null".
    return value != null ? value.toString() : "";
  }
  
  /**
   * Closes the printer
   */
  @Override
  public final void close() throws IOException {
    out.close();
  }
}
