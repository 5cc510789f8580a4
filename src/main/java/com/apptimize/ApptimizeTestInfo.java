/*
 * Read-only view of which variant of a named test the user got.
 */
package com.apptimize;

public interface ApptimizeTestInfo {
    String getTestName();

    String getVariantName();
}
