/*
 * Describes a typed dynamic variable: its name, expected class, optional nested item type and
 * default. The fields are final and package-private, and the constructor sets them once.
 */
package com.apptimize;

// A dynamic variable; its fields are read through VariableAccessor.
public class ApptimizeVar<T> {
    final String name;
    final Class<T> type;
    final String nestedType;
    final T defaultValue;

    public ApptimizeVar(String name, Class<T> type, String nestedType, T defaultValue) {
        this.name = name;
        this.type = type;
        this.nestedType = nestedType;
        this.defaultValue = defaultValue;
    }
}
