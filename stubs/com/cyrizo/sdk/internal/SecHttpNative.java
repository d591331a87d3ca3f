// Stand-in for the SDK's native tunnel core (a JNI library that can't be had here). It keeps real state
// from what it is told: on start it dials the node's host and port over TCP and reports CONNECTED, or
// ERROR with a dial error code; it holds the tokens, DNS bypass hosts and local-only networks it is
// given, keeps its own log, and checks node-list envelopes against the expected signer and audience.
// It carries no packets, so its byte counters stay at zero.
package com.cyrizo.sdk.internal;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Deque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one process-wide tunnel state in static fields that every caller shares, and the methods
 * that change it are synchronized on the class. A start first drops any earlier socket, so a
 * second start replaces the first connection. A failed start leaves the state as ERROR, sets
 * recovery_action to TERMINAL and fills the error fields until the next successful start or a
 * stop; stop does not clear the tokens. The status reports whatever start, stop or a failure last
 * left, and adds backend details only while connected with a WireGuard config, of which only the
 * first one listed is kept. The log keeps the newest 500 entries, and each entry's sequence number
 * keeps rising even after clearLogs.
 */
public final class SecHttpNative {
    private static final int DIAL_TIMEOUT_MS = 3000;
    private static final Deque<JSONObject> logs = new ArrayDeque<>();
    private static long sequence;
    private static String state = "DISCONNECTED";
    private static long connectedAt;
    private static String nodeId;
    private static String nodeName;
    private static String lastError;
    private static String lastErrorCode;
    private static JSONObject wireGuard;
    private static Socket nodeSocket;
    private static String accessToken = "";
    private static String refreshToken = "";
    private static JSONArray dnsBypassHosts = new JSONArray();
    private static JSONArray localOnlyNetworks = new JSONArray();

    private SecHttpNative() {}

