package com.cyrizo.sdk;

import java.util.List;

/**
 * Chooses one node from a list of Candidate objects by weighted score, breaking near-ties with
 * compareCandidates. Returns null when nothing is usable.
 */
abstract class NodeSelector {
  static final class Candidate {
    final Object handle;
    final String nodeId;
    final boolean available;
    final String loadStatus;
    final int activeSessions;
    final int activeStreams;
    final long currentUserCount;
    final int maxActiveSessions;
    final int maxStreamsPerSession;
    final double cpuUsagePercent;
    final double memoryUsagePercent;
    final int loadPercent;
    final long averageLatencyMillis;
    final long p95LatencyMillis;
    final double lossPercent;
    final int successCount;
    final int attemptCount;
    final boolean sessionHandoffSupported;

    Candidate(Object handle, String nodeId, boolean available, String loadStatus,
              int activeSessions, int activeStreams, long currentUserCount,
              int maxActiveSessions, int maxStreamsPerSession, double cpuUsagePercent,
              double memoryUsagePercent, int loadPercent,
              long averageLatencyMillis, long p95LatencyMillis, double lossPercent,
              int successCount, int attemptCount) {
      this(handle, nodeId, available, loadStatus, activeSessions, activeStreams, currentUserCount,
          maxActiveSessions, maxStreamsPerSession, cpuUsagePercent, memoryUsagePercent, loadPercent,
          averageLatencyMillis, p95LatencyMillis, lossPercent, successCount, attemptCount,
          false);
    }

    Candidate(Object handle, String nodeId, boolean available, String loadStatus,
              int activeSessions, int activeStreams, long currentUserCount,
              int maxActiveSessions, int maxStreamsPerSession, double cpuUsagePercent,
              double memoryUsagePercent, int loadPercent,
              long averageLatencyMillis, long p95LatencyMillis, double lossPercent,
              int successCount, int attemptCount, boolean sessionHandoffSupported) {
      this.handle = handle;
      this.nodeId = nodeId;
      this.available = available;
      // A null load status becomes "" so the "full" check in isUsable never sees null. The counts
      // below are floored at 0.
      this.loadStatus = loadStatus == null ? "" : loadStatus;
      this.activeSessions = Math.max(0, activeSessions);
      this.activeStreams = Math.max(0, activeStreams);
      this.currentUserCount = Math.max(0L, currentUserCount);
      this.maxActiveSessions = Math.max(0, maxActiveSessions);
      this.maxStreamsPerSession = Math.max(0, maxStreamsPerSession);
      this.cpuUsagePercent = cpuUsagePercent;
      this.memoryUsagePercent = memoryUsagePercent;
      this.loadPercent = loadPercent;
      this.averageLatencyMillis = averageLatencyMillis;
      this.p95LatencyMillis = p95LatencyMillis;
      this.lossPercent = lossPercent;
      this.successCount = Math.max(0, successCount);
      this.attemptCount = Math.max(0, attemptCount);
      this.sessionHandoffSupported = sessionHandoffSupported;
    }
  }

  static Candidate select(List<Candidate> candidates) {
    return selectWithFallback(candidates, false);
  }


  /**
   * With preferSessionHandoff, only candidates that support session handoff are tried first. If
   * none is usable, the search repeats over all usable candidates.
   */
  static Candidate selectWithFallback(List<Candidate> candidates, boolean preferSessionHandoff) {
    Candidate selected = selectBest(candidates, preferSessionHandoff);
    if (selected == null && preferSessionHandoff) {
      selected = selectBest(candidates, false);
    }
    return selected;
  }

  private static Candidate selectBest(List<Candidate> candidates, boolean preferSessionHandoff) {
    if (candidates == null || candidates.isEmpty()) {
      return null;
    }
    Candidate selected = null;
    double bestScore = -1d;
    for (final Candidate candidate : candidates) {
      // Null elements are dropped by isUsable.
      if (!isUsable(candidate, preferSessionHandoff)) {
        continue;
      }
      final double score = computeScore(candidate);
      if (selected == null) {
        selected = candidate;
        bestScore = score;
        continue;
      }
      // Scores within 1e-6 of each other count as a tie and fall back to the tie-break order.
      if (score > bestScore + 1e-06
          || (Math.abs(score - bestScore) <= 1e-06 && compareCandidates(candidate, selected) < 0)) {
        selected = candidate;
        bestScore = score;
      }
    }
    return selected;
  }

  private static boolean isUsable(Candidate candidate, boolean preferSessionHandoff) {
    // A candidate is usable only if it has a handle, a non-empty nodeId, is available, has a
    // load status other than "full" (any case), supports session handoff when that is required,
    // and has at least one success.
    return candidate != null
        && candidate.handle != null
        && candidate.nodeId != null
        && !candidate.nodeId.isEmpty()
        && candidate.available
        && !"full".equalsIgnoreCase(candidate.loadStatus)
        && (!preferSessionHandoff || candidate.sessionHandoffSupported)
        && candidate.successCount > 0;
  }

