/*
 * Tests two strings for equality, treating two nulls as equal.
 */
package com.cyrizo.sdk;

abstract class NullSafeStrings {
  static boolean equalsNullSafe(String left, String right) {
    return left == null ? right == null : left.equals(right);
  }
}
