package com.talrovel.accuroam.core.support;

/**
 * Static helpers for formatting log text.
 */
public class ValueHelper {

    /**
     * Indents every line after the first of the provided string by two spaces
     * @param target the string to indent
     * @return the indented string, or two spaces if target is null
     */
    public static String indent(final String target) {
        if (target == null) return "  ";
        return target.replaceAll("\n", "\n  ");
    }
}
