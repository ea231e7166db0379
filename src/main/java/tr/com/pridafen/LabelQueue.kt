/*
 * Keeps a persistent queue of label print jobs in private SharedPreferences as one JSON array,
 * stored under a key derived from the database connection settings so each connection has its own
 * queue. Every public method is synchronized and does a full load, modify and save cycle, so
 * changes never interleave within one instance. The code checks items against the states "ready",
 * "sending", "uncertain" and "sent", and transition moves an item between them only from an
 * expected state. recover turns any item left in "sending" into "uncertain".
 */
package tr.com.pridafen

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class LabelQueue(context: Context, settings: DatabaseSettings) {
    private val prefs = context.getSharedPreferences("label_queue", Context.MODE_PRIVATE)
    /**
     * The key is the hex SHA-256 of host/port:database:user with host, database and user
     * lowercased, so a case difference maps to the same queue while a different port gets a
     * separate one.
     */
    private val scope = MessageDigest.getInstance("SHA-256").digest(
        "${settings.host.lowercase()}/${settings.port}:${settings.database.lowercase()}:${settings.user.lowercase()}"
            .toByteArray(Charsets.UTF_8)
    ).joinToString("") { "%02x".format(it) }

    @Synchronized
    fun load(): List<LabelQueueItem> {
        // A missing key yields an empty array; entries lacking id, count, jobId or state make the
        // getX calls throw JSONException.
        val array = JSONArray(prefs.getString(scope, "[]")!!)
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            // Group, subgroup, cash register code and price schema are not persisted, so they come
            // back null; a blank stored price or date becomes null.
            LabelQueueItem(
                stock = Stock(
                    id = item.getLong("id"),
                    code = item.optString("code"),
                    barcode = item.optString("barcode"),
                    name = item.optString("name"),
                    group = null,
                    subgroup = null,
                    price = item.optString("price").ifBlank { null },
                    vat = item.optString("vat"),
                    cashRegisterCode = null,
                    unit = item.optString("unit"),
                    salesPrice = SalesPriceState(
                        schema = null,
                        row = SalesPriceRow(
                            item.optString("price").ifBlank { null },
                            item.optString("date").ifBlank { null }
                        )
                    )
                ),
                count = item.getInt("count"),
                jobId = item.getString("jobId"),
                state = item.getString("state")
            )
        }
    }

    private fun save(items: List<LabelQueueItem>) {
        val array = JSONArray()
        items.forEach { queued ->
            array.put(
                JSONObject()
                    .put("id", queued.stock.id)
                    .put("code", queued.stock.code.orEmpty())
                    .put("barcode", queued.stock.barcode.orEmpty())
                    .put("name", queued.stock.name.orEmpty())
                    .put("price", queued.stock.price.orEmpty())
                    .put("date", queued.stock.salesPrice?.row?.changedAt.orEmpty())
                    .put("unit", queued.stock.unit.orEmpty())
                    .put("vat", queued.stock.vat.orEmpty())
                    .put("count", queued.count)
                    .put("jobId", queued.jobId)
                    .put("state", queued.state)
            )
        }
        // commit writes synchronously and returns false on failure, which check turns into
        // IllegalStateException so a caller cannot continue as if the change were stored.
        check(prefs.edit().putString(scope, array.toString()).commit()) {
            "Etiket kuyruğu cihazda kaydedilemedi."
        }
    }

    @Synchronized
    fun recover() {
        val items = load()
        // The queue is rewritten only when at least one item is in "sending".
        if (items.any { it.state == "sending" }) save(
            items.map { if (it.state == "sending") it.copy(state = "uncertain") else it }
        )
    }

    @Synchronized
    fun add(stock: Stock, count: Int) {
        require(count in 1..100) { "Etiket adedi 1–100 arasında olmalı." }
        require(!stock.price.isNullOrBlank()) { "Satış fiyatı bulunamadı." }
        val items = load().toMutableList()
        // Adding is refused while an entry with the same stock id is "sending" or "uncertain", so
        // a possibly printed job is not queued again.
        require(items.none { it.stock.id == stock.id && it.state in listOf("sending", "uncertain") }) {
            "Bu ürünün önceki gönderimi belirsiz. Windows kuyruğunu kontrol edip belirsiz kaydı kaldırın."
        }
        // Merging needs a "ready" item with the same id and barcode; for example, 60 queued plus
        // 30 gives 90, but 60 plus 50 fails at 110.
        val index = items.indexOfFirst {
            it.state == "ready" && it.stock.id == stock.id && it.stock.barcode == stock.barcode
        }
        if (index >= 0) {
            val total = items[index].count + count
            require(total <= 100) { "Bu ürün için toplam adet en fazla 100 olabilir." }
            // The stock is replaced as well, so the merged item carries the latest price.
            items[index] = items[index].copy(stock = stock, count = total)
        } else {
            // At most 200 entries are allowed; merging into an existing item skips this limit.
            require(items.size < 200) { "Kuyruk dolu; gönderilen kayıtları temizleyin." }
            items += LabelQueueItem(stock, count)
        }
        save(items)
    }

    @Synchronized
    fun count(jobId: String, count: Int) {
        require(count in 1..100) { "Adet 1–100 arasında olmalı." }
        save(load().map {
            // A matching item that is not "ready" throws before save, so nothing is written.
            if (it.jobId == jobId) { check(it.state == "ready"); it.copy(count = count) } else it
        })
    }

    @Synchronized
    fun refresh(jobId: String, stock: Stock) {
        save(load().map {
            if (it.jobId == jobId) { check(it.state == "ready"); it.copy(stock = stock) } else it
        })
    }

    @Synchronized
    fun transition(jobId: String, expected: String, next: String) {
        val items = load()
        // single throws if the jobId is missing or appears more than once.
        val item = items.single { it.jobId == jobId }
        // The expected state acts as a compare-and-set, rejecting the move if the item changed
        // since the caller last read it.
        check(item.state == expected) { "Kuyruk durumu değişti." }
        save(items.map { if (it.jobId == jobId) it.copy(state = next) else it })
    }

    @Synchronized
    fun remove(jobId: String) {
        val items = load()
        // Items in "sending" cannot be removed; "uncertain" ones can.
        check(items.none { it.jobId == jobId && it.state == "sending" })
        save(items.filterNot { it.jobId == jobId })
    }

    @Synchronized
    fun clearSent() {
        save(load().filterNot { it.state == "sent" })
    }
}
