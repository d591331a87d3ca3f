/*
 * Builds one-line summaries of connection status, node lists and configuration JSON, and writes
 * messages to the Android log only while debugging is on. The describe methods only return text,
 * and logDebug drops messages while the flag is off. Status and snapshot ids pass through
 * sanitize. The config summary shows tokens and endpoints only as present or absent.
 */
package com.cyrizo.sdk;

import com.cyrizo.sdk.VpnConfig.FailoverNode;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class Diagnostics {
  /**
   * Volatile so a change made on one thread is seen by logDebug on others.
   */
  private static volatile boolean debugEnabled;

  static void setDebugEnabled(boolean enabled) {
    debugEnabled = enabled;
    if (enabled) logDebug("enabled; sensitive values are redacted");
  }

  static boolean isDebugEnabled() {
    return debugEnabled;
  }

  static void logDebug(String message) {
    if (!debugEnabled) return;
    try {
      // Resolved by reflection on every call so the class loads without Android; any failure is
      // swallowed and the message is dropped.
      Class<?> log = Class.forName("android.util.Log");
      Method info = log.getMethod("i", String.class, String.class);
      info.invoke(null, "SecHttpFailoverDiag", message);
    } catch (Exception ignored) {
      // android.util.Log is not available outside Android.
    }
  }

  static String describeStatus(VpnStatus status) {
    return "status{state=" + status.getState()
        + ",node=" + sanitize(status.getNodeId())
        + ",errorCode=" + sanitize(status.getLastErrorCode())
        + ",recovery=" + status.getRecoveryAction() + "}";
  }

  static String describeNodes(List<FailoverNode> nodes) {
    StringBuilder builder = new StringBuilder("[");
    // Lists at most 8 ids. A null list gives "[]", and 10 nodes give eight ids followed by ",...".
    for (int i = 0; nodes != null && i < nodes.size() && i < 8; i++) {
      if (i > 0) builder.append(',');
      builder.append(sanitize(nodes.get(i).getId()));
    }
    if (nodes != null && nodes.size() > 8) builder.append(",...");
    return builder.append(']').toString();
  }

  static String describeConfig(String configJson) {
    try {
      JSONObject config = new JSONObject(configJson);
      JSONObject failover = config.optJSONObject("failover");
      JSONArray snapshots = failover == null ? null : failover.optJSONArray("nodes");
      JSONObject node = config.optJSONObject("node");
      JSONObject source = failover == null ? null : failover.optJSONObject("node_list_source");
      // failoverEnabled is false when there is no failover object, but true when that object lacks
      // "enabled".
      return "config{node=" + (node == null ? "<missing>" : node.optString("id", "<missing>"))
          + ",accessToken=" + config.has("access_token")
          + ",refreshToken=" + config.has("refresh_token")
          + ",apiBase=" + !config.optString("api_base_url").isEmpty()
          + ",credentialOwner=" + !config.optString("credential_owner_id").isEmpty()
          + ",failoverEnabled=" + (failover != null && failover.optBoolean("enabled", true))
          + ",snapshotCount=" + (snapshots == null ? 0 : snapshots.length())
          + ",snapshotIds=" + describeSnapshots(snapshots)
          + ",nodeListSource=" + (source == null ? "none" : source.optString("type", "unknown"))
          + "}";
    } catch (Exception e) {
      // Unparseable input reports only the exception type, not the text.
      return "config{invalid=" + e.getClass().getSimpleName() + "}";
    }
  }

  private static String describeSnapshots(JSONArray snapshots) {
    StringBuilder builder = new StringBuilder("[");
    for (int i = 0; snapshots != null && i < snapshots.length() && i < 8; i++) {
      if (i > 0) builder.append(',');
      JSONObject item = snapshots.optJSONObject(i);
      // Non-object entries show as <invalid>, and an entry with no id shows as "-".
      builder.append(item == null ? "<invalid>" : sanitize(item.optString("id")));
    }
    if (snapshots != null && snapshots.length() > 8) builder.append(",...");
    return builder.append(']').toString();
  }

  private static String sanitize(String value) {
    // Null or empty becomes "-". CR and LF become underscores so one value cannot break a log
    // line.
    return value == null || value.isEmpty() ? "-" : value.replace('\n', '_').replace('\r', '_');
  }
}
