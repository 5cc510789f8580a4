/*
 * A stored value that also names a test and a variant, which lets DataStore.recordAccess record
 * it. Its type is always ExperimentTest.class, whatever the value. The constructor takes
 * usesDefault before value.
 */
package com.apptimize;

public class ExperimentTest extends StoredValue implements ApptimizeTestInfo {
    private final String testName;
    private final String variantName;

    public ExperimentTest(String testName, String variantName, boolean usesDefault, Object value) {
        super(ExperimentTest.class, value, usesDefault);
        this.testName = testName;
        this.variantName = variantName;
    }

    public String getTestName() {
        return this.testName;
    }

    public String getVariantName() {
        return this.variantName;
    }
}
