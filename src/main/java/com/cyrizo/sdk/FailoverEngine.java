/*
 * Decides, one connection status at a time, whether the caller should switch to another node,
 * refresh authorization, or do nothing. Callers report network changes to onNetworkChanged and
 * statuses to onStatus. Any answer other than NONE marks an attempt in flight, which blocks
 * further actions until recordResult, clearInFlight, a reset or a new network generation clears
 * it. Failed nodes get a timed cooldown that availableNodes skips, and selectNode chooses among
 * probed candidates through NodeSelector.
 */
package com.cyrizo.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.cyrizo.sdk.VpnConfig.FailoverConfig;
import com.cyrizo.sdk.VpnConfig.FailoverNode;

import org.json.JSONException;
import org.json.JSONObject;

final class FailoverEngine {
  enum FailoverAction {
    NONE,
    BEGIN_FAILOVER,
    REFRESH_AUTHORIZATION,
  }

  private final FailoverConfig policy;
  // Node id -> time in millis when its cooldown ends.
  private final Map<String, Long> coolingNodes = new HashMap<>();

  /**
   * Start of the current reconnect. It is set on the first RECONNECTING after a clear, so the
   * grace period counts from the start of the outage; null means no reconnect is being timed.
   */
  private Long reconnectStartMillis;
  private int attempts;
  private boolean inFlight;
  /**
   * Starts false, so no action is returned until onNetworkChanged reports the network available.
   */
  private boolean networkAvailable;
  private boolean authorizationRefreshAttempted;
  private long networkGeneration;

  FailoverEngine(FailoverConfig policy) {
    if (policy == null) throw new IllegalArgumentException("policy is required");
    this.policy = policy;
  }

