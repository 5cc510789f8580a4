/*
 * Immutable record of a stored variable: its class, the raw value, and whether the variable falls
 * back to its default. Subclasses add a nested item type or a test identity.
 */
package com.apptimize;

public class StoredValue {
    private final Class<?> type;
    private final Object value;
    private final boolean usesDefault;

    public StoredValue(Class<?> type, Object value, boolean usesDefault) {
        this.type = type;
        this.value = value;
        this.usesDefault = usesDefault;
    }

    public Class<?> getType() {
        return this.type;
    }

    public Object getValue() {
        return this.value;
    }

    // True when the variable keeps its own default.
    public boolean usesDefault() {
        return this.usesDefault;
    }
}
