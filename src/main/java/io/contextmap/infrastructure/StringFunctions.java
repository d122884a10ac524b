/*
 * Text counts as blank when it is null or only whitespace.
 */
package io.contextmap.infrastructure;

public class StringFunctions {

    public static boolean isNotBlank(String text) {
        return text != null && !text.trim().isEmpty();
    }
}
