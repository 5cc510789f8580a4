/*
 * Pairs the session state with the error reporter so both travel as one constructor argument. Both
 * references are fixed at construction.
 */
package com.apptimize;

public class SessionHolder {
    private final SessionState sessionState;
    private final ErrorReporter errorReporter;

    public SessionHolder(SessionState sessionState, ErrorReporter errorReporter) {
        this.sessionState = sessionState;
        this.errorReporter = errorReporter;
    }

    public SessionState getSessionState() {
        return this.sessionState;
    }

    public ErrorReporter getErrorReporter() {
        return this.errorReporter;
    }
}
