/*
 * Key and text helpers. buildKey joins its non-null parts with dots, so buildKey("a", null, "t")
 * gives "a.t"; empty parts are kept.
 */
package com.apptimize;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Strings {
    public static String buildKey(String prefix, String qualifier, String name) {
        return Stream.of(prefix, qualifier, name).filter(Objects::nonNull).collect(Collectors.joining("."));
    }

    public static String quote(String text) {
        return "\"" + text + "\"";
    }
}
