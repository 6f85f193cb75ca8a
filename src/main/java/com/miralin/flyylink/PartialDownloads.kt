/*
 * Each unfinished download is stored as a JSON string under its id in a private preferences file.
 * put writes an entry, and all and get read the entries back and rebuild their targets.
 * removeExpired drops entries past their expiry after discarding their targets. Writes use apply,
 * so they are saved in the background.
 */
package com.miralin.flyylink

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Persists unfinished downloads: their target, source device, title, total size and expiry time.
 */
class PartialDownloads(private val context: Context) {

  data class Entry(
    val target: DownloadTarget,
    val deviceId: String,
    val deviceName: String,
    val title: String,
    val total: Long,
    val expires: Long,
  )

  private val prefs = context.getSharedPreferences("partial_downloads", Context.MODE_PRIVATE)

  /**
   * Parses every stored entry to find this one, so an id that is missing or can't be read gives
   * null.
   */
  operator fun get(id: String): Entry? = all()[id]

  fun put(id: String, entry: Entry) {
    val value =
      JSONObject()
        .put("target", entry.target.toJson())
        .put("deviceId", entry.deviceId)
        .put("deviceName", entry.deviceName)
        .put("title", entry.title)
        .put("total", entry.total)
        .put("expires", entry.expires)
    prefs.edit().putString(id, value.toString()).apply()
  }

  fun remove(id: String) {
    prefs.edit().remove(id).apply()
  }

  /** Removes expired entries and discards their targets. */
  fun removeExpired(now: Long = System.currentTimeMillis()) {
    // An entry expires when its time is at or before now. For example, expires 1000 with now 1000
    // removes it.
    for ((id, entry) in all().filterValues { it.expires <= now }) {
      entry.target.discard()
      remove(id)
    }
  }

  /**
   * A value that isn't a string or isn't valid JSON is skipped. getString and getLong throw
   * JSONException when a field is absent, and that is not caught here.
   */
  fun all(): Map<String, Entry> =
    prefs.all.mapNotNull { (id, stored) ->
      val json = runCatching { JSONObject(stored as String) }.getOrNull() ?: return@mapNotNull null
      // Entries whose target can't be restored are skipped
      val target = DownloadTarget.saved(context, json.getJSONObject("target")) ?: return@mapNotNull null
      id to
        Entry(
          target = target,
          deviceId = json.getString("deviceId"),
          deviceName = json.getString("deviceName"),
          title = json.getString("title"),
          total = json.getLong("total"),
          expires = json.getLong("expires"),
        )
    }.toMap()

  /**
   * 24 × 60 × 60 × 1000 gives 86,400,000 ms, and the L keeps the product a Long.
   */
  companion object {
    /** One day, in milliseconds. */
    const val KEEP_MS = 24 * 60 * 60 * 1000L
  }
}
