/*
 * Kinds of tracked events; each record stores the kind's name.
 */
package com.apptimize;

public enum EventType {
    // Events that the app tracks itself.
    CUSTOM
}
