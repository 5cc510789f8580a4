/*
 * Codes sent to the upload queue, written there by their enum name.
 */
package com.apptimize;

public enum ErrorCode {
    VARIABLE_TYPE_MISMATCH
}