  /**
   * Keeps snapshot order while dropping nulls, the current node, cooling nodes, and any repeated
   * id after its first entry. snapshot must not be null.
   */
  List<FailoverNode> availableNodes(String currentNodeId, List<FailoverNode> snapshot, long nowMillis) {
    expireCooldowns(nowMillis);
    Set<String> seen = new HashSet<>();
    List<FailoverNode> result = new ArrayList<>();
    for (FailoverNode node : snapshot) {
      if (node == null || node.getId().equals(currentNodeId) || coolingNodes.containsKey(node.getId())) continue;
      if (seen.add(node.getId())) result.add(node);
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * Availability always updates. Only a new generation also clears attempts, cooldowns, the
   * refresh flag and the in-flight mark, so failures on the old network do not count on the new
   * one.
   */
  void onNetworkChanged(boolean available, boolean generationChanged) {
    networkAvailable = available;
    if (!generationChanged) return;
    networkGeneration++;
    coolingNodes.clear();
    attempts = 0;
    authorizationRefreshAttempted = false;
    inFlight = false;
    reconnectStartMillis = null;
  }

  FailoverAction onStatus(VpnStatus status, long nowMillis) {
    expireCooldowns(nowMillis);
    // Node-level errors never lead to failover. In ERROR or RECONNECTING they yield at most one
    // authorization refresh and leave the reconnect timer untouched.
    if ((status.getState() == VpnStatus.ConnectionState.ERROR || status.getState() == VpnStatus.ConnectionState.RECONNECTING)
        && isNodeLevelError(status.getLastErrorCode())) {
      return decideAuthorizationRefresh();
    }
    switch (status.getState()) {
      case CONNECTED:
        reconnectStartMillis = null; attempts = 0; inFlight = false; coolingNodes.clear(); authorizationRefreshAttempted = false; return FailoverAction.NONE;
      case ERROR:
        reconnectStartMillis = null; return decideFailover(status.getLastErrorCode());
      case RECONNECTING:
        if (reconnectStartMillis == null) reconnectStartMillis = nowMillis;
        // Example: with a grace of 10 s and the first RECONNECTING at 1000 ms, a status at 5000 ms
        // gives 4000 < 10000 and returns NONE; a status at 12000 ms gives 11000 >= 10000 and
        // reaches decideFailover.
        return nowMillis - reconnectStartMillis < policy.getReconnectGraceSec() * 1000L ? FailoverAction.NONE : decideFailover(status.getLastErrorCode());
      case DISCONNECTED:
        reset(); return FailoverAction.NONE;
      default: return FailoverAction.NONE;
    }
  }

  private FailoverAction decideAuthorizationRefresh() {
    // The flag is set before returning, so only one refresh is allowed per reset or network
    // generation.
    if (!networkAvailable || inFlight || authorizationRefreshAttempted) return FailoverAction.NONE;
    authorizationRefreshAttempted = true;
    inFlight = true;
    return FailoverAction.REFRESH_AUTHORIZATION;
  }

  /**
   * Always ends the in-flight attempt. A failure puts a non-empty nodeId on cooldown: with a 30 s
   * cooldown, a failure at 1000 ms lasts until 31000 ms. A repeated failure overwrites the end
   * time.
   */
  void recordResult(String nodeId, boolean success, long nowMillis) {
    inFlight = false;
    if (success) {
      reset(); return;
    }
    if (nodeId != null && !nodeId.isEmpty()) coolingNodes.put(nodeId, nowMillis + policy.getNodeCooldownSec() * 1000L);
  }

  void clearInFlight() { inFlight = false; }

  boolean isInFlight() { return inFlight; }

  String describe() {
    return "engine{enabled=" + policy.isEnabled() + ",network=" + networkAvailable
        + ",inFlight=" + inFlight
        + ",attempts=" + attempts + "/" + policy.getMaxSwitchAttempts()
        + ",networkGeneration=" + networkGeneration
        + ",coolingNodes=" + coolingNodes.size()
        + ",authorizationRefreshAttempted=" + authorizationRefreshAttempted + "}";
  }

  private FailoverAction decideFailover(String errorCode) {
    if (!policy.isEnabled()) return FailoverAction.NONE;
    if (!networkAvailable || inFlight || attempts >= policy.getMaxSwitchAttempts() || !isRetryableError(errorCode)) {
      return FailoverAction.NONE;
    }
    inFlight = true;
    // Counted only when a failover is granted, so refused decisions use up no attempts.
    attempts++;
    return FailoverAction.BEGIN_FAILOVER;
  }

  static boolean isRetryableError(String errorCode) {
    // Null counts as UNKNOWN, which is retryable. Blocking words are checked first, so a code such
    // as TOKEN_TIMEOUT is not retried even though it contains TIMEOUT.
    String upper = errorCode == null ? "UNKNOWN" : errorCode.toUpperCase(Locale.US);
    if (upper.contains("UNAUTHORIZED") || upper.contains("TOKEN") || upper.contains("QUOTA")
        || upper.contains("TUN") || upper.contains("ROUTE") || upper.contains("PERMISSION")) {
      return false;
    }
    return "UNKNOWN".equals(upper) || upper.contains("DIAL") || upper.contains("DNS")
        || upper.contains("NETWORK") || upper.contains("TIMEOUT") || upper.contains("CONNECTION")
        || upper.contains("TLS") || upper.contains("SMUX") || upper.contains("AUTH_FAILED");
  }

  static boolean isNodeLevelError(String errorCode) {
    String upper = errorCode == null ? "" : errorCode.toUpperCase(Locale.US);
    return upper.contains("NODE_ACCESS_REVOKED") || upper.contains("NODE_LEVEL")
        || upper.contains("NODE_NOT_AUTHORIZED");
  }

  /**
   * Returns the config text with its top-level node replaced. Throws JSONException if configJson
   * is not a JSON object.
   */
  static String withNode(String configJson, FailoverNode node) throws JSONException {
    JSONObject object = new JSONObject(configJson);
    object.put("node", node.toJson());
    return object.toString();
  }

  static final class Candidate {
    final FailoverNode node;
    final int successCount;
    final double lossPercent;
    final long averageLatencyMillis;
    final long p95LatencyMillis;
    final int attemptCount;
    Candidate(FailoverNode node, int successCount, double lossPercent, long averageLatencyMillis, long p95LatencyMillis, int attemptCount) {
      this.node = node;
      this.successCount = successCount;
      this.lossPercent = lossPercent;
      this.averageLatencyMillis = averageLatencyMillis;
      this.p95LatencyMillis = p95LatencyMillis;
      this.attemptCount = attemptCount;
    }
  }

  /**
   * Returns null for a null or empty list. Otherwise it skips null entries, wraps each remaining
   * one in a NodeSelector candidate whose handle is the original, and casts the pick back through
   * that handle.
   */
  static Candidate selectNode(List<Candidate> candidates) {
    if (candidates == null || candidates.isEmpty()) return null;
    List<NodeSelector.Candidate> selectorCandidates = new ArrayList<>();
    for (Candidate candidate : candidates) {
      if (candidate == null || candidate.node == null) continue;
      FailoverNode node = candidate.node;
      selectorCandidates.add(new NodeSelector.Candidate(candidate, node.getId(), node.isSelectable(),
          node.getLoadStatus(), node.getActiveSessions(), node.getActiveStreams(),
          node.getCurrentUserCount(), node.getEffectiveMaxActiveSessions(),
          node.getMaxStreamsPerSession(), node.getCpuUsagePercent(),
          node.getMemoryUsagePercent(), node.getLoadPercent(), candidate.averageLatencyMillis,
          candidate.p95LatencyMillis, candidate.lossPercent, candidate.successCount,
          candidate.attemptCount, node.isSessionHandoffSupported()));
    }
    NodeSelector.Candidate selected = NodeSelector.selectWithFallback(selectorCandidates, true);
    return selected == null ? null : (Candidate) selected.handle;
  }

  private void reset() {
    reconnectStartMillis = null; attempts = 0; inFlight = false; coolingNodes.clear(); authorizationRefreshAttempted = false;
  }

  private void expireCooldowns(long nowMillis) {
    List<String> expired = new ArrayList<>();
    // Expired ids are collected first because removing entries while iterating entrySet throws
    // ConcurrentModificationException. An end time equal to nowMillis counts as expired.
    for (Map.Entry<String, Long> cooling : coolingNodes.entrySet()) if (cooling.getValue() <= nowMillis) expired.add(cooling.getKey());
    for (String nodeId : expired) coolingNodes.remove(nodeId);
  }
}
