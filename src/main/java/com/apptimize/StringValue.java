/*
 * Immutable: the nested type name is set once and only read back.
 */
package com.apptimize;

// A stored value whose items are of a nested type.
public class StringValue extends StoredValue {
    private final String nestedType;

    public StringValue(Class<?> type, String nestedType, Object value, boolean usesDefault) {
        super(type, value, usesDefault);
        this.nestedType = nestedType;
    }

    public String getNestedType() {
        return this.nestedType;
    }
}
