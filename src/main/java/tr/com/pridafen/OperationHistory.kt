/*
 * Keeps a history of at most 50 operations per database connection in private shared preferences.
 * Each list is a JSON array stored under a SHA-256 hex key of host, port, database and user. add
 * puts the new operation before the list load returns, then rewrites the whole list.
 */
package tr.com.pridafen

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class OperationHistory(context: Context) {
    private val prefs = context.getSharedPreferences("operations", Context.MODE_PRIVATE)

    private fun scope(settings: DatabaseSettings) =
        MessageDigest.getInstance("SHA-256").digest(
            "${settings.host}:${settings.port}\n${settings.database}\n${settings.user}".toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Any read or parse failure yields an empty list, so a corrupt entry is replaced on the next
     * add.
     */
    fun load(settings: DatabaseSettings): List<Operation> = try {
        val data = JSONArray(prefs.getString(scope(settings), "[]"))
        (0 until data.length()).map { data.getJSONObject(it).run {
            Operation(getString("name"), getString("barcode"), getString("type"),
                getString("quantity"), getString("document"), getLong("time")) } }.take(50)
    } catch (e: Exception) { emptyList() }

    fun add(settings: DatabaseSettings, operation: Operation) {
        val data = JSONArray()
        (listOf(operation) + load(settings)).take(50).forEach {
            data.put(JSONObject().put("name", it.name).put("barcode", it.barcode)
                .put("type", it.type).put("quantity", it.quantity)
                .put("document", it.document).put("time", it.time)) }
        prefs.edit().putString(scope(settings), data.toString()).apply()
    }
}
