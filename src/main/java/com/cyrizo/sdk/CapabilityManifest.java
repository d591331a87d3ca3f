/*
 * Holds validated settings: two HTTPS URLs, an audience, a client version, a non-empty map of key
 * ids to PEM texts and a refresh interval. Values are collected in a Builder, either by hand or
 * from JSON through parse. The private constructor does all of the validation, so every instance
 * has trimmed text, HTTPS URLs, at least one key and an interval of 10 to 600 seconds.
 */
package com.cyrizo.sdk;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CapabilityManifest {
    private final String latestUrl;
    private final String objectBaseUrl;
    private final String audience;
    private final String clientVersion;
    private final Map<String, String> trustedKeysPem;
    private final int refreshIntervalSeconds;

    public static Builder newBuilder(String latestUrl, String objectBaseUrl, String audience, String clientVersion) {
        return new Builder(latestUrl, objectBaseUrl, audience, clientVersion);
    }

    /**
     * A null object yields null rather than an error. A missing required string or a missing
     * trusted_keys_pem object raises JSONException from getString or getJSONObject, and the
     * interval defaults to 30 seconds.
     */
    static CapabilityManifest parse(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        Builder builder = newBuilder(
                json.getString("latest_url"),
                json.getString("object_base_url"),
                json.getString("audience"),
                json.getString("client_version"));
        JSONObject keys = json.getJSONObject("trusted_keys_pem");
        Iterator<String> iterator = keys.keys();
        while (iterator.hasNext()) {
            String keyId = iterator.next();
            builder.putTrustedKey(keyId, keys.getString(keyId));
        }
        builder.setRefreshIntervalSeconds(json.optInt("refresh_interval_seconds", 30));
        // This is checked only after the other fields have been read, so a JSON with a malformed
        // field reports that JSONException instead of this rejection.
        if (json.has("lkg_path")) {
            throw new IllegalArgumentException("capability_manifest_v4.lkg_path is service-owned");
        }
        return builder.build();
    }

    public static final class Builder {
        private final String latestUrl;
        private final String objectBaseUrl;
        private final String audience;
        private final String clientVersion;
        /**
         * Insertion-ordered; a repeated key id replaces the earlier PEM.
         */
        private final Map<String, String> trustedKeysPem = new LinkedHashMap<>();
        private int refreshIntervalSeconds = 30;

        private Builder(String latestUrl, String objectBaseUrl, String audience, String clientVersion) {
            this.latestUrl = latestUrl;
            this.objectBaseUrl = objectBaseUrl;
            this.audience = audience;
            this.clientVersion = clientVersion;
        }

        public Builder putTrustedKey(String keyId, String pem) {
            trustedKeysPem.put(keyId, pem);
            return this;
        }

        public Builder setRefreshIntervalSeconds(int value) {
            refreshIntervalSeconds = value;
            return this;
        }

        public CapabilityManifest build() {
            return new CapabilityManifest(this);
        }
    }

    private CapabilityManifest(Builder builder) {
        latestUrl = requireHttps(builder.latestUrl, "latestUrl");
        // Trailing slashes are removed after the HTTPS check, so a base ending in two slashes is
        // stored ending in neither.
        objectBaseUrl = stripTrailingSlashes(requireHttps(builder.objectBaseUrl, "objectBaseUrl"));
        audience = requireText(builder.audience, "audience");
        clientVersion = requireText(builder.clientVersion, "clientVersion");
        if (builder.trustedKeysPem.isEmpty()) {
            throw new IllegalArgumentException("trustedKeysPem is required");
        }
        Map<String, String> copy = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : builder.trustedKeysPem.entrySet()) {
            // Ids and PEMs are trimmed into a fresh map, so ids that differ only by surrounding
            // spaces merge and the last one wins. The stored map is unmodifiable and detached from
            // the Builder.
            copy.put(requireText(entry.getKey(), "trusted key id"), requireText(entry.getValue(), "trusted key PEM"));
        }
        trustedKeysPem = Collections.unmodifiableMap(copy);
        if (builder.refreshIntervalSeconds < 10 || builder.refreshIntervalSeconds > 600) {
            throw new IllegalArgumentException("refreshIntervalSeconds must be between 10 and 600");
        }
        refreshIntervalSeconds = builder.refreshIntervalSeconds;
    }

    private static String requireHttps(String value, String name) {
        String text = requireText(value, name);
        if (!text.startsWith("https://")) {
            throw new IllegalArgumentException(name + " must use HTTPS");
        }
        return text;
    }

    private static String requireText(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value.trim();
    }

    private static String stripTrailingSlashes(String value) {
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }
}
