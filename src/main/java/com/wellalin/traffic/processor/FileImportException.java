/*
 * Wraps an import failure together with the ImportFile being processed, so a handler can tell
 * which file failed.
 */
package com.wellalin.traffic.processor;

import com.wellalin.traffic.common.ImportFile;

public class FileImportException extends Exception {
  private ImportFile fl;
  public FileImportException(final ImportFile file, final Exception ex) {
    super(ex);
    this.fl = file;
  }
  public ImportFile getImportFile() {
    return this.fl;
  }
}
