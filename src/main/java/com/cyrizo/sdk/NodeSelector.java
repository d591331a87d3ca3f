package com.cyrizo.sdk;

import java.util.List;

/**
 * Chooses one node from a raw list of Candidate objects by weighted score, breaking near-ties with
 * compareCandidates. Returns null when nothing is usable.
 */
abstract class NodeSelector {
  static final class Candidate {
    final Object handle;
    final String nodeId;
    final boolean available;
    final String coverage;
    final int rank;
    final int activeCount;
    final long timestamp;
    final int weight;
    final int slots;
    final double loadPercent;
    final double lossPercent;
    final int quality;
    final long fallbackAge;
    final long ageSeconds;
    final double errorRate;
    final int successes;
    final int attempts;
    final boolean verified;

    Candidate(Object handle, String nodeId, boolean available, String coverage,
              int rank, int activeCount, long timestamp,
              int weight, int slots, double loadPercent, double lossPercent, int quality,
              long fallbackAge, long ageSeconds, double errorRate,
              int successes, int attempts) {
      this(handle, nodeId, available, coverage, rank, activeCount, timestamp, weight, slots,
          loadPercent, lossPercent, quality, fallbackAge, ageSeconds, errorRate, successes, attempts,
          false);
    }

    Candidate(Object handle, String nodeId, boolean available, String coverage,
              int rank, int activeCount, long timestamp,
              int weight, int slots, double loadPercent, double lossPercent, int quality,
              long fallbackAge, long ageSeconds, double errorRate,
              int successes, int attempts, boolean verified) {
      this.handle = handle;
      this.nodeId = nodeId;
      this.available = available;
      // A null coverage becomes "" so the "full" check in isUsable never sees null. The counts
      // below are floored at 0.
      this.coverage = coverage == null ? "" : coverage;
      this.rank = Math.max(0, rank);
      this.activeCount = Math.max(0, activeCount);
      this.timestamp = Math.max(0L, timestamp);
      this.weight = Math.max(0, weight);
      this.slots = Math.max(0, slots);
      this.loadPercent = loadPercent;
      this.lossPercent = lossPercent;
      this.quality = quality;
      this.fallbackAge = fallbackAge;
      this.ageSeconds = ageSeconds;
      this.errorRate = errorRate;
      this.successes = Math.max(0, successes);
      this.attempts = Math.max(0, attempts);
      this.verified = verified;
    }
  }

  static Candidate select(List candidates) {
    return selectWithFallback(candidates, false);
  }


  /**
   * With preferVerified, only verified candidates are tried first. If none is usable, the search
   * repeats over all usable candidates.
   */
  static Candidate selectWithFallback(List candidates, boolean preferVerified) {
    Candidate selected = selectBest(candidates, preferVerified);
    if (selected == null && preferVerified) {
      selected = selectBest(candidates, false);
    }
    return selected;
  }

  private static Candidate selectBest(List candidates, boolean preferVerified) {
    if (candidates == null || candidates.isEmpty()) {
      return null;
    }
    Candidate selected = null;
    double bestScore = -1d;
    for (final Object value : candidates) {
      // Every non-null element must be a Candidate, or the cast throws. Null elements pass the
      // cast and are then dropped by isUsable.
      final Candidate candidate = (Candidate) value;
      if (!isUsable(candidate, preferVerified)) {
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

  private static boolean isUsable(Candidate candidate, boolean preferVerified) {
    // A candidate is usable only if it has a handle, a non-empty nodeId, is available, has a
    // coverage other than "full" (any case), is verified when that is required, and has at least
    // one success.
    return candidate != null
        && candidate.handle != null
        && candidate.nodeId != null
        && !candidate.nodeId.isEmpty()
        && candidate.available
        && !"full".equalsIgnoreCase(candidate.coverage)
        && (!preferVerified || candidate.verified)
        && candidate.successes > 0;
  }

  /**
   * Reliability is weighted 0.65 and runtime 0.35. For example, 9 of 10 successes (90), age 440
   * (freshness 50) and errorRate 10 give 22.5 + 27.5 + 18 = 68 reliability.
   */
  private static double computeScore(Candidate candidate) {
    final double successRate = candidate.attempts <= 0
        ? 0d : clamp((double) candidate.successes * 100d / candidate.attempts);
    // A non-positive ageSeconds falls back to fallbackAge. compareCandidates uses the same rule.
    final long age = candidate.ageSeconds > 0L ? candidate.ageSeconds : candidate.fallbackAge;
    final double reliability = successRate * 0.25d
        + freshnessScore(age) * 0.55d
        + (100d - clamp(candidate.errorRate)) * 0.20d;
    final double quality = percentScore(candidate.quality);
    final long capacity = totalCapacity(candidate);
    final double runtime = quality * 0.45d
        + countShareScore(candidate.rank, candidate.weight) * 0.20d
        + byteShareScore(candidate.activeCount, capacity) * 0.10d
        + 5d
        + percentScore(candidate.loadPercent) * 0.075d
        + percentScore(candidate.lossPercent) * 0.075d;
    return reliability * 0.65d + runtime * 0.35d;
  }

  /**
   * Returns -1 when slots or weight is 0, which byteShareScore treats as neutral. The product is
   * capped at Long.MAX_VALUE instead of overflowing.
   */
  private static long totalCapacity(Candidate candidate) {
    if (candidate.slots <= 0 || candidate.weight <= 0) {
      return -1L;
    }
    final long weight = candidate.weight;
    if (candidate.slots > Long.MAX_VALUE / weight) {
      return Long.MAX_VALUE;
    }
    return (long) candidate.slots * weight;
  }

  /**
   * A negative result prefers a. The keys are age, errorRate, clamped quality, rank, then nodeId,
   * each ascending, so distinct ids never tie.
   */
  private static int compareCandidates(Candidate a, Candidate b) {
    final long aAge = a.ageSeconds > 0L ? a.ageSeconds : a.fallbackAge;
    final long bAge = b.ageSeconds > 0L ? b.ageSeconds : b.fallbackAge;
    final int age = Long.compare(aAge, bAge);
    if (age != 0) {
      return age;
    }
    final int error = Double.compare(a.errorRate, b.errorRate);
    if (error != 0) {
      return error;
    }
    final int quality = Integer.compare(toScore(a.quality), toScore(b.quality));
    if (quality != 0) {
      return quality;
    }
    final int rank = Integer.compare(a.rank, b.rank);
    if (rank != 0) {
      return rank;
    }
    return a.nodeId.compareTo(b.nodeId);
  }

  /**
   * Ages 1 to 80 score 100, falling linearly to 0 at 800. For example, age 440 gives 360 * 100 /
   * 720 = 50. A non-positive age scores 0.
   */
  private static double freshnessScore(long ageSeconds) {
    if (ageSeconds <= 0L) {
      return 0d;
    }
    if (ageSeconds <= 80L) {
      return 100d;
    }
    if (ageSeconds >= 800L) {
      return 0d;
    }
    return (800d - ageSeconds) * 100d / 720d;
  }

  /**
   * A larger share scores lower. For example, 25 of 100 gives 75. A non-positive maximum gives a
   * neutral 50.
   */
  private static double byteShareScore(long value, long maxValue) {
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
