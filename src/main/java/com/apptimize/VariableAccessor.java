/*
 * Exposes ApptimizeVar's package-private fields through static getters, so code in the same
 * package can read a variable while those fields stay non-public.
 */
package com.apptimize;

public class VariableAccessor {
    public static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    public static Class<?> getType(ApptimizeVar<?> var) {
        return var.type;
    }

    public static String getNestedType(ApptimizeVar<?> var) {
        return var.nestedType;
    }

    public static <T> T getDefaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }
}
