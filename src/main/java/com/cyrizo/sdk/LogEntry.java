/*
 * Turns a JSON array of log records into read-only LogEntry objects, keeping each record's fields
 * object as JSON text instead of parsing it further.
 */
package com.cyrizo.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Immutable diagnostic log entry. */
public final class LogEntry {
  private final long sequence;
  private final String timestamp;
  private final String level;
  private final String message;
  private final String fields;

  private LogEntry(long sequence, String timestamp, String level, String message, String fields) {
    this.sequence = sequence;
    this.timestamp = timestamp;
    this.level = level;
    this.message = message;
    this.fields = fields;
  }

  public String getFields() { return fields; }
  public String getLevel() { return level; }
  public String getMessage() { return message; }
  public String getTimestamp() { return timestamp; }

  /**
   * Missing keys become 0 or empty strings, and a missing fields object becomes "{}". Non-object
   * elements are skipped, so the result can be shorter than the array.
   */
  static List<LogEntry> parse(String json) {
    if (json == null || json.trim().isEmpty()) return Collections.emptyList();
    try {
      JSONArray values = new JSONArray(json);
      List<LogEntry> entries = new ArrayList<>(values.length());
      for (int i = 0; i < values.length(); i++) {
        JSONObject item = values.optJSONObject(i);
        if (item == null) continue;
        JSONObject fields = item.optJSONObject("fields");
        entries.add(new LogEntry(
            item.optLong("sequence"), item.optString("timestamp"), item.optString("level"),
            item.optString("message"), fields == null ? "{}" : fields.toString()));
      }
      return Collections.unmodifiableList(entries);
    } catch (Exception ignored) {
      return Collections.emptyList();
    }
  }
}
