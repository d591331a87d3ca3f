/*
 * Validates a VPN configuration JSON document once and keeps it as text, re-parsing the stored
 * text whenever a typed section is requested. parse checks the tokens, the primary node and each
 * nested section by building them, then stores the re-serialized root. withAccessToken returns the
 * stored text with its tokens replaced. The nested types handle the failover section:
 * FailoverConfig clamps its tuning values, FailoverNode carries a node's address and load figures
 * with -1 for absent metrics, and NodeListSource and RenewalIdentity resolve to null unless their
 * required fields are present.
 */
package com.cyrizo.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VpnConfig {

    private final String configJson;
    private final boolean strict;

    private VpnConfig(String configJson) {
        this(configJson, false);
    }

    private VpnConfig(String configJson, boolean strict) {
        this.configJson = configJson;
        this.strict = strict;
    }

    /**
     * Immutable failover settings. The constructor is the only place values are bounded, so both
     * the no-arg defaults and parsed JSON pass through the same clamps.
     */
    public static final class FailoverConfig {
        private final boolean enabled;
        private final List<FailoverNode> nodes;
        private final int reconnectGraceSec;
        private final int maxSwitchAttempts;
        private final int nodeCooldownSec;
        private final int probeSamples;
        private final int probeTimeoutMs;
        private final int switchTimeoutSec;
        private final NodeListSource nodeListSource;
        private final RenewalIdentity renewalIdentity;

        /**
         * Defaults: enabled, no nodes, 5 s grace, 3 attempts, 600 s cooldown, 2 samples, 1500 ms
         * probe timeout, 45 s switch timeout, no node list source and no renewal identity.
         */
        public FailoverConfig() {
            this(true, Collections.<FailoverNode>emptyList(), 5, 3, 600, 2, 1500, 45, null, null);
        }

        FailoverConfig(
                boolean enabled,
                List<FailoverNode> nodes,
                int reconnectGraceSec,
                int maxSwitchAttempts,
                int nodeCooldownSec,
                int probeSamples,
                int probeTimeoutMs,
                int switchTimeoutSec,
                NodeListSource nodeListSource,
                RenewalIdentity renewalIdentity) {
            if (nodes == null) {
                throw new IllegalArgumentException("failover nodes are required");
            }
            // Copies the list so later changes by the caller are not seen, and rejects a null
            // entry instead of storing it.
            List<FailoverNode> nodeCopy = new ArrayList<>();
            for (FailoverNode node : nodes) {
                if (node == null) {
                    throw new IllegalArgumentException("failover node is required");
                }
                nodeCopy.add(node);
            }
            this.enabled = enabled;
            this.nodes = Collections.unmodifiableList(nodeCopy);
            // Grace is held to 1..5 seconds: 9 becomes 5, and 0 or any negative value becomes 1.
            this.reconnectGraceSec = Math.min(5, Math.max(1, reconnectGraceSec));
            // Attempts and cooldown have only a lower bound of 1, so large values pass through
            // unchanged.
            this.maxSwitchAttempts = Math.max(1, maxSwitchAttempts);
            this.nodeCooldownSec = Math.max(1, nodeCooldownSec);
            // Samples are held to 1..10 and the probe timeout to 100..3000 ms: a configured 50 ms
            // becomes 100, and 5000 becomes 3000.
            this.probeSamples = Math.min(10, Math.max(1, probeSamples));
            this.probeTimeoutMs = Math.min(3000, Math.max(100, probeTimeoutMs));
            // Only a floor of 5 seconds applies here; a configured 2 becomes 5.
            this.switchTimeoutSec = Math.max(5, switchTimeoutSec);
            this.nodeListSource = nodeListSource;
            this.renewalIdentity = renewalIdentity;
        }

        /**
         * A null section gives the defaults. A missing nodes array gives no nodes, while any
         * non-object element in it raises JSONException. Each missing key falls back to the same
         * value as the no-arg defaults, before clamping.
         */
        static FailoverConfig parse(JSONObject json) throws JSONException {
            if (json == null) {
                return new FailoverConfig();
            }
            List<FailoverNode> nodes = new ArrayList<>();
            JSONArray array = json.optJSONArray("nodes");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    nodes.add(FailoverNode.parse(array.getJSONObject(i)));
                }
            }
            return new FailoverConfig(
                    json.optBoolean("enabled", true),
                    nodes,
                    json.optInt("reconnect_grace_sec", 5),
                    json.optInt("max_switch_attempts", 3),
                    json.optInt("node_cooldown_sec", 600),
                    json.optInt("probe_samples", 2),
                    json.optInt("probe_timeout_ms", 1500),
                    json.optInt("switch_timeout_sec", 45),
                    NodeListSource.parse(json.optJSONObject("node_list_source")),
                    RenewalIdentity.parse(json.optJSONObject("renewal_identity")));
        }

        public boolean isEnabled() { return enabled; }
        public List<FailoverNode> getNodes() { return nodes; }
        public int getReconnectGraceSec() { return reconnectGraceSec; }
        public int getMaxSwitchAttempts() { return maxSwitchAttempts; }
        public int getNodeCooldownSec() { return nodeCooldownSec; }
        public int getProbeSamples() { return probeSamples; }
        public int getProbeTimeoutMs() { return probeTimeoutMs; }
        NodeListSource getNodeListSource() { return nodeListSource; }
        RenewalIdentity getRenewalIdentity() { return renewalIdentity; }
    }

    /**
     * Immutable snapshot of one failover node: a required id, host and port, plus optional load
     * figures. Negative counts are floored at 0, while CPU, memory and load percentages are kept
     * as given, so -1 can mark an absent metric.
     */
    public static final class FailoverNode {
        private final String id;
        private final String name;
        private final String host;
        private final int port;
        private final String region;
        private final int activeSessions;
        private final int activeStreams;
        private final long currentUserCount;
        private final int effectiveMaxActiveSessions;
        private final int maxStreamsPerSession;
        private final double cpuUsagePercent;
        private final double memoryUsagePercent;
        private final int loadPercent;
        private final String loadStatus;
        private final boolean selectable;
        private final String version;
        private final boolean sessionHandoffSupported;

        FailoverNode(
                String id,
                String name,
                String host,
                int port,
                String region,
                int activeSessions,
                int activeStreams,
                long currentUserCount,
                int effectiveMaxActiveSessions,
                int maxStreamsPerSession,
                double cpuUsagePercent,
                double memoryUsagePercent,
                int loadPercent,
                String loadStatus,
                boolean selectable,
                String version,
                boolean sessionHandoffSupported) {
            // Id and host are checked for blankness after trimming and are stored trimmed. Name,
            // region and load status only have null replaced by an empty string and are not
            // trimmed.
            if (id == null || id.trim().isEmpty()) {
                throw new IllegalArgumentException("failover node id is required");
            }
            if (host == null || host.trim().isEmpty()) {
                throw new IllegalArgumentException("failover node host is required");
            }
            if (port <= 0 || port > 65535) {
                throw new IllegalArgumentException("failover node port must be between 1 and 65535");
            }
            this.id = id.trim();
            this.name = name == null ? "" : name;
            this.host = host.trim();
            this.port = port;
            this.region = region == null ? "" : region;
            // Counts below zero become 0, so a reported -4 sessions is stored as 0.
            this.activeSessions = Math.max(0, activeSessions);
            this.activeStreams = Math.max(0, activeStreams);
            this.currentUserCount = Math.max(0, currentUserCount);
            this.effectiveMaxActiveSessions = Math.max(0, effectiveMaxActiveSessions);
            this.maxStreamsPerSession = Math.max(0, maxStreamsPerSession);
            this.cpuUsagePercent = cpuUsagePercent;
            this.memoryUsagePercent = memoryUsagePercent;
            this.loadPercent = loadPercent;
            this.loadStatus = loadStatus == null ? "" : loadStatus;
            this.selectable = selectable;
            this.version = version == null ? "" : version.trim();
            this.sessionHandoffSupported = sessionHandoffSupported;
        }

        /**
         * A missing id, host or port raises JSONException; other keys fall back to empty text, 0,
         * true or -1, and a percentage that is present but not numeric also falls back to -1. When
         * session_handoff_supported is absent, it follows the version: "0.2.3" gives true, while
         * "0.2.2" or no version gives false.
         */
        static FailoverNode parse(JSONObject json) throws JSONException {
            return new FailoverNode(
                    json.getString("id"),
                    json.optString("name"),
                    json.getString("host"),
                    json.getInt("port"),
                    json.optString("region"),
                    json.optInt("active_sessions", 0),
                    json.optInt("active_streams", 0),
                    json.optLong("current_user_count", 0L),
                    json.optInt("effective_max_active_sessions", 0),
                    json.optInt("max_streams_per_session", 0),
                    json.has("cpu_usage_percent") ? json.optDouble("cpu_usage_percent", -1) : -1,
                    json.has("memory_usage_percent") ? json.optDouble("memory_usage_percent", -1) : -1,
                    json.has("load_percent") ? json.optInt("load_percent", -1) : -1,
                    json.optString("load_status"),
                    json.optBoolean("selectable", true),
                    json.optString("version"),
                    json.optBoolean("session_handoff_supported", isSupportedVersion(json.optString("version"))));
        }

        public String getId() { return id; }
        public String getHost() { return host; }
        public int getPort() { return port; }
        int getActiveSessions() { return activeSessions; }
        int getActiveStreams() { return activeStreams; }
        long getCurrentUserCount() { return currentUserCount; }
        int getEffectiveMaxActiveSessions() { return effectiveMaxActiveSessions; }
        int getMaxStreamsPerSession() { return maxStreamsPerSession; }
        double getCpuUsagePercent() { return cpuUsagePercent; }
        double getMemoryUsagePercent() { return memoryUsagePercent; }
        int getLoadPercent() { return loadPercent; }
        String getLoadStatus() { return loadStatus; }
        boolean isSelectable() { return selectable; }
        boolean isSessionHandoffSupported() { return sessionHandoffSupported; }

        /**
         * Always writes id, host, port, the counts, selectable and the handoff flag. It omits an
         * empty name, region, load status or version and any negative percentage, so omitted
         * values read back through parse as its defaults.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject()
                    .put("id", id)
                    .put("host", host)
                    .put("port", port);
            if (!name.isEmpty()) {
                json.put("name", name);
            }
            if (!region.isEmpty()) {
                json.put("region", region);
            }
            json.put("active_sessions", activeSessions)
                    .put("active_streams", activeStreams)
                    .put("current_user_count", currentUserCount)
                    .put("effective_max_active_sessions", effectiveMaxActiveSessions)
                    .put("max_streams_per_session", maxStreamsPerSession)
                    .put("selectable", selectable);
            if (cpuUsagePercent >= 0) {
                json.put("cpu_usage_percent", cpuUsagePercent);
            }
            if (memoryUsagePercent >= 0) {
                json.put("memory_usage_percent", memoryUsagePercent);
            }
            if (loadPercent >= 0) {
                json.put("load_percent", loadPercent);
            }
            if (!loadStatus.isEmpty()) {
                json.put("load_status", loadStatus);
            }
            if (!version.isEmpty()) {
                json.put("version", version);
            }
            // Written explicitly so that a reparse keeps this flag rather than recomputing it from
            // the version.
            json.put("session_handoff_supported", sessionHandoffSupported);
            return json;
        }
    }

    /**
     * Holds the seven node_list_source fields, with the JSON names that parse reads and toJson
     * writes.
     */
    static final class NodeListSource {
        final String signedUrl;
        final String signedUrlExpiresAt;
        final String objectKey;
        final String audienceKind;
        final String levelCode;
        final int levelRank;
        final String signatureKid;

        NodeListSource(String signedUrl, String signedUrlExpiresAt, String objectKey, String audienceKind,
                String levelCode, int levelRank, String signatureKid) {
            this.signedUrl = signedUrl;
            this.signedUrlExpiresAt = signedUrlExpiresAt;
            this.objectKey = objectKey;
            this.audienceKind = audienceKind;
            this.levelCode = levelCode;
            this.levelRank = levelRank;
            this.signatureKid = signatureKid;
        }

        /**
         * Returns null unless signed_url, audience_kind, level_code and signature_kid are all
         * non-blank after trimming. Those four are stored trimmed, while the expiry and object key
         * are stored as read and may be empty; level_rank defaults to 0.
         */
        static NodeListSource parse(JSONObject json) {
            if (json == null) return null;
            String signedUrl = json.optString("signed_url").trim();
            String audienceKind = json.optString("audience_kind").trim();
            String levelCode = json.optString("level_code").trim();
            String signatureKid = json.optString("signature_kid").trim();
            if (signedUrl.isEmpty() || audienceKind.isEmpty() || levelCode.isEmpty() || signatureKid.isEmpty()) return null;
            return new NodeListSource(signedUrl, json.optString("signed_url_expires_at"), json.optString("object_key"),
                    audienceKind, levelCode, json.optInt("level_rank", 0), signatureKid);
        }

        /**
         * Writes all seven keys, including empty expiry or object-key strings.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("signed_url", signedUrl)
                    .put("signed_url_expires_at", signedUrlExpiresAt)
                    .put("object_key", objectKey)
                    .put("audience_kind", audienceKind)
                    .put("level_code", levelCode)
                    .put("level_rank", levelRank)
                    .put("signature_kid", signatureKid);
        }
    }

    static final class RenewalIdentity {
        final String installationId;
        final String keyAlias;

        RenewalIdentity(String installationId, String keyAlias) {
            this.installationId = installationId;
            this.keyAlias = keyAlias;
        }

        /**
         * Returns null unless both installation_id and key_alias are non-blank. Both are stored
         * trimmed, and a partial identity is treated the same as none.
         */
        static RenewalIdentity parse(JSONObject json) {
            if (json == null) return null;
            String installationId = json.optString("installation_id").trim();
            String keyAlias = json.optString("key_alias").trim();
            if (installationId.isEmpty() || keyAlias.isEmpty()) return null;
            return new RenewalIdentity(installationId, keyAlias);
        }
    }

    /**
     * Blank input is rejected before parsing. Any JSONException from a missing or mistyped key is
     * rewrapped as IllegalArgumentException, while an IllegalArgumentException thrown by a section
     * parser passes through with its own message.
     */
    public static VpnConfig parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            throw new IllegalArgumentException("config JSON is required");
        }
        try {
            JSONObject root = new JSONObject(json);
            requireNonEmpty(root, "access_token");
            // When its key is present, a refresh token must be non-blank and must come with a
            // non-blank api_base_url; without the key, neither is required.
            if (root.has("refresh_token")) {
                requireNonEmpty(root, "refresh_token");
                requireNonEmpty(root, "api_base_url");
            }

            // The primary node is required even though failover nodes are optional, and its port
            // is checked to 1..65535 just as in FailoverNode.
            JSONObject node = root.getJSONObject("node");
            requireNonEmpty(node, "id");
            requireNonEmpty(node, "host");
            int port = node.getInt("port");
            if (port <= 0 || port > 65535) {
                throw new IllegalArgumentException("node port must be between 1 and 65535");
            }

            // Parsing the nested sections only validates them; the results are discarded.
            TrafficScope.fromJson(root);

            FailoverConfig.parse(root.optJSONObject("failover"));
            WireGuardRequest.fromJson(root.optJSONObject("wireguard"));
            // A missing capability_manifest_v4 section passes because CapabilityManifest.parse
            // returns null for it, and a missing failover section falls back to defaults.
            CapabilityManifest.parse(root.optJSONObject("capability_manifest_v4"));
            // Stores the re-serialized root rather than the input string, so whitespace and key
            // order seen through getConfigJson may differ from what was passed in.
            return new VpnConfig(root.toString());
        } catch (JSONException exception) {
            throw new IllegalArgumentException("invalid config JSON", exception);
        }
    }

    /**
     * Returns a copy of configJson with the access token replaced by the trimmed new value; the
     * stored config must already contain a non-blank access_token. A null or blank refreshToken
     * leaves any existing refresh_token untouched, and no other section is re-validated.
     */
    static String withAccessToken(
            String configJson,
            String accessToken,
            String refreshToken) {
        if (accessToken == null || accessToken.trim().isEmpty()) {
            throw new IllegalArgumentException("accessToken is required");
        }
        try {
            JSONObject root = new JSONObject(configJson);
            if (!root.has("access_token")) {
                throw new IllegalArgumentException("active config access_token is required");
            }
            requireNonEmpty(root, "access_token");
            root.put("access_token", accessToken.trim());
            if (refreshToken != null && !refreshToken.trim().isEmpty()) {
                root.put("refresh_token", refreshToken.trim());
            }
            return root.toString();
        } catch (JSONException exception) {
            throw new IllegalArgumentException("invalid active config JSON", exception);
        }
    }

    /**
     * Re-parses the stored text on every call, so each call returns a new FailoverConfig. A
     * JSONException here is reported as IllegalStateException rather than
     * IllegalArgumentException.
     */
    FailoverConfig getFailoverConfig() {
        try {
            return FailoverConfig.parse(new JSONObject(configJson).optJSONObject("failover"));
        } catch (JSONException exception) {
            throw new IllegalStateException("invalid stored failover config", exception);
        }
    }

    public String getConfigJson() {
        return configJson;
    }

    /**
     * Like getFailoverConfig, this builds a fresh TrafficScope from the stored text on each call.
     */
    TrafficScope getTrafficScope() {
        try {
            return TrafficScope.fromJson(new JSONObject(configJson));
        } catch (JSONException exception) {
            throw new IllegalStateException("invalid stored traffic scope", exception);
        }
    }

    /**
     * A missing key raises JSONException from getString, which callers wrap; a present but blank
     * value raises IllegalArgumentException naming the key.
     */
    private static void requireNonEmpty(JSONObject object, String key) throws JSONException {
        if (object.getString(key).trim().isEmpty()) {
            throw new IllegalArgumentException(key + " is required");
        }
    }

    // True for versions 0.2.3 and later.
    static boolean isSupportedVersion(String value) {
        // Splits on dots, plus and minus signs and compares the first three parts as numbers,
        // reading any non-number as -1. "0.2.3-beta" gives 0, 2, 3 and true; "0.10.0" gives true;
        // "0.2" gives false for having only two parts; "0.2.x" gives false because its patch reads
        // as -1.
        if (value == null || value.trim().isEmpty()) return false;
        String[] parts = value.trim().split("[.+-]");
        if (parts.length < 3) return false;
        int major = parseIntOrDefault(parts[0]);
        int minor = parseIntOrDefault(parts[1]);
        int patch = parseIntOrDefault(parts[2]);
        // A non-zero major decides alone, so 1.0.0 passes and a non-numeric major of -1 fails;
        // only major 0 goes on to compare the minor against 2.
        if (major != 0) return major > 0;
        if (minor != 2) return minor > 2;
        return patch >= 3;
    }

    /**
     * -1 is below every numeric part, so an unreadable part always compares as older.
     */
    private static int parseIntOrDefault(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return -1;
        }
    }
}
