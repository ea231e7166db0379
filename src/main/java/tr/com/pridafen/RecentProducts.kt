/*
 * Keeps a most-recent-first product list in private SharedPreferences, with one JSON array per
 * connection. remember loads the list, merges it through RecentProductList and rewrites it.
 */
package tr.com.pridafen

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class RecentProducts(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("recent-products", Context.MODE_PRIVATE)

    private fun scope(settings: DatabaseSettings): String {
        // The key is the SHA-256 hex of host:port, database and user, so each connection and user
        // gets its own list.
        val value = "${settings.host}:${settings.port}\n${settings.database}\n${settings.user}"
        return MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    fun load(settings: DatabaseSettings): List<RecentProduct> {
        // Unparseable stored JSON yields an empty list, and the next remember overwrites it.
        val array = try { JSONArray(prefs.getString(scope(settings), "[]")) } catch (_: Exception) { return emptyList() }
        return buildList {
            for (index in 0 until array.length()) {
                // Non-object entries and blank barcodes are skipped, and a missing id loads as 0.
                val item = array.optJSONObject(index) ?: continue
                val barcode = item.optString("barcode")
                if (barcode.isNotBlank()) {
                    add(RecentProduct(item.optLong("id"), barcode, item.optString("name")))
                }
            }
        }.take(10)
    }

    fun remember(settings: DatabaseSettings, product: RecentProduct) {
        val values = RecentProductList.remember(load(settings), product)
        val array = JSONArray()
        values.forEach {
            array.put(JSONObject().put("id", it.id).put("barcode", it.barcode).put("name", it.name))
        }
        // apply() updates memory at once and writes to disk in the background.
        prefs.edit().putString(scope(settings), array.toString()).apply()
    }
}
