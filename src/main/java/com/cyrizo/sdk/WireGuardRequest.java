package com.cyrizo.sdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The config's "wireguard" section: which session asks for a credential, through which gateway
 * set, and optionally on which node.
 */
final class WireGuardRequest {
    private static final String SESSION_FINGERPRINT_DOMAIN = "security-http/wireguard-session/v1\0";

    private final String sessionId;
    private final String routingKey;
    private final String requestedNodeId;
    private final String gatewaySetCode;

    private WireGuardRequest(String sessionId, String routingKey, String requestedNodeId,
                             String gatewaySetCode) {
        this.sessionId = sessionId;
        this.routingKey = routingKey;
        this.requestedNodeId = requestedNodeId;
        this.gatewaySetCode = gatewaySetCode;
    }

    /**
     * Null when the section is absent. session_id, routing_key and gateway_set_code are trimmed
     * and required; requested_node_id is "" when absent.
     */
    static WireGuardRequest fromJson(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        return new WireGuardRequest(
                requireText(json, "session_id"),
                requireText(json, "routing_key"),
                json.optString("requested_node_id").trim(),
                requireText(json, "gateway_set_code"));
    }

    String getSessionId() { return sessionId; }
    String getRoutingKey() { return routingKey; }
    String getRequestedNodeId() { return requestedNodeId; }
    String getGatewaySetCode() { return gatewaySetCode; }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("session_id", sessionId)
                .put("routing_key", routingKey)
                .put("gateway_set_code", gatewaySetCode);
        if (!requestedNodeId.isEmpty()) {
            json.put("requested_node_id", requestedNodeId);
        }
        return json;
    }

    /**
     * Binds the session to one public key: "wgs-" and the hex SHA-256 of a domain prefix, the
     * session id, a NUL byte and the key.
     */
    String deriveFingerprint(byte[] publicKey) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(SESSION_FINGERPRINT_DOMAIN.getBytes(StandardCharsets.UTF_8));
        digest.update(sessionId.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
        StringBuilder hex = new StringBuilder("wgs-");
        for (byte value : digest.digest(publicKey)) {
            hex.append(String.format("%02x", value & 0xff));
        }
        return hex.toString();
    }

    private static String requireText(JSONObject json, String key) throws JSONException {
        String value = json.getString(key).trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("wireguard " + key + " is required");
        }
        return value;
    }
}
