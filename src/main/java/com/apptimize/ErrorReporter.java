/*
 * Turns each reported code into one line on the upload queue's buffer; the line is saved only on
 * flush.
 */
package com.apptimize;

public class ErrorReporter {
    private final EventQueue uploadQueue;

    public ErrorReporter(EventQueue uploadQueue) {
        this.uploadQueue = uploadQueue;
    }

    public void report(ErrorCode code) {
        this.uploadQueue.getBuffer().add(code.name());
    }
}
