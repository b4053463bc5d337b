/*
 * Signals that no file reader matched. The message is the given name, and the data source is kept
 * for the handler.
 */
package com.wellalin.traffic.processor;

public class FileReaderNotFoundException extends Exception {
  private DataSource ds;
  public FileReaderNotFoundException(final DataSource ds, final String name) {
    super(name);
    this.ds = ds;
  }
  public DataSource getDataSource() {
    return this.ds;
  }
}
