/*
 * Holds a scope mode, a required PackagePolicy and, for the allowlist mode only, a list of
 * selected package names. The three static factories are the only way to build one, and fromJson
 * parses a "traffic_scope" object, builds the policy from its version and package list, then
 * dispatches on the mode string to one of those factories. The selected list is deduplicated in
 * first-seen order and exposed unmodifiable, while getPackages and getPolicyVersion read through
 * to the policy.
 */
package com.cyrizo.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrafficScope {
  public enum ScopeMode {
    HOST_APP_ONLY,
    ALLOWLIST,
    ALL_APPS
  }

  private final ScopeMode mode;
  private final PackagePolicy policy;
  private final List<String> selectedPackages;

  /**
   * Only the factories call this, and each passes a non-null mode and a list no caller holds, so
   * wrapping without copying keeps the list fixed.
   */
  private TrafficScope(ScopeMode mode, PackagePolicy policy, List<String> selectedPackages) {
    if (policy == null) {
      throw new IllegalArgumentException("VPN_APP_SCOPE_INVALID: global policy is required");
    }
    this.mode = mode;
    this.policy = policy;
    this.selectedPackages = Collections.unmodifiableList(selectedPackages);
  }

  public static TrafficScope hostAppOnly(PackagePolicy policy) {
    return new TrafficScope(ScopeMode.HOST_APP_ONLY, policy, Collections.emptyList());
  }

  /**
   * A null array gives an empty selection, but a null or whitespace-only element throws before
   * validation. The set keeps the first occurrence of each validated name, so "a", "b", "a" yields
   * [a, b].
   */
  public static TrafficScope allowlist(PackagePolicy policy, String... packageNames) {
    final LinkedHashSet<String> set = new LinkedHashSet<>();
    if (packageNames != null) {
      for (final String packageName : packageNames) {
        if (packageName == null || packageName.trim().isEmpty()) {
          throw new IllegalArgumentException("VPN_APP_SCOPE_INVALID: selected package is blank");
        }
        set.add(PackagePolicy.validatePackage(packageName));
      }
    }
    // An empty selection is accepted as is.
    return new TrafficScope(ScopeMode.ALLOWLIST, policy, new ArrayList<>(set));
  }

  public static TrafficScope allApps(PackagePolicy policy) {
    return new TrafficScope(ScopeMode.ALL_APPS, policy, Collections.emptyList());
  }

  public ScopeMode getMode() {
    return mode;
  }

  public List<String> getSelectedPackages() {
    return selectedPackages;
  }

  /**
   * These are the policy's packages, not the allowlist selection; use getSelectedPackages for
   * that.
   */
  public List<String> getPackages() {
    return policy.getPackages();
  }

  public long getPolicyVersion() {
    return policy.getVersion();
  }

  /**
   * A missing "traffic_scope" throws IllegalArgumentException, while a missing mode, policy,
   * packages or version throws JSONException from the getters. The policy is built before the mode
   * is checked, so a bad policy fails even when the mode is unsupported.
   */
  static TrafficScope fromJson(JSONObject root) throws JSONException {
    if (!root.has("traffic_scope")) {
      throw new IllegalArgumentException("VPN_APP_SCOPE_INVALID: traffic scope is required");
    }
    final JSONObject scope = root.getJSONObject("traffic_scope");
    final String mode = scope.getString("mode");
    final JSONObject policyJson = scope.getJSONObject("policy");
    final JSONArray packagesJson = policyJson.getJSONArray("packages");
    final String[] packages = new String[packagesJson.length()];
    for (int i = 0; i < packages.length; i++) {
      packages[i] = packagesJson.getString(i);
    }
    final PackagePolicy policy = PackagePolicy.of(policyJson.getLong("version"), packages);
    // Mode strings match case-sensitively, so "ALLOWLIST" is rejected as unsupported.
    if ("host_app_only".equals(mode)) {
      return hostAppOnly(policy);
    }
    if ("all_apps".equals(mode)) {
      return allApps(policy);
    }
    if (!"allowlist".equals(mode)) {
      throw new IllegalArgumentException("VPN_APP_SCOPE_INVALID: unsupported Android scope mode");
    }
    // A missing or non-array "selected_packages" gives an empty allowlist; the other modes never
    // read this key.
    final JSONArray selectedJson = scope.optJSONArray("selected_packages");
    final String[] selected = new String[selectedJson == null ? 0 : selectedJson.length()];
    for (int i = 0; i < selected.length; i++) {
      selected[i] = selectedJson.getString(i);
    }
    return allowlist(policy, selected);
  }
}
