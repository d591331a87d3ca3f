/*
 * Turns a JSON error body such as {"code":"X","message":"..."} into a two-element array {code,
 * message}, each passed through sanitize. Null, malformed or non-object input yields two empty
 * strings, and an absent key yields an empty element.
 */
package com.cyrizo.sdk;

import org.json.JSONObject;

abstract class ErrorParser {
    static String[] parseError(String raw) {
        String code = "";
        String message = "";
        try {
            // Null becomes an empty string, which JSONObject rejects, so it lands in the catch.
            JSONObject error = new JSONObject(raw == null ? "" : raw);
            code = sanitize(error.optString("code", ""));
            message = sanitize(error.optString("message", ""));
        } catch (Exception ignored) {
            // Empty string already means no structured code.
        }
        return new String[]{code, message};
    }

    static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        // Flatten to a single line and cap at 160 characters.
        value = value.replace('\n', ' ').replace('\r', ' ').trim();
        if (value.length() > 160) {
            return value.substring(0, 160);
        }
        return value;
    }
}
