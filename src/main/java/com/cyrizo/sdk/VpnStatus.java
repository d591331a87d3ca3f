/*
 * Immutable snapshot of a connection status, built mostly by fromJson from native status JSON and
 * otherwise by errorStatus, serviceFailure, unavailable or terminalFrom for synthetic failures.
 * The raw JSON travels with the typed fields in statusJson: fromJson re-serializes it after
 * inferring a backend, and withTrafficScope writes its five keys into both the JSON and the
 * fields. withRecovery and withTrafficScope return new copies rather than changing this one. Every
 * construction path yields a non-null state, recovery action and status JSON.
 */
package com.cyrizo.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public final class VpnStatus {
  public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    ERROR,
    UNKNOWN
  }

  public enum RecoveryAction {
    NONE,
    SAME_NODE_RETRY,
    PROBING,
    REFRESHING_NODES,
    SWITCHING_NODE,
    TERMINAL,
    USER_STOPPED
  }

  /**
   * Never null; fromJson maps a missing or unrecognized state name to UNKNOWN.
   */
  private final ConnectionState state;
  private final long uptimeSec;
  private final String nodeId;
  private final String nodeName;
  private final long txBytes;
  private final long rxBytes;
  private final long tunnelTxBytes;
  private final long tunnelRxBytes;
  private final long directTxBytes;
  private final long directRxBytes;
  private final String lastError;
  private final String lastErrorCode;
  private final RecoveryAction recoveryAction;
  /**
   * Usually JSON that agrees with the typed fields, but unavailable stores the input as given, so
   * it can be unparseable text or "" for a null input.
   */
  private final String statusJson;
  private final String trafficScope;
  private final String trafficScopeSource;
  /**
   * Copied as given by fromJson; only withTrafficScope floors this and the policy version at 0.
   */
  private final int matchedAppCount;
  private final long trafficScopePolicyVersion;
  private final String vpnRoutingMethod;

  // Active upstream backend details from the native status; null when the status omits them.
  private final String backendActive;
  private final String backendActiveUnderlay;
  private final String backendActiveEndpoint;
  private final String backendActiveRoutingMode;

  /**
   * Leaves all four backend fields null; errorStatus and unavailable use this form.
   */
  private VpnStatus(
      ConnectionState state,
      long uptimeSec,
      String nodeId,
      String nodeName,
      long txBytes,
      long rxBytes,
      long tunnelTxBytes,
      long tunnelRxBytes,
      long directTxBytes,
      long directRxBytes,
      String lastError,
      String lastErrorCode,
      RecoveryAction recoveryAction,
      String statusJson,
      String trafficScope,
      String trafficScopeSource,
      int matchedAppCount,
      long trafficScopePolicyVersion,
      String vpnRoutingMethod) {
    this(state, uptimeSec, nodeId, nodeName, txBytes, rxBytes, tunnelTxBytes, tunnelRxBytes,
        directTxBytes, directRxBytes, lastError, lastErrorCode, recoveryAction, statusJson, trafficScope,
        trafficScopeSource, matchedAppCount, trafficScopePolicyVersion, vpnRoutingMethod,
        null, null, null, null);
  }

  private VpnStatus(
      ConnectionState state,
      long uptimeSec,
      String nodeId,
      String nodeName,
      long txBytes,
      long rxBytes,
      long tunnelTxBytes,
      long tunnelRxBytes,
      long directTxBytes,
      long directRxBytes,
      String lastError,
      String lastErrorCode,
      RecoveryAction recoveryAction,
      String statusJson,
      String trafficScope,
      String trafficScopeSource,
      int matchedAppCount,
      long trafficScopePolicyVersion,
      String vpnRoutingMethod,
      String backendActive,
      String backendActiveUnderlay,
      String backendActiveEndpoint,
      String backendActiveRoutingMode) {
    this.state = state;
    this.uptimeSec = uptimeSec;
    this.nodeId = nodeId;
    this.nodeName = nodeName;
    this.txBytes = txBytes;
    this.rxBytes = rxBytes;
    this.tunnelTxBytes = tunnelTxBytes;
    this.tunnelRxBytes = tunnelRxBytes;
    this.directTxBytes = directTxBytes;
    this.directRxBytes = directRxBytes;
    this.lastError = lastError;
    this.lastErrorCode = lastErrorCode;
    // Defaulting here means withRecovery(null) yields NONE and getRecoveryAction never returns
    // null.
    this.recoveryAction = recoveryAction == null ? RecoveryAction.NONE : recoveryAction;
    this.statusJson = statusJson;
    this.trafficScope = trafficScope;
    this.trafficScopeSource = trafficScopeSource;
    this.matchedAppCount = matchedAppCount;
    this.trafficScopePolicyVersion = trafficScopePolicyVersion;
    this.vpnRoutingMethod = vpnRoutingMethod;
    this.backendActive = backendActive;
    this.backendActiveUnderlay = backendActiveUnderlay;
    this.backendActiveEndpoint = backendActiveEndpoint;
    this.backendActiveRoutingMode = backendActiveRoutingMode;
  }

  /**
   * Missing error text or code gets a fixed default. Without usable JSON the result comes from
   * errorStatus, which drops node, counters and scope data; otherwise every field is copied with
   * state forced to ERROR and action to TERMINAL, while the JSON text is passed through unchanged.
   */
  static VpnStatus terminalFrom(VpnStatus nativeStatus) {
    final String error = nativeStatus == null || nativeStatus.getLastError() == null
        ? "native runtime entered ERROR state" : nativeStatus.getLastError();
    final String code = nativeStatus == null || nativeStatus.getLastErrorCode() == null
        ? "NATIVE_RUNTIME_ERROR" : nativeStatus.getLastErrorCode();
    final String statusJson = nativeStatus == null ? null : nativeStatus.getStatusJson();
    // nativeStatus is non-null past this check, since a null status leaves statusJson null.
    if (statusJson == null || statusJson.trim().isEmpty()) {
      return errorStatus(error, code);
    }
    return new VpnStatus(
        ConnectionState.ERROR,
        nativeStatus.getUptimeSec(),
        nativeStatus.getNodeId(),
        nativeStatus.getNodeName(),
        nativeStatus.getTxBytes(),
        nativeStatus.getRxBytes(),
        nativeStatus.getTunnelTxBytes(),
        nativeStatus.getTunnelRxBytes(),
        nativeStatus.getDirectTxBytes(),
        nativeStatus.getDirectRxBytes(),
        error,
        code,
        RecoveryAction.TERMINAL,
        statusJson,
        nativeStatus.getTrafficScope(),
        nativeStatus.getTrafficScopeSource(),
        nativeStatus.getMatchedAppCount(),
        nativeStatus.getTrafficScopePolicyVersion(),
        nativeStatus.getVpnRoutingMethod(),
        nativeStatus.getBackendActive(),
        nativeStatus.getBackendActiveUnderlay(),
        nativeStatus.getBackendActiveEndpoint(),
        nativeStatus.getBackendActiveRoutingMode());
  }

  static VpnStatus serviceFailure(String error) {
    return errorStatus(error, "ANDROID_SERVICE_FAILED");
  }

  /**
   * A null or blank code becomes ANDROID_SERVICE_FAILED. The JSON carries zeroed counters; with
   * org.json, putting a null error omits the "last_error" key.
   */
  static VpnStatus errorStatus(String error, String code) {
    final String resolvedCode = code == null || code.trim().isEmpty()
        ? "ANDROID_SERVICE_FAILED" : code;
    // Stays "{}" if any put throws, so the status JSON is never null.
    String statusJson = "{}";
    try {
      statusJson = new JSONObject()
          .put("state", ConnectionState.ERROR.name())
          .put("uptime_sec", 0)
          .put("tx_bytes", 0)
          .put("rx_bytes", 0)
          .put("tunnel_tx_bytes", 0)
          .put("tunnel_rx_bytes", 0)
          .put("direct_tx_bytes", 0)
          .put("direct_rx_bytes", 0)
          .put("last_error", error)
          .put("last_error_code", resolvedCode)
          .toString();
    } catch (JSONException ignored) {
    }
    // No node, scope or backend data is carried, and the action is TERMINAL.
    return new VpnStatus(
        ConnectionState.ERROR,
        0,
        null,
        null,
        0,
        0,
        0,
        0,
        0,
        0,
        error,
        resolvedCode,
        RecoveryAction.TERMINAL,
        statusJson,
        null,
        null,
        0,
        0L,
        null);
  }

  /**
   * Null or blank input and unparseable JSON both return an unavailable status instead of
   * throwing.
   */
  public static VpnStatus fromJson(String statusJson) {
    if (statusJson == null || statusJson.trim().isEmpty()) {
      return unavailable(statusJson, "empty native status");
    }
    try {
      final JSONObject root = new JSONObject(statusJson);
      // valueOf is case-sensitive, so "connected" and any unknown name both become UNKNOWN;
      // recovery_action below follows the same rule with NONE.
      final String stateName = root.optString("state", "UNKNOWN");
      ConnectionState state;
      try {
        state = ConnectionState.valueOf(stateName);
      } catch (IllegalArgumentException ignored) {
        state = ConnectionState.UNKNOWN;
      }
      RecoveryAction recoveryAction;
      try {
        recoveryAction = RecoveryAction.valueOf(root.optString("recovery_action", "NONE"));
      } catch (IllegalArgumentException ignored) {
        recoveryAction = RecoveryAction.NONE;
      }
      // A connected or reconnecting status with a node but no backend_active key is treated as
      // the security_http backend, with the node as its endpoint. A backend_active the payload
      // carries is never overridden.
      final String node = optStringOrNull(root, "node_id");
      String backendActive = optStringOrNull(root, "backend_active");
      String backendActiveEndpoint = optStringOrNull(root, "backend_active_endpoint");
      // A backend_active key present with a null or empty value blocks the inference even though
      // it reads as null. For {"state":"CONNECTED","node_id":"n1"} the result has backend
      // security_http and endpoint n1, and the JSON gains both keys, replacing any
      // backend_active_endpoint it carried; underlay and routing mode are not inferred.
      if (!root.has("backend_active") && backendActive == null && node != null
          && (state == ConnectionState.CONNECTED || state == ConnectionState.RECONNECTING)) {
        backendActive = "security_http";
        root.put("backend_active", "security_http");
        root.put("backend_active_endpoint", node);
        backendActiveEndpoint = node;
      }
      // Keep the JSON in its normalized form so it matches the typed values.
      statusJson = root.toString();
      // Missing or non-numeric counters read as 0, and missing strings read as null through
      // optStringOrNull.
      return new VpnStatus(
          state,
          root.optLong("uptime_sec", 0),
          node,
          optStringOrNull(root, "node_name"),
          root.optLong("tx_bytes", 0),
          root.optLong("rx_bytes", 0),
          root.optLong("tunnel_tx_bytes", 0),
          root.optLong("tunnel_rx_bytes", 0),
          root.optLong("direct_tx_bytes", 0),
          root.optLong("direct_rx_bytes", 0),
          optStringOrNull(root, "last_error"),
          optStringOrNull(root, "last_error_code"),
          recoveryAction,
          statusJson,
          optStringOrNull(root, "traffic_scope"),
          optStringOrNull(root, "traffic_scope_source"),
          root.optInt("matched_app_count", 0),
          root.optLong("traffic_scope_policy_version", 0),
          optStringOrNull(root, "vpn_routing_method"),
          backendActive,
          optStringOrNull(root, "backend_active_underlay"),
          backendActiveEndpoint,
          optStringOrNull(root, "backend_active_routing_mode"));
    } catch (JSONException ignored) {
      // Parsing fails before statusJson is reassigned, so the unavailable status keeps the
      // original text.
      return unavailable(statusJson, "invalid native status JSON");
    }
  }

  /**
   * Pairs UNKNOWN state with a TERMINAL action and the STATUS_UNAVAILABLE code, putting the reason
   * in lastError.
   */
  private static VpnStatus unavailable(String statusJson, String reason) {
    return new VpnStatus(
        ConnectionState.UNKNOWN,
        0,
        null,
        null,
        0,
        0,
        0,
        0,
        0,
        0,
        reason,
        "STATUS_UNAVAILABLE",
        RecoveryAction.TERMINAL,
        statusJson == null ? "" : statusJson,
        null,
        null,
        0,
        0L,
        null);
  }

  /**
   * A missing key, a JSON null and an empty string all give null; a whitespace-only string is
   * kept, and a non-string value such as the number 5 comes back as its text "5".
   */
  private static String optStringOrNull(JSONObject root, String key) {
    if (!root.has(key) || root.isNull(key)) {
      return null;
    }
    final String value = root.optString(key, null);
    return value == null || value.isEmpty() ? null : value;
  }

  /**
   * Only the action changes; statusJson is reused as is, so any recovery_action inside it keeps
   * its earlier value.
   */
  VpnStatus withRecovery(RecoveryAction action) {
    return new VpnStatus(
        state,
        uptimeSec,
        nodeId,
        nodeName,
        txBytes,
        rxBytes,
        tunnelTxBytes,
        tunnelRxBytes,
        directTxBytes,
        directRxBytes,
        lastError,
        lastErrorCode,
        action,
        statusJson,
        trafficScope,
        trafficScopeSource,
        matchedAppCount,
        trafficScopePolicyVersion,
        vpnRoutingMethod,
        backendActive,
        backendActiveUnderlay,
        backendActiveEndpoint,
        backendActiveRoutingMode);
  }

  /**
   * Parses the current JSON, with blank text treated as "{}", and overwrites the five scope keys.
   * Negative counts and versions are floored at 0 in both the JSON and the fields, so -3 becomes
   * 0. The source argument is stored as trafficScopeSource under "traffic_scope_source".
   */
  VpnStatus withTrafficScope(
      String trafficScope,
      String trafficScopePolicySource,
      int matchedAppCount,
      long trafficScopePolicyVersion,
      String vpnRoutingMethod) {
    try {
      final JSONObject root = new JSONObject(statusJson == null || statusJson.trim().isEmpty()
          ? "{}" : statusJson);
      root.put("traffic_scope", trafficScope);
      root.put("traffic_scope_source", trafficScopePolicySource);
      root.put("matched_app_count", Math.max(0, matchedAppCount));
      root.put("traffic_scope_policy_version", Math.max(0L, trafficScopePolicyVersion));
      root.put("vpn_routing_method", vpnRoutingMethod);
      return new VpnStatus(
          state,
          uptimeSec,
          nodeId,
          nodeName,
          txBytes,
          rxBytes,
          tunnelTxBytes,
          tunnelRxBytes,
          directTxBytes,
          directRxBytes,
          lastError,
          lastErrorCode,
          recoveryAction,
          root.toString(),
          trafficScope,
          trafficScopePolicySource,
          Math.max(0, matchedAppCount),
          Math.max(0L, trafficScopePolicyVersion),
          vpnRoutingMethod,
          backendActive,
          backendActiveUnderlay,
          backendActiveEndpoint,
          backendActiveRoutingMode);
    } catch (JSONException ignored) {
      // Unparseable status JSON, as unavailable can hold, leaves the scope data unapplied and
      // returns this same instance.
      return this;
    }
  }

  /**
   * Never null; UNKNOWN covers unrecognized or unavailable status.
   */
  public ConnectionState getState() {
    return state;
  }

  public long getUptimeSec() {
    return uptimeSec;
  }

  public String getNodeId() {
    return nodeId;
  }

  public String getNodeName() {
    return nodeName;
  }

  public long getTxBytes() {
    return txBytes;
  }

  public long getRxBytes() {
    return rxBytes;
  }

  public long getTunnelTxBytes() {
    return tunnelTxBytes;
  }

  public long getTunnelRxBytes() {
    return tunnelRxBytes;
  }

  public long getDirectTxBytes() {
    return directTxBytes;
  }

  public long getDirectRxBytes() {
    return directRxBytes;
  }

  public String getLastError() {
    return lastError;
  }

  public String getLastErrorCode() {
    return lastErrorCode;
  }

  /**
   * Never null, since the constructor defaults it to NONE.
   */
  public RecoveryAction getRecoveryAction() {
    return recoveryAction;
  }

  /**
   * Never null, but may be "" or unparseable text when the status came from unavailable.
   */
  public String getStatusJson() {
    return statusJson;
  }

  public String getTrafficScope() {
    return trafficScope;
  }

  public String getTrafficScopeSource() {
    return trafficScopeSource;
  }

  /**
   * 0 when the native status omits the count.
   */
  public int getMatchedAppCount() {
    return matchedAppCount;
  }

  public long getTrafficScopePolicyVersion() {
    return trafficScopePolicyVersion;
  }

  public String getVpnRoutingMethod() {
    return vpnRoutingMethod;
  }

  /**
   * Active upstream backend, or {@code null} when the native status JSON omits the field and
   * none is inferred.
   */
  public String getBackendActive() {
    return backendActive;
  }

  /** Active upstream underlay, or {@code null} when the native status JSON omits it. */
  public String getBackendActiveUnderlay() {
    return backendActiveUnderlay;
  }

  /** Active upstream endpoint, or {@code null} when it is neither reported nor inferred. */
  public String getBackendActiveEndpoint() {
    return backendActiveEndpoint;
  }

  /**
   * Active routing mode as reported by the native status, or {@code null} when the native status
   * JSON omits the field.
   */
  public String getBackendActiveRoutingMode() {
    return backendActiveRoutingMode;
  }

}
