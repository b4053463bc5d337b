/*
 * Checked exception that carries only a message.
 */
package com.caldelin.wim.culway;

public class LoggerStorageError extends Exception {

    public LoggerStorageError(String message) {
        super(message);
    }

}
