/*
 * Requests a WireGuard credential lease from an HTTP API and turns the reply into ready-to-use
 * tunnel configs. fetch derives a key scope, loads or creates the key pair for it, and posts a
 * JSON body with a public-key digest and a deterministic idempotency key, bound to the supplied
 * physical network when one is given. It then checks the status, the renewal header, expires_at,
 * the routing policy and allowed IPs, and merges the primary bootstrap with the extra candidates.
 * Those candidates are ranked by TCP connect probes, each is checked against the primary,
 * hostnames are resolved, and up to 16 config objects are built. The immutable result is compared
 * with another credential through a snapshot of its tunnel-shaping fields.
 */
package com.cyrizo.sdk;

import android.content.Context;
import android.net.Network;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WireGuardCredential {
    /**
     * Each SHA-256 digest below starts with its own NUL-terminated domain string, so hashing the
     * same bytes for two different purposes never yields the same value.
     */
    private static final String PUBLIC_KEY_DIGEST_DOMAIN = "security-http/wireguard-public-key/v1\0";
    private static final String IDEMPOTENCY_KEY_DOMAIN = "security-http/wireguard-lease/v1\0";
    private static final String DIAGNOSTIC_DIGEST_DOMAIN = "security-http/admission-diagnostic/v1\0";

    /**
     * JSON text of configs[0], the top-ranked candidate after probing, which need not be the
     * server's primary bootstrap.
     */
    final String config;
    /**
     * Between 1 and 16 config objects, in ranked order.
     */
    final JSONArray configs;
    /**
     * Epoch milliseconds; parseExpiresAt has already checked that it lay in the future when
     * parsed.
     */
    final long expiresAt;
    final String clientIpv4;
    final String dnsIpv4;
    final JSONArray allowedIps;
    final String routingMode;
    final String fakeIpv4Cidr;
    final String fakeIpv6Cidr;
    final String dnsPolicyRevision;
    final boolean endpointProtectRequired;
    final int mtu;
    /**
     * DNS names taken from the config candidates before resolution replaced them with addresses;
     * IP literals are excluded, trailing dots are stripped and duplicates are dropped
     * case-insensitively.
     */
    final List<String> endpointHosts;

    private WireGuardCredential(
            String config,
            JSONArray configs,
            List<String> endpointHosts,
            String clientIpv4,
            String dnsIpv4,
            JSONArray allowedIps,
            String routingMode,
            String fakeIpv4Cidr,
            String fakeIpv6Cidr,
            String dnsPolicyRevision,
            boolean endpointProtectRequired,
            int mtu,
            long expiresAt
    ) {
        this.config = config;
        this.configs = configs;
        // A null list becomes an empty list; otherwise the hosts are copied into an unmodifiable
        // list. The JSON arrays are stored as passed, but fetch hands over a re-parsed copy of
        // allowedIps.
        this.endpointHosts = endpointHosts == null
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(endpointHosts));
        this.clientIpv4 = clientIpv4;
        this.dnsIpv4 = dnsIpv4;
        this.allowedIps = allowedIps;
        this.routingMode = routingMode;
        this.fakeIpv4Cidr = fakeIpv4Cidr;
        this.fakeIpv6Cidr = fakeIpv6Cidr;
        this.dnsPolicyRevision = dnsPolicyRevision;
        this.endpointProtectRequired = endpointProtectRequired;
        this.mtu = mtu;
        this.expiresAt = expiresAt;
    }

    /**
     * Throws UnauthorizedException only on HTTP 401 and IllegalArgumentException when the
     * bootstrap lacks the request, base URL or token. Any other rejected or inconsistent reply
     * throws IllegalStateException, so a partial credential is never returned. The renewal flag is
     * sent in the body, and on renewal the server must also confirm the extension in a response
     * header.
     */
    static WireGuardCredential fetch(Context context, JSONObject bootstrap,
                                     Network physicalNetwork, boolean renewal)
            throws UnauthorizedException, IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // A null result from fromJson, for example when the "wireguard" object is absent, stops
        // the fetch before any key or network work.
        WireGuardRequest request = WireGuardRequest.fromJson(bootstrap.optJSONObject("wireguard"));
        if (request == null) {
            throw new IllegalArgumentException("WireGuard request is required");
        }
        // Trailing slashes are stripped so the URL builders can append paths; a base ending in
        // "/api/v1/" becomes one ending in "/api/v1" and gets "/tunnel/credentials" appended.
        String apiBaseUrl = stripTrailingSlashes(bootstrap.optString("api_base_url"));
        String bearerToken = bootstrap.optString("access_token").trim();
        if (apiBaseUrl.isEmpty() || bearerToken.isEmpty()) {
            throw new IllegalArgumentException("WireGuard requires api_base_url and access_token");
        }
        // When no credential owner is given, the request's session id is used as the owner.
        String ownerId = bootstrap.optString("credential_owner_id").trim();
        if (ownerId.isEmpty()) {
            ownerId = request.getSessionId();
        }
        // The scope string selects the stored key pair. With owner "o" and routing key "r" it is
        // "o|r", and when a node id is requested it becomes "o|first-party-v2|r", a distinct
        // scope.
        String keyScope = request.getRequestedNodeId().isEmpty()
                ? ownerId + "|" + request.getRoutingKey()
                : ownerId + "|first-party-v2|" + request.getRoutingKey();
        WireGuardKeyStore.KeyPair keyPair =
                new WireGuardKeyStore(context).loadOrCreateKeyPair(keyScope);
        // The body's session_id is overwritten with this fingerprint derived from the public key,
        // so it differs from the request's own session id that feeds the idempotency key.
        String computedFingerprint = request.deriveFingerprint(keyPair.publicKey);
        String publicKeyDigest = publicKeyDigest(keyPair.publicKey);
        // The key depends only on session, gateway set, optional node and public key, not on the
        // renewal flag, so repeated posts with the same key pair carry the same key.
        String idempotencyKey = buildIdempotencyKey(request, keyPair.publicKey);
        JSONObject wireGuardRequest = request.toJson()
                .put("session_id", computedFingerprint)
                .put("kind", "wireguard")
                .put("backend", "wireguard")
                .put("renewal", renewal)
                .put("public_key_digest", publicKeyDigest)
                .put("wireguard_public_key", Base64.encodeToString(keyPair.publicKey, Base64.NO_WRAP));
        // With a non-null network the connection is opened through that network; otherwise the
        // default routing is used.
        HttpURLConnection connection = openConnection(physicalNetwork,
                new URL(buildCredentialsUrl(apiBaseUrl)));
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Idempotency-Key", idempotencyKey);
            byte[] requestBody = wireGuardRequest.toString().getBytes(StandardCharsets.UTF_8);
            // A fixed length makes the body go out with a Content-Length instead of chunked
            // encoding, and it must match requestBody exactly.
            connection.setFixedLengthStreamingMode(requestBody.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(requestBody);
            }
            int status = connection.getResponseCode();
            // Success codes are read from the input stream and all others from the error stream,
            // which may be null; readFully turns that into an empty body.
            String body = readFully(status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream());
            // The body is read before the 401 check so the stream is always drained before the
            // connection is released.
            if (status == 401) {
                throw new UnauthorizedException();
            }
            // Only 200 is accepted, so any other 2xx code is treated as a rejection too. The log
            // carries only a 16-hex-character domain-separated hash of the fingerprint and
            // idempotency key and the first 16 characters of the public-key digest, never the raw
            // values.
            if (status != 200) {
                String[] error = ErrorParser.parseError(body);
                String errorCode = error[0];
                Log.w("SecHttpWireGuardBootstrap",
                        "WireGuard credential admission rejected status=" + status
                                + " code=" + errorCode
                                + " message=" + error[1]
                                + " request_id=" + ErrorParser.sanitize(
                                        connection.getHeaderField("X-Request-ID"))
                                + " session_hash=" + diagnosticHash(computedFingerprint)
                                + " public_key_digest_prefix=" + digestPrefix(publicKeyDigest)
                                + " idempotency_hash=" + diagnosticHash(idempotencyKey));
                throw new IllegalStateException("WireGuard credential admission failed: "
                        + (errorCode.isEmpty() ? "HTTP " + status : "HTTP " + status + " " + errorCode));
            }
            // On renewal the header must equal "extended", ignoring case; a missing header fails
            // like any other value, even though the status was 200.
            if (renewal && !"extended".equalsIgnoreCase(
                    connection.getHeaderField("X-CyriZo-Lease-Renewal"))) {
                throw new IllegalStateException("WireGuard credential renewal was not extended");
            }
            JSONObject response = new JSONObject(body);
            // A missing, malformed or non-future expires_at aborts here, before any candidate is
            // processed.
            long expiresAt = parseExpiresAt(response.optString("expires_at"));
            JSONObject bootstrapJson = response.optJSONObject("wireguard");
            if (bootstrapJson == null) {
                throw new IllegalStateException("WireGuard credential response lacks bootstrap");
            }
            // Candidates may be absent (null); the selected-edge check receives them as they are,
            // together with the request and the bootstrap.
            JSONArray selectedCandidates = bootstrapJson.optJSONArray("candidates");
            WireGuardResponseValidator.validateSelectedEdge(
                    request, bootstrapJson, selectedCandidates);
            String clientIpv4 = requireString(bootstrapJson, "client_ipv4");
            String dnsIpv4 = requireString(bootstrapJson, "dns_ipv4");
            // Missing routing fields default to full tunnel with empty fake CIDRs and revision;
            // validateRouting then enforces what dns_split requires.
            String routingMode = bootstrapJson.optString("routing_mode", "full_tunnel").trim();
            String fakeIpv4Cidr = bootstrapJson.optString("fake_ipv4_cidr", "").trim();
            String fakeIpv6Cidr = bootstrapJson.optString("fake_ipv6_cidr", "").trim();
            String dnsPolicyRevision =
                    bootstrapJson.optString("dns_policy_revision", "").trim();
            String dnsProbeName =
                    bootstrapJson.optString("dns_split_probe_name", "").trim();
            validateRouting(routingMode, fakeIpv4Cidr, dnsPolicyRevision, dnsProbeName);
            JSONArray allowedIps = bootstrapJson.optJSONArray("allowed_ips");
            if (allowedIps == null || allowedIps.length() == 0) {
                throw new IllegalStateException("WireGuard credential bootstrap is incomplete");
            }
            // The primary bootstrap object is always the first entry. Each extra candidate is
            // appended unless its endpoint_id or host:port already appears, so a candidate that
            // repeats the primary is dropped.
            JSONArray endpointCandidates = new JSONArray().put(bootstrapJson);
            if (selectedCandidates != null) {
                for (int index = 0; index < selectedCandidates.length(); index++) {
                    JSONObject candidate = selectedCandidates.getJSONObject(index);
                    if (!containsEndpoint(endpointCandidates, candidate)) {
                        endpointCandidates.put(candidate);
                    }
                }
            }
            JSONArray configs = new JSONArray();
            List<String> endpointHosts = new ArrayList<>();
            // The cap of 64 applies after de-duplication and before any probing threads are
            // started.
            if (endpointCandidates.length() > 64) {
                throw new IllegalStateException(
                        "WireGuard credential contains too many discovery endpoint candidates");
            }
            // Ranking can reorder the list, so the primary is not guaranteed to stay first.
            JSONArray rankedEndpointCandidates =
                    rankEndpoints(context, physicalNetwork, endpointCandidates);
            // Every ranked candidate is checked, including those beyond the 16 that become
            // configs, so one inconsistent candidate fails the whole fetch. The primary also
            // passes through here and trivially matches itself.
            for (int index = 0; index < rankedEndpointCandidates.length(); index++) {
                validateCandidate(
                        rankedEndpointCandidates.getJSONObject(index),
                        clientIpv4,
                        dnsIpv4,
                        routingMode,
                        fakeIpv4Cidr,
                        dnsPolicyRevision,
                        dnsProbeName);
            }
            // Only the top 16 ranked candidates become configs.
            for (int index = 0;
                    index < Math.min(16,
                            rankedEndpointCandidates.length());
                    index++) {
                JSONObject candidate = rankedEndpointCandidates.getJSONObject(index);
                // The host is recorded before resolveEndpointHost rewrites endpoint_host to an
                // address; in the reverse order the value would be an IP literal and addUniqueHost
                // would discard it.
                addUniqueHost(endpointHosts, candidate.optString("endpoint_host", ""));
                // This mutates the candidate in place, which is the same object held by
                // bootstrapJson or selectedCandidates, so buildCandidate sees the resolved
                // address.
                resolveEndpointHost(candidate, physicalNetwork);
                configs.put(buildCandidate(
                        candidate,
                        keyPair,
                        response.optString("gateway_set_code", request.getGatewaySetCode()),
                        response.optString("credential_id", ""),
                        bearerToken,
                        buildRouteMoveUrl(apiBaseUrl),
                        bootstrapJson.optString("gateway_instance_code", "")));
            }
            // There is at least one config here, because the candidate list always contains the
            // primary and the loop bound is min(16, n) with n at least 1.
            JSONObject primary = configs.getJSONObject(0);
            return new WireGuardCredential(
                    primary.toString(),
                    configs,
                    endpointHosts,
                    clientIpv4,
                    dnsIpv4,
                    new JSONArray(allowedIps.toString()),
                    routingMode,
                    fakeIpv4Cidr,
                    fakeIpv6Cidr,
                    dnsPolicyRevision,
                    bootstrapJson.optBoolean("endpoint_protect_required", true),
                    bootstrapJson.optInt("mtu", 1280),
                    expiresAt);
        } finally {
            // Runs on success and on every exception path, so the connection is always released.
            connection.disconnect();
        }
    }

    /**
     * Collects only the tunnel-shaping fields, with allowedIps as its JSON text, so the same
     * entries in a different order give different text.
     */
    private TokenUpdateCheck.TunnelSnapshot toSnapshot() {
        return new TokenUpdateCheck.TunnelSnapshot(
                clientIpv4,
                dnsIpv4,
                allowedIps.toString(),
                routingMode,
                fakeIpv4Cidr,
                fakeIpv6Cidr,
                dnsPolicyRevision,
                endpointProtectRequired,
                mtu);
    }

    /**
     * Delegates to WireGuardFingerprints.indexByEndpoint over the ranked configs.
     */
    Map<String, String> asMap() {
        return WireGuardFingerprints.indexByEndpoint(configs);
    }

    /**
     * Null yields false. Keys, endpoints, configs and expiry are not in the snapshot, so two
     * credentials differing only in those still compare as matching, decided by TunnelSnapshot
     * equality.
     */
    boolean matchesSnapshot(WireGuardCredential other) {
        return other != null && toSnapshot().equals(other.toSnapshot());
    }

    /**
     * A checked type raised only for HTTP 401, which separates an authorization failure from the
     * IllegalStateException used for every other rejection.
     */
    static final class UnauthorizedException extends Exception {
        UnauthorizedException() {
            super("WireGuard credential admission unauthorized");
        }
    }

    /**
     * Builds one config object; the same private key and bearer token are embedded in every config
     * produced for a fetch. It requires endpoint_host, a positive endpoint_port, server_public_key
     * and non-empty allowed_ips. The defaults are full_tunnel, MTU 1280, a 25-second keepalive, a
     * 180-second liveness timeout, and an endpoint_id of the resolved host and port joined by a
     * colon.
     */
    private static JSONObject buildCandidate(
            JSONObject bootstrap,
            WireGuardKeyStore.KeyPair keyPair,
            String gatewaySetCode,
            String credentialId,
            String bearerToken,
            String routeMoveUrl,
            String routeInstanceCode
    ) throws JSONException {
        String endpointHost = requireString(bootstrap, "endpoint_host");
        int endpointPort = bootstrap.optInt("endpoint_port", 0);
        String serverPublicKey = requireString(bootstrap, "server_public_key");
        JSONArray allowedIps = bootstrap.optJSONArray("allowed_ips");
        // optInt returns 0 for an absent port, so a missing port fails this check.
        if (endpointPort <= 0 || allowedIps == null || allowedIps.length() == 0) {
            throw new IllegalStateException("WireGuard credential candidate is incomplete");
        }
        return new JSONObject()
                .put("private_key", Base64.encodeToString(keyPair.privateKey, Base64.NO_WRAP))
                .put("client_ipv4", requireString(bootstrap, "client_ipv4"))
                .put("dns_ipv4", requireString(bootstrap, "dns_ipv4"))
                .put("endpoint_host", endpointHost)
                .put("endpoint_port", endpointPort)
                .put("server_public_key", serverPublicKey)
                .put("allowed_ips", allowedIps)
                .put("routing_mode", bootstrap.optString("routing_mode", "full_tunnel").trim())
                .put("fake_ipv4_cidr", bootstrap.optString("fake_ipv4_cidr", "").trim())
                .put("fake_ipv6_cidr", bootstrap.optString("fake_ipv6_cidr", "").trim())
                .put("dns_policy_revision", bootstrap.optString("dns_policy_revision", "").trim())
                .put("dns_probe_name", bootstrap.optString("dns_split_probe_name", "").trim())
                .put("endpoint_protect_required",
                        bootstrap.optBoolean("endpoint_protect_required", true))
                .put("mtu", bootstrap.optInt("mtu", 1280))
                .put("persistent_keepalive_seconds", bootstrap.optInt("persistent_keepalive_seconds", 25))
                .put("peer_liveness_timeout_seconds", bootstrap.optInt("peer_liveness_timeout_seconds", 180))
                .put("gateway_set_id", gatewaySetCode)
                .put("node_id", bootstrap.optString("node_id", "").trim())
                .put("endpoint_id", bootstrap.optString("endpoint_id", endpointHost + ":" + endpointPort))
                .put("gateway_instance_code", bootstrap.optString("gateway_instance_code", ""))
                .put("active_gateway_instance_code", routeInstanceCode == null ? "" : routeInstanceCode)
                .put("route_move_url", routeMoveUrl == null ? "" : routeMoveUrl)
                .put("route_move_bearer_token", bearerToken == null ? "" : bearerToken)
                .put("credential_id", credentialId == null ? "" : credentialId);
    }

    /**
     * A missing key and a blank or whitespace-only value are rejected alike; the trimmed value is
     * returned.
     */
    private static String requireString(JSONObject object, String name) {
        String value = object.optString(name).trim();
        if (value.isEmpty()) {
            throw new IllegalStateException("WireGuard credential bootstrap missing " + name);
        }
        return value;
    }

    /**
     * Avoids doubling the version path: a base already ending in "/api/v1" gets only
     * "/tunnel/credentials", any other base gets "/api/v1/tunnel/credentials".
     */
    private static String buildCredentialsUrl(String apiBaseUrl) {
        return apiBaseUrl.endsWith("/api/v1")
                ? apiBaseUrl + "/tunnel/credentials"
                : apiBaseUrl + "/api/v1/tunnel/credentials";
    }

    private static String buildRouteMoveUrl(String apiBaseUrl) {
        return apiBaseUrl.endsWith("/api/v1")
                ? apiBaseUrl + "/tunnel/credentials/route"
                : apiBaseUrl + "/api/v1/tunnel/credentials/route";
    }

    private static HttpURLConnection openConnection(Network network, URL url)
            throws IOException {
        if (network == null) {
            return (HttpURLConnection) url.openConnection();
        }
        return (HttpURLConnection) network.openConnection(url);
    }

    /**
     * Two candidates count as the same endpoint when they share a non-empty endpoint_id or the
     * same host:port text. The host comparison is case-sensitive and happens before resolution,
     * and a missing port reads as ":0".
     */
    private static boolean containsEndpoint(JSONArray endpointCandidates, JSONObject candidate)
            throws JSONException {
        String endpointId = candidate.optString("endpoint_id", "").trim();
        String endpoint = candidate.optString("endpoint_host", "") + ":"
                + candidate.optInt("endpoint_port", 0);
        for (int index = 0; index < endpointCandidates.length(); index++) {
            JSONObject known = endpointCandidates.getJSONObject(index);
            String knownId = known.optString("endpoint_id", "").trim();
            String knownEndpoint = known.optString("endpoint_host", "") + ":"
                    + known.optInt("endpoint_port", 0);
            if ((!endpointId.isEmpty() && endpointId.equals(knownId))
                    || endpoint.equals(knownEndpoint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every trailing slash, so "x//" becomes "x"; callers pass optString results, which
     * are not null.
     */
    private static String stripTrailingSlashes(String value) {
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Keeps only dotted DNS names, rejecting IP literals, names without a dot, and anything with a
     * colon (port or IPv6) or a slash. For example, "Api.Example.com." is stored as
     * "Api.Example.com", and a later "api.example.com" is skipped as a duplicate.
     */
    private static void addUniqueHost(List<String> endpointHosts, String value) {
        String host = value == null ? "" : value.trim();
        if (host.isEmpty() || isIpLiteral(host)
                || host.indexOf('.') < 0
                || host.indexOf(':') >= 0
                || host.indexOf('/') >= 0) {
            return;
        }
        while (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        for (int index = 0; index < endpointHosts.size(); index++) {
            if (endpointHosts.get(index).equalsIgnoreCase(host)) {
                return;
            }
        }
        endpointHosts.add(host);
    }

    /**
     * Accepts ISO-8601 with or without a fraction and requires a zone designator. The fraction is
     * forced to three digits: "123456" becomes "123", "5" becomes "500", and an empty fraction
     * becomes "000".
     */
    private static long parseExpiresAt(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            throw new IllegalStateException("WireGuard credential response lacks expires_at");
        }
        // SimpleDateFormat handles milliseconds only, so fractional seconds are
        // padded or truncated to exactly three digits.
        int fractionStart = normalized.indexOf('.');
        if (fractionStart >= 0) {
            // Searching from the dot onward means the date's hyphens are not found; the latest
            // 'Z', '+' or '-' after the fraction marks the zone, and without one the value is
            // invalid.
            int zoneStart = Math.max(
                    normalized.indexOf('Z', fractionStart),
                    Math.max(normalized.indexOf('+', fractionStart),
                            normalized.indexOf('-', fractionStart)));
            if (zoneStart < 0) {
                throw new IllegalStateException("WireGuard credential expires_at is invalid");
            }
            String fraction = normalized.substring(fractionStart + 1, zoneStart);
            String milliseconds = (fraction + "000").substring(0, 3);
            normalized = normalized.substring(0, fractionStart) + "."
                    + milliseconds + normalized.substring(zoneStart);
        }
        // The pattern is chosen to match whether a normalized fraction is present; X parses "Z" or
        // a numeric offset.
        String pattern = fractionStart >= 0
                ? "yyyy-MM-dd'T'HH:mm:ss.SSSX"
                : "yyyy-MM-dd'T'HH:mm:ssX";
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
        // Non-lenient parsing rejects out-of-range fields such as a 13th month rather than rolling
        // them over.
        formatter.setLenient(false);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date parsed = formatter.parse(normalized);
            // A time equal to or earlier than the current clock is rejected, so the returned
            // expiry is always strictly in the future.
            if (parsed == null || parsed.getTime() <= System.currentTimeMillis()) {
                throw new IllegalStateException("WireGuard credential expires_at is not in the future");
            }
            return parsed.getTime();
        } catch (ParseException exception) {
            throw new IllegalStateException("WireGuard credential expires_at is invalid");
        }
    }

    /**
     * Returns the first 16 characters of the digest, or an empty string for null.
     */
    private static String digestPrefix(String digest) {
        if (digest == null) {
            return "";
        }
        return digest.length() <= 16 ? digest : digest.substring(0, 16);
    }

    /**
     * Hashes the diagnostic domain followed by the value, with null treated as empty, and keeps
     * only the first 8 bytes as 16 lowercase hex characters for logs.
     */
    private static String diagnosticHash(String value) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(DIAGNOSTIC_DIGEST_DOMAIN.getBytes(StandardCharsets.UTF_8));
        byte[] bytes = digest.digest((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(16);
        for (int index = 0; index < 8; index++) {
            hex.append(String.format("%02x", bytes[index] & 0xff));
        }
        return hex.toString();
    }

    /**
     * Hashes the public-key domain followed by the raw key bytes and returns all 32 bytes as 64
     * lowercase hex characters.
     */
    private static String publicKeyDigest(byte[] publicKey) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(PUBLIC_KEY_DIGEST_DOMAIN.getBytes(StandardCharsets.UTF_8));
        byte[] bytes = digest.digest(publicKey);
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            hex.append(String.format("%02x", value & 0xff));
        }
        return hex.toString();
    }

    /**
     * Zero bytes separate the fields, so session "ab" with gateway "c" hashes differently from "a"
     * with "bc". The node part, prefixed "selected-node:", is added only when a node is requested.
     * The result is "wg-" plus 64 hex characters, 67 in total, matching the builder capacity.
     */
    private static String buildIdempotencyKey(WireGuardRequest request, byte[] publicKey)
            throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(IDEMPOTENCY_KEY_DOMAIN.getBytes(StandardCharsets.UTF_8));
        digest.update(request.getSessionId().getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
        digest.update(request.getGatewaySetCode().getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
        if (!request.getRequestedNodeId().isEmpty()) {
            digest.update("selected-node:".getBytes(StandardCharsets.UTF_8));
            digest.update(request.getRequestedNodeId().getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
        }
        digest.update(publicKey);
        byte[] hash = digest.digest();
        StringBuilder key = new StringBuilder(67);
        key.append("wg-");
        for (byte value : hash) {
            key.append(String.format("%02x", value & 0xff));
        }
        return key.toString();
    }

    /**
     * Any value containing a colon counts as an IPv6 literal when it consists only of hex digits,
     * colons and dots; "::1" passes, while a zone suffix such as "%wlan0" fails. Other values must
     * be four dotted parts of 1 to 3 digits, each at most 255, and leading zeros are accepted.
     */
    private static boolean isIpLiteral(String host) {
        String normalized = host == null ? "" : host.trim();
        if (normalized.isEmpty()) {
            return false;
        }
        if (normalized.indexOf(':') >= 0) {
            for (int index = 0; index < normalized.length(); index++) {
                char value = normalized.charAt(index);
                if (!((value >= '0' && value <= '9') || (value >= 'a' && value <= 'f')
                        || (value >= 'A' && value <= 'F') || value == ':' || value == '.')) {
                    return false;
                }
            }
            return true;
        }
        // The -1 limit keeps trailing empty parts, so "1.2.3." yields four parts with an empty
        // last one and is rejected.
        String[] parts = normalized.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) {
                return false;
            }
            int value = 0;
            for (int index = 0; index < part.length(); index++) {
                char digit = part.charAt(index);
                if (digit < '0' || digit > '9') {
                    return false;
                }
                value = value * 10 + (digit - '0');
            }
            if (value > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * IP literals are left untouched. Otherwise the name is resolved on the given network, or with
     * the default resolver when none is given, and any lookup error becomes an
     * IllegalStateException naming the host.
     */
    private static void resolveEndpointHost(JSONObject candidate, Network physicalNetwork)
            throws JSONException {
        String host = requireString(candidate, "endpoint_host");
        if (isIpLiteral(host)) {
            return;
        }
        InetAddress[] addresses;
        try {
            addresses = physicalNetwork == null
                    ? InetAddress.getAllByName(host)
                    : physicalNetwork.getAllByName(host);
        } catch (Exception exception) {
            throw new IllegalStateException(
                    "WireGuard endpoint hostname is not resolvable on the physical network: " + host,
                    exception);
        }
        InetAddress selected = null;
        // Wildcard, multicast and link-local results are skipped. For a lookup returning a
        // link-local address, then an IPv6 address, then an IPv4 address, the IPv4 address is
        // written; with no IPv4 address the first usable IPv6 address is written instead.
        for (InetAddress address : addresses) {
            if (address == null || address.isAnyLocalAddress()
                    || address.isMulticastAddress() || address.isLinkLocalAddress()) {
                continue;
            }
            if (selected == null) {
                selected = address;
            }
            if (address instanceof Inet4Address) {
                // The first usable IPv4 address wins over earlier usable addresses.
                candidate.put("endpoint_host", address.getHostAddress());
                return;
            }
        }
        if (selected == null) {
            throw new IllegalStateException(
                    "WireGuard endpoint hostname has no usable physical address: " + host);
        }
        candidate.put("endpoint_host", selected.getHostAddress());
    }

    /**
     * Returns the input unchanged when there are fewer than two endpoints, no context, or no
     * measured candidate. Otherwise the order is: selector-ranked measured endpoints, then any
     * left over when the selector returns null, then endpoints that are unprobeable, unreadable or
     * failed to finish.
     */
    private static JSONArray rankEndpoints(Context context, Network physicalNetwork,
                                           JSONArray endpoints) {
        if (endpoints == null || endpoints.length() < 2 || context == null) {
            return endpoints;
        }
        List<NodeSelector.Candidate> candidates = new ArrayList<>();
        List<JSONObject> unmeasured = new ArrayList<>();
        List<JSONObject> toProbe = new ArrayList<>();
        for (int i = 0; i < endpoints.length(); i++) {
            try {
                JSONObject endpoint = endpoints.getJSONObject(i);
                String host = endpoint.optString("probe_host", "").trim();
                int port = endpoint.optInt("probe_port", 0);
                // An endpoint is probed only when it has a non-blank probe_host and a probe_port
                // from 1 to 65535; all others go straight to the unmeasured tail.
                if (host.isEmpty() || port <= 0 || port > 65535) {
                    unmeasured.add(endpoint);
                } else {
                    toProbe.add(endpoint);
                }
            } catch (Exception ignored) {
                try {
                    unmeasured.add(endpoints.getJSONObject(i));
                } catch (Exception ignoredAgain) {
                }
            }
        }

        // At least one worker is used even when nothing is probed, and at most 16; with the
        // 64-candidate cap, the probes can queue for up to four rounds.
        int workerCount = Math.min(
                16,
                Math.max(1, toProbe.size()));
        ExecutorService executor = Executors.newFixedThreadPool(workerCount);
        try {
            List<Future<NodeSelector.Candidate>> futures = new ArrayList<>();
            for (final JSONObject endpoint : toProbe) {
                Future<NodeSelector.Candidate> probe = executor.submit(
                        new Callable<NodeSelector.Candidate>() {
                            @Override
                            public NodeSelector.Candidate call() {
                                String host = endpoint.optString("probe_host", "").trim();
                                int port = endpoint.optInt("probe_port", 0);
                                ProbeResult result = probeLatency(physicalNetwork, host, port);
                                // The endpoint id falls back to endpoint_host when endpoint_id is
                                // absent.
                                String endpointId = endpoint.optString("endpoint_id",
                                        endpoint.optString("endpoint_host"));
                                // A missing load_percent reads as -1. The endpoint is admitted
                                // unless load_status is "full" (any case) or the load is 100 or
                                // more, so 99 is admitted and 100 is not.
                                int computedLoad = endpoint.has("load_percent")
                                        ? endpoint.optInt("load_percent", -1)
                                        : -1;
                                String loadStatus = endpoint.optString("load_status", "");
                                boolean admitted = !"full".equalsIgnoreCase(loadStatus)
                                        && computedLoad < 100;
                                return new NodeSelector.Candidate(
                                        endpoint,
                                        endpointId,
                                        admitted,
                                        loadStatus,
                                        endpoint.optInt("active_sessions", 0),
                                        endpoint.optInt("active_streams", 0),
                                        0L,
                                        endpoint.optInt("effective_max_active_sessions", 0),
                                        endpoint.optInt("max_streams_per_session", 0),
                                        endpoint.has("cpu_usage_percent")
                                                ? endpoint.optDouble("cpu_usage_percent", -1.0) : -1.0,
                                        endpoint.has("memory_usage_percent")
                                                ? endpoint.optDouble("memory_usage_percent", -1.0) : -1.0,
                                        computedLoad,
                                        result.averageLatencyMillis,
                                        result.p95LatencyMillis,
                                        result.lossPercent,
                                        result.successCount,
                                        result.attemptCount);
                            }
                        });
                futures.add(probe);
            }
            // Futures were added in toProbe order, so index i maps a failed or timed-out future
            // back to its endpoint. Each wait is up to 2 seconds in sequence, so the total wait
            // can exceed 2 seconds.
            for (int i = 0; i < futures.size(); i++) {
                try {
                    candidates.add(futures.get(i).get(2L, TimeUnit.SECONDS));
                } catch (Exception ignored) {
                    unmeasured.add(toProbe.get(i));
                }
            }
        } finally {
            // shutdownNow interrupts probes still running after their wait expired, so they do not
            // keep threads alive after ranking.
            executor.shutdownNow();
        }
        if (candidates.isEmpty()) {
            return endpoints;
        }

        JSONArray ranked = new JSONArray();
        List<NodeSelector.Candidate> remaining = new ArrayList<>(candidates);
        while (!remaining.isEmpty()) {
            NodeSelector.Candidate selected = NodeSelector.select(remaining);
            if (selected == null) {
                break;
            }
            ranked.put(selected.handle);
            remaining.remove(selected);
        }
        for (NodeSelector.Candidate candidate : remaining) {
            ranked.put(candidate.handle);
        }
        for (JSONObject endpoint : unmeasured) {
            ranked.put(endpoint);
        }
        return ranked;
    }

    private static final class ProbeResult {
        final long averageLatencyMillis;
        final long p95LatencyMillis;
        final double lossPercent;
        final int successCount;
        final int attemptCount;

        ProbeResult(long averageLatencyMillis, long p95LatencyMillis,
                    double lossPercent, int successCount, int attemptCount) {
            this.averageLatencyMillis = averageLatencyMillis;
            this.p95LatencyMillis = p95LatencyMillis;
            this.lossPercent = lossPercent;
            this.successCount = successCount;
            this.attemptCount = attemptCount;
        }
    }

    /**
     * Makes two attempts. Each resolves the host on the network and tries the addresses in order
     * with a 700 ms connect timeout, stopping at the first success, so the elapsed time includes
     * DNS and any failed addresses. A null network makes every attempt fail.
     */
    private static ProbeResult probeLatency(Network network, String host, int port) {
        int successes = 0;
        long totalMillis = 0L;
        List<Long> samples = new ArrayList<>();
        for (int attempt = 0; attempt < 2; attempt++) {
            long started = System.nanoTime();
            boolean connected = false;
            try {
                if (network == null) {
                    throw new IllegalStateException("physical network unavailable");
                }
                for (InetAddress address : network.getAllByName(host)) {
                    try (Socket socket = network.getSocketFactory().createSocket()) {
                        socket.connect(new InetSocketAddress(address, port), 700);
                        connected = true;
                        break;
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
            if (!connected) {
                continue;
            }
            // Each successful sample is at least 1 ms, so a very fast connect still counts as a
            // positive latency.
            long elapsed = Math.max(1L, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
            successes++;
            totalMillis += elapsed;
            samples.add(elapsed);
        }
        // The average is -1 when nothing connected. Loss is 50 percent per failed attempt: 0
        // successes give 100, 1 gives 50, 2 gives 0.
        long average = successes == 0 ? -1L : Math.round((double) totalMillis / successes);
        long p95 = Percentiles.percentile(samples, 95);
        double loss = (2 - successes) * 100.0 / 2.0;
        return new ProbeResult(average, p95, loss, successes, 2);
    }

    /**
     * A null stream yields an empty string. Otherwise the stream is read to the end, closed, and
     * decoded as UTF-8.
     */
    private static String readFully(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try (InputStream input = stream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * After trimming and lowercasing, the name must be at most 253 characters and end in
     * ".invalid." with the trailing dot. It must contain no whitespace, asterisk, question mark or
     * slash of either kind, and each label must be 1 to 63 characters of a-z, 0-9 or a hyphen,
     * without a hyphen at either end. "Probe.INVALID." passes; "probe.invalid" and "invalid."
     * fail.
     */
    private static boolean isReservedInvalidName(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()
                || normalized.length() > 253
                || !normalized.endsWith(".invalid.")
                || normalized.matches(".*[\\r\\n\\t *?\\\\/].*")) {
            return false;
        }
        // The final dot is dropped before splitting, so only interior empty labels, as in
        // "a..invalid.", are found and rejected.
        for (String label : normalized.substring(0, normalized.length() - 1).split("\\.")) {
            if (label.isEmpty() || label.length() > 63 || label.startsWith("-") || label.endsWith("-")) {
                return false;
            }
            for (int index = 0; index < label.length(); index++) {
                char character = label.charAt(index);
                if ((character < 'a' || character > 'z') && (character < '0' || character > '9')
                        && character != '-') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The mode must be exactly "full_tunnel" or "dns_split", case-sensitive. Full tunnel needs
     * nothing more, while dns_split also needs that exact fake IPv4 CIDR string, a non-empty
     * policy revision and a valid reserved probe name.
     */
    private static void validateRouting(String mode, String fakeIpv4Cidr, String policyRevision, String probeName) {
        if (!"full_tunnel".equals(mode) && !"dns_split".equals(mode)) {
            throw new IllegalStateException("WireGuard routing_mode is invalid");
        }
        if ("dns_split".equals(mode)
                && (!"198.18.0.0/15".equals(fakeIpv4Cidr) || policyRevision.isEmpty())) {
            throw new IllegalStateException("WireGuard dns_split bootstrap is incomplete");
        }
        if ("dns_split".equals(mode) && !isReservedInvalidName(probeName)) {
            throw new IllegalStateException("WireGuard dns_split requires a reserved .invalid. dns_split_probe_name");
        }
    }

    /**
     * Each candidate must repeat the primary's client and DNS addresses and pass the routing rules
     * on its own. Its mode, fake IPv4 CIDR, policy revision and probe name must equal the
     * primary's. The fake IPv6 CIDR is not compared, and allowed_ips only has to be non-empty, not
     * identical.
     */
    private static void validateCandidate(JSONObject candidate, String clientIpv4, String dnsIpv4,
                                          String routingMode, String fakeIpv4Cidr,
                                          String dnsPolicyRevision, String dnsProbeName) {
        if (!clientIpv4.equals(requireString(candidate, "client_ipv4"))
                || !dnsIpv4.equals(requireString(candidate, "dns_ipv4"))) {
            throw new IllegalStateException("WireGuard candidate address differs from primary");
        }
        String candidateRoutingMode = candidate.optString("routing_mode", "full_tunnel").trim();
        String candidateFakeIpv4Cidr = candidate.optString("fake_ipv4_cidr", "").trim();
        String candidateDnsPolicyRevision =
                candidate.optString("dns_policy_revision", "").trim();
        String candidateDnsProbeName =
                candidate.optString("dns_split_probe_name", "").trim();
        validateRouting(
                candidateRoutingMode,
                candidateFakeIpv4Cidr,
                candidateDnsPolicyRevision,
                candidateDnsProbeName);
        if (!routingMode.equals(candidateRoutingMode)
                || !fakeIpv4Cidr.equals(candidateFakeIpv4Cidr)
                || !dnsPolicyRevision.equals(candidateDnsPolicyRevision)
                || !dnsProbeName.equals(candidateDnsProbeName)) {
            throw new IllegalStateException("WireGuard candidate policy differs from primary");
        }
        JSONArray allowedIps = candidate.optJSONArray("allowed_ips");
        if (allowedIps == null || allowedIps.length() == 0) {
            throw new IllegalStateException("WireGuard candidate allowed_ips is missing");
        }
    }
}
