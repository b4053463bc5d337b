/*
 * Exception that records which file and which line or record failed to decode, plus free text and
 * an optional cause. The message is built only from the parts that are present.
 */
package com.wellalin.traffic.processor;

import java.io.File;

public class FileDecoderException extends Exception {
  private static final long serialVersionUID = 1L;
  public File file;
  public long lineNumber;
  private String information;
  public FileDecoderException(
    final File f, final long lineOrRecordNumber, final String info)
  {
    this.file = f;
    this.lineNumber = lineOrRecordNumber;
    this.information = info;
  }
  public FileDecoderException(final File f, final long lineOrRecordNumber,
    final String info, final Throwable th)
  {
    super(th);
    this.file = f;
    this.lineNumber = lineOrRecordNumber;
    this.information = info;
  }
  @Override
  public String getMessage() {
    // Example: file a.csv, record 12, info "bad speed" and a cause message "x" give "Problem
    // decoding file a.csv record 12. bad speed. Cause: x".
    final StringBuilder sb = new StringBuilder();
    sb.append("Problem decoding file");
    if (this.file != null) {
      sb.append(' ');
      sb.append(this.file.getName());
    }
    // Zero or negative record numbers are left out of the message.
    if (this.lineNumber > 0) {
      sb.append(" record ");
      sb.append(this.lineNumber);
    }
    if (this.information != null) {
      sb.append(". ");
      sb.append(this.information);
    }
    // The cause's text is added only when there is a cause and its message is non-null.
    if (super.getCause() != null) {
      final String causeMessage = super.getCause().getMessage();
      if (causeMessage != null) {
        sb.append(". Cause: ");
        sb.append(causeMessage);
      }
    }
    return sb.toString();
  }
}
