/*
 * Shortens text for display; null and text no longer than max come back unchanged.
 */
package com.quarotor.branded.helper;

/**
 * Small text helpers.
 *
 */
public class Utility {
    // Longer text keeps its first max characters and ends in "...".
    public static String truncate(String text, int max) {
        if (text == null || text.length() <= max) {
            return text;
        }
        // The result is max plus 3 characters: 120 characters with max 97 give 100.
        return text.substring(0, max) + "...";
    }
}
