/*
 * Obtains the failover node list for the VPN configuration, preferring a signed node-list object
 * and falling back to the control API. fetchNodeList merges runtime credentials into the config
 * JSON and tries the configured signed object with the cached ETag. It then calls the API config
 * endpoint to look for a fresh object source, and finally the API nodes endpoint. A 401 from the
 * API triggers one token renewal, done either with a refresh token or with a proof signed by an
 * Android Keystore key, and the renewed token is written to both the config and VpnController.
 * Every successful path attaches the nodes under failover.nodes and returns the updated config as
 * a NodeList.
 */
package com.cyrizo.sdk;

import android.net.Network;
import android.util.Base64;

import com.cyrizo.sdk.internal.SecHttpNative;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class NodeListFetcher {
    /**
     * Result of a fetch: config is the full updated JSON text with nodes under failover.nodes,
     * etag is null for control-API results, and source is either the signed object's version field
     * or "control".
     */
    static final class NodeList {
        final String config;
        final List<VpnConfig.FailoverNode> nodes;
        final String etag;
        final String source;

        NodeList(String config, List<VpnConfig.FailoverNode> nodes,
                 String etag, String source) {
            this.config = config;
            this.nodes = nodes;
            this.etag = etag;
            this.source = source;
        }
    }

    @SneakyThrows
    static NodeList fetchNodeList(Network network, String configJson,
                                  String cachedETag,
                                  boolean forceControl) {
        JSONObject config = new JSONObject(configJson);
        String credentials = SecHttpNative.runtimeCredentials();
        // Tokens from SecHttpNative override those in configJson, but only non-empty ones, so a
        // missing token never erases a configured one.
        if (credentials != null) {
            JSONObject tokens = new JSONObject(credentials);
            String access = tokens.optString("access_token");
            String refresh = tokens.optString("refresh_token");
            if (!access.isEmpty()) {
                config.put("access_token", access);
            }
            if (!refresh.isEmpty()) {
                config.put("refresh_token", refresh);
            }
        }
        VpnConfig.FailoverConfig failover =
                VpnConfig.FailoverConfig.parse(config.optJSONObject("failover"));
        VpnConfig.NodeListSource source = failover.getNodeListSource();
        // Logs only whether values are present, never the tokens themselves.
        if (Diagnostics.isDebugEnabled()) {
            Diagnostics.logDebug("node-list runtime refresh sourceConfigured=" + (source != null)
                    + ",forceControl=" + forceControl
                    + ",etagPresent=" + (cachedETag != null && !cachedETag.isEmpty())
                    + ",apiBaseConfigured=" + !config.optString("api_base_url").isEmpty()
                    + ",accessTokenPresent=" + !config.optString("access_token").isEmpty()
                    + ",refreshTokenPresent=" + !config.optString("refresh_token").isEmpty());
        }
        Exception objectFailure = null;
        // forceControl skips the signed object and goes straight to the control API.
        if (source != null && !forceControl) {
            try {
                // The cached ETag is sent as If-None-Match, so an unchanged object costs a 304
                // instead of a full body.
                HttpResult response = performRequest(network, "GET",
                        source.signedUrl, null, null, cachedETag);
                if (Diagnostics.isDebugEnabled()) {
                    Diagnostics.logDebug("node-list signed object response code="
                            + response.statusCode
                            + ",etagPresent=" + (response.etag != null && !response.etag.isEmpty()));
                }
                if (response.statusCode == 304) {
                    return null;
                }
                if (response.statusCode != 200) {
                    throw new IllegalStateException("node list object HTTP "
                            + response.statusCode);
                }
                // A null from normalizeNodeList counts as a rejected object and, like any non-200
                // status, drops to the API fallback through the catch below.
                String normalized = SecHttpNative.normalizeNodeList(
                        response.body, source.signatureKid,
                        source.audienceKind, source.levelCode,
                        source.levelRank);
                if (normalized == null) {
                    throw new IllegalStateException("signed node list rejected");
                }
                return buildNodeList(config, normalized, response.etag);
            } catch (Exception error) {
                // Kept so that, when no API base is configured, the caller sees the real
                // signed-object error instead of a generic one.
                objectFailure = error;
                if (Diagnostics.isDebugEnabled()) {
                    Diagnostics.logDebug("node-list signed object unavailable: "
                            + error.getClass().getSimpleName());
                }
            }
        }

        String apiBase = trimTrailingSlashes(config.optString("api_base_url"));
        if (apiBase.isEmpty()) {
            if (objectFailure != null) {
                throw objectFailure;
            }
            throw new IllegalStateException("node list source unavailable");
        }
        String accessToken = config.optString("access_token");
        // A renewal identity selects the /sdk/ routes for config and nodes, and also selects
        // signed-proof renewal in renewAccessToken.
        boolean sdkRoutes = failover.getRenewalIdentity() != null;
        String configEndpoint = sdkRoutes ? "/sdk/config" : "/config";
        HttpResult configResponse = performRequest(network, "GET",
                apiBase + configEndpoint, accessToken, null, null);
        if (Diagnostics.isDebugEnabled()) {
            Diagnostics.logDebug("node-list config response code="
                    + configResponse.statusCode);
        }
        boolean tokenRenewed = false;
        // Renewal happens at most once per fetch; tokenRenewed makes the nodes endpoint fail
        // instead of renewing again.
        if (configResponse.statusCode == 401) {
            Diagnostics.logDebug("node-list config requested token renewal");
            accessToken = renewAccessToken(network, apiBase, config, failover);
            // The config is updated first so later requests and the returned config carry the new
            // token; storeAccessToken throws if VpnController refuses it, which ends the fetch.
            config.put("access_token", accessToken);
            storeAccessToken(accessToken);
            tokenRenewed = true;
            configResponse = performRequest(network, "GET",
                    apiBase + configEndpoint, accessToken, null, null);
            if (Diagnostics.isDebugEnabled()) {
                Diagnostics.logDebug("node-list config response after renewal code="
                        + configResponse.statusCode);
            }
        }

        // Any status other than 200, including a second 401, skips source discovery and goes
        // straight to the nodes endpoint.
        if (configResponse.statusCode == 200) {
            JSONArray sources = new JSONObject(configResponse.body)
                    .optJSONArray("node_list_sources");
            VpnConfig.NodeListSource refreshedSource =
                    findNodeListSource(sources);
            // The discovered source is written into failover.node_list_source even if downloading
            // it then fails, so a config returned by either path below carries it.
            if (refreshedSource != null) {
                JSONObject failoverJson = config.optJSONObject("failover");
                if (failoverJson == null) {
                    failoverJson = new JSONObject();
                }
                failoverJson.put("node_list_source",
                        refreshedSource.toJson());
                config.put("failover", failoverJson);
                try {
                    // Sent without If-None-Match, so only a 200 with an accepted body is used;
                    // anything else falls through to the nodes endpoint.
                    HttpResult response = performRequest(network, "GET",
                            refreshedSource.signedUrl, null, null, null);
                    if (Diagnostics.isDebugEnabled()) {
                        Diagnostics.logDebug(
                                "node-list refreshed signed object response code="
                                        + response.statusCode);
                    }
                    if (response.statusCode == 200) {
                        String normalized = SecHttpNative.normalizeNodeList(
                                response.body, refreshedSource.signatureKid,
                                refreshedSource.audienceKind,
                                refreshedSource.levelCode,
                                refreshedSource.levelRank);
                        if (normalized != null) {
                            return buildNodeList(config, normalized,
                                    response.etag);
                        }
                    }
                } catch (Exception error) {
                    if (Diagnostics.isDebugEnabled()) {
                        Diagnostics.logDebug("node-list refreshed signed object unavailable: "
                                + error.getClass().getSimpleName());
                    }
                }
            }
        }

        String nodeEndpoint = sdkRoutes ? "/sdk/nodes" : "/nodes";
        HttpResult nodesResponse = performRequest(network, "GET",
                apiBase + nodeEndpoint, accessToken, null, null);
        if (Diagnostics.isDebugEnabled()) {
            Diagnostics.logDebug("node-list control response code="
                    + nodesResponse.statusCode);
        }
        // A 401 after an earlier renewal means the new token itself was refused, so the fetch
        // fails instead of renewing twice.
        if (nodesResponse.statusCode == 401) {
            if (tokenRenewed) {
                throw new IllegalStateException("renewed token was rejected");
            }
            accessToken = renewAccessToken(network, apiBase, config, failover);
            config.put("access_token", accessToken);
            storeAccessToken(accessToken);
            nodesResponse = performRequest(network, "GET", apiBase + nodeEndpoint,
                    accessToken, null, null);
            if (Diagnostics.isDebugEnabled()) {
                Diagnostics.logDebug("node-list control response after renewal code="
                        + nodesResponse.statusCode);
            }
        }
        if (nodesResponse.statusCode != 200) {
            throw new IllegalStateException("node list control HTTP "
                    + nodesResponse.statusCode);
        }
        JSONArray items = new JSONObject(nodesResponse.body)
                .optJSONArray("items");
        if (items == null) {
            throw new IllegalStateException("node list control response invalid");
        }
        // Unlike the signed path, control items are filtered one by one, so invalid entries are
        // dropped instead of failing the fetch.
        List<VpnConfig.FailoverNode> nodes = parseSelectableNodes(items);
        attachNodesToFailover(config, nodes);
        if (Diagnostics.isDebugEnabled()) {
            Diagnostics.logDebug("node-list control snapshot accepted count="
                    + nodes.size() + ",ids="
                    + Diagnostics.describeNodes(nodes));
        }
        // Control snapshots carry no ETag and are labeled "control" as their source.
        return new NodeList(config.toString(), nodes, null, "control");
    }

    /**
     * Renews the token for configJson and returns the config text with the new access_token, plus
     * a new refresh_token when the refresh route supplies one; unlike fetchNodeList it does not
     * hand the token to VpnController.
     */
    static String renewConfigToken(Network network, String configJson)
            throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, SignatureException,
            UnrecoverableKeyException, CertificateException,
            JSONException {
        JSONObject config = new JSONObject(configJson);
        String apiBase = trimTrailingSlashes(config.optString("api_base_url"));
        if (apiBase.isEmpty()) {
            throw new IllegalStateException("renewal API unavailable");
        }
        VpnConfig.FailoverConfig failover =
                VpnConfig.FailoverConfig.parse(config.optJSONObject("failover"));
        config.put("access_token",
                renewAccessToken(network, apiBase, config, failover));
        return config.toString();
    }

    /**
     * Returns the first entry whose type is "object" and that NodeListSource.parse accepts; null
     * entries, other types and unparsable entries are passed over, and finding none gives null.
     */
    private static VpnConfig.NodeListSource findNodeListSource(
            JSONArray sources) {
        if (sources == null) {
            return null;
        }
        for (int index = 0; index < sources.length(); index++) {
            JSONObject item = sources.optJSONObject(index);
            if (item != null && "object".equals(item.optString("type"))) {
                VpnConfig.NodeListSource source =
                        VpnConfig.NodeListSource.parse(item);
                if (source != null) {
                    return source;
                }
            }
        }
        return null;
    }

    /**
     * The normalized JSON must contain an items array; a missing one throws JSONException, which
     * fetchNodeList's surrounding catch turns into the API fallback.
     */
    private static NodeList buildNodeList(JSONObject config,
                                          String normalized,
                                          String etag)
            throws JSONException {
        JSONObject object = new JSONObject(normalized);
        List<VpnConfig.FailoverNode> nodes =
                parseNodes(object.getJSONArray("items"));
        attachNodesToFailover(config, nodes);
        if (Diagnostics.isDebugEnabled()) {
            Diagnostics.logDebug("node-list normalized snapshot accepted count="
                    + nodes.size() + ",ids=" + Diagnostics.describeNodes(nodes));
        }
        return new NodeList(config.toString(), nodes, etag,
                object.optString("version"));
    }

    /**
     * Replaces failover.nodes wholesale, keeping the other failover fields, and creates the
     * failover object if the config has none.
     */
    private static void attachNodesToFailover(JSONObject config,
                                              List<VpnConfig.FailoverNode> nodes)
            throws JSONException {
        JSONObject failover = config.optJSONObject("failover");
        if (failover == null) {
            failover = new JSONObject();
        }
        JSONArray nodeArray = new JSONArray();
        for (VpnConfig.FailoverNode node : nodes) {
            nodeArray.put(node.toJson());
        }
        failover.put("nodes", nodeArray);
        config.put("failover", failover);
    }

    /**
     * Strict parse: getJSONObject throws on any non-object item, so one bad entry fails the whole
     * list.
     */
    private static List<VpnConfig.FailoverNode> parseNodes(JSONArray items)
            throws JSONException {
        List<VpnConfig.FailoverNode> nodes = new ArrayList<>();
        for (int index = 0; index < items.length(); index++) {
            nodes.add(VpnConfig.FailoverNode.parse(items.getJSONObject(index)));
        }
        return nodes;
    }

    private static List<VpnConfig.FailoverNode> parseSelectableNodes(
            JSONArray items) throws JSONException {
        List<VpnConfig.FailoverNode> nodes = new ArrayList<>();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            // A missing selectable flag counts as true; only an explicit false hides the node.
            if (!item.optBoolean("selectable", true)) {
                continue;
            }
            String id = item.optString("node_id").trim();
            String host = item.optString("host").trim();
            if (host.isEmpty()) {
                // ip_address is used only when host is empty after trimming.
                host = item.optString("ip_address").trim();
            }
            int port = item.optInt("port");
            // Entries without an id, without any address, or with a port outside 1-65535 (0 when
            // missing) are skipped without error.
            if (id.isEmpty() || host.isEmpty() || port < 1 || port > 65535) {
                continue;
            }
            // Missing counters default to 0 and missing CPU, memory and load figures to -1; when
            // the handoff flag is absent, it defaults to whether VpnConfig supports the node's
            // version.
            nodes.add(new VpnConfig.FailoverNode(
                    id,
                    item.optString("name"),
                    host,
                    port,
                    item.optString("region"),
                    item.optInt("active_sessions", 0),
                    item.optInt("active_streams", 0),
                    item.optLong("current_user_count", 0L),
                    item.optInt("effective_max_active_sessions", 0),
                    item.optInt("max_streams_per_session", 0),
                    item.has("cpu_usage_percent")
                            ? item.optDouble("cpu_usage_percent", -1) : -1,
                    item.has("memory_usage_percent")
                            ? item.optDouble("memory_usage_percent", -1) : -1,
                    item.has("load_percent")
                            ? item.optInt("load_percent", -1) : -1,
                    item.optString("load_status"),
                    item.optBoolean("selectable", true),
                    item.optString("version"),
                    item.optBoolean("session_handoff_supported",
                            VpnConfig.isSupportedVersion(item.optString("version")))));
        }
        return nodes;
    }

    /**
     * Only HTTPS URLs are accepted, and the connection is opened on the given Network so the
     * request travels over that network. Redirects are not followed, so a 3xx comes back as its
     * status code, which every caller treats as failure.
     */
    private static HttpResult performRequest(Network network, String method,
                                             String urlText,
                                             String bearerToken,
                                             JSONObject body,
                                             String ifNoneMatch)
            throws IOException {
        URL url = new URL(urlText);
        if (!"https".equalsIgnoreCase(url.getProtocol())) {
            throw new IllegalArgumentException("HTTPS required");
        }
        HttpURLConnection connection = (HttpURLConnection) network
                .openConnection(url);
        // Five-second connect and read limits keep a stalled server from blocking a fetch
        // indefinitely.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (bearerToken != null && !bearerToken.isEmpty()) {
            connection.setRequestProperty("Authorization",
                    "Bearer " + bearerToken);
        }
        if (ifNoneMatch != null && !ifNoneMatch.isEmpty()) {
            connection.setRequestProperty("If-None-Match", ifNoneMatch);
        }
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int statusCode = connection.getResponseCode();
            // For 4xx and 5xx the body comes from the error stream, which may be null, giving an
            // empty body.
            InputStream input = statusCode >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            String responseBody = input == null ? "" : readBody(input);
            String etag = connection.getHeaderField("ETag");
            return new HttpResult(statusCode, responseBody, etag);
        } finally {
            // Runs after the body has been read, on success and on exceptions alike.
            connection.disconnect();
        }
    }

    /**
     * Two schemes: without a renewal identity, the stored refresh_token is exchanged at
     * /auth/refresh and a rotated refresh_token is written into config; with one, the current
     * access token is sent to /sdk/auth/renew together with an ECDSA proof from the installation
     * key.
     */
    private static String renewAccessToken(Network network, String apiBase,
                                           JSONObject config,
                                           VpnConfig.FailoverConfig failover)
            throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, SignatureException,
            UnrecoverableKeyException, CertificateException,
            JSONException {
        VpnConfig.RenewalIdentity identity = failover
                .getRenewalIdentity();
        if (identity == null) {
            String refreshToken =
                    config.optString("refresh_token");
            if (refreshToken.isEmpty()) {
                throw new IllegalStateException(
                        "renewal credential unavailable");
            }
            JSONObject refreshBody = new JSONObject()
                    .put("refresh_token", refreshToken);
            HttpResult refreshResponse = performRequest(network,
                    "POST", apiBase + "/auth/refresh", null,
                    refreshBody, null);
            if (refreshResponse.statusCode != 200) {
                throw new IllegalStateException(
                        "token refresh failed");
            }
            JSONObject refreshJson =
                    new JSONObject(refreshResponse.body);
            if (refreshJson.has("refresh_token")) {
                config.put("refresh_token",
                        refreshJson.getString("refresh_token"));
            }
            return refreshJson.getString("access_token");
        }
        String accessToken = config.getString("access_token");
        // Seconds, not milliseconds, and the same value goes into both the signed text and the
        // request body.
        long timestamp = System.currentTimeMillis() / 1000L;
        String nonce = UUID.randomUUID().toString();
        // Five newline-joined lines in this fixed order; the body repeats installation_id,
        // timestamp and nonce so the server can rebuild the text with the access token sent in the
        // Authorization header.
        String signedText = "sdk-renew-v1\n"
                + identity.installationId + "\n"
                + accessToken + "\n"
                + timestamp + "\n"
                + nonce;

        // store.load(null) must run before the AndroidKeyStore can be queried; the key is then
        // looked up by alias with no password.
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        PrivateKey privateKey = (PrivateKey) store.getKey(
                identity.keyAlias, null);
        if (privateKey == null) {
            throw new IllegalStateException(
                    "installation key unavailable");
        }
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(privateKey);
        signer.update(signedText.getBytes(StandardCharsets.UTF_8));
        // URL-safe Base64 without padding or line breaks.
        String proof = Base64.encodeToString(signer.sign(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        JSONObject renewBody = new JSONObject()
                .put("installation_id", identity.installationId)
                .put("timestamp", timestamp)
                .put("nonce", nonce)
                .put("proof_signature", proof);
        HttpResult renewResponse = performRequest(network, "POST",
                apiBase + "/sdk/auth/renew", accessToken, renewBody,
                null);
        if (renewResponse.statusCode != 200) {
            throw new IllegalStateException(
                    "SDK token renewal failed");
        }
        // getString throws JSONException if the response lacks access_token.
        return new JSONObject(renewResponse.body)
                .getString("access_token");
    }

    private static final class HttpResult {
        final int statusCode;
        final String body;
        final String etag;

        HttpResult(int statusCode, String body, String etag) {
            this.statusCode = statusCode;
            this.body = body;
            this.etag = etag;
        }
    }

    /**
     * Reads until end of stream but aborts once more than 512 KiB (524,288 bytes) have arrived;
     * exactly 524,288 bytes still pass. The stream is closed in every case.
     */
    private static String readBody(InputStream input) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            int total = 0;
            while ((read = input.read(buffer)) >= 0) {
                total += read;
                if (total > 512 * 1024) {
                    throw new IllegalStateException("node list response too large");
                }
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            input.close();
        }
    }

    /**
     * Throws when VpnController refuses the token, which stops the fetch that renewed it.
     */
    private static void storeAccessToken(String accessToken) {
        if (!VpnController.updateAccessToken(accessToken)) {
            throw new IllegalStateException(
                    "failed to install renewed access token");
        }
    }

    private static String trimTrailingSlashes(String value) {
        int end = value.length();
        while (end > 0 && value.charAt(end - 1) == '/') {
            end--;
        }
        return value.substring(0, end);
    }

}
