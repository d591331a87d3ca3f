/*
 * Computes a nearest-rank percentile over a sorted copy and returns -1 for null or empty input.
 */
package com.cyrizo.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class Percentiles {
  static long percentile(List<Long> values, int percentile) {
    if (values == null || values.isEmpty()) return -1L;
    if (percentile < 1 || percentile > 100) {
      throw new IllegalArgumentException("percentile must be between 1 and 100");
    }
    List<Long> sorted = new ArrayList<>(values);
    Collections.sort(sorted);
    // For 4 values at p95, ceil(3.8) - 1 gives index 3, which is the largest value.
    int index = (int) Math.ceil((percentile * sorted.size()) / 100.0d) - 1;
    index = Math.max(0, Math.min(sorted.size() - 1, index));
    return sorted.get(index);
  }
}