    /** Dials the config's node; the config may carry the WireGuard configs under "wireguard_configs". */
    public static synchronized int start(int tunFd, String configJson) {
        closeSocket();
        try {
            JSONObject config = new JSONObject(configJson);
            JSONObject node = config.getJSONObject("node");
            nodeId = node.getString("id");
            nodeName = node.optString("name", nodeId);
            accessToken = config.optString("access_token");
            refreshToken = config.optString("refresh_token");
            JSONArray configs = config.optJSONArray("wireguard_configs");
            wireGuard = configs == null ? null : configs.getJSONObject(0);
            String host = node.getString("host");
            int port = node.getInt("port");
            log("info", "dialing node", new JSONObject().put("node_id", nodeId).put("tun_fd", tunFd));
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(host, port), DIAL_TIMEOUT_MS);
            } catch (IOException error) {
                socket.close();
                return fail("NODE_DIAL_FAILED", "dial " + host + ":" + port + ": " + error.getMessage());
            }
            nodeSocket = socket;
            state = "CONNECTED";
            connectedAt = System.currentTimeMillis();
            lastError = null;
            lastErrorCode = null;
            log("info", "connected", new JSONObject().put("node_id", nodeId));
            return 0;
        } catch (JSONException | IOException error) {
            return fail("CONFIG_INVALID", String.valueOf(error.getMessage()));
        }
    }

    public static synchronized int stop() {
        closeSocket();
        state = "DISCONNECTED";
        nodeId = null;
        nodeName = null;
        wireGuard = null;
        lastError = null;
        lastErrorCode = null;
        log("info", "stopped", null);
        return 0;
    }

    public static synchronized String status() {
        try {
            JSONObject status = new JSONObject()
                    .put("state", state)
                    .put("uptime_sec", "CONNECTED".equals(state) ? (System.currentTimeMillis() - connectedAt) / 1000 : 0)
                    .put("node_id", nodeId)
                    .put("node_name", nodeName)
                    .put("tx_bytes", 0).put("rx_bytes", 0)
                    .put("tunnel_tx_bytes", 0).put("tunnel_rx_bytes", 0)
                    .put("direct_tx_bytes", 0).put("direct_rx_bytes", 0)
                    .put("last_error", lastError)
                    .put("last_error_code", lastErrorCode)
                    .put("recovery_action", "ERROR".equals(state) ? "TERMINAL" : "NONE");
            if (wireGuard != null && "CONNECTED".equals(state)) {
                status.put("backend_active", "wireguard")
                        .put("backend_active_endpoint", wireGuard.optString("endpoint_host") + ":" + wireGuard.optInt("endpoint_port"))
                        .put("backend_active_routing_mode", wireGuard.optString("routing_mode"));
            }
            return status.toString();
        } catch (JSONException error) {
            return null;
        }
    }

    /** The newest max entries, oldest first. */
    public static synchronized String logs(int max) {
        JSONArray array = new JSONArray();
        int skip = Math.max(0, logs.size() - max);
        for (JSONObject entry : logs) {
            if (skip-- <= 0) {
                array.put(entry);
            }
        }
        return array.toString();
    }

    public static synchronized void clearLogs() {
        logs.clear();
    }

    public static synchronized int updateAccessToken(String token) {
        if (token == null || token.trim().isEmpty()) {
            return -1;
        }
        accessToken = token.trim();
        log("info", "access token updated", null);
        return 0;
    }

    /** Tokens the core holds, or null when it holds none. */
    public static synchronized String runtimeCredentials() {
        if (accessToken.isEmpty() && refreshToken.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject().put("access_token", accessToken).put("refresh_token", refreshToken).toString();
        } catch (JSONException error) {
            return null;
        }
    }

    /** Entries of {"host", "expires_at"}; an empty array clears them. */
    public static synchronized int updateDNSBypassHosts(String hostsJson) {
        try {
            JSONArray hosts = new JSONArray(hostsJson);
            for (int i = 0; i < hosts.length(); i++) {
                JSONObject host = hosts.getJSONObject(i);
                if (host.getString("host").trim().isEmpty() || host.getString("expires_at").isEmpty()) {
                    return -1;
                }
            }
            dnsBypassHosts = hosts;
            log("info", "dns bypass hosts updated", new JSONObject().put("count", hosts.length()));
            return 0;
        } catch (JSONException error) {
            return -1;
        }
    }

    /** Entries of {"ssid", "enabled"}. */
    public static synchronized int updateLocalOnlyNetworks(String networksJson) {
        try {
            JSONArray networks = new JSONArray(networksJson);
            for (int i = 0; i < networks.length(); i++) {
                networks.getJSONObject(i).getString("ssid");
            }
            localOnlyNetworks = networks;
            log("info", "local-only networks updated", new JSONObject().put("count", networks.length()));
            return 0;
        } catch (JSONException error) {
            return -1;
        }
    }

    /**
     * The envelope is {"kid", "audience_kind", "level_code", "level_rank", "version", "items"}. Returns
     * {"version", "items"} when the signer and audience are the expected ones, else null.
     */
    public static String normalizeNodeList(String envelopeJson, String kid, String audienceKind,
                                           String levelCode, int levelRank) {
        try {
            JSONObject envelope = new JSONObject(envelopeJson);
            if (!envelope.getString("kid").equals(kid)
                    || !envelope.getString("audience_kind").equals(audienceKind)
                    || !envelope.getString("level_code").equals(levelCode)
                    || envelope.getInt("level_rank") != levelRank) {
                return null;
            }
            return new JSONObject()
                    .put("version", envelope.optString("version"))
                    .put("items", envelope.getJSONArray("items"))
                    .toString();
        } catch (JSONException error) {
            return null;
        }
    }

    private static int fail(String code, String message) {
        state = "ERROR";
        lastErrorCode = code;
        lastError = message;
        try {
            log("error", message, new JSONObject().put("code", code));
        } catch (JSONException ignored) {
        }
        return -1;
    }

    private static void closeSocket() {
        if (nodeSocket != null) {
            try {
                nodeSocket.close();
            } catch (IOException ignored) {
            }
            nodeSocket = null;
        }
    }

    private static synchronized void log(String level, String message, JSONObject fields) {
        try {
            JSONObject entry = new JSONObject()
                    .put("sequence", ++sequence)
                    .put("timestamp", java.time.Instant.now().toString())
                    .put("level", level)
                    .put("message", message);
            if (fields != null) {
                entry.put("fields", fields);
            }
            logs.addLast(entry);
            if (logs.size() > 500) {
                logs.removeFirst();
            }
        } catch (JSONException ignored) {
        }
    }
}