  /**
   * Reliability is weighted 0.65 and runtime 0.35. For example, 9 of 10 successes (90), a latency
   * of 440 ms (latency score 50) and 10% loss give 22.5 + 27.5 + 18 = 68 reliability.
   */
  private static double computeScore(Candidate candidate) {
    final double successRate = candidate.attemptCount <= 0
        ? 0d : clamp(candidate.successCount * 100d / candidate.attemptCount);
    // A non-positive p95 latency falls back to the average latency. compareCandidates uses the
    // same rule.
    final long latency = candidate.p95LatencyMillis > 0L ? candidate.p95LatencyMillis : candidate.averageLatencyMillis;
    final double reliability = successRate * 0.25d
        + latencyScore(latency) * 0.55d
        + (100d - clamp(candidate.lossPercent)) * 0.20d;
    final double load = percentScore(candidate.loadPercent);
    final long capacity = totalCapacity(candidate);
    final double runtime = load * 0.45d
        + countShareScore(candidate.activeSessions, candidate.maxActiveSessions) * 0.20d
        + streamShareScore(candidate.activeStreams, capacity) * 0.10d
        + 5d
        + percentScore(candidate.cpuUsagePercent) * 0.075d
        + percentScore(candidate.memoryUsagePercent) * 0.075d;
    return reliability * 0.65d + runtime * 0.35d;
  }

  /**
   * Returns -1 when maxStreamsPerSession or maxActiveSessions is 0, which streamShareScore treats
   * as neutral. The product is capped at Long.MAX_VALUE instead of overflowing.
   */
  private static long totalCapacity(Candidate candidate) {
    if (candidate.maxStreamsPerSession <= 0 || candidate.maxActiveSessions <= 0) {
      return -1L;
    }
    final long maxActiveSessions = candidate.maxActiveSessions;
    if (candidate.maxStreamsPerSession > Long.MAX_VALUE / maxActiveSessions) {
      return Long.MAX_VALUE;
    }
    return candidate.maxStreamsPerSession * maxActiveSessions;
  }

  /**
   * A negative result prefers a. The keys are latency, loss, clamped load, active sessions, then
   * nodeId, each ascending, so distinct ids never tie.
   */
  private static int compareCandidates(Candidate a, Candidate b) {
    final long aLatency = a.p95LatencyMillis > 0L ? a.p95LatencyMillis : a.averageLatencyMillis;
    final long bLatency = b.p95LatencyMillis > 0L ? b.p95LatencyMillis : b.averageLatencyMillis;
    final int latency = Long.compare(aLatency, bLatency);
    if (latency != 0) {
      return latency;
    }
    final int loss = Double.compare(a.lossPercent, b.lossPercent);
    if (loss != 0) {
      return loss;
    }
    final int load = Integer.compare(toScore(a.loadPercent), toScore(b.loadPercent));
    if (load != 0) {
      return load;
    }
    final int sessions = Integer.compare(a.activeSessions, b.activeSessions);
    if (sessions != 0) {
      return sessions;
    }
    return a.nodeId.compareTo(b.nodeId);
  }

  /**
   * Latencies of 1 to 80 ms score 100, falling linearly to 0 at 800 ms. For example, 440 ms gives
   * 360 * 100 / 720 = 50. A non-positive latency scores 0.
   */
  private static double latencyScore(long latencyMillis) {
    if (latencyMillis <= 0L) {
      return 0d;
    }
    if (latencyMillis <= 80L) {
      return 100d;
    }
    if (latencyMillis >= 800L) {
      return 0d;
    }
    return (800d - latencyMillis) * 100d / 720d;
  }

  /**
   * A larger share scores lower. For example, 25 of 100 gives 75. A non-positive maximum gives a
   * neutral 50.
   */
  private static double streamShareScore(long value, long maxValue) {
    if (maxValue <= 0L) {
      return 50d;
    }
    return 100d - clamp(value * 100d / maxValue);
  }

  /**
   * A negative value means unknown and scores a neutral 50.
   */
  private static double percentScore(double value) {
    if (value < 0d) {
      return 50d;
    }
    return 100d - clamp(value);
  }

  private static double countShareScore(int value, int maxValue) {
    if (maxValue <= 0) {
      return 50d;
    }
    return 100d - clamp(value * 100d / maxValue);
  }

  private static int toScore(int value) {
    return value < 0 ? 50 : (int) clamp(value);
  }

  private static double clamp(double value) {
    return Math.max(0d, Math.min(100d, value));
  }
}
